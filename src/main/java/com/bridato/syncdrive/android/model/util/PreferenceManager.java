package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gives the application's default shared preferences.
 */
@Singleton
public class PreferenceManager {

    private final Context mContext;

    @Inject
    public PreferenceManager(Context context) {
        mContext = context;
    }

    public SharedPreferences getDefaultSharedPreferences() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
