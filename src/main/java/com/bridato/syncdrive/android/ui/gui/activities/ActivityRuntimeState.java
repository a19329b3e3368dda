/*
 * Shared holder for two UI flags, whether connectivity warnings may be shown and the
 * in-Mct-activity flag; every setter logs its caller and new value, and every getter logs the
 * value it returns.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityRuntimeState
{
    private static final String TAG = "ActivityRuntimeState";
    private final Log mLog;
    /**
     * Volatile so a write on one thread is seen by readers on other threads without locking;
     * warnings start allowed until a caller turns them off.
     */
    private volatile boolean mAllowConnectivityWarnings = true;
    private volatile boolean mIsInMctActivity = false;

    @Inject
    public ActivityRuntimeState(Log log)
    {
        mLog = log;
    }

    /**
     * The caller argument is used only in the log line.
     */
    public void setAllowConnectivityWarnings(Object caller, boolean allow)
    {
        mLog.d(TAG, "setAllowConnectivityWarnings(%s, %b)", caller, allow);
        mAllowConnectivityWarnings = allow;
    }

    public boolean isConnectivityWarningAllowed()
    {
        boolean ret = mAllowConnectivityWarnings;
        mLog.d(TAG, "isConnectivityWarningAllowed: %b", ret);
        return ret;
    }

    public void setInMctActivity(Object caller, boolean isInMctActivity)
    {
        mLog.d(TAG, "setInMctActivity(%s, %b)", caller, isInMctActivity);
        mIsInMctActivity = isInMctActivity;
    }

    public boolean isInMctActivity()
    {
        boolean ret = mIsInMctActivity;
        mLog.d(TAG, "isInMctActivity: %b", ret);
        return ret;
    }

}
