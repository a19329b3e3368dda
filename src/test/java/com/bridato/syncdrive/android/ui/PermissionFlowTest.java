package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 2: with a mandatory permission denied the splash opens the permissions screen; denying
 * again shows the deny dialog, and granting lets the start go on.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    @Test
    public void deniedMandatoryPermissionShowsPermissionsScreenAndDenyDialogUntilGranted() {
        Application app = ApplicationProvider.getApplicationContext();
        StartSupport.denyMandatory(app);

        Activity splash = Robolectric.buildActivity(MctSplashStartupActivity.class).setup().get();
        ShadowActivity.IntentForResult forResult = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull(forResult);
        assertEquals(PermissionActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(PermissionConstant.REQUEST_MANDATORY_PERMISSION, forResult.requestCode);

        Activity permissions = Robolectric.buildActivity(PermissionActivity.class, forResult.intent).setup().get();
        ViewGroup content = permissions.findViewById(android.R.id.content);
        Button allow = findButton(content);
        allow.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(PermissionConstant.PERMISSIONS_MANDATORY, request.requestedPermissions);

        // The user denies: the deny dialog appears and the screen stays.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results(request.requestedPermissions.length, PackageManager.PERMISSION_DENIED));
        StartSupport.idle(0);
        Dialog denyDialog = ShadowDialog.getLatestDialog();
        assertNotNull(denyDialog);
        assertTrue(denyDialog.isShowing());
        assertTrue(!permissions.isFinishing());

        // The user grants: the screen closes with RESULT_OK and the splash goes on.
        StartSupport.grantMandatory(app);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results(request.requestedPermissions.length, PackageManager.PERMISSION_GRANTED));
        assertTrue(permissions.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());

        shadowOf(splash).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent());
        assertTrue(!splash.isFinishing());
        StartSupport.skipStartedActivities(app);
        StartSupport.runLauncherService(app);
        Intent next = StartSupport.nextStartedActivity(app, 10000);
        assertNotNull("the start did not go on", next);
        assertTrue(next.getComponent().getClassName(),
                next.getComponent().getClassName().equals(MCTUserConsentActivity.class.getName())
                || next.getComponent().getClassName().equals(MobileContentTransferIntro.class.getName()));
    }

    private static int[] results(int count, int value) {
        int[] results = new int[count];
        java.util.Arrays.fill(results, value);
        return results;
    }

    private static Button findButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button) {
                return (Button) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                Button button = findButton((ViewGroup) group.getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
