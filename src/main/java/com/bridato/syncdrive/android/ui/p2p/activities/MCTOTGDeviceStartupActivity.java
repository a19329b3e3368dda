/*
 * Handles a USB device attach launch. It stores the attached UsbDevice in
 * SyncDriveApplication.otgDevice, starts MCTGenericSplashStartupActivity only when this activity
 * is task root or on LG devices, and then finishes.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

@SuppressLint("Registered")
public class MCTOTGDeviceStartupActivity extends RootActivity {
    protected final static String TAG = MCTOTGDeviceStartupActivity.class.getSimpleName();


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(TAG,"USB Device Launch");
        Intent usbIntent = getIntent();
        // The stored device may be null. The generic and real splash activities both null-check it
        // before deciding how to handle OTG.
        SyncDriveApplication.otgDevice = usbIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(isTaskRoot()||isLGDevice()){
            startActivity(new Intent(this, MCTGenericSplashStartupActivity.class));
        }
        finish();
    }




}
