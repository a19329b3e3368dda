/*
 * Base activity for the receiving side of a content transfer. Between onResume and onPause it
 * follows Wi-Fi broadcasts, and between onStart and onStop it listens to ConnectivityState.
 * handleEvent steps a ConnectionState value and shows lost-connection or SSID-error dialogs.
 * downloadServerContent prepares the service (pairing retries, remote version, transfer,
 * encryption key) and then opens the inventory selection screen. isContentRetrieved polls for
 * media over OTG or P2P. Subclasses supply the resume, SSID, start and error hooks.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class MctContentRetrievingAbstractActivity extends MctAbstractStartupActivity implements
        ConnectivityState.Listener
{
    /**
     * Container for detailed dialog. To be used internally.
     */
    private static DialogDetails lostDetails;

    /**
     * Created only in onCreate, and only when this activity is not an MCTQRCodeScanning; otherwise
     * it stays null and onResume registers nothing.
     */
    private BroadcastReceiver mReceiver;

    private IntentFilter mFilter;

    public static final String SOURCE_PARAMETER_QRCODE_IP_OBJ = "SOURCE_PARAMETER_QRCODE_IP_OBJ";

    public static final String SOURCE_PARAMETER_QRCODE_OS_OBJ = "SOURCE_PARAMETER_QRCODE_OS_OBJ";

    private static final String TAG = "MCT-UI-ContentRetrievingAbstract";

    /**
     * Set on each network-state broadcast to whether Wi-Fi or OTG mode is up; supplicant
     * broadcasts are only followed while it is false.
     */
    private final AtomicBoolean mConnected = new AtomicBoolean(false);

    /**
     * handleEvent moves this through the connection attempt and puts it back to IDLE when a
     * network returns or an attempt fails; setConnectionState sets it from outside.
     */
    private ConnectionState mConnectionState = ConnectionState.IDLE;

    /**
     * Static, so every instance sees the same code; retrieveContent passes its OS to the inventory
     * screen when it is set.
     */
    protected static QRCode mQRCode;

    /**
     * Null until downloadServerContent sets it; while null, the lost-connection OK button does not
     * restart the app and no IP extra is sent to the inventory screen.
     */
    protected String sourceIpAddress = null;

    @Inject
    protected ConnectivityState mConnectivityState;
    /**
     * True only between onStart and onStop, and reported to ConnectivityState through isListening.
     */
    private boolean mIsListening;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Wi-Fi is switched on only when OTG mode is off, Wi-Fi is not connected and no other
        // network is available, so an existing connection of another kind is left as it is.
        if (!isOTGModeActive() && !isWifiNetworkConnected() && !mWifiStatusProvider.isAnyNetworkAvailable())
        {
            // If the WiFi is not already enabled, we should enable it.
            enableWifi();
        }
        // Listen for WiFi state changes only if we are not in MCTQRCodeScanning
        if (!(this instanceof MCTQRCodeScanning))
        {
            // BroadCast Receiver
            mFilter = new IntentFilter();
            // Network-state events decide whether the link was lost or restored; supplicant events
            // track an attempt that is still in progress.
            mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

            mReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    handleEvent(context, intent);
                }
            };
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mReceiver != null && mFilter != null)
        {
            // Registration follows resume and is undone in onPause, so broadcasts are only handled
            // while the activity is resumed.
            MCTBroadcastManager.getInstance(this).registerReceiverGlobal(mReceiver, mFilter);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MCTBroadcastManager.getInstance(this).unregisterReceiverGlobal(mReceiver);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Added here and removed in onStop, in step with mIsListening.
        mConnectivityState.addListener(this);
        mIsListening = true;
        // With no Wi-Fi, only an active OTG mode plus some available network leads to the OTG
        // subscription; every other case goes to displayNetworkError.
        if (!mWifiStatusProvider.isWifiConnected())
        {
            OTGManager instance = OTGManager.getInstance();
            if (instance.isOTGModeActive())
            {
                if (mWifiStatusProvider.isAnyNetworkAvailable())
                {
                    isIosOTGModeActive();
                    doOTGSubscribe();
                }
                else
                {
                    displayNetworkError();
                }
            }
            else
            {
                displayNetworkError();
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Cleared before the listener is removed, so isListening reports false from that point on.
        mIsListening = false;
        mConnectivityState.removeListener(this);
        super.onStop();
    }

    @Override
    public boolean isListening()
    {
        return mIsListening;
    }

    /**
     * Called when the connection is back after a state change, in order to resume retrieving content.
     */
    protected abstract void continueContentRetrieving();

    /**
     * Return the ssid of the server network.
     * 
     * @return a {@link String} object representing the ssid. Can be null or empty.
     */
    protected abstract String getServerSsid();

    /**
     * Called on the UI thread when the content retrieving process starts.
     */
    protected abstract void onContentRetrieving();

    @Override
    protected Object getTag()
    {
        // Also used as the log tag in getRemoteNpValue.
        return "MCT_CONTENT_RETRIEVING";
    }

    /**
     * Will be called if an error occurs during the process of downloading content from server. This way developpers
     * will be able to display their own UI to user.
     * 
     * @param method {@link String} representing the error
     */
    protected abstract void handleContentRetrievingError(String method);

    /**
     * Change the current state for whatever action is currently in progress (IDLE, CONNECTED, DISCONNECTED, etc).
     * 
     * @param state {@link ConnectionState} describing client state.
     */
    protected void setConnectionState(ConnectionState state)
    {
        mConnectionState = state;

        mLog.d(TAG, "CONN STATE SET TO %s", state.toString());
    }

    /**
     * Called for each registered broadcast; an action that is neither network-state nor
     * supplicant-state is ignored.
     */
    protected void handleEvent(Context context, Intent intent)
    {
        final String action = intent.getAction();
        mLog.d(TAG, "handleEvent(%s, %s), action: %s", context, intent, action);
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
        {
            // OTG mode counts as connected here, so an OTG session without Wi-Fi does not raise
            // the lost-connection dialog.
            mConnected.set(mWifiStatusProvider.isWifiConnected() || isOTGModeActive());
            mLog.d(TAG, "handleEvent(), mConnected.get()=%b, state=%s", mConnected.get(),
                    mConnectionState.toString());

            // The link counts as lost only when there is no Wi-Fi, no OTG mode and no other
            // network; the dialog is shown only when no attempt is in progress, that is in IDLE.
            if (!mConnected.get() && !mWifiStatusProvider.isAnyNetworkAvailable())
            {
                if (mConnectionState == ConnectionState.IDLE)
                {
                    dismissProgressDialog();
                    showLostConnectionDialog();
                }
            }
            else
            {
                // allow the lost connection dialog to be shown again later
                lostDetails = null;
                // A network coming back during an attempt (any state other than IDLE) ends that
                // attempt and asks the subclass to resume retrieval.
                if (mConnectionState != ConnectionState.IDLE)
                {
                    mLog.d(TAG, "connection state is NOT IDLE, set to IDLE and continue retrieving...");
                    mConnectionState = ConnectionState.IDLE;
                    dismissProgressDialog();
                    continueContentRetrieving();
                }
            }
        }
        else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action) && !mConnected.get())
        {
            // follow the supplicant state to track the progress of the connection attempt
            final SupplicantState sstate = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // Only three moves happen: CONNECTING to AUTHENTICATING, AUTHENTICATING to CONNECTED,
            // and AUTHENTICATING to DISCONNECTED on a disconnect, failure or suspend. Any other
            // combination leaves the state as it is.
            NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(sstate);

            if (mConnectionState == ConnectionState.CONNECTING
                    && detailedState == NetworkInfo.DetailedState.AUTHENTICATING)
            {
                mConnectionState = ConnectionState.AUTHENTICATING;
            }
            else if (mConnectionState == ConnectionState.AUTHENTICATING
                    && detailedState == NetworkInfo.DetailedState.CONNECTED)
            {
                mConnectionState = ConnectionState.CONNECTED;
            }
            else if (mConnectionState == ConnectionState.AUTHENTICATING
                    && (detailedState == NetworkInfo.DetailedState.DISCONNECTED
                            || detailedState == NetworkInfo.DetailedState.DISCONNECTING
                            || detailedState == NetworkInfo.DetailedState.FAILED
                            || detailedState == NetworkInfo.DetailedState.SUSPENDED))
            {
                mConnectionState = ConnectionState.DISCONNECTED;
            }

            mLog.d(TAG, "handleEvent(), detailedState: %s, mConnectionState: %s", detailedState.toString(),
                    mConnectionState.toString());

            // DISCONNECTED is not kept: it becomes IDLE at once and the user sees the SSID
            // connection error, which leaves room for a new attempt.
            if (mConnectionState == ConnectionState.DISCONNECTED)
            {
                mConnectionState = ConnectionState.IDLE;
                dismissProgressDialog();
                showConnectionToSSIDError(getServerSsid());
            }
        }
    }

    /**
     * Method which is notified when the display Wifi network error messages is needed.
     */
    protected synchronized void displayNetworkError()
    {
        // Nothing to display
    }

    protected void showConnectionToSSIDError(final String hotspotSsid)
    {
        final String dialogTitle = getString(R.string.mct_auto_connection_error_title);
        // getServerSsid may return null or empty, and that value is formatted into the message as
        // it is.
        final String dialogMessage = getString(R.string.mct_auto_connection_error_text, hotspotSsid);
        final DialogInterface.OnClickListener setupListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Set up opens the Wi-Fi options screen; the exit button closes the application
                // through SyncDrive.exit.
                startActivity(MctWiFiOptionsActivity.class);
            }
        };
        final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SyncDrive.exit(getApplicationContext());
            }
        };

        DialogDetails alertDialogDetails = new DialogDetails(this, DialogDetails.MessageType.WARNING, dialogTitle,
                dialogMessage, getString(R.string.exit), exitListener, getString(R.string.mct_auto_connection_set_up),
                setupListener);

        mCustomAlertDialog = mDialogFactory.createAlertDialog(alertDialogDetails);
        mCustomAlertDialog.setOwnerActivity(this);
        mCustomAlertDialog.show();
    }

    protected void showLostConnectionDialog()
    {
        mLog.d(TAG, "NO WIFI - TARGET");

        /* Show the dialog only if it is not already shown */
        if (lostDetails == null)
        {
            String message1 = getString(R.string.mct_target_connection_lost_header_msg);
            String message2 = getString(R.string.mct_target_connection_lost_details_msg);

            // lostDetails is static and stays set after the dialog closes. In this class only
            // handleEvent clears it, when a network returns, so across all instances one dialog is
            // shown per loss.
            lostDetails = new DialogDetails(this, DialogDetails.MessageType.ERROR, message1, message2,
                    getResources().getString(R.string.ok), null);
            lostDetails.setPositiveButtonListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    // A restart is only offered once downloadServerContent has recorded a source
                    // IP.
                    if (sourceIpAddress != null)
                    {
                        doRestartApp();
                    }
                }
            });
            mDialogFactory.createGenericAlertDialog(lostDetails).show();
            performHapticFeedback();
        }

    }

    /**
     * RemoteException from the service calls reaches the caller; downloadServerContent catches it
     * as a download failure.
     */
    void setContentPairingTimeouts() throws RemoteException
    {
        // The retry count and wait come from resources and are sent to the service only when this
        // flag is true; otherwise nothing is changed.
        boolean bContentScanBeforePairing = getResources().getBoolean(R.bool.content_scanning_before_pairing);

        if (bContentScanBeforePairing)
        {
            int iCount = getResources().getInteger(R.integer.content_scanning_before_pairing_retry_count);
            int iSleep = getResources().getInteger(R.integer.content_scanning_before_pairing_retry_wait_seconds);
            mServiceInterface.setContentPairingRetryCount(iCount);
            mServiceInterface.setContentPairingRetrySleep(iSleep);
            mLog.d(TAG, "Content pairing before scanning retry count " + iCount + ", wait (seconds) :"
                    + iSleep);
        }
    }

    protected void downloadServerContent(String ipAddress, int port, String key, String serverOs)
    {
        // The paired event goes out before any other step, so it is broadcast even if the download
        // fails afterwards.
        MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_PAIRED, null, null, null);
        try
        {
            sourceIpAddress = ipAddress;
            mLog.d(TAG, "downloadServerContent: ip=%s, port=%d, srcOS=%s", ipAddress, port, serverOs);
            appendSpecialLog("downloadServerContent: ip=" + ipAddress + " port=" + port + " source OS=" + serverOs);
            // Source info is downloaded only when it is missing or has no connection list, so a
            // repeat call reuses what is already held.
            if (mSourceInfo == null || mSourceInfo.getConnectionList() == null)
            {
                downloadSourceInfo(ipAddress, port, key, getAppVersion(), serverOs);
            }

            // With a null service interface all service setup is skipped, but the flow still goes
            // on to the progress dialog and retrieveContent.
            if (mServiceInterface != null)
            {
                setContentPairingTimeouts();
                if (mSourceInfo != null && !TextUtils.isEmpty(mSourceInfo.getCompatibilityVersion()))
                {
                    mServiceInterface.setRemoteVersion(mSourceInfo.getCompatibilityVersion());
                }
                // A null or empty IP skips prepareTransfer without stopping the remaining steps.
                if (!TextUtils.isEmpty(ipAddress))
                {
                    mServiceInterface.prepareTransfer("p2p", ipAddress, port,
                            getResources().getBoolean(R.bool.mct_enable_pin_md5));
                }
            }

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onContentRetrieving();
                    showProgressDialog(R.string.mct_client_retrieving_content);
                }
            });

            // A null or empty key leaves both the service key and the Mct SDK key untouched.
            if (key != null && key.length() > 0)
            {
                if (mServiceInterface != null)
                {
                    mServiceInterface.setEncryptionKey(key);
                }
                Mct.getInstance().setCurrentEncryptionKey(key);
            }
            // retrieveContent only posts to the UI thread, so this call returns before the
            // inventory screen starts.
            retrieveContent();
        }
        catch (Exception e)
        {
            // Any exception in the steps above adds code 202 to the local error list and passes
            // the method name to the subclass on the UI thread.
            mDataCollectionWrapper.getLocalCollection().getErrors().add(202);
            mLog.e(TAG, "ERROR, continueContentRetrieving()", e);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleContentRetrievingError("downloadServerContent");
                }
            });
        }
    }

    /**
     * Show the inventory selection screen which will ask user to select the content he wants to retrieve from the
     * server.
     */
    private void retrieveContent()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Closes the progress dialog opened in downloadServerContent before the next
                // screen opens.
                dismissProgressDialog();
                Intent inventoryActivityIntent = new Intent(getApplicationContext(),
                        ClientDynamicInventorySelectionActivity.class);
                if (sourceIpAddress != null)
                {
                    inventoryActivityIntent.putExtra(MctContentRetrievingAbstractActivity.SOURCE_PARAMETER_QRCODE_IP_OBJ,
                            sourceIpAddress);
                }
                if (mQRCode != null)
                {
                    inventoryActivityIntent.putExtra(
                            MctContentRetrievingAbstractActivity.SOURCE_PARAMETER_QRCODE_OS_OBJ, mQRCode.getOs());
                }
                startActivity(inventoryActivityIntent);
            }
        });
    }

    protected String getRemoteNpValue(String key)
    {
        // An empty string, not null, is returned when the data collection, the remote collection
        // or its NP values are absent.
        String valueToReturn = "";
        if (mDataCollectionWrapper != null && mDataCollectionWrapper.getRemoteCollection() != null
                && mDataCollectionWrapper.getRemoteCollection().getNpValues() != null)
        {
            valueToReturn = mDataCollectionWrapper.getRemoteCollection().getNpValues().getValue(key);
            mLog.d(getTag().toString(), "getRemoteCollection NpValue key:" + key + ", value:"
                    + valueToReturn);
        }
        return valueToReturn;
    }

    /**
     * Execute a single shell command.
     * 
     * @param cmd command to execute
     * @param isRooted should this script run with root privileges
     * @return String output of the result of the executed command
     */
    public static String executeCmd(String cmd, boolean isRooted)
    {
        try
        {
            Process process;
            // With isRooted the whole command is handed to su -c as one argument, so the shell
            // started by su parses it.
            if (!isRooted)
            {
                process = Runtime.getRuntime().exec(cmd);
            }
            else
            {
                Process p = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd });
                process = p;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            String output = "";
            // Only standard output is read, and each line is joined back with a newline; any
            // exception prints its stack trace and the method returns an empty string.
            while ((line = reader.readLine()) != null)
            {
                output += line + "\n";
            }
            process.destroy();
            return output;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    public String intToIp(int i)
    {
        // The lowest byte becomes the first octet. Example: 0x0101A8C0 gives 192, then 168, then
        // 1, then 1, which makes 192.168.1.1.
        return (i & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + (i >>> 8 & 0xFF);
    }

    public String getGateway()
    {
        String ipAddress = "";
        // An empty string is returned when the Wi-Fi service cannot be obtained.
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null)
        {
            DhcpInfo bd = wifiMan.getDhcpInfo();
            int internalIP = bd.gateway;
            ipAddress = intToIp(internalIP);
        }
        return ipAddress;
    }

    /**
     * @return True if the content was well retrieved, false otherwise.
     */
    protected boolean isContentRetrieved()
    {
        // When OTG mode is active, the OTG path is used and P2P polling is skipped.
        if (isOTGModeActive())
        {
            return isOTGContentRetrieved();
        }
        return isP2PContentRetrieved();
    }

    private boolean isOTGContentRetrieved()
    {
        // Retrieve Media from master
        boolean fsc = this.getResources().getBoolean(R.bool.mct_is_app_shortcut_enabled);

        final long time = System.currentTimeMillis();

        boolean mediaRetrieved = false;
        try
        {
            mLog.d(TAG, "isOTGContentRetrieved()");
            if (mMobileContentTransfer != null)
            {
                // The app shortcut flag from resources is passed to the OTG media request, and the
                // boolean from waitForOTGMediaRetrieved is taken as the result.
                mMobileContentTransfer.getOTGMedia(fsc);
                mediaRetrieved = mMobileContentTransfer.waitForOTGMediaRetrieved();
            }
            mLog.d(TAG, "isOTGContentRetrieved() retrieved=%b, time=%d", mediaRetrieved,
                    (System.currentTimeMillis() - time));
        }
        catch (Exception e)
        {
            mLog.e(TAG, "ERROR: isOTGContentRetrieved()", e);
        }

        // Only iOS OTG reports the real outcome; any other active OTG mode returns true whatever
        // mediaRetrieved holds, including after an exception.
        if (isIosOTGModeActive())
        {
            return mediaRetrieved;
        }
        if (isOTGModeActive())
        {
            return true;
        }
        return false;
    }

    private boolean isP2PContentRetrieved()
    {
        final long time = System.currentTimeMillis();
        long elapsedWithoutProgress = 0;
        boolean mediaRetrieved = false;
        // The loop ends on success, after 100 attempts, when isOnSameNetwork is false, or once
        // elapsedWithoutProgress reaches 300000 ms.
        for (int attempts = 0; !mediaRetrieved && (attempts < 100) && isOnSameNetwork()
                && (elapsedWithoutProgress < 300000); attempts++)
        {
            // Gateway and source host are pinged once per attempt; the output is flattened to one
            // line for logging, and the host result is checked further down.
            String gatewayPing = executeCmd("ping -c 1 " + getGateway(), false).trim().replaceAll("[\r\n]", "");
            mLog.e("GATEWAY PING (TARGET)", gatewayPing);
            String hostPing = executeCmd("ping -c 1 " + sourceIpAddress, false).trim().replaceAll("[\r\n]", "");
            mLog.e("HOST PING (TARGET)", hostPing);
            // Retrieve Media from master
            try
            {
                mLog.d(TAG, "mServiceInterface.getMedia(), attempt: %d", attempts);
                if (mServiceInterface != null)
                {
                    mLog.d(TAG, "have mServiceInterface:  localVer=%s", mServiceInterface.getLocalVersion());
                    mServiceInterface.getMedia(40000, null, 100000, true);
                    mediaRetrieved = mServiceInterface.isMediaRetrieved();
                }
                mLog.d(TAG, "mServiceInterface.getMedia(), retrieved: %b, t: %d", mediaRetrieved,
                        System.currentTimeMillis() - time);
            }
            catch (Exception e)
            {
                mLog.e(TAG, "ERROR: isContentRetrieved()", e);
                // Setting attempts to 100 ends the loop after the increment; the no-media branch
                // below, including its 10 s wait, still runs once.
                attempts = 100;
            }

            if (!mediaRetrieved)
            {
                int percent = 0;
                try
                {
                    // Any failure here leaves percent at 0, so it counts as no progress.
                    percent = mServiceInterface.getMediaProgressPercentage();
                }
                catch (Exception e)
                {
                    mLog.e(TAG, "ERROR: getMediaProgressPercentage()", e);
                }
                // the timeout only runs while no progress is reported
                if (percent <= 0)
                {
                    // The value is measured from the start of the method, not from the last
                    // progress. Example: a zero report at 310000 ms sets it to 310000 and ends the
                    // loop; one positive report resets it to 0.
                    long elapsed = System.currentTimeMillis() - time;
                    elapsedWithoutProgress = elapsed;
                    mLog.d(TAG, "getMediaProgressPercentage returned: %d, timeout remaining:%d", percent,
                            (300000 - elapsed));
                }
                else
                    elapsedWithoutProgress = 0;
                // While Wi-Fi is connected, a retry message is shown and the loop waits 10 s
                // before the next attempt; without Wi-Fi, attempts is set to 100 and the loop
                // ends.
                if (isWifiNetworkConnected())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setProgressMessage(getString(R.string.mct_client_pin_content_retrieval_attempt));
                        }
                    });
                    try
                    {
                        if (hostPing != null && !TextUtils.isEmpty(hostPing) && hostPing.contains("Unreachable"))
                        {
                            // Each Unreachable host ping adds 25 attempts. Example: counts go 0 to
                            // 26, 52, 78 and then 104, so four such attempts exhaust the limit.
                            attempts += 25;
                            mLog.e("HOST PING (TARGET)", "problem pinging; increasing attempts to %d", attempts);
                        }
                        int waitLength = 10000;
                        mLog.d(TAG, "mServiceInterface.getMedia(), sleep(): %d", waitLength);
                        Thread.sleep(waitLength);
                    }
                    catch (InterruptedException e)
                    {
                        mLog.e(TAG, "ERROR: isContentRetrieved() sleep interrupted", e);
                    }
                }
                else
                {
                    mLog.w(TAG, "looks like 'lost connection', set attempts=", 100);
                    attempts = 100;
                }
            }
        }
        if (mediaRetrieved)
        {
            // measure the bandwidth once the media is retrieved
            testBandWidth(pings);
        }
        return mediaRetrieved;
    }

    // ============================================================
    // SSID FAILURE HANDLING ROUTINES
    // ============================================================
    protected void forgetFailedSsid()
    {
        // Removes the value that persistFailedSsid stored under the same key.
        mPreferencesEndPoint.removePreference("wifi_conn_error_ssid");
    }

    protected void persistFailedSsid()
    {
        // A null or empty SSID is not saved, so any earlier stored value remains.
        final String ssid = getConnectedSSid();
        if (!TextUtils.isEmpty(ssid))
        {
            mPreferencesEndPoint.saveStringPreference("wifi_conn_error_ssid", ssid);
        }
    }

    /**
     * Defines the state/progress of the network connection process.
     */
    protected enum ConnectionState
    {
        /**
         * handleEvent only moves CONNECTING on to AUTHENTICATING and AUTHENTICATING on to
         * CONNECTED or DISCONNECTED; this class never sets CONNECTING, so it has to come through
         * setConnectionState.
         */
        IDLE, CONNECTING, AUTHENTICATING, CONNECTED, DISCONNECTED
    }

    /**
     * Returning true leaves the P2P loop bounded only by attempts, the no-progress timeout and the
     * Wi-Fi check.
     */
    protected boolean isOnSameNetwork()
    {
        // subclasses may override this check
        return true;
    }
}
