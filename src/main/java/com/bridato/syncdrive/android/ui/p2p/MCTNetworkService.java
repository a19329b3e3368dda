package com.bridato.syncdrive.android.ui.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * Service that reports the device's network state to the log each time it is started.
 */
public class MCTNetworkService extends Service {

    private static final String TAG = "MCTNetworkService";

    @Inject
    WifiStatusProvider mWifiStatusProvider;

    @Inject
    Log mLog;

    @Override
    public void onCreate() {
        super.onCreate();
        ((InjectedApplication) getApplication()).inject(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLog.d(TAG, "wifi connected=%b, any network=%b, ssid=%s", mWifiStatusProvider.isWifiConnected(),
                mWifiStatusProvider.isAnyNetworkAvailable(), mWifiStatusProvider.getSSID());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
