/*
 * Runs the receiving side of a content transfer screen. On creation it subscribes to OTG cable
 * events unless iOS OTG mode is active, records a start time and starts the transfer through the
 * base class's service connection. Cable removal, connection loss and corrupted data each raise a
 * dialog behind one shared flag, so only the first such event shows anything. Those dialogs end in
 * navigateToSummaryStoppedScreen with a numeric reason. That method stores the reason, adds it to
 * the collected errors, picks the next screen from resource flags and the reason, then uploads
 * collected data on a background thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;

import java.util.List;

public class ClientInProgressActivity extends AbstractTargetTransferInProgressActivity {

    /**
     * Retry limit. With the value 1, the connection-lost dialog offers retry only while nRetries
     * is 0, so a second loss shows only the acknowledgement button.
     */
    private static final int MAX_RETRIES = 1;
    /**
     * Set by whichever of the three failure dialogs fires first, and it blocks the others. Only
     * the retry listener clears it, so after any other button no further failure dialog can appear
     * in this activity.
     */
    private boolean isShowingLostConnection;
    /**
     * Last stop reason given to navigateToSummaryStoppedScreen, and 0 until then.
     * launchFeedbackCancelActivity reads it back as the "stop_summary_type" extra.
     */
    private int reason = 0;
    /**
     * Recalculated remaining time in milliseconds, since logNewContentTransferStatus divides it by
     * 1000. It is written while the stop dialog is built and read later by that dialog's
     * listeners.
     */
    long newETA;

    /**
     * Handle on the "RESTORE_DETAILS" preferences. resetErrorcode and
     * navigateToSummaryStoppedScreen each reassign it before writing.
     */
    public SharedPreferences mprefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Number of retry presses in the connection-lost dialog, compared against MAX_RETRIES.
     */
    private int nRetries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In iOS OTG mode no cable subscription is made, so deviceAdded and deviceRemoved are not
        // wired up here. onDestroy still unsubscribes in every case.
        if (!isIosOTGModeActive()) {
            doOTGSubscribe();
        }
        // Baseline for the elapsed time that showCancellationConfirmationDialog feeds to
        // reCalculateETA. The status logs and dialog log lines use contentTransferStartTime
        // instead.
        transferStartTime = System.currentTimeMillis();
        doStartTransfer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        doOTGUnSubscribe();
    }

    @Override
    public void deviceAdded(UsbDevice usbDevice, MtpDevice device) {
        mLog.d(getTag().toString(), "ActivityTracer : ClientInProgressActivity OTG deviceAdded " + usbDevice.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice usbDevice, MtpDevice device) {
        mLog.d(getTag().toString(), "ActivityTracer : ClientInProgressActivity OTG deviceRemoved");
        // In OTG mode the OTG manager is told the transfer ended before the cable dialog appears.
        // Otherwise removal is treated as a generic lost connection, which also stops the
        // transfer.
        if (isOTGModeActive()) {
            OTGManager.getInstance().signalTransferEnded();
            showOTGDeviceDisconnected();
        } else {
            showConnectionLostDialog();
        }
    }

    @Override
    protected void showOTGDeviceDisconnected() {
        // The flag is checked and set before posting to the UI thread, so later events arriving
        // before the dialog is built are dropped rather than queuing more dialogs.
        if (!isShowingLostConnection) {
            isShowingLostConnection = true;
            // this can come also from OTG evt thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.d(TAG, "showOTGDeviceDisconnected - TARGET");

                    String headerMsg = getString(
                            R.string.mct_client_client_transferring_cable_disconnected);
                    String detailsMsg = getString(
                            R.string.mct_server_otg_connection_lost_details_msg);

                    DialogInterface.OnClickListener cancelListener =
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                        final int id) {
                                    logContentTransferStatus("failure");
                                    // Reason 211 reaches ClientTransferSummaryActivity unless the
                                    // mct_adjust_summary_capture flag sends every reason to
                                    // navigateToSummaryScreen first.
                                    navigateToSummaryStoppedScreen(211);
                                }
                            };

                    DialogDetails.MessageType messageType =
                            DialogDetails.MessageType.WARNING;
                    AlertDialogUtil.showMCTAlert(messageType, mDialogFactory,
                            ClientInProgressActivity.this,
                            headerMsg,
                            detailsMsg,
                            null, null,
                            getString(R.string.ok), cancelListener,
                            null, false);
                }
            });
        }
    }

    protected void doStartTransfer() {
        // The OTG manager is signalled only in OTG mode. Source-side OTG is stopped on the Mct
        // instance in every case before onServiceConnected runs.
        if (isOTGModeActive()) {
            OTGManager.getInstance(getApplicationContext(), mLog, null).signalTransferStarted();
        }
        Mct.getInstance().stopSourceSideOTG();
        onServiceConnected();
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.content_transfer_client_transferring);
        setActionBarTitle(true);
        mRemainingText = getString(R.string.mct_qr_mins_remaining);
        // Clears the stored stop reason to 0 so a value from an earlier run does not carry into
        // this one. navigateToSummaryStoppedScreen later writes the real reason under the same
        // key.
        resetErrorcode();

        MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_TRANSFER_STARTED);
        // Baseline for total_transfer_time in logContentTransferStatus and for the durations
        // logged by the failure dialogs.
        contentTransferStartTime = System.currentTimeMillis();
        mLog.d(TAG, "Start transfer time=%d (sec)", contentTransferStartTime / 1000);
    }


    private void resetErrorcode() {
        mprefs = getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        prefsEditor = mprefs.edit();
        prefsEditor.putInt("TRANSFER_STOP_REASON", 0);
        // commit writes synchronously, and its boolean result is ignored here.
        prefsEditor.commit();
    }

    @Override
    protected void showCorruptedTransferDialog() {
        if (!isShowingLostConnection) {
            isShowingLostConnection = true;
            // this can come also from OTG evt thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.d(TAG, "showCorruptedTransferDialog - TARGET:"
                            + " total_transfer_time=%d(sec)",
                            (System.currentTimeMillis() - contentTransferStartTime) / 1000);

                    String headerMsg = getString(
                            R.string.mct_target_corrupted_data_header_msg);
                    String detailsMsg = getString(
                            R.string.mct_target_corrupted_data_details_msg);

                    final boolean isWarningDialogShown = getSharedPreferences("GeneralPref",
                            MODE_PRIVATE).getBoolean("warning_displayed", false);

                    DialogInterface.OnClickListener okListener =
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    //user acknowledged, dismiss dialog
                                    dialog.cancel();
                                    // Unlike the connection-lost path, here the transfer is
                                    // stopped only once the user acknowledges, so it keeps running
                                    // while this dialog is visible.
                                    stopTransfer();
                                    logContentTransferStatus("failure");
                                    navigateToSummaryStoppedScreen(201);
                                }
                            };

                    DialogDetails.MessageType messageType =
                            DialogDetails.MessageType.INFORMATION;
                    AlertDialogUtil.showMCTAlert(messageType, mDialogFactory,
                            ClientInProgressActivity.this,
                            headerMsg,
                            detailsMsg,
                            null, null,
                            getString(R.string.ok),
                            okListener, null, false);
                }
            });
        }
    }

    @Override
    protected void showConnectionLostDialog() {
        if (!isShowingLostConnection) {
            isShowingLostConnection = true;
            // The transfer is stopped on the calling thread before the dialog is posted. Because
            // of this, the retry path has to start it again with startTransfer.
            stopTransfer();
            // this can come also from OTG evt thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean retryEnabled = getResources().getBoolean(
                            R.bool.mct_enable_lnc_retry);
                    mLog.d(TAG, "showConnectionLostDialog - TARGET:"
                                    + " total_transfer_time=%d(sec),retry_enabled=%b",
                            (System.currentTimeMillis() - contentTransferStartTime) / 1000,
                            retryEnabled);
                    // Retry needs both the resource flag and a retry still available. For example,
                    // with the flag true the first loss has nRetries 0, so retry is shown. After
                    // one retry nRetries is 1, so only the OK button appears.
                    boolean isRetryBtnEnabled = retryEnabled && nRetries < MAX_RETRIES;
                    String headerMsg = getString(
                            R.string.mct_target_connection_lost_header_msg);
                    String detailsMsg = isRetryBtnEnabled ? getString(
                            R.string.mct_target_connection_lost_retry_msg) :
                            getString(R.string.mct_target_connection_lost_details_msg);

                    DialogInterface.OnClickListener cancelListener =
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                        final int id) {
                                    //user acknowledged that connection is lost, dismiss dialog
                                    dialog.cancel();
                                    //no thanks button clicked
                                    logContentTransferStatus("failure");
                                    // Same reason code as the corrupted-data path, so both land on
                                    // the same summary route.
                                    navigateToSummaryStoppedScreen(201);
                                }
                            };

                    DialogInterface.OnClickListener retryListener =
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    //user acknowledged that connection is lost, dismiss dialog
                                    dialog.cancel();
                                    nRetries++;
                                    logContentTransferStatus("retry");
                                    // Clearing the flag lets a later failure show a dialog again.
                                    // That is how a second loss reaches the variant without retry.
                                    isShowingLostConnection = false;
                                    try {
                                        if (mServiceInterface != null) {
                                            // adjustRetry is called only while the service
                                            // interface is bound, but startTransfer runs either
                                            // way. A RemoteException from either call ends on the
                                            // stopped route with reason 201.
                                            mServiceInterface.adjustRetry(1, 0);
                                        }
                                        //retry button logic
                                        startTransfer();
                                    } catch (RemoteException e) {
                                        mLog.e(TAG,
                                                "ERROR, unable to retry... out if here",
                                                e);
                                        navigateToSummaryStoppedScreen(201);
                                    }
                                }
                            };

                    DialogDetails.MessageType messageType =
                            DialogDetails.MessageType.INFORMATION;
                    // When retry is off, both the retry text and its listener are null, so no
                    // retry button is shown. The remaining button is then labelled OK instead of
                    // the no-thanks text.
                    String retryButtonText = isRetryBtnEnabled ?
                            getString(R.string.mct_target_connection_lost_retry_button) : null;
                    String noThanksText = isRetryBtnEnabled ?
                            getString(R.string.mct_target_connection_lost_no_thanks_button) :
                            getString(R.string.ok);

                    AlertDialogUtil.showMCTAlert(messageType, mDialogFactory,
                            ClientInProgressActivity.this,
                            headerMsg,
                            detailsMsg,
                            retryButtonText,
                            isRetryBtnEnabled ? retryListener : null,
                            noThanksText,
                            cancelListener, null, false);
                    // Haptic feedback follows the dialog on every connection loss, whether or not
                    // retry is offered.
                    performHapticFeedback();
                }
            });
        }
    }

    @Override
    protected void setActionBarTitle(boolean isTransferring) {
        if (isTransferring) {
            setActionBarTitle(R.string.mct_title_client_transferring);
        } else {
            setActionBarTitle(R.string.mct_title_client_transfer_done);
            // Only the finished state clears the selection.
            nothingSelected();
        }
        // A resource flag decides where the stop control lives. Either it is an upper-cased action
        // bar text button with the layout's mStopButton hidden, or the layout button is visible
        // and back navigation is hidden.
        if (getResources().getBoolean(R.bool.is_show_stop_button_in_actionbar)) {
            String btnTransferCanceled = getResources().getString(
                    R.string.stop_transfer).toUpperCase();
            showActionBarTextButton(btnTransferCanceled, R.string.stop_transfer, true, false);
            if (mStopButton != null) {
                mStopButton.setVisibility(View.GONE);
            }
        } else {
            hideBackNavigationButton();
            if (mStopButton != null) {
                mStopButton.setVisibility(View.VISIBLE);
            }
        }
        setActionbarSeparatorHidden(false);
    }

    @Override
    protected int[] getStringsProgress() {
        // Fixed order: index 0 holds the data-class string and index 1 holds the completed string.
        int[] stringProgresses = new int[2];
        stringProgresses[0] = R.string.mct_client_client_transferring_data_class;
        stringProgresses[1] = R.string.mct_client_client_transferring_data_completed;
        return stringProgresses;
    }

    @Override
    protected void showCancellationConfirmationDialog() {
        transferStopTime = System.currentTimeMillis();
        // Elapsed milliseconds since onCreate. For example, a start of 1000 and a stop of 61000
        // give 60000, which is passed to reCalculateETA.
        long timeLapsed = transferStopTime - transferStartTime;
        mLog.d(TAG, "Time reCalculation Start - Stop: " + transferStartTime + "-" +
          transferStopTime + " timeLapsed = " + timeLapsed);

        DialogInterface.OnClickListener stopTransferListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dia, int item) {
                        mLog.d(TAG, "StopTransfer Alert Dialog : selected : Stop Transfer");
                        // Both stop choices clear isResumeTransfer before cancel. They differ in
                        // the code passed (205 or 225) and the status logged ("cancel" or
                        // "partial_success").
                        isResumeTransfer = false;
                        cancel(205);
                        logNewContentTransferStatus("cancel", newETA);
                    }
                };


        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dia, int item) {
                        mLog.d(TAG, "StopTransfer Alert Dialog : selected : I Have What I Want");
                        isResumeTransfer = false;
                        cancel(225);
                        logNewContentTransferStatus("partial_success", newETA);

                    }
                };

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(getString(R.string.stop_transfer_message_1));
        // Each pending item is followed by "<br>", which suits setMultiStyleHTMLText(true)
        // treating the message as HTML. A null list adds nothing.
        List<String> items = getPendingItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                strBuffer.append(items.get(i));
                strBuffer.append("<br>");
            }
        }
        String eta ;
        // Stored in the field so the listeners, which run later, log the same estimate the message
        // shows. It is converted to text only for display.
        newETA = reCalculateETA(timeLapsed);
        eta = mMobileContentTransferUtils.calculateEtaForStopTransfer(newETA).trim();
        mLog.d(TAG, "Time reCalculation : New Estimate : " + eta);
        strBuffer.append(getString(R.string.stop_transfer_message_2, eta));

        String headerMsg = getString(R.string.mct_client_client_transferring_cancel_dialog_hdr);
        DialogDetails dialogDetails = new DialogDetails(this,
                                                        DialogDetails.MessageType.WARNING,
                                                        headerMsg, strBuffer.toString(),
                                                        getString(R.string.button_ihavewhatiwant),
                                                        null,
                                                        getString(R.string.button_resume_transfer),
                                                        null,
                                                        getString(R.string.button_stop_transfer),
                                                        null);

        dialogDetails.setMultiStyleHTMLText(true);

        dialogDetails.setPositiveButtonListener(okListener);

        dialogDetails.setNegativeButtonListener(new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                mLog.d(TAG, "StopTransfer Alert Dialog : selected : Resume Transfer");
                // Resume adds 295 to the collected errors and logs "success" with the estimate,
                // then only closes the dialog, without cancelling anything.
                mDataCollectionWrapper.getLocalCollection().getErrors().add(295);
                logNewContentTransferStatus("success", newETA);
                isResumeTransfer = true;
                dialog.cancel();
            }
        });
        dialogDetails.setNeutralButtonListener(stopTransferListener);

        AlertDialog alert = mDialogFactory.createGenericAlertDialog(dialogDetails);
        alert.setOwnerActivity(this);
        alert.show();
    }


    @Override
    protected boolean getAutoWifiForget() {
        return true;
    }

    @Override
    protected Object getTag() {
        return "MCT_TransferProgressTarget";
    }

    @Override
    protected boolean getIsDownloadTransfer() {
        return true;
    }

    @Override
    protected void navigateToSummaryScreen() {
        mLog.v(TAG, "navigateToTransferSummaryScreen");
        logContentTransferStatus("success");
        startActivity(ClientTransferSummaryActivity.class);
    }

    @Override
    protected void navigateToAppShortcutScreen() {
        mLog.v(TAG, "Navigating to ClientAppShortcutActivity");
        logContentTransferStatus("success");
        startActivity(ClientAppShortcutActivity.class);
    }

    /**
     * Seconds since contentTransferStartTime, truncated by integer division; for example, 125400
     * ms becomes 125. It is stored as an int, and each call overwrites the status recorded by the
     * previous call.
     */
    private void logContentTransferStatus(String status) {
        long total_transfer_time = (System.currentTimeMillis() - contentTransferStartTime) / 1000;
        mLog.d(TAG, "Record transfer end: total_transfer_time=%d (sec), status=%s",
                total_transfer_time, status);
        mDataCollectionWrapper.getLocalCollection().
                getFunctionalDuration().
                setTotalTransferTime((int) total_transfer_time);
        mDataCollectionWrapper.getLocalCollection().
                getFunctionalDuration().
                setTransferStatus(status);
    }

    /**
     * Unlike logContentTransferStatus, this records the estimate (milliseconds to seconds) as the
     * new transfer estimate, not the elapsed time. It writes the same status field.
     */
    private void logNewContentTransferStatus(String status, long eta) {
        long total_transfer_time = eta / 1000;
        mLog.d(TAG, "Record new transfer eta: new ETA =%d (sec), status=%s",
                total_transfer_time, status);
        mDataCollectionWrapper.getLocalCollection().
          getFunctionalDuration().setNewTransferEstimate((int) total_transfer_time);
        mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setTransferStatus(status);
    }

    @Override
    protected void navigateToSummaryStoppedScreen(int reason) {
        launchResumeRestore();
        // setReason must run before any branch below can reach launchFeedbackCancelActivity, which
        // reads the reason back.
        setReason(reason);
        mprefs = getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        prefsEditor = mprefs.edit();
        // Same key that resetErrorcode sets to 0 at setup.
        prefsEditor.putInt("TRANSFER_STOP_REASON", reason);
        prefsEditor.commit();
        mDataCollectionWrapper.getLocalCollection().getErrors().add(reason);
        mLog.d(TAG, "%s = %d", "TRANSFER_STOP_REASON", reason);
        // Only reason 205 records "cancel" with elapsed time here.
        if (reason == 205) {
            logContentTransferStatus("cancel");
        }
        // Branches are tried in order. The summary-capture flag sends every reason to
        // navigateToSummaryScreen, which logs "success". Next, the feedback flag with 205 opens
        // feedback. Next, 201 or 211 opens the summary. Anything else reaches the stopped-summary
        // branch.
        if (getResources().getBoolean(R.bool.mct_adjust_summary_capture)) {
            navigateToSummaryScreen();
        } else if ((getResources().getBoolean(R.bool.mct_enable_feedback_cancel) &&
                reason == 205)) {
            launchFeedbackCancelActivity();
        } else if (reason == 201 ||
                reason == 211) {
            startActivity(ClientTransferSummaryActivity.class);
        } else {
            try {
                // Pauses the calling thread for 1200 ms before launching. An interrupt only prints
                // the stack trace, and the launch goes ahead.
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, ClientTransferStoppedSummaryActivity.class);
            // With the notification flag on, reason 225 goes to the app shortcut screen if
            // shortcuts were transferred, otherwise to the summary. Other reasons, such as 205
            // with the feedback flag off, keep the stopped summary.
            if (getResources().getBoolean(R.bool.mct_isAppInBackgrount_notification_enabled)) {
                if (reason == 225) {
                    if (appShortcutsWereTransferred())
                        intent = new Intent(getApplicationContext(),
                                ClientAppShortcutActivity.class);
                    else
                        intent = new Intent(getApplicationContext(),
                                ClientTransferSummaryActivity.class);
                }
            }
            // NEW_TASK together with CLEAR_TASK replaces the existing task, so back navigation
            // cannot return here. The extra passes the reason on to the next screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("stop_summary_type", reason);
            startActivity(intent);
        }

        // Runs on every branch, including after navigateToSummaryScreen. It waits 1000 ms unless
        // OTG mode is active, then updates and uploads the collected data off the calling thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Do not wait in OTG mode
                if (!isOTGModeActive()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                updateTransferDataCollection();
                uploadDataCollection();
            }
        };
        thread.start();
    }

    // This activity will run when content transfer cancel option is selected
    public void launchFeedbackCancelActivity() {
        try {
            // The "stop_summary_type" extra comes from the stored reason, so setReason must have
            // run first. Any exception during the launch is logged and not rethrown.
            Intent m2intent = new Intent(this, InAppFeedbackActivity.class);
            m2intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m2intent.putExtra("name", InAppFeedbackCommentsFragment.TAG);
            m2intent.putExtra("feedback_type", 3);
            m2intent.putExtra("stop_summary_type", getReason());
            startActivity(m2intent);
        } catch (Exception e) {
            mLog.d(TAG, "Error starting activity", e);
        }
    }

    @Override
    public void sourceModeStarted() {
        // don't care
    }

    @Override
    public void sourceModeStopped() {
        // don't care
    }

    @Override
    protected void showMoreInfoDialog() {
        DialogDetails dialogDetails = new DialogDetails(this,
                DialogDetails.MessageType.WARNING,
                getString(R.string.mct_client_transfer_more_info_dialog_title),
                getString(R.string.mct_connect_devices_text),
                getString(R.string.ok), null);

        final android.app.AlertDialog infoDialog = mDialogFactory.createAlertDialog(dialogDetails);
        infoDialog.setOwnerActivity(this);
        infoDialog.show();

        // The Handler is bound to the looper of the calling thread. The dialog dismisses itself
        // after 10000 ms, and the dismiss listener removes the pending runnable so a manual
        // dismissal leaves nothing queued.
        final Handler handler = new Handler();
        final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                // The isShowing check keeps a late run from dismissing a dialog that is already
                // closed.
                if (infoDialog.isShowing()) {
                    infoDialog.dismiss();
                }
            }
        };

        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(dismissRunnable);
            }
        });

        handler.postDelayed(dismissRunnable, 10000L);
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
}
