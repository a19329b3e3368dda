package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.trial.TrialPeriod;
import com.minonia.mct.utils.MctUtils;

/**
 * Base of the screens where the user starts a transfer: chooses the role, checks the permissions
 * and the network, and opens the pairing screen of each side (the QR code on the source, the
 * scanner on the target; each in its Wi-Fi Direct form when the after-pairing flag is on).
 */
public abstract class MctAbstractStartupActivity extends ContentTransferBaseActivity {

    private static final String LOG_TAG = "MctAbstractStartupActivity";

    /**
     * Days from the build date after which a trial build stops offering transfers.
     */
    protected static final int TRIAL_PERIOD_DAYS = 30;

    /**
     * Request code of the pending restore prompt; its result resumes the restore.
     */
    protected static final int REQUEST_CODE_RESUME_RESTORE = 440;

    /**
     * Resumes the restore left pending by an earlier transfer; made once and started when the user
     * agrees.
     */
    protected Thread resume_restoreThread = null;

    /**
     * Set when white-listed routers are configured, which the app may join by itself.
     */
    protected boolean bAutoConnectEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bAutoConnectEnabled = !mRoutersList.isWhiteListEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean isFirst) {
        super.onCreate(savedInstanceState, isFirst);
        bAutoConnectEnabled = !mRoutersList.isWhiteListEmpty();
    }

    /**
     * Registers the device offer before pairing; subclasses go on with their side.
     */
    @Override
    protected void initPairingProcess() {
        doMdoRegister(mDataCollectionWrapper);
    }

    /**
     * Disables the given views once the trial period of this build is over.
     */
    protected void applyTrialPeriod(View[] views) {
        TrialPeriod trialPeriod = new TrialPeriod(getApplicationContext(), isDevDebugFlavor());
        if (trialPeriod.isPeriodExpired(TRIAL_PERIOD_DAYS)) {
            mLog.d(LOG_TAG, "trial period expired");
            for (View view : views) {
                view.setEnabled(false);
            }
        }
    }

    /**
     * On BlackBerry devices the transfer needs Wi-Fi; elsewhere this is always true.
     */
    protected boolean isConnectedOnRim() {
        if (isRimDevice() && !mWifiStatusProvider.isWifiConnected()) {
            showNoWiFiConnection(R.string.mct_andr_on_bb_wifi_issues_title, R.string.mct_andr_on_bb_wifi_issues_body,
                    MctUtils.getAppsLabel(getApplicationContext()));
            return false;
        }
        return true;
    }

    /**
     * Target side: asks for the mandatory permissions if missing (the result comes back under
     * REQUEST_MANDATORY_PERMISSION), else opens the pairing screen.
     */
    protected void StartDeviceAllowedScopeCheck() {
        if (!mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            mActivityLauncher.launchPermissionActivity(this, PermissionConstant.REQUEST_MANDATORY_PERMISSION,
                    PermissionConstant.PERMISSION_STATUS_SCREEN, false);
        } else {
            launchClientPairingScreen();
        }
    }

    /**
     * Target side: opens the QR code scanner, the one that also looks for the source over Wi-Fi
     * Direct when the after-pairing flag is on.
     */
    protected void launchClientPairingScreen() {
        mLog.d(LOG_TAG, "launchClientPairingScreen()");
        startActivity(getResources().getBoolean(R.bool.wifi_direct_feature_afterpairing_enable)
                ? MCTQRCodeScanningWifiDirect.class : MCTQRCodeScanning.class);
    }

    /**
     * Source side: asks for the mandatory permissions if missing (the result comes back under
     * REQUEST_OPTIONAL_PERMISSION), else opens the QR code screen (its Wi-Fi Direct form when the
     * after-pairing flag is on).
     */
    protected void proceedWithTheSource() {
        if (!mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            mActivityLauncher.launchPermissionActivity(this, PermissionConstant.REQUEST_OPTIONAL_PERMISSION,
                    PermissionConstant.PERMISSION_DISCLAIMER_SCREEN, false);
        } else {
            mLog.d(LOG_TAG, "proceedWithTheSource()");
            startActivity(getResources().getBoolean(R.bool.wifi_direct_feature_afterpairing_enable)
                    ? QRCodeGeneratorWifiDirect.class : QRCodeGenerator.class);
        }
    }

    /**
     * Starts a new transfer session in the launcher service.
     */
    protected void generateSessionInformation() {
        if (theLauncher != null) {
            theLauncher.generateSessionId();
        }
    }

    /**
     * Prepares the thread that resumes a pending restore; it is started from onActivityResult
     * once the user agrees.
     */
    protected void resume_restoreThread() {
        if (resume_restoreThread == null) {
            resume_restoreThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        mLog.d(LOG_TAG, "resumeRestore");
                        mServiceInterface.resumeRestore();
                    } catch (RemoteException e) {
                        mLog.e(LOG_TAG, "Exception in resumeRestore", e);
                    }
                }
            });
        }
    }

    /**
     * Tells the user that an earlier restore is unfinished; confirming it returns
     * REQUEST_CODE_RESUME_RESTORE to onActivityResult.
     */
    protected void restoreNotification() {
        Intent intent = new Intent(this, WarningResultActivity.class);
        intent.putExtra(WarningActivity.TITLE_FULL, getString(R.string.application_label));
        intent.putExtra(WarningActivity.BODY_FULL, getString(R.string.mct_restore_notification_resume));
        startActivityForResult(intent, REQUEST_CODE_RESUME_RESTORE);
    }

    protected boolean isWifiNetworkConnected() {
        return mWifiStatusProvider.isWifiNetworkConnected();
    }

    protected void enableWifi() {
        enableWifi(getTag().toString());
    }

    @SuppressWarnings("deprecation")
    protected void enableWifi(String caller) {
        if (!mWifiManager.isWifiEnabled()) {
            mLog.d(LOG_TAG, "enableWifi(%s)", caller);
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Without a Wi-Fi connection, turns Wi-Fi on so that the device can join a known network.
     */
    protected void checkforNetworkConnectionAndAutoConnect(String caller) {
        if (!isWifiNetworkConnected()) {
            enableWifi(caller);
        }
    }

    /**
     * Drops the per-category restore statuses of the previous transfer before a new pairing.
     */
    protected void cleanupSharedPreferences() {
        getSharedPreferences("RESTORE_PREF_CATEGORY_STATUS", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Tells the user that the other phone cannot be reached; okListener runs when the user
     * confirms.
     */
    protected void showConnectionIssueDialog(DialogInterface.OnClickListener okListener) {
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.ERROR,
                getString(R.string.mct_client_pair_cannot_connect_title), getString(R.string.mct_client_pair_cannot_connect),
                getString(R.string.ok), okListener);
        mDialogFactory.createGenericAlertDialog(details).show();
    }

    /**
     * @param ssid the SSID as WifiInfo gives it, possibly in quotes
     */
    protected boolean isOnWhitelistedWifiNetwork(String ssid) {
        if (ssid == null) {
            return false;
        }
        return mRoutersList.isInWhiteList(WifiDirectUtils.unquote(ssid));
    }

    /**
     * The configured access point of the given network; the screens that join networks look it
     * up, here none is known.
     */
    protected AccessPoint getAccessPointForSSID(String SSID) {
        return null;
    }
}
