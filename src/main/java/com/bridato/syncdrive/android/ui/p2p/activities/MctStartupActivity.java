package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.minonia.mct.android.ui.MctLauncherWrapper;

/**
 * The splash screen: starts the launcher service, makes sure the mandatory permissions are
 * granted, waits until the transfer service is connected and then opens the consent screen or the
 * home screen.
 */
public class MctStartupActivity extends MctAbstractStartupActivity {

    /**
     * Milliseconds the splash stays up, and the period of the checks for the service.
     */
    protected static final int SPLASH_TIME_OUT = 2000;

    private Handler mSplashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is the first screen of a start.
        super.onCreate(savedInstanceState, true);
        if (getExited()) {
            return;
        }
        TextView label = new TextView(this);
        label.setText(R.string.application_label);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(24);
        setContentView(label);

        MctLauncherWrapper.setFileShareContent(SyncDriveApplication.fileShareContent);
        theLauncher.start();

        if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            startSplashDelay();
        } else {
            mLog.d(getTag().toString(), "mandatory permissions missing, opening the permissions screen");
            mActivityLauncher.launchPermissionActivity(this, PermissionConstant.REQUEST_MANDATORY_PERMISSION,
                    PermissionConstant.PERMISSION_DISCLAIMER_SCREEN, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionConstant.REQUEST_MANDATORY_PERMISSION) {
            if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
                startSplashDelay();
            } else {
                doExitApp();
            }
        }
    }

    /**
     * Waits SPLASH_TIME_OUT, then checks for the transfer service every half period until it is
     * connected, and moves on.
     */
    protected void startSplashDelay() {
        mSplashHandler = new Handler(Looper.getMainLooper());
        mSplashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                connectToService();
                if (mMobileContentTransfer == null || mServiceInterface == null) {
                    mSplashHandler.postDelayed(this, SPLASH_TIME_OUT / 2);
                } else {
                    showUseConsent();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Opens the consent screen while the data use disclosure is not yet accepted and consent is
     * asked for (always in file share mode); otherwise records the consent and opens the home
     * screen.
     */
    protected void showUseConsent() {
        boolean fileShare = SyncDriveApplication.fileShareContent != null
                && SyncDriveApplication.fileShareContent.isFileShareMode();
        if ((fileShare || getResources().getBoolean(R.bool.isDataCollectionUserConsentEnabled))
                && !isDataUseDisclosureEnabled()) {
            startActivity(MCTUserConsentActivity.class);
        } else {
            recordUserConsentSelection();
            startActivity(getHomeActivity());
        }
    }

    /**
     * The screen where the user chooses the role.
     */
    protected Class getHomeActivity() {
        return MobileContentTransferIntro.class;
    }

    @Override
    protected void onDestroy() {
        if (mSplashHandler != null) {
            mSplashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected boolean isTraced() {
        return false;
    }

    @Override
    protected Object getTag() {
        return "MCT_StartupPage";
    }
}
