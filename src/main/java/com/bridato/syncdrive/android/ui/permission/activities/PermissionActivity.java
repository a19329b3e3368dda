package com.bridato.syncdrive.android.ui.permission.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionRequest;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;
import com.bridato.syncdrive.android.ui.permission.listeners.PermissionsDialogListener;

import javax.inject.Inject;

/**
 * Explains why the mandatory permissions are needed and asks for them. Once they are granted the
 * screen closes with RESULT_OK (or starts the app again when it was opened for a relaunch); while
 * they are denied, the deny dialogs offer to ask again or to leave the app.
 */
public class PermissionActivity extends RootActivity implements PermissionsDialogListener {

    private static final String LOG_TAG = "PermissionActivity";

    @Inject
    PermissionRequestFactory mPermissionRequestFactory;

    @Inject
    PermissionsDenyDialog mPermissionsDenyDialog;

    private int mWhichScreen;
    private boolean mRelaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWhichScreen = getIntent().getIntExtra(PermissionConstant.WHICH_PERMISSION_SCREEN,
                PermissionConstant.PERMISSION_DISCLAIMER_SCREEN);
        mRelaunch = getIntent().getBooleanExtra(PermissionConstant.FROM_ROOTACTIVITY_TO_RELAUNCH, false);
        mLog.d(LOG_TAG, "onCreate(): screen=%d, relaunch=%b", mWhichScreen, mRelaunch);

        if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
            onMandatoryPermissionsGranted();
            return;
        }
        setContentView(createContentView(mPermissionRequestFactory.newMandatoryPermissionRequest()));
    }

    private View createContentView(PermissionRequest request) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(request.getRequestTitle());
        title.setTextSize(20);
        layout.addView(title);

        TextView message = new TextView(this);
        message.setText(request.getRequestMessage());
        message.setPadding(0, padding, 0, padding);
        layout.addView(message);

        Button allow = new Button(this);
        allow.setText(com.bridato.syncdrive.android.ui.R.string.permissions_deny_button_continue);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMandatoryPermissions();
            }
        });
        layout.addView(allow);
        return layout;
    }

    protected void requestMandatoryPermissions() {
        mPermissionManager.requestPermission(this, mPermissionRequestFactory.newMandatoryPermissionRequest());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (requestCode == PermissionConstant.REQUEST_MANDATORY_PERMISSION) {
            mPermissionsDenyDialog.validatePermissions(this, this);
        }
    }

    /**
     * Opened while the app restarts after a crash, so any application state is accepted here.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState appState) {
        return true;
    }

    @Override
    public void onRetry() {
        requestMandatoryPermissions();
    }

    @Override
    public void navigateOnOptionalPermissionDeny() {
        onMandatoryPermissionsGranted();
    }

    @Override
    public void onMandatoryPermissionsGranted() {
        mLog.d(LOG_TAG, "mandatory permissions granted, relaunch=%b", mRelaunch);
        if (mRelaunch) {
            relaunchApp();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMandatoryPermissionDeny() {
        mPermissionsDenyDialog.handleDenyUseCases(this, this, false);
    }

    @Override
    protected boolean isTraced() {
        return false;
    }
}
