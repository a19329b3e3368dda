/*
 * Tracks whether a phone call is in progress and whether the device is roaming, and reports both
 * to registered TelephonyState.Listener objects. listen seeds mCalling and mRoaming from
 * TelephonyManager and registers for phone-state and service-state broadcasts. onReceive compares
 * each fresh value with the stored one and posts CALL or ROAMING with a Boolean only on a change.
 * Roaming counts only while isSyncDriveSpecificPauseReasonsEnabled returns true, so while it
 * returns false listeners are told roaming has stopped.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.transport.UploadQueueState;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TelephonyState extends AbstractStateReceiver {
    private static final String LOG_TAG = "cloud.util.listeners.TelephonyState";
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;
    private final UploadQueueState mUploadQueueState;
    private boolean mRoaming;
    private boolean mCalling;

    public static interface Listener extends AbstractStateReceiver.StateListener {
        public void onCall();
        public void onHangup();
        public void onRoamingStart();
        public void onRoamingStop();
    }

    public enum Command {
        CALL,
        ROAMING
    }

    @Inject
    public TelephonyState(Context context, Log log, TelephonyManager telephonyManager, UploadQueueState uploadQueueState) {
        super(log);
        mLog.d(LOG_TAG, "TelephonyState()");
        mContext = context;
        mTelephonyManager = telephonyManager;
        mUploadQueueState = uploadQueueState;
    }

    @Override
    public void listen() {
        mLog.d(LOG_TAG, "listen()");
        if (mTelephonyManager != null)
            mCalling = mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        if (mTelephonyManager != null)
            mRoaming = maskRoaming(mTelephonyManager.isNetworkRoaming());
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("android.intent.action.SERVICE_STATE");
        MCTBroadcastManager.getInstance(mContext).registerReceiverGlobal(this, filter);
    }

    private boolean maskRoaming(boolean mRoaming) {
        // True only when the pause-reason check and the network roaming flag are both true;
        // roaming with the check false yields false.
        return mUploadQueueState.isSyncDriveSpecificPauseReasonsEnabled() && mRoaming;
    }

    @Override
    public void forget() {
        mLog.d(LOG_TAG, "forget()");
        MCTBroadcastManager.getInstance(mContext).unregisterReceiverGlobal(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        boolean calling = false;
        mLog.d(LOG_TAG, "> onReceive(%s)", action);
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            calling = mTelephonyManager.getCallState() !=  TelephonyManager.CALL_STATE_IDLE;
            if (calling != mCalling) {
                mLog.d(LOG_TAG, "mCalling = %b-->%b", mCalling, calling);
                mCalling = calling;
                callListeners(Command.CALL, calling);
            }

        }  else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            // A service-state change is treated as a possible roaming change; false means
            // listeners are told only if the masked value moved.
            notifyListenersAboutRoamingState(false);
        }
        mLog.d(LOG_TAG, "< onReceive()");
    }

    /**
     * Passing true posts ROAMING with the current masked value even when it equals mRoaming; false
     * posts only on a change.
     */
    public void notifyListenersAboutRoamingState(boolean force) {
        boolean roaming = maskRoaming(mTelephonyManager.isNetworkRoaming());
        if (roaming != mRoaming || force) {
            mRoaming = roaming;
            callListeners(Command.ROAMING, roaming);
        }
    }

    @Override
    protected void callNewListenerWithInitialValue(AbstractStateReceiver.StateListener l) {
        // A new listener gets two callbacks, the roaming state first and then the call state, so
        // it hears both even if neither has changed.
        if (mRoaming) {
            ((Listener) l).onRoamingStart();
        } else {
            ((Listener) l).onRoamingStop();
        }

        if (mCalling) {
            ((Listener) l).onCall();
        } else {
            ((Listener) l).onHangup();
        }
    }

    public boolean isRoaming() {
        return mRoaming;
    }

    @Override
    protected void callListener(AbstractStateReceiver.StateListener l, Object command, Object o) {
        // Both commands carry a Boolean; a null payload is ignored, and a payload of another type
        // would fail the cast.
        if (o == null)
            return;
        boolean b = (Boolean) o;
        switch ((Command) command) {
            case CALL:
                if (b)
                    ((Listener) l).onCall();
                else
                    ((Listener) l).onHangup();
                break;
            case ROAMING:
                if (b)
                    ((Listener) l).onRoamingStart();
                else
                    ((Listener) l).onRoamingStop();
                break;
        }
    }
}
