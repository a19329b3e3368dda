/*
 * Forwards a received push message to the SDK and reports how the SDK processed it. Each call
 * stores the caller's observer in the inherited field and registers a fresh listener on the SDK's
 * push component. It then hands the bundle over. When the processing state arrives, the listener
 * unregisters itself and converts the return code and command into an OperationResult. It finishes
 * through the inherited, synchronized endObserver. An SDK disconnect handled by the base class
 * fails the same observer.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.pushnotification.PushNotificationCmd;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.vallevel.api.pushnotification.PushNotificationObserver;
import com.vallevel.api.pushnotification.PushNotificationRetCode;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.api.pushnotification.PushNotificationStateKey;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.util.Log;

import java.util.Map;

public class PushNotificationImpl extends BSDKAccessImpl implements PushNotificationApi,
        SdkAccess.SdkListener {
    private static final String TAG = PushNotificationImpl.class.getSimpleName();

    /**
     * Only the listener from the latest call is kept, so disconnect unregisters only that one.
     */
    private PushNotificationListener mPushNotificationListener;

    private class PushNotificationListener implements PushNotificationObserver {
        /**
         * Registration happens in the constructor, so creating the listener is enough to start
         * receiving states.
         */
        public PushNotificationListener() {
            register();
        }

        public void register() {
            mLog.d(TAG, "register");
            try {
                mSdkAccess.getPushNotification().registerObserver(this);
            } catch (PushNotificationException cie) {
                mLog.e(TAG, "register", cie);
            }
        }

        public void unregister() {
            mLog.d(TAG, "unregister");
            try {
                mSdkAccess.getPushNotification().unregisterObserver(this);
            } catch (PushNotificationException cie) {
                mLog.e(TAG, "unregister", cie);
            }
        }

        @Override
        public void onPushNotificationState(PushNotificationState state,
                Map<PushNotificationStateKey, Object> data) {
            mLog.d(TAG,"onPushNotificationState, state = " + state);
            // Only the processing state ends the operation. The listener removes itself here, so
            // later push states are not seen.
            if (state == PushNotificationState.PUSH_NOTIFICATION_PROCESSING) {
                try {
                    mSdkAccess.getPushNotification().unregisterObserver(this);
                } catch (PushNotificationException e) {
                    mLog.e(TAG, "Logout, error = " + e);
                }
                if (mObserver != null) {
                    PushNotificationRetCode error = (PushNotificationRetCode) data
                            .get(PushNotificationStateKey.ERROR_CODE);
                    PushNotificationCmd cmd = (PushNotificationCmd) data.get(PushNotificationStateKey.CMD);
                    OperationResult result = new OperationResult();
                    // Only NO_ERROR counts as success.
                    if (error.equals(PushNotificationRetCode.NO_ERROR)) {
                        result.setCode(OperationResult.RESULT_SUCCEEDED);
                    } else {
                        mLog.d(TAG, "Logout, error = " + error.toString());
                        result.setCode(OperationResult.RESULT_FAILED);
                    }
                    // The command picks the result data: INIT_GCM sets 0, SYNC sets 1, and any
                    // other command leaves the data unset.
                    switch (cmd) {
                    case INIT_GCM:
                        result.setData(0);
                        break;
                    case SYNC:
                        result.setData(1);
                        break;
                    default:
                        break;
                    }
                    endObserver(result);
                }
            }
        }
    }

    public PushNotificationImpl(Context aContext, Log aLog, SdkAccess sdkAccess) {
        super(aContext, aLog, sdkAccess);
    }

    @Override
    public void disconnect() {
        // The base teardown runs first and drops the SDK-disconnect subscription before the push
        // listener is removed.
        super.disconnect();
        if (mPushNotificationListener != null) {
            mPushNotificationListener.unregister();
            mPushNotificationListener = null;
        }
    }

    @Override
    public void onPushNotificationReceived(Bundle data, IOperationObserver observer)
            throws NabException {
        try {
            mObserver = observer;
            // The observer and listener are in place before the bundle reaches the SDK, so a
            // synchronous processing state is still delivered. On failure the observer is cleared
            // and the exception is wrapped.
            mPushNotificationListener = new PushNotificationListener();
            mSdkAccess.getPushNotification().onPushNotificationReceived(data);
        } catch (PushNotificationException pnme) {
            mLog.e(TAG, "setPushToken", pnme);
            mObserver = null;
            throw new NabException(pnme);
        }
    }
    
}
