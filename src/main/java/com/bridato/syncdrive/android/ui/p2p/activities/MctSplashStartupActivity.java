package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * The splash screen of the plain build: shows the splash and opens the intro screen.
 */
public class MctSplashStartupActivity extends MctStartupActivity {

    @Override
    protected Object getTag() {
        return "MCT_SplashPage";
    }
}
