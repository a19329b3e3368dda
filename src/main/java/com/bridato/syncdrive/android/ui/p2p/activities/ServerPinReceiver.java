package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.TransferConstants;

/**
 * On the old phone, while its address is shown for pairing: when the new phone asks for a PIN,
 * the transfer service makes one and announces it; this opens the screen that shows it.
 */
public class ServerPinReceiver extends BroadcastReceiver {

    public static final String ACTION_SERVER_PIN_ACTIVITY = TransferConstants.ACTION_SERVER_PIN_ACTIVITY;

    public void register(Context context) {
        MCTBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_SERVER_PIN_ACTIVITY));
    }

    public void unregister(Context context) {
        MCTBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent pinScreen = new Intent(context, ContentTransferServerPinActivity.class);
        pinScreen.putExtra("pin", intent.getStringExtra("pin"));
        pinScreen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(pinScreen);
    }
}
