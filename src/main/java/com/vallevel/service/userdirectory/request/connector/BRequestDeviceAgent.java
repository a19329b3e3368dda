package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class BRequestDeviceAgent extends BAbstractRequestXmlConnector {
    /**
     * Key for the parameter passed as a bundle related to this request : address token.
     */
    public static final String PARAMETER_ADDRESS_TOKEN = "addressToken";

    /**
     * Key for the parameter passed as a bundle related to this request : device type.
     */
    public static final String PARAMETER_DEVICETYPE = "deviceType";

    /**
     * Key for the MSISDN of the user to validate.
     */
    public static final String PARAMETER_ADDRESS_MSISDN = "addressMsisdn";

    /**
     * Key for additional parameter to indicate if we should force validation.
     */
    public static final String PARAMETER_FORCE_VALIDATION = "forceValidation";

    /**
     * Key for the parameter passed as a bundle related to this request : SMS code.
     */
    public static final String PARAMETER_SMSCODE = "smscode";

    /**
     * Key for an additional parameter to ask for standard port to receive SMS.
     */
    public static final String PARAMETER_USESTANDARDPORT = "useStandardPort";

    /**
     * Key for an additional parameter to send text as SMS to user.
     */
    public static final String PARAMETER_TEXT = "text";

    /**
     * Key for an additional parameter to send the battery level.
     */
    public static final String PARAMETER_BATTERY_LEVEL = "batteryLevel";

    /**
     * Key for an additional parameter to indicate network informations.
     * Contains network type, network signal level and if user in roaming.
     */
    public static final String PARAMETER_NETWORK_STATUS = "networkStatus";

    /**
     * Key for an additional parameter which contains the status response date messages.
     */
    public static final String PARAMETER_STATUS_RESP_DATE = "statusRespDate";

    /**
     * Key for an additional parameter telling whether the entry is created or updated.
     */
    public static final String PARAMETER_CREATE = "create";

    /**
     * Key for additional parameter to specify URL for <code>BRequestDeviceAgent</code>.
     */
    public static final String PARAMETER_URL_DEVICEAGENT = "urlDeviceAgent";

    /**
     * Key from the bundle for externally setting network type.
     */
    public static final String BUNDLE_PARAMETER_NETWORK_TYPE = "networkType";

    /**
     * Key from the bundle for externally setting network signal strength.
     */
    public static final String BUNDLE_PARAMETER_SIGNAL_STRENGTH = "signalStrength";

    /**
     * Key from the bundle for externally setting roaming state.
     */
    public static final String BUNDLE_PARAMETER_ROAMING = "roaming";

    /**
     * Key for the parameter passed as a bundle related to the device id.
     */
    public static final String PARAMETER_DEVICEID = "deviceId";

    /**
     * Key for the application id.
     */
    public static final String PARAMETER_APPID = "appId";

    /**
     * Error code for invalid SMS Code.
     */
    public static final int ERROR_INVALID_SMS_CODE = 1007;

    /**
     * Tag in the http header for URI.
     */
    private static final String LOCATION = "Location";

    private static final String TAG = "BRequestDeviceAgent - ";

    /**
     * SMS code if set.
     */
    protected String _smsCode;

    /**
     * Device ID.
     */
    private String _deviceId = null;

    /**
     * APP ID.
     */
    private String _appId = null;

    /**
     * Standard port for SMS.
     */
    private boolean _useStandardPort = false;

    /**
     * Text for SMS.
     */
    private String _text = null;

    /**
     * Create of update entry param.
     */
    private boolean _create = false;

    /**
     * Current device agent.
     */
    private UserDirectoryDeviceAgent _deviceAgent;

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    public String getServiceUrl() {
        // getBodyParameters reads these two values, so getServiceUrl must run first. Otherwise
        // both stay null and are left out of the body.
        _deviceId = DeviceTools.getDeviceId(_context);
        _appId = _context.getPackageName();
        try {
            if (null != _bundleParameter) {
                // _create is only set here, and getMethod and checkError read it. When the key is
                // absent, the earlier value (false by default) stays.
                if (_bundleParameter.containsKey(PARAMETER_CREATE)) {
                    _create = _bundleParameter.getBoolean(PARAMETER_CREATE);
                }
                // Only a non-empty URL from the bundle is used. There is no fallback, so null is
                // returned when it is missing, empty or reading it throws.
                if (_bundleParameter.containsKey(PARAMETER_URL_DEVICEAGENT)
                        && !TextUtils.isEmpty(_bundleParameter.getString(PARAMETER_URL_DEVICEAGENT))) {
                    return _bundleParameter.getString(PARAMETER_URL_DEVICEAGENT);
                }
                if (CoreConfig.DEBUG) {
                    Log.i(CoreConfig.TAG_APP, TAG + "getServiceUrl - Error: No deviceagents url");
                }
            } else {
                if (CoreConfig.DEBUG) {
                    Log.i(CoreConfig.TAG_APP, TAG + "getServiceUrl - Error: No deviceagents url");
                }
            }
        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, TAG + "getServiceUrl - exception while calling getServiceUrl()", e);
        }
        return null;
    }

    @Override
    public int getMethod() {
        // 2 updates an existing entry, 1 creates one
        if (!_create) {
            return 2;
        }
        return 1;
    }

    @Override
    public void getHeaders(Map<String, String> a_Headers) {
        // getMethod only returns 1 or 2, so this test always passes. The parent runs afterwards,
        // so any Content-Type it puts replaces this one.
        if (getMethod() == 1 || getMethod() == 2) {
            String l_ContentType = getContentType();
            if (!TextUtils.isEmpty(l_ContentType)) {
                a_Headers.put("Content-Type", l_ContentType);
            } else {
                Log.w(CoreConfig.TAG_APP, TAG + "getHeaders - method post or put without content type");
            }
        }
        super.getHeaders(a_Headers);
    }

    @Override
    public void getBodyParameters(Map<String, String> a_Parameters) {
        super.getBodyParameters(a_Parameters);
        // A fresh agent is built for every body. It is created even when the bundle is null, so
        // parseResponse and saveInDatabase then see an agent with no fields set.
        _deviceAgent = new UserDirectoryDeviceAgent();
        if (null == _bundleParameter) {
            return;
        }
        if (!TextUtils.isEmpty(_deviceId)) {
            a_Parameters.put(PARAMETER_DEVICEID, _deviceId);
            _deviceAgent._deviceId = _deviceId;
        }
        if (!TextUtils.isEmpty(_appId)) {
            a_Parameters.put(PARAMETER_APPID, _appId);
            _deviceAgent._appId = _appId;
        }
        if (_bundleParameter.containsKey(PARAMETER_ADDRESS_TOKEN)) {
            _deviceAgent._addressToken = _bundleParameter.getString(PARAMETER_ADDRESS_TOKEN);
            a_Parameters.put(PARAMETER_ADDRESS_TOKEN, _deviceAgent._addressToken);
        }
        if (_bundleParameter.containsKey(PARAMETER_DEVICETYPE)) {
            _deviceAgent._deviceType = _bundleParameter.getString(PARAMETER_DEVICETYPE);
            a_Parameters.put(PARAMETER_DEVICETYPE, _deviceAgent._deviceType);
        }
        if (_bundleParameter.containsKey(PARAMETER_ADDRESS_MSISDN)) {

            _deviceAgent._addressMsisdn = _bundleParameter.getString(PARAMETER_ADDRESS_MSISDN);
            a_Parameters.put(PARAMETER_ADDRESS_MSISDN, _deviceAgent._addressMsisdn);
        }
        if (_bundleParameter.containsKey(PARAMETER_FORCE_VALIDATION) && _bundleParameter
                .getBoolean(PARAMETER_FORCE_VALIDATION)) {
            a_Parameters.put(PARAMETER_FORCE_VALIDATION, "true");
        }
        // An absent or empty code leaves _smsCode as "", which makes checkError hand a 409 to the
        // parent check.
        if (_bundleParameter.containsKey(PARAMETER_SMSCODE)
                && !TextUtils.isEmpty(_bundleParameter.getString(PARAMETER_SMSCODE))) {
            _smsCode = _bundleParameter.getString(PARAMETER_SMSCODE);
            a_Parameters.put(PARAMETER_SMSCODE, _smsCode);
        } else {
            _smsCode = "";
        }
        // Only an explicit false is sent. True or an absent key adds nothing to the body.
        if (_bundleParameter.containsKey(PARAMETER_USESTANDARDPORT)) {
            _useStandardPort = _bundleParameter.getBoolean(PARAMETER_USESTANDARDPORT);
            if (!_useStandardPort) {
                a_Parameters.put(PARAMETER_USESTANDARDPORT, "false");
            }
        }
        if (_bundleParameter.containsKey(PARAMETER_TEXT)) {
            _text = _bundleParameter.getString(PARAMETER_TEXT);
            if (!TextUtils.isEmpty(_text)) {
                a_Parameters.put(PARAMETER_TEXT, _text);
            }
        }
        // The level is sent as decimal text, for example 57 becomes "57".
        if (_bundleParameter.containsKey(PARAMETER_BATTERY_LEVEL)) {
            a_Parameters.put(PARAMETER_BATTERY_LEVEL,
                    "" + _bundleParameter.getInt(PARAMETER_BATTERY_LEVEL));
        }
        // Added only when non-empty. For example, type "LTE", strength 3 and roaming 0 give
        // "LTE#3#0".
        String l_NetworkStatus = getNetworkStatus();
        if (!TextUtils.isEmpty(l_NetworkStatus)) {
            a_Parameters.put(PARAMETER_NETWORK_STATUS, l_NetworkStatus);
        }
        if (_bundleParameter.containsKey(PARAMETER_STATUS_RESP_DATE)) {
            String l_StatusRespDate = _bundleParameter.getString(PARAMETER_STATUS_RESP_DATE);
            if (!TextUtils.isEmpty(l_StatusRespDate)) {
                a_Parameters.put(PARAMETER_STATUS_RESP_DATE, l_StatusRespDate);
            }
        }
    }

    @Override
    protected StringBuilder getParam(Map<String, String> a_Parameters, boolean a_UrlEncode) {
        // The parameters are form-encoded to match the content type returned by getContentType.
        return super.getUrlEncoded(a_Parameters, a_UrlEncode);
    }

    /**
     * Encode network status parameter as
     * "&lt;network type&gt;#&lt;signal strength&gt;#&lt;roaming&gt;".
     *
     * @return network status parameter, an empty string if the network type is not set or the signal strength is
     * negative.
     */
    private String getNetworkStatus() {
        // Bundle.getInt returns 0 for a missing key, so a bundle with only a type yields
        // "<type>#0#0".
        String l_NetworkType = _bundleParameter.getString(BUNDLE_PARAMETER_NETWORK_TYPE);
        int l_SignalStrength = _bundleParameter.getInt(BUNDLE_PARAMETER_SIGNAL_STRENGTH);
        int l_Roaming = _bundleParameter.getInt(BUNDLE_PARAMETER_ROAMING);
        StringBuilder l_NetworkStatus = new StringBuilder();
        if (!TextUtils.isEmpty(l_NetworkType) && l_SignalStrength >= 0) {
            l_NetworkStatus.append(l_NetworkType).append("#").append(l_SignalStrength).append("#").append(l_Roaming);
        }
        return l_NetworkStatus.toString();
    }

    @Override
    public void parseResponse(InputStream a_InputStream) {
        if (null != _deviceAgent) {
            // Only the Location header is kept. The body is not read, even though
            // hasResponseToParse returns true.
            _deviceAgent._physicalDeviceUri = getResponseHeader(LOCATION);
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "parseResponse - no local deviceagent created.");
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
        return true;
    }

    @Override
    public void saveResponse() {
        // checkError sets the response itself when it reports an error, so returning here keeps
        // that response.
        if (checkError()) {
            return;
        }
        // The Location URI is returned only when the agent was stored. Otherwise the response
        // carries a null URI.
        if (saveInDatabase()) {
            setResponse(RequestManager.RESULT_OK, _deviceAgent._physicalDeviceUri, RequestManager.NO_ERROR);
        } else {
            setResponse(RequestManager.RESULT_OK, null, RequestManager.NO_ERROR);
        }
    }
    public boolean saveInDatabase() {
        if (null != _deviceAgent) {
            return UserDirectoryTools.setDeviceAgents(_context, _deviceAgent);
        } else {
            // There is no device agent to be stored.
            return false;
        }
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }

    @Override
    protected boolean checkError() {
        // A 409 while updating with an SMS code is not treated as an error.
        if (_iHttpStatusCode == HttpURLConnection.HTTP_PRECON_FAILED) {
            _errorType = RequestManager.ERROR_PRECONDITION_FAILED;
            setResponse(30, _deviceAgent._physicalDeviceUri, _errorType);
            return true;
        } else {
            // The parent check is skipped only on an update (not create) that got a 409 and
            // carried a non-empty SMS code. That case returns false, so saveResponse goes on to
            // store the agent.
            if (_create || _iHttpStatusCode != HttpURLConnection.HTTP_CONFLICT || TextUtils.isEmpty(_smsCode)) {
                return super.checkError();
            }
        }
        return false;
    }

    @Override
    protected void setResponse(int a_StatusError, String a_Uri, int a_ApiError, int a_State) {
        // An API error of 403 is remapped to 40000012 before reaching the parent. Every other code
        // passes through unchanged.
        if (403 == a_ApiError) {
            super.setResponse(a_StatusError, a_Uri, 40000012, a_State);
        } else {
            super.setResponse(a_StatusError, a_Uri, a_ApiError, a_State);
        }
    }
}
