package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;

/**
 * Basic invisible Activity to forward to server mode.
 */
public class StartOTGTransferActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transparent_layout);

        // Send a start broadcast; the activity finishes in onResume.
        Intent intent = new Intent("com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER");
        MCTBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity finishes on its first resume, so this transparent screen closes as soon as
        // it shows. The broadcast was already sent in onCreate.
        finish();
    }

    /** disable Back Button option during operation */
    @Override
    public void onBackPressed() {
    }
}
