/*
 * Routes an app launch to the right activity. With an iOS USB device attached, or with no saved
 * activity, it starts MCTRealGenericSplashStartupActivity; otherwise it reopens the activity whose
 * class name is stored in SyncDriveApplication.savedActivity. Before leaving, it writes
 * START_LOCATION=1, which MCTRealGenericSplashStartupActivity reads to confirm it was started
 * through this path. It then finishes itself.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.minonia.mct.sdk.otg.OTGManager;

@SuppressLint("Registered")
public class MCTGenericSplashStartupActivity extends RootActivity {
    protected final static String TAG = MCTGenericSplashStartupActivity.class.getSimpleName();


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UsbDevice usbDevice;
        Intent startActivIntent;
        // savedActivity must hold a fully qualified class name, because it is passed to
        // Class.forName.
        String lastTopActivity = SyncDriveApplication.savedActivity;
        usbDevice = SyncDriveApplication.otgDevice;
        // An attached iOS device takes priority over any saved activity.
        if(usbDevice != null && OTGManager.isiOSDevice(usbDevice)){
            mLog.d(TAG, "AMT-LAUNCH USB STARTING "+ MCTRealGenericSplashStartupActivity.class.toString());
            startActivIntent = new Intent(MCTGenericSplashStartupActivity.this, MCTRealGenericSplashStartupActivity.class);
        }else if (lastTopActivity != null && !lastTopActivity.isEmpty()) {
            Class lastActivityClassName = null;
            try {
                lastActivityClassName = Class.forName(lastTopActivity);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            mLog.d(TAG, "AMT-LAUNCH RE-STARTING "+ lastActivityClassName);
            startActivIntent = new Intent(MCTGenericSplashStartupActivity.this, lastActivityClassName);
        } else {
            mLog.d(TAG, "AMT-LAUNCH STARTING "+ MCTRealGenericSplashStartupActivity.class.toString());
            startActivIntent = new Intent(MCTGenericSplashStartupActivity.this, MCTRealGenericSplashStartupActivity.class);
        }
        // CLEAR_TOP removes activities above an existing instance of the target, and
        // REORDER_TO_FRONT brings an existing instance forward.
        startActivIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        SharedPreferences sharedPreferences = getSharedPreferences("PROPER_START_ACTIVITY",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("START_LOCATION",1);
        // commit() writes synchronously, so the flag is stored before the started activity reads
        // it.
        editor.commit();
        mLog.d(TAG, "ActivityTracer : PROPER_START_ACTIVITY : START_LOCATION :1");
        startActivity(startActivIntent);
        finish();
    }

    @Override
    protected boolean isTraced() {
        return false;
    }

}
