/*
 * Runs the Wi-Fi Direct stage of pairing after a QR code scan. It gets the source device's P2P id,
 * finds a peer whose device name equals that id and connects to it. It then probes the group owner
 * with a TCP connect on the QR code port and starts the content download over either the group
 * owner address or the QR code's original IP. Broadcasts handled by the registered
 * WiFiClientBroadcastReceiver lead into the public callbacks here, and searchForPeerConnection
 * starts a search directly. The flags targetActive, connectAttempted, alreadyAttempted and
 * isAnalyzingPeers gate these paths, and the inherited mWifidirectTimer acts as a marker: the
 * connect-failure fallbacks start a download only while it is non-null.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.wifidirect.WiFiClientBroadcastReceiver;
import com.bridato.syncdrive.android.ui.util.MctConnectionHelper;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCTQRCodeScanningWifiDirect extends MCTQRCodeScanning {
    private static final String TAG = "MCTQRCodeScanningWifiDirect";
    /**
     * Set to true by setFailedToConnectWifiDirect and read through getFailedToConnectWifiDirect;
     * nothing in this class sets it back to false.
     */
    private boolean m_bWiFiDirectFailedToConnect = false;
    private WifiP2pManager wifiManager;
    private WifiP2pManager.Channel wifichannel;
    private BroadcastReceiver wifiClientReceiver;
    private IntentFilter wifiClientReceiverIntentFilter;
    /**
     * Holds the last device passed to a connection callback, or the peer chosen in connectToPeer.
     */
    private WifiP2pDevice targetDevice;
    private WifiP2pInfo wifiInfo;
    /**
     * Group owner host address, filled in by wifiDirectConnectionDetected and used as the
     * handshake and download address.
     */
    private String targetIP;
    /**
     * Becomes true once a connection is detected, which stops further peer searches and connects;
     * nothing here sets it back to false after onCreate.
     */
    private boolean targetActive;
    /**
     * Set by onPeersChanged before its peer request so that repeated peer-change broadcasts do not
     * queue more requests while one is pending.
     */
    private boolean isAnalyzingPeers = false;
    /**
     * Makes wifiDirectConnectionDetected act at most once per instance, even on its early-return
     * path.
     */
    boolean alreadyAttempted = false;
    /**
     * Set by connectToPeer, so at most one WifiP2pManager.connect is issued per instance and
     * onPeersChanged stops requesting peers afterwards.
     */
    boolean connectAttempted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Register for Wifi Events
        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Initializing");
        wifiManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is bound to the main looper, so the listener callbacks for requestPeers,
        // connect and requestGroupInfo are delivered on the main thread.
        wifichannel = wifiManager.initialize(this, getMainLooper(), null);

        // The receiver gets the manager, the channel and this activity so that it can call back
        // into the public methods below.
        wifiClientReceiver = new WiFiClientBroadcastReceiver(wifiManager, wifichannel, this, mLog);

        wifiClientReceiverIntentFilter = new IntentFilter();
        wifiClientReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiClientReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiClientReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        wifiClientReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Besides the four P2P actions, plain Wi-Fi supplicant and network state changes are
        // delivered to the same receiver.
        wifiClientReceiverIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        wifiClientReceiverIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        ConnectivityManager connManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // The regular Wi-Fi state is only logged here; nothing else in this class reads it.
        if (mWifi.isConnected()) {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: WiFi is connected");
        } else {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: WiFi is NOT connected");
        }

        // Per-connection state is cleared before the receiver is registered, so the first
        // broadcast sees no target.
        targetDevice = null;
        wifiInfo = null;
        targetActive = false;
        targetIP = null;
        // Registration is global and lasts until stopClientReceiver runs in onDestroy.
        MCTBroadcastManager.getInstance(this).registerReceiverGlobal(wifiClientReceiver, wifiClientReceiverIntentFilter);
    }

    /**
     * getP2PId may fetch source info when no id is stored yet. A peer request is made only when no
     * connect has been tried, no analysis is pending, no target is active and the id is non-empty.
     */
    public void onPeersChanged() {
        String targetID = getP2PId();
        //Attempt To Find IF Should Auto Connect
        if ((!connectAttempted) && (!isAnalyzingPeers) && (!targetActive) && (targetID != null) && (!targetID.isEmpty())) {
            isAnalyzingPeers = true;
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Peer List Changed, look for p2pId " + targetID);
            wifiManager.requestPeers(wifichannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                analyzePeers(peers);
            }
            });
        }
   }

    public void wifiDirectConnectionDetected(boolean success, WifiP2pInfo info, WifiP2pDevice device) {
        if (alreadyAttempted) {
            return;
        }
        alreadyAttempted = true;
        // A one-element array lets the anonymous Runnable write the probe result that this method
        // reads after the join.
        final boolean[] isReachable = {false};
        // Without a QR code there is no port to probe, so the group is removed and the method
        // returns; alreadyAttempted stays true, so later connection callbacks do nothing.
        if (mQRCode == null) {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Wierd error, mQRCode code is null!");
            disconnectFromPeer();
            return;
        }
        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Connected to Peer!");
        wifiInfo = info;
        targetDevice = device;
        // Cancelling and nulling the timer here stops the timer-gated fallbacks in connectToPeer's
        // onFailure and setFailedToConnectWifiDirect from starting a second download.
        if (mWifidirectTimer != null) {
            mWifidirectTimer.cancel();
            mWifidirectTimer = null;
        }
        targetActive = true;
        targetIP = wifiInfo.groupOwnerAddress.getHostAddress();

        Thread mThread = new Thread(new Runnable() {
        @Override
        public void run() {

            if (mWifidirectTimer != null) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Timer Canceled");
                mWifidirectTimer.cancel();
            }

            Socket ss = null;
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Attempt to IP Address: " + targetIP);
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Attempt to port: " + mQRCode.getPort());
            try {
                // A 500 ms pause comes before the connect; an interrupt only prints the trace and
                // the probe goes on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Reachability is judged only by whether a TCP connect to the group owner address
                // on the QR code port succeeds; any exception, including an unknown host, a
                // refused connection or no answer within 3 seconds, counts as unreachable.
                ss = new Socket();
                ss.connect(new InetSocketAddress(targetIP, mQRCode.getPort()), 3000);
                isReachable[0] = true;
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Server is reachable");
            }catch (Exception e){
                isReachable[0] = false;
                // A failed probe removes the P2P group through disconnectFromPeer before the
                // caller falls back to the original IP.
                disconnectFromPeer();
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Failure " + e.toString());
            }finally {
                // The socket serves only as a probe and is closed whether or not the connect
                // succeeded; errors on close are ignored.
                if (ss != null) {
                    try {
                        ss.close();
                     } catch (Exception e) {
                    }
                }
            }
        }
        });
        // The thread is joined at once, so the caller blocks until the probe ends, about 3.5
        // seconds (500 ms sleep plus the 3000 ms timeout) when the connect times out.
        mThread.setPriority(Thread.MAX_PRIORITY);
        mThread.start();
        try {
            mThread.join();
        } catch (InterruptedException e) {
        }

        // If the join is interrupted, isReachable[0] is read as it stands and may still be false,
        // which sends control to the original-IP path.
        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake result= " + isReachable[0]);

        // On success the download goes to targetIP, and mQRCode is replaced with a copy that keeps
        // every other field, so later calls to mQRCode.getIp() return the Wi-Fi Direct address; on
        // failure the QR code's own IP is used unchanged.
        if(isReachable[0]) {
            mLog.e(TAG, "P2P-FLOW-TARGET: WIFIDIRECT : DSC : WiFi-Direct Success so Using Wifi Direct IP " + targetIP);
            Toast.makeText(getApplicationContext(), "Wifi-Direct Status: Connected", Toast.LENGTH_SHORT).show();
            appendSpecialLog("DSC : WiFi-Direct Success so Using Wifi Direct IP " + targetIP);

            //Always Make Sure To Use the Target ip address
            mQRCode = new QRCode(mQRCode.getOs(), targetIP, mQRCode.getPort(), mQRCode.getSsid(),
                    mQRCode.getOneTimePass(), mQRCode.getEncryptionKey(), mQRCode.getVersion());
            downloadServerContent(targetIP, mQRCode.getPort(), mQRCode.getEncryptionKey(), mQRCode.convertOs(mQRCode.getOs()));
        }
        else if (mQRCode != null) {
                mLog.e(TAG, "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + mQRCode.getIp());
                appendSpecialLog("DSC : WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + mQRCode.getIp());
                downloadServerContent(mQRCode.getIp(), mQRCode.getPort(), mQRCode.getEncryptionKey(), mQRCode.convertOs(mQRCode.getOs()));
        }
        else if (mQRCode == null) {
                mLog.i(TAG, "Error - no QR Code or QR Code is null");
        }
    }

    /**
     * Records the info and device and cancels any pending connect negotiation without a listener.
     * It changes none of the flags, so alreadyAttempted still blocks a later connection callback.
     */
    public void wifiDirectDisconnectionDetected(boolean success, WifiP2pInfo info, WifiP2pDevice device) {
        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: NOT Connected to Peer!");
        wifiInfo = info;
        targetDevice = device;
        wifiManager.cancelConnect(wifichannel, null);
    }

    /**
     * An IllegalArgumentException from the unregister call is swallowed so that onDestroy
     * completes.
     */
    private void stopClientReceiver() {
        try {
            MCTBroadcastManager.getInstance(this).unregisterReceiverGlobal(wifiClientReceiver);
        } catch (IllegalArgumentException e) {

        }
    }
   
    /**
     * The receiver stays registered across pause and resume; only onDestroy removes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopClientReceiver();
    }

    /**
     * Returns the stored P2P id. When none is stored, it first downloads source info from the QR
     * code's IP and port if mSourceInfo is null. If the source reports a non-empty compatibility
     * version, it stores the source's Wi-Fi P2P id and passes the remote version and OS to
     * mServiceInterface. Exceptions are logged and swallowed, so the result can still be null or
     * empty, which callers treat as no target yet.
     */
    @Override
    public String getP2PId() {
        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Someone Requested the P2P ID");
        String tmpP2PID = super.getP2PId();
        if ((tmpP2PID == null) || (tmpP2PID.isEmpty())) {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: No P2P ID - Check Source Device - START");
            try {
                if (mSourceInfo == null) {
                    downloadSourceInfo(mQRCode.getIp(), mQRCode.getPort(), mQRCode.getEncryptionKey(), mQRCode.getVersion(), mQRCode.convertOs(mQRCode.getOs()));
                }
                if (mSourceInfo != null) {
                    // An empty compatibility version leaves the id unset, so the re-read below
                    // returns whatever was stored before.
                    if (mSourceInfo.getCompatibilityVersion().length() > 0) {
                        String p2pid = mSourceInfo.getConnectionWifiP2PId();
                        setP2PId(p2pid);
                        if (mServiceInterface != null) {
                            mServiceInterface.setRemoteVersionAndOs(mSourceInfo.getCompatibilityVersion(), mQRCode.convertOs(mQRCode.getOs()));
                        }
                    }
                }
            } catch (Exception e) {
                mLog.e(TAG, "ERROR continueContentRetrieving()", e);
                e.printStackTrace();
            }
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: No P2P ID - Check Source Device - END");
        }
        // The id is re-read from the superclass so that the result reflects whatever setP2PId
        // stored, not the local p2pid.
        tmpP2PID = super.getP2PId();
        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Current P2P ID from Source: " + tmpP2PID);
        return(tmpP2PID);
    }

    /**
     * Unlike onPeersChanged, this checks neither connectAttempted nor isAnalyzingPeers, so it can
     * request peers while another request is pending; connectToPeer's own flag still blocks a
     * second connect.
     */
    @Override
    public void searchForPeerConnection() {
        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: searchForPeerConnection()");

        // A resource flag gates a diagnostic that only logs the Ssid and InterferenceQoE of each
        // entry analyzed for the connected SSID and the fixed second name; a JSONException ends
        // the loop at the first bad entry.
        if(getResources().getBoolean(R.bool.wifi_direct_feature_use_interference_quality)) {
            ArrayList<String> ssids = new ArrayList<>();
            ssids.add(getConnectedSSid());
            ssids.add("DIRECT-JP-Android_8e3b");

            JSONObject currentObject;
            JSONArray jsonForConnections = MctConnectionHelper.analyzeConnectionsFor(this, ssids);
            try {
                for (int i = 0; i < jsonForConnections.length(); i++) {
                    currentObject = jsonForConnections.getJSONObject(i);
                    mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: analyzeConnection SSID: "
                            + currentObject.get("Ssid") + " qoe: " + currentObject.get("InterferenceQoE"));
                }
            } catch (JSONException e) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: analyzeConnection JSON exception " + e.getMessage());
            }
        }

        String targetID = getP2PId();
        //Attempt To Find To Either Start The Connection Attempt - or Handle Reconnection
        if ((!targetActive) && (targetID != null) && (!targetID.isEmpty())) {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Searching for Peer List for " + targetID);
            wifiManager.requestPeers(wifichannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                analyzePeers(peers);
            }
            });
        }
    }

    /**
     * Runs on the main looper as the PeerListListener result. It connects to the peer whose name
     * matches the P2P id, and otherwise calls discoverPeers, whose results arrive later as
     * peers-changed broadcasts.
     */
    public void analyzePeers(final WifiP2pDeviceList peers)
    {
        //Attempt To Find IF Should Auto Connect
        String targetID = getP2PId();
        if ((!targetActive) && (targetID != null) && (!targetID.isEmpty())) {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Analyzing Peer List for " + targetID);
            ArrayList<String> stringPeers = new ArrayList<String>();
            for (WifiP2pDevice peer : peers.getDeviceList()) {
                stringPeers.add(peer.deviceName);
            }
            WifiP2pDevice targetHit = null;
            // The match is an exact, case-sensitive compare of deviceName; if two peers share the
            // name, the later one in the list is kept.
            for (WifiP2pDevice peer : peers.getDeviceList()) {
                if (peer.deviceName.equals(targetID)) {
                   targetHit = peer;
                }
            }

            if (targetHit != null) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Found Peer " + targetID + ", Perform Connection Attempt");
                connectToPeer(targetHit);
            } else {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Did NOT Find Peer " + targetID + ", Try to discover peers again");
                wifiManager.discoverPeers(wifichannel, null);
            }

            // Only this branch clears isAnalyzingPeers; the else-if branch leaves it as it was.
            isAnalyzingPeers = false;
        } else if (!targetActive) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Did NOT Search Peer " + targetID + ", Try to discover peers again");
                wifiManager.discoverPeers(wifichannel, null);
        }
    }

    /**
     * Works asynchronously. The group callback returns on a null group and removes the group only
     * when this device is its owner, so as a client this call does nothing further.
     */
    public void disconnectFromPeer() {
        if (wifiManager != null && wifichannel != null) {
            wifiManager.requestGroupInfo(wifichannel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null || wifiManager == null || wifichannel == null) {
                   return;
                }
                if (group.isGroupOwner()) {
                    wifiManager.removeGroup(wifichannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            mLog.d(TAG, "removeGroup onSuccess -");
                        }
                        @Override
                        public void onFailure(int reason) {
                            mLog.d(TAG, "removeGroup onFailure -" + reason);
                        }
                    });
                }
                }
            });
        }
    }

    /**
     * The config carries only the peer's MAC address, so the other WifiP2pConfig fields keep their
     * defaults. onSuccess means only that the request was accepted; the actual connection is
     * reported later through the receiver to wifiDirectConnectionDetected.
     */
    public void connectToPeer(final WifiP2pDevice peer) {
        //Attempt To Connect To Peer
        if (!targetActive) {
            if (!connectAttempted) {
                connectAttempted = true;
                targetDevice = peer;
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = peer.deviceAddress;
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + peer.deviceAddress);
                wifiManager.connect(wifichannel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + peer.deviceAddress + " SUCCESS");
                    }

                    @Override
                    public void onFailure(int reason) {
                        mLog.e(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + peer.deviceAddress + " FAILED");
                        //failed to connect, fall back to the original wifi ip
                        if (mWifidirectTimer != null) {
                            mWifidirectTimer.cancel();
                            mWifidirectTimer = null;
                            mLog.e(TAG, "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : Peer connect Failure so using Original Wifi IP " + mQRCode.getIp());
                            appendSpecialLog("DSC : Peer connect Failure so using Original Wifi IP " + mQRCode.getIp());
                            downloadServerContent(mQRCode.getIp(), mQRCode.getPort(), mQRCode.getEncryptionKey(), mQRCode.convertOs(mQRCode.getOs()));
                        }
                        else {
                            mLog.e(TAG, "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : Peer connect Failure  but transfer already running so not starting download");
                            appendSpecialLog("DSC : Peer connect Failure  but transfer already running so not starting download");
                        }
                     }
                });
            } else {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + peer.deviceAddress + " Already Attempted");
            }
        } else {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + peer.deviceAddress + " Target Already Active");
        }
    }

    /**
     * Sets the failure flag whatever the argument is. It then starts the original-IP download only
     * if the timer is still pending, nulling the timer so that other timer-gated fallbacks stop.
     */
    public void setFailedToConnectWifiDirect(boolean failedConnect) {
        m_bWiFiDirectFailedToConnect = true;
        mLog.e(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: DSC : setFailedToConnectWifiDirect()");
        if( mWifidirectTimer != null) {
            mWifidirectTimer.cancel();
            mWifidirectTimer = null;
            mLog.e(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: DSC : Wifi Direct connect failed so fallback to using Original Wifi IP " + mQRCode.getIp());
            appendSpecialLog("DSC : Wifi Direct connect failed so fallback to using Original Wifi IP " + mQRCode.getIp());
            downloadServerContent(mQRCode.getIp(), mQRCode.getPort(), mQRCode.getEncryptionKey(),  mQRCode.convertOs(mQRCode.getOs()));
        }
        else {
            mLog.e(TAG, "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : Wifi Direct connect failed but transfer already running so not starting download");
            appendSpecialLog("DSC : Wifi Direct connect failed but transfer already running so not starting download");
        }
    }

    @Override
    public boolean getFailedToConnectWifiDirect() {
        return m_bWiFiDirectFailedToConnect;
    }

    /**
     * Another handshake path, separate from wifiDirectConnectionDetected. onPreExecute cancels the
     * timer on the UI thread without nulling it, and doInBackground waits 3 seconds and then
     * checks targetIP and the QR code port with findSource. Unlike the thread-based probe, it
     * neither replaces mQRCode nor removes the group on failure.
     */
    public class wifiDirectTestConnectionAsyncTask extends AsyncTask<Void, Void, String> {

        public wifiDirectTestConnectionAsyncTask() {
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Task Created");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mWifidirectTimer != null) {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Timer Canceled");
                mWifidirectTimer.cancel();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String output = "Server Handshake Success";
            try
            {
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Pinging on new connection : " + targetIP);
                Thread.sleep(3000); // After We Reconnect Sleep For 3 Seconds
                if (findSource(targetIP, mQRCode.getPort())) {
                    mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Server is reachable");
                }
                else {
                    output = "Server Handshake Failure : Not Reachable";
                    mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: " + output);
                    return output;
                }
            }
            catch (Exception e){
                output = "Server Handshake Failure " + e.toString();
                mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: " + output);
                return output;
            }
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: " + output + "!");
            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mLog.i(TAG, "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake result= " + result);

            //If This Is A Success Fall Back To The Wifi Direct - Otherwise - Fall Back to Original WifiIP
            if(result.contains("Success")) {
                mLog.e(TAG, "P2P-FLOW-TARGET: WIFIDIRECT : DSC : WiFi-Direct Success so Using Wifi Direct IP " + targetIP);
                appendSpecialLog("DSC : WiFi-Direct Success so Using Wifi Direct IP " + targetIP);
                downloadServerContent(targetIP, mQRCode.getPort(), mQRCode.getEncryptionKey(), mQRCode.convertOs(mQRCode.getOs()));
            }
            else if (mQRCode != null) {
                mLog.e(TAG, "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + mQRCode.getIp());
                appendSpecialLog("DSC : WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + mQRCode.getIp());
                downloadServerContent(mQRCode.getIp(), mQRCode.getPort(), mQRCode.getEncryptionKey(), mQRCode.convertOs(mQRCode.getOs()));
            }
            else if (mQRCode == null) {
                mLog.i(TAG, "Error - no QR Code or QR Code is null");
            }
        }
    }
}
