/*
 * Sends a password-reset request for one email address. The target URL is read from shared
 * preferences, and the email is taken from the first string parameter. The response body is never
 * parsed, so the outcome is decided only by checkError before saveResponse reports success.
 */
package com.vallevel.service.userdirectory.request.connector;

import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.InputStream;
import java.util.Map;

public class BRequestForgotPassword extends
		BAbstractRequestXmlConnector {
	/**
	 * Key for email parameter.
	 */
	private static final String PARAMETER_EMAIL = "email";

	private static final String TAG = "BRequestForgotPassword - ";

	@Override
	public String getSuffixUrl() {
		return null;
	}

	@Override
	public String getServiceUrl() {
		SharedPreferencesManager l_SharedPreferencesManager = new SharedPreferencesManager(_context,
				"userdirectorymanagerprefsfile");
		// The empty default is returned when no forgot-password URL has been stored yet.
		return l_SharedPreferencesManager.getString(
				"prefurlforgotpassword", "");
	}

	@Override
	public int getMethod() {
		return 0;
	}

	@Override
	public void getRequestParameters(Map<String, String> a_Parameters) {
		// The email is read only from index 0, so any further string parameters are ignored.
		if (null != _stringParameters) {
			super.getRequestParameters(a_Parameters);
			a_Parameters.put(PARAMETER_EMAIL, _stringParameters[0]);
		}
		else {
			// Without string parameters the map is cleared, so neither the base parameters nor an
			// email are sent.
			a_Parameters.clear();
		}
	}

	@Override
	public void startElement(String a_Element, Map<String, String> a_Attributes) {

	}

	@Override
	public void dataElement(String a_Data) {

	}

	@Override
	public void endElement(String a_Element) {

	}

	@Override
	public boolean hasResponseToParse(InputStream a_InputStream) {
		return false;
	}

	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	@Override
	public void saveResponse() {
		if (checkError()) {
			return;
		}
		// Success carries no URI, and -1 is passed as the API error.
		setResponse(RequestManager.RESULT_OK, null, -1);
	}

}
