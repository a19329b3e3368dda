/*
 * Base for the SDK-facing helpers. It holds the context, log and shared SdkAccess, and subscribes
 * itself to SdkAccess at construction. When the SDK disconnects, it fails whichever operation
 * observer is pending. Subclasses store one observer per call and finish it through endObserver.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

public class BSDKAccessImpl implements SdkAccess.SdkListener {

    private static final String TAG = "Nab" + BSDKAccessImpl.class.getSimpleName();

    protected Context mContext;

    protected SdkAccess mSdkAccess;

    protected Log mLog;

    protected Object mWaitServiceStarted = new Object();

    protected boolean mServiceStarted;

    protected CoreServiceListener mListener;

    protected IOperationObserver mObserver;

    public BSDKAccessImpl(Context aContext, Log aLog, SdkAccess sdkAccess) {
        mContext = aContext;
        mLog = aLog;
        mSdkAccess = sdkAccess;
        mSdkAccess.registerListener(this);
    }

    public void disconnect() {
        mLog.i(TAG, "disconnect");
        // Undoes the registration made in the constructor, so no more disconnect callbacks reach
        // this object.
        mSdkAccess.unregisterListener(this);
        if (mListener != null) {
            mListener.unregister();
            mListener = null;
        }
    }

    @Override
    public void onSdkDisconnected() {
        OperationResult error = new OperationResult();
        error.setCode(OperationResult.RESULT_FAILED);
        endObserver(error);
    }

    /**
     * Synchronized and clearing after the call, so a pending observer is ended exactly once even
     * if several callbacks race.
     */
    protected synchronized void endObserver(OperationResult aError) {
        if (mObserver != null) {
            mObserver.onEnd(aError);
            mObserver = null;
        }
    }

    protected abstract class CoreServiceListener {
        public abstract void unregister();
    }
}
