/*
 * Application object that publishes itself through a static accessor, lazily owns one SyncDrive,
 * and forwards create, terminate and injection calls to it. It also clears three app-wide static
 * fields on each create.
 */
package com.bridato.syncdrive.android.ui.application;

import android.hardware.usb.UsbDevice;

import androidx.multidex.MultiDexApplication;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.minonia.p2p.containers.FileShareContent;

public class SyncDriveApplication extends MultiDexApplication implements InjectedApplication {

    /**
     * Set in the constructor, so get() returns null only before the framework has instantiated the
     * application.
     */
    private static SyncDriveApplication sInstance = null;

    public static String savedActivity = "";

    public static UsbDevice otgDevice = null;
    public static FileShareContent fileShareContent = null;

    private SyncDrive mSyncDrive;

    public SyncDriveApplication() {
        sInstance = this;
    }

    /**
     * @return SyncDriveApplication instance
     */
    public static SyncDriveApplication get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSyncDrive().onCreate(this);
        savedActivity = "";
        otgDevice = null;
        fileShareContent = null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        getSyncDrive().onTerminate();
    }

    public SyncDrive getSyncDrive() {
        // Create SyncDrive singleton instance
        if (mSyncDrive == null) {
            mSyncDrive = new SyncDrive();
        }
        return mSyncDrive;
    }

    @Override
    // Inject the field initialized in SyncDrive module
    public void inject(final Object pActivity) {
        // Uses the field directly, so it relies on onCreate having already created it through
        // getSyncDrive; calling it earlier would dereference null.
        mSyncDrive.inject(pActivity);
    }
}
