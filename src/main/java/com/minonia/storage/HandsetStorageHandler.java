package com.minonia.storage;

import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.oems.HandsetStorage;
import com.minonia.storage.oems.HandsetStorageHtc;
import com.minonia.storage.oems.HandsetStorageMotorola;
import com.minonia.storage.oems.HandsetStorageOfficial;
import com.minonia.storage.oems.HandsetStorageOther;
import com.minonia.storage.oems.HandsetStorageSamsung;
import com.minonia.storage.oems.HandsetStorageSony;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;
import com.motorola.android.storage.MotoEnvironment;

import java.io.File;

/**
 * Finds the handset's storages through the first active manufacturer detector (HTC, Motorola,
 * Samsung, Sony), or the generic one. It registers the generic detector's media receiver, so an
 * SD card coming or going makes the next query detect again.
 */
public class HandsetStorageHandler {

    private static final String LOG_TAG = "HandsetStorageHandler";

    private final Log mLog;
    private final boolean mReadOnlySecondaryStorageCheck;
    private final HandsetStorage mHandsetStorage;

    public HandsetStorageHandler(Log log, Context context, boolean enableReadOnlySecondaryStorageCheck,
                                 FileFactory fileFactory, Environment environment) {
        mLog = log;
        mReadOnlySecondaryStorageCheck = enableReadOnlySecondaryStorageCheck;

        HandsetStorageOther other = new HandsetStorageOther(log, context, environment);
        HandsetStorageOfficial official = new HandsetStorageOfficial(log, context, environment);
        HandsetStorage[] oems = {
                new HandsetStorageHtc(log, context, environment, fileFactory, official),
                new HandsetStorageMotorola(log, context, environment, newMotoEnvironment(), other),
                new HandsetStorageSamsung(log, context, environment, fileFactory, other),
                new HandsetStorageSony(log, context, environment, fileFactory, other)};
        HandsetStorage chosen = other;
        for (HandsetStorage oem : oems) {
            if (oem.isActive()) {
                chosen = oem;
                break;
            }
        }
        mHandsetStorage = chosen;
        mLog.d(LOG_TAG, "storage detector: %s", chosen.getClass().getSimpleName());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        HandsetStorageOther.MicroSDCardBroadcastReceiver receiver = new HandsetStorageOther.MicroSDCardBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The manufacturer's class exists only on its own handsets; elsewhere there is none.
     */
    private static MotoEnvironment newMotoEnvironment() {
        if (!"motorola".equalsIgnoreCase(Build.MANUFACTURER)) {
            return null;
        }
        try {
            return new MotoEnvironment();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Fills the details for the caller named by reason. For READ_WRITE_ACCESS with the check
     * enabled, a mounted secondary storage (the external one next to a phone storage) that can't
     * be written is reported as mounted read-only.
     */
    public synchronized void getHandsetStorageDetails(String reason,
                                                      HandsetStorageDetectionReason detectionReason,
                                                      HandsetStorageDetails details) {
        mHandsetStorage.getHandsetStorageDetails(details);
        if (mReadOnlySecondaryStorageCheck
                && detectionReason == HandsetStorageDetectionReason.READ_WRITE_ACCESS
                && details.getSupportsPhoneStorage()
                && Environment.MEDIA_MOUNTED.equals(details.getExternalStorageState())) {
            File secondary = details.getExternalStorageDirectory();
            if (secondary == null || !secondary.canWrite()) {
                details.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED_READ_ONLY);
            }
        }
        mLog.v(LOG_TAG, "getHandsetStorageDetails(%s, %s): %s", reason, detectionReason, details);
    }

    public Uri getPhoneContentUri(Class<?> handsetClass) {
        return mHandsetStorage.getPhoneContentUri(handsetClass);
    }
}
