/*
 * Stores and reads typed key-value settings in one named, private SharedPreferences file of the
 * given context. Each write opens an editor, applies one change and commits it synchronously,
 * either through closeEditor or, in clearAll, directly. Objects are kept as Gson JSON strings
 * under a key and are decoded back into a requested class. Every call fetches the
 * SharedPreferences by name again, so the class caches no preference data itself.
 */
package com.minonia.storage.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.minonia.storage.util.TextUtils;

public class PreferencesEndPointImpl implements PreferencesEndPoint {

	private final Context mContextApp;

	private final String mPreferencesName;

	public PreferencesEndPointImpl(final Context contextApp, final String preferencesName) {
		super();
		this.mContextApp = contextApp;
		this.mPreferencesName = preferencesName;
	}

    /**
     * commit() blocks until the change is persisted, and its boolean success result is dropped
     * here, so callers never learn of a failed write.
     */
    private void closeEditor(SharedPreferences.Editor editor) {
        editor.commit();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void saveBooleanPreference(final String key, final boolean value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        closeEditor(editor);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void saveIntPreference(final String key, final int value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        closeEditor(editor);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void saveLongPreference(final String key, final long value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        closeEditor(editor);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void saveStringPreference(final String key, final String value) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        closeEditor(editor);
    }
	
    
	@Override
	public SharedPreferences getSharedPreferences() {
		// Android returns the same SharedPreferences instance for the same name, so repeated
		// lookups share one in-memory store; MODE_PRIVATE limits the file to this app.
		return mContextApp.getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
	}

    @Override
    public boolean getBooleanPreference( final String key) {
        // A missing key reads as false, so it cannot be told apart from a stored false.
        return getSharedPreferences().getBoolean(key, false);
    }
    
    @Override
    public int getIntPreference(final String key) {
        // A missing key reads as 0; use the overload below when 0 is a meaningful stored value.
        return getSharedPreferences().getInt(key, 0);
    }

    @Override
    public int getIntPreference(final String key, final int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }
    
    @Override
    public long getLongPreference(final String key, final long defaultValue) {
        return getSharedPreferences().getLong(key, defaultValue);
    }
    
    @Override
    public String getStringPreference( final String key) {
        // A missing key reads as the empty string, the same as a stored empty string.
        return getSharedPreferences().getString(key, "");
    }
    
    @Override
    public String getStringPreference( final String key, String defaultValue) {
        return getSharedPreferences().getString(key, defaultValue);
    }
    
    @Override
    @SuppressLint("CommitPrefEdits")
    public void removePreference(final String key) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        closeEditor(editor);
    }

    @Override
    public void clearAll() {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.clear();
        editor.commit();
    }
    
    @Override
    public void putObject(String key, Object object){

		// The object is checked before the key, so a call with both invalid reports the null
		// object.
		if(object==null){
			throw new IllegalArgumentException("object is null");
		}
		
		if(TextUtils.isEmpty(key)){
			throw new IllegalArgumentException("key is empty or null");
		}
		
		// The JSON goes through saveStringPreference, so an object with a field count = 3 is
		// stored as the string {"count":3} and is also readable as a plain string preference.
		saveStringPreference(key,(new Gson()).toJson(object));
	}
    
    
    @Override
    public <T> T getObject(String key, Class<T> classOfT){
		
		// A null default separates a missing key from a stored value, so an absent object returns
		// null instead of throwing.
		String json = getStringPreference(key, null);
		if(json==null){
			return null;
		}else{
			try{
				// Any Gson failure, such as JSON that does not fit classOfT, is rethrown as
				// IllegalArgumentException without the original cause.
				return (new Gson()).fromJson(json, classOfT);	
			}catch(Exception e){
				throw new IllegalArgumentException(String.format("Object storaged with key :  %s  %s ", key ,"is instanceof other class"));
			}
		}
		
	}
}
