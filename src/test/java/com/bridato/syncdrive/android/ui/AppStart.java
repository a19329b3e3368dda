package com.bridato.syncdrive.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, under Robolectric, on a phone on Wi-Fi, and prints each
 * screen that opens up to the intro (accepting the data use disclosure on the way). Run with:
 * mvn -Dtest=AppStart test
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        StartSupport.grantMandatory(app);
        StartSupport.connectWifi(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 0; intent != null && screen < 4; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Screen: " + type.getName() + " title: " + activity.getTitle());
            if (screen == 1) {
                StartSupport.runLauncherService(app);
            }
            if (activity instanceof MCTUserConsentActivity) {
                // A first start asks for the data use disclosure; accept it to go on to the intro.
                ((CheckBox) activity.findViewById(R.id.dataUseDisclosureCheck)).setChecked(true);
                activity.findViewById(R.id.continueButton).performClick();
            }
            if (activity instanceof MobileContentTransferIntro) {
                break;
            }
            intent = StartSupport.nextStartedActivity(app, 15000);
        }
    }
}
