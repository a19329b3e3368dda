package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.minonia.util.Log;

import java.lang.reflect.Method;

/**
 * Singleton helper that reads the current Wi-Fi SSID, reporting the hotspot's own SSID when the
 * device is acting as an access point.
 */
public class SsidGetter {

    private static final String TAG = "SsidGetter";
    private static SsidGetter instance = null;
    public static final String DEFAULT_AP_SSID = "Device Hotspot";

    protected SsidGetter() {
    }

    /**
     * Lazy creation is not synchronized, so two threads calling this at the same moment can each
     * create an instance.
     */
    public static SsidGetter getInstance() {
        if (instance == null) {
            instance = new SsidGetter();
        }
        return instance;
    }

    /**
     * Get the SSID
     *
     * @param c
     *            the context or activity of the app
     * @return the current connected SSID, empty string when no SSID can be
     *         found
     */
    public String getSSID(Context c, Log log) {
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        return (wifiManager != null) ? getSSID(wifiManager, log) : "";
    }

    /**
     * Get the SSID
     *
     * @param mWifiManager
     *            the wifimanager of the app
     * @return the current connected SSID, empty string when no SSID can be
     *         found
     */
    public String getSSID(WifiManager mWifiManager, Log log) {
        String mSSID = "";
        WifiInfo mWifiStatus = mWifiManager.getConnectionInfo();
        if (mWifiStatus != null) {
            mSSID = mWifiStatus.getSSID();
            if (!TextUtils.isEmpty(mSSID)) {
                // Strips the double quotes the platform puts around SSIDs, e.g. "\"Home\"" becomes
                // "Home".
                mSSID = mWifiStatus.getSSID().replace("\"", "");
            }
        }
        
        // Hotspot mode overrides the connected-network SSID, because clients join the hotspot
        // under its configured name.
        if (isAPModeEnabled(mWifiManager, log)) {
			log.i(TAG, "isWifiApEnabled() returns true, ie wifiApState == WIFI_AP_STATE_ENABLED?");
			try {
				// hidden API, accessed via reflection
				Method wifiConfigManager = mWifiManager.getClass().getMethod("getWifiApConfiguration");
				WifiConfiguration config = (WifiConfiguration) wifiConfigManager.invoke(mWifiManager);
				if (config != null && config.SSID != null) {
					mSSID = config.SSID.replace("\"", "");
				}
			} catch (Exception e) {
				log.e(TAG, "getWifiApConfiguration", e);
				// When the reflective call fails, a fixed placeholder name is returned instead of
				// the client-side SSID.
				mSSID = DEFAULT_AP_SSID;
			}
		}
		
		if (log != null) {
			log.i(TAG, "full WifiInfo: SSID=%s[%s],[APmodeNEW=%s]", mSSID, mWifiStatus == null ? "null" : mWifiStatus.toString(), isAPModeEnabled(mWifiManager, log) ? "ENABLED" : "disabled");
		}
        return mSSID;
    }
    
    public boolean isAPModeEnabled(Context c, Log log) {
    	WifiManager mWifiManager = (WifiManager)  c.getSystemService(android.content.Context.WIFI_SERVICE);
        return isAPModeEnabled(mWifiManager, log);
    }
    
    public boolean isAPModeEnabled(WifiManager mWifiManager, Log log) {
        try {
            // getDeclaredMethod looks only at the runtime class itself, so an inherited
            // isWifiApEnabled is not found and false is returned.
            final Method method = mWifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            return (boolean) method.invoke(mWifiManager);
        } catch (Exception e) {
            log.e(this.getClass().toString(), "isWifiApEnabled", e);
        }
        return false;
    }

    /**
     * Get the transfer mode based on hotspot mode and role
     *
     * @param c
     *            current activity
     * @param role
     *            the role (source or target)
     * @return the transfer mode
     */
    public String getTransferMode(Context c, Log log, String role) {
        // Without hotspot mode the result is "fixed_ap" whatever the role; any role other than
        // "source" maps to "HOTSPOT-T".
        String transferMode = "fixed_ap";
        if (isAPModeEnabled(c, log)) {
            transferMode = "source".equals(role) ? "HOTSPOT-S" : "HOTSPOT-T";
        }
        return transferMode;
    }

}
