package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.util.Log;

import java.util.concurrent.atomic.AtomicMarkableReference;

public final class NabProxy {

    public static final String TAG = NabProxy.class.getSimpleName();

    private final Context mContext;

    private final Log mLog;

    private final NabServiceApi mNabServiceApi;

    /**
     * Holds the service together with a connected mark. Readers test the mark, not the reference,
     * and getNabServiceApi(long) also uses this object as its wait monitor.
     */
    private final AtomicMarkableReference<NabServiceApi> mNabServiceRef = new
            AtomicMarkableReference<NabServiceApi>(null, false);

    public NabProxy(Context context, Log log, NabServiceApi nabServiceApi) {
        mContext = context;
        mLog = log;
        mNabServiceApi = nabServiceApi;
    }

    public boolean isConnected() {
        try {
            return mNabServiceRef.isMarked();
        } catch (Exception e) {
            mLog.e(TAG, "isConnected: Exception", e);
            return false;
        }
    }

    public void setOK() {
        // Marks the proxy connected without waiting for the service callback; the swap only
        // happens while the reference is still unset and unmarked.
        mNabServiceRef.compareAndSet(null, mNabServiceApi, false, true);
    }

    /**
     * Method in charge of initializing the NabService connexion. This method starts the
     * communication with the service; the observer is notified when the connection attempt ends.
     */
    public boolean connect(final IOperationObserver observer) {
        // A fresh attempt returns false even when it will later succeed; the real outcome only
        // arrives through the observer.
        boolean result = false;
        if (isConnected()) {
            mLog.d(TAG, "connect: already connected");
            result = true;
            return result;
        }
        try {
            mNabServiceApi.connect(new IOperationObserver() {
                @Override
                public void onEnd(OperationResult operationResult) {
                    if (operationResult.getCode() == OperationResult.RESULT_SUCCEEDED) {
                        // Code 0 means the service connected. The compare-and-set keeps a
                        // connection that is already marked, so a late duplicate callback changes
                        // nothing.
                        mNabServiceRef.compareAndSet(null, mNabServiceApi, false, true);
                        mLog.d(TAG, "connect: connected");
                    } else {
                        mLog.d(TAG, "connect: connection failed");
                    }
                    // A null observer is allowed; getNabServiceApi(long) passes null just to
                    // trigger the attempt.
                    if (observer != null) {
                        observer.onEnd(operationResult);
                    }
                }
            });
        } catch (NabException exception) {
            mLog.e(TAG, "connect: NabException", exception);
            if (observer != null) {
                observer.onEnd(new OperationResult(OperationResult.RESULT_FAILED));
            }
        }
        return result;
    }

    /**
     * Starts a connection attempt and waits up to the given timeout (in ms) for the service to
     * become available. Throws a NabException if it does not.
     */
    private NabServiceApi getNabServiceApi(long timeout) throws NabException {
        // make sure a connection attempt is under way
        connect(null);
        // Absolute deadline, so every wake-up only waits out the time left; with 3000 ms, a
        // wake-up at 1200 ms waits 1800 ms more.
        long waitTime = System.currentTimeMillis() + timeout;
        synchronized (mNabServiceRef) {
            long time;
            // A zero or negative timeout skips the loop and throws straight away.
            while ((time = waitTime - System.currentTimeMillis()) > 0) {
                try {
                    if (mNabServiceRef.isMarked()) {
                        return mNabServiceRef.getReference();
                    }
                } catch (Exception e) {
                    mLog.e(TAG, "getNabServiceApi: Exception", e);
                }
                try {
                    // The wait releases the monitor but can also end early. Nothing shown calls
                    // notify on this object, so the mark is re-checked each time the wait ends, up
                    // to the deadline.
                    mNabServiceRef.wait(time);
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait; the loop goes on until the deadline.
                    mLog.e(TAG, "getNabServiceApi:InterruptedException", e);
                    // nothing todo here
                }
            }
        }

        throw new NabException("Could not connect to NAB Service.");
    }

    /**
     * Method in charge of returning the NabServiceApi. If the connexion with the service is
     * already up, the api is returned directly. If the connection is not yet up, then we wait
     * for a few ms before getting an exception.
     */
    public final NabServiceApi getNabServiceApi() throws NabException {
        try {
            if (mNabServiceRef.isMarked()) {
                return mNabServiceRef.getReference();
            }
        } catch (Exception e) {
            mLog.e(TAG, "connect: NabException", e);
            throw new NabException("Could not connect to NAB Service.");
        }
        // Slow path: waits up to 3000 ms for the connection to come up.
        return getNabServiceApi(3000);
    }

    /**
     * get synchro nab platform
     */
    public final SynchronizationApi getSynchronization() throws NabException {
        return getNabServiceApi().getSynchronization();
    }

    /**
     * get remote nab platform
     */
    public final RemoteAccessApi getRemoteAccess() throws NabException {
        return getNabServiceApi().getRemoteAccess();
    }

    /**
     * get PushNotification nab platform
     */
    public final PushNotificationApi getPushNotification() throws NabException {
        return getNabServiceApi().getPushNotification();
    }

    /**
     * Method in charge of closing the connexion with the service
     */
    public final void disconnect() {
        try {
            // The mark is cleared before the service disconnect, so callers already see the proxy
            // as disconnected even if that call throws.
            mNabServiceRef.set(null, false);
            if (mNabServiceApi != null) {
                mNabServiceApi.disconnect();
            }
        } catch (Exception e) {
            mLog.e(TAG, "disconnect: Exception", e);
        }
    }
}
