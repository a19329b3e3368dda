/*
 * Runs the transfer mode-selection screen. onCreate wires the source and target buttons, runs the
 * battery-saver and location checks, and goes straight to a flow when the app was started for an
 * OTG device or with file-share content. While the RESUME_RESTORE flag in the RESTORE_DETAILS
 * preferences is set, both buttons and initPairingProcess call restoreNotification() instead of
 * starting a session. The source path broadcasts a source event and calls proceedWithTheSource().
 * The target path either checks Wi-Fi first or goes straight to pairing.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAbstractStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.adapters.MctTutorAdapter;
import com.minonia.android.ui.widgets.SwiperControl;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.utils.MctUtils;

public class MobileContentTransferIntro extends MctAbstractStartupActivity {

    private static final String TAG = "MCT_LandingPage";
    /**
     * Assigned in onCreate after setupView has run; the button listeners and initPairingProcess
     * read it only when invoked, so a click must not arrive before onCreate has set it.
     */
    private SharedPreferences mprefs;
    private CharSequence link1 = null;
    private CharSequence link2 = null;
    private CharSequence link3 = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_transfer_intro);
        setupView();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            showBatterySaverModeEnabled();
        }

        doOTGSubscribe();
        // The start event is broadcast before any branch below, so it is sent even when onCreate
        // jumps into the OTG or file-share flow.
        MctUpdateBroadcast.broadcastUpdate(this, MctUpdateBroadcast.MCT_EVENT_ID_START, null, null, null);
        if(mprefs == null) mprefs= getApplicationContext().getSharedPreferences("RESTORE_DETAILS", MODE_PRIVATE);
        // The mct_resume_restore_prompt resource gates only this check; with it false, a pending
        // RESUME_RESTORE flag is ignored here but still diverts both buttons to
        // restoreNotification().
        if(getResources().getBoolean(R.bool.mct_resume_restore_prompt) && true == mprefs.getBoolean("RESUME_RESTORE", false)){
            resume_restoreThread();
            // cancelResumeRestore is a static TransferHandler flag read right after
            // resume_restoreThread(); the notification is shown only while it is false.
            if(TransferHandler.cancelResumeRestore == false){
                restoreNotification();
            }
        }

        // otgDevice is the static field ATTOTGDeviceStartupActivity fills from the USB intent. An
        // attached device wins over file-share content, and file sharing also needs
        // mct_fileshare_feature.
        if (SyncDriveApplication.otgDevice != null) {
            launchClientPairingScreen();
        } else if (SyncDriveApplication.fileShareContent != null && getResources().getBoolean(R.bool.mct_fileshare_feature)) {
            mLog.d(TAG,"Launched as file sharing source!");
            sourceDetected();
        }

        if(!ismctLocationEnabled(this)){
            showLocationAlert();
        }
    }

    /**
     * Marks this device as the sender, broadcasts the source event with no extras and hands off to
     * proceedWithTheSource(); used by the source button and the file-share launch.
     */
    private void sourceDetected(){
        target = false;
        source = true;
        MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_SOURCE, null, null, null);
        proceedWithTheSource();
    }

    private void setupView() {

        final Button buttonFrom = (Button)findViewById(R.id.button_from);
        buttonFrom.setText(R.string.mct_mode_source_button_text);
        buttonFrom.setEnabled(true);
        buttonFrom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A pending resume wins; otherwise the source flow starts only when
                // isConnectedOnRim() is true, and if neither holds the click does nothing.
                if (true == mprefs.getBoolean("RESUME_RESTORE", false)) {
                    restoreNotification();
                } else if (isConnectedOnRim()) {
                    sourceDetected();
                }
            }
        });

        final Button buttonTo = (Button)findViewById(R.id.button_to);
        buttonTo.setText(R.string.mct_mode_target_button_text);
        buttonTo.setEnabled(true);
        buttonTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCameraPermissionAvailable()) {
                    initPairingProcess();
                }
            }
        });

        setupPolicies();

        if (getResources().getBoolean(R.bool.isTrialPeriodEnabled)) {
            applyTrialPeriod(new View[]{buttonFrom, buttonTo});
        }
    }
    /**
     * Calls the base version first, then applies the same resume and isConnectedOnRim() gate as
     * the source button. For a target, mct_enable_network_validation picks the route: with it off,
     * pairing launches directly; with it on, the Wi-Fi state decides between the error dialog and
     * StartDeviceAllowedScopeCheck().
     */
    @Override
    protected void initPairingProcess() {
        super.initPairingProcess();
        if (true == mprefs.getBoolean("RESUME_RESTORE", false)) {
            restoreNotification();
        } else if (isConnectedOnRim()) {
            source = false;
            target = true;
            MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_TARGET, null, null, null);
            if (getResources().getBoolean(R.bool.mct_enable_network_validation)) {
                // A null mWifiStatusProvider counts as connected, so the scope check still runs.
                if (mWifiStatusProvider != null && !mWifiStatusProvider.isWifiConnected()) {
                    showNoWiFiConnection(R.string.mct_network_failure_title, R.string.mct_andr_on_bb_wifi_issues_body, MctUtils.getAppsLabel(getApplicationContext()));
                } else {
                    StartDeviceAllowedScopeCheck();
                }
            } else {
                launchClientPairingScreen();
            }
        }
    }

    @Override
    protected void launchClientPairingScreen() {
        cleanupPreviousRestoreDetails();
        generateSessionInformation();
        super.launchClientPairingScreen();
    }

    private void initTutorScreen() {
        SwiperControl control = (SwiperControl) findViewById(R.id.swiper_control);
        MctTutorAdapter adapter = new MctTutorAdapter(this, getResources().getTextArray(R.array.mct_wiz_strings));
        adapter.addViews(false);
        control.setAdapter(adapter);
    }

    /**
     * Handles the optional-permission result. Nothing happens unless every mandatory permission is
     * granted; the consent result is given to mPermissionHelper before its methods rerun and the
     * source flow continues.
     */
    private void navigateToQRSourceScreen() {
        if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            mPermissionHelper.setCollectData(isDcUserConsentAllowed());
            mPermissionHelper.reRunAllMethods();
            proceedWithTheSource();
        }
    }

    /**
     * Same permission gate as the source variant, but ends in StartDeviceAllowedScopeCheck().
     */
    private void navigateToQRTargetScreen() {
        if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            mPermissionHelper.setCollectData(isDcUserConsentAllowed());
            mPermissionHelper.reRunAllMethods();
            StartDeviceAllowedScopeCheck();
        }
    }

    @Override
    protected void showNoWiFiConnection(int title, int message, String appName) {
        String clearTitle = getString(title);
        String clearMsg = appName != null ? getString(message, appName) : getString(message);

        final DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.ERROR, clearTitle, clearMsg,
                getResources().getString(R.string.ok), null);

        details.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK still launches pairing when either OTG mode is active; otherwise it only
                // cancels the dialog.
                if (isOTGModeActive() || isIosOTGModeActive()) {
                    launchClientPairingScreen();
                } else {
                    dialog.cancel();
                }
            }
        });

        mDialogFactory.createGenericAlertDialog(details).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                                                Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7 is compared as a literal and routes to the target variant; a
        // mandatory-permission result rechecks permissions before the scope check.
        if (requestCode == PermissionConstant.REQUEST_OPTIONAL_PERMISSION) {
            navigateToQRSourceScreen();
        } else if (requestCode == 7) {
            navigateToQRTargetScreen();
        }else if (requestCode == PermissionConstant.REQUEST_MANDATORY_PERMISSION){
            if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
                StartDeviceAllowedScopeCheck();
            }
        }else if(requestCode == REQUEST_CODE_RESUME_RESTORE){
            // A new thread is created when none exists or the previous one was already started,
            // since a Thread object can be started only once.
            if (resume_restoreThread == null || resume_restoreThread.getState() != Thread.State.NEW) {
                resume_restoreThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            mLog.e(TAG, "resumeRestore");
                            // A RemoteException from this call is only logged; the thread then
                            // ends without retrying.
                            mServiceInterface.resumeRestore();

                        } catch (RemoteException e)
                        {
                            e.printStackTrace();
                            mLog.e(TAG, "Exception in resumeRestore");
                        }
                    }
                });
            }
            resume_restoreThread.start();

        }
    }

    @Override
    public void deviceAdded(UsbDevice device, MtpDevice mtpDevice) {
        mLog.d(getTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG deviceAdded " + device.getDeviceName());
    }

    @Override
    public void deviceRemoved(UsbDevice device, MtpDevice mtpDevice) {
        mLog.d(getTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG deviceRemoved");
    }

    @Override
    public void sourceModeStopped() {
        mLog.d(getTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG sourceModeStopped");
    }

    @Override
    public void sourceModeStarted() {
        mLog.d(getTag().toString(), "ActivityTracer : MobileContentTransferIntro OTG sourceModeStarted");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        doOTGUnSubscribe();
    }

    @Override
    protected Object getTag() {
        return TAG;
    }
}
