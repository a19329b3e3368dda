/*
 * Requests the remote account list with detail set to true under basic authentication, the
 * endpoint coming whole from the first string parameter. The parse callbacks only detect an html
 * response and log element text; no account data is kept, and saveResponse reports success once
 * checkError passes.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;

import java.util.Map;

// Template:
//		<remoteAccounts>
//			<account username="optional" password="optional" acceptInvalidCertificate="optional">fingerprint</account>
//			<account>optional</account>
//		</remoteAccounts>
// Fetch list of remote accounts.
public class BRequestGetRemoteAccounts extends BAbstractRequestXmlConnector {
	private static final String TAG = "BRequestGetRemoteAccounts - ";

	@Override
	public String getSuffixUrl() {
		return null;
	}

	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	@Override
	public void startElement (String a_Name, Map<String, String> a_Attributes) {
		if (TextUtils.isEmpty(a_Name)) {
			return;
		}

		// A web page in place of the XML sets error type 1; other element names are not recorded.
		if (a_Name.equalsIgnoreCase ("html")) {
			_errorType = 1;
			return;
		}
	}

	@Override
	public void endElement (String a_Name) {
		_current = null;

		if (LOCAL_DEBUG_ELEMENT) {
			Log.d (CoreConfig.TAG_APP, TAG + "endElement" + " - current: " + a_Name);
		}
	}

	@Override
	public void dataElement (String a_Data) {

		if (LOCAL_DEBUG_ELEMENT) {
			Log.d (CoreConfig.TAG_APP, TAG + "dataElement" + " - current: " + _current + " - a_Data: " + a_Data);
		}

		if (TextUtils.isEmpty(a_Data)) {
			return;
		}

		if (TextUtils.isEmpty(_current)) {
			return;
		}
	}

	@Override
	public void getRequestParameters(Map<String, String> a_Parameters) {
		// The only parameter sent is detail with the string value true.
		a_Parameters.put("detail", "true");
	}

	@Override
	public void saveResponse() {
		if (checkError()) {
			return;
		}

		saveInDatabase();
		// The result value is an empty string rather than null on every path that gets past
		// checkError.
		setResponse(RequestManager.RESULT_OK, "", RequestManager.NO_ERROR);
	}



	@Override
	public String getServiceUrl() {
		String url;

		// Index 0 of the string parameters must hold the full endpoint; an empty value is logged
		// and yields null.
		if (!TextUtils.isEmpty(_stringParameters[0]))
			url = _stringParameters[0];
		else {
			Log.e (CoreConfig.TAG_APP, TAG + "getServiceUrl - Error: No deviceagents url");
			url = null;
		}

		return url;
	}

	private void saveInDatabase() {
	}	
}
