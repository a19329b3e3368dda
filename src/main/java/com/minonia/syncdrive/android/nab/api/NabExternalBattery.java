package com.minonia.syncdrive.android.nab.api;

/**
 * The battery level as the hosting app sees it; syncs wait while it is low.
 */
public interface NabExternalBattery {

    boolean isOk();

    void addListener(NabBatteryState listener);

    void removeListener(NabBatteryState listener);
}
