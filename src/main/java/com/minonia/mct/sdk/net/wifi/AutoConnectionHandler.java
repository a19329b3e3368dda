/*
 * Builds Wi-Fi configurations for AccessPoint entries using passwords from a RoutersList, connects
 * to them through WifiManager, and switches mobile data on or off. setAutoConnectionConfig fills
 * in a WifiConfiguration and attaches it to the entry, and connectToAccessPoint later hands that
 * same config to WifiManager, so the config step has to come first for an entry that has none.
 * Mobile data is switched through non-public ConnectivityManager methods, and a flag in private
 * SharedPreferences records when this class turned it off, so that only that change is undone.
 */
package com.minonia.mct.sdk.net.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.minonia.mct.sdk.Base;
import com.minonia.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AutoConnectionHandler extends Base {
    private static final String TAG = "AutoConnectionHandler";
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private RoutersList mRoutersList;

    private static final String MCT_DISABLED_DATA = "mct_disabled_data";
    private static final String PREFERENCES = "AutoConnectionPref";

    public AutoConnectionHandler(final Context context, final Log log,
                                 RoutersList routersList, WifiManager wifiManager,
                                 ConnectivityManager connectivityManager) {
        super(context, log);
        this.mRoutersList = routersList;
        this.mWifiManager = wifiManager;
        this.mConnectivityManager = connectivityManager;
    }

    /**
     * Reuses the entry's own config or creates a new one and attaches it, so every change lands on
     * the object the entry holds. The method returns null only for an unrecognized security value.
     * For EAP it returns the config with no credentials set.
     */
    public WifiConfiguration setAutoConnectionConfig(AccessPoint router) {
        mLog.d(TAG, "setAutoConnectionConfig(%s)", router);
        WifiConfiguration config;
        if (router.getConfig() != null) {
            config = router.getConfig();
        } else {
            config = new WifiConfiguration();
            router.setConfig(config);
        }

        int security = router.getSecurity();
        // SSID and network id are written only when the SSID is non-empty.
        if (!TextUtils.isEmpty(router.getSSID())) {
            config.SSID = AccessPoint.convertToQuotedString(router.getSSID());
            config.networkId = router.getNetworkId();
        }
        // The password is looked up by the unquoted SSID.
        String pw = mRoutersList.getPassword(router.getSSID());

        switch (security) {
            case AccessPoint.SECURITY_NONE:
                mLog.d(TAG, "The security type of WifiConfig is NONE");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case AccessPoint.SECURITY_WEP:
                mLog.d(TAG, "The security type of WifiConfig is SECURITY_WEP");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                if (!TextUtils.isEmpty(pw)) {
                    int length = pw.length();
                    // WEP-40, WEP-104 and WEP-232 hex keys
                    if ((length == 10 || length == 26 || length == 58) &&
                            pw.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = pw;
                    } else {
                        config.wepKeys[0] = '"' + pw + '"';
                    }
                } else {
                    mLog.e(TAG, "The password is null!");
                }
                break;
            case AccessPoint.SECURITY_PSK:
                mLog.d(TAG, "The security type of WifiConfig is SECURITY_PSK");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (!TextUtils.isEmpty(pw)) {
                    // Exactly 64 hex digits are stored as a raw key, and any other passphrase is
                    // quoted. An empty password leaves preSharedKey unset.
                    if (pw.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = pw;
                    } else {
                        config.preSharedKey = '"' + pw + '"';
                    }
                }
                break;
            case AccessPoint.SECURITY_EAP:
                mLog.e(TAG, "Not supporting security type of WifiConfig: SECURITY_EAP");
                break;
            default:
                return null;
        }
        return config;
    }

    /**
     * Returns false for a null entry. It disconnects first, then tries WifiManager's non-public
     * connect(config, ActionListener) by reflection, where any exception switches to the add,
     * enable and reconnect path.
     */
    public boolean connectToAccessPoint(AccessPoint access) {
        boolean result = false;
        if (access != null) {
            mLog.d(TAG, "connectToAccessPoint(%s)", access.getSSID());
            mWifiManager.disconnect();
            try {
                Method connect = WifiManager.class.getDeclaredMethod("connect",
                        new Class[]{
                                WifiConfiguration.class,
                                Class.forName("android.net.wifi.WifiManager$ActionListener")
                        });
                connect.setAccessible(true);
                connect.invoke(mWifiManager, access.getConfig(),null);
                // The result is true whenever the reflective call does not throw.
                result = true;
            } catch (Exception e) {
                mLog.d(TAG, "Can't find connect() method fall back to normal flow");
                // An unsaved entry is added, and the id it gets is stored on the entry so that
                // later calls skip adding it again.
                if (access.getNetworkId() == AccessPoint.INVALID_NETWORK_ID) {
                    access.setNetworkId(mWifiManager.addNetwork(access.getConfig()));
                    mWifiManager.saveConfiguration();
                }
                // Passing true enables this network and disables the others, and the method then
                // returns whatever reconnect returns.
                mWifiManager.enableNetwork(access.getNetworkId(), true);
                result = mWifiManager.reconnect();
            }
        }
        return result;
    }

    /**
     * Disables or enables the data connection via a hidden API and records the
     * disable operation in a SharedPreferences.
     * @param enabled true: Restore the data connection if it was disabled by setMobileData(false)
     *                false: Disable data connection
     * @return true only if the data connection was disabled by this call, false otherwise.
     */
    public boolean setMobileData(boolean enabled) {
        try {
            Method setMobileDataEnabled = ConnectivityManager.class
                    .getDeclaredMethod("setMobileDataEnabled", boolean.class);
            setMobileDataEnabled.setAccessible(true);
            if (enabled) {
                // Re-enables data only if the stored flag says this class disabled it, and then
                // clears the flag. This path always returns false.
                if (readMctDisabledData(mContext)) {
                    setMobileDataEnabled.invoke(mConnectivityManager, true);
                    saveMctDisabledData(mContext, false);
                }
                return false;
            } else {
                Method getMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                getMobileDataEnabled.setAccessible(true);
                // Disables data only when it is currently on, so the flag is never set when data
                // was already off.
                if ((boolean)getMobileDataEnabled.invoke(mConnectivityManager)) {
                    setMobileDataEnabled.invoke(mConnectivityManager, false);
                    saveMctDisabledData(mContext, true);
                    return true;
                }
                return false;
            }
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * read the saved mct disabled data
     */
    public static boolean readMctDisabledData(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

            // The flag is stored as a string. Boolean.valueOf is true only for true, ignoring
            // case, so a missing key reads as false, as does a null context.
            return Boolean.valueOf(preferences.getString(MCT_DISABLED_DATA, "false"));
        }
        return false;
    }

    /**
     * Saves the argument as the flag that readMctDisabledData returns. A null context does
     * nothing.
     */
    public static void saveMctDisabledData(Context context, boolean isEnabled) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(MCT_DISABLED_DATA, String.valueOf(isEnabled));

            // commit writes synchronously, so the flag can be read back as soon as this returns.
            editor.commit();
        }
    }
}
