/*
 * Runs the sending phone's progress screen for a transfer that is not over a cable. Two local
 * broadcast receivers are registered in onCreate and released in onDestroy, so they stay active
 * while the activity is paused. An inactivity timeout either completes the transfer or shows a
 * lost-connection dialog. A cancel action forgets whitelisted networks, reconnects the blacklisted
 * one and stops the animation. The other overrides give the base class fixed strings, a tag and
 * flags.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSourceTransferInProgressActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class ContentTransferServerTransferActivity extends
        AbstractSourceTransferInProgressActivity implements Constants {

    public static final String TAG = "ContentTransferServerTransferActivity";

    /**
     * Non-null only while registered. onDestroy unregisters it and sets it to null, and the create
     * method skips the work while it is set.
     */
    BroadcastReceiver clientInactivityReceiver;

    BroadcastReceiver reconnectBlackListAPReceiver = null;

    /**
     * This action lacks the otg segment of the OTG screen's action, so the two screens react to
     * different cancel broadcasts.
     */
    public static final String Reconnect_BlackListAP_Broadcast = "com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.mct_title_src_transfer_progress);
        hideBackNavigationButton();
        setActionbarSeparatorHidden(false);
        // Registering here instead of in onResume ties both receivers to the whole life of the
        // activity, not just the time it is visible.
        createLostConnectionBroadcastReceiver();
        createReconnectBlackListAPBroadcastReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visitScreen("SourceTransferringContentView");
    }

    @Override
    protected IntentFilter getProgressIntentFilter() {
        return new IntentFilter("com.minonia.p2p.ACTION_GLOBAL_PROGRESS");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each field is set to null after unregistering, so the same receiver is never
        // unregistered twice.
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
    }

    @Override
    protected void startTransfer() {

    }

    @Override
    protected void cancelled() {
        forgetWhiteListedNetworks();
        reconnecttBlackListedNetwork();
        stopAnimation();
    }

    @Override
    protected String getTransferProgressString(String category, int progressValue, int total) {
        // Same format as the OTG screen: the category's display name, then progressValue and
        // total, for example 3 and 10 as the second and third arguments.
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

    private void showQRCodeGeneratorScreen() {
        Intent scan = new Intent(getApplicationContext(), QRCodeGenerator.class);
        scan.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(scan);
    }

    void createLostConnectionBroadcastReceiver() {
        if (clientInactivityReceiver == null) {
            clientInactivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLog.d(TAG, "Source Inactivity timeout being broadcasted!");
                            // With all data received, inactivity counts as normal completion.
                            // Otherwise the lost-connection dialog is shown only when no network
                            // error is already displayed, so the two error dialogs do not stack.
                            if (mAllDataReceived) {
                                dataTransferComplete(true);
                            } else {
                                if (!isDisplayingNetworkError()) {
                                    showConnectionLostDialog();
                                }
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
                    new IntentFilter(Reconnect_BlackListAP_Broadcast));
        }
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
        // The same tag as the OTG transfer screen.
        return "MCT_TransferProgressSource";
    }

    @Override
    protected void showEndScreen(boolean animate) {

    }

    @Override
    protected void showStopTransferConfirmationDialog() {
        // do nothing

    }

}
