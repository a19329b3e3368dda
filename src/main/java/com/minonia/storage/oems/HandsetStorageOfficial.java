package com.minonia.storage.oems;

import android.content.Context;
import android.net.Uri;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

/**
 * Storage as the official Android calls report it: the primary external storage is the only
 * storage, with no separate phone storage. The handset type is left as the caller set it.
 */
public class HandsetStorageOfficial extends HandsetStorage {

    private final Context mContext;
    private final Environment mEnvironment;

    public HandsetStorageOfficial(Log log, Context context, Environment environment) {
        super(log);
        mContext = context;
        mEnvironment = environment;
    }

    @Override
    public void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {
        storageDetails.setSupportsPhoneStorage(false);
        storageDetails.setPhoneStorageDirectory(null);
        storageDetails.setPhoneStorageState(null);
        storageDetails.setSupportsExternalStorage(true);
        storageDetails.setExternalStorageDirectory(mEnvironment.getExternalStorageDirectory());
        storageDetails.setExternalStorageState(mEnvironment.getExternalStorageState());
        storageDetails.setApplicationStorageDirectory(mContext.getExternalFilesDir(null));
    }

    @Override
    public Uri getPhoneContentUri(Class<?> uriClass) {
        return null;
    }
}
