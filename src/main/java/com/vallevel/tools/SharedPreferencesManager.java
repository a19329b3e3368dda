/*
 * Wraps one SharedPreferences file, opened in private mode, behind both the SharedPreferences and
 * Editor interfaces. Reads go straight to the underlying preferences, while put, remove and clear
 * all go to a single editor created in the constructor. Those pending edits only reach storage
 * when apply or commit is called on this object.
 */
package com.vallevel.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class SharedPreferencesManager implements SharedPreferences, SharedPreferences.Editor
{
    private static final String TAG = "SharedPreferencesManager - ";
    
    Context _context = null;

    SharedPreferences _sharedPreferences;
    SharedPreferences.Editor _sharedPreferencesEditor;

    /**
     * If context is null both fields stay null, and every later call on this object fails with a
     * NullPointerException.
     */
    @SuppressLint("CommitPrefEdits")
	public SharedPreferencesManager (Context context, String fileName)
    {
        _context = context;

        if (_context != null)
        {
            _sharedPreferences = _context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            _sharedPreferencesEditor = _sharedPreferences.edit();
        }
    }

    @Override
    public boolean contains(String key)
    {
        return _sharedPreferences.contains(key);
    }

    /**
     * Returns a new editor, separate from the one held here, so edits made through it are not
     * saved by this object's apply or commit.
     */
    @Override
    public Editor edit()
    {
        return _sharedPreferences.edit();
    }

    @Override
    public Map<String, ?> getAll()
    {
        return _sharedPreferences.getAll();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        return _sharedPreferences.getBoolean(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        return _sharedPreferences.getFloat(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return _sharedPreferences.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return _sharedPreferences.getLong(key, defValue);
    }

    @Override
    public String getString(String key, String defValue)
    {
        return _sharedPreferences.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue)
    {
        return _sharedPreferences.getStringSet(key, defValue);
    }

    @SuppressLint("NewApi")
	@Override
    public void apply()
    {
        _sharedPreferencesEditor.apply();
    }

    @Override
    public Editor clear()
    {
        return _sharedPreferencesEditor.clear();
    }

    /**
     * Always returns true because it saves through apply, which writes asynchronously and reports
     * no outcome.
     */
    @Override
    public boolean commit()
    {
        // Enregistrement asynchrone via apply(), renvoie toujours true
    	apply();

        return true;
    }

    @Override
    public Editor putBoolean(String key, boolean value)
    {
        // Returns the shared editor rather than this object, so chained calls still write into the
        // same pending edits.
        return _sharedPreferencesEditor.putBoolean(key, value);
    }

    @Override
    public Editor putFloat(String key, float value)
    {
        return _sharedPreferencesEditor.putFloat(key, value);
    }

    @Override
    public Editor putInt(String key, int value)
    {
        return _sharedPreferencesEditor.putInt(key, value);
    }

    @Override
    public Editor putLong(String key, long value)
    {
        return _sharedPreferencesEditor.putLong(key, value);
    }

    @Override
    public Editor putString(String key, String value)
    {
        return _sharedPreferencesEditor.putString(key, value);
    }

    @Override
    public Editor putStringSet(String key, Set<String> value)
    {
        return _sharedPreferencesEditor.putStringSet(key, value);
    }

    @Override
    public Editor remove(String key)
    {
        return _sharedPreferencesEditor.remove(key);
    }

    /**
     * Listeners are not stored, so no change notification is ever delivered through this class.
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        // Non implemente
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        // Non implemente
    }
}
