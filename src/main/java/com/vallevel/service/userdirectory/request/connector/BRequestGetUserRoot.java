/*
 * Reads a user-root XML response and keeps the uri attribute of its user element as the address of
 * the user-info request. That uri is stored under prefurluser in shared preferences and returned
 * as the request result. getServiceUrl takes the fetch URL from index 0, and getRequestParameters
 * takes the login or token, password and msisdn from indexes 1 to 3. dataElement only logs, so
 * everything kept comes from attributes.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

public class BRequestGetUserRoot extends BAbstractRequestXmlConnector {
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "BRequestGetUserRoot - ";
    private static final String USER_RESPONSE_ELEMENT = "userResponse";
    private static final String USER_ELEMENT = "user";
    private static final String URI_ATTR = "uri";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    private String _getUserurl;

    @Override
    public void startElement(String a_Name, Map<String, String> a_Attrs) {
        // Check parameter
        if (TextUtils.isEmpty(a_Name))
            return;

        // An html element sets _errorType to 1 and leaves _current unchanged.
        if (a_Name.equalsIgnoreCase("html")) {
            _errorType = 1;
            return;
        }

        if (USER_RESPONSE_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = USER_RESPONSE_ELEMENT;
        } else if (USER_ELEMENT.equalsIgnoreCase(a_Name)) {
            _current = USER_ELEMENT;
            if (a_Attrs != null) {
                // If several user elements appear, the last one's uri is kept. An element without
                // the attribute sets the field to null.
                _getUserurl = a_Attrs.get(URI_ATTR);
            }
        } else {
            // Unknown element
            _current = a_Name;
        }

        if (LOCAL_DEBUG_ELEMENT) {
            Log.d(CoreConfig.TAG_APP, TAG + "startElement - " + "current: " + a_Name);
        }
    }

    @Override
    public void endElement(String a_Name) {
        // Any closing tag clears _current, since no element text is used.
        _current = null;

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
    }

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    /**
     * Returns the url to fetch for this request
     * 
     * @return url
     */
    @Override
    public String getServiceUrl() {
        String url = null;
        // stringParameters[0] = url
        if (!TextUtils.isEmpty(_stringParameters[0])) {
            url = _stringParameters[0];
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "getServiceUrl - " + "Error: No url");
        }
        return url;
    }

    @Override
    public void saveResponse() {
        // If checkError reports an error, nothing is saved here.
        if (checkError()) {
            return;
        }

        // No user element, or one without a uri attribute, fails with ERROR_APPLICATION.
        if (_getUserurl != null) {
            if (saveInDatabase()) {
                setResponse(RequestManager.RESULT_OK, _getUserurl, RequestManager.NO_ERROR);
            } else {
                setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
            }
        } else {
            setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
        }
    }

    /**
     * This method saves the getUserUrl in shared preferences
     * 
     * @return true if committed, false otherwise
     */

    private boolean saveInDatabase() {
        SharedPreferencesManager mPrefs = new SharedPreferencesManager(_context,
                "userdirectorymanagerprefsfile");
        mPrefs.putString("prefurluser", _getUserurl);
        // The commit result decides between RESULT_OK and RESULT_FAILED in saveResponse.
        return mPrefs.commit();
    }

    @Override
    public void getRequestParameters(Map<String, String> parameter) {
        // stringParameters[0] = fetchUrl
        // stringParameters[1] = login
        // stringParameters[2] = password
        if (_stringParameters[1] != null && _stringParameters[2] != null) {
            // Login and password together become credentials, while index 1 alone is treated as an
            // auth token. The msisdn at index 3 is set on its own either way.
            setCredentials(_stringParameters[1], _stringParameters[2]);
        } else if (_stringParameters[1] != null) {
            setAuthtoken(_stringParameters[1]);
        }
        // stringParameters[3] = msisdn
        if (_stringParameters[3] != null) {
            setMsisdn(_stringParameters[3]);
        }
    }
}
