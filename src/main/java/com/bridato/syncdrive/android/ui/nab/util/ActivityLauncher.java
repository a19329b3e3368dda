package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPoliciesWebViewActivity;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts the screens that several unrelated places open.
 */
@Singleton
public class ActivityLauncher {

    @Inject
    public ActivityLauncher() {
    }

    /**
     * Opens the permissions screen; its result comes back to the activity under requestCode.
     * @param whichScreen one of PermissionConstant's *_SCREEN values
     * @param fromRootActivityToRelaunch true when the app is to be started again once the
     *        permissions are granted
     */
    public void launchPermissionActivity(Activity activity, int requestCode, int whichScreen,
                                         boolean fromRootActivityToRelaunch) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(PermissionConstant.WHICH_PERMISSION_SCREEN, whichScreen);
        intent.putExtra(PermissionConstant.FROM_ROOTACTIVITY_TO_RELAUNCH, fromRootActivityToRelaunch);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the terms of service; the context may be the application's, so the page opens in a new
     * task.
     */
    public void launchTermsOfService(Context context) {
        Intent intent = new Intent(context, MctPoliciesWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(MctPoliciesWebViewActivity.POLICY_INFO, "Terms");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
