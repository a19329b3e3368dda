package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.net.Uri;

/**
 * Where a transaction stands (INITIALIZED, SUCCESS or FAILED) and the message it concerns.
 */
public class TransactionState {
    public static final int INITIALIZED = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    private int mState = INITIALIZED;
    private Uri mContentUri;

    public synchronized int getState() {
        return mState;
    }

    public synchronized void setState(int state) {
        mState = state;
    }

    public synchronized Uri getContentUri() {
        return mContentUri;
    }

    public synchronized void setContentUri(Uri uri) {
        mContentUri = uri;
    }
}
