package com.bridato.syncdrive.android.ui.permission.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import com.bridato.syncdrive.android.ui.application.SyncDrive;

/**
 * Dialog button that closes the application.
 */
public class AppExitListener implements DialogInterface.OnClickListener {

    private final Activity mActivity;

    public AppExitListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The exit broadcast closes the other screens; this one is finished here.
        SyncDrive.exit(mActivity.getApplicationContext());
        mActivity.finish();
    }
}
