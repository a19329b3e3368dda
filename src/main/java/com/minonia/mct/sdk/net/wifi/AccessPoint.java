/*
 * Models one Wi-Fi network for a list entry. It is built either from a saved WifiConfiguration or
 * from a ScanResult, and either path fills in SSID, BSSID, security type and network id before
 * refresh builds the summary text. Later scan results are merged in through update(ScanResult,
 * ...) and the live connection through update(WifiInfo, state, ...); both rebuild the summary and
 * may ask a BaseAdapter to redraw. An mRssi of Integer.MAX_VALUE means no signal has been seen,
 * and that drives isReachable, getLevel, the icon and the sort order in compareTo.
 */
package com.minonia.mct.sdk.net.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.minonia.mct.sdk.Base;
import com.minonia.mct.sdk.R;
import com.minonia.util.Log;

import java.lang.reflect.Field;

public class AccessPoint extends Base implements Comparable<AccessPoint> {
    static final String TAG = "AccessPoint";

    /**
     * Security kinds held in mSecurity. A scan result is mapped to one of these by substring tests
     * on its capabilities, and a saved config by its key-management bits.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    /**
     * PSK type
     */
    enum PskType {
        /**
         * UNKNOWN is the default. Only PSK entries that come from, or are updated by, a scan
         * result get a more specific value, so an entry built from a config stays UNKNOWN.
         */
        UNKNOWN,
        WPA,
        WPA2,
        WPA_WPA2
    }

    /**
     * Set only by callers. compareTo sorts blacklisted entries after the others, and nothing in
     * this class reads the whitelist flag.
     */
    protected boolean mIsBlackListed = false;
    protected boolean mIsWhiteListed = false;

    public static final int INVALID_NETWORK_ID = -1;

    private final SharedPreferences mSharedPreferences;
    /**
     * Preference key for an SSID that getErrorTextIfNeeded compares, after trimming quotes,
     * against this entry's SSID.
     */
    public static final String SHARED_PREF_KEY_WIFI_CONN_ERROR_SSID = "wifi_conn_error_ssid";
    /**
     * When false, getErrorTextIfNeeded always returns null.
     */
    private final boolean mEnableWiFiConnErrorText;
    /**
     * null means no error text. The empty string is set only when the entry is in a connection
     * state and its SSID matches the stored error SSID.
     */
    private String mErrorText = null;
    ScanResult mScanResult;
    private NetworkInfo.DetailedState mState;
    private String mSsid;
    String bssid;
    private int mSecurity;
    boolean wpsAvailable = false;
    PskType pskType = PskType.UNKNOWN;

    private WifiConfiguration mConfig;
    /**
     * Signal level taken from ScanResult.level or WifiInfo.getRssi(). Integer.MAX_VALUE marks an
     * entry with no signal, which is how a config-built entry starts until a scan or connection
     * supplies a level.
     */
    private int mRssi;
    /**
     * Non-null only while update(WifiInfo, ...) has matched this entry as the active network.
     * compareTo uses it to put the active entry first.
     */
    private WifiInfo mInfo;
    /**
     * INVALID_NETWORK_ID for an unsaved scan result. Otherwise it holds the id used to match
     * WifiInfo and to enable the network.
     */
    private int mNetworkId;
    String mSummary =  "";

    /**
     * Reset to false at the start of every refresh, and set to true only on the
     * authentication-failure branch of setSummaryByDisableReason.
     */
    private boolean mIsSummaryAuthError = false;

    /**
     * Disable reason: authentication failure (wrong password).
     */
    public static final int DISABLED_AUTH_FAILURE = 3;

    /**
     * Disable reason: DHCP failure.
     */
    public static final int DISABLED_DHCP_FAILURE = 2;

    /**
     * Disable reason: DNS failure.
     */
    public static final int DISABLED_DNS_FAILURE = 1;

    /**
     * Disable reason: unknown.
     */
    public static final int DISABLED_UNKNOWN_REASON = 0;

    /**
     * Disable reason: association rejected.
     */
    public static final int DISABLED_ASSOCIATION_REJECT = 4;

    /**
     * Both fields must be assigned before refresh, because refresh calls getErrorTextIfNeeded,
     * which reads the flag and the preferences. The config must be non-null, since loadConfig
     * reads its fields directly.
     */
    public AccessPoint(Context context, Log log,
                       SharedPreferences mSharedPreferences,
                       boolean mEnableWiFiConnErrorText,
                       WifiConfiguration config) {
        super(context, log);
        this.mSharedPreferences = mSharedPreferences;
        this.mEnableWiFiConnErrorText = mEnableWiFiConnErrorText;
        loadConfig(config);
        refresh();
    }

    /**
     * Builds an unsaved entry: its network id is INVALID_NETWORK_ID and its signal comes from
     * result.level.
     */
    public AccessPoint(Context context, Log log,
                       SharedPreferences mSharedPreferences,
                       boolean mEnableWiFiConnErrorText,
                       ScanResult result) {
        super(context, log);
        this.mSharedPreferences = mSharedPreferences;
        this.mEnableWiFiConnErrorText = mEnableWiFiConnErrorText;
        loadResult(result);
        refresh();
    }

    public WifiConfiguration getConfig() {
        return mConfig;
    }

    /**
     * Replacing the config does not rebuild the summary. That happens only on the next refresh.
     */
    public void setConfig(WifiConfiguration mConfig) {
        this.mConfig = mConfig;
    }
    public int getSecurity() {
        return mSecurity;
    }

    private void setSecurity(int mSecurity) {
        this.mSecurity = mSecurity;
    }

    public String getSSID() {
        return mSsid;
    }

    private void setSSID(String mSsid) {
        this.mSsid = mSsid;
    }

    public String getErrorText() {
        return mErrorText;
    }

    public void setErrorText(String mErrorText) {
        this.mErrorText = mErrorText;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkId(int mNetworkId) {
        this.mNetworkId = mNetworkId;
    }

    public boolean isSummaryAuthError() {
        return mIsSummaryAuthError;
    }

    private void setSummaryAuthError(boolean mIsSummaryAuthError) {
        this.mIsSummaryAuthError = mIsSummaryAuthError;
    }

    /**
     * Load the access point configuration.
     * @param config Given wifi configuration.
     */
    private void loadConfig(WifiConfiguration config) {
        // Saved SSIDs carry quotes, so a stored value of "Home" becomes Home and can be compared
        // with scan-result SSIDs. A null SSID becomes the empty string.
        setSSID((config.SSID == null ? "" : removeDoubleQuotes(config.SSID)));
        bssid = config.BSSID;
        setSecurity(getSecurity(config));
        setNetworkId(config.networkId);

        // A saved config alone carries no signal, so the entry starts out unreachable.
        mRssi = Integer.MAX_VALUE;
        setConfig(config);
    }

    /**
     * Load the access point information.
     * @param result Given scan result.
     */
    private void loadResult(ScanResult result) {
        setSSID(result.SSID);
        bssid = result.BSSID;
        setSecurity(getSecurity(result));
        // WPS is flagged only for non-EAP networks whose capabilities string contains WPS.
        wpsAvailable = getSecurity() != SECURITY_EAP && result.capabilities.contains("WPS");
        if (getSecurity() == SECURITY_PSK)
            pskType = getPskType(result);
        setNetworkId(INVALID_NETWORK_ID);

        mRssi = result.level;
        mScanResult = result;
    }

    /**
     * The method which conforms to the Capabilities string format of ScanResult.
     * @param result Given scan result.
     * @return One of {@link PskType};
     */
    private PskType getPskType(ScanResult result) {
        // The two tests are independent because WPA2-PSK does not contain the text WPA-PSK. For
        // example, [WPA-PSK-CCMP][WPA2-PSK-CCMP] matches both tests and gives WPA_WPA2.
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
            if (mLog != null) {
                mLog.d(TAG, "Received abnormal flag string: " + result.capabilities);
            }
            return  PskType.UNKNOWN;
        }
    }

    public void setBlackListed(boolean isBlackListed){
        this.mIsBlackListed = isBlackListed;
    }

    public boolean isBlackListed() {
        return this.mIsBlackListed;
    }

    public void setWhiteListed(boolean isWhiteListed) {
        this.mIsWhiteListed = isWhiteListed;
    }

    public boolean isWhiteListed(){
        return this.mIsWhiteListed;
    }

    public int getSecurityInt() {
        return getSecurity();
    }

    /**
     * Returns a localized label. For PSK the label is refined by pskType, and an open network
     * gives the empty string.
     */
    public String getSecurityString() {
        switch (getSecurity()) {
            case SECURITY_EAP:
                return mContext.getString(R.string.mct_wifi_security_eap);
            case SECURITY_PSK:
                switch (pskType) {
                    case WPA:
                        return mContext.getString(R.string.mct_wifi_security_wpa);
                    case WPA2:
                        return mContext.getString(R.string.mct_wifi_security_wpa2);
                    case WPA_WPA2:
                        return mContext.getString(R.string.mct_wifi_security_wpa_wpa2);
                    case UNKNOWN:
                    default:
                        return mContext.getString(R.string.mct_wifi_security_psk_generic);
                }
            case SECURITY_WEP:
                return mContext.getString(R.string.mct_wifi_security_wep);
            case SECURITY_NONE:
            default:
                return "";
        }
    }

    /**
     * Matches the live connection by network id, so an unsaved entry never matches. The adapter is
     * notified only when the entry becomes active or stops being active, which moves it in the
     * sort order. A signal change on an entry that is already active refreshes the summary without
     * notifying.
     */
    public void update(WifiInfo info, NetworkInfo.DetailedState state,
                       BaseAdapter adapter) {
        boolean reorder = false;
        if (info != null && getNetworkId() != AccessPoint.INVALID_NETWORK_ID
                && getNetworkId() == info.getNetworkId()) {
            reorder = (mInfo == null);
            mRssi = info.getRssi();
            mInfo = info;
            mState = state;
            refresh();
        } else if (mInfo != null) {
            reorder = true;
            mInfo = null;
            mState = null;
            refresh();
        }
        if (reorder && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void setSummary(String summary) {
        mSummary = summary;
    }

    public String getSummary() {
        return mSummary;
    }

    /**
     * Reads WifiConfiguration's non-public disableReason field by reflection. A null config, a
     * missing field or any other exception yields DISABLED_UNKNOWN_REASON, which is 0.
     */
    public int getSummaryByDisableReason() {
        if (mConfig != null) {
            try {
                Field field = WifiConfiguration.class.getDeclaredField("disableReason");
                field.setAccessible(true);
                return (int) field.get(mConfig);
            } catch (Exception e) {
                if (mLog != null) {
                    mLog.d(TAG, "Can't find disableReason() method");
                }
            }
        }
        return DISABLED_UNKNOWN_REASON;
    }

    /**
     * Reason 3 sets the password-failure text and the auth-error flag. Reasons 1 and 2 set the
     * network-failure text. Any other value, or an exception, falls through to the generic
     * disabled text.
     */
    protected void setSummaryByDisableReason() {
        try {
            int reason = getSummaryByDisableReason();
            if ((reason == DISABLED_AUTH_FAILURE)) {
                setSummaryAuthError(true);
                setSummary(mContext.getString(R.string.mct_wifi_disabled_password_failure));
                return;
            } else if (reason == DISABLED_DHCP_FAILURE
                    || reason == DISABLED_DNS_FAILURE) {
                setSummary(mContext.getString(R.string.mct_wifi_disabled_network_failure));
                return;
            }
        } catch (Exception e) {
        }
        setSummary(mContext.getString(R.string.mct_wifi_disabled_generic));
    }

    public boolean isConnected() {
        return mState == NetworkInfo.DetailedState.CONNECTED;
    }

    /**
     * Any non-null state counts here, including CONNECTED.
     */
    private boolean isConnecting() {
        return mState != null;
    }

    public boolean isReachable() {
        return mRssi != Integer.MAX_VALUE;
    }

    /**
     * Branch precedence is: a saved config that is disabled, then no signal, then any connection
     * state, and otherwise a summary assembled from the remembered, security and WPS parts.
     */
    protected void refresh() {
        setSummaryAuthError(false);
        // Error text is computed on its own, before the summary branches and independent of them.
        setErrorText(getErrorTextIfNeeded());

        if ((getConfig() != null) && (getConfig().status ==
                WifiConfiguration.Status.DISABLED)) {
            setSummaryByDisableReason();
        } else if (mRssi == Integer.MAX_VALUE) {
            setSummary(mContext.getString(R.string.mct_wifi_not_in_range));

        } else if (isConnecting()) {
            setSummary(getSummary(mState));
        } else { // In range, not disabled.
            StringBuilder summary = new StringBuilder();
            if (getConfig() != null) { // Is saved network
                summary.append(mContext.getString(R.string.mct_wifi_remembered));
            }

            if (getSecurity() != SECURITY_NONE) {
                String securityStrFormat;
                // The format is chosen by whether the summary is still empty, so the security part
                // is written differently depending on whether the remembered text comes before it.
                if (summary.length() == 0) {
                    securityStrFormat = mContext.getString(R.string.mct_wifi_secured_first_item);
                } else {
                    securityStrFormat = mContext.getString(R.string.mct_wifi_secured_second_item);
                }
                summary.append(String.format(securityStrFormat, getSecurityString()));

            }
            if (getConfig() == null && wpsAvailable) { // Only list WPS available for unsaved AP.
                if (summary.length() == 0) {
                    summary.append(mContext.getString(R.string.mct_wifi_wps_available_first_item));
                } else {
                    summary.append(mContext.getString(R.string.mct_wifi_wps_available_second_item));
                }
            }
            setSummary(summary.toString());
        }
    }

    /**
     * Returns the empty string only when the flag is on, a connection state exists, and the stored
     * SSID is non-empty and equal to this SSID after trimming; otherwise it returns null.
     * getStringPreference returns the empty string when there is nothing stored, and
     * TextUtils.isEmpty rejects that.
     */
    private String getErrorTextIfNeeded() {
        if (mEnableWiFiConnErrorText) {
            if (isConnecting()) {
                String sSid = trimQuotes(getStringPreference(SHARED_PREF_KEY_WIFI_CONN_ERROR_SSID));
                if (!TextUtils.isEmpty(sSid) && sSid.equals(trimQuotes(getSSID()))) {
                    return "";
                }
            }
        }
        return null;
    }

    /**
     * Strips one pair of surrounding quotes only when the length is over 2. The result is that
     * "Cafe" in quotes becomes Cafe, while a string made only of two quote characters is left
     * unchanged.
     */
    private String trimQuotes(String str) {
        if (!TextUtils.isEmpty(str) &&
                str.startsWith("\"") && str.endsWith("\"") && str.length() > 2) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Uses the state's ordinal as an index into a string-array resource, picking the with-SSID
     * array when details is non-null. An index past the end of the array, or an empty entry, gives
     * the empty string.
     */
    protected String getSummary(String details, NetworkInfo.DetailedState state) {
        String[] formats = mContext.getResources().getStringArray((details == null) ? R.array.mct_wifi_status
                : R.array.mct_wifi_status_with_ssid);
        int index = state.ordinal();

        if (index >= formats.length || formats[index].length() == 0) {
            return "";
        }
        return String.format(formats[index], details);
    }

    protected String getSummary(NetworkInfo.DetailedState state) {
        return getSummary(null, state);
    }

    /**
     * Requires a non-null string. Because the check is length > 1, a lone quote character is kept,
     * while two quote characters become the empty string.
     */
    protected String removeDoubleQuotes(String string) {
        final int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    /** Resets the string to the format which WifiManager APIs expect. */
    public static String convertToQuotedString(String string) {
        // Does no escaping. Home becomes Home wrapped in double quotes.
        return "\"" + string + "\"";
    }

    /**
     * WPA_PSK is checked first, then WPA_EAP or IEEE8021X. Failing both, a non-null first WEP key
     * means WEP, and otherwise the network is open.
     */
    protected int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    /**
     * Tests substrings in the order WEP, PSK, EAP and returns the first match. For example,
     * [WPA2-PSK-CCMP][ESS] gives SECURITY_PSK.
     */
    protected int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    /**
     * Merges the result only when both the SSID and the security match, and returns whether it
     * did. The signal is only raised, since compareSignalLevel is positive only when the new level
     * is stronger.
     */
    public boolean update(ScanResult result, BaseAdapter adapter) {
        if (getSSID().equals(result.SSID) && getSecurity() == getSecurity(result)) {
            if (WifiManager.compareSignalLevel(result.level, mRssi) > 0) {
                int oldLevel = getLevel();
                mRssi = result.level;
                // The adapter is notified only when the 4-bucket level changes, which is what the
                // icon shows.
                if (getLevel() != oldLevel && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            if (getSecurity() == SECURITY_PSK) {
                pskType = getPskType(result);
            }
            refresh();
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(AccessPoint other) {
        // Active one goes first.
        if (mInfo != null && other.mInfo == null) {
            return -1;
        }
        if (mInfo == null && other.mInfo != null) {
            return 1;
        }
        // Reachable one goes before unreachable one.
        if (mRssi != Integer.MAX_VALUE && other.mRssi == Integer.MAX_VALUE) {
            return -1;
        }
        if (mRssi == Integer.MAX_VALUE && other.mRssi != Integer.MAX_VALUE) {
            return 1;
        }
        // Blacklisted one goes after non-blacklisted one.
        if (isBlackListed() && !other.isBlackListed()) {
            return 1;
        }
        if (!isBlackListed() && other.isBlackListed()) {
            return -1;
        }
        // Configured one goes before unconfigured one.
        if (getNetworkId() != INVALID_NETWORK_ID
                && other.getNetworkId() == INVALID_NETWORK_ID) {
            return -1;
        }
        if (getNetworkId() == INVALID_NETWORK_ID
                && other.getNetworkId() != INVALID_NETWORK_ID) {
            return 1;
        }
        // Sort by signal strength.
        int difference = WifiManager.compareSignalLevel(other.mRssi, mRssi);
        if (difference != 0) {
            return difference;
        }
        // Sort by ssid.
        return getSSID().compareToIgnoreCase(other.getSSID());
    }

    /**
     * Returns -1 when there is no signal; otherwise calculateSignalLevel with 4 levels gives a
     * value from 0 to 3.
     */
    public int getLevel() {
        if (mRssi == Integer.MAX_VALUE) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(mRssi, 4);
    }

    /**
     * The image level is set to the signal bucket. Every secured type shares the lock drawable,
     * and an entry with no signal has its image cleared.
     */
    public void updateLevelIcon(ImageView view) {
        if (mRssi == Integer.MAX_VALUE) {
            view.setImageDrawable(null);
        } else {
            int lock = R.drawable.mct_wifi_signal_lock;
            int security = getSecurity();
            view.setImageResource(security == SECURITY_NONE ? R.drawable.mct_wifi_signal_open
                    : lock);
            view.setImageLevel(getLevel());
        }
    }

    /**
     * Allowed only for open networks; any other security type throws IllegalStateException. An
     * existing config is left untouched; otherwise a new one is built with the SSID quoted and no
     * key management.
     */
    public void generateOpenNetworkConfig() {
        if (getSecurity() != SECURITY_NONE) {
            throw new IllegalStateException();
        }
        if (getConfig() != null) {
            return;
        }
        setConfig(new WifiConfiguration());
        getConfig().SSID = AccessPoint.convertToQuotedString(getSSID());
        getConfig().allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    /**
     * Returns the empty string when the preferences are null or the key is missing.
     */
    public String getStringPreference(String key) {
        String ret = "";
        if(mSharedPreferences != null)
            ret = mSharedPreferences.getString(key, "");
        return ret;
    }
}
