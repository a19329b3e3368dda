/*
 * Wraps the runtime permission request so callers can switch between the androidx request flow and
 * a local fallback chosen by the constructor flag. In the fallback nothing is asked of the user: a
 * task posted to the main looper reads each permission's current state from PackageManager and
 * hands the results to the activity's OnRequestPermissionsResultCallback. The activity must
 * implement that callback, or the cast throws ClassCastException. The self-permission check is
 * inherited from ContextCompat.
 */
package com.bridato.syncdrive.android.model.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class ActivityCompat extends ContextCompat {

    private final boolean marshmallowSupportEnabled;

    public ActivityCompat(boolean marshmallowSupportEnabled) {
        this.marshmallowSupportEnabled = marshmallowSupportEnabled;
    }

    public void requestPermissions(final Activity activity,
                                   final String[] permissions,
                                   final int requestCode) {
        if (marshmallowSupportEnabled) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            // Without runtime permission support, report the current grant state back to the activity.
            Handler worker = new Handler(Looper.getMainLooper());
            // Posting rather than calling directly makes the result arrive on a later main-thread
            // turn, after requestPermissions has returned, as with the platform request.
            worker.post(new Runnable() {
                public void run() {
                    final int[] grantResults = new int[permissions.length];
                    final PackageManager packageManager = activity.getPackageManager();
                    final String packageName = activity.getPackageName();
                    final int permissionCount = permissions.length;
                    for (int i = 0; i < permissionCount; i++) {
                        // checkPermission yields PERMISSION_GRANTED or PERMISSION_DENIED, so
                        // grantResults lines up index by index with permissions.
                        grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
                    }

                    ((androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback)
                            activity).onRequestPermissionsResult(
                            requestCode, permissions, grantResults);
                }
            });
        }
    }
}
