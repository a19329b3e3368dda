/*
 * Sends the user-provisioning request in one of two modes and stores what the server returns.
 * getServiceUrl picks the mode. A token in the bundle becomes the URL and switches to finalize
 * mode; otherwise the create-user URL comes from shared preferences. getBodyParameters then builds
 * the form body from bundle values, and in finalize mode also from the stored user details. After
 * the call, checkError maps server and HTTP codes to errors. saveResponse then either saves the
 * user details and credentials or saves the Location header as the user URL. All of these steps
 * read the _modeFinalize flag that getServiceUrl sets, so getServiceUrl needs to run first.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.tools.SharedPreferencesManager;

import java.net.HttpURLConnection;
import java.util.Map;

public class BRequestUserProvisionning extends BAbstractRequestOnMobileConnector {

	private static final String TAG = "BRequestUserProvisionning - ";

	public static final String USER_RESPONSE_ELEMENT = "userResponse";

	public static final String OBJECT_ELEMENT = "object";

	public static final String PARAMETER_LOGIN = "login";

	public static final String PARAMETER_PASSWORD = "password";

	public static final String PARAMETER_EMAIL = "email";

	public static final String PARAMETER_FIRSTNAME = "firstName";

	public static final String PARAMETER_MIDDLENAME = "middleName";

	public static final String PARAMETER_LASTNAME = "lastName";

	public static final String PARAMETER_SMSCODE = "smscode";

	public static final String PARAMETER_TEXT = "text";

	/**
	 * getBodyParameters resets _smsCode, _locale and _timezone to empty when the bundle lacks
	 * their keys, so in finalize mode the smscode entry is sent even when it is empty.
	 */
	protected String _smsCode;

	protected String _locale;

	public static final String PARAMETER_MSISDN = "msisdn";

	public static final String PARAMETER_LOCALE = "locale";

	public static final String PARAMETER_TIMEZONE = "timeZone";

	public static final String PARAMETER_APPID = "appId";

	public static final String PARAMETER_TOKEN = "token";
	
	public static final String PARAMETER_USESTANDARDPORT = "useStandardPort";

	public static String PREFS_PROVISIONNING_USER_TOKEN = "userResponse";

	protected String _timezone;

	private String _email;

	private String _firstname;

	private String _middlename;

	private String _lastname;

	private String _appId = null;

	private String _text = null;

	private boolean _useStandardPort = false;
	
	private String _userUrl;

	/**
	 * Only getServiceUrl sets this flag: true when the bundle holds a token, false otherwise.
	 * getBodyParameters, checkError, saveResponse and saveInDatabase all branch on it, and it
	 * stays at its default false until getServiceUrl runs.
	 */
	private boolean _modeFinalize = false;

	/**
	 * In create mode this holds the Location header that setResponse hands back. dataElement sets
	 * it to an empty string when text under object holds an http or https URL.
	 */
	private String _resultMessage;

	/**
	 * These are server codes read from the response body; checkError maps them to the matching
	 * RequestManager codes.
	 */
	public static final int ERROR_USER_ALREADY_EXIST = 1002;

	public static final int ERROR_INVALID_SMS_CODE = 1007;
	
	public static final String HTTPS_PREFIX = "https://";
	
	public static final String HTTP_PREFIX = "http://";
	
	private static final String HEADER_FIELD_LOCATION = "Location";

	@Override
	public int getMethod() {
		return 1;
	}

	@Override
	public void startElement(String a_Tag, Map<String, String> a_Parameters) {
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG + "startElement");
		}
		// Only these two tags are tracked through _current, so dataElement can route their text;
		// every other tag goes to the parent handler.
		if (USER_RESPONSE_ELEMENT.equalsIgnoreCase(a_Tag)) {
			_current = USER_RESPONSE_ELEMENT;
		} else if (OBJECT_ELEMENT.equalsIgnoreCase(a_Tag)) {
			_current = OBJECT_ELEMENT;
		} else {
			super.startElement(a_Tag, a_Parameters);
		}
	}

	@Override
	public void endElement(String a_Tag) {
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG + "endElement");
		}
		super.endElement(a_Tag);
	}

	@Override
	public void dataElement(String a_Data) {
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, TAG + "dataElement - current: " + _current + " - a_Data: " + a_Data);
		}
		// Text inside userResponse is dropped, text inside object is only checked for a URL, and
		// text inside any other current element goes to the parent handler.
		if ((a_Data != null) && (_current != null)) {
			if (!_current.equalsIgnoreCase(USER_RESPONSE_ELEMENT)) {
				if (_current.equalsIgnoreCase(OBJECT_ELEMENT)) {
					if ((a_Data.contains(HTTP_PREFIX)) || (a_Data.contains(HTTPS_PREFIX))) {
						if (LOCAL_DEBUG_ELEMENT) {
							Log.d(CoreConfig.TAG_APP, TAG + "dataElement - url: " + a_Data);
						}
						_resultMessage = "";
					}
				} else {
					super.dataElement(a_Data);
				}
			}
		}
	}

	@Override
	public void saveResponse() {
		// On error the success path is skipped, and checkError has already recorded the error
		// through setApplicationError or setSystemError.
		if (checkError()) {
			deleteInDatabase();
		} else {
			// Both modes read the Location header. Create mode returns it as the result message,
			// while finalize mode keeps it in _userUrl for saveInDatabase and leaves
			// _resultMessage at its prior value.
			if (!_modeFinalize) {
				_resultMessage = getResponseHeader(HEADER_FIELD_LOCATION);
			} else {
				_userUrl = getResponseHeader(HEADER_FIELD_LOCATION);
			}
			saveInDatabase();
			setResponse(RequestManager.RESULT_OK, _resultMessage, -1);
		}
	}

	@Override
	public String getServiceUrl() {

		// _appId is set here, not in getBodyParameters, so the appId body entry is only sent after
		// this method has run.
		_appId = _context.getPackageName();

		String l_Url = "";
		// A token in the bundle is used directly as the request URL and switches to finalize mode.
		// A bundle without it creates the user at the URL stored under prefurlcreateuser.
		if (_bundleParameter.containsKey(PARAMETER_TOKEN)) {
			l_Url = _bundleParameter.getString(PARAMETER_TOKEN);
			_modeFinalize = true;
		} else {
			SharedPreferencesManager l_Preferences = new SharedPreferencesManager(_context,
					"userdirectorymanagerprefsfile");
			l_Url = l_Preferences.getString("prefurlcreateuser", "");
			_modeFinalize = false;
		}
		// An empty URL is only logged; it is still returned to the caller.
		if (TextUtils.isEmpty(l_Url)) {
			Log.e(CoreConfig.TAG_APP, TAG + "getServiceUrl: no user-provisioning URL.");
		}

		return l_Url;

	}

	@Override
	public void getBodyParameters(Map<String, String> a_Parameters) {
		// The parent entries are added first, so the puts below replace any parent entry with the
		// same key.
		super.getBodyParameters(a_Parameters);

		if (_bundleParameter != null) {

			// Login, password, email and names are only kept in fields here. In create mode this
			// method does not put them in the map; saveInDatabase uses them later.
			if (_bundleParameter.containsKey(PARAMETER_LOGIN)) {
				_username = _bundleParameter.getString(PARAMETER_LOGIN);
			}
			if (_bundleParameter.containsKey(PARAMETER_PASSWORD)) {
				_password = _bundleParameter.getString(PARAMETER_PASSWORD);
			}
			if (_bundleParameter.containsKey(PARAMETER_EMAIL)) {
				_email = _bundleParameter.getString(PARAMETER_EMAIL);
			}
			if (_bundleParameter.containsKey(PARAMETER_FIRSTNAME)) {
				_firstname = _bundleParameter.getString(PARAMETER_FIRSTNAME);
			}
			if (_bundleParameter.containsKey(PARAMETER_MIDDLENAME)) {
				_middlename = _bundleParameter.getString(PARAMETER_MIDDLENAME);
			}
			if (_bundleParameter.containsKey(PARAMETER_LASTNAME)) {
				_lastname = _bundleParameter.getString(PARAMETER_LASTNAME);
			}
			if (_bundleParameter.containsKey(PARAMETER_MSISDN)) {
				_msisdn = _bundleParameter.getString(PARAMETER_MSISDN);
				a_Parameters.put(PARAMETER_MSISDN, _msisdn);
			}
			if (_bundleParameter.containsKey(PARAMETER_SMSCODE)) {
				_smsCode = _bundleParameter.getString(PARAMETER_SMSCODE);
			} else {
				_smsCode = "";
			}
			if (_bundleParameter.containsKey(PARAMETER_LOCALE)) {
				_locale = _bundleParameter.getString(PARAMETER_LOCALE);
			} else {
				_locale = "";
			}
			if (_bundleParameter.containsKey(PARAMETER_TIMEZONE)) {
				_timezone = _bundleParameter.getString(PARAMETER_TIMEZONE);
			} else {
				_timezone = "";
			}
			// useStandardPort is sent only when the bundle holds it as false; a true or absent
			// value adds nothing.
			if (_bundleParameter.containsKey(PARAMETER_USESTANDARDPORT)) {
				_useStandardPort = _bundleParameter.getBoolean(PARAMETER_USESTANDARDPORT);
				if(_useStandardPort == false){
					a_Parameters.put(PARAMETER_USESTANDARDPORT, "false");
				}
			}
			
			if (_bundleParameter.containsKey(PARAMETER_TEXT)){
				_text = _bundleParameter.getString(PARAMETER_TEXT);
				if(!TextUtils.isEmpty(_text)){
					a_Parameters.put(PARAMETER_TEXT, _text);
				}
			}
		}

		// Finalize mode always sends smscode, even when empty. When the bundle gives no locale, it
		// falls back to the device configuration locale, for example en_US.
		if (_modeFinalize) {
			a_Parameters.put(PARAMETER_SMSCODE, _smsCode);
			if (!TextUtils.isEmpty(_locale)) {
				a_Parameters.put(PARAMETER_LOCALE, _locale);
			} else {
				Configuration l_Config = _context.getResources().getConfiguration();
				if ((l_Config != null) && (l_Config.locale != null)) {
					a_Parameters.put(PARAMETER_LOCALE, l_Config.locale.toString());
				}
			}
			if (!TextUtils.isEmpty(_timezone)) {
				a_Parameters.put(PARAMETER_TIMEZONE, _timezone);
			}

			// In finalize mode email and names come from the stored user details, not the bundle.
			// Login, password and msisdn come from this request's fields. If no stored details
			// exist, none of these entries are added.
			UserDirectoryInfos infos = UserDirectoryInfos.getUserDirectoryInfos(_context);
			if (infos != null) {
				a_Parameters.put(PARAMETER_LOGIN, _username);
				a_Parameters.put(PARAMETER_PASSWORD, _password);
				a_Parameters.put(PARAMETER_EMAIL, infos._email);
				a_Parameters.put(PARAMETER_FIRSTNAME, infos._firstName);
				a_Parameters.put(PARAMETER_MIDDLENAME, infos._middleName);
				a_Parameters.put(PARAMETER_LASTNAME, infos._lastName);
				a_Parameters.put(PARAMETER_MSISDN, _msisdn);
			} else {
				Log.w(CoreConfig.TAG_APP, TAG + "getBodyParameters: UserDirectoryInfos is null.");
			}
		}
		if (!TextUtils.isEmpty(_appId)) {
			a_Parameters.put(PARAMETER_APPID, _appId);
		}

	}

	@Override
	public void getHeaders(Map<String, String> a_Headers) {
		// Content-Type is put before the parent headers, so a parent entry with the same key would
		// replace it.
		a_Headers.put("Content-Type", getContentType());
		super.getHeaders(a_Headers);
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	/**
	 * Maps the server and HTTP error codes of the provisioning request to
	 * application or system errors.
	 * 
	 * @return if an error existing, return true else false
	 */
	@Override
	protected boolean checkError() {
		// there is an error handled in body
		if (_errorType != 0) {
			// For example, a body error of 1007 becomes RequestManager.ERROR_INVALID_SMS_CODE and
			// 1002 becomes RequestManager.ERROR_USER_ALREADY_EXIST. Any other nonzero code is
			// reported unchanged as an application error.
			if (_errorType == ERROR_INVALID_SMS_CODE) {
				_errorType = RequestManager.ERROR_INVALID_SMS_CODE;
			}
			if (_errorType == ERROR_USER_ALREADY_EXIST) {
				_errorType = RequestManager.ERROR_USER_ALREADY_EXIST;
			}
			setApplicationError(_errorType);
			return true;
		}
		// An HTTP 409 is reported as a wrong SMS code in finalize mode and as an existing user in
		// create mode.
		if (_iHttpStatusCode == HttpURLConnection.HTTP_CONFLICT) {
			if (_modeFinalize) {
				setSystemError(RequestManager.ERROR_INVALID_SMS_CODE);
			} else {
				setSystemError(RequestManager.ERROR_USER_ALREADY_EXIST);
			}
			return true;
		}
		// Any 2xx status means success. Any other status, for example 404 or 500, is passed on as
		// the system error code.
		if ((_iHttpStatusCode >= 200) && (_iHttpStatusCode < 300)) {
			return false;
		}
		setSystemError(_iHttpStatusCode);
		return true;
	}

	private void deleteInDatabase() {
		if (TextUtils.isEmpty(_smsCode)) {
		}
	}

	/**
	 * Saves the user details and credentials, or the user URL when finalizing
	 * the account.
	 */
	protected void saveInDatabase() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "saveInDatabase");

		// Create mode writes the names and email collected by getBodyParameters into the stored
		// user details. It then passes login, password, msisdn and auth token to
		// setAuthenticatorCookie.
		if (!_modeFinalize) {
			UserDirectoryInfos infos = UserDirectoryInfos.getUserDirectoryInfos(_context);
			infos._firstName = _firstname;
			infos._lastName = _lastname;
			infos._middleName = _middlename;
			infos._email = _email;
			infos.save(_context);
			_requestManagerShareObject.setAuthenticatorCookie(_username, _password, _msisdn, _authToken);
		} else {
			// Finalize mode keeps the Location URL from saveResponse under prefurluser, in the
			// same preferences file that holds prefurlcreateuser.
			SharedPreferencesManager preferences = new SharedPreferencesManager(_context,
					"userdirectorymanagerprefsfile");
			preferences.putString("prefurluser", _userUrl);
			preferences.commit();
		}
	}
}
