/*
 * Receives Wi-Fi and Wi-Fi Direct broadcasts for the QR-scanning (target) side of the peer-to-peer
 * flow. Most actions are only logged. Peer-list changes and P2P connection changes are forwarded
 * to the scanning activity given at construction.
 */
package com.bridato.syncdrive.android.ui.p2p.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.text.TextUtils;

import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect;
import com.minonia.util.Log;

public class WiFiClientBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WifiClientBroadcastRec";

    protected final Log mLog;

    private WifiP2pManager manager;

    private Channel channel;

    /**
     * Activity that gets the peer-change callback and the connection or disconnection callback.
     */
    private MCTQRCodeScanningWifiDirect activity;

    public WiFiClientBroadcastReceiver(WifiP2pManager manager, Channel channel,
            MCTQRCodeScanningWifiDirect activity, Log log) {
        mLog = log;
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null or empty action returns early, so the equals() calls below never run on null.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        mLog.d(TAG, "onReceive(): action=%s", action);
        // Supplicant and plain Wi-Fi network changes are only logged and change no state.
        if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: WiFi Supplicant State changed to connected");
            } else {
                mLog.i(TAG,
                        "P2P-FLOW-TARGET: WIFIDIRECT: WiFi Supplicant State change to NOT connected");
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo nwkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            mLog.i(TAG,
                    "P2P-FLOW-TARGET: WIFIDIRECT: WiFi State changed: " + nwkInfo.toString());
            if (nwkInfo.isConnected()) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: WiFi State changed to connected");
            } else {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: WiFi State change to NOT connected");
            }
        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // If the extra is missing, the default of -1 never equals WIFI_P2P_STATE_ENABLED, so
            // the "NOT enabled" branch is logged.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is enabled");
            } else {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is NOT enabled");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct Peer Changed");
            // The activity decides how to react to peer changes, for example by fetching the new
            // peer list.
            activity.onPeersChanged();
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // The network info, group owner info and device extras are read together because both
            // activity callbacks below take the last two.
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo wifiInfo = (WifiP2pInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            // The connected flag picks which activity callback runs. Both callbacks get true as
            // their first argument and the same two extras.
            if (networkInfo.isConnected()) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is in CONNECTED state");
                activity.wifiDirectConnectionDetected(true, wifiInfo, wifiP2pDevice);
            } else {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is in DISCONNECTED state");
                activity.wifiDirectDisconnectionDetected(true, wifiInfo, wifiP2pDevice);
            }
        }

    }

}
