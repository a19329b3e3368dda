package com.bridato.syncdrive.android.ui.gui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.mtp.MtpDevice;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionRequest;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.IDataCollectorConstants;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPoliciesWebViewActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.util.ActivityHelper;
import com.bridato.syncdrive.android.ui.p2p.utils.BatteryLevelManager;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;
import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.android.ui.launcher.StatusObserver;
import com.minonia.mct.android.ui.launcher.StatusUpdateReceiver;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.MtpClient;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Errors;
import com.minonia.p2p.containers.datacollector.Marketing;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.p2p.utilities.WireStatistic;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONObject;

public abstract class ContentTransferBaseActivity extends MobileDeviceOffersBaseActivity implements Constants,
        ErrorListener, IDataCollectorConstants, StatusObserver, MtpClient.Listener {
    /**
     * Fixed log tag for messages that are not keyed by the subclass's getTag() value.
     */
    protected static final String TAG = "ContentTransferBaseActivity";
    public static final String UNKNOWN_SSID = "<unknown ssid>";
    /**
     * Example: a link speed of 72 gives a cap of 72 * 8 = 576 in setInitialBandwidth.
     */
    private static final int MAGIC_COEFF = 8; // for conversion from link speed to data transfer rate
    private static final String RDC_TAG = "setRemoteDataCollection";
    /**
     * These timers are static, so a start time recorded while one instance observes events is
     * still there when another instance receives the closing event in statusUpdate.
     */
    private static long lContentScanningStart = 0;
    private static long lSelectionStartTime = 0;
    private static long lPairingStartTime = 0;
    /**
     * Static selection flags, so a value set on one screen is visible from any later instance of a
     * subclass.
     */
    protected static boolean mIsMessagesSelected = false;
    protected static boolean mIsCallLogsSelected = false;
    protected static boolean mIsContactsSelected = false;
    /**
     * One statistic shared by all instances. setInitialBandwidth seeds it with a speed cap, and
     * testBandWidth adds ping samples to it from a worker thread.
     */
    protected static WireStatistic mWireStatistic = new WireStatistic();
    protected static long initial_ETA = 0;
    protected static boolean useInitialETAasBase = false;
    /**
     * ping() overwrites this from the service after each successful test ping and then copies it
     * into the NP values. After a failed ping the previous value is copied instead.
     */
    protected static boolean bHTTPSused = false;
    /**
     * Set from resources only in onCreate(Bundle, boolean). While this is false, isOTGModeActive
     * and isIosOTGModeActive both return false, whatever connectToService found.
     */
    protected static boolean bOTGFeatureEnabled = false;
    protected static boolean bIosOTGFeatureEnabled = false;
    protected static boolean bIosTransfer = false;
    protected static boolean isMarketingTileInfoSent = false;
    /**
     * Peer information that downloadSourceInfo's worker thread writes. setInitialBandwidth and the
     * Android branch of isMctSelectionDisplayable read it, and because it is static, later screens
     * see the same peer.
     */
    protected static SourceInfo mSourceInfo = null;
    /**
     * Access point that reconnecttBlackListedNetwork passes to the auto-connection handler. It is
     * set from outside through setBlackListAPToReconnect.
     */
    private static AccessPoint mBlacklistAPToReconnect = null;
    /**
     * Request code sent with the location settings screen so that onActivityResult can recognise
     * when that screen returns.
     */
    public static final int REQUEST_CODE_ENABLE_LOCATION_SERVICES = 8;

    public static void setBlackListAPToReconnect(AccessPoint ap) {
        mBlacklistAPToReconnect = ap;
    }

    /**
     * Text of the progress message that should currently be on screen, or null. It is static, so
     * whichever activity resumes next re-creates the dialog with this text in
     * resumeProgressDialog.
     */
    protected static String showingDialog = null;
    private CharSequence link1;
    /**
     * Non-null only while a progress dialog exists. pauseProgressDialog sets it back to null, but
     * progressDialogView stays assigned.
     */
    protected ProgressDialog mProgressDialog;
    /**
     * Dialog created by showSwitchToPreferredNetwork, kept so subclasses can reach it after it is
     * shown.
     */
    protected CustomAlertDialog mCustomAlertDialog;
    /**
     * Filled by updateTransferDataCollection from the completed-file counts of the contacts,
     * call-log and message categories.
     */
    protected long totalContacts;
    protected long totalCallLogs;
    protected long totalMessagesTransferred;
    /**
     * These collaborators come from javax.inject field injection. onCreate reads
     * mPreferencesEndPoint right after super.onCreate, so injection must already have happened by
     * then.
     */
    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;
    @Inject
    protected AutoConnectionHandler mAutoConnectionHandler;
    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    protected RoutersList mRoutersList;
    @Inject
    protected WifiManager mWifiManager;
    @Inject
    protected WifiStatusProvider mWifiStatusProvider;
    @Inject
    protected MobileContentTransfer mMobileContentTransfer;
    @Inject
    protected UncaughtExceptionHelper mUncaughtExceptionHelper;
    @Inject
    protected TelephonyState mTelephonyState;
    @Inject
    protected NetworkValidator mNetworkValidator;
    @Inject
    protected MobileContentTransferUtils mMobileContentTransferUtils;
    @Inject
    protected ConnectivityManager mConnectivityManager;
    @Inject
    protected TelephonyManager mTelephonyManager;
    @Inject
    protected SyncDrive mSyncDrive;
    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;
    @Inject
    protected DialogFactory mDialogFactory;

    //For showing the current progress of filegroup
    private int currentProgress = 0;
    private int overallProgress = 0;
    /**
     * One-shot flag: refreshProgressDialog resets it to false after each refresh, so the two
     * progress bars appear only for the refresh right after setCurrentAndOverallProgress.
     */
    private boolean isShowProgressBar=false;
    /**
     * Shows the camera-permission explanation after a denial in onRequestPermissionsResult.
     */
    @Inject PermissionsDenyDialog permissionsDenyDialog;

    /**
     * Stores values for the next refreshProgressDialog. Because the flag is cleared after that
     * refresh, call this before every update that should show the bars. For example, (true, 40,
     * 75) followed by updateOrShowProgressDialog makes the next dialog show 40 and 75.
     */
    public void setCurrentAndOverallProgress(final boolean isShowProgressBar, final int currentProgress,
                                             final int overallProgress) {
        this.isShowProgressBar=isShowProgressBar;
        this.currentProgress = currentProgress;
        this.overallProgress = overallProgress;
    }

    /**
     * Writes the message and, if requested, the current and overall percentages into the inflated
     * custom layout. It works on progressDialogView only, so it changes nothing until
     * showProgressDialog has inflated that view.
     */
    private void refreshProgressDialog(String progressMessage) {
        // When no view has been inflated yet, nothing is drawn, but the progress flag is still
        // reset at the end.
        if (progressDialogView != null) {
            // Views are found by resource name through getIdentifier. The custom_progress_dialog
            // layout must therefore keep the ids mainProgressBar, progressDialogMessage,
            // currentTextView, currentProgressBar, overallTextView and overallProgressBar; if one
            // is missing, the lookup returns null and the calls on it throw.
            final ProgressBar progressBar = (ProgressBar) progressDialogView.findViewById(getResources()
                    .getIdentifier("mainProgressBar", "id", getPackageName()));
            // Tints the indeterminate spinner with the client theme colour by multiplying its
            // drawable. It is then made visible by default and hidden again below when the bars
            // are shown.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.mct_client_theme_color), PorterDuff.Mode.MULTIPLY);
            progressBar.setVisibility(View.VISIBLE);
            TextView progressDialogMessage = (TextView) progressDialogView.findViewById(getResources().
                    getIdentifier("progressDialogMessage", "id", getPackageName()));
            progressDialogMessage.setText(progressMessage);
            progressDialogMessage.setTextColor(getResources().getColor(R.color.alert_dialog_black));
            TextView currentTextView = (TextView) progressDialogView.findViewById(getResources().
                    getIdentifier("currentTextView", "id", getPackageName()));
            ProgressBar currentProgressBar = (ProgressBar) progressDialogView.findViewById(getResources().getIdentifier(
                    "currentProgressBar", "id", getPackageName()));
            TextView overallTextView = (TextView) progressDialogView.findViewById(getResources().getIdentifier(
                    "overallTextView", "id", getPackageName()));
            ProgressBar overallProgressBar = (ProgressBar) progressDialogView.findViewById(getResources().getIdentifier
                    ("overallProgressBar", "id", getPackageName()));

            // The two labels and the two bars always share one visibility: GONE removes them from
            // the layout when only the spinner and text are wanted.
            int visibility=isShowProgressBar ? View.VISIBLE :View.GONE;
            currentTextView.setVisibility(visibility);
            overallTextView.setVisibility(visibility);
            currentProgressBar.setVisibility(visibility);
            overallProgressBar.setVisibility(visibility);

            // In bar mode the spinner is hidden and both percentages go into the string templates
            // and bars. For example, currentProgress 40 and overallProgress 75 set the bars to 40
            // and 75.
            if (isShowProgressBar) {
                progressBar.setVisibility(View.GONE);
                currentTextView.setText(String.format(getString(R.string.mct_current_progress), String.valueOf(currentProgress)));
                overallTextView.setText(String.format(getString(R.string.mct_overall_progress), String.valueOf(overallProgress)));
                currentProgressBar.setProgress(currentProgress);
                overallProgressBar.setProgress(overallProgress);
            }
            progressDialogView.invalidate();
        }
        // Resets the flag even when there was no view, so stale bar values are not shown by a
        // later refresh.
        isShowProgressBar=false;
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public void updateOrShowProgressDialog(int messageId) {
        String message = getString(messageId);
        updateOrShowProgressDialog(message);
    }

    /**
     * Reuses the dialog that is showing when both the dialog and its view exist, and only changes
     * its content. Otherwise it builds a new dialog. In both cases the text is remembered for
     * resumeProgressDialog.
     */
    public void updateOrShowProgressDialog(String message) {
        if (mProgressDialog != null && progressDialogView != null) {
            if (progressDialogView != null) refreshProgressDialog(message);
            showingDialog = message;
        } else {
            showProgressDialog(message);
            showingDialog = message;
        }
    }

    /**
     * Resolves the string resource and shows a fresh dialog, replacing any dialog already on
     * screen.
     */
    public void showProgressDialog(int messageId) {
        String message = getString(messageId);
        if (message != null) {
            showProgressDialog(message);
        }
    }

    /**
     * Always replaces the current dialog. dismissProgressDialog runs first, so two progress
     * dialogs are never stacked. Then a fresh non-cancelable dialog is created with the custom
     * layout, and the message is recorded for resume.
     */
    public void showProgressDialog(String progressMessage) {
        dismissProgressDialog();
        // Returning here leaves showingDialog null, because dismissProgressDialog cleared it, so a
        // finishing activity does not leave a message to be resumed.
        if (isFinishing()) return;
        // ProgressDialog.show creates and shows an indeterminate, non-cancelable dialog with no
        // title or message. Its content is then replaced by the inflated custom layout.
        mProgressDialog = ProgressDialog.show(this, null, null, true, false);
        progressDialogView = getLayoutInflater().inflate(R.layout.custom_progress_dialog, null);
        // The view is filled before it is attached as content, so the first frame already shows
        // the message.
        refreshProgressDialog(progressMessage);
        mProgressDialog.setContentView(progressDialogView);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        showingDialog = progressMessage;
    }

    /**
     * Forgets the pending message without touching any dialog, so resumeProgressDialog will not
     * bring one back.
     */
    protected void dialogDismissedHack() {
        showingDialog = null;
    }

    /**
     * Unlike pauseProgressDialog, this also clears the remembered message, so the dialog stays
     * gone after the next onResume.
     */
    public void dismissProgressDialog() {
        pauseProgressDialog();
        showingDialog = null;
    }

    /**
     * Removes the dialog but keeps showingDialog. onStop calls this, so onResume can re-create the
     * same message.
     */
    public void pauseProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Called from onResume. If a message is remembered, it builds a fresh dialog for it in this
     * activity. The dialog object from before a pause is null by then, so the else branch usually
     * runs and shows it anew.
     */
    public void resumeProgressDialog() {
        if (showingDialog != null) {
            String showThis = showingDialog;
            // Cleared before the calls below, which set showingDialog again themselves. The local
            // copy keeps the text safe while that happens.
            showingDialog = null;
            if (mProgressDialog != null && progressDialogView != null) {
                dismissProgressDialog();
                showProgressDialog(showThis);
            } else {
                updateOrShowProgressDialog(showThis);
            }
        }
    }

    /**
     * Changes the message of an existing dialog and remembers it for resume. Without a dialog it
     * does nothing, so it does not open one.
     */
    public void setProgressMessage(int messageId) {
        if (mProgressDialog != null) {
            String message = getString(messageId);
            if (message != null) {
                mProgressDialog.setMessage(message);
                showingDialog = message;
            }
        }
    }

    /**
     * String variant of the method above. A null message or a missing dialog leaves everything
     * unchanged.
     */
    public void setProgressMessage(String message) {
        if (mProgressDialog != null && message != null) {
            mProgressDialog.setMessage(message);
            showingDialog = message;
        }
    }

    /**
     * Launches the given activity class and finishes this one, so the caller does not stay on the
     * back stack.
     */
    protected void startActivity(Class classObj) {
        mLog.d("ActivityTracer", "Starting activity %s from %s", classObj.toString(), toString());
        startActivity(getIntentFor(classObj));
        finish();
    }

    /**
     * Overridable hook that startActivity(Class) uses to build its intent.
     */
    protected Intent getIntentFor(Class classObj) {
        return new Intent(this, classObj);
    }

    /**
     * Ends any OTG transfer, marks the app as exiting, runs SyncDrive.exit, and then relaunches
     * the launcher activity in a cleared task. restartAppFromMainActivity ends the process, so
     * code after a call to this method in a caller does not run.
     */
    protected void doRestartApp() {
        mLog.d(getTag().toString(), "ActivityTracer : doRestartApp()");
        if (isOTGModeActive()) {
            // notify OTG that the transfer ended
            OTGManager.getInstance().signalTransferEnded();
        }
        finishAllActivities();
        SyncDrive.exit(this);
        restartAppFromMainActivity();
    }

    /**
     * Same shutdown as doRestartApp but without the relaunch. The process keeps running until
     * SyncDrive.exit and the finished activities take effect.
     */
    protected void doExitApp() {
        mLog.d(getTag().toString(), "ActivityTracer : doExitApp()");
        if (isOTGModeActive()) {
            // notify OTG that the transfer ended
            OTGManager.getInstance().signalTransferEnded();
        }
        finishAllActivities();
        SyncDrive.exit(this);
    }

    /**
     * Returns an empty string when Wi-Fi is not connected, so callers can compare or strip it
     * without a null check.
     */
    protected String getConnectedSSid() {
        return mWifiStatusProvider.isWifiConnected() ? mWifiStatusProvider.getSSID() : "";
    }

    /**
     * If the device is still on the network it used before the transfer (compared with
     * WifiDirectUtils.sameSSID), nothing changes. Otherwise white-listed networks are forgotten,
     * the stored access point is reconnected, and WifiDirectUtils switches networks using the
     * known routers list.
     */
    protected void restoreWiFiConfig(Activity checkActivity) {
        boolean wasUsingPreconnectedWiFi = WifiDirectUtils.sameSSID(WifiDirectUtils.getPrevSSID(), getConnectedSSid());
        mLog.d(TAG, "restoreWiFiConfig: wasUsingPreconnectedWiFi=%b", wasUsingPreconnectedWiFi);
        if (!wasUsingPreconnectedWiFi) {
            forgetWhiteListedNetworks();
            reconnecttBlackListedNetwork();
            WifiDirectUtils.switchWifiNetWork(checkActivity, mLog, mRoutersList);
        }
    }

    /**
     * Forwards to the transfer client. When the client is null, this is skipped without a log
     * line.
     */
    protected void forgetWhiteListedNetworks() {
        if (mMobileContentTransfer != null) {
            mLog.d(getTag().toString(), "forgetCurrentWiFiNetworkIfWhiteListed() is called!");
            mMobileContentTransfer.forgetCurrentWiFiNetworkIfWhiteListed();
        }
    }

    /**
     * Passes the access point stored through setBlackListAPToReconnect to the auto-connection
     * handler.
     */
    protected void reconnecttBlackListedNetwork() {
        if (mAutoConnectionHandler != null && mBlacklistAPToReconnect != null) {
            mLog.d(getTag().toString(), "reconnecttBlackListedNetwork() is called!");
        }
        mAutoConnectionHandler.connectToAccessPoint(mBlacklistAPToReconnect);
    }

    /**
     * Records the page visit and re-shows a progress dialog that was hidden when the activity
     * stopped.
     */
    @Override
    protected void onResume() {
        mLog.d(getTag().toString(), "%s.onResume", getClass().getName());
        super.onResume();
        // Records a page visit under getTag().toString(), so getTag() must not return null.
        // onPause records the matching leave.
        mDataCollectionWrapper.getLocalCollection().getPages().visit(getTag().toString());
        logDataCollection();
        // Re-creates a progress message that onStop's pauseProgressDialog hid, or one that another
        // activity set through the static showingDialog.
        resumeProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDataCollectionWrapper.getLocalCollection().getPages().leave(getTag().toString());
        logDataCollection();
    }

    /**
     * Empty hook run after every page visit and leave. Subclasses override it to log their own
     * data-collection state.
     */
    protected void logDataCollection() {
    }

    /**
     * Request code that connects isCameraPermissionAvailable's request to the branch in
     * onRequestPermissionsResult.
     */
    protected final int REQUEST_CAMERA_PERMISSION = 112;
    /**
     * Remote interface of the transfer service, copied from MctLauncherWrapper in
     * connectToService. Many methods check it for null, because it is missing when the service is
     * not bound.
     */
    protected TransferServiceRemoteInterface mServiceInterface = null;
    private ServiceConnection mServiceConnection = null;

    private boolean mIsConnecting = false;
    protected MctLauncherWrapper theLauncher = null;
    /**
     * Inflated custom progress layout. It is replaced in showProgressDialog and is not cleared
     * when the dialog is dismissed.
     */
    View progressDialogView;
    /**
     * Set when the user chooses remind-me in the try-later dialog, just before the session data is
     * uploaded and the app exits.
     */
    protected boolean isTryLaterSelected = false;
    private boolean isOTGModeActive = false;
    private boolean isIosOTGModeActive = false;
    public boolean isRemindMeSelected = false;
    /**
     * Comma-terminated list of settings keys built by logSettingsDataCollection.
     * updateTransferDataCollection stores it under "settings".
     */
    protected StringBuffer settingsDCLog = new StringBuffer();
    /**
     * Default ping size list of a single 102,400-byte test. setInitialBandwidth returns its own
     * list instead.
     */
    protected int[] pings = new int[]{102400};

    /**
     * Wires the table-of-contents, terms, privacy, legal-notice and CCPA links in the current
     * layout. Each link is colored and opens the matching policy screen. The privacy, legal and
     * CCPA links appear only when their boolean resources are true.
     */
    protected void setupPolicies() {
        // One bundle is shared by the terms, legal and CCPA listeners. Each click overwrites
        // "PolicyInfo" before launching, so the last link tapped decides what the bundle carries.
        final Bundle policyBundle = new Bundle();
        final int title_color = getResources().getColor(R.color.textview_link_text_color);
        TextView toc = (TextView) findViewById(R.id.tocLink);
        toc.setTextColor(title_color);
        toc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.launchReorderToFront(ContentTransferBaseActivity.this, MctAboutActivity.class);
            }
        });
        TextView termsTextView = (TextView) findViewById(R.id.terms);
        termsTextView.setTextColor(title_color);
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overwrites the shared key before each launch, so a bundle last used for another
                // policy does not leak into this one.
                policyBundle.putString("PolicyInfo", "Terms");
                ActivityHelper.launchReorderToFront(ContentTransferBaseActivity.this, MctPoliciesWebViewActivity.class,
                        policyBundle);
            }
        });
        // The privacy link builds its own bundle, so it does not depend on what the shared bundle
        // last held.
        if (getResources().getBoolean(R.bool.mct_privacy)) {
            TextView terms = (TextView) findViewById(R.id.privacy);
            terms.setVisibility(View.VISIBLE);
            terms.setTextColor(title_color);
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("PolicyInfo", "Privacy");
                    ActivityHelper.launchReorderToFront(ContentTransferBaseActivity.this, MctPoliciesWebViewActivity.class,
                            mBundle);
                }
            });
        }
        // Legal Notice
        if (getResources().getBoolean(R.bool.is_leagal_notice_available)) {
            // The "and" separator is shown only together with the legal-notice link and only when
            // its own resource also allows it.
            if (getResources().getBoolean(R.bool.is_and_separator_needed)) {
                findViewById(R.id.andSeparator).setVisibility(View.VISIBLE);
            }
            TextView termsTextView2 = (TextView) findViewById(R.id.legal);
            termsTextView2.setVisibility(View.VISIBLE);
            termsTextView2.setTextColor(title_color);
            termsTextView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    policyBundle.putString("PolicyInfo", "LegalNotice");
                    ActivityHelper.launchReorderToFront(ContentTransferBaseActivity.this, MctPoliciesWebViewActivity.class,
                            policyBundle);
                }
            });
        }
        if (getResources().getBoolean(R.bool.is_ccpa_notice_available)) {
            TextView termsTextView2 = (TextView) findViewById(R.id.toCcpa);
            termsTextView2.setVisibility(View.VISIBLE);
            termsTextView2.setTextColor(title_color);
            termsTextView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The CCPA page needs a network. With no network that has internet, an offline
                    // dialog appears instead, and nothing is launched. A null status provider
                    // skips the check.
                    if(mWifiStatusProvider!=null && !mWifiStatusProvider.isAnyNetworkWithInternetAvailable()){
                        showNoWiFiConnection(R.string.Mct_offline_title,R.string.Mct_offline_body,MctUtils.getAppsLabel(getApplicationContext()));
                    } else {
                        policyBundle.putString("PolicyInfo", "Ccpa");
                        ActivityHelper.launchReorderToFront(ContentTransferBaseActivity.this, MctPoliciesWebViewActivity.class,
                                policyBundle);
                    }
                }
            });
        }
    }

    /**
     * Returns true when the camera permission is already granted. Otherwise it starts the system
     * request and returns false; the outcome arrives later in onRequestPermissionsResult, which
     * starts pairing when the permission is granted.
     */
    protected boolean isCameraPermissionAvailable() {
        mLog.d(TAG, "Checking Camera Permission");
        boolean showDialog = !mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_CAMERA);
        if (showDialog) {
            mLog.d(TAG, "Camera Permission - Not Available : Request for permission");
            mPermissionManager.requestPermission(this, new PermissionRequest.Builder(REQUEST_CAMERA_PERMISSION).
                    addPermissions(Manifest.permission.CAMERA).build());
            return false;
        } else {
            mLog.d(TAG, "Camera Permission : Available");
            return true;
        }
    }

    /**
     * The permission manager sees every result first. Only the camera request code is then handled
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Checks the first camera permission directly rather than reading grantResults, so the
            // decision follows the permission's current state.
            if (checkSelfPermission(PermissionConstant.PERMISSIONS_CAMERA[0]) == PackageManager.PERMISSION_DENIED) {
                // After a denial, a false rationale result is treated as "do not ask again" and
                // the deny dialog is told so with true. A plain denial passes false.
                if (!shouldShowRequestPermissionRationale(PermissionConstant.PERMISSIONS_CAMERA[0])) {
                    mLog.d(TAG, "Camera Permission : Deny - Do not ask again");
                    permissionsDenyDialog.showCameraPermissionsDialog(this, true);
                } else {
                    mLog.d(TAG, "Camera Permission : Deny");
                    permissionsDenyDialog.showCameraPermissionsDialog(this, false);
                }
            } else {
                mLog.d(TAG, "Camera Permission - Allow");
                // Once the camera permission is granted, pairing continues through the subclass
                // hook.
                initPairingProcess();
            }
        }
    }

    /**
     * Empty hook that subclasses override to start QR or other pairing once the camera permission
     * is available.
     */
    protected void initPairingProcess() {
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onServiceConnected() {
    }

    /**
     * Tag used for logs, page-visit records and getListenerTag. It is always followed by
     * toString(), so implementations must not return null.
     */
    protected abstract Object getTag();

    /**
     * Returns false to the base class's connectivity-warning query for every screen built on this
     * class.
     */
    @Override
    protected boolean getAllowConnectivityWarnings() {
        return false;
    }

    /**
     * Reports to the base class that the current screen is part of the transfer flow.
     */
    @Override
    protected boolean getInMctActivity() {
        return true;
    }

    /**
     * Accepts every application state, so the base class check does not block these screens.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        return true;
    }

    /**
     * Prepares the launcher and preferences, starts listening for status updates, sets up the
     * centred custom title and connects to the service. It then removes any feedback values left
     * in the preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure we have MctLauncher loaded and ready
        theLauncher = MctLauncherWrapper.getInstance(getApplicationContext());
        // Hands the injected preferences endpoint to the static Utilities helpers before anything
        // below can use them.
        Utilities.setPreferencesEndPoint(mPreferencesEndPoint);

        // Registration happens before connectToService. If connectToService restarts the app, the
        // receiver has already been registered, and onDestroy is where it gets removed.
        registerForStatUpdate();
        mctStartReceiver();

        // First configuration of the action bar; the block below rewrites most of it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The second block wins: setDisplayOptions replaces the whole flag set, so only the
        // custom-view flag remains and the home-as-up choice made above is cleared.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
            // After this the layout must contain centred_title, which setActionBarTitle looks for
            // in the window.
            getSupportActionBar().setDisplayOptions(16); // display custom view
            getSupportActionBar().setCustomView(R.layout.center_aligned_custom_title);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            setActionBarTitle(R.string.application_label);
        }

        // May restart the whole app when the service interface is missing, so it runs after the
        // receivers are set up and before the feedback cleanup.
        connectToService();

        // Clear any feedback state left in the preferences
        if (mPreferencesEndPoint.getIntPreference("FEEDBACK_TYPE") != 0) {
            // The feedback type is removed only when a non-zero value is stored.
            mPreferencesEndPoint.removePreference("FEEDBACK_TYPE");
        }

        // The feedback bundle name is removed only when a value is stored.
        if (mPreferencesEndPoint.getStringPreference("FEEDBACK_BUNDLE_NAME") != null) {
            mPreferencesEndPoint.removePreference("FEEDBACK_BUNDLE_NAME");
        }
    }

    /**
     * Alternative start-up path for subclasses that track whether they are the first screen. It
     * calls the parent onCreate directly, so the action-bar setup and feedback cleanup of
     * onCreate(Bundle) do not run here.
     */
    protected void onCreate(Bundle savedInstanceState, boolean isFirst) {
        super.onCreate(savedInstanceState);
        mLog.d(getTag().toString(), "%s.onCreate(...,first=%b)", getClass().getName(), isFirst);
        // Make sure we have MctLauncher loaded and ready
        theLauncher = MctLauncherWrapper.getInstance(getApplicationContext());
        // This is the only place in this class that reads the OTG feature flags. Screens created
        // only through onCreate(Bundle) see whatever an earlier screen stored in the static
        // fields.
        bOTGFeatureEnabled = getResources().getBoolean(R.bool.otg_feature_enable);
        bIosOTGFeatureEnabled = getResources().getBoolean(R.bool.ios_otg_feature_enable);
        // Only the first activity sets the STARTING state and sends the start event. Later ones set
        // RUNNING, but only if the app has not exited.
        if (isFirst) {
            mApiConfigManager.setApplicationState(ApplicationState.STARTING);
            MctUpdateBroadcast.broadcastUpdate(this, MctUpdateBroadcast.MCT_EVENT_ID_START, null, null, null);
        }

        // After an exit has been flagged, the activity does not register receivers or connect to
        // the service. onDestroy still tries to unregister, and that step is guarded by a null
        // check.
        if (getExited()) {
            return;
        }

        // Later screens mark the app RUNNING, but only after the exit check above, so an exiting
        // app is not moved back to RUNNING.
        if (!isFirst) {
            mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
        }

        registerForStatUpdate();
        mctStartReceiver();
        connectToService();
    }

    /**
     * Copies the transfer client, service connection and service interface from the
     * MctLauncherWrapper statics instead of binding here. It then works out again whether an OTG
     * cable session is active for this screen.
     */
    protected void connectToService() {
        mLog.d(getTag().toString(), "connectToService() : class " + getLocalClassName());
        mMobileContentTransfer = MctLauncherWrapper.get_mMobileContentTransfer();
        mServiceConnection = MctLauncherWrapper.get_mServiceConnection();
        mServiceInterface = MctLauncherWrapper.get_mServiceInterface();

        // A missing interface means the process was started again without the service. Every
        // screen except the startup one restarts the app, and that restart ends the process.
        if (mServiceInterface == null && !(this instanceof MctStartupActivity)) {
            mLog.d(getTag().toString(), "ActivityTracer : RESTART after process was terminated");
            doRestartApp();
        }
        mLog.d(getTag().toString(), "connectToService() last isOTGModeActive=%b", isOTGModeActive);
        // Both OTG flags start false again on every connect. They become true only when the
        // feature is enabled, the client reports OTG mode, and a USB device is actually plugged
        // in.
        isOTGModeActive = false;
        isIosOTGModeActive = false;
        if (bOTGFeatureEnabled) {
            // Checks the client for null before asking it, because the launcher's client may not
            // exist yet.
            if (mMobileContentTransfer != null  &&  mMobileContentTransfer.isOTGModeActive()) {
                UsbDevice device = OTGManager.isOTGDevicePluggedIn(getApplicationContext());
                if (device == null) {
                    mLog.d(TAG, "connectToService() - no device found");
                    // The client says OTG is on but no cable device is attached, so OTG mode is
                    // cleared in the manager and both flags stay false.
                    OTGManager.getInstance(getApplicationContext(), mLog, null).setOTGMode(null);
                } else {
                    mLog.d(TAG, "connectToService() - device found: %s",  device.getDeviceName());
                    isOTGModeActive = true;
                    if (mMobileContentTransfer.isIosOTGModeActive()) {
                    	isIosOTGModeActive = true;
                    }
                }
            }
        }
        mLog.d(getTag().toString(), "connectToService() now isOTGModeActive=%b", isOTGModeActive);
    }

    /**
     * Undoes onCreate's work in reverse: OTG listener, status receiver, start receiver, then the
     * service link, and only then the parent teardown.
     */
    @Override
    protected void onDestroy() {
        doOTGUnSubscribe();
        unRegisterForStatUpdate();
        mctStopReceiver();
        disconnectFromService();
        super.onDestroy();
    }

    /**
     * Hides the progress dialog but keeps its message, so the next onResume can show it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        pauseProgressDialog();
    }

    private void disconnectFromService() {
    }

    /**
     * Writes the title into the centred custom title view. If there is no action bar or no such
     * view, nothing happens.
     */
    public void setActionBarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
            // Looks in the whole window because the title view belongs to the custom action-bar
            // layout, not to the activity's content.
            TextView textView = (TextView) getWindow().getDecorView().findViewById(R.id.centered_title);
            if (textView != null) {
                textView.setText(resId);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(1);
                textView.setTextColor(getResources().getColor(R.color.center_aligned_title_color));
            }
        }
    }

    /**
     * CharSequence variant of setActionBarTitle with the same styling.
     */
    public void setActionBarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
            TextView textView = (TextView) getWindow().getDecorView().findViewById(R.id.centered_title);
            if (textView != null) {
                textView.setText(title);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(1);
                textView.setTextColor(getResources().getColor(R.color.center_aligned_title_color));
            }
        }
    }

    public void hideActionbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * An elevation of 0 hides the shadow line under the bar. Otherwise the dimension resource sets
     * the elevation.
     */
    public void setActionbarSeparatorHidden(boolean hideSeperator) {
        if (getSupportActionBar() == null) {
            return;
        }
        if (hideSeperator) { //To hide the seperator line
            getSupportActionBar().setElevation(0.0F);
        } else {
            getSupportActionBar().setElevation(getResources().getDimension(R.dimen.actionbar_seperator_elevation));
        }
    }

    /**
     * Hides both image buttons of the custom bar. The layout must contain backButton and
     * rightImageButton, or these lookups return null and the calls throw.
     */
    public void hideBackNavigationButton() {
        ImageView backButton = (ImageView) getWindow().getDecorView().findViewById(R.id.backButton);
        backButton.setVisibility(View.GONE);
        ImageView rightImage = (ImageView) getWindow().getDecorView().findViewById(R.id.rightImageButton);
        rightImage.setVisibility(View.GONE);
    }

    /**
     * Sets icon, visibility, focus, click state and description on both image buttons. The
     * description arguments are string resource ids. A click listener is attached only when a side
     * is enabled, and clicks go to the overridable left and right callbacks.
     */
    public void showActionBarIcons(int leftIconResId, int rightIconResId, int leftDescription, int rightDescription,
                                   boolean enableLeftBtn, boolean enableRightBtn) {
        ImageView backButton = (ImageView) getWindow().getDecorView().findViewById(R.id.backButton);
        backButton.setBackgroundResource(leftIconResId);
        backButton.setVisibility(View.VISIBLE);
        backButton.setFocusable(enableLeftBtn);
        backButton.setClickable(enableLeftBtn);
        backButton.setContentDescription(getResources().getString(leftDescription));
        // A disabled side gets no new listener. It is made non-clickable above, but it keeps any
        // listener attached by an earlier call.
        if (enableLeftBtn)
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftActionBarButtonClicked(v);

                }
            });

        ImageView rightImage = (ImageView) getWindow().getDecorView().findViewById(R.id.rightImageButton);
        rightImage.setBackgroundResource(rightIconResId);
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setFocusable(enableRightBtn);
        rightImage.setClickable(enableRightBtn);
        rightImage.setContentDescription(getResources().getString(rightDescription));
        if (enableRightBtn)
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightActionBarButtonClicked(v);
                }
            });
    }
    /**
     * Empty hook for the left image button.
     */
    protected void leftActionBarButtonClicked(View v) {
    }

    /**
     * Empty hook for the right image button.
     */
    protected void rightActionBarButtonClicked(View v) {
    }

    /**
     * Hides both text buttons. The custom bar layout must contain leftTextButton and
     * rightTextButton.
     */
    public void hideActionBarTextButton() {
        TextView leftActionButton = (TextView) getWindow().getDecorView().findViewById(R.id.leftTextButton);
        leftActionButton.setVisibility(View.GONE);
        TextView rightActionButton = (TextView) getWindow().getDecorView().findViewById(R.id.rightTextButton);
        rightActionButton.setVisibility(View.GONE);
    }

    /**
     * Replaces the image buttons with text buttons. Both sides get the same text and description.
     * A disabled side is INVISIBLE rather than GONE, so the centred title keeps its place.
     */
    public void showActionBarTextButton(String buttonText, int description, boolean enableLeftBtn, boolean enableRightBtn) {
        hideBackNavigationButton();
        TextView leftActionButton = (TextView) getWindow().getDecorView().findViewById(R.id.leftTextButton);
        TextView rightActionButton = (TextView) getWindow().getDecorView().findViewById(R.id.rightTextButton);
        // INVISIBLE keeps the button's space in the layout while hiding it.
        leftActionButton.setVisibility(enableLeftBtn ? View.VISIBLE : View.INVISIBLE);
        leftActionButton.setText(buttonText);
        leftActionButton.setContentDescription(getResources().getString(description));
        if (enableLeftBtn)
            leftActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftActionBarTextButtonClicked(v);
                }

            });

        rightActionButton.setVisibility(enableRightBtn ? View.VISIBLE : View.INVISIBLE);
        rightActionButton.setText(buttonText);
        rightActionButton.setContentDescription(getResources().getString(description));
        if (enableRightBtn)
            rightActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightActionBarTextButtonClicked(v);
                }
            });
    }

    /**
     * Empty hook for the left text button.
     */
    protected void leftActionBarTextButtonClicked(View v) {
    }

    /**
     * Empty hook for the right text button.
     */
    protected void rightActionBarTextButtonClicked(View v) {
    }

    /**
     * Uses one drawable for both image buttons, as image and as background. Disabled sides become
     * INVISIBLE, and only enabled sides get click listeners.
     */
    public void showActionBarButton(int buttonResId, boolean enableLeftBtn, boolean enableRightBtn) {
        ImageView backButton = (ImageView) getWindow().getDecorView().findViewById(R.id.backButton);
        backButton.setVisibility(enableLeftBtn ? View.VISIBLE : View.INVISIBLE);
        backButton.setImageResource(buttonResId);
        backButton.setBackgroundResource(buttonResId);
        if (enableLeftBtn)
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftActionBarButtonClicked(v);
                }
            });

        ImageView rightImage = (ImageView) getWindow().getDecorView().findViewById(R.id.rightImageButton);
        rightImage.setVisibility(enableRightBtn ? View.VISIBLE : View.INVISIBLE);
        rightImage.setImageResource(buttonResId);
        rightImage.setBackgroundResource(buttonResId);
        if (enableRightBtn)
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightActionBarButtonClicked(v);
                }
            });
    }

    /**
     * Only installs a listener that finishes the activity when the back button is tapped. It does
     * not finish the activity now.
     */
    public void onBackButtonClick() {
        ImageView backButton = (ImageView) getWindow().getDecorView().findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Maps a category key to its display string. Message keys are checked first, and the settings
     * group shares one label. Any key not listed gives "INVALID_KEY". The tablet argument is not
     * used here.
     */
    protected String getCategoryName(String categoryKey, boolean isTablet) {
        // isMessagesCategory covers messages, SMS, MMS and MMS-attachment keys, so all four share
        // one label.
        if (isMessagesCategory(categoryKey)) {
            return getString(R.string.mct_client_select_content_messages);
        } else if ("contacts.sync".equals(categoryKey)) {
            return getString(R.string.mct_client_select_content_contacts);
        } else if ("calllogs.sync".equals(categoryKey)) {
            return getString(R.string.mct_client_select_content_call_logs);
        } else if ("photos.sync".equals(categoryKey)) {
            return getString(R.string.mct_client_select_content_images);
        } else if ("videos.sync".equals(categoryKey)) {
            return getString(R.string.mct_client_select_content_videos);
        } else if ("music.sync".equals(categoryKey)) {
            return getString(R.string.mct_client_select_content_music);
        } else if ("document.sync".equals(categoryKey)) {
            return getString(R.string.mct_client_select_content_documents);
        }else if (isCloudContent(categoryKey)) {
            // All three non-transferrable keys (contacts, videos, photos) share the
            // non-transferrable contacts label.
            return getString(R.string.mct_client_select_content_contacts_non_transferrable);
        } else if ("settings.sync".equals(categoryKey) ||
                "settings_restore_failed".equals(categoryKey) || "custom_restore_settings".equals(categoryKey)) {
            return getString(R.string.mct_system_settings);
        } else if ("ringtone_settings".equals(categoryKey)) {
            return getString(R.string.mct_ringtone_settings);
        } else if ("wallpaper_settings".equals(categoryKey)) {
            return getString(R.string.mct_wallpaper_settings);
        } else if ("sound_settings".equals(categoryKey)) {
            return getString(R.string.mct_sound_settings);
        } else if ("screen_settings".equals(categoryKey)) {
            return getString(R.string.mct_screen_settings);
        } else if ("notification_settings".equals(categoryKey)) {
            return getString(R.string.mct_notification_settings);
        } else if ("Ringer_mode".equals(categoryKey)) {
            return getString(R.string.mct_ringer_mode);
        } else if ("media_volume".equals(categoryKey)) {
            return getString(R.string.mct_media_volume);
        } else if ("notification_volume".equals(categoryKey)) {
            return getString(R.string.mct_notification_volume);
        } else if ("ring_volume".equals(categoryKey)) {
            return getString(R.string.mct_ring_volume);
        } else if ("system_volume".equals(categoryKey)) {
            return getString(R.string.mct_system_volume);
        } else if ("voice_call_volume".equals(categoryKey)) {
            return getString(R.string.mct_voice_call_volume);
        } else if ("alarm_volume".equals(categoryKey)) {
            return getString(R.string.mct_alarm_volume);
        } else if ("sound_profile_on".equals(categoryKey)) {
            return getString(R.string.mct_sound_profile_on);
        } else if ("sound_profile_mute".equals(categoryKey)) {
            return getString(R.string.mct_sound_profile_mute);
        } else if ("sound_profile_vibrate".equals(categoryKey)) {
            return getString(R.string.mct_sound_profile_vibrate);
        } else if ("application_shortcuts.sync".equals(categoryKey)) {
            return getString(R.string.mct_application_shortcuts);
        }
        // Unknown keys return the marker text instead of null, so callers can show or log it
        // without a null check.
        return "INVALID_KEY";
    }

    /**
     * Returns the drawable id for a category tile, or 0 when the key is unknown. Every settings
     * key from isSettingsCategory maps to the settings icon.
     */
    protected int getCategoryIcon(String categoryKey) {
        if (isMessagesCategory(categoryKey)) {
            return R.drawable.messages_cat_box_icon;
        } else if ("contacts.sync".equals(categoryKey)) {
            return R.drawable.contacts_cat_box_icon;
        } else if (isCloudContent(categoryKey)) {
            // The non-transferrable keys are tested before the plain media keys, but since each
            // key is compared exactly, the order does not change any result.
            return R.drawable.cloud_contacts_cat_icon;
        } else if ("calllogs.sync".equals(categoryKey)) {
            return R.drawable.calls_cat_box_icon;
        } else if ("photos.sync".equals(categoryKey)) {
            return R.drawable.photo_cat_box_icon;
        } else if ("videos.sync".equals(categoryKey)) {
            return R.drawable.video_cat_box_icon;
        } else if ("music.sync".equals(categoryKey)) {
            return R.drawable.music_cat_box_icon;
        } else if ("document.sync".equals(categoryKey)) {
            return R.drawable.documents_cat_box_icon;
        } else if (isSettingsCategory(categoryKey)) {
            return R.drawable.setting_menu_icon;
        } else if ("application_shortcuts.sync".equals(categoryKey)) {
            return R.drawable.applications;
        }
        // 0 is the "no icon" result, so callers must check for it before using the id.
        return 0;
    }

    /**
     * Variant of getCategoryIcon that returns the white icons for a category shown as in progress.
     * Cloud and app-shortcut keys keep their normal drawables, and unknown keys return 0.
     */
    protected int getInProgressCategoryIcon(String categoryKey) {
        if (isMessagesCategory(categoryKey)) {
            return R.drawable.messages_cat_box_icon_white;
        } else if ("contacts.sync".equals(categoryKey)) {
            return R.drawable.contacts_cat_box_icon_white;
        } else if (isCloudContent(categoryKey)) {
            return R.drawable.cloud_contacts_cat_icon;
        } else if ("calllogs.sync".equals(categoryKey)) {
            return R.drawable.calls_cat_box_icon_white;
        } else if ("photos.sync".equals(categoryKey)) {
            return R.drawable.photo_cat_box_icon_white;
        } else if ("videos.sync".equals(categoryKey)) {
            return R.drawable.video_cat_box_icon_white;
        } else if ("music.sync".equals(categoryKey)) {
            return R.drawable.music_cat_box_icon_white;
        } else if ("document.sync".equals(categoryKey)) {
            return R.drawable.documents_cat_box_icon_white;
        } else if (isSettingsCategory(categoryKey)) {
            return R.drawable.setting_menu_icon_white;
        } else if ("application_shortcuts.sync".equals(categoryKey)) {
            return R.drawable.applications;
        }
        return 0;
    }

    /**
     * Exact, case-sensitive match against the three non-transferrable keys. A null key throws
     * NullPointerException, so callers must pass a non-null key.
     */
    protected boolean isCloudContent(String categoryName) {
        return categoryName.equals("contacts.sync.nonTransferrable") ||
                categoryName.equals("videos.sync.nonTransferrable") ||
                categoryName.equals("photos.sync.nonTransferrable");
    }

    /**
     * True for the general settings key, the settings-failure and custom-restore keys, and each
     * individual volume, sound-profile, ringtone, wallpaper, screen and notification key. The
     * comparisons are exact and case-sensitive, and a null key throws.
     */
    protected boolean isSettingsCategory(String categoryName){
        return categoryName.equals("settings.sync") ||
                categoryName.equals("settings_restore_failed") ||
                categoryName.equals("custom_restore_settings") ||
                categoryName.equals("wallpaper_settings") ||
                categoryName.equals("sound_settings") ||
                categoryName.equals("screen_settings") ||
                categoryName.equals("notification_settings") ||
                categoryName.equals("Ringer_mode") ||
                categoryName.equals("media_volume") ||
                categoryName.equals("notification_volume") ||
                categoryName.equals("ring_volume") ||
                categoryName.equals("system_volume") ||
                categoryName.equals("voice_call_volume") ||
                categoryName.equals("alarm_volume") ||
                categoryName.equals("sound_profile_on") ||
                categoryName.equals("sound_profile_mute") ||
                categoryName.equals("sound_profile_vibrate") ||
                categoryName.equals("ringtone_settings");
    }

    /**
     * JSON text of the peer's data collection. Once it is non-null, setRemoteDataCollection skips
     * further fetches on this instance.
     */
    private String remote_dcData;
    /**
     * DataCollection - retrieve the remote side collection
     */

    protected void setRemoteDataCollection() {
        // The if without braces covers the whole try/catch, and the else belongs to it. The remote
        // collection is fetched only outside iOS OTG mode, and only while nothing has been fetched
        // yet.
        if (!isIosOTGModeActive() && remote_dcData == null)
        try {
            if (mServiceInterface != null) {
                // Over a cable the peer's collection comes from the OTG manager. Otherwise the
                // service is asked with a wait argument of 40000.
                if (isOTGModeActive()) {
                    remote_dcData = OTGManager.getInstance().getRemoteDataCollectionData();
                } else {
                    remote_dcData = mServiceInterface.getDataCollection(40000);
                }
                mLog.e(RDC_TAG, "GOT: %s", remote_dcData);
                if (remote_dcData != null) {
                    // A null reply leaves the previous remote collection in place. Unparseable
                    // JSON throws and is caught below, so the hotspot validation after it is
                    // skipped.
                    mDataCollectionWrapper.setRemoteCollection(new DataCollection(new JSONObject(remote_dcData)));
                }
            }
            mLog.d(RDC_TAG, "dcHotspotValidation...");
            // Runs even when no service interface exists, so local and remote link types are
            // matched up on every attempt that does not throw.
            dcHotspotValidation();
        } catch (Exception e) {
            mLog.e(RDC_TAG, "ERROR setRemoteDataCollection()", e);
        } else {
            mLog.d(RDC_TAG, "isIosOTGModeActive or remote_dcData is retrieved already! (%b, %b)",
                    isIosOTGModeActive(), remote_dcData ==null);
        }
    }

    /**
     * DataCollection - Hot Spot validation
     */
    public void dcHotspotValidation() {
        // Makes both collections agree on hotspot pairing. If the local link type contains
        // HOTSPOT-T, the remote side gets HOTSPOT-T. Otherwise, if the remote type contains
        // HOTSPOT-S, the local side gets HOTSPOT-S. The local check wins when both apply.
        if (mDataCollectionWrapper.getLocalCollection().getNetworking().getLinkType().contains("HOTSPOT-T")) {
            mDataCollectionWrapper.getRemoteCollection().getNetworking().setLinkType("HOTSPOT-T");
        } else if (mDataCollectionWrapper.getRemoteCollection().getNetworking().getLinkType().contains("HOTSPOT-S")) {
            mDataCollectionWrapper.getLocalCollection().getNetworking().setLinkType("HOTSPOT-S");
        }
    }

    /**
     * Chooses the test ping sizes and seeds the shared wire statistic with a speed cap. For Wi-Fi
     * the cap is the faster of this side's link speed and the peer's reported speed for the same
     * SSID, times 8. The returned sizes are meant for testBandWidth.
     */
    protected int[] setInitialBandwidth() {
        // This local list hides the pings field of the same name; the field is not changed.
        int[] pings;
        if (isOTGModeActive()) {
            // Fixed speed cap for OTG
            mWireStatistic.setSpeedCap(8738);
            // One ping of 1024 * 100 = 102,400 bytes.
            pings = new int[]{1024 * 100 * 1};
        } else {
            // Two pings of 1,048,576 and 3,145,728 bytes.
            pings = new int[]{1024 * 1024 * 1, 1024 * 1024 * 3};
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int link_speed = wifiInfo.getLinkSpeed();
                // The peer's speed is used only after downloadSourceInfo has filled mSourceInfo.
                if (mSourceInfo != null) {
                    int other_Side_link_speed = mSourceInfo.getLinkSpeedForSSID(wifiInfo.getSSID());
                    mLog.d(TAG, "link_speed here=%d, other side reports link_speed=%d", link_speed,
                            other_Side_link_speed);
                    // Takes the faster of the two reported speeds. For example, 54 here and 72
                    // from the peer gives 72.
                    link_speed = Math.max(link_speed, other_Side_link_speed);
                }
                // The multiply is done in int and then widened to long, so 72 becomes 576.
                long speedCap = link_speed * MAGIC_COEFF;
                mWireStatistic.setSpeedCap(speedCap);
                // Adds one sample of 576 units over 1 so that the statistic has a starting rate
                // before any ping finishes.
                mWireStatistic.add(1, speedCap); // initiate initial speed cap
                // The service receives this starting rate right away, and testBandWidth replaces
                // it later with the measured value.
                setInitiallyPerceivedSpeed(mWireStatistic.getBytesPerSecond());
                mLog.d(TAG, "initial cap=%d bytes/mls, speed=%d bytes/sec", mWireStatistic.getSpeedCap(),
                        mWireStatistic.getBytesPerSecond());
            }
        }

        return pings;
    }

    /**
     * Pushes a bytes-per-second value to the service. It is skipped without a service interface,
     * and remote failures are only logged.
     */
    private void setInitiallyPerceivedSpeed(long bps) {
        if (mServiceInterface != null) {
            try {
                mServiceInterface.setBytesPerSecond(bps);
                mLog.d(TAG, "set perceived service speed=%d (bytes/sec)", mServiceInterface.getBytesPerSecond());
            } catch (Exception e) {
                mLog.e(TAG, "ERROR testBandWidth()", e);
            }
        }
    }

    /**
     * Runs the pings on a new background thread, so the caller is not blocked. Each size is timed
     * and added to the shared statistic, and the resulting rate is sent to the service at the end.
     */
    protected void testBandWidth(final int[] pings) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start;
                for (int ping_size : pings) {
                    start = System.currentTimeMillis();
                    // On success the elapsed milliseconds and the ping size form one sample. For
                    // example, 1,048,576 bytes in 500 ms is added as (500, 1048576).
                    if (ping(ping_size)) {
                        mWireStatistic.add(System.currentTimeMillis() - start, ping_size);
                        mLog.d(TAG, "successful ping: size=%d, speed=%d (bytes/sec)", ping_size,
                                mWireStatistic.getBytesPerSecond());
                    } else {
                        // A failed ping still adds a minimal (1, 1) sample instead of skipping the
                        // sample.
                        mWireStatistic.add(1, 1);
                    }
                }
                // Sent once after all pings, whether or not any of them succeeded.
                setInitiallyPerceivedSpeed(mWireStatistic.getBytesPerSecond());
            }
        }).start();
    }

    /**
     * Asks the service to move a test chunk of the given size into a temporary file, then records
     * whether HTTPS was used. Returns true only when the remote calls did not throw
     * RemoteException.
     */
    private boolean ping(int chunk_size) {
        boolean success = false;
        // The temporary file name is the transfer destination path with the current millisecond
        // count appended, so repeated pings use different names.
        File pingFile = new File(mMobileContentTransferUtils.getDestination().getAbsolutePath()
                + String.valueOf(System.currentTimeMillis()));
        try {
            mServiceInterface.testPing(chunk_size, pingFile.getAbsolutePath());
            // Read only after a successful test, so a failed ping leaves the flag from the
            // previous attempt.
            bHTTPSused = mServiceInterface.isHTTPSused();
            mLog.d(TAG, "PING succeeded. HTTPS was used=%b", bHTTPSused);
            success = true;
        } catch (RemoteException e) {
            mLog.e(TAG, "ERROR ping(%d)", e, chunk_size);
        }
        // The HTTPS flag goes into the NP values after every attempt, successful or not.
        mDataCollectionWrapper.getLocalCollection().getNpValues().setHttpsUsage(bHTTPSused);
        // The test file is removed after each attempt, whatever the outcome, so test data does not
        // pile up at the destination.
        if (pingFile.exists()) {
            pingFile.delete();
        }
        return success;
    }

    /**
     * Turns the inherited source flag into the role name stored in data-collection tables.
     */
    private String getLocalRoleName() {
        return source ? "source" : "target";
    }

    /**
     * Builds a marketing table for one session id and uploads it with a DataCollectorHandler.
     * Device identifiers are included only with data-collection consent, and peer version and OS
     * are added when peer info is given. The clicked argument must not be null, because the log
     * line calls toString on it.
     */
    protected void setMarketingTableAndUploadIt(String adId, Boolean clicked, SourceInfo si, String originType) {
        Marketing marketingTable = new Marketing();
        marketingTable.setSessionId(adId);
        marketingTable.setOrigin(getLocalRoleName()); // "source"  or "target"
        marketingTable.setOpCo(getString(R.string.mct_data_collector_opco));
        try {
            // IMEI and line number are added only after the user has allowed data collection.
            if (isDcUserConsentAllowed()) {
                marketingTable.setIMEI(MctUtils.getDeviceIMEI(this));
                if (mTelephonyManager != null) {
                    marketingTable.setMSISDN(mTelephonyManager.getLine1Number());
                }
            }
        } catch (SecurityException e) {
            // Reading phone identifiers can throw SecurityException without the phone permission.
            // The table is then uploaded without them.
            mLog.w(TAG, "unable to set marketing table with device info on origin=%s", getLocalRoleName());
        }
        marketingTable.setMarketingClick(clicked);
        marketingTable.setSourceAppVersion(getInternalAppVersion());
        marketingTable.setSourceManufacturer(Build.MANUFACTURER);
        marketingTable.setSourceDeviceModel(Build.MODEL);
        marketingTable.setSourceOs("android");
        marketingTable.setSessionIdType(originType);
        if (si != null) {
            marketingTable.setTargetAppVersion(si.getInternalVersion());
            marketingTable.setTargetOs(SourceInfo.Os.fullOSname(si.getOs()));
        }

        mLog.d(TAG, "about to upload session_id=%s, marketing click=%s from %s", adId, clicked.toString(),
                getLocalRoleName());

        // Marked as sent before the upload is started, so the flag does not show whether the
        // upload succeeded.
        isMarketingTileInfoSent = true;
        new DataCollectorHandler(mLog, "MCTMarketing", marketingTable, getApplicationContext(),
                mInstrumentationManager).tableUpload();
    }

    /**
     * Stamps the transfer end and app exit times, then passes the local and remote collections
     * with the server settings from string resources to a DataCollectorHandler. run() is called
     * directly, so the upload happens on the caller's thread. The MDI collection is uploaded as
     * well when its resource flag is on.
     */
    protected void uploadDataCollection() {
        Date endDate = new Date();
        mLog.d(getTag().toString(), "uploading data Collection. local end_date=%s", endDate);

        String opco = getString(R.string.mct_data_collector_opco);
        String hostUrl = getString(R.string.mct_data_collector_server);
        String token = getString(R.string.mct_data_collector_send_data);
        String schema = getString(R.string.mct_data_collector_schema);
        // The two timestamps are taken from separate Date objects created moments apart.
        mDataCollectionWrapper.getLocalCollection().getApplication().setTransferEnd(endDate);
        mDataCollectionWrapper.getLocalCollection().getApplication().setAppExitTime(new Date());
        DataCollectorHandler handler = new DataCollectorHandler(mLog, "", opco,
                mDataCollectionWrapper.getLocalCollection(), mDataCollectionWrapper.getRemoteCollection(),
                getApplicationContext(), hostUrl, schema, token, mInstrumentationManager,mUncaughtExceptionHelper);

        handler.run();

        if (getResources().getBoolean(R.bool.mct_is_mdi_data_collector_enabled)) {
            handler.uploadMdiDataCollection(mDataCollectionWrapper.getLocalMdiCollection());
        }
    }

    /**
     * When the cloud-flow resource flag is set, mobile data is turned on without a dialog and
     * white-listed Wi-Fi networks are forgotten.
     */
    protected void autoReleaseIfOnWhiteListedWifi() {
        mLog.d(getTag().toString(), "mct_auto_release_wifi_on_cloud_flow=%b",
                getResources().getBoolean(R.bool.mct_auto_release_wifi_on_cloud_flow));
        if (getResources().getBoolean(R.bool.mct_auto_release_wifi_on_cloud_flow)) {
            setAutoConnectionHandlerMobileData(mAutoConnectionHandler, true,false);
            forgetWhiteListedNetworks();
        }
    }

    /**
     * Writes one key/value pair into the local NP values. If the wrapper, the local collection or
     * its NP values is missing, it does nothing.
     */
    protected void setAdditionalValues(String key, String value) {
        if (mDataCollectionWrapper != null && mDataCollectionWrapper.getLocalCollection() != null &&
                mDataCollectionWrapper.getLocalCollection().getNpValues() != null) {
            mLog.d(getTag().toString(), "setAdditionalValues key=%s, value=%s", key, value);
            mDataCollectionWrapper.getLocalCollection().getNpValues().setString(key, value);
        }
    }

    /**
     * Copies final per-category results into the matching data-collection content entries and adds
     * up the bytes moved. The total becomes the transferred payload. The per-category file counts
     * for contacts, call logs and messages go into the total fields, and a non-empty settings log
     * is stored under "settings".
     */
    protected void updateTransferDataCollection() {
        long totalBytesMoved = 0;
        // Walks the categories the client reports as transferred, as ItemCategory objects carrying
        // total and completed counts.
        for (ItemCategory category :
                mMobileContentTransferUtils.getItemCategories(mMobileContentTransfer.getTransferredCategories())) {
            for (Content content : mDataCollectionWrapper.getLocalCollection().getContents().getContents()) {
                // A content entry matches by raw key, by phone data-collection name, or by tablet
                // data-collection name.
                if (content.getName().equals(category.getName()) ||
                        content.getName().equals(getCategoryNameForDataCollection(category.getName(), false)) ||
                        content.getName().equals(getCategoryNameForDataCollection(category.getName(), true))) {
                    mLog.i(TAG, "setting values for category name: %s", content.getName());
                    content.setTransferredBytes(category.getCompletedBytes());
                    content.setTransferredFiles(category.getCompletedFiles());
                    // Failures are derived as total minus completed. For example, 10 files with 7
                    // completed records 3 failed files, and the bytes are handled the same way.
                    content.setFailedFiles(category.getTotalFiles() - category.getCompletedFiles());
                    content.setFailedBytes(category.getTotalBytes() - category.getCompletedBytes());
                    totalBytesMoved += category.getCompletedBytes();
                    mLog.i(TAG, "Updated final content object %s", content.toString());
                    // Every branch ends the inner loop after the first match, so each category
                    // updates at most one content entry and adds its bytes to the total only once.
                    if ("messages.sync".equals(category.getName())) {
                        totalMessagesTransferred = category.getCompletedFiles();
                        break;
                    }
                    if("calllogs.sync".equals(category.getName())) {
                        totalCallLogs = category.getCompletedFiles();
                        break;
                    }
                    if("contacts.sync".equals(category.getName())) {
                        totalContacts = category.getCompletedFiles();
                    }
                    break;
                }
            }
        }
        // The sum of completed bytes over all matched categories. A category with no matching
        // content entry adds nothing.
        mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setTransferredPayload(totalBytesMoved);
        if (settingsDCLog != null && settingsDCLog.length() > 0)
            mDataCollectionWrapper.getLocalCollection().getNpValues().setString("settings",
                    settingsDCLog.toString());
    }

    /**
     * Only keys containing "settings" are logged, each followed by a comma. For example,
     * sound_settings and then screen_settings give "sound_settings,screen_settings,".
     */
    protected void logSettingsDataCollection(String categoryKey) {
        if (categoryKey.contains("settings")) {
            settingsDCLog.append(categoryKey);
            settingsDCLog.append(",");
        }
    }

    /**
     * Stores "1" or "0" per category in the NP values. Only contacts, messages and call logs are
     * checked with the permission manager.
     */
    protected void logAllPermissionStatus() {
        logPermissionStatus("permission_contacts", mPermissionManager.isContactsPermissionGranted());
        logPermissionStatus("permission_messages", mPermissionManager.isMessagePermissionGranted());
        logPermissionStatus("permission_calllogs", mPermissionManager.isCallLogsPermissionGranted());

        // Media and document categories are always reported as granted.
        logPermissionStatus("permission_photos", true);
        logPermissionStatus("permission_videos", true);
        logPermissionStatus("permission_music", true);
        logPermissionStatus("permission_documents", true);
    }

    private void logPermissionStatus(String key, boolean granted) {
        String value = granted ? "1" : "0";
        setAdditionalValues(key, value);
    }

    /**
     * Appends one line to a text file while logcat logging is on, and does nothing otherwise. File
     * errors are printed and not passed to the caller.
     */
    public void appendSpecialLog(String log) {
        if (!mLog.getLogToLogCat()) return;

        // A relative path; the file is created on first use.
        File specialLogFile = new File("sdcard/speciallog.txt");
        if (!specialLogFile.exists()) {
            try {
                specialLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter buf = null;
        try {
            //BufferedWriter for performance, true to set append to file flag
            buf = new BufferedWriter(new FileWriter(specialLogFile, true));
            buf.append(log);
            buf.newLine();
            buf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buf != null) try {
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a category key to the name used in data-collection content entries. On tablets, the
     * message and call-log names get a space and the "all" suffix. Unknown keys return
     * "INVALID_KEY " followed by the key.
     */
    protected String getCategoryNameForDataCollection(String categoryKey, boolean isTablet) {
        if (isMessagesCategory(categoryKey)) {
            // Example: with isTablet true, the name is the messages name, a space, and the "all"
            // name. updateTransferDataCollection tries both forms when matching.
            return isTablet ? getString(R.string.mct_messages_datacollection_category_key) + " " +
                    getString(R.string.mct_all_datacollection_category_key) :
                    getString(R.string.mct_messages_datacollection_category_key);
        } else if ("contacts.sync".equals(categoryKey)) {
            return getString(R.string.mct_contacts_datacollection_category_key);
        } else if ("calllogs.sync".equals(categoryKey)) {
            return isTablet ? getString(R.string.mct_call_logs_datacollection_category_key) + " " +
                    getString(R.string.mct_all_datacollection_category_key) :
                    getString(R.string.mct_call_logs_datacollection_category_key);
        } else if ("photos.sync".equals(categoryKey)) {
            return getString(R.string.mct_images_datacollection_category_key);
        } else if ("videos.sync".equals(categoryKey)) {
            return getString(R.string.mct_videos_datacollection_category_key);
        } else if ("music.sync".equals(categoryKey)) {
            return getString(R.string.mct_music_datacollection_category_key);
        } else if ("document.sync".equals(categoryKey)) {
            return getString(R.string.mct_documents_datacollection_category_key);
        } else if ("contacts.sync.nonTransferrable".equals(categoryKey)) {
            return getString(R.string.mct_contacts_non_transferrable_datacollection_category_key);
        } else if (categoryKey.equals("applications")) {
            return getString(R.string.mct_applications_datacollection_category_key);
        } else if (categoryKey.equals("wallpapers")) {
            return getString(R.string.mct_wallpapers_datacollection_category_key);
        } else if (categoryKey.equals("ringtones")) {
            return getString(R.string.mct_ringtones_datacollection_category_key);
        } else if (categoryKey.equals("bookmarks")) {
            return getString(R.string.mct_bookmarks_datacollection_category_key);
        } else if (categoryKey.equals("userdictionary")) {
            return getString(R.string.mct_userdictionary_datacollection_category_key);
        } else if (categoryKey.equals("wifi")) {
            return getString(R.string.mct_wifi_ssid_datacollection_category_key);
        } else if (categoryKey.equals("settings.sync")) {
            return getString(R.string.mct_system_settings);
        } else if (categoryKey.equals("application_shortcuts.sync")) {
            return getString(R.string.mct_application_shortcuts);
        } else {
            // Keeping the key in the result lets logs show which key was not mapped.
            return "INVALID_KEY " + categoryKey;
        }
    }

    /**
     * SSIDs longer than 25 characters are cut to 25 and get "..." appended. For example, a
     * 30-character name becomes 28 characters. Null and short names come back unchanged.
     */
    protected String getTruncatedWiFiName(String ssid) {
        int ssidMaxLength = 25; //Maximum number of ssid which is displayed without truncation
        if(ssid!=null) {
            if (ssid.length() > ssidMaxLength) {
                return ssid.substring(0, ssidMaxLength) +
                        "..."; //Truncating ssid in case of more than max length limit.
            }
        }
        return ssid;
    }

    /**
     * True only when a client exists and it reports at least one failed item.
     */
    protected boolean wereTransferFailures() {
        MobileContentTransfer client = mMobileContentTransfer;
        return ((client != null) && (!client.getFailedItems().isEmpty()));
    }

    /**
     * Prepares the service for a peer-to-peer transfer with the given address, port, versions and
     * key, then fetches the peer's source info. The fetch runs on a worker thread that is joined
     * at once, so the call blocks until that thread ends. The result is stored in the static
     * mSourceInfo and returned.
     */
    protected SourceInfo downloadSourceInfo(String ipAddress, int port, String encKey, String remoteVersion,
                                            String remoteInternalVersion) {
        try {
            mLog.d(TAG, "downloadSourceInfo: ip=%s, port=%d, ver=%s", ipAddress, port, remoteVersion);
            appendSpecialLog("downloadSourceInfo: ip=" + ipAddress + " port=" + port + " version=" + remoteVersion);
            if (mServiceInterface != null) {
                // The remote version is passed on only when it is non-empty. The same rule applies
                // to the IP address for prepareTransfer below.
                if (!TextUtils.isEmpty(remoteVersion)) {
                    mServiceInterface.setRemoteVersionAndOs(remoteVersion, remoteInternalVersion);
                }
                if (!TextUtils.isEmpty(ipAddress)) {
                    mServiceInterface.prepareTransfer("p2p", ipAddress, port,
                            getResources().getBoolean(R.bool.mct_enable_pin_md5));
                }
            }

            // A null or empty key leaves the service's encryption setting unchanged.
            if (encKey != null && encKey.length() > 0) {
                if (mServiceInterface != null) {
                    mServiceInterface.setEncryptionKey(encKey);
                }
            }

            // The worker is joined straight away, so its maximum priority only matters while this
            // thread waits for it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Starts as an empty SourceInfo. If the fetch or the parse fails,
                        // mSourceInfo becomes this empty object, not null.
                        SourceInfo retrievedSourceInfo = new SourceInfo();
                        try {
                            if (mServiceInterface != null) {
                                mLog.d(TAG, "downloadSourceInfo: SOURCE-INFO-DATA: (retrieving)");
                                // Waits on the service with an argument of 2000; an empty or null
                                // reply keeps the empty SourceInfo.
                                String siJSONString = mServiceInterface.getSourceInfoJSONString(2000);
                                if (siJSONString != null && !siJSONString.isEmpty()) {
                                    mLog.d(TAG, "downloadSourceInfo: SOURCE-INFO-DATA: %s", siJSONString);
                                    appendSpecialLog("downloadSourceInfo: SOURCE-INFO-DATA=" + siJSONString);
                                    JSONObject si = new JSONObject(siJSONString);
                                    retrievedSourceInfo = new SourceInfo(si);
                                } else {
                                    mLog.d(TAG, "downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null!: ");
                                    appendSpecialLog("downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null");
                                }
                            }
                        } catch (Exception e) {
                            mLog.e(TAG, "ERROR (exception1), downloadSourceInfo()", e);
                            e.printStackTrace();
                        }
                        // Replaces any peer info from an earlier session, even with the empty
                        // fallback.
                        mSourceInfo = retrievedSourceInfo;
                    } catch (Exception e) {
                        mLog.d(TAG, "downloadSourceInfo: SOURCE-INFO-DATA: siJSONString is empty or null!: ");
                        e.printStackTrace();
                    }
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            if (mSourceInfo!=null) {
                if (mSourceInfo.getCompatibilityVersion().length() == 0) {
                    mSourceInfo.setCompatibilityVersion("14.3.0.0");
                }
            }
            return mSourceInfo;
        } catch (Exception e) {
            // Any exception in the setup calls records error 202 and returns a fresh empty
            // SourceInfo without touching mSourceInfo.
            mDataCollectionWrapper.getLocalCollection().getErrors().add(202);
            mLog.e(TAG, "ERROR (exception2), downloadSourceInfo()", e);
            e.printStackTrace();
            return new SourceInfo();
        }
    }

    /**
     * Shows the try-later warning. Showing it marks try_later in the NP values. Back marks
     * back_button. Remind-me records the abandonment, shuts down the transfer and OTG side,
     * uploads the session data, posts a reminder notification and exits the app.
     */
    protected void showTryLaterAlertDialog() {

        String title = getResources().getString(R.string.mct_trylater_title);
        String message = getResources().getString(R.string.mct_trylater_message);
        // Recorded as soon as the dialog is shown, before the user picks anything.
        mDataCollectionWrapper.getLocalCollection().getNpValues().setString("try_later", "true");
        DialogInterface.OnClickListener negativeBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mDataCollectionWrapper.getLocalCollection().getNpValues().setString("back_button", "true");
            }
        };
        // The positive button is "remind me" with a null listener here; the listener set below
        // replaces it. The negative "back" button only records the back press.
        final DialogDetails details = new DialogDetails(ContentTransferBaseActivity.this, DialogDetails.MessageType.WARNING,
                title, message
                , getString(R.string.mct_remind_me), null, getString(R.string.mct_back), negativeBtnListener);
        // Any exception in this listener is swallowed, so a failure part-way through skips the
        // remaining steps, including the exit.
        details.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mDataCollectionWrapper.getLocalCollection().getNpValues().setString("remind_me", "true");
                    mDataCollectionWrapper.getLocalCollection().getNpValues().setString("back_button", "false");
                    mDataCollectionWrapper.getLocalCollection().getErrors().add(213);
                    mDataCollectionWrapper.getLocalCollection().getFunctionalDuration()
                            .setTransferStatus("abandoned");
                    // Stores a preference flag that marks this stop.
                    mPreferencesEndPoint.saveBooleanPreference("download_app_stop", true);
                    isRemindMeSelected = true;

                    if (isOTGModeActive()) {
                        OTGManager mOTGmanager = OTGManager.getInstance(getApplicationContext(), mLog, null);
                        if (mOTGmanager != null) {
                            mOTGmanager.signalAppExit();
                        }
                    }
                    // Inventory extraction is cancelled before the service is told to exit.
                    Mct.getInstance().cancelInventoryExtraction();

                    if (mServiceInterface != null) {
                        mServiceInterface.exitApp();
                    }
                    UsbDevice mUsbDevice = null;
                    // When the target SDK check for O passes during OTG, the USB device is read
                    // before the manager is told the app exits again, so that the notification can
                    // carry the device.
                    if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, getApplicationContext()) &&
                            isOTGModeActive()) {
                        OTGManager mOTGmanager = OTGManager.getInstance(getApplicationContext(), mLog, null);
                        mUsbDevice = mOTGmanager.getOTGModeDevice();
                        mOTGmanager.signalAppExit();
                    }

                    // The totals are updated before the upload, so the uploaded collection holds
                    // the final per-category results.
                    isTryLaterSelected = true;
                    updateTransferDataCollection();
                    uploadDataCollection();
                    show_Notification(mUsbDevice);
                    SyncDrive.exit(ContentTransferBaseActivity.this);
                } catch (Exception e) {
                }
            }

        });
        final AlertDialog alertDialog = mDialogFactory.createGenericAlertDialog(details);
        alertDialog.setOwnerActivity(this);
        // Back is recorded and returns false, so the dialog handles it as usual. Every other key
        // returns true and is consumed.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    mDataCollectionWrapper.getLocalCollection().getNpValues().setString("back_button", "true");
                    return false;
                }
                return true;
            }
        });
        alertDialog.show();
    }

    /**
     * Resets the three try-later values to "false" at the start of a session.
     */
    public void initializeTryLaterDCParams() {

        mDataCollectionWrapper.getLocalCollection().getNpValues().setString("try_later", "false");
        mDataCollectionWrapper.getLocalCollection().getNpValues().setString("remind_me", "false");
        mDataCollectionWrapper.getLocalCollection().getNpValues().setString("back_button", "false");
    }

    /**
     * Posts a notification that opens the app's launcher activity again. It carries a marker extra
     * and, when given, the USB device. Failures are logged as warnings only.
     */
    protected void show_Notification(UsbDevice mUsbDevice) {
        try {
            mLog.d(TAG, "show_Notification");

            String contentText = getResources().
                    getString(R.string.mct_trylater_notification_message);
            String contentTitle = getResources().
                    getString(R.string.application_label);

            Bundle extras = new Bundle();
            // A marker extra the launched activity can test for.
            extras.putInt("remind_me_notification", 1234);
            // Finally, display the notification
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The action and category are set explicitly in addition to the launch intent's own
            // values.
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (mUsbDevice != null) {
                mLog.d(TAG, "Adding usb device to notification");
                intent.putExtra("device", mUsbDevice);
            }
            intent.putExtras(extras);
            RestoreManager.showNotification(getApplicationContext(), contentTitle,
                    contentText, 0, 0, true, intent);
        } catch (Exception e) {
            mLog.w(TAG, "Exception in Notification : ", e);
        }
    }

    /**
     * Returns the value connectToService found, but only while the OTG feature flag is on.
     */
    protected boolean isOTGModeActive() {
        if (bOTGFeatureEnabled) {
            mLog.d(getTag().toString(), "isOTGModeActive()=%b", isOTGModeActive);
            return isOTGModeActive;
        } else {
            return false;
        }
    }

    /**
     * Needs both the general and the iOS OTG feature flags. Otherwise it returns false whatever
     * connectToService found.
     */
    protected boolean isIosOTGModeActive() {
        if (bOTGFeatureEnabled && bIosOTGFeatureEnabled) {
            return isIosOTGModeActive;
        } else {
            return false;
        }
    }
    /**
     * Adds this activity as an MTP listener on the OTG manager at most once. The subscribed flag
     * keeps a second call from adding it twice.
     */
    protected void doOTGSubscribe() {
		if (bOTGFeatureEnabled) {
            mLog.d(getTag().toString(), "ActivityTracer : %s,  OTG: doOTGSubscribe : %b", getLocalClassName().toString(), subscribed);
            if (!subscribed) {
                subscribed = true;
                // The listener is remembered so that doOTGUnSubscribe removes the same object that
                // was added.
                lastListener = this;

                final OTGManager mOTGmanager = OTGManager.getInstance(getApplicationContext(), mLog, null);
                mOTGmanager.addListener(this.lastListener);

                mLog.d(getTag().toString(), "ActivityTracer : %s,  OTG: addListener subscribed: %s", getLocalClassName().toString(), this.lastListener);
            }
        }
    }

    /**
     * Removes the remembered listener and clears it. onDestroy calls this, so a subscribed
     * activity does not stay registered with the manager.
     */
    protected void doOTGUnSubscribe() {
        if (bOTGFeatureEnabled) {
            mLog.d(getTag().toString(), "ActivityTracer : %s,  OTG: doOTGUnSubscribe : %b", getLocalClassName().toString(), subscribed);
            if (subscribed) {
                subscribed = false;

                OTGManager.getInstance(getApplicationContext(), mLog, null).removeListener(this.lastListener);

                mLog.d(getTag().toString(), "ActivityTracer : %s,  OTG: removeListener un-subscribed: %s", getLocalClassName().toString(), lastListener);
                this.lastListener = null;
            }
        }
    }

    /**
     * Tracks whether doOTGSubscribe has added this activity as an OTG listener.
     */
    protected boolean subscribed = false;
    protected MtpClient.Listener lastListener = null;
    // MtpClient.Listener
    @Override
    public void deviceAdded(UsbDevice device, MtpDevice mtp) {
        // Only logs the event; subclasses can override it to react to a new device.
        mLog.d(getTag().toString(), "ActivityTracer : %s, OTG:  deviceAdded %s", getLocalClassName().toString(), device.getDeviceName());
    }

    /**
     * Set when a cable device is removed, so subclasses can check it later.
     */
    protected boolean otgDeviceRemoved = false;
    @Override
    public void deviceRemoved(UsbDevice device, MtpDevice mtp) {
        mLog.d(getTag().toString(), "ActivityTracer : %s, OTG:  deviceRemoved %s", getLocalClassName().toString(), device.getDeviceName());
        otgDeviceRemoved = true;

        // Outside OTG mode a removal is only logged and flagged.
        if (isOTGModeActive()) {
            // notify OTG that the transfer ended
            OTGManager.getInstance().signalTransferEnded();
            showOTGDeviceDisconnected();
        }
    }

    protected boolean isShowingLostConnection = false;
    /**
     * Shows the cable-disconnected warning once; the guard flag blocks repeats while one is
     * pending. Its OK button restarts the app. The dialog is posted to the UI thread, so the
     * method can be called from any thread.
     */
    protected void showOTGDeviceDisconnected() {
        if (!isShowingLostConnection) {
            isShowingLostConnection = true;
            // The guard is set before posting, so a second removal event that arrives before the
            // dialog appears does not queue another one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLog.d(TAG, "showOTGDeviceDisconnected - TARGET");
                    String title = getString(R.string.mct_client_client_transferring_cable_disconnected);
                    String message = getString(R.string.mct_server_otg_connection_lost_details_msg);
                    DialogInterface.OnClickListener noBtnListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doRestartApp();
                        }
                    };
                    DialogDetails.MessageType alertType = DialogDetails.MessageType.WARNING;
                    AlertDialogUtil.showMCTAlert(alertType, mDialogFactory, ContentTransferBaseActivity.this,
                            title, message, null, null, getString(R.string.ok), noBtnListener, null, false);
                    performHapticFeedback();
                }
            });
        }
    }

    /**
     * Marks the app as exited and sets the EXITING state, then finishes this activity if it is not
     * already finishing. The exited flag is what onCreate(Bundle, boolean) checks in later
     * screens.
     */
    public void finishAllActivities() {
        mLog.d(getTag().toString(), "ActivityTracer: %s.finishAllActivities: state=%s", getClass().getName(),
                mApiConfigManager.getApplicationState());
        // Logs the current call stack, so the log shows who started the exit.
        mLog.d(getTag().toString(), "stacktrace(for debug): %s", Log.getStackTraceString(new Exception()));
        setExited(true);
        mApiConfigManager.setApplicationState(ApplicationState.EXITING);
        if (!isFinishing()) {
            finish();
        }
        // Asks the runtime to collect garbage after the exit state is set.
        Runtime.getRuntime().gc();
    }

    /**
     * Starts the app's launch activity in a fresh task, then ends the current process.
     */
    protected void restartAppFromMainActivity() {
        Context context = getBaseContext();
        String packageName = context.getPackageName();
        mLog.d(getTag().toString(), "ActivityTracer: re-starting app %s", packageName);
        PackageManager pm = context.getPackageManager();
        Intent mStartActivity = pm.getLaunchIntentForPackage(packageName);
        // NEW_TASK with CLEAR_TASK removes the existing task, so the relaunched activity becomes
        // the only one.
        mStartActivity.addCategory(Intent.CATEGORY_HOME);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
        mLog.d(getTag().toString(), "ActivityTracer: exiting current instance");
        // Ends the process right after startActivity; nothing after a call to this method runs.
        System.exit(0);
    }

    /**
     * Empty ErrorListener callback.
     */
    @Override
    public void onError(String uid) {
    }

    /**
     * Removes every non-digit character. For example, "+1 (234) 567-89" becomes "123456789". Null
     * or empty input returns null.
     */
    protected String getMdnDigits(String mdn) {
        return (TextUtils.isEmpty(mdn)) ? null : mdn.replaceAll("\\D+", "");
    }

    /**
     * While roaming, the network counts as invalid without asking the validator. Otherwise the
     * validator decides, given the caller name.
     */
    protected boolean isValidNetwork(String caller) {
        boolean valid = false;
        // Validation provided by NetworkValidator should be only performed when device isn't roaming
        if (!mTelephonyState.isRoaming()) {
            valid = mNetworkValidator.isValid(caller);
        } else {
            mLog.d(getTag().toString(), "isValidNetwork: Roaming, returning false");
        }
        mLog.d(getTag().toString(), "isValidNetwork: %b", valid);
        return valid;
    }

    /**
     * Shows a non-cancelable uninstall notice. Its OK button either finishes this activity or
     * exits the whole app, depending on finishAct.
     */
    protected void showUninstallMessageDialog(final boolean finishAct) {
        View view = new TextView(getApplicationContext());
        ((TextView) view).setText(R.string.mct_client_uninstall_dialog_msg);
        ((TextView) view).setTextColor(Color.BLACK);

        NabCustomAlertDialogBuilder m_AlertDialogBuilder = new NabCustomAlertDialogBuilder(this);
        m_AlertDialogBuilder.setView(view);
        m_AlertDialogBuilder.setTitle(R.string.mct_client_uninstall_dialog_header);
        m_AlertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), "Exiting", Toast.LENGTH_SHORT).show();
                if (finishAct) {
                    finish();
                } else {
                    SyncDrive.exit(ContentTransferBaseActivity.this);
                }
            }
        });
        m_AlertDialogBuilder.setCancelable(false);
        // Show Custom Alert Dialog
        m_AlertDialogBuilder.show();
    }

    /**
     * Returns the compatibility version string resource, not the package version.
     */
    protected String getAppVersion() {
        String compatibilityVersion = getString(R.string.mct_compatibility_version);
        mLog.d(TAG, "Compatibility version is set to %s", compatibilityVersion);
        return compatibilityVersion;
    }

    /**
     * Shows the disable-radio warning as a separate activity. NO_HISTORY keeps that activity off
     * the back stack, and CLEAR_TOP returns to an existing instance if one is running.
     */
    public void showMctDisableRadioNetworkDialog() {
        Intent intent = new Intent(this, WarningActivity.class);
        intent.putExtra("TITLE_FULL", getResources().getString(R.string.mct_disable_radio_network_hdr));
        intent.putExtra("BODY_FULL", getResources().getString(R.string.mct_disable_radio_network));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * True when the device has the telephony feature.
     */
    private boolean isCellularDataCapable() {
       return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Turns mobile data on or off through the auto-connection handler. It does nothing when the
     * device lacks telephony, the handler is null, or the mct_auto_manage_data resource is false.
     */
    protected void setAutoConnectionHandlerMobileData(AutoConnectionHandler apHandler, boolean setEnabled, boolean showDialog) {
        // Only touch mobile data on devices that support telephony
		if ( isCellularDataCapable() && apHandler != null && getResources().getBoolean(R.bool.mct_auto_manage_data)) {
			boolean result = apHandler.setMobileData(setEnabled);
			// The warning appears only when data was turned off, the caller asked for it, and the
			// handler reported success.
			if(!setEnabled && showDialog && result){
				showMctDisableRadioNetworkDialog();
			}
		}
	}

    /**
     * Returns a new list holding the selections that isMctSelectionDisplayable accepts, in their
     * original order. A null list gives an empty list.
     */
    protected ArrayList<MctSelection> filterSelection(ArrayList<MctSelection> list, QRCode.Os peerOs){
        ArrayList<MctSelection> displayList=new ArrayList<MctSelection>();
        if(list!=null){
            for (MctSelection item:list){
                if (isMctSelectionDisplayable(item.getKey(), peerOs)) {
                    displayList.add(item);
                }
            }
        }
        return displayList;
    }

    /**
     * Decides whether a category may be offered for the peer. Checks run in order: a null key is
     * shown; on a RIM device, messages, settings and call logs are hidden; iOS OTG allows only
     * contacts, photos, videos, call logs and the message keys; with no peer OS everything is
     * shown; otherwise the allowed keys depend on the peer OS.
     */
    protected boolean isMctSelectionDisplayable(String categoryKey, QRCode.Os peerOs) {
        if (categoryKey == null) {
            return true;
        }
        // This filter applies before all others, whatever the peer.
        if (isRimDevice()) {
            mLog.d(TAG, "RIM target, filter category == %s", categoryKey);
            if (isMessagesCategory(categoryKey) || "settings.sync".equals(categoryKey) ||
                    "calllogs.sync".equals(categoryKey)) {
                return false;
            }
        }
        // Asks the OTG manager directly instead of the cached flags, so this filter does not
        // depend on the feature flags read in onCreate.
        if ( OTGManager.getInstance(ContentTransferBaseActivity.this.getApplicationContext(), mLog, null).isIosOTGModeActive() ) {
            if ("contacts.sync".equals(categoryKey) || "photos.sync".equals(categoryKey) ||
                    "videos.sync".equals(categoryKey) || "calllogs.sync".equals(categoryKey) ||
                    "messages.sync".equals(categoryKey) || "mms.sync".equals(categoryKey) ||
                    "sms.sync".equals(categoryKey)
                    ) {
                return true;
            } else{
                return false;
            }
        }
        if ( peerOs == null) {
            return true;
        }
        // Any OS value without its own case is shown. For iOS, BlackBerry and Windows peers, only
        // the listed keys pass.
        switch (peerOs) {
            case ios: //iPad, iPhone
                // Documents are offered to iOS peers only in file-share mode.
                if (isCloudContent(categoryKey) || "contacts.sync".equals(categoryKey) ||
                        "photos.sync".equals(categoryKey) || "videos.sync".equals(categoryKey) ||
                        "music.sync".equals(categoryKey) ||
                        (FileShareContent.getInstance().isFileShareMode() && "document.sync".equals(categoryKey))
                        ) {
                    return true;
                }
                break;
            case blackberry:
                if (isCloudContent(categoryKey) || "contacts.sync".equals(categoryKey) ||
                        "photos.sync".equals(categoryKey) || "videos.sync".equals(categoryKey) ||
                        "music.sync".equals(categoryKey) || "document.sync".equals(categoryKey)) {
                    return true;
                }
                break;
            case windows:
                if (isCloudContent(categoryKey) || "contacts.sync".equals(categoryKey) ||
                        "photos.sync".equals(categoryKey) || "videos.sync".equals(categoryKey) ||
                        "music.sync".equals(categoryKey) || "document.sync".equals(categoryKey)) {
                    return true;
                }
                break;
            case android:
                // Needs mSourceInfo. If either side is a tablet, messages and call logs are left
                // out. Settings are offered only when enabled in resources and the device is not
                // RIM.
                if (mSourceInfo.isSourceTablet() || MctUtils.isTablet(this)) {
                    if (isCloudContent(categoryKey) || isAppShortcutsEnabled(categoryKey) || "contacts.sync".equals(categoryKey) ||
                            "photos.sync".equals(categoryKey) ||
                            "videos.sync".equals(categoryKey) || "music.sync".equals(categoryKey) ||
                            "document.sync".equals(categoryKey) ||
                            (getResources().getBoolean(R.bool.isEnableSettingsTransfer) && !isRimDevice() &&
                                    "settings.sync".equals(categoryKey))) {
                        return true;
                    }
                } else {
                    if (isCloudContent(categoryKey) || isAppShortcutsEnabled(categoryKey) || "contacts.sync".equals(categoryKey) ||
                            isMessagesCategory(categoryKey) || "calllogs.sync".equals(categoryKey) ||
                            "photos.sync".equals(categoryKey) ||
                            "videos.sync".equals(categoryKey) || "music.sync".equals(categoryKey) ||
                            "document.sync".equals(categoryKey) ||
                            (getResources().getBoolean(R.bool.isEnableSettingsTransfer) && !isRimDevice() &&
                                    "settings.sync".equals(categoryKey))) {
                        return true;
                    }
                }
                break;
            // Peer OS values not named above are displayable.
            default:
                return true;
        }
        // Reached when a named OS case matched none of its allowed keys.
        return false;
    }

    /**
     * Exact, case-sensitive match against the messages, SMS, MMS and MMS-attachment keys. A null
     * key throws NullPointerException.
     */
    protected boolean isMessagesCategory(String categoryKey){
        return (categoryKey.equals("messages.sync") || categoryKey.equals("sms.sync") ||
                categoryKey.equals("mms.sync") || categoryKey.equals("mms.sync.attachments"));
    }

    /**
     * True only for the app-shortcut key, and only when the feature resource is on.
     */
    public boolean isAppShortcutsEnabled(String categoryKey){
        return getResources().getBoolean(R.bool.mct_is_app_shortcut_enabled) && categoryKey.equals("application_shortcuts.sync");
    }

    /**
     * Anything not null and not settings, contacts, cloud content, messages or call logs counts as
     * media, including unknown keys. The settings, contacts and call-log tests ignore case; the
     * cloud and message tests do not.
     */
    protected boolean isMediaItem(String categoryName) {
        return (categoryName != null && !categoryName.equalsIgnoreCase("settings.sync")
                && !categoryName.equalsIgnoreCase("contacts.sync") && !isCloudContent(categoryName)
                && !isMessagesCategory(categoryName) && !categoryName.equalsIgnoreCase("calllogs.sync"));
    }

    /**
     * When connected to the SSID configured as blacklisted, this offers a switch with a message
     * chosen by the preferred network's status. When Wi-Fi is not connected, it shows the no-Wi-Fi
     * dialog. Connected to any other SSID, it does nothing.
     */
    protected void switchWiFi44() {
        if (mWifiStatusProvider != null && mWifiStatusProvider.isWifiConnected()) {
            String blacklistedSsid = getResources().getString(R.string.mct_blacklisted_wifi_ssid);
            String preferredSsid = getResources().getString(R.string.mct_preferred_wifi_ssid);
            // The comparison ignores case, and an empty current SSID never matches.
            if (!mWifiStatusProvider.getCurrentWiFiSSID().isEmpty()
                    && mWifiStatusProvider.getCurrentWiFiSSID().equalsIgnoreCase(blacklistedSsid)) {
                int preferredNetworkStatus = mWifiStatusProvider.getPreferredNetworkStatus(preferredSsid);
                String message;
                if (preferredNetworkStatus == WifiStatusProvider.PREFERRED_NETWORK_AVAILABLE) {
                    message = getString(R.string.switch_to_preferred_wifi_network, preferredSsid);
                } else if (preferredNetworkStatus == WifiStatusProvider.PREFERRED_NETWORK_NOT_AVAILABLE) {
                    message = getString(R.string.preferred_wifi_network_not_available);
                } else if (preferredNetworkStatus == WifiStatusProvider.NO_OTHER_NETWORKS_AVAILABLE) {
                    message = getResources().getString(R.string.no_other_wifi_networks_available, preferredSsid);
                } else {
                    // A status not listed above still opens the dialog, with an empty message.
                    message = "";
                }
                showSwitchToPreferredNetwork(message);
            }
        } else {
            // Passes the app label, which the body string formats in.
            showNoWiFiConnection(R.string.mct_andr_on_bb_blacklisted_wifi_issues_title,
                    R.string.mct_andr_on_bb_wifi_issues_body, MctUtils.getAppsLabel(getApplicationContext()));
        }
    }

    /**
     * Like switchWiFi44, but it needs a non-null preferred SSID and does nothing when Wi-Fi is
     * disconnected.
     */
    protected void switchWiFi45() {
        if (mWifiStatusProvider != null && mWifiStatusProvider.isWifiConnected()) {
            String blacklistedSsid = getResources().getString(R.string.mct_blacklisted_wifi_ssid);
            String preferredSsid = getResources().getString(R.string.mct_preferred_wifi_ssid);
            if (preferredSsid != null && !mWifiStatusProvider.getCurrentWiFiSSID().isEmpty()
                    && mWifiStatusProvider.getCurrentWiFiSSID().equalsIgnoreCase(blacklistedSsid)) {
                int preferredNetworkStatus = mWifiStatusProvider.getPreferredNetworkStatus(preferredSsid);
                // Only PREFERRED_NETWORK_AVAILABLE opens the switch dialog here.
                if (preferredNetworkStatus == WifiStatusProvider.PREFERRED_NETWORK_AVAILABLE) {
                    showSwitchToPreferredNetwork(getString(R.string.switch_to_preferred_wifi_network, preferredSsid));
                } else if (preferredNetworkStatus == WifiStatusProvider.PREFERRED_NETWORK_NOT_AVAILABLE) {
                    getString(R.string.preferred_wifi_network_not_available);
                } else if (preferredNetworkStatus == WifiStatusProvider.NO_OTHER_NETWORKS_AVAILABLE) {
                    getResources().getString(R.string.no_other_wifi_networks_available, preferredSsid);
                }
            }
        }
    }

    /**
     * Warning dialog with "no thanks" as the positive button and a Wi-Fi settings button as the
     * negative one. The dialog is kept in mCustomAlertDialog.
     */
    protected void showSwitchToPreferredNetwork(String message) {
        String title = getResources().getString(R.string.switch_to_preferred_wifi_network_title);
        DialogInterface.OnClickListener noThanksListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        // The negative listener is null at first and replaced below.
        DialogDetails details = new DialogDetails(ContentTransferBaseActivity.this, DialogDetails.MessageType.WARNING,
                title, message, getString(R.string.mct_recommendation_button_nothanks), noThanksListener,
                getString(R.string.wifi_settings_button), null);
        // Opening Wi-Fi settings can fail on devices without that screen; the exception is
        // swallowed and the dialog is still closed.
        details.setNegativeButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception e) {
                }
            }
        });
        mCustomAlertDialog = mDialogFactory.createAlertDialog(details);
        mCustomAlertDialog.setOwnerActivity(this);
        mCustomAlertDialog.show();
    }

    /**
     * Error dialog whose only button cancels it.
     */
    protected void showNoWiFiConnection(int titleResId, int messageResId, String appLabel) {
        String title = getString(titleResId);
        // With an app label, the message resource is formatted with it; otherwise the raw string
        // is used.
        String message = appLabel != null ? getString(messageResId, appLabel) : getString(messageResId);
        DialogDetails details = new DialogDetails(ContentTransferBaseActivity.this, DialogDetails.MessageType.ERROR,
                title, message, getResources().getString(R.string.ok), null);
        details.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        mDialogFactory.createGenericAlertDialog(details).show();
    }

    /**
     * Shows the default no-Wi-Fi error only when a status provider exists and reports Wi-Fi as
     * disconnected.
     */
    protected void showNoWiFiConnection() {
        if (mWifiStatusProvider != null && !mWifiStatusProvider.isWifiConnected()) {
            showNoWiFiConnection(R.string.mct_andr_on_bb_wifi_issues_title, R.string.mct_andr_on_bb_wifi_issues_body,
                    MctUtils.getAppsLabel(getApplicationContext()));
        }
    }

    /**
     * Sets the current operator code for MctUtils in every case. When collection is enabled in
     * resources, it also applies the standard data-collection settings.
     */
    protected void setDataCollectionProperties() {
        MctUtils.setCurrent_Opco(getResources().getString(R.string.mct_data_collector_opco));
        if (getResources().getBoolean(R.bool.mct_data_collector_enable)) {
            mLog.i(getTag().toString(), "Data collection is enabled");
            String remoteServerUrl = getResources().getString(R.string.mct_data_collector_server);
            String appToken = getResources().getString(R.string.mct_data_collector_schema);
            String syncNsUrl = getResources().getString(R.string.mct_data_collector_send_data);
            String opco = getResources().getString(R.string.mct_data_collector_opco);
            String countdyConnectionUrl = getResources().getString(R.string.mct_countly_connection);
            applyDataCollectionStandardSettings();
        } else {
            mLog.i(getTag().toString(), "Data collection is disabled");
        }
    }

    /**
     * Records the transfer method in the NP values. OTG or iOS OTG gives the OTG method; otherwise
     * it stays FIXED_AP. On a hotspot named "Device Hotspot" with AP mode on, or on a hotspot with
     * Wi-Fi off, the link type becomes HOTSPOT-S or HOTSPOT-T from the local origin, and the
     * method recorded is still FIXED_AP.
     */
    protected void setTransferMethod(){
        AutomaticWifiDirect.TransferMethods transferMethod = AutomaticWifiDirect.TransferMethods.FIXED_AP;
        if (isOTGModeActive()) {
            transferMethod = AutomaticWifiDirect.TransferMethods.MCT_PAIRING_TYPE_OTG;
        } else if (isIosOTGModeActive()) {
            transferMethod = AutomaticWifiDirect.TransferMethods.MCT_PAIRING_TYPE_OTG;
        } else if (mWifiManager.isWifiEnabled() ) {
            // Any SSID other than the hotspot name counts as a fixed access point.
            if(!"Device Hotspot".equals(mWifiStatusProvider.getSSID())) {
                transferMethod = AutomaticWifiDirect.TransferMethods.FIXED_AP;
            } else if (mWifiStatusProvider.isAPModeEnabled()) {
                // "source" origin gives HOTSPOT-S, anything else HOTSPOT-T. dcHotspotValidation
                // later copies these values between the local and remote collections.
                String pairType = "source".equals(mDataCollectionWrapper.getLocalCollection().getNetworking().getOrigin())
                        ? "HOTSPOT-S" : "HOTSPOT-T";
                setPairingType(pairType);
            }
        } else if (mWifiStatusProvider.isAPModeEnabled()) {
            String pairType = "source".equals(mDataCollectionWrapper.getLocalCollection().getNetworking().getOrigin())
                    ? "HOTSPOT-S" : "HOTSPOT-T";
            setPairingType(pairType);
        }
        // Recorded after every branch, so the key is always written.
        setAdditionalValues("transfer_method", transferMethod.get());
    }

    /**
     * Records "share" for file-share sessions and "transfer" otherwise.
     */
    protected void setSessionType(boolean isFileShareMode){
        mDataCollectionWrapper.getLocalCollection().getApplication().setSessionType(isFileShareMode ? "share" : "transfer");
    }

    /**
     * Writes the link type. An "otg" type, compared without case, also clears the peer's identity
     * fields when iOS OTG is active.
     */
    protected void setPairingType(String pairType) {
        mDataCollectionWrapper.getLocalCollection().getNetworking().setLinkType(pairType);
        if (pairType.equalsIgnoreCase("otg")) {
        	resetOTGSourceDataCollection();
        }
    }

    /**
     * When collection is enabled, records SSID, link speed and a channel-width value from the
     * current Wi-Fi connection. Any exception is logged and the remaining fields are skipped.
     */
    protected void applyDataCollectionWifiSettings() {
        if (getResources().getBoolean(R.bool.mct_data_collector_enable)) {
            try {
                WifiInfo connection = mWifiManager.getConnectionInfo();
                String connectedSSid = getConnectedSSid();
                mLog.i(getTag().toString(), "applyDataCollectionWifiSettings setting SSID LinkSpeed and Channel Width");
                if(isDcUserConsentAllowed()) {
                    // The SSID is stored only with user consent, and any double quotes in it are
                    // removed first.
                    mDataCollectionWrapper.getLocalCollection().getNetworking().setSSID(connectedSSid.replace("\"", ""));
                }
                mDataCollectionWrapper.getLocalCollection().getNetworking().setLinkSpeed(connection.getLinkSpeed());
                mDataCollectionWrapper.getLocalCollection().getNetworking().setChannelWidth(connection.getRssi());
            } catch (Exception e) {
                mLog.e(getTag().toString(), "applyDataCollectionWifiSettings", e);
            }
        }
    }

    /**
     * Asks the injected SyncDrive instance whether the user is provisioned.
     */
    protected boolean hasTheUserBeenProvisioned(){
        return mSyncDrive.isUserProvisioned();
    }

    /**
     * Fills the standard local fields: account data (with the stored manual MDN and the consent
     * state), time zone, unified flag, device id and default location values. Then version,
     * carrier, device and crash information follow, and iOS OTG peer identity fields are cleared.
     */
    protected void applyDataCollectionStandardSettings() {
        String mdn = mPreferencesEndPoint.getStringPreference("manual_mdn");
        DataCollectorHandler.populate(this, mDataCollectionWrapper.getLocalCollection().getAccount(),mdn,isDcUserConsentAllowed());
        mDataCollectionWrapper.getLocalCollection().getNpValues().setTimezone(TimeZone.getDefault().getID());
        setAdditionalValues("mct_unified", String.valueOf(getResources().getBoolean(R.bool.mct_integrated)));
        setAdditionalValues("device_id", getDeviceID());
        // Placeholder values that the location dialog and check later overwrite.
        setAdditionalValues("LocationPopup", "false");
        setAdditionalValues("LocationServices", "na");


        // Writes the run type first and then the version, so both are set before any upload.
        applyDataCollectionVersionInfo();
        applyDataCollectionAdditionalInfo(mDataCollectionWrapper.getLocalCollection().getNpValues());
        applyDataCollectionDeviceInfo();
        applyCrashError();
        resetOTGSourceDataCollection();
    }

    /**
     * In iOS OTG mode, blanks the peer's IMEI, MSISDN and SSID in the remote collection. In other
     * modes it does nothing.
     */
    private void resetOTGSourceDataCollection() {

        if (isIosOTGModeActive()) {
            mLog.i(getTag().toString(), "reset iOS OTG mode Source Data Collection ");
        mDataCollectionWrapper.getRemoteCollection().getAccount().setIMEI("");
        mDataCollectionWrapper.getRemoteCollection().getAccount().setMSISDN("");
        mDataCollectionWrapper.getRemoteCollection().getNetworking().setSSID("");
        }
    }

    /**
     * Marks both the OTG section and the networking link type as "otg". The second step can also
     * clear the iOS peer identity.
     */
    protected void recordOTGDataCollection() {
        mLog.i(getTag().toString(), "recordOTGDataCollection ");
        mDataCollectionWrapper.getLocalCollection().getOTG().setLinkType("otg");
        setPairingType("otg");
    }

    /**
     * When a persisted crash exists, error 1003 is added once; an existing entry is not added
     * again.
     */
    private void applyCrashError(){
        String error= mUncaughtExceptionHelper.getPersistedThrowable();
        if(error!=null){
            Errors errors = mDataCollectionWrapper.getLocalCollection().getErrors();
            if(!errors.getErrors().containsKey(1003)) {
                mLog.d(getTag().toString(), "applyCrashError: %s", error);
                errors.add(1003);
            }
        }

    }

    /**
     * Stores the network operator as carrier id and the SIM operator as active carrier id, plus
     * the internal version string.
     */
    void applyDataCollectionAdditionalInfo(NPValues npVals) {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        npVals.setCarrierId(telephonyService.getNetworkOperator());
        npVals.setActiveCarrierId(telephonyService.getSimOperator());
        npVals.setInternalVersion(getString(R.string.datacollector_internal_version_number));
    }

    /**
     * The predator flag takes priority over the standalone flag; with neither set, the run type is
     * unified.
     */
    void applyRunType(){

        if(getResources().getBoolean(R.bool.mct_predator)){
            mDataCollectionWrapper.getLocalCollection().getNpValues().setPredator();
        }else if(getResources().getBoolean(R.bool.mct_standalone)){
            mDataCollectionWrapper.getLocalCollection().getNpValues().setStandalone();
        }else{
            mDataCollectionWrapper.getLocalCollection().getNpValues().setUnified();
        }

    }

    /**
     * Records the run type and the package version name, both as an NP value and in the
     * application section. If the package lookup fails, the version is an empty string.
     */
    void applyDataCollectionVersionInfo() {
        applyRunType();
        String versionName;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mLog.e(TAG, "Cannot retrieve version", e);
            versionName = "";
        }
        mLog.d(TAG, "Data Collection Application version is %s", versionName );
        setAdditionalValues("version", versionName.toString());
        mDataCollectionWrapper.getLocalCollection().getApplication().setVersion(versionName.toString());
    }

    /**
     * Copies OS, model, manufacturer, firmware display string and device id into the device and
     * functional-duration sections.
     */
    void applyDataCollectionDeviceInfo() {
        mLog.d(TAG, "applyDataCollectionDeviceInfo");
        mDataCollectionWrapper.getLocalCollection().getDevice().setOs(getDevOs());
        mDataCollectionWrapper.getLocalCollection().getDevice().setOsVersion(getDevOsVersion());
        mDataCollectionWrapper.getLocalCollection().getDevice().setManufacturer(android.os.Build.MANUFACTURER);
        mDataCollectionWrapper.getLocalCollection().getDevice().setModel(android.os.Build.MODEL);
        mDataCollectionWrapper.getLocalCollection().getDevice().setFirmware(android.os.Build.DISPLAY);
        mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setDeviceModel(android.os.Build.MODEL);
        mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setDeviceOS(getDevOs());
        mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setDeviceId(getDeviceID());
    }

    /**
     * Reads the "internalVersion" meta-data entry of the application. It returns "n/a" when there
     * is no meta-data, the entry is empty, or the lookup fails.
     */
    private String getInternalAppVersion(){
        String internalVersion = "n/a";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData != null)
            {
                String metaValue = ai.metaData.getString("internalVersion");
                if(metaValue != null && metaValue.length() != 0 )
                {
                    internalVersion = metaValue;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            mLog.e(TAG, "Cannot retrieve version", e);
        }
        return internalVersion;
    }

    /**
     * Returns the secure settings ANDROID_ID value, or null if reading it throws.
     */
    private String getDeviceID(){
        String deviceId=null;
        try{
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception e) {
            mLog.e(TAG, "Cannot retrieve device Id", e);
            e.printStackTrace();
        }
        return deviceId;
    }

    protected void showMctError(String message){
        showMctError(getString(R.string.error_dialog_title),message);
    }

    protected void showMctError(String title,String message){
        showMctError(title,message,false);
    }

    /**
     * Shows an information alert with one OK button. With restart set, OK also restarts the app.
     * Nothing is shown while the activity is finishing.
     */
    protected void showMctError(String title,String message, final boolean restart){
        if (isFinishing()) return;
        DialogInterface.OnClickListener negativelistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (restart) doRestartApp();
            }
        };
        AlertDialogUtil.showMCTAlert(DialogDetails.MessageType.INFORMATION, mDialogFactory, ContentTransferBaseActivity.this,
                title, message, null, null,  getString(R.string.ok),negativelistener, null, false);
    }

    /**
     * Only when both the global file-share content and the application's copy are in file-share
     * mode, the current inventory is stopped and replaced with the shared items.
     */
    protected void checkForFileShare(){
        if(FileShareContent.getInstance().isFileShareMode() && SyncDriveApplication.fileShareContent!=null
                && SyncDriveApplication.fileShareContent.isFileShareMode()) {
            mLog.d(TAG, "checkForFileShare:");

            //To clear existing Inventory
            Mct.getInstance().stopInventoryExtraction();

            //To transfer source file share Files to target
            Mct.getInstance().populateFileShareInventory(SyncDriveApplication.fileShareContent.getItemCollection());
        }
    }

    /**
     * Creates the receiver once and reuses it. It points the receiver at this activity, then
     * registers it for the status-update action through the local broadcast manager.
     */
    protected void registerForStatUpdate() {
        if (statusUpdateReceiver == null) {
            statusUpdateReceiver = new StatusUpdateReceiver();
        }

        // The observer is set again on each call, so a receiver reused after
        // unRegisterForStatUpdate gets its observer back.
        statusUpdateReceiver.setObserver(this);
        statusUpdateReceiver.setObserversLog(mLog);

        // Register for local broadcasts
        MCTBroadcastManager.getInstance(this.getBaseContext()).registerReceiverLocal(statusUpdateReceiver,
                new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
    }

    /**
     * Unregisters the receiver and detaches this observer, but keeps the receiver object for a
     * later registration.
     */
    protected void unRegisterForStatUpdate() {
        if (statusUpdateReceiver != null) {
            MCTBroadcastManager.getInstance(this.getBaseContext()).unregisterReceiverLocal(statusUpdateReceiver);
            statusUpdateReceiver.setObserver(null);
        }
    }

    /**
     * Created lazily by registerForStatUpdate and kept for reuse.
     */
    private StatusUpdateReceiver statusUpdateReceiver;
    @Override
    public  void statusUpdate(int eventID, String eventDescription, String autoConnectSSid, String authenticationKey) {
        mLog.d(TAG, "TRIGGERED eventID=%d, descr=%s", eventID, eventDescription);
        // Event ids are matched as bare numbers. Event 34 starts the scan timer; 6 closes it and
        // starts the selection timer; 3 starts the pairing timer; 7 or 31 close it and restart the
        // selection timer; 33 closes the selection timer. Any other id is only logged.
        if (34 == eventID) {
            lContentScanningStart = System.currentTimeMillis();
        } else if(6 == eventID) {
            // Durations are whole seconds, cut down by integer division. For example, 95,400 ms
            // gives 95.
            int duration = (int)((System.currentTimeMillis() - lContentScanningStart)/1000);
            lSelectionStartTime = System.currentTimeMillis();
            mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setContentScanningTime((duration));
            mLog.d(getTag().toString(), "%s, total time=%d", eventDescription, duration);
            // update data collection at Source side
            try {
                // Sends the updated local collection as JSON to the service. A failure, including
                // a missing interface, is only logged.
                mServiceInterface.setDataCollection(mDataCollectionWrapper.getLocalCollection().asJson().toString());
            } catch (Exception e) {
                mLog.d(getTag().toString(), "Unable to reset data collection - no scanning time from source", e.getMessage());
            }
        } else if(3 == eventID) {
            lPairingStartTime = System.currentTimeMillis();
        } else if(7 == eventID || 31 == eventID) {
            lSelectionStartTime = System.currentTimeMillis();
            // Pairing time runs from event 3 to this event. For example, 12,700 ms records 12
            // seconds. If event 3 was not seen, the start time is 0 or left over from an earlier
            // session.
            int duration = (int)((lSelectionStartTime-lPairingStartTime)/1000);
            mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setDevicePairingTime(duration);
            mLog.d(getTag().toString(), "%s(selection started), total time=%d", eventDescription, duration);
        } else if(33 == eventID) {
            // Selection time runs from the most recent event 6, 7 or 31 to now.
            int duration = (int)((System.currentTimeMillis() - lSelectionStartTime)/1000);
            mDataCollectionWrapper.getLocalCollection().getFunctionalDuration().setContentSelectionTime((duration));
            mLog.d(getTag().toString(), "End Selection(%s), total time=%d", eventDescription, duration);
        } else {
            mLog.d(getTag().toString(), "just recognize (no DC) eventID=%d, descr=%s", eventID, eventDescription);
        }
    }

    @Override
    public String getListenerTag() {
        return getTag().toString();
    }

    @Override
    public void sourceModeStarted() {
    }

    @Override
    public void sourceModeStopped() {
    }

    /**
     * Picks the OTG or the normal minimum battery percentage from resources and builds the warning
     * text, using the OTG wording when either OTG mode is active. The result of
     * BatteryLevelManager.showLowBatteryErrorDialog is returned.
     */
    protected boolean showErrorIfBatteryLow() {
        int lowBatteryLevel;
        if (isOTGModeActive()) {
            lowBatteryLevel = getResources().getInteger(R.integer.mct_otg_min_recommended_battery_percentage);
        } else {
            lowBatteryLevel = getResources().getInteger(R.integer.mct_min_recommended_battery_percentage);
        }
        BatteryLevelManager batteryLevelManager = new BatteryLevelManager(this, getApplicationContext(),
                lowBatteryLevel,mDialogFactory);
        String title = getString(R.string.low_battery_title);
        String msg = getString(R.string.mct_battery_level_warning,
                "" + lowBatteryLevel, getString(R.string.application_label));

        // The OTG message takes only the percentage, without the app label.
        if (isOTGModeActive() || isIosOTGModeActive()) {
            msg = getString(R.string.mct_battery_level_warning_otg, "" + lowBatteryLevel);
        }
        return batteryLevelManager.showLowBatteryErrorDialog(title, msg);
    }


    /**
     * When the target SDK check for Lollipop passes and the resource flag allows it, records
     * whether power-save mode is on and warns the user if it is. Errors are logged and the dialog
     * is skipped.
     */
    protected void showBatterySaverModeEnabled() {
        if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.LOLLIPOP, getApplicationContext())){
            if (getResources().getBoolean(R.bool.is_battery_saver_enabled)) {
                try {
                    PowerManager pMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (pMan != null && pMan.isPowerSaveMode()) {
                        mLog.d(TAG, "Power Saver Mode Enabled ");
                        setAdditionalValues("BatterySaver", "true");
                        showPowerSaverMessage();
                    } else {
                        mLog.d(TAG, "Power Saver Mode DISABLED ");
                        setAdditionalValues("BatterySaver", "false");
                    }
                } catch (Exception e) {
                    mLog.d(TAG, "Exception in showBatterySaverModeEnabled() : ContentTransferBaseActivity",e);
                    e.printStackTrace();
                }
            }
        } else {
            mLog.d(TAG, "Power save mode not supported in this api");
        }
    }

    /**
     * Warning without an icon; its OK button cancels it.
     */
    protected void showPowerSaverMessage(){
        String message = getString(R.string.mct_battery_save_enabled_body,getString(R.string.application_label));
        String title= getString(R.string.mct_battery_save_enabled_title);
        final DialogDetails details = new DialogDetails(ContentTransferBaseActivity.this,
                DialogDetails.MessageType.WARNING, title, message,
                getResources().getString(R.string.ok), null);
        details.setIconRequired(false);
        details.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = mDialogFactory.createGenericAlertDialog(details);
        alertDialog.show();
    }

    /**
     * X position of the last ACTION_DOWN, used to measure the swipe when ACTION_UP arrives.
     */
    public float lastX;
    /**
     * Minimum horizontal distance in pixels, compared with the absolute difference of the X
     * values.
     */
    final int SWIPE_MIN_DISTANCE = 120;
    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // Only the down and up actions matter, and the move events in between are ignored. For
        // example, down at x=300 and up at x=150 gives a distance of 150, which is at least 120,
        // so MOVE_LEFT is reported.
        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = touchevent.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                float currentX = touchevent.getX();
                float deltaX = Math.abs(lastX - currentX);
                mLog.d(TAG,"onTouchEvent: swipe distance "+deltaX);
                // A swipe with equal X values cannot get past this check, because its distance is
                // 0.
                if (deltaX >= SWIPE_MIN_DISTANCE) {
                    if (lastX < currentX) {
                        swipeDirection(MOVE_RIGHT);
                    }
                    if (lastX > currentX) {
                        swipeDirection(MOVE_LEFT);
                    }
                }
                break;
            }
        }
        // Returns false, so the event is never marked consumed and normal handling continues.
        return false;
    }

    /**
     * Empty hook that receives MOVE_LEFT or MOVE_RIGHT from onTouchEvent.
     */
    public void swipeDirection(int swipe){

    }

    /**
     * Direction codes passed to swipeDirection.
     */
    public final int MOVE_LEFT = 1;
    public final int MOVE_RIGHT = 2;
    /**
     * Name of the tab currently shown, kept for subclasses through getCurrentTab and
     * setCurrentTab.
     */
    public String currentTab = "";
    public boolean isOTGCableTab = false;

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public boolean isOTGCableTab() {
        return isOTGCableTab;
    }

    public void setOTGCableTab(boolean OTGTypeTab) {
        isOTGCableTab = OTGTypeTab;
    }

    /**
     * Always returns false.
     */
    protected boolean isDevDebugFlavor(){
        mLog.getLogToLogCat();
        return false;
    }

    /**
     * Clears every saved restore detail with a synchronous commit, then creates a contact vCard
     * helper and marks it as shutting down. Exceptions are logged and the cleanup ends there.
     */
    protected void cleanupPreviousRestoreDetails() {
        try {
            SharedPreferences preferences = getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
            mLog.d(TAG, "cleanupPreviousRestoreDetails: " + preferences.getAll());
            // Uses the account XML resource from the MCT SDK package.
            contactVcard = new ContactVcardImpl(getApplicationContext(), com.minonia.mct.sdk.R.xml.account);
            contactVcard.setShuttingDown(true);
        } catch (Exception e) {
            mLog.d(TAG, "Exception in cleanupPreviousRestoreDetails() : ContentTransferBaseActivity",e);
            e.printStackTrace();
        }
    }

    IContactVcard contactVcard = null;

    /**
     * With the location-service resource on and API level P or higher, returns whether location is
     * enabled and records "on" or "off". In every other case, including an exception, it returns
     * true.
     */
    protected boolean ismctLocationEnabled(Context context) {
        if (getResources().getBoolean(R.bool.mct_location_service)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        gps_enabled = lm.isLocationEnabled();
                        setAdditionalValues("LocationServices", (gps_enabled) ? "on" : "off");

                        return gps_enabled;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Devices below P, or a disabled resource flag, count as enabled, so no location prompt is
        // shown there.
        return true;
    }

	/**
	 * Asks the user to turn on location. Enable opens the location settings for a result, and
	 * Dismiss only records the choice. Each choice is stored under LocationPopup.
	 */
	protected void showLocationAlert(){

        final DialogDetails details = new DialogDetails(ContentTransferBaseActivity.this, DialogDetails.MessageType.WARNING,
                getString(R.string.mct_enable_Location_title),
                getString(R.string.mct_enable_location_message),

                getString(R.string.mct_button_Enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setAdditionalValues("LocationPopup", "enable");

                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The result comes back to onActivityResult, which checks again and shows this
                // dialog again while location is still off.
                startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION_SERVICES);

            }
        }, getString(R.string.mct_button_Dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setAdditionalValues("LocationPopup", "dismiss");

                dialog.dismiss();

            }
        });

        AlertDialog alertDialog = mDialogFactory.createGenericAlertDialog(details);
        alertDialog.show();
        details.setIconRequired(false);
    }

       /**
        * After the location settings screen returns, checks location again and repeats the prompt
        * if it is still off. Other request codes are ignored here.
        */
       @Override
           protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE_ENABLE_LOCATION_SERVICES) {
               if (!ismctLocationEnabled(ContentTransferBaseActivity.this)) {
                   showLocationAlert();
           }
     }
   }

    /**
     * Vibrates for 50 ms when the system haptic-feedback setting is 1 and the resource flag asks
     * for it. Errors are logged only.
     */
    protected void performHapticFeedback() {
        try {
            int isHapticFeedBackEnabled = Settings.System.getInt(getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
            mLog.d(TAG,"HapticFeedback status : "+isHapticFeedBackEnabled);
            // The setting defaults to 0 when it is absent, so no vibration happens.
            if(isHapticFeedBackEnabled == 1 && getResources().getBoolean(R.bool.mct_isHapticFeedback_required)) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);
            }
        }catch (Exception e) {
            mLog.d(TAG,"Exception in performHapticFeedback() : ContentTransferBaseActivity",e);
            e.printStackTrace();
        }
    }

    /**
     * Stores one string in the "GeneralPref" file. Errors are logged only.
     */
    public void saveUserConsent(String key, String value) {
        try {
            SharedPreferences sharedPref = getSharedPreferences("GeneralPref",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // apply() queues the write, and the commit() after it writes synchronously, so the
            // value is stored when this method returns.
            editor.putString(key, value).apply();
            editor.commit();
        }catch (Exception e) {
            mLog.d(TAG,"Exception in saveUserConsent() : MCTUserConsentActivity",e);
            e.printStackTrace();
        }
    }

    /**
     * Reads dc_user_consent_allowed from "GeneralPref"; a missing value counts as "no". If reading
     * fails, "no" is used.
     */
    protected boolean isDcUserConsentAllowed() {
        boolean isUserConsentAllowed = false;
        String userConsentState = "no";
        try {
            SharedPreferences sharedPref = getSharedPreferences("GeneralPref",
                    Context.MODE_PRIVATE);

            if (sharedPref != null) {
                userConsentState = sharedPref.getString("dc_user_consent_allowed", "no");
            } else {
                userConsentState = "no";
            }
            mLog.d(TAG, "Current DC User Consent state : " + userConsentState);
        }catch (Exception e) {
            mLog.d(TAG,"Exception in isDcUserConsent() : ContentTransferBaseActivity",e);
            e.printStackTrace();
        }
        // "yes" or "collect_data", in any case, allows collection. Every other value, including
        // unknown ones, gives false.
        if (userConsentState.equalsIgnoreCase("yes") || userConsentState.equalsIgnoreCase("collect_data")) {
            isUserConsentAllowed = true;
        } else if (userConsentState.equalsIgnoreCase("no")) {
            isUserConsentAllowed = false;
        }
        return isUserConsentAllowed;
    }

    /**
     * True only when DataUseDisclosure is "yes" in any case. A missing value, a read failure or
     * any other value gives false.
     */
    protected boolean isDataUseDisclosureEnabled() {
        boolean isDataUseDisclosureEnabled = false;
        String userDataUseDisclosureEnabled = "no";
        try {
            SharedPreferences sharedPref = getSharedPreferences("GeneralPref",
                    Context.MODE_PRIVATE);

            if (sharedPref != null) {
                userDataUseDisclosureEnabled = sharedPref.getString("DataUseDisclosure", "no");
            } else {
                userDataUseDisclosureEnabled = "no";
            }
            mLog.d(TAG, "Data Use Disclosure Consent state : " + userDataUseDisclosureEnabled);
        }catch (Exception e) {
            mLog.d(TAG,"Exception in isDataUseDisclosureEnabled() : ContentTransferBaseActivity",e);
            e.printStackTrace();
        }
        if (userDataUseDisclosureEnabled.equalsIgnoreCase("yes")) {
            isDataUseDisclosureEnabled = true;
        } else if (userDataUseDisclosureEnabled.equalsIgnoreCase("no")) {
            isDataUseDisclosureEnabled = false;
        }
        return isDataUseDisclosureEnabled;
    }

    /**
     * Saves the selection, its timestamp, and the same value under dc_user_consent_allowed, which
     * isDcUserConsentAllowed reads.
     */
    protected void saveUserConsentSelection(String userConsentSelection) {
        Log.d(TAG,"saveUserConsentSelection: userConsentSelection = " + userConsentSelection);
        saveUserConsent("UserConsent", userConsentSelection);
        saveUserConsent("UserConsentDate", getUserConsentSelectionDate());
        // Writing the same selection here is what lets "yes" or "collect_data" enable
        // consent-gated fields such as IMEI and SSID.
        saveUserConsent("dc_user_consent_allowed", userConsentSelection);
    }

    protected void saveDataUseDisclosure(String userDataUseDisclosure){
        Log.d(TAG,"saveDataUseDisclosure: userDataUseDisclosure = " + userDataUseDisclosure);
        saveUserConsent("DataUseDisclosure", userDataUseDisclosure);
        saveUserConsent("DataUseDisclosureDate", getUserConsentSelectionDate());
    }

    /**
     * Copies the stored consent and disclosure values and their timestamps into the NP values.
     * Missing choices default to "no" and missing dates to an empty string.
     */
    protected void recordUserConsentSelection() {
        try {
            Log.d(TAG,"logging UserConsentSelection. ");
            SharedPreferences sharedPref = getSharedPreferences("GeneralPref",
                    Context.MODE_PRIVATE);
            if (sharedPref != null) {
                setAdditionalValues("UserConsent", sharedPref.getString("UserConsent", "no"));
                setAdditionalValues("UserConsentDate", sharedPref.getString("UserConsentDate", ""));
                setAdditionalValues("DataUseDisclosure", sharedPref.getString("DataUseDisclosure", "no"));
                setAdditionalValues("DataUseDisclosureDate", sharedPref.getString("DataUseDisclosureDate", ""));
            }
        }catch (Exception e) {
            mLog.d(TAG,"Exception in recordUserConsentSelection() : ContentTransferBaseActivity",e);
            e.printStackTrace();
        }
    }

    /**
     * Formats the current time in the default time zone. Returns null if formatting throws.
     */
    protected String getUserConsentSelectionDate() {
        String timeStamp = null;
        try {
            Date mDate = new Date();
            // The pattern puts a literal T between date and time and another after the seconds. Z
            // adds the numeric zone offset, for example +0100.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'T'Z");
            sdf.setTimeZone(TimeZone.getDefault());
            timeStamp = sdf.format(mDate);
            mLog.d(TAG, "User consent time stamp : " + timeStamp);
        }catch (Exception e) {
            mLog.d(TAG,"Exception in getUserConsentSelectionDate() : MCTUserConsentActivity",e);
            e.printStackTrace();
        }
        return timeStamp;
    }
}
