/*
 * Fetches a deployment XML document and copies four service URLs from it into the shared
 * preferences file used by the user directory. startElement records which known element is open,
 * dataElement stores that element's text into the matching field, and endElement clears the open
 * element so text between tags is dropped. After parsing, saveResponse writes all four URLs in one
 * commit and, on success, returns the sync service URL as the result value.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

public class BRequestGetDeployment extends BAbstractRequestXmlConnector {
	private static final String TAG = "BRequestGetDeployment - ";

	/**
	 * Suffix handed out by getSuffixUrl; it is static and not final, so every instance shares the
	 * one value.
	 */
	private static String SUFFIX_DEPLOYMENT = "deployment";

	/**
	 * Template:
	 * <deployment>
	 * 	<provisionningUrl>https://URL</provisionningUrl>
	 * 	<forgotPasswordUrl>https://URL</forgotPasswordUrl>
	 * 	<dmService>https://URL </dmService>
	 *  <syncMlService>https://URL</syncMlService>
	 * </deployment>
	 */
	private static final String PROVISIONNING_URL_ELEMENT = "provisionningUrl";
	private static final String FORGOTPASSWORD_URL_ELEMENT = "forgotPasswordUrl";
	private static final String DMSERVICE_URL_ELEMENT = "dmService";
	private static final String SYNCML_URL_ELEMENT = "syncMlService";

	/**
	 * Each of these fields stays null when its element is absent or carries no text.
	 */
	private String _provisionningUrl;
	private String _forgotPasswordUrl;
	private String _dmService;
	private String _syncMlService;

	@Override
	public void startElement (String a_Name, Map<String, String> a_Attributes) {
		if (TextUtils.isEmpty(a_Name))
			return;

		// An html element means a web page came back in place of the XML, so the response is
		// marked with error type 1 and the tag is not treated as data.
		if (a_Name.equalsIgnoreCase ("html")) {
			_errorType = 1;
			return;
		}

		// Names match case-insensitively, but the canonical constant is stored so dataElement
		// compares against the same spelling; any other name is kept as given and its text is only
		// logged.
		if (PROVISIONNING_URL_ELEMENT.equalsIgnoreCase(a_Name))
			_current = PROVISIONNING_URL_ELEMENT;
		else if (FORGOTPASSWORD_URL_ELEMENT.equalsIgnoreCase(a_Name))
			_current = FORGOTPASSWORD_URL_ELEMENT;
		else if (DMSERVICE_URL_ELEMENT.equalsIgnoreCase(a_Name))
			_current = DMSERVICE_URL_ELEMENT;
		else if (SYNCML_URL_ELEMENT.equalsIgnoreCase(a_Name))
			_current = SYNCML_URL_ELEMENT;
		else 
			_current = a_Name;
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d (CoreConfig.TAG_APP, TAG + "startElement" + " - current: " + a_Name);
		}
	}

	@Override
	public void endElement (String a_Name) {
		// Clearing here means text that follows a closing tag, such as whitespace between
		// </dmService> and <syncMlService>, reaches dataElement with no open element and is
		// skipped.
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

		// Each call replaces the field rather than appending, so if the parser splits one
		// element's text over several calls only the last part is kept.
		if (_current.equalsIgnoreCase(PROVISIONNING_URL_ELEMENT))
			_provisionningUrl = a_Data;
		else if (_current.equalsIgnoreCase(FORGOTPASSWORD_URL_ELEMENT))
			_forgotPasswordUrl = a_Data;
		else if (_current.equalsIgnoreCase(DMSERVICE_URL_ELEMENT))
			_dmService = a_Data;
		else if (_current.equalsIgnoreCase(SYNCML_URL_ELEMENT))
			_syncMlService = a_Data;
		else
			Log.w (CoreConfig.TAG_APP, TAG + "dataElement - unknown tag in xml file: " + _current);
	}

	@Override
	public String getSuffixUrl() {
		return SUFFIX_DEPLOYMENT;
	}

	@Override
	public String getServiceUrl() {
		String url;

		// Index 0 of the string parameters must hold the full endpoint, since the suffix is not
		// used here; an empty value is logged and yields null.
		if (!TextUtils.isEmpty(_stringParameters[0]))
			url = _stringParameters[0];
		else {
			Log.e (CoreConfig.TAG_APP, TAG + "getServiceUrl - Error: No url");
			url = null;
		}

		return url;
	}

	@Override
	public void saveResponse() {
		if (checkError()) {
			return;
		}

		// On success the caller receives the sync service URL; a failed commit reports an
		// application error with no value.
		if (saveInDatabase())
			setResponse(RequestManager.RESULT_OK, _syncMlService, RequestManager.NO_ERROR);
		else
			setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
	}    

	public boolean saveInDatabase() {

		SharedPreferencesManager prefs = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");

		// A field left null by a missing element is passed to putString as null.
		prefs.putString ("prefurlcreateuser", _provisionningUrl);
		prefs.putString ("prefurlforgotpassword", _forgotPasswordUrl);
		prefs.putString ("prefurldmservice", _dmService);
		prefs.putString ("prefurlsync", _syncMlService);

		return prefs.commit();
	}
}
