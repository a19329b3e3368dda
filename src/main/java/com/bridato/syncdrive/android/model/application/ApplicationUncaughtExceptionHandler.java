/*
 * Crash handler that runs its own steps and then chains to a default handler given at
 * construction. It prints the stack trace when both the thread and the throwable are non-null. It
 * records an APPLICATION_CRASHED flag in preferences unless ApiConfigManager reports STARTING, and
 * it cancels every notification through NotificationCreator. The original thread and throwable
 * then go unchanged to the default handler.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.minonia.storage.preferences.PreferencesEndPoint;

public class ApplicationUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String APPLICATION_CRASHED = "applicationCrashed";
    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private final NotificationCreator mNotificationCreator;
    private final PreferencesEndPoint mPreferencesEndPoint;
    private final ApiConfigManager mApiConfigManager;

    public ApplicationUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler,
                                               NotificationCreator notificationCreator,
                                               PreferencesEndPoint preferencesEndPoint,
                                               ApiConfigManager apiConfigManager) {
        mDefaultExceptionHandler = defaultHandler;
        mNotificationCreator = notificationCreator;
        mPreferencesEndPoint = preferencesEndPoint;
        mApiConfigManager = apiConfigManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // This null check guards only the printing, and a null thread or throwable is still passed
        // on at the last step.
        if(thread != null && ex != null){
            ex.printStackTrace();
        }
        // A crash while the state is STARTING leaves the stored flag as it was; the flag is not
        // reset to false.
        if (mApiConfigManager.getApplicationState() != ApplicationState.STARTING) {
            mPreferencesEndPoint.saveBooleanPreference(APPLICATION_CRASHED, true);
        }
        mNotificationCreator.cancelAllNotifications();
        // Delegation comes last so the flag is saved and notifications are cancelled before
        // control passes to the default handler.
        mDefaultExceptionHandler.uncaughtException(thread, ex);
    }
}
