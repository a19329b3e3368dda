/*
 * Builds three BroadcastReceivers that turn network broadcasts into Messages for Handlers. The
 * wifi receiver sends what=1 and the mobile receiver sends what=0, each with the state name as
 * obj, while the interface receiver sends the WifiManager wifi state int as what. Each receiver
 * keeps the last value it forwarded and sends only when the value changes, first to an optional
 * foremost handler and then to each handler in its list. The receivers are exposed through
 * getters, and registerConnHandler and unregisterConnHandler maintain the connection handler list
 * that the wifi and mobile receivers share.
 */
package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.bridato.syncdrive.android.model.util.SsidGetter;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiConnectionStateListener {

    private static final String LOG_TAG = "application.WifiConnectionStateListener";
    private static final String MOBILE = "mobile";
    public static final String MOBILE_CONNECTION_STATE_CHANGED_ACTION = "android.intent.action.SERVICE_STATE";
    public static final int NULL_STATE = -1;
    private static final int WIFI_CONN = 1;
    private static final int MOBILE_CONN = 0;
    private static final String WIFI = "wifi";
    private final Log mLog;

    @Inject
    public WifiConnectionStateListener(Log log) {
        mLog = log;
        // Field initializers, including the later "= null" ones, run before the constructor body,
        // so these assignments are not overwritten.
        this.mWifiConnectionListener = createWifiConnectionListener();
        this.mMobileConnectionListener = createMobileConnectionListener();
    }

    private BroadcastReceiver createWifiConnectionListener() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Type names are matched case-insensitively, and the broadcast is also dropped
                // when SsidGetter reports AP mode.
                if (!networkInfo.getTypeName().equalsIgnoreCase(WIFI)) return;
                if (SsidGetter.getInstance().isAPModeEnabled(context, mLog)) {
                    return;
                }
                mLog.d(LOG_TAG, "receive wifi change, current state=%s, old=%s", networkInfo.getState(), mPrevWifiConnState);
                //Send wifi message only when the state has changed.
                if (!networkInfo.getState().toString().equalsIgnoreCase(mPrevWifiConnState)) {
                    mLog.d(LOG_TAG, "NEW wifi state= %s", networkInfo.getState());
                    if (mForemostConHandler != null) {
                        mLog.d(LOG_TAG, "wifi send message to mForemostConHandler");
                        sendConnectionMessage(mForemostConHandler, networkInfo.getState().toString());
                    }
                    for (Handler handler : mConnHandlers) {
                        sendConnectionMessage(handler, networkInfo.getState().toString());
                    }
                    // The previous state is updated only after dispatch and only on a change, so
                    // dropped broadcasts never move it.
                    mPrevWifiConnState = networkInfo.getState().toString();
                }
            }

            private void sendConnectionMessage(Handler target, String actualNetworkState) {
                // Takes a pooled Message, tags it with WIFI_CONN, sets the state name such as
                // "CONNECTED" as obj, and posts it to the target handler's queue.
                Message numToSend = Message.obtain();
                numToSend.what = WifiConnectionStateListener.WIFI_CONN;
                numToSend.obj = actualNetworkState;
                numToSend.setTarget(target);
                numToSend.sendToTarget();
            }
        };
    }

    private BroadcastReceiver createMobileConnectionListener() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (!networkInfo.getTypeName().equalsIgnoreCase(MOBILE)) return;
                if (SsidGetter.getInstance().isAPModeEnabled(context, mLog)) {
                    return;
                }
                mLog.d(LOG_TAG, "receive mobile change, current state=%s, old=%s", networkInfo.getState(), mPrevMobileConnState);
                //Send mobile message only when the state has changed.
                if (!networkInfo.getState().toString().equalsIgnoreCase(mPrevMobileConnState)) {
                    mLog.d(LOG_TAG, "NEW mobile state= %s", networkInfo.getState());
                    if (mForemostConHandler != null) {
                        // Don't forward to the foremost handler when the previous mobile state was SUSPENDED.
                        if (!NetworkInfo.State.SUSPENDED.toString().equalsIgnoreCase(mPrevMobileConnState)) {
                            mLog.d(LOG_TAG, "mobile send message to mForemostConHandler");
                            sendConnectionMessage(mForemostConHandler, networkInfo.getState().toString());
                        } else {
                            mLog.d(LOG_TAG, "mobile send message to mForemostConHandler - CANCELLED because prevState was: %s", mPrevMobileConnState);
                        }
                    }
                    for (Handler handler : mConnHandlers) {
                        sendConnectionMessage(handler, networkInfo.getState().toString());
                    }
                    mPrevMobileConnState = networkInfo.getState().toString();
                }
            }

            private void sendConnectionMessage(Handler target, String actualNetworkState) {
                Message numToSend = Message.obtain();
                // MOBILE_CONN is 0 and WIFI_CONN is 1, so a handler registered for both kinds of
                // message tells them apart by what.
                numToSend.what = WifiConnectionStateListener.MOBILE_CONN;
                numToSend.obj = actualNetworkState;
                numToSend.setTarget(target);
                numToSend.sendToTarget();
            }
        };
    }

    /**
     * Null means no foremost handler, and every receiver checks for null before sending to it.
     */
    private Handler mForemostConHandler = null;

    /**
     * ArrayList allows duplicates, so a handler registered twice gets each message twice until it
     * is unregistered twice.
     */
    private List<Handler> mConnHandlers = new ArrayList<>();

    private BroadcastReceiver mWifiConnectionListener = null;

    private BroadcastReceiver mMobileConnectionListener = null;

    private String mPrevMobileConnState = null;

    private String mPrevWifiConnState = null;

    private Handler mForemostStateHandler = null;

    private List<Handler> mStateHandlers = new ArrayList<>();

    /**
     * -1 matches none of the WifiManager WIFI_STATE_* values, which run from 0 to 4, so the first
     * wifi broadcast always forwards a state.
     */
    private int mPrevInterfaceState = NULL_STATE;

    private BroadcastReceiver mInterfaceStateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (!networkInfo.getTypeName().equalsIgnoreCase(WIFI))
                return;

            // The broadcast only triggers the check, and the state itself is read from WifiManager
            // instead of from the NetworkInfo.
            int actualState = getCurrentWifiInterfaceState(context);

            if (actualState != mPrevInterfaceState) {

                if (mForemostStateHandler != null)
                    this.sendStateMessage(mForemostStateHandler, actualState);

                for (Handler handler : mStateHandlers)
                    this.sendStateMessage(handler, actualState);

                mPrevInterfaceState = actualState;
            }
        }

        private void sendStateMessage(Handler target, int actualState) {

            Message numToSend = Message.obtain();
            // The raw wifi state goes in what with no obj, so its values 0 and 1 overlap the
            // connection message codes; a handler receiving both kinds cannot tell them apart.
            numToSend.what = actualState;
            numToSend.setTarget(target);
            numToSend.sendToTarget();
        }
    };

    /**
     * Gets the current state of the wifi interface
     *
     * @param context
     * @return the state as returned by WifiManager.getWifiState()
     */
    public int getCurrentWifiInterfaceState(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        return wifiState;
    }

    /**
     * Adds a non foremost priority connection handler.
     *
     * @param pHndlr
     * @return true if the handler has been added, false otherwise
     */
    public boolean registerConnHandler(Handler pHndlr) {
        // A null handler is rejected without touching the list, and ArrayList.add always returns
        // true, so any non-null handler returns true.
        return pHndlr != null && mConnHandlers.add(pHndlr);
    }

    /**
     * Removes the selected connection handler
     *
     * @param hndlr
     * @return true if the handler has been successfully found and removed, false otherwise
     */
    public boolean unregisterConnHandler(Handler hndlr) {
        // ArrayList.remove drops only the first occurrence and returns false when the handler is
        // absent.
        return hndlr != null && mConnHandlers.remove(hndlr);
    }

    public BroadcastReceiver getWifiConnectionListener() {
        return mWifiConnectionListener;
    }

    public BroadcastReceiver getMobileConnectionListener() {
        return mMobileConnectionListener;
    }

    public BroadcastReceiver getInterfaceStateListener() {
        return mInterfaceStateListener;
    }
}
