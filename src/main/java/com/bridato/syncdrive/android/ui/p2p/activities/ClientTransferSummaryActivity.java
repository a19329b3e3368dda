/*
 * Shows the end-of-transfer summary on the receiving device and, while messages are still being
 * restored, holds the Next button disabled by watching restore counters kept in the
 * "RESTORE_DETAILS" shared preferences. onCreate reads those counters once to choose the starting
 * state, then registers a change listener that refreshes the progress text and bar, toggles the
 * button, and marks completion when the messages category ends or an error or exception key is
 * written. The flags isMessageRestoreInProgress and isMessagesRestoreCompleted are shared by the
 * listener, updateProgressUI and the lifecycle callbacks: onPause and onStop post notification
 * 12345 while a restore is pending, and onResume and onDestroy remove it. Tapping Next may tell
 * the service the user finished, on a background thread, then opens feedback or an offering screen
 * depending on the stored stop reason.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackAsyncTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.utils.MctUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Last activity below the client activity stack to show the user a summary of the
 * transfer
 */
public class ClientTransferSummaryActivity extends AbstractTransferSummaryActivity implements Constants {

    protected static final String TAG = "ClientTransferSummaryActivity";

    /**
     * Bound in onCreate; its max and progress are set only from updateProgressUI, and only with
     * positive values.
     */
    protected ProgressBar mOverAllProgressBar;

    TextView mProgressMessageTextView;
    /**
     * Latest SMS count read by the listener on each SMS or MMS counter change.
     */
    long smsCount = 0;
    /**
     * Latest MMS count; replaced by totalMMS when the total is positive but the count is still 0.
     */
    long mmsCount = 0;
    long totalMMS = 0;
    /**
     * Snapshot of the inherited totalMessagesTransferred taken in onCreate; it is both the
     * progress maximum and the target that the restored sum must reach.
     */
    long totalmessagesTransfered = 0;
    long totalCallLogsTransferred=0;
    long totalContactsTransferred=0;
    private static boolean isCategoryTransferred = false;
    /**
     * Sum of the raw SMS and MMS COUNT values, recomputed on message counter changes and at
     * category end; updateProgressUI needs it to reach totalmessagesTransfered before it declares
     * completion.
     */
    long totalMessagesRestored = 0;
    /**
     * Set in onCreate; the elapsed whole seconds since then are stored as post-processing time
     * when the message wait ends.
     */
    private long postContentTransferStartTime = 0;
    private Button nxtButton;
    /**
     * Set by the listener when the SDK is one of the three Jelly Bean levels; once true it is
     * never reset.
     */
    private boolean jellyBean;
    /**
     * Opened in onCreate, so it is null before then, which is why onClick checks it.
     */
    public SharedPreferences mprefs;
    /**
     * Held in a field so the listener can unregister itself through the same reference, and
     * because SharedPreferences keeps only a weak reference to registered listeners.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mprefListener;
    /**
     * Static, so the value outlives one instance and is seen by every instance of this activity in
     * the process, including one relaunched from the notification.
     */
    private static boolean isMessagesRestoreCompleted = false;



    /**
     * Set true whenever the background notification is posted and false in onResume; otherwise
     * only logged.
     */
    private boolean isNotificationDisplayed = false;

    /**
     * True only when onCreate found messages still pending on an SDK above KITKAT; it gates the
     * background notification in onPause and onStop.
     */
    private boolean isMessageRestoreInProgress = false;

    /**
     * Set when the launching intent carries the extra that showAppInBackgroundNotification adds;
     * forwarded to the feedback task.
     */
    private boolean isLaunchedFromNotification = false;

    /**
     * Stays -1 until onClick reads "TRANSFER_STOP_REASON", which then defaults to 0 when absent.
     */
    int transferStopReason = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no back button, user cannot go back in the applications
        setHeaderByNextButtonStauts(false);
        // The summary is the last screen of the flow, so backward navigation is hidden.
        hideBackNavigationButton();
        // In OTG mode the source side is told the transfer has ended as soon as the summary opens.
        signalSourceOTG();

        setActionbarSeparatorHidden(true);
        final Bundle bundle = getIntent().getExtras();
        // Only a launch from the background notification carries this key, so these values record
        // when the app came back and whether message permission was granted at that time.
        if (getResources().getBoolean(R.bool.mct_isAppInBackgrount_notification_enabled) && bundle != null
                && bundle.containsKey("app_in_background_notification")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            setAdditionalValues("app_back_to_fg", date);
            setAdditionalValues("app_back_to_fg_msg_permission", "" + mPermissionManager.isMessagePermissionGranted());
            isLaunchedFromNotification = true;
        }
        // Taken before the restore-state checks so the post-processing time covers the whole wait
        // on this screen.
        postContentTransferStartTime = System.currentTimeMillis();
        mOverAllProgressBar = (ProgressBar) findViewById(R.id.overAllProgress);
        mProgressMessageTextView = (TextView) findViewById(R.id.overAllProgressText);

        // on mount summary is slightly different
        if (isRimDevice()) {
            // the local user work has been finished is just a wait for Blackberry
            // on Android Client should already be filled
            mProgressMessageTextView.setText(R.string.mct_client_on_bb_transferring_data_completed);
        }
        // Totals are copied once here; the listener later reads the inherited call-log and contact
        // totals directly.
        totalmessagesTransfered = totalMessagesTransferred;
        totalCallLogsTransferred = totalCallLogs;
        totalContactsTransferred = totalContacts;

        // The header text is set in either case but made visible only on a Rim device.
        if (getResources().getBoolean(R.bool.mct_show_transferring_data_completed_on_summary) && getSupportActionBar() != null) {
            TextView mHeaderText = (TextView)getWindow().getDecorView().findViewById(R.id.centered_title_message);
            if (mHeaderText != null) {
                mHeaderText.setText(isRimDevice() ? R.string.mct_client_on_bb_transferring_data_completed :
                        R.string.mct_client_client_transferring_data_completed);
                mHeaderText.setVisibility(isRimDevice() ? View.VISIBLE : View.GONE);
            }
        }
        // Restore progress arrives only through this private preferences file; the activity reads
        // it and listens for changes.
        mprefs = getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        // Restore details are logged in Logcat.
        mLog.d(TAG, "%s=%s",
                "RESTORE_INPROGRESS", mprefs.getString("RESTORE_INPROGRESS", "????"));

        // Defaults of -1 and -2 keep a missing count and a missing total apart in the log.
        long v1sms = mprefs.getLong("RESTORE_sms.sync_COUNT", -1);
        long v2sms = mprefs.getLong("RESTORE_sms.sync_TOTALCOUNT", -2);
        mLog.d(TAG, "%s=%d, %s=%d",
                "RESTORE_sms.sync_COUNT", v1sms, "RESTORE_sms.sync_TOTALCOUNT", v2sms);

        long v1mms = mprefs.getLong("RESTORE_mms.sync_COUNT", -1);
        long v2mms = mprefs.getLong("RESTORE_mms.sync_TOTALCOUNT", -2);
        mLog.d(TAG, "%s=%d, %s=%d", "RESTORE_mms.sync_COUNT", v1mms, "RESTORE_mms.sync_TOTALCOUNT", v2mms);

        mLog.d(TAG, "%s=%s", "RESTORE_ERROR", mprefs.getString("RESTORE_ERROR", "<err???>"));
        mLog.d(TAG, "%s=%s", "RESTORE_EXCEPTION", mprefs.getString("RESTORE_EXCEPTION", "<except???>"));

        nxtButton = (Button) findViewById(R.id.next_btn);

        final int os = android.os.Build.VERSION.SDK_INT;
        mLog.d(TAG, "prepare NEXT button os=%d, totalMessagesTransferred=%d", os, totalmessagesTransfered);

        // Negative values, including the defaults for missing keys, are clamped to 0 so they
        // cannot lower the sum.
        long v1Valid = v1sms > 0 ? v1sms : 0;
        long v2Valid = v2sms > 0 ? v2sms : 0;
        long v3Valid = v1mms > 0 ? v1mms : 0;
        long v4Valid = v2mms > 0 ? v2mms : 0;
        // Only the COUNT values are added; the TOTALCOUNT values play no part in this decision.
        long restoredMessageCount = v1Valid + v3Valid;
        mLog.d(TAG, "Total sum of restored (positive) SMS and MMS counters = %d", restoredMessageCount);

        // The SMS and MMS restore counters are summed, and the button is disabled while that sum
        // is below the number of messages sent. Example: 40 sent, SMS count 10 of total 30, and no
        // MMS keys (they read as -1/-2 and clamp to 0). That sums to 10, which is below 40, so the
        // button is disabled.
        if (totalmessagesTransfered > 0 && restoredMessageCount < totalmessagesTransfered) {
            // On KITKAT or lower the button stays enabled and no progress flag is set, so no
            // background notification is posted there.
            if (os > Build.VERSION_CODES.KITKAT) {
                nxtButton.setEnabled(false);
                isMessageRestoreInProgress = true;
                isMessagesRestoreCompleted = false;
                setHeaderByNextButtonStauts(false);
            }
        } else {
            // Reached when nothing was transferred or enough messages are already restored, so the
            // wait is over before the listener starts.
            isMessagesRestoreCompleted=true;
            setHeaderByNextButtonStauts(true);
        }
        registerRestoreStatusListeners();
        // Reacts to each restore key written while the restore is marked in progress; it drives
        // the progress display and decides when Next is enabled again.
        mprefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String icurKey) {

                mLog.d(TAG,  "Settings key changed:Key=%s", icurKey);
                // A missing "RESTORE_INPROGRESS" reads as "NO", so the listener removes itself
                // once that key says the restore is not running.
                if (icurKey.equals("RESTORE_INPROGRESS")) {
                    mLog.d(TAG,  "from shared prefs listener "+icurKey);
                    if (sharedPreferences.getString("RESTORE_INPROGRESS", "NO")
                            .equalsIgnoreCase("NO")) {
                        mLog.d(TAG,  "unregisterOnSharedPreferenceChangeListener");
                        // restore is complete un-register the listener.
                        sharedPreferences
                                .unregisterOnSharedPreferenceChangeListener(mprefListener);
                    }
                }
                // Any key written while no restore is running is ignored, including counters
                // written after "RESTORE_INPROGRESS" turns to "NO".
                if (sharedPreferences.getString("RESTORE_INPROGRESS", "NO")
                        .equalsIgnoreCase("NO")) {
                    mLog.d(TAG,  "Restore not in progress -- return ");
                    return;
                }
                // Call-log and contact counters update their own category progress against the
                // inherited totals, but only when the count is positive.
                if(icurKey.equals("RESTORE_calllogs.sync_COUNT") || icurKey.equals("RESTORE_contacts.sync_COUNT")){
                    long callLogscount = sharedPreferences.getLong(icurKey, 0);
                    int totalCount;
                    String status;
                    if(icurKey.equals("RESTORE_calllogs.sync_COUNT")){
                        totalCount = (int) (totalCallLogs);
                        status = "calllogs.sync";
                    }else {
                        totalCount = (int) (totalContacts);
                        status = "contacts.sync";
                    }
                    if ((int) callLogscount > 0) {
                        updateRestoreProgress(totalCount, (int) callLogscount, status);
                    } else
                        mLog.d(TAG,  "Restore contacts or calllog count is lessthan 1"+callLogscount);

                }
                // Rechecked on every change, though the SDK level never changes at runtime.
                if (os == Build.VERSION_CODES.JELLY_BEAN ||
                    os == Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                    os == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    jellyBean = true;
                }

                // Every SMS or MMS counter change disables Next above KITKAT; it is re-enabled
                // only when updateProgressUI or a category-end or error key marks completion.
                if (icurKey.equals("RESTORE_sms.sync_COUNT") || icurKey.equals("RESTORE_mms.sync_COUNT")) {
                    //android-L+
                    if (os > Build.VERSION_CODES.KITKAT) {
                        nxtButton.setEnabled(false);
                        setHeaderByNextButtonStauts(false);
                    }

                    smsCount = sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0);
                    totalMMS = sharedPreferences.getLong("RESTORE_mms.sync_TOTALCOUNT", 0);
                    mmsCount = sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0);
                    // A positive MMS total with a zero count is shown as all MMS done. Example: 17
                    // sent, SMS 12, MMS total 5 and count 0, so the display shows 17/17 while
                    // totalMessagesRestored is 12, and completion is not declared.
                    if(totalMMS > 0 && mmsCount == 0){
                        mmsCount = totalMMS;
                    }
                    
                    // With no messages transferred there is nothing to wait for, so Next is
                    // enabled.
                    if(totalmessagesTransfered <= 0){
                        nxtButton.setEnabled(true);
                    }

                    totalMessagesRestored = sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0)
                            + sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0);

                    updateProgressUI((int) (smsCount + mmsCount),
                            (int) totalmessagesTransfered,
                            getResources().getString(R.string.mct_client_transfer_activity_restoring_messages));
                }
                else if (jellyBean && (icurKey.equals("RESTORE_contacts.sync_COUNT") || icurKey
                        .equals("RESTORE_sms.sync_COUNT") || icurKey.equals("RESTORE_mms.sync_COUNT") || icurKey
                        .equals("RESTORE_calllogs.sync_COUNT"))) {

                    // Message keys always take the first branch, so this branch runs on Jelly Bean
                    // for the other counters. restoreDummyService is started if not running and
                    // stopped when the changed counter is a multiple of 10, such as 10 or 20; the
                    // next change starts it again.
                    if (!restoreDummyService.serviceRunning) {
                        startService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                    }
                    if (icurKey.equals("RESTORE_contacts.sync_COUNT")) {
                        if ((sharedPreferences.getLong("RESTORE_contacts.sync_COUNT", 0)) % 10 == 0) {
                            stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                        }
                    } else if (icurKey.equals("RESTORE_sms.sync_COUNT")) {
                        if ((sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0)) % 10 == 0) {
                            stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                        }
                    } else if (icurKey.equals("RESTORE_mms.sync_COUNT")) {
                        if ((sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0)) % 10 == 0) {
                            stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                        }
                    } else if (icurKey.equals("RESTORE_calllogs.sync_COUNT")) {
                        if ((sharedPreferences.getLong("RESTORE_calllogs.sync_COUNT", 0)) % 10 == 0) {
                            stopService(new Intent(ClientTransferSummaryActivity.this, restoreDummyService.class));
                        }
                    }

                }
                else if (icurKey.equals("RESTORE_CATEGORY_NAME_END") && os > Build.VERSION_CODES.KITKAT) {
                    // The unary plus makes this a plain assignment of the SMS plus MMS sum, not an
                    // addition to the previous total.
                    totalMessagesRestored = +sharedPreferences.getLong("RESTORE_sms.sync_COUNT", 0)
                            + sharedPreferences.getLong("RESTORE_mms.sync_COUNT", 0);

                    // The end of the messages category ends the wait: default messaging components
                    // are reverted, Next is enabled and the elapsed seconds are recorded.
                    if (sharedPreferences.getString("RESTORE_CATEGORY_NAME_END","")
                        .equalsIgnoreCase("messages.sync")) {
                        revertbackSMSAccounts();
                        nxtButton.setEnabled(true);
                        isMessageRestoreInProgress = false;
                        mDataCollectionWrapper.getLocalCollection().getFunctionalDuration()
                                .setPostProcessingTime((int) ((System.currentTimeMillis() - postContentTransferStartTime) / 1000));
                        isMessagesRestoreCompleted = true;
                        setHeaderByNextButtonStauts(true);
                    } else if (sharedPreferences.getString("RESTORE_CATEGORY_NAME_END","")
                            .equalsIgnoreCase("contacts.sync")) {
                        // For contacts the stored TOTALCOUNT is used as the maximum rather than
                        // the inherited contact total.
                        int totalCount = (int) (sharedPreferences.getLong("RESTORE_contacts.sync_TOTALCOUNT", 0));
                        long count = sharedPreferences.getLong("RESTORE_contacts.sync_COUNT", 0);
                        if (count > 0) {
                            updateRestoreProgress(totalCount, (int) count, "contacts.sync");
                        } else
                            mLog.d(TAG,  "Restore count is lessthan 1" + count);

                    }
                }
                else if (os > Build.VERSION_CODES.KITKAT && (icurKey.equals("RESTORE_EXCEPTION")
                        || icurKey.equals("RESTORE_ERROR"))) {

                    // An error or exception key is handled like a finished message restore, so
                    // Next is enabled again and the elapsed time is still recorded.
                    revertbackSMSAccounts();
                    nxtButton.setEnabled(true);
                    isMessageRestoreInProgress = false;
                    mDataCollectionWrapper.getLocalCollection().getFunctionalDuration()
                            .setPostProcessingTime((int) ((System.currentTimeMillis() - postContentTransferStartTime) / 1000));

                    isMessagesRestoreCompleted = true;
                    setHeaderByNextButtonStauts(true);

                }

            }

        };
        // Registered after the initial state is set, so the first change is handled against that
        // state.
        mprefs.registerOnSharedPreferenceChangeListener(mprefListener);
        try {
            // Blocks the main thread for 100 ms; an interrupt is only printed.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void signalSourceOTG() {
        // Outside OTG mode nothing is signalled.
        if (isOTGModeActive()) {
            final OTGManager otgManager = OTGManager.getInstance(getApplicationContext(), mLog, null);
            otgManager.signalTransferEnded();
        }
    }

    /**
     * The title is the same whatever the argument; it only decides, with the static completion
     * flag, whether the iMessages reminder is shown.
     */
    private void setHeaderByNextButtonStauts(boolean enable) {
        setActionBarTitle(getResources().getBoolean(R.bool.mct_customize_summary_header) ? R.string.mct_summary_title_restoring_data : R.string.mct_title_summary);
        hideBackNavigationButton();

        if (enable && isMessagesRestoreCompleted) {
            showiMessagesReminder();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records a visit to the summary screen each time it comes to the foreground.
        visitScreen("TransferSummaryView");
        try {
            if (getResources().getBoolean(R.bool.mct_isAppInBackgrount_notification_enabled)) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Same ID that showAppInBackgroundNotification posts, so returning to the screen
                // removes that notification.
                notificationManager.cancel(12345);
                mLog.d(TAG, "onResume() : isMessageRestoreCompleted : " + totalMessagesRestored + " : "
                        + totalmessagesTransfered + " : " + isMessagesRestoreCompleted);

                // Uses the inherited mNextButton; a completion reached while the screen was hidden
                // enables it and clears the in-progress flag.
                if (isMessagesRestoreCompleted && (mNextButton != null)) {
                    mNextButton.setEnabled(true);
                    mNextButton.invalidate();
                    isMessageRestoreInProgress = false;

                }
                // Any exception in this block is caught and ignored.
                isNotificationDisplayed = false;
            }
        }catch (Exception e){
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posted while a message restore is pending; because the ID is fixed, posting again in
        // onStop replaces the same notification.
        if (isMessageRestoreInProgress && getResources().getBoolean(R.bool.mct_isAppInBackgrount_notification_enabled)) {
            isNotificationDisplayed = true;
            showAppInBackgroundNotification();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Not posted when the activity is finishing, since the user is leaving the screen on
        // purpose.
        if (!isFinishing() && isMessageRestoreInProgress && getResources().getBoolean(R.bool.mct_isAppInBackgrount_notification_enabled)) {
            isNotificationDisplayed = true;
            showAppInBackgroundNotification();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setControls() {
        super.setControls();
        // Runs after the base controls are set up.
        adjustSummaryCapture();
    }

    /**
     * Returns the layout id which will be displayed
     *
     * @return int the content view layout id
     */
    @Override
    protected int getContentViewId() {
        return R.layout.content_transfer_client_summary;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn) {
            if (mprefs != null) {
                // Read at tap time so a reason written during the restore is used.
                transferStopReason = mprefs.getInt(
                        "TRANSFER_STOP_REASON", 0);
            }
            // for standalone client, perform any end-of-transfer actions.

            boolean standAlone = getResources().getBoolean(R.bool.mct_standalone);
            boolean isOTGModeActive = isOTGModeActive();

            // Only a standalone client outside OTG mode, with user-initiated exit enabled,
            // notifies the service; the remote call runs on a new thread.
            if (standAlone && !isOTGModeActive
                    && getResources().getBoolean(R.bool.mct_user_initiated_exit_source)) {
                Thread runIt = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (mServiceInterface != null) {
                            try {
                                // Stop reason 225 skips userFinished, but mobile data handling
                                // still runs.
                                if (transferStopReason != 225) {
                                    mServiceInterface.userFinished();
                                }
                            } catch (RemoteException e) {
                                mLog.e(TAG, "Error mServiceInterface.userFinished()", e);
                            }
                        }
                        setAutoConnectionHandlerMobileData(mAutoConnectionHandler, true, false);
                    }
                });
                runIt.start();
            }
            // Reasons 201 and 211 go straight to feedback; any other value tries the offering
            // first.
            if (transferStopReason == 201 || transferStopReason == 211) {
                launchAppFeedbackActivity();
            } else {
                launchOfferingActivity();
            }
        }
    }

    private void launchOfferingActivity() {
        // Feedback opens only when doMdoOffering returns false.
        if (!doMdoOffering()) {
            launchAppFeedbackActivity();
        }
    }

    @Override
    protected void launchAppFeedbackActivity() {
        super.launchAppFeedbackActivity();

        InAppFeedbackAsyncTask feedbackAsyncTask =
                new InAppFeedbackAsyncTask(mLog, getApplicationContext(),
                        mPreferencesEndPoint, 0);
        // The task is marked as launched from the notification only when adapter is null and this
        // instance came from the notification.
        feedbackAsyncTask.setIsLaunchedFromNotification(adapter == null && isLaunchedFromNotification);
        feedbackAsyncTask.execute(mMobileContentTransfer);
    }

    private void revertbackSMSAccounts() {
        // Component disabling applies only above KITKAT, the same levels on which Next is held
        // disabled.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mDefaultMessagingAppUtils.disableMessagingComponents();
        }
    }

    /**
     * Shows "msgType" followed by "current/max" on a new line and forwards the numbers to
     * updateRestoreProgress as "messages.sync". Example: (0, 40) sets the bar maximum to 40 and
     * leaves progress unchanged.
     */
    private void updateProgressUI(final int currentProgress, final int maxProgress, final String msgType) {
                // to display the progress details in format
                // (currentProgress/maxProgress), append the details along with
                // the progress message and update it in the ui
                final String progressDetails = String.format("%d/%d",
                        currentProgress, maxProgress);
                final String message = String.format("%s %s ",
                        msgType,
                        "\n" + progressDetails);
                mProgressMessageTextView.setText(message);
                updateRestoreProgress(maxProgress, currentProgress, "messages.sync");
                if (maxProgress > 0) {

                    mOverAllProgressBar.setMax(maxProgress);
                }
                if (currentProgress > 0) {
                    mOverAllProgressBar.setProgress(currentProgress);
                }

                // Both checks must hold: the displayed count equals the maximum and the raw
                // restored sum has reached the transferred total.
                if(currentProgress == maxProgress && totalMessagesRestored >= totalmessagesTransfered) {
                    isMessagesRestoreCompleted=true;
                    mLog.d(TAG,
                            "isMessagesRestoreCompleted"+" : "+totalMessagesRestored+" : "+totalmessagesTransfered+" : "+ isMessagesRestoreCompleted);
                    mProgressMessageTextView.setText(R.string.mct_client_client_transferring_data_completed);

                    // On KITKAT or lower only the text and flag change, because the button was
                    // never disabled there.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        nxtButton.setEnabled(true);
                        isMessageRestoreInProgress = false;
                        mDataCollectionWrapper.getLocalCollection().getFunctionalDuration()
                                .setPostProcessingTime((int)((System.currentTimeMillis() - postContentTransferStartTime)/1000));
                        setHeaderByNextButtonStauts(true);
                    }
                }
    }

    private void clearNotifications (Context context) {
        try{
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // For apps targeting Android O the whole notification channel is deleted; otherwise
            // only notification 12345 is cancelled. Failures are only logged.
            if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, context)) {
                notificationManager.deleteNotificationChannel(context.getString(com.minonia.mct.sdk.R.string.mct_appinforeground_notification_android_O_Channel));
            } else {
                notificationManager.cancel(12345);
            }
        }catch (Exception e){
            mLog.d(TAG, "Exception while removing notifications" + e);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before the base teardown so the background notification does not outlive the
        // activity.
        clearNotifications(this);
        super.onDestroy();
    }

    /**
     * Posts notification 12345 that reopens this activity, and records the time the app went to
     * the background.
     */
    public void showAppInBackgroundNotification() {
        try {
            int pendingIntentId = 0;

            Context context = getApplicationContext();
            final Bundle b = new Bundle();
            // onCreate only checks that this key is present, not its value.
            b.putInt("app_in_background_notification", 12345);
            Intent i = new Intent(this, ClientTransferSummaryActivity.class);
            // NEW_TASK is needed because the intent is fired from a notification outside any
            // activity task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            //Add the extra parameter to the Intent Object
            i.putExtras(b);
            String id = context.getString(R.string.mct_appinforeground_notification_android_O_Channel);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A time-based request code makes each PendingIntent distinct; the cast to int keeps
            // only the low 32 bits.
            pendingIntentId = (int)System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    pendingIntentId,
                    i,
                    PendingIntent.FLAG_IMMUTABLE);

            //If app is target at Android O, create a channel to deliver notifications
            if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, this)) {
                // Creating a channel whose ID already exists does not duplicate it, so this runs
                // on every post.
                NotificationChannel restoreProgressChannel = new NotificationChannel(id,
                        context.getString(R.string.mct_restore_progress_notification_title_snt), NotificationManager.IMPORTANCE_HIGH);
                restoreProgressChannel
                        .setDescription(context.getString(R.string.mct_restore_notification_android_O_Channel));
                mNotificationManager.createNotificationChannel(restoreProgressChannel);
            }
            String title = getResources().getString(R.string.mct_app_in_bg_message);

            //Add the Large icon
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id)
                    .setContentTitle(getResources().getString(R.string.application_label))
                    .setContentText(title)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setChannelId(id);
            // Maximum priority applies on levels without channels; on Android O and later the
            // channel importance governs.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setLargeIcon(icon);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            Notification notification = builder.build();
            // The fixed ID 12345 is the one onResume and clearNotifications cancel.
            mNotificationManager.notify(12345, notification);
            mLog.d(TAG, "isNotificationDisplayed = " + isNotificationDisplayed);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            setAdditionalValues("app_sent_to_bg",date);
        } catch (Exception ex) {
            // Any failure while building or posting is logged and printed, never thrown.
            mLog.d(TAG, "Exception in Notification : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected Object getTag() {
        // Fixed tag returned for this screen.
        return "MCT_TransferSummary";
    }
}
