package com.bridato.syncdrive.android.ui.p2p.utils;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.minonia.util.Log;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the state of the phone's Wi-Fi hotspot, which the platform offers only as hidden calls of
 * WifiManager.
 */
@Singleton
public class WifiHotSpotManager {

    private static final String TAG = "WifiHotSpotManager";

    private final WifiManager mWifiManager;
    private final Log mLog;

    @Inject
    public WifiHotSpotManager(WifiManager wifiManager, Log log) {
        mWifiManager = wifiManager;
        mLog = log;
    }

    public boolean isWifiApEnabled() {
        try {
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(mWifiManager);
        } catch (Exception e) {
            mLog.d(TAG, "isWifiApEnabled: %s", e);
            return false;
        }
    }

    /**
     * @return the hotspot's configuration, or null when it cannot be read
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(mWifiManager);
        } catch (Exception e) {
            mLog.d(TAG, "getWifiApConfiguration: %s", e);
            return null;
        }
    }
}
