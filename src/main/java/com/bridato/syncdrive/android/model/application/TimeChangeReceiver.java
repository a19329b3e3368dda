package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

/**
 * Registered for clock and time zone changes; moves the stored data change timestamps to the new
 * current time.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    @Inject
    TimeChange mTimeChange;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Created with new, so its field is filled from the application's graph on first use.
        if (mTimeChange == null) {
            ((InjectedApplication) context.getApplicationContext()).inject(this);
        }
        mTimeChange.updateDataChangeTimeToCurrentSystemTimeIfNeeded();
    }
}
