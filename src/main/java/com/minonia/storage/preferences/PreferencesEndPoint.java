package com.minonia.storage.preferences;

import android.content.SharedPreferences;

/**
 * The app's settings store: typed values under string keys, and objects kept as JSON.
 */
public interface PreferencesEndPoint {

    void saveBooleanPreference(String key, boolean value);

    void saveIntPreference(String key, int value);

    void saveLongPreference(String key, long value);

    void saveStringPreference(String key, String value);

    SharedPreferences getSharedPreferences();

    boolean getBooleanPreference(String key);

    int getIntPreference(String key);

    int getIntPreference(String key, int defaultValue);

    long getLongPreference(String key, long defaultValue);

    String getStringPreference(String key);

    String getStringPreference(String key, String defaultValue);

    void removePreference(String key);

    void clearAll();

    void putObject(String key, Object object);

    <T> T getObject(String key, Class<T> classOfT);

}
