package com.bridato.syncdrive.android.model.application;

import android.text.TextUtils;

import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Persists a stringified version of uncaught exceptions to the preferences when a crash occurs,
 * so that it can be read on the next start of the application.
 */

@Singleton
public class UncaughtExceptionHelper {

    /**
     * The last crash is stored under this single key, so each new crash replaces the one before
     * it.
     */
    private static final String PREF_KEY_UNCAUGHT_EXCEPTION = "uncaught_exception";

    private static final String TAG = "UncaughtExceptionHelper";
    private final PreferencesEndPoint mPreferencesEndPoint;
    private final Log mLog;

    @Inject
    public UncaughtExceptionHelper(Log log, PreferencesEndPoint preferencesEndPoint) {
        mLog = log;
        mPreferencesEndPoint = preferencesEndPoint;
    }

    public void registerHandler() {
        // The handler made here captures whatever default handler is installed at this moment, so
        // calling this more than once chains handlers.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
    }

    private void saveUncaughtException(String value) {
        // Null or empty removes the key, so a stored value is never empty.
        if(TextUtils.isEmpty(value)) {
            mLog.d(TAG, "saveUncaughtException: Removing key");
            mPreferencesEndPoint.removePreference(PREF_KEY_UNCAUGHT_EXCEPTION);
        } else {
            mLog.d(TAG, "saveUncaughtException: Saving %s", value);
            mPreferencesEndPoint.saveStringPreference(PREF_KEY_UNCAUGHT_EXCEPTION, value);
        }
    }

    public void removePersistedThrowable() {
        saveUncaughtException(null);
    }

    public String getPersistedThrowable() {
        String value = mPreferencesEndPoint.getStringPreference(PREF_KEY_UNCAUGHT_EXCEPTION);
        // Empty stored values come back as null, so callers only check for null.
        return TextUtils.isEmpty(value) ? null : value;
    }


    /**
     * Saves the crash text, then hands the crash to the handler that was the default before this
     * one was installed.
     */
    private class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        // Default exception handler
        private final Thread.UncaughtExceptionHandler defaultHandler;

        public ExceptionHandler() {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // Both handlers are removed first so that an exception thrown while saving cannot call
            // this handler again.
            thread.setUncaughtExceptionHandler(null);
            Thread.setDefaultUncaughtExceptionHandler(null);

            // Stringify the exception so it can be read on the next start of the app
            String exception = (e == null) ? "null" : e.toString();

            saveUncaughtException(exception);

            //Just a pseudo single instance
            Thread.setDefaultUncaughtExceptionHandler(this);

            // Fails with NullPointerException if no default handler was installed when this object
            // was built.
            defaultHandler.uncaughtException(thread, e);
        }

    }
}
