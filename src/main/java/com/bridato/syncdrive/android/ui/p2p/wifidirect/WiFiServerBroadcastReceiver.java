/*
 * Receives Wi-Fi and Wi-Fi Direct broadcasts for the QR-generating (source) side of the
 * peer-to-peer flow and pushes P2P details into the generator activity. On a P2P connection it
 * passes the group's network name to the activity. On a disconnection it tells the activity. On a
 * this-device change it records the local device name, but only while the activity has none yet.
 * Other actions are only logged.
 */
package com.bridato.syncdrive.android.ui.p2p.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect;
import com.minonia.util.Log;

/**
 * WiFi P2P Broadcast receiver for mobile connect wifi direct server flow
 */
public class WiFiServerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiServerBroadcastRec";

    protected final Log mLog;

    private WifiP2pManager manager;

    private Channel channel;

    /**
     * Activity that receives the SSID, the device name and the disconnect notice, and also reports
     * whether a device name is already set.
     */
    private QRCodeGeneratorWifiDirect activity;

    public WiFiServerBroadcastReceiver(WifiP2pManager manager, Channel channel,
            QRCodeGeneratorWifiDirect activity, Log log) {
        this.mLog = log;
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi Supplicant State changed to connected");
            } else {
                mLog.i(TAG,
                        "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi Supplicant State change to NOT connected");
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo nwkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            mLog.i(TAG,
                    "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi State changed: " + nwkInfo.toString());
            if (nwkInfo.isConnected()) {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi State changed to connected");
            } else {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi State change to NOT connected");
            }
        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra yields -1, which is logged as "NOT enabled".
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is enabled");
            } else {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is NOT enabled");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Peer changes are not handled on the server side
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            // Only the network info and group extras are needed here. Unlike the client side, the
            // device extra is not read on connection changes.
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pGroup p2pGroupInfo = (WifiP2pGroup) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

            if (networkInfo.isConnected()) {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is in CONNECTED state");

                // Pass the group's network name on to the activity as the SSID
                if (p2pGroupInfo != null) {
                    // Any exception from reading the network name or from the activity's setter is
                    // printed and swallowed, so the receiver keeps running.
                    try {
                        String name = p2pGroupInfo.getNetworkName();
                        activity.setP2PSsid(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is in DISCONNECTED state (Cancel connect)");
                // Disconnection is passed on without any extras.
                activity.onWiFiDirectDisconnected();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // The device name is taken only while the activity's P2P id is null or empty. Later
            // this-device broadcasts leave an id that is already set unchanged.
            String p2pId = activity.getP2PId();
            if (p2pId == null || p2pId.isEmpty()) {
                WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // A broadcast without a device extra leaves the id unset, so a later broadcast can
                // still fill it.
                if (wifiP2pDevice != null) {
                    mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct Device Name Detected: "
                            + wifiP2pDevice.deviceName);
                    activity.setP2PId(wifiP2pDevice.deviceName);
                }
            }
        }
    }

}
