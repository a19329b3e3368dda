/*
 * For six fixed preference keys holding data-change timestamps, replaces each stored value that is
 * nonzero with the current system time and leaves zero values alone. The singleton's only state is
 * the injected preferences endpoint, and callers decide when to run the update.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.Constants;
import com.minonia.storage.preferences.PreferencesEndPoint;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeChange implements Constants {

    private final PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    public TimeChange(PreferencesEndPoint preferencesEndPoint) {
        mPreferencesEndPoint = preferencesEndPoint;
    }

    /**
     * Reads the clock once, so every updated key gets the same value; for example all=1000,
     * album=0 and now=5000 give all=5000 while album stays 0.
     */
    public void updateDataChangeTimeToCurrentSystemTimeIfNeeded() {
        long newTstamp = System.currentTimeMillis();
        // A default of 0L makes a missing key and a stored 0 look the same, so this method never
        // creates a key that is not already set to a nonzero value.
        if (mPreferencesEndPoint.getLongPreference("data_change_type_all_timestamp", 0L) != 0L) {
            mPreferencesEndPoint.saveLongPreference("data_change_type_all_timestamp", newTstamp);
        }
        if (mPreferencesEndPoint.getLongPreference("data_change_type_album_timestamp", 0L) != 0L) {
            mPreferencesEndPoint.saveLongPreference("data_change_type_album_timestamp", newTstamp);
        }
        if (mPreferencesEndPoint.getLongPreference("data_change_type_delete_timestamp", 0L) != 0L) {
            mPreferencesEndPoint.saveLongPreference("data_change_type_delete_timestamp", newTstamp);
        }
        if (mPreferencesEndPoint.getLongPreference("data_change_type_favorite_timestamp", 0L) != 0L) {
            mPreferencesEndPoint.saveLongPreference("data_change_type_favorite_timestamp", newTstamp);
        }
        if (mPreferencesEndPoint.getLongPreference("data_change_type_upload_timestamp", 0L) != 0L) {
            mPreferencesEndPoint.saveLongPreference("data_change_type_upload_timestamp", newTstamp);
        }
        if (mPreferencesEndPoint.getLongPreference("data_change_type_share_timestamp", 0L) != 0L) {
            mPreferencesEndPoint.saveLongPreference("data_change_type_share_timestamp", newTstamp);
        }
    }
}
