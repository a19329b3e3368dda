/*
 * Parses a streamed XML user-info response and saves the result for later requests. startElement
 * records the open element in _current and reads attributes, dataElement writes that element's
 * text into a UserDirectoryInfos or into the UserDirectoryService being filled, and endElement
 * resets _current. After parsing, saveResponse picks the result. In auto-login mode (no login and
 * no password given) it compares the received user with the stored one and may report not
 * modified. Otherwise it upserts the user and services through the content provider and writes
 * service URLs to the same shared preferences file. _isAutoLogin is only assigned in
 * setParameters, which getEtag, getRequestParameters and saveResponse all depend on.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.service.userdirectory.UserDirectoryService;
import com.vallevel.service.userdirectory.UserDirectoryTables;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 **********************************************************************************
 * This class manage parsing and save the response of GetUserInfo request.
 ***********************************************************************************
 */
public class BRequestGetUserInfo extends BAbstractRequestXmlConnector {
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "BRequestGetUserInfo - ";

    /**
     * startElement and dataElement match these element names case-insensitively. An html element
     * sets _errorType to 1 instead of being parsed as user data.
     */
    private static final String HTML_ELEMENT = "html";
    private static final String USER_URIS_ELEMENT = "userUris";
    private static final String SYNC_HISTORY_ELEMENT = "syncHistory";
    private static final String DEVICEAGENT_ELEMENT = "deviceAgent";
    private static final String DATA_SUMMARY_ELEMENT1 = "dataSummary";
    private static final String DATA_SUMMARY_ELEMENT2 = "summary";
    private static final String ACCOUNT_ELEMENT = "account";
    private static final String USER_ELEMENT = "User";
    private static final String CLASSOFSERVICE_ELEMENT = "cosId";
    private static final String USERSTATUS_ELEMENT = "userStatus";
    private static final String EMAIL_ELEMENT = "email";
    private static final String FIRSTNAME_ELEMENT = "firstName";
    private static final String LASTNAME_ELEMENT = "lastName";
    private static final String MIDDLENAME_ELEMENT = "middleName";
    private static final String LOCALE_ELEMENT = "locale";
    private static final String MSISDN_ELEMENT = "msisdn";
    private static final String USERNAME_ELEMENT = "login";
    private static final String ETAG_ELEMENT = "etag";
    private static final String SERVICE_ELEMENT = "service";
    private static final String SERVICES_ELEMENT = "services";
    private static final String SERVICE_URI_ELEMENT = "uri";
    /**
     * Same string as ETAG_ELEMENT, but this one is read as an attribute of a service element
     * rather than of the User element.
     */
    private static final String SERVICE_ETAG_ELEMENT = "etag";
    private static final String SERVICE_STATUS_ELEMENT = "serviceStatus";
    private static final String SERVICE_TYPE_ELEMENT = "serviceType";
    private static final String SERVICE_DATA_URI_ELEMENT = "data-uri";
    /**
     * Compared with serviceType text using case-sensitive equals, so "SMS" selects the SMS URL but
     * "sms" does not.
     */
    private static final String SERVICE_SMS_NAME = "SMS";
    private static final String SERVICE_MMS_NAME = "MMS";
    private static final String SERVICE_FILER_NAME = "FILER";
    private static final String SERVICE_CALL_LOG_NAME = "CALL_LOG";
    private static final String SERVICE_ADDRESSBOOK_NAME = "ADDRESSBOOK";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean _isAutoLogin = false;

    /* Management of responses fields */
    private boolean _servicesElements = false;
    /**
     * Set only by a service start tag. serviceStatus and serviceType text is written into it, so
     * those elements are expected after a service start tag.
     */
    private UserDirectoryService _currentService;
    /**
     * Taken from element text, and written to shared preferences by saveMandatoryData even when
     * saveResponse reports not modified.
     */
    private String _syncHistoryUrl = null;
    private String _deviceAgentUrl = null;
    private String _summaryUrl = null;
    private String _accountUrl = null;

    // Data uris of the services
    private String _SMSUrl = null;
    /**
     * Copied from the current service's data-uri attribute when its serviceType text names that
     * type. saveInDatabase stores them in shared preferences.
     */
    private String _MMSUrl = null;
    private String _callLogsUrl = null;
    private String _filerUrl = null;
    private String _AddressbookUrl = null;

    /**
     * The msisdn and login values received in the response, passed to setAuthenticatorCookie by
     * saveMandatoryData.
     */
    private String _msisdnResponse;
    private String _usernameResponse;
    /**
     * Receives every parsed user field and service. In auto-login mode it is compared field by
     * field with the stored user.
     */
    private UserDirectoryInfos _userInfos = new UserDirectoryInfos();

    @Override
    public void startElement(String a_Name, Map<String, String> a_Attrs) {
        // Check parameter
        if (TextUtils.isEmpty(a_Name))
            return;

        // Handled before the name dispatch, and it returns without touching _current, so text
        // inside the html element is matched against whatever element was open before.
        if (a_Name.equalsIgnoreCase(HTML_ELEMENT)) {
            _errorType = 1;
            return;
        }

        // Case-insensitive, so both "User" and "user" match. The user's etag comes from an
        // attribute, not from element text.
        if (USER_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = USER_ELEMENT;
            if (a_Attrs != null) {
                _userInfos._etag = a_Attrs.get(ETAG_ELEMENT);
            }
        } else if (CLASSOFSERVICE_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = CLASSOFSERVICE_ELEMENT;
        } else if (USERSTATUS_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = USERSTATUS_ELEMENT;
        } else if (USER_URIS_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = USER_URIS_ELEMENT;
        } else if (SYNC_HISTORY_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = SYNC_HISTORY_ELEMENT;
        } else if (EMAIL_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = EMAIL_ELEMENT;
        } else if (FIRSTNAME_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = FIRSTNAME_ELEMENT;
        } else if (LASTNAME_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = LASTNAME_ELEMENT;
        } else if (MIDDLENAME_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = MIDDLENAME_ELEMENT;
        } else if (LOCALE_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = LOCALE_ELEMENT;
        } else if (MSISDN_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = MSISDN_ELEMENT;
        } else if (USERNAME_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = USERNAME_ELEMENT;
        } else if (DEVICEAGENT_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = DEVICEAGENT_ELEMENT;
        } else if (SERVICES_ELEMENT.equalsIgnoreCase(a_Name)) {
            // Keeps endElement returning to the services context after each nested element closes.
            _servicesElements = true;
            _current = SERVICES_ELEMENT;
        } else if (SERVICE_ELEMENT.equalsIgnoreCase(a_Name)) {
            // Manage services
            _currentService = new UserDirectoryService();
            // Added to the list at its start tag, so a service is saved even if its child elements
            // never arrive.
            _userInfos._services.add(_currentService);
            if (a_Attrs != null) {
                // data-uri has to be on the start tag, because the serviceType text later copies
                // _dataUri into one of the per-type URL fields.
                _currentService._uri = a_Attrs.get(SERVICE_URI_ELEMENT);
                _currentService._dataUri = a_Attrs.get(SERVICE_DATA_URI_ELEMENT);
                _currentService._eTag = a_Attrs.get(SERVICE_ETAG_ELEMENT);
            }
            _current = SERVICE_ELEMENT;

        } else if (SERVICE_STATUS_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = SERVICE_STATUS_ELEMENT;
        } else if (SERVICE_TYPE_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = SERVICE_TYPE_ELEMENT;
        } else if (DATA_SUMMARY_ELEMENT1.equalsIgnoreCase(a_Name)) {
            _current = DATA_SUMMARY_ELEMENT1;
        } else if (DATA_SUMMARY_ELEMENT2.equalsIgnoreCase(a_Name)) {
            _current = DATA_SUMMARY_ELEMENT2;
        } else if (ACCOUNT_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = ACCOUNT_ELEMENT;
        } else {
            // Unknown element
            _current = a_Name;
        }

        // Debug tracing only; it does not affect the parse state.
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "startElement - " + "current: " + a_Name);
        }
    }

    @Override
    public void endElement(String a_Name) {
        // Trace for services > service > serviceType: each close inside the block sets _current to
        // SERVICES_ELEMENT, and closing services clears it. Outside that block, any closing tag
        // sets _current to null, so text between elements is ignored.
        if (SERVICE_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = SERVICES_ELEMENT;
        } else if (SERVICES_ELEMENT.equalsIgnoreCase(a_Name)) {
            _servicesElements = false;
            _current = null;
        } else if (_servicesElements) {
            _current = SERVICES_ELEMENT;
        } else {
            _current = null;
        }

        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "endElement - " + "current: " + a_Name);
        }
    }

    @Override
    public void dataElement(String a_Data) {
        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "dataElement - " + "current: " + _current
                    + " - a_Data: " + a_Data);
        }

        // Skips text with no open element and text of length zero. Whitespace-only text still
        // passes this check, but it reaches a branch only if an element is open.
        if (TextUtils.isEmpty(a_Data) || TextUtils.isEmpty(_current)) {
            return;
        }

        if (_current.equalsIgnoreCase(CLASSOFSERVICE_ELEMENT)) {
            // Integer.parseInt throws NumberFormatException if the cosId text is not a decimal
            // integer.
            _userInfos._cosId = Integer.parseInt(a_Data);
        } else if (_current.equalsIgnoreCase(USERSTATUS_ELEMENT)) {
            _userInfos._userStatus = a_Data;
        } else if (_current.equalsIgnoreCase(SYNC_HISTORY_ELEMENT)) {
            _syncHistoryUrl = a_Data;
        } else if (_current.equalsIgnoreCase(EMAIL_ELEMENT)) {
            _userInfos._email = a_Data;
        } else if (_current.equalsIgnoreCase(FIRSTNAME_ELEMENT)) {
            _userInfos._firstName = a_Data;
        } else if (_current.equalsIgnoreCase(LASTNAME_ELEMENT)) {
            _userInfos._lastName = a_Data;
        } else if (_current.equalsIgnoreCase(MIDDLENAME_ELEMENT)) {
            _userInfos._middleName = a_Data;
        } else if (_current.equalsIgnoreCase(LOCALE_ELEMENT)) {
            _userInfos._locale = a_Data;
        } else if (_current.equalsIgnoreCase(MSISDN_ELEMENT)) {
            _msisdnResponse = a_Data;
        } else if (_current.equalsIgnoreCase(USERNAME_ELEMENT)) {
            _usernameResponse = a_Data;
        } else if (_current.equalsIgnoreCase(DEVICEAGENT_ELEMENT)) {
            _deviceAgentUrl = a_Data;
        } else if (_current.equalsIgnoreCase(SERVICE_STATUS_ELEMENT)) {
            _currentService._serviceStatus = a_Data;
        } else if (_current.equalsIgnoreCase(SERVICE_TYPE_ELEMENT)) {
            _currentService._serviceType = a_Data;
            // A serviceType outside these five names is only stored on the service. Each match
            // overwrites the earlier URL, so the last service of a given type wins.
            if (a_Data.equals(SERVICE_SMS_NAME)) {
                _SMSUrl = _currentService._dataUri;
            } else if (a_Data.equals(SERVICE_MMS_NAME)) {
                _MMSUrl = _currentService._dataUri;
            } else if (a_Data.equals(SERVICE_CALL_LOG_NAME)) {
                _callLogsUrl = _currentService._dataUri;
            } else if (a_Data.equals(SERVICE_FILER_NAME)) {
                _filerUrl = _currentService._dataUri;
            } else if (a_Data.equals(SERVICE_ADDRESSBOOK_NAME)) {
                _AddressbookUrl = _currentService._dataUri;
            }
        } else if (_current.equalsIgnoreCase(DATA_SUMMARY_ELEMENT1)) {
            // Both summary element names feed the same field, so whichever appears later in the
            // document is kept.
            _summaryUrl = a_Data;
        } else if (_current.equalsIgnoreCase(DATA_SUMMARY_ELEMENT2)) {
            _summaryUrl = a_Data;
        } else if (_current.equalsIgnoreCase(ACCOUNT_ELEMENT)) {
            _accountUrl = a_Data;
        } else if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "dataElement - " + "tag not managed: " + _current);
        }
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    public void saveResponse() {
        // Tested before checkError, so an HTTP 304 in auto-login mode reports OK with no URL, and
        // nothing is saved or compared.
        if (_isAutoLogin && (_iHttpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
            /* No modification */
            setResponse(RequestManager.RESULT_OK, null, RequestManager.NO_ERROR);
            return;
        }

        // If checkError reports an error, nothing is stored and this method sets no response of
        // its own.
        if (checkError()) {
            return;
        }

        if (_isAutoLogin) {
            // Auto-login needs a stored user to compare with. If none is stored, the request fails
            // with ERROR_APPLICATION.
            UserDirectoryInfos userinfo = UserDirectoryTools.getUserInfos(_context);
            if (userinfo != null) {
                // Check if there are differences between the stored user and the received user
                boolean blackListedDiff = (userinfo._blackListed != _userInfos._blackListed);
                boolean cosIdDiff = (userinfo._cosId != _userInfos._cosId);
                // check if the user still valid or not
                int subscriptionState = 0;
                // TextUtils.equals counts two nulls as equal, so a field missing in both the
                // stored and the received user is not a difference.
                boolean userStatusDiff = !TextUtils.equals(userinfo._userStatus, _userInfos._userStatus);
                boolean emailDiff = !TextUtils.equals(userinfo._email, _userInfos._email);
                boolean firstNameDiff = !TextUtils.equals(userinfo._firstName, _userInfos._firstName);
                boolean lastNameDiff = !TextUtils.equals(userinfo._lastName, _userInfos._lastName);
                boolean middleNameDiff = !TextUtils.equals(userinfo._middleName, _userInfos._middleName);
                boolean localeDiff = !TextUtils.equals(userinfo._locale, _userInfos._locale);
                boolean etagDiff = !TextUtils.equals(userinfo._etag, _userInfos._etag);

                // A userStatus change wins over a cosId change. If both changed, 40000010 is
                // passed; if only other fields changed, the value stays 0.
                if (userStatusDiff) {
                    subscriptionState = 40000010;
                } else if (cosIdDiff) {
                    subscriptionState = 40000011;
                }

                // Called before the comparison, so URLs and the cookie are updated even when the
                // result is not modified.
                saveMandatoryData();

                // A change in any listed field, including the etag alone, makes the user and
                // services be saved again.
                if (!(blackListedDiff || cosIdDiff || userStatusDiff || emailDiff || firstNameDiff
                        || lastNameDiff || middleNameDiff || localeDiff || etagDiff)) {
                    setResponse(RequestManager.RESULT_NOT_MODIFIED, null, RequestManager.NO_ERROR);
                } else {
                    if (saveInDatabase()) {
                        // subscriptionState goes where the non-auto-login path passes NO_ERROR,
                        // together with the remote handset management data URI.
                        setResponse(RequestManager.RESULT_OK, getUrlRhmService(), subscriptionState);
                    } else {
                        setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
                    }
                }
            } else {
                Log.e(CoreConfig.TAG_APP, TAG + "saveResponse - "
                        + "error: database users is empty.");
                setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
            }
        } else {
            // An explicit login skips the comparison and always saves the user and services.
            saveMandatoryData();

            if (saveInDatabase()) {
                setResponse(RequestManager.RESULT_OK, getUrlRhmService(), RequestManager.NO_ERROR);
            } else {
                setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
            }
        }
    }

    /**
     * Returns the url to fetch for this request
     * 
     * @return url
     */
    @Override
    public String getServiceUrl() {
        // stringParameters[3] = url
        String serviceUrl = null;
        // Index 3 holds the full URL. A null or empty value is logged and null is returned.
        if (!TextUtils.isEmpty(_stringParameters[3])) {
            serviceUrl = _stringParameters[3];
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "getServiceUrl - " + "Error: No url");
        }
        return serviceUrl;
    }

    @Override
    public String getEtag() {
        // Only auto-login sends the stored etag from index 4, allowing the 304 short-cut in
        // saveResponse. Explicit logins always return null.
        if (_isAutoLogin) {
            /* If we use autologin we have to check the version of user root with etag */
            if (!TextUtils.isEmpty(_stringParameters[4])) {
                return _stringParameters[4];
            } else if (CoreConfig.DEBUG) {
                Log.w(CoreConfig.TAG_APP, TAG + "getEtag - " + "no etag");
            }
        }
        return null;
    }

    /**
     * This method saves the user infos and the services of this user in database
     * 
     * @return true if everything was saved, false otherwise
     */
    private boolean saveInDatabase() {
        // result tracks the services, and result2 tracks the user row written by setFieldsUser.
        // They are combined at the end.
        boolean result = true;
        boolean result2 = true;

        if (_userInfos != null) {
            // Matched by position with fieldValues, so both arrays must keep the same order and
            // length. The "locate" name is used as it stands.
            String[] fieldNames = new String[] {
                    "blacklisted",
                    "classofservice",
                    "userstatus",
                    "email",
                    "firstname",
                    "middlename",
                    "lastname",
                    "locate",
                    "etag" };
            String[] fieldValues = new String[] { String.valueOf(_userInfos._blackListed),
                    String.valueOf(_userInfos._cosId), _userInfos._userStatus, _userInfos._email,
                    _userInfos._firstName, _userInfos._middleName, _userInfos._lastName,
                    _userInfos._locale, _userInfos._etag, };
            // Only the user row's outcome is kept in result2.
            result2 = UserDirectoryTools.setFieldsUser(_context, fieldNames, fieldValues);

            // Upsert by uri: update the row whose uri matches, and insert when no row was updated.
            // result turns false only for a null entry in the list.
            for (UserDirectoryService service : _userInfos._services) {
                if (service != null) {
                    ContentValues values = new ContentValues();

                    values.put("uri", service._uri);
                    values.put("servicestatus",
                            service._serviceStatus);
                    values.put("servicetype",
                            service._serviceType);
                    // Leaving out null data URIs and etags means an update keeps the values
                    // already stored instead of clearing them.
                    if (service._dataUri != null) {
                        values.put("datauri", service._dataUri);
                    }
                    if (service._eTag != null) {
                        values.put("etag", service._eTag);
                    }
                    if (_context.getContentResolver()
                            .update(UserDirectoryTables.Services.CONTENT_URI,
                                    values, "uri=?",
                                    new String[] {
                                        service._uri
                                    }) == 0) {
                        _context.getContentResolver().insert(
                                UserDirectoryTables.Services.CONTENT_URI, values);
                    }

                    result &= true;
                } else {
                    Log.e(CoreConfig.TAG_APP, TAG + "saveUserInfos - "
                            + "service is null");
                    result &= false;
                }
            }
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "saveUserInfos - " + "user info is null");
            result2 = false;
        }

        // store the service urls in shared preferences

        SharedPreferencesManager mPrefs = new SharedPreferencesManager(_context,
                "userdirectorymanagerprefsfile");
        // Written whether or not the user was saved. Types absent from this response pass their
        // null field.
        mPrefs.putString("prefurlsms",
                _SMSUrl);
        mPrefs.putString("prefurlmms",
                _MMSUrl);
        mPrefs.putString("prefurlcalllog",
                _callLogsUrl);
        mPrefs.putString("prefurlfiler",
                _filerUrl);
        mPrefs.putString(
                "prefurladdressbook",
                _AddressbookUrl);
        mPrefs.commit();

        // true only if the user fields were saved and no service entry was null.
        result &= result2;

        return result;
    }

    /**
     * Get the data uri of the remote handset management service
     * 
     * @return URL
     */
    private String getUrlRhmService() {
        String url = null;
        // Type names are compared case-insensitively here. The last matching service wins, and
        // null is returned if none matches.
        for (UserDirectoryService service : _userInfos._services) {
            if (service._serviceType
                    .equalsIgnoreCase("REMOTE_HANDSET_MANAGEMENT")) {
                url = service._dataUri;
            }
        }
        return url;
    }

    /**
     * Method called with request param
     * 
     * @param stringParameters
     * @param intParameters
     * @param longParameters
     * @param bundle
     */
    @Override
    public void setParameters(String[] stringParameters,
            int[] intParameters, long[] longParameters, Bundle bundle) {
        // The base call runs first because _stringParameters is read right after it.
        super.setParameters(stringParameters, intParameters,
                longParameters, bundle);
        // stringParameters[0] = login or authtoken
        // stringParameters[1] = password
        // stringParameters[2] = msisdn
        // stringParameters[3] = url
        // stringParameters[4] = etag
        if (_stringParameters[0] == null && _stringParameters[1] == null) {
            // For example, parameters [null, null, msisdn, url, etag] make this an auto-login. Any
            // login or token at index 0, or a password at index 1, makes it explicit.
            _isAutoLogin = true;
        } else {
            _isAutoLogin = false;
        }
    }

    /**
     * Save Mandatory Data for basic state
     */
    private void saveMandatoryData() {
        // Update list of datas
        SharedPreferencesManager mPrefs = new SharedPreferencesManager(_context,
                "userdirectorymanagerprefsfile");

        // These URLs come from element text and are stored on every successful save path.
        mPrefs.putString("prefurlsynchistory",
                _syncHistoryUrl);
        mPrefs.putString("prefurldeviceagent",
                _deviceAgentUrl);
        mPrefs.putString("prefurlsummary", _summaryUrl);
        mPrefs.putString("prefurlaccount", _accountUrl);

        mPrefs.commit();

        // update the authenticator cookie with the received login/msisdn when no authtoken is set
        if ((TextUtils.isEmpty(_username) || TextUtils.isEmpty(_msisdn))
                && TextUtils.isEmpty(_authToken)) {
            // Runs only when no auth token is set and either the username or the msisdn is empty.
            // It passes the login and msisdn from the response together with the current password.
            _requestManagerShareObject.setAuthenticatorCookie(_usernameResponse, _password,
                    _msisdnResponse, _authToken);
        }
    }

    @Override
    public void getRequestParameters(Map<String, String> parameter) {
        // In case of normal request
        if (!_isAutoLogin) {
            // stringParameters[0] = login or authtoken
            // stringParameters[1] = password
            if (_stringParameters[0] != null && _stringParameters[1] != null) {
                // Login and password together become credentials. Index 0 alone is treated as an
                // auth token. Auto-login sets neither, and the parameter map is not used.
                setCredentials(_stringParameters[0], _stringParameters[1]);
            } else if (_stringParameters[0] != null) {
                setAuthtoken(_stringParameters[0]);
            }
            // stringParameters[2] = msisdn
            if (_stringParameters[2] != null) {
                setMsisdn(_stringParameters[2]);
            }
        }
    }
}
