package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * The operator build's splash screen; its home screen combines the intro and the role choice.
 */
public class ATTRealSplashStartupActivity extends MctStartupActivity {

    @Override
    protected Class getHomeActivity() {
        return ATTOverviewTransferActivity.class;
    }

    @Override
    protected Object getTag() {
        return "ATT_SplashPage";
    }
}
