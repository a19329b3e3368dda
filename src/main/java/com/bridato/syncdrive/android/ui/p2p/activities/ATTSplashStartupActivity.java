package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

/**
 * Launcher entry of the operator build: hands on to the operator's splash screen.
 */
public class ATTSplashStartupActivity extends RootActivity {

    private static final String TAG = "ATTSplashStartupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        mLog.d(TAG, "AMT-LAUNCH STARTING %s", ATTRealSplashStartupActivity.class.getName());
        Intent intent = new Intent(this, ATTRealSplashStartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean isTraced() {
        return false;
    }
}
