/*
 * Splash screen for the transfer flow. onCreate reads the START_LOCATION flag written by
 * MCTGenericSplashStartupActivity and resets it to 0. If the flag was not 1, it restarts the app.
 * It also records whether the launch came from the remind-me notification. startSplashDelay runs a
 * background thread that retries connectToService until both service references are set, then puts
 * any attached or probed USB device into OTG mode. It then calls showUseConsent and finishes.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class MCTRealGenericSplashStartupActivity extends MctStartupActivity {
    Thread SplashThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isProperStart=false;
        SharedPreferences sharedPreferences = getSharedPreferences("PROPER_START_ACTIVITY",MODE_PRIVATE);
        // A missing key reads as 0, which counts as an improper start.
        int location = sharedPreferences.getInt("START_LOCATION",0);
        mLog.d(getTag().toString(), "ActivityTracer : PROPER_START_ACTIVITY : CURRENT START_LOCATION IS SET TO : "+location);
        if (location == 1){
            isProperStart = true;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Resetting to 0 on every creation means that only a launch through the generic splash,
        // which writes 1 again, is seen as proper; any direct re-creation reads 0.
        editor.putInt("START_LOCATION",0);
        editor.commit();
        mLog.d(getTag().toString(), "ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :0");

        if (!isProperStart){
            mLog.d(getTag().toString(), "ActivityTracer : IMPROPER START detected : RESTART after process was terminated");
            doRestartApp();
        }
        Bundle extras = getIntent().getExtras();
        // Defaults to "false" on every creation; it becomes "true" only when the try-later feature
        // is enabled and the extra matches ID 1234.
        mDataCollectionWrapper.getLocalCollection().getNpValues().setString("notification_launch", "false");
        if (getResources().getBoolean(R.bool.mct_is_tryLater_enabled) && extras != null && extras.containsKey("remind_me_notification")) {
            int notificationID = extras.getInt("remind_me_notification");
            if (notificationID == 1234){
                mDataCollectionWrapper.getLocalCollection().getNpValues().setString("notification_launch", "true");
                NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The matching notification is cancelled, so it disappears once the user has
                // opened it.
                notifManager.cancel(notificationID);
            }
        }
    }

    @Override
    protected void startSplashDelay () {
        // The delay and device are held in one-element arrays so the anonymous Runnable can read
        // them and update otgDevices[0] after probing.
        final int[] initialDelay = {SPLASH_TIME_OUT};
        final UsbDevice[] otgDevices = new UsbDevice[]{
                SyncDriveApplication.otgDevice
        };

        if(otgDevices[0] != null){
            // With a USB device already known, the first wait drops to 2 ms instead of
            // SPLASH_TIME_OUT.
            initialDelay[0] = 2;
        }

        SplashThread = new Thread(new Runnable() {
            public void run() {
                int delayTime = initialDelay[0];
                // Each pass sleeps and then tries connectToService, repeating until
                // mMobileContentTransfer and mServiceInterface are both non-null. Retries wait
                // half the initial delay, so an initial 2 ms becomes 1 ms per retry.
                while(true) {
                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    connectToService();
                    if ((mMobileContentTransfer == null) || (mServiceInterface == null)) {
                        delayTime = initialDelay[0]/2;
                    }else{
                        break;
                    }
                }

                // When the OTG feature is off, the device is ignored and the thread goes straight
                // to the consent step.
                if (bOTGFeatureEnabled) {
                    if (otgDevices[0] != null && OTGManager.isiOSDevice(otgDevices[0])) {
                        try {
                            mLog.d(TAG, "Found iOS Device(1): (MCTSDK-OTG)");
                            OTGManager.getInstance(getApplicationContext(), mLog, null).setOTGMode(otgDevices[0]);
                        } catch (Exception e) {
                            finishAllActivities();
                            SyncDrive.exit(getApplicationContext());
                        }
                    } else if (otgDevices[0] != null) {
                        try {
                            mLog.d(TAG, "Found Device(1): (MCTSDK-OTG)");
                            OTGManager otgManager = OTGManager.getInstance(getApplicationContext(), mLog, null);
                            // A non-iOS device is first registered through deviceProbedAttached,
                            // and only then is setOTGMode called; the iOS branch calls setOTGMode
                            // alone.
                            otgManager.deviceProbedAttached(otgDevices[0]);
                            otgManager.setOTGMode(otgDevices[0]);
                        } catch (Exception e) {
                            finishAllActivities();
                            SyncDrive.exit(getApplicationContext());
                        }
                    } else {
                        try {
                            mLog.d(TAG, "Probing Device: (MCTSDK-OTG)");
                            // No device came with the launch, so the thread looks for one already
                            // plugged in; a null result leaves OTG untouched.
                            otgDevices[0] = OTGManager.isOTGDevicePluggedIn(getApplicationContext());
                            if (otgDevices[0] != null) {
                                if (otgDevices != null && OTGManager.isiOSDevice(otgDevices[0])) {
                                    mLog.d(TAG, "Found iOS Device(2): (MCTSDK-OTG)");
                                    OTGManager.getInstance(getApplicationContext(), mLog, null).setOTGMode(otgDevices[0]);
                                } else {
                                    mLog.d(TAG, "Found Device(2): (MCTSDK-OTG)");
                                    OTGManager otgManager = OTGManager.getInstance(getApplicationContext(), mLog, null);
                                    otgManager.deviceProbedAttached(otgDevices[0]);
                                    otgManager.setOTGMode(otgDevices[0]);
                                    // The OTG status string is set only in this probed, non-iOS
                                    // branch.
                                    mDataCollectionWrapper.getLocalCollection().getOTG().setStatus("300");
                                }
                            }
                        } catch (Exception e) {
                            // Unlike the two branches above, a failure here exits without calling
                            // finishAllActivities first.
                            SyncDrive.exit(getApplicationContext());
                        }
                    }
                }
                // Runs on the splash thread once the service is connected, and after every OTG
                // branch that does not exit.
                showUseConsent();
                finish();
            }
        });

        SplashThread.start();
    }

    /**
     * The consent screen is shown only when file-share mode is active or data-collection consent
     * is enabled, and data-use disclosure is not enabled. In every other case the selection is
     * recorded and the intro opens.
     */
    protected void showUseConsent () {
        if ((SyncDriveApplication.fileShareContent != null && SyncDriveApplication.fileShareContent.isFileShareMode())
                || getResources().getBoolean(R.bool.isDataCollectionUserConsentEnabled)) {
            if (!isDataUseDisclosureEnabled()) {
                mLog.d(TAG, "Show User Consent screen.");
                startActivity(MCTUserConsentActivity.class);
            } else {
                recordUserConsentSelection();
                startActivity(MobileContentTransferIntro.class);
            }
        } else {
            recordUserConsentSelection();
            startActivity(MobileContentTransferIntro.class);
        }
    }

    @Override
    protected Object getTag() {
        // Used as the log tag in onCreate, in place of the TAG constant.
        return "MCT_SplashPage";
    }
}
