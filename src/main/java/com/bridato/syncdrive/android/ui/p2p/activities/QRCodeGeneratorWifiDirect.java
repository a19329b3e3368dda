package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.p2p.wifidirect.WiFiServerBroadcastReceiver;
import com.minonia.mct.sdk.MCTBroadcastManager;

/**
 * The old phone's QR code screen when the phones pair over Wi-Fi Direct: besides the QR code it
 * makes this phone visible to Wi-Fi Direct peers once the code is shown, and follows the group
 * through WiFiServerBroadcastReceiver, which hands it this device's P2P name and the group's SSID.
 */
public class QRCodeGeneratorWifiDirect extends QRCodeGenerator {

    private static final String TAG = "QRCodeGeneratorWifiDirect";

    private WifiP2pManager mP2pManager;
    private WifiP2pManager.Channel mChannel;
    private WiFiServerBroadcastReceiver mServerReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (mP2pManager == null) {
            mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: not supported on this device");
            return;
        }
        mChannel = mP2pManager.initialize(this, getMainLooper(), null);
        mServerReceiver = new WiFiServerBroadcastReceiver(mP2pManager, mChannel, this, mLog);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        MCTBroadcastManager.getInstance(this).registerReceiverGlobal(mServerReceiver, filter);
    }

    /**
     * Called once the QR code is shown: makes this phone discoverable, so that the new phone finds
     * it by the P2P name it reads from the source's info.
     */
    @Override
    protected void startWifiDirect() {
        if (mP2pManager == null) {
            return;
        }
        mP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: discovering peers");
            }

            @Override
            public void onFailure(int reason) {
                mLog.i(TAG, "P2P-FLOW-SOURCE: WIFIDIRECT: peer discovery failed: " + reason);
            }
        });
    }

    /**
     * The peer left the group: drop it and become discoverable again for a new attempt.
     */
    public void onWiFiDirectDisconnected() {
        if (mP2pManager == null) {
            return;
        }
        setP2PSsid(null);
        mP2pManager.removeGroup(mChannel, null);
        startWifiDirect();
    }

    @Override
    protected void onDestroy() {
        if (mServerReceiver != null) {
            try {
                MCTBroadcastManager.getInstance(this).unregisterReceiverGlobal(mServerReceiver);
            } catch (IllegalArgumentException e) {
                // never registered
            }
            mServerReceiver = null;
        }
        if (mP2pManager != null) {
            mP2pManager.stopPeerDiscovery(mChannel, null);
        }
        super.onDestroy();
    }
}
