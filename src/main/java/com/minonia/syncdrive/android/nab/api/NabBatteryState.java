package com.minonia.syncdrive.android.nab.api;

/**
 * Told when the battery becomes low and when it is fine again.
 */
public interface NabBatteryState {

    void onBatteryLow();

    void onBatteryOk();
}
