package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * Base of every screen: logs the life cycle and keeps the name of the screen the user is on in
 * SyncDriveApplication.savedActivity, so that a start from the launcher while the process lives
 * returns to that screen (see MCTGenericSplashStartupActivity).
 */
public abstract class ActivityTracer extends AppCompatActivity {

    private static final String LOG_TAG = "ActivityTracer";

    @Inject
    protected Log mLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d(LOG_TAG, "ActivityTracer : %s.onCreate", getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isTraced()) {
            SyncDriveApplication.savedActivity = getClass().getName();
            mLog.d(LOG_TAG, "ActivityTracer : saved activity %s", SyncDriveApplication.savedActivity);
        }
    }

    @Override
    protected void onDestroy() {
        mLog.d(LOG_TAG, "ActivityTracer : %s.onDestroy, finishing=%b", getClass().getName(), isFinishing());
        // A screen the user has left for good is no longer the one to return to.
        if (isFinishing() && getClass().getName().equals(SyncDriveApplication.savedActivity)) {
            SyncDriveApplication.savedActivity = "";
        }
        super.onDestroy();
    }

    /**
     * @return false for the screens that are not returned to on a new start (splash, warnings,
     *         permissions)
     */
    protected boolean isTraced() {
        return true;
    }
}
