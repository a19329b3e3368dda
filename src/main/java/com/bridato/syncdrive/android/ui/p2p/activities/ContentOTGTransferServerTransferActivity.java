/*
 * Runs the sending phone's progress screen for a cable (OTG) transfer. onCreate fills the local
 * data-collection record with op-co, origin and a new session id, then sends it and the source
 * info to the bound service. It also saves the current SSID and subscribes to OTG events, which
 * onDestroy undoes. Three local broadcast receivers move outside events onto the UI thread: an
 * inactivity timeout finishes the transfer or shows a lost-connection dialog, a cancel action
 * restores networks and stops the animation, and a start action begins video ads or the circular
 * animation. The inactivity and cancel receivers live from onResume to onPause; the start receiver
 * lives until onStop.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractOTGSourceTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.datacollector.DataCollection;

import java.util.UUID;

import org.json.JSONException;

public class ContentOTGTransferServerTransferActivity extends AbstractOTGSourceTransferInProgressActivity
        implements Constants {

    public static final String TAG = "ContentOTGTransferServerTransferActivity";

    /**
     * Non-null only while registered with MCTBroadcastManager; onPause unregisters it and sets it
     * to null, so the next onResume builds and registers a new one.
     */
    BroadcastReceiver clientInactivityReceiver;

    TextView titleTextView;

    /**
     * Both fields use the same rule, where null means not registered. The start receiver is
     * cleared in onStop, not onPause, so a pause and resume without a stop keeps its registration
     * and the create method skips it.
     */
    BroadcastReceiver reconnectBlackListAPReceiver = null;
    BroadcastReceiver startOTGTransferPReceiver = null;

    /**
     * The cancel action has an extra otg segment compared with the one in
     * ContentTransferServerTransferActivity, so a cancel broadcast for one screen does not reach
     * the other.
     */
    protected static final String Reconnect_BlackListAP_OTG_Broadcast = "com.bridato.syncdrive.android.ui.otg.SERVER_CANCELLED_TRANSFER";
    protected static final String Start_OTG_Transfer_Broadcast = "com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.mct_title_src_transfer_progress);
        setActionbarSeparatorHidden(false);
        hideBackNavigationButton();

        // data collection properties
        setDataCollectionProperties();
        // A static flag on DataCollection, so it stays set for every later reader in the process;
        // it is raised before recordOTGDataCollection runs.
        DataCollection.enableOTG = true;

        recordOTGDataCollection();

        // If the service is not bound, this step is skipped. A RemoteException is only printed, so
        // onCreate goes on either way.
        try {
            if (mServiceInterface != null) {
                OTGManager.OTGSourceInfoStatus(mServiceInterface.getMySourceInfoJSONString().getBytes());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        logAllPermissionStatus();
        
        // session Id and Opco properties
        String opCo = getString(R.string.mct_data_collector_opco);
        // All three fields are set before the collection is turned into JSON below, so what the
        // service receives includes them; the session id is new on every onCreate.
        mDataCollectionWrapper.getLocalCollection().setOpCo(opCo);
        mDataCollectionWrapper.getLocalCollection().setOrigin("source");
        mDataCollectionWrapper.getLocalCollection().setSessionId(UUID.randomUUID().toString());
        
        // As in the block above, this call is skipped when mServiceInterface is not bound yet.
        try {
            if (mServiceInterface != null) {
			// If asJson throws JSONException, setDataCollection is never called for this screen.
			mServiceInterface.setDataCollection(mDataCollectionWrapper.getLocalCollection().asJson().toString());
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // Stores the SSID connected at screen start as the previous SSID before the OTG
        // subscription begins.
        WifiDirectUtils.setPrevSSID(getConnectedSSid());
        doOTGSubscribe();
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.transfer_in_progress_otg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each create method does nothing while its field is non-null, so repeated resumes never
        // register a receiver twice.
        createLostConnectionBroadcastReceiver();
        createReconnectBlackListAPBroadcastReceiver();
        createStartOTGTransferBroadcastReceiver();
        visitScreen("SourceTransferringContentView");
        onResumeVideo();

    }

    @Override
    protected IntentFilter getProgressIntentFilter() {
        return new IntentFilter("com.minonia.p2p.ACTION_GLOBAL_PROGRESS");
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        if (clientInactivityReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(clientInactivityReceiver);
            clientInactivityReceiver = null;
        }
        if (reconnectBlackListAPReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(reconnectBlackListAPReceiver);
            reconnectBlackListAPReceiver = null;
        }

        onPauseVideo();

    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (startOTGTransferPReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(startOTGTransferPReceiver);
            startOTGTransferPReceiver = null;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doOTGUnSubscribe();
    }

    @Override
    protected void startTransfer() {

    }

    @Override
    protected void cancelled() {
        // Networks are restored first. Then the ads flag alone picks whether video ads or the
        // circular animation is stopped.
        forgetWhiteListedNetworks();
        reconnecttBlackListedNetwork();
        if (getResources().getBoolean(R.bool.isVideoAdsEnabled)) {
            stopVideoAds();
        } else {
            stopCircularAnimation();
        }
    }

    @Override
    protected String getTransferProgressString(String category, int progressValue, int total) {
        // 5 and 20 as progressValue and total fill the second and third format arguments, after
        // the category's display name.
        return getString(R.string.mct_server_transferring_details_msg,
                getCategoryName(category, false), progressValue, total);
    }

    @Override
    protected String getTransferCompletedString() {
        return getString(R.string.mct_client_server_complete_message);
    }

    @Override
    protected void showCorruptedTransferDialog() {

    }

    /**
     * The callback is moved to the UI thread because it opens dialogs and ends the transfer.
     */
    void createLostConnectionBroadcastReceiver() {

        if (clientInactivityReceiver == null) {
            clientInactivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLog.d(TAG, "Source Inactivity timeout being broadcasted!");
                            // With all data received, a quiet peer counts as completion. Otherwise
                            // the lost-connection dialog is shown, with no check for an error
                            // already on screen, unlike ContentTransferServerTransferActivity.
                            if (mAllDataReceived) {
                                dataTransferComplete(true);
                            } else {
                                showConnectionLostDialog();
                            }
                        }
                    });
                }
            };
            MCTBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    clientInactivityReceiver,
                    new IntentFilter("com.minonia.p2p.ACTION_SERVER_INACTIVITY"));
        }
    }

    protected void createReconnectBlackListAPBroadcastReceiver() {
        if (reconnectBlackListAPReceiver == null) {
            reconnectBlackListAPReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelled();
                        }
                    });
                }
            };
            MCTBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    reconnectBlackListAPReceiver,
                    new IntentFilter(Reconnect_BlackListAP_OTG_Broadcast));
        }
    }

    protected void createStartOTGTransferBroadcastReceiver() {
        if (startOTGTransferPReceiver == null) {
            startOTGTransferPReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Video plays only when ads are enabled, the video has not finished,
                            // and it is not already playing. With ads off or a finished video, the
                            // circular animation runs instead.
                            if (getResources().getBoolean(R.bool.isVideoAdsEnabled)
                                    && !isVideoPlaybackCompleted) {
                                if (!isVideoPlaying) {
                                    playVideoAds();
                                }
                            } else {
                                startCircularAnimation();
                            }
                        }
                    });
                }
            };
            MCTBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    startOTGTransferPReceiver,
                    new IntentFilter(Start_OTG_Transfer_Broadcast));
        }
    }

    @Override
    public void sourceModeStarted() {

    }

    @Override
    public void sourceModeStopped() {
        // Losing source mode during the transfer is reported as a lost connection.
        showConnectionLostDialog();
    }

    @Override
    public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {

    }

    @Override
    public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {


    }

    @Override
    protected boolean getIsDownloadTransfer() {
        return false;
    }

    @Override
    protected boolean getAutoWifiForget() {
        return true;
    }

    @Override
    protected Object getTag() {
        // The same tag that ContentTransferServerTransferActivity returns, so both transfer
        // screens report under one name.
        return "MCT_TransferProgressSource";
    }

    protected void showStopTransferConfirmationDialog() {
        // do nothing
        // do not show confirmation dialog scenario for OTG
    }

    @Override
    protected void showEndScreen(boolean animate) {
    }

}
