package com.bridato.syncdrive.android.ui.p2p.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Wi-Fi helpers of the pairing screens: remembers the network the phone was on before a transfer
 * and returns to it afterwards, and switches Wi-Fi Direct on.
 */
public final class WifiDirectUtils {

    private static final String TAG = "WifiDirectUtils";

    /**
     * SSID the phone was connected to before the transfer, or null.
     */
    private static String sPrevSSID = null;

    private WifiDirectUtils() {
    }

    public static String getPrevSSID() {
        return sPrevSSID;
    }

    public static void setPrevSSID(String ssid) {
        sPrevSSID = ssid;
    }

    /**
     * Compares two SSIDs, ignoring the quotes Android puts around them; "MyNet" and MyNet match.
     * Two null or empty SSIDs match each other.
     */
    public static boolean sameSSID(String first, String second) {
        return unquote(first).equals(unquote(second));
    }

    public static String unquote(String ssid) {
        if (ssid == null) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Wi-Fi Direct came with Android 4.0 (API 14).
     */
    public static boolean isWifiDirectAvailableInSdk(Log log) {
        boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        log.d(TAG, "isWifiDirectAvailableInSdk: %b", available);
        return available;
    }

    /**
     * Switches Wi-Fi Direct on through the platform's enableP2p call, where the platform has it.
     */
    public static void enableWifiP2p(WifiP2pManager manager, WifiP2pManager.Channel channel, Log log) {
        try {
            Method enableP2p = manager.getClass().getMethod("enableP2p", WifiP2pManager.Channel.class);
            enableP2p.invoke(manager, channel);
            log.d(TAG, "enableWifiP2p: done");
        } catch (Exception e) {
            log.d(TAG, "enableWifiP2p: not available: %s", e);
        }
    }

    /**
     * Reconnects to the network saved in getPrevSSID when it is configured on the phone and is not
     * one of the black-listed routers.
     */
    @SuppressWarnings("deprecation")
    public static void switchWifiNetWork(Activity activity, Log log, RoutersList routersList) {
        String prevSSID = unquote(sPrevSSID);
        if (prevSSID.isEmpty() || routersList.isInBlackList(prevSSID)) {
            log.d(TAG, "switchWifiNetWork: nothing to switch back to (%s)", prevSSID);
            return;
        }
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            if (networks == null) {
                return;
            }
            for (WifiConfiguration network : networks) {
                if (prevSSID.equals(unquote(network.SSID))) {
                    log.d(TAG, "switchWifiNetWork: back to %s", prevSSID);
                    wifiManager.enableNetwork(network.networkId, true);
                    wifiManager.reconnect();
                    return;
                }
            }
        } catch (SecurityException e) {
            log.w(TAG, "switchWifiNetWork: not allowed", e);
        }
    }
}
