/*
 * Reports phone storage and an alternate external storage through MotoEnvironment's static calls,
 * and hands the work to a HandsetStorageOther instance when those calls throw. isActive checks
 * once whether an alternate storage directory exists on disk and caches that answer for the life
 * of the instance. getHandsetStorageDetails takes phone storage from the primary Environment,
 * external storage from the alternate directory, and the application directory from the Context.
 * On any exception the generic class fills the same details object and overwrites the handset
 * type, both directories and states, the support flags and the application directory.
 */
package com.minonia.storage.oems;

import android.content.Context;
import android.net.Uri;

import com.motorola.android.storage.MotoEnvironment;
import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;

/**
 * Motorola handset storage support class. This class is able to handle the particularities 
 * of Motorola phones with respect to file storage.
 */
public class HandsetStorageMotorola extends HandsetStorage {

    private static final String TAG = "HandsetStorageMotorola";

    /**
     * Used only as a null check in hasMultipleStorages; the actual storage queries go through
     * MotoEnvironment's static methods.
     */
    private final MotoEnvironment mMotoEnvironment;
    private final HandsetStorageOther mHandsetStorageOther;
    private final Context mContext;
    private final Environment mEnvironment;
    
    /**
     * Set on the first isActive call, so hasMultipleStorages runs once per instance and later
     * calls return the cached mActive.
     */
    private boolean mInitialized = false;
    private boolean mActive = false;

    /**
     * Creates a new instance of HandsetStorageMotorola
     * 
     * @param motoEnvironment
     * @param handsetStorageOther
     */
    public HandsetStorageMotorola(Log logger, Context context, Environment environment, MotoEnvironment motoEnvironment, HandsetStorageOther handsetStorageOther) {
        super(logger);
        mHandsetStorageOther = handsetStorageOther;
        mContext = context;
        mEnvironment = environment;
        mMotoEnvironment = motoEnvironment;
    }
    
    @Override
    public boolean isActive() {
        if (!mInitialized) {
            mInitialized = true;
            mActive = hasMultipleStorages();
        }
        
        return mActive;
    }
    
    @Override
    public void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {
        mLog.d(TAG,"getHandsetStorageDetails beg");
        try {
            // Phone storage is the primary external storage, while the alternate directory below
            // is reported as the external storage.
            storageDetails.setPhoneStorageDirectory(mEnvironment.getExternalStorageDirectory());
            storageDetails.setPhoneStorageState(mEnvironment.getExternalStorageState());
            File externalAltStorageDirectory = MotoEnvironment.getExternalAltStorageDirectory();
            String externalAltStorageState = MotoEnvironment.getExternalAltStorageState();
            storageDetails.setExternalStorageDirectory(externalAltStorageDirectory);
            storageDetails.setExternalStorageState(externalAltStorageState);
            storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.MOTOROLA_HAS_PHONE_STORAGE);
            storageDetails.setSupportsPhoneStorage(true);
            storageDetails.setSupportsExternalStorage(true);

            // getExternalFilesDir(null) is the app-specific directory on primary external storage
            // and may be null when that storage is unavailable.
            storageDetails.setApplicationStorageDirectory(mContext.getExternalFilesDir(null));
            
            mLog.d(TAG,"Motorola: externalStorageState=%s, externalStoragePath=%s", externalAltStorageState,
                externalAltStorageDirectory == null ? "null" : externalAltStorageDirectory.getPath());
        } catch (Exception e) {
            // Fields set before the failing call are overwritten, because the generic class sets
            // every field that this branch sets.
            mLog.d(TAG,"getHandsetStorageDetails exception");
            mHandsetStorageOther.getHandsetStorageDetails(storageDetails);
        }
        mLog.d(TAG,"getHandsetStorageDetails end");
    }
    
    /** True when an existing alternate external storage is available. **/
    private boolean hasMultipleStorages() {
        mLog.d(TAG,"hasMultipleStorages beg");
        boolean retValue = false;
        if (mMotoEnvironment != null) {
            File externalStorage = MotoEnvironment.getExternalAltStorageDirectory();
            // A path that is reported but not present on disk counts as no second storage, so
            // isActive stays false.
            if (externalStorage != null && externalStorage.exists()) {
                mLog.d(TAG,"hasMultipleStorages: True");
                retValue = true;
            }
        }
        mLog.d(TAG,"hasMultipleStorages end");
        
        return retValue;
    }

    @Override
    public Uri getPhoneContentUri(Class<?> uriClass) {
        // No content Uri is provided for any class argument.
        return null;
    }
}
