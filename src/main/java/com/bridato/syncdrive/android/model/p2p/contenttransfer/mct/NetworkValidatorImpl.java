package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The transfer runs between two phones over Wi-Fi, so the network is valid when Wi-Fi is
 * connected.
 */
@Singleton
public class NetworkValidatorImpl implements NetworkValidator {

    private static final String LOG_TAG = "NetworkValidatorImpl";

    private final WifiStatusProvider mWifiStatusProvider;
    private final Log mLog;

    @Inject
    public NetworkValidatorImpl(WifiStatusProvider wifiStatusProvider, Log log) {
        mWifiStatusProvider = wifiStatusProvider;
        mLog = log;
    }

    @Override
    public boolean isValid(String caller) {
        boolean valid = mWifiStatusProvider.isWifiConnected();
        mLog.d(LOG_TAG, "isValid(%s): %b", caller, valid);
        return valid;
    }
}
