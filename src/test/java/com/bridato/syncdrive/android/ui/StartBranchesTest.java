package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTRealGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * The branches of the start: a new start from the launcher returns to the screen the user was
 * on, and a start after a crash asks for a denied mandatory permission instead of relaunching.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBranchesTest {

    @Test
    public void launcherReturnsToTheSavedScreenUntilItIsLeft() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        StartSupport.grantMandatory(app);
        StartSupport.connectWifi(app);
        Robolectric.buildActivity(MctSplashStartupActivity.class).setup();
        StartSupport.runLauncherService(app);
        StartSupport.nextStartedActivity(app, 10000);

        ActivityController<MobileContentTransferIntro> intro = Robolectric.buildActivity(MobileContentTransferIntro.class)
                .setup();
        assertEquals(MobileContentTransferIntro.class.getName(), SyncDriveApplication.savedActivity);
        StartSupport.skipStartedActivities(app);
        Robolectric.buildActivity(MCTGenericSplashStartupActivity.class).create();
        assertEquals(MobileContentTransferIntro.class.getName(),
                StartSupport.nextStartedActivity(app, 1000).getComponent().getClassName());

        // Once the user has left the screen, the launcher starts afresh.
        intro.get().finish();
        intro.pause().stop().destroy();
        StartSupport.skipStartedActivities(app);
        Robolectric.buildActivity(MCTGenericSplashStartupActivity.class).create();
        assertEquals(MCTRealGenericSplashStartupActivity.class.getName(),
                StartSupport.nextStartedActivity(app, 1000).getComponent().getClassName());
    }

    @Test
    public void startAfterCrashWithDeniedMandatoryPermissionOpensPermissionsScreenOnly() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        StartSupport.denyMandatory(app);
        Field relaunched = RootActivity.class.getDeclaredField("mRelauched");
        relaunched.setAccessible(true);
        relaunched.setBoolean(null, false);
        Field config = SyncDrive.class.getDeclaredField("mApiConfigManager");
        config.setAccessible(true);
        ApiConfigManager apiConfigManager = (ApiConfigManager) config.get(((SyncDriveApplication) app).getSyncDrive());
        apiConfigManager.forceSetApplicationState(ApplicationState.CRASHED);

        Robolectric.buildActivity(MCTGenericSplashStartupActivity.class).create();

        // The permissions screen opens, set to start the app once the permission is granted; the
        // launcher screen is not relaunched while the permission is denied.
        boolean permissionsScreen = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            assertTrue(name, !MCTGenericSplashStartupActivity.class.getName().equals(name));
            if (PermissionActivity.class.getName().equals(name)) {
                permissionsScreen = started.getBooleanExtra(PermissionConstant.FROM_ROOTACTIVITY_TO_RELAUNCH, false);
            }
        }
        assertTrue(permissionsScreen);
    }
}
