/*
 * Tracks whether the device has a connected network and of which type, and tells registered
 * ConnectivityState.Listener objects when that changes. listen records the type of any connected
 * active network and registers for connectivity broadcasts. onReceive then rereads the network on
 * each broadcast and posts CONNECTED with the new type or DISCONNECTED through the base class.
 * mActiveNetworkType holds the last known type and is what new listeners and getActiveNetworkType
 * see.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConnectivityState extends AbstractStateReceiver {
    private static final String LOG_TAG = "cloud.util.listeners.ConnectivityState";
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    /**
     * -1 stands for no connected network; any other value is a type from NetworkInfo.getType.
     */
    private int mActiveNetworkType = -1;
    
    public static interface Listener extends AbstractStateReceiver.StateListener {
        public void onConnected(int type);
        public void onDisconnected();
    }

    public static enum Command {
        CONNECTED,
        DISCONNECTED
    }

    @Inject public ConnectivityState(Context context, Log logger,
                                     ConnectivityManager connectivityManager) {
        super(logger);
        mLog.d(LOG_TAG, "ConnectivityState()");
        mContext = context;
        mConnectivityManager = connectivityManager;
    }

    @Override
    public void listen() {
        mLog.d(LOG_TAG, "listen()");
        if (mConnectivityManager != null) {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            // If nothing is connected the field keeps its value, which is -1 unless an earlier
            // broadcast set it.
            if (networkInfo != null && networkInfo.isConnected())
                mActiveNetworkType = networkInfo.getType();
        }
        MCTBroadcastManager.getInstance(mContext).registerReceiverGlobal(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void forget() {
        mLog.d(LOG_TAG, "forget()");
        MCTBroadcastManager.getInstance(mContext).unregisterReceiverGlobal(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mLog.d(LOG_TAG, "> onReceive(%s)", action);
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        	NetworkInfo networkInfo;
        	// From API 14 the manager's active network is used; older versions read the network
        	// carried in the broadcast extra.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        		networkInfo = mConnectivityManager.getActiveNetworkInfo();
        	} else {
        		networkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        	}
            if (networkInfo == null) {
                mLog.d(LOG_TAG, "0, networkInfo==null");
            } else {
                mLog.d(LOG_TAG, "0, networkInfo.type=%d, networkInfo.state=%s", networkInfo.getType(), networkInfo.getState());
            }

            // A missing or unconnected network is rechecked against the manager's active network,
            // which may still be connected.
            if (networkInfo == null || !networkInfo.isConnected()) {
                networkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    mLog.d(LOG_TAG, "1, networkInfo==null");
                } else {
                    mLog.d(LOG_TAG, "1, networkInfo.type=%d, networkInfo.state=%s", networkInfo.getType(), networkInfo.getState());
                }
            }

            // DISCONNECTED is posted on every such broadcast, even when the stored type is already
            // -1. CONNECTED below is posted only when the type differs: a stored 1 and a new type
            // 0 posts CONNECTED with 0, but a second broadcast with type 0 posts nothing.
            if (networkInfo == null || !networkInfo.isConnected()) {
                mLog.d(LOG_TAG, "network change: %d--> -1", mActiveNetworkType);
                mActiveNetworkType = -1;
                callListeners(Command.DISCONNECTED, null);
            } else {
                int networkType = networkInfo.getType();
                mLog.d(LOG_TAG, "activeNetworkType=%d", networkType);
                if (mActiveNetworkType != networkType) {
                    mLog.d(LOG_TAG, "network change: %d-->%d", mActiveNetworkType, networkType);
                    mActiveNetworkType = networkType;
                    callListeners(Command.CONNECTED, networkType);
                }
            }
        }
        mLog.d(LOG_TAG, "< onReceive()");
    }

    @Override
    protected void callNewListenerWithInitialValue(AbstractStateReceiver.StateListener l) {
        // Any negative stored type is reported as disconnected; the listener must implement
        // Listener or the cast throws.
        if (mActiveNetworkType < 0)
            ((Listener) l).onDisconnected();
        else
            ((Listener) l).onConnected(mActiveNetworkType);
    }

    public int getActiveNetworkType() {
        return mActiveNetworkType;
    }

    @Override
    protected void callListener(AbstractStateReceiver.StateListener l, Object command, Object o) {
        switch ((Command) command) {
            case CONNECTED:
                // A CONNECTED command without a type payload is dropped without calling the
                // listener.
                if (o == null)
                    break;
                int type = (Integer) o;
                ((Listener) l).onConnected(type);
                break;

            case DISCONNECTED:
                ((Listener) l).onDisconnected();
        }
    }
}
