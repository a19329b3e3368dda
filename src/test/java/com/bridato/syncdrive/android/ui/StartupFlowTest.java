package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTRealGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Job 1: the app's own Application starts the graph, and the launcher screen leads through the
 * splash to the intro, whose two role buttons open the pairing screen of each side; screen visits
 * reach the analytics client.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {

    @Test
    public void launcherLeadsThroughSplashToIntroAndItsRoleButtons() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        assertTrue(app instanceof SyncDriveApplication);
        // SyncDrive.onCreate ran: the crash recorder and the time change receiver are in place.
        assertEquals(UncaughtExceptionHelper.class,
                Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
        boolean timeReceiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            timeReceiver |= receiver instanceof TimeChangeReceiver
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_TIME_CHANGED);
        }
        assertTrue(timeReceiver);

        StartSupport.grantMandatory(app);
        StartSupport.connectWifi(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MCTGenericSplashStartupActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MCTGenericSplashStartupActivity.class, launch).create();

        Intent splash = StartSupport.nextStartedActivity(app, 1000);
        assertEquals(MCTRealGenericSplashStartupActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(MCTRealGenericSplashStartupActivity.class, splash).create().start().resume();
        StartSupport.runLauncherService(app);

        Intent next = StartSupport.nextStartedActivity(app, 15000);
        assertNotNull("the splash opened no screen", next);
        if (MCTUserConsentActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity consent = Robolectric.buildActivity(MCTUserConsentActivity.class, next).setup().get();
            ((CheckBox) consent.findViewById(R.id.dataUseDisclosureCheck)).setChecked(true);
            consent.findViewById(R.id.continueButton).performClick();
            next = StartSupport.nextStartedActivity(app, 1000);
        }
        assertEquals(MobileContentTransferIntro.class.getName(), next.getComponent().getClassName());

        Activity intro = Robolectric.buildActivity(MobileContentTransferIntro.class, next).setup().get();
        Button from = intro.findViewById(R.id.button_from);
        from.performClick();
        Intent source = StartSupport.nextStartedActivity(app, 1000);
        assertEquals(QRCodeGenerator.class.getName(), source.getComponent().getClassName());
        // The screen's visit reaches the analytics client that SyncDrive.onCreate started.
        Robolectric.buildActivity(QRCodeGenerator.class, source).setup();
        Field sent = Countly.class.getDeclaredField("events");
        sent.setAccessible(true);
        assertTrue(sent.get(Countly.a()).toString(), ((List<Map<String, String>>) sent.get(Countly.a())).stream()
                .anyMatch(event -> "QRCodeGeneratorScreen".equals(event.get("page"))));

        StartSupport.grant(app, Manifest.permission.CAMERA);
        intro = Robolectric.buildActivity(MobileContentTransferIntro.class, next).setup().get();
        Button to = intro.findViewById(R.id.button_to);
        to.performClick();
        assertEquals(MCTQRCodeScanning.class.getName(),
                StartSupport.nextStartedActivity(app, 1000).getComponent().getClassName());
        // The earlier restore's details were cleared, and the vCard helper created, on the way.
        Field vcard = ContentTransferBaseActivity.class.getDeclaredField("contactVcard");
        vcard.setAccessible(true);
        assertNotNull(vcard.get(intro));
    }
}
