/*
 * Base launcher activity that holds back the UI until authentication passes and then hands setup
 * to the subclass through setUpViews. One reused UILoadRunnable carries the auth stage and config
 * flag to the UI thread. onAuthSucceed notifies the app mode listeners and then posts that
 * runnable with ALL_PASS. onResume first applies any pending UI update recorded in mUiUpdateType.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.gui.fragments.OnAppModeChangedListener;

public abstract class AbstractLauncherActivity extends BaseActivity {
    private static final String LOG_TAG = "AbstractLauncherActivity";

    /**
     * Cleared by UILoadRunnable unless it is offline-only with the config not loaded.
     */
    protected boolean mWaitForAuth = false;
    private UiUpdateType mUiUpdateType = UiUpdateType.NONE;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // An exiting activity skips the config wait.
        if (getExited()) {
            return;
        }
        mNeedsWaitForConfig = true;
    }

    @Override
    protected void onResume() {
        // ALL invalidates the options menu and reloads the views; OPTION_MENU only invalidates the
        // menu. The flag is reset to NONE so each pending update runs once.
        if (mUiUpdateType == UiUpdateType.OPTION_MENU) {
            runOnUiThread(mOptionMenuInvalidateRunnable);
        } else if (mUiUpdateType == UiUpdateType.ALL) {
            runOnUiThread(mOptionMenuInvalidateRunnable);
            postAppOnlineInUiThread();
        }
        mUiUpdateType = UiUpdateType.NONE;
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Notifies the app mode listeners that authentication passed and loads the UI.
     */
    public void onAuthSucceed() {
        mLog.d(LOG_TAG, "onAuthSucceed.called");

        for (OnAppModeChangedListener onAppModeChangedListener : mOnAppModeChangedListeners) {
            onAppModeChangedListener.onAppModeChanged(Constants.AuthResponseStage.ALL_PASS, true);
        }

        postAppOnlineInUiThread();
    }

    /**
     * The fields are set just before each post, so a second post before run() overwrites the first
     * one's values.
     */
    private class UILoadRunnable implements Runnable {
        private Constants.AuthResponseStage authStage;
        private boolean configLoaded;

        @Override
        public void run() {
            if (authStage == Constants.AuthResponseStage.OFFLINE_MODE_ONLY && !configLoaded) {
                mLog.d(LOG_TAG, "config not loaded, still block!");
            } else {
                mWaitForAuth = false;
            }
            setUpViews(authStage, configLoaded);
        }
    }

    protected void postAppOnlineInUiThread() {
        // ALL_PASS with the config loaded always takes the branch that clears mWaitForAuth.
        mUILoadingRunnable.authStage = Constants.AuthResponseStage.ALL_PASS;
        mUILoadingRunnable.configLoaded = true;
        runOnUiThread(mUILoadingRunnable);
    }

    private enum UiUpdateType {
        OPTION_MENU, ALL, NONE
    }

    private Runnable mOptionMenuInvalidateRunnable = new Runnable() {
        @Override
        @SuppressLint("NewApi")
        public void run() {
            // The options menu is only invalidated on Honeycomb and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                invalidateOptionsMenu();
            }
        }
    };

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        // Only RUNNING and EXITING allow this activity.
        return state == ApplicationState.RUNNING || state == ApplicationState.EXITING;
    }

    private UILoadRunnable mUILoadingRunnable = new UILoadRunnable();

    protected abstract void setUpViews(Constants.AuthResponseStage stage, boolean configLoaded);
}
