package com.minonia.mct.sdk;

import android.content.Context;

import com.minonia.util.Log;

/**
 * Common base of the SDK's helper objects that need the application context and the log.
 */
public abstract class Base {

    protected final Context mContext;

    protected final Log mLog;

    protected Base(final Context context, final Log log) {
        mContext = context;
        mLog = log;
    }
}
