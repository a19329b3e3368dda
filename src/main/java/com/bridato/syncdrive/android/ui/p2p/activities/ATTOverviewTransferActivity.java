/*
 * Runs the combined intro and mode-selection screen. onCreate wires the source and target buttons
 * and, when the app was launched for an OTG device or with file-share content, goes straight to
 * the matching flow. A set RESUME_RESTORE flag in RESTORE_DETAILS diverts both button paths to
 * restoreNotification(). The target path does no Wi-Fi validation: performTargetDeviceLaunch calls
 * doMdoStart and then launchClientPairingScreen. onActivityResult routes permission and
 * resume-restore results.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.adapters.MctTutorAdapter;
import com.minonia.android.ui.widgets.SwiperControl;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.utils.MctUtils;

public class ATTOverviewTransferActivity extends MctAbstractStartupActivity {

    private static final String TAG = "MCT_LandingPage";
    protected Context mContext = null;
    /**
     * Assigned in onCreate; the source listener and initPairingProcess read it only when invoked.
     */
    private SharedPreferences mprefs;
    public int reason = 0;


    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calls the two-argument base onCreate with true, hence the MissingSuperCall suppression.
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.combined_intro_mode_selection);
        setupView();

        // Logs the SDK level and whether isTargetSDK_this accepts it, e.g. "running android
        // version 30, app supports true".
        mLog.d(TAG, "This device is running android version %d, app supports %s",
                android.os.Build.VERSION.SDK_INT,
                (MctUtils.isTargetSDK_this(Build.VERSION.SDK_INT, getApplicationContext()) ? "true" : "false"));

        if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.LOLLIPOP, getApplicationContext())) {
            showBatterySaverModeEnabled();
        }

        doOTGSubscribe();


        if (mprefs == null)
            mprefs = getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        // Unlike MobileContentTransferIntro, no mct_resume_restore_prompt resource gates this
        // resume check.
        if (true == mprefs.getBoolean("RESUME_RESTORE", false)) {
            resume_restoreThread();
            if (TransferHandler.cancelResumeRestore == false) {
                restoreNotification();
            }
        }

        // An attached OTG device wins and goes straight to the target launch; file sharing also
        // needs mct_fileshare_feature.
        if (SyncDriveApplication.otgDevice != null) {
            mLog.d(TAG, "Launched as OTG target!");
            performTargetDeviceLaunch();
        } else if (SyncDriveApplication.fileShareContent != null && getResources().getBoolean(R.bool.mct_fileshare_feature)) {
            mLog.d(TAG,"Launched as file sharing source!");
            sourceDetected();
        }

        if(!ismctLocationEnabled(this)){
            showLocationAlert();
        }

    }

    private void sourceDetected(){
        target = false;
        source = true;
        MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_SOURCE, null, null, null);
        proceedWithTheSource();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only undoes the doOTGSubscribe from onCreate; no progress dialog is dismissed here.
        doOTGUnSubscribe();
    }

    @Override
    public void deviceAdded(UsbDevice device, MtpDevice mtpDevice) {
        mLog.d(getTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG:  deviceAdded");
    }

    @Override
    public void deviceRemoved(UsbDevice device, MtpDevice mtpDevice) {
        mLog.d(getTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG deviceRemoved");
    }

    @Override
    public void sourceModeStopped() {
        mLog.d(getTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG sourceModeStopped");
    }

    @Override
    public void sourceModeStarted() {
        mLog.d(getTag().toString(), "ActivityTracer : ATTOverviewTransferActivity OTG sourceModeStarted");
    }

    /**
     * Shows a blocking upgrade prompt from app_upgrade_dialog that neither back nor an outside
     * touch can cancel, so one of its two buttons must close it. The upgrade button only
     * dismisses; the exit button dismisses and then calls doRestartApp().
     */
    private void checkforAppUpgrade() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PermissionDialogAppCompatAlertDialogStyle);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.app_upgrade_dialog, null);
        // builder.setView(view) installs the custom layout as the dialog body; the dialog is built
        // with builder.create() below.
        builder.setView(view);

        TextView cancelText = (TextView)view.findViewById(R.id.txtDialogTitle);
        Button upgradeBtn = (Button)view.findViewById(R.id.btn_deny_top);
        Button exitBtn = (Button)view.findViewById(R.id.btn_deny_bottom);
        TextView messageString = (TextView)view.findViewById(R.id.txt_pending_content);
        ImageView image = (ImageView) view.findViewById(R.id.icon);
        // INVISIBLE keeps the icon's layout space, whereas empty texts below are removed with
        // GONE.
        image.setVisibility(View.INVISIBLE);

        cancelText.setVisibility(View.VISIBLE);
        hideViewsOnEmptyText(messageString, getString(R.string.app_update_body));
        hideViewsOnEmptyText(upgradeBtn, getString(R.string.upgrade_button));
        hideViewsOnEmptyText(exitBtn, getString(R.string.exit_button));

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        // Listeners can be attached after show() because the buttons belong to the view the dialog
        // already displays.
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                doRestartApp();
            }
        });
    }

    /**
     * Sets the text to a copy where mSpanTokensHelper puts a bold StyleSpan between "##" tokens,
     * and sets LinkMovementMethod so clickable spans in the text respond to taps.
     */
    private void setBoldText(TextView tc){
        CharSequence seq = tc.getText();
        tc.setText(mSpanTokensHelper.setSpanBetweenTokens(seq, "##", new StyleSpan(Typeface.BOLD)));
        tc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A null or empty string hides the view with GONE; otherwise the text is set and visibility is
     * left as it was.
     */
    private void hideViewsOnEmptyText(TextView view,
                                      String viewTxt) {
        if (TextUtils.isEmpty(viewTxt)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(viewTxt);
        }
    }
    private void setupView() {

        final Button buttonSource = (Button)findViewById(R.id.mct_mode_source_button);
        buttonSource.setEnabled(true);
        buttonSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending resume diverts to restoreNotification(); otherwise isConnectedOnRim()
                // must be true before the source flow starts.
                if (true == mprefs.getBoolean("RESUME_RESTORE", false)) {
                    restoreNotification();
                } else if (isConnectedOnRim()) {
                    sourceDetected();
                }
            }
        });

        // Unlike the source button, this one is not explicitly enabled, so it keeps its state from
        // the layout.
        final Button buttonTarget = (Button)findViewById(R.id.mct_mode_target_button);
        buttonTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCameraPermissionAvailable()) {
                    initPairingProcess();
                }
            }
        });
        setupPolicies();
    }

    /**
     * Does not call super.initPairingProcess(). It registers via
     * doMdoRegister(mDataCollectionWrapper) first, then applies the resume and isConnectedOnRim()
     * gate; for a target it broadcasts the target event and launches without network validation.
     */
    @Override
    public void initPairingProcess() {
        mLog.d(TAG, " Camera Permission");
        super.doMdoRegister(mDataCollectionWrapper);
        if (true == mprefs.getBoolean("RESUME_RESTORE", false)) {
            restoreNotification();
        } else if (isConnectedOnRim()) {
            source = false;
            target = true;
            MctUpdateBroadcast.broadcastUpdate(getApplicationContext(), MctUpdateBroadcast.MCT_EVENT_ID_TARGET, null, null, null);
            performTargetDeviceLaunch();

        }
    }

    /**
     * Runs doMdoStart with mPreferencesEndPoint before pairing; both the OTG launch in onCreate
     * and initPairingProcess use it.
     */
    private void performTargetDeviceLaunch() {
        doMdoStart(mPreferencesEndPoint);
        launchClientPairingScreen();
    }

    /**
     * With auto-connect on, the helper is called whatever the current state. With it off,
     * enableWifi runs only when no Wi-Fi network is connected. Both calls pass "server.screen".
     */
    private void checkWifiConnection() {
        if (bAutoConnectEnabled) {
            checkforNetworkConnectionAndAutoConnect("server.screen");
        } else if (!isWifiNetworkConnected()) {
            enableWifi("server.screen");
        }
    }

    /**
     * Clears old restore details and generates session information before the base launch; reached
     * from performTargetDeviceLaunch, the mandatory-permission result and
     * navigateToQRTargetScreen.
     */
    @Override
    protected void launchClientPairingScreen() {
        cleanupPreviousRestoreDetails();
        generateSessionInformation();
        super.launchClientPairingScreen();
    }

    private void initTutorScreen() {
        SwiperControl control = (SwiperControl) findViewById(R.id.swiper_control);
        // When isRimDevice() is true, mct_wiz_rim_strings is used instead of mct_wiz_strings.
        MctTutorAdapter adapter = new MctTutorAdapter(this, getResources().getTextArray(isRimDevice() ? R.array.mct_wiz_rim_strings : R.array.mct_wiz_strings));
        adapter.addViews(false);
        control.setAdapter(adapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here a granted mandatory-permission result goes straight to launchClientPairingScreen
        // instead of a scope check; request code 7 routes to navigateToQRTargetScreen.
        if (requestCode == PermissionConstant.REQUEST_OPTIONAL_PERMISSION) {
            navigateToQRSourceScreen();
        } else if (requestCode == 7) {
            navigateToQRTargetScreen();
        } else if (requestCode == PermissionConstant.REQUEST_MANDATORY_PERMISSION) {
            if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
                launchClientPairingScreen();
            }
        } else if (requestCode == REQUEST_CODE_RESUME_RESTORE) {
            // The restore thread is reused only while it has not been started; otherwise a later
            // code 440 starts a new Thread object.
            if (resume_restoreThread == null || resume_restoreThread.getState() != Thread.State.NEW) {
                resume_restoreThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            mLog.e(TAG, "resumeRestore");
                            // A RemoteException is only logged; the thread then ends and the
                            // restore is not retried.
                            mServiceInterface.resumeRestore();

                        } catch (RemoteException e) {
                            e.printStackTrace();
                            mLog.e(TAG, "Exception in resumeRestore");
                        }
                    }
                });
            }
            resume_restoreThread.start();
        }
    }
    /**
     * Continues the source flow only when every mandatory permission is granted, after giving the
     * consent result to mPermissionHelper and rerunning its methods.
     */
    private void navigateToQRSourceScreen() {
        if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            mPermissionHelper.setCollectData(isDcUserConsentAllowed());
            mPermissionHelper.reRunAllMethods();
            proceedWithTheSource();
        }
    }

    /**
     * Same permission gate as navigateToQRSourceScreen, but ends in launchClientPairingScreen.
     */
    private void navigateToQRTargetScreen() {
        if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            mPermissionHelper.setCollectData(isDcUserConsentAllowed());
            mPermissionHelper.reRunAllMethods();
            launchClientPairingScreen();
        }
    }

    @Override
    protected Object getTag() {
        return TAG;
    }
}
