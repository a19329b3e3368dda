/*
 * Handles a USB-device launch: it stores the device from the UsbManager.EXTRA_DEVICE extra in
 * SyncDriveApplication.otgDevice, where the intro screens read it, and then always finishes.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;

@SuppressLint("Registered")
public class ATTOTGDeviceStartupActivity extends RootActivity {
    protected static final String TAG = "ATTOTGDeviceStartupActivity";


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(TAG, "USB Device Launch");
        SyncDriveApplication.otgDevice = (UsbDevice) getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // The splash activity starts only when this is the task root or isLGDevice() is true;
        // otherwise only the static field changes.
        if(isTaskRoot() || isLGDevice()){
            Intent launchpadIntent = new Intent(this, ATTSplashStartupActivity.class);
            startActivity(launchpadIntent);
        }
        finish();
    }
}
