package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPoliciesWebViewActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Job 3: the consent screen of the start leads on to the intro only once the data use disclosure
 * is accepted; the about screen and the terms open from the intro and return; the terms and the
 * privacy links show their pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentAboutPoliciesTest {

    @Test
    public void consentAboutAndPoliciesOpenFromTheStartAndReturn() throws IOException {
        Application app = ApplicationProvider.getApplicationContext();
        StartSupport.grantMandatory(app);
        StartSupport.connectWifi(app);
        Robolectric.buildActivity(MctSplashStartupActivity.class).setup();
        StartSupport.runLauncherService(app);

        // The start asks for consent when R.bool.isDataCollectionUserConsentEnabled is set;
        // otherwise it goes straight to the intro, and the consent screen is opened as it would be.
        Intent next = StartSupport.nextStartedActivity(app, 10000);
        Intent consentIntent = next;
        if (!MCTUserConsentActivity.class.getName().equals(next.getComponent().getClassName())) {
            assertEquals(MobileContentTransferIntro.class.getName(), next.getComponent().getClassName());
            consentIntent = new Intent(app, MCTUserConsentActivity.class);
        }
        Activity consent = Robolectric.buildActivity(MCTUserConsentActivity.class, consentIntent).setup().get();
        assertFalse(consent.findViewById(R.id.continueButton).isEnabled());
        ((CheckBox) consent.findViewById(R.id.dataUseDisclosureCheck)).setChecked(true);
        assertTrue(consent.findViewById(R.id.continueButton).isEnabled());
        consent.findViewById(R.id.continueButton).performClick();
        Intent introIntent = StartSupport.nextStartedActivity(app, 1000);
        assertEquals(MobileContentTransferIntro.class.getName(), introIntent.getComponent().getClassName());
        assertTrue(consent.isFinishing());

        Activity intro = Robolectric.buildActivity(MobileContentTransferIntro.class, introIntent).setup().get();
        intro.findViewById(R.id.tocLink).performClick();
        Intent aboutIntent = StartSupport.nextStartedActivity(app, 1000);
        assertEquals(MctAboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(MctAboutActivity.class, aboutIntent).setup().get();
        about.findViewById(R.id.back_btn).performClick();
        assertTrue(about.isFinishing());
        assertFalse(intro.isFinishing());

        intro.findViewById(R.id.terms).performClick();
        Intent termsIntent = StartSupport.nextStartedActivity(app, 1000);
        assertEquals(MctPoliciesWebViewActivity.class.getName(), termsIntent.getComponent().getClassName());
        assertEquals("Terms", termsIntent.getStringExtra("PolicyInfo"));
        MctPoliciesWebViewActivity terms = Robolectric.buildActivity(MctPoliciesWebViewActivity.class, termsIntent)
                .setup().get();
        assertEquals("Terms", terms.getPolicy());
        assertPageShown(terms, "Terms");
        terms.onBackPressed();
        assertTrue(terms.isFinishing());

        intro.findViewById(R.id.privacy).performClick();
        Intent privacyIntent = StartSupport.nextStartedActivity(app, 1000);
        assertPageShown(Robolectric.buildActivity(MctPoliciesWebViewActivity.class, privacyIntent).setup().get(),
                "Privacy");
    }

    /** The policy screen loaded a page of the app's assets that holds the policy's title. */
    private static void assertPageShown(Activity policy, String title) throws IOException {
        ViewGroup content = policy.findViewById(android.R.id.content);
        String url = shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
        String asset = "file:///android_asset/";
        assertTrue(url, url != null && url.startsWith(asset));
        try (InputStream page = policy.getAssets().open(url.substring(asset.length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + title + "</h1>"));
        }
    }
}
