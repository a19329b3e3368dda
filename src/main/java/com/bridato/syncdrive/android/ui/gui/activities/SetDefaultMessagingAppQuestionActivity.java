package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.android.ui.launcher.HeadlessMCTHelperRoot;
import com.minonia.mct.sdk.MCTBroadcastManager;

/**
 * Asks the user to make this app the default messaging app, which Android requires before
 * messages can be written; without it the messages are not restored. The answer goes back as the
 * activity result and, when the "BroadcastDefaultSmsAppCheck" extra is set, as the
 * "com.minonia.mct.defaultSMSApp" broadcast with the boolean "BroadcastDefaultSmsAppCheckResult".
 */
public class SetDefaultMessagingAppQuestionActivity extends BaseActivity {

    public static final String MESSAGES_COUNT = HeadlessMCTHelperRoot.MESSAGES_COUNT;
    public static final String BROADCAST_SMS_DEFAULT_APP_CHECK = HeadlessMCTHelperRoot.BROADCAST_SMS_DEFAULT_APP_CHECK;
    public static final String BROADCAST_SMS_DEFAULT_APP_CHECK_EXTRA = HeadlessMCTHelperRoot.BROADCAST_SMS_DEFAULT_APP_CHECK_EXTRA;
    public static final String BROADCAST_SMS_DEFAULT_APP_CHECK_RESULT_EXTRA = HeadlessMCTHelperRoot.BROADCAST_SMS_DEFAULT_APP_CHECK_RESULT_EXTRA;

    private static final int REQUEST_CODE_DEFAULT_SMS_APP = 41;
    private static final String LOG_TAG = "SetDefaultMessagingAppQuestion";

    private boolean mAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int count = getIntent().getIntExtra(MESSAGES_COUNT, 0);
        mLog.d(LOG_TAG, "asking to become default messaging app for %d messages", count);
        if (isDefaultMessagingApp()) {
            answer(true);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.message_permission_request_title)
                .setMessage(R.string.message_permission_request_message)
                .setPositiveButton(R.string.mct_recommendation_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        requestDefaultMessagingApp();
                    }
                })
                .setNegativeButton(R.string.mct_recommendation_button_nothanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(false);
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    private boolean isDefaultMessagingApp() {
        return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
    }

    private void requestDefaultMessagingApp() {
        Intent request;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            request = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            request = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            request.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        }
        try {
            startActivityForResult(request, REQUEST_CODE_DEFAULT_SMS_APP);
        } catch (Exception e) {
            mLog.e(LOG_TAG, "cannot ask for the default messaging app", e);
            answer(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DEFAULT_SMS_APP) {
            answer(resultCode == RESULT_OK || isDefaultMessagingApp());
        }
    }

    private void answer(boolean isDefault) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        mLog.d(LOG_TAG, "default messaging app: %b", isDefault);
        if (getIntent().getBooleanExtra(BROADCAST_SMS_DEFAULT_APP_CHECK_EXTRA, false)) {
            Intent result = new Intent(BROADCAST_SMS_DEFAULT_APP_CHECK);
            result.putExtra(BROADCAST_SMS_DEFAULT_APP_CHECK_RESULT_EXTRA, isDefault);
            MCTBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        setResult(isDefault ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(false);
    }
}
