/*
 * Reports SD card and primary storage through static methods found by reflection on the class that
 * mEnvironment.getEnvironmentClass() returns. Four lookups run once in the constructor, and
 * isActive is true only when all four were found; getHandsetStorageDetails then invokes just the
 * SD directory and SD state methods. The SD directory becomes external storage and primary storage
 * becomes phone storage. When the results look unusable, or reflection throws, the work goes to
 * the generic HandsetStorageOther, which overwrites the details.
 */
package com.minonia.storage.oems;

import android.content.Context;
import android.net.Uri;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Samsung handset storage support class. This class is able to handle the particularities 
 * of Samsung phones with respect to file storage.
 */
public class HandsetStorageSamsung extends HandsetStorage {

    private static final String LOG_TAG = "HandsetStorageSamsung";

    private final FileFactory mFileFactory;
    private final HandsetStorageOther mHandsetStorageOther;
    private final Context mContext;
    private final Environment mEnvironment;
    
    /**
     * Each Method stays null when findMethod does not find it, and any null here makes mActive
     * false.
     */
    private Method mGetExternalMemoryStatus = null;
    private Method mGetInternalMemoryStatus = null;
    private Method mGetExternalStorageDirectorySd = null;
    private Method mGetExternalStorageStateSd = null;
    
    private boolean mActive = false;

    /**
     * Creates a new instance of HandsetStorageSamsung
     * 
     * @param handsetStorageOther
     */
    public HandsetStorageSamsung(Log logger, Context context, Environment environment, FileFactory fileFactory, HandsetStorageOther handsetStorageOther) {
        super(logger);
        mContext = context;
        mEnvironment = environment;
        mFileFactory = fileFactory;
        mHandsetStorageOther = handsetStorageOther;
        // Lookups run in the constructor, so isActive is fixed once the object is built.
        initReflection();
    }
    
    @Override
    public boolean isActive() {
        return mActive;
    }
    
    private void initReflection() {
        mLog.d(LOG_TAG, "initReflection()");
        mGetExternalMemoryStatus = findMethod(this.mEnvironment.getEnvironmentClass(), "getExternalMemoryStatus", new Class[0]);
        mGetInternalMemoryStatus = findMethod(this.mEnvironment.getEnvironmentClass(), "getInternalMemoryStatus", new Class[0]);
        mGetExternalStorageDirectorySd = findMethod(this.mEnvironment.getEnvironmentClass(), "getExternalStorageDirectorySd", new Class[0]);
        mGetExternalStorageStateSd = findMethod(this.mEnvironment.getEnvironmentClass(), "getExternalStorageStateSd", new Class[0]);
        // The two memory-status methods count only toward this check and are not invoked anywhere
        // else.
        mActive = (mGetExternalMemoryStatus != null) && (mGetInternalMemoryStatus != null) && (mGetExternalStorageDirectorySd != null) && (mGetExternalStorageStateSd != null);
    }
    
    @Override
    public void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {

        boolean bFoElse = false;

        // Defaults that hold unless the SD lookup succeeds; the generic fallback replaces them.
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.SAMSUNG_NO_PHONE_STORAGE);
        storageDetails.setSupportsPhoneStorage(false);

        try {
            String externalStoragePath = null;
            File externalStorageDirectory = null;

            // invoke(null) calls the methods as statics; the Method fields are used without a null
            // check, so callers are expected to use this only when isActive returned true.
            externalStorageDirectory = (File) mGetExternalStorageDirectorySd.invoke(null);
            if (externalStorageDirectory != null) {
                externalStoragePath = externalStorageDirectory.getAbsolutePath();
            }

            String externalStorageState = null;
            externalStorageState = (String) mGetExternalStorageStateSd.invoke(null);
            // A null SD directory hands the whole result to the generic class.
            if (externalStorageDirectory != null) {
                storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.SAMSUNG_HAS_PHONE_STORAGE);
                storageDetails.setSupportsPhoneStorage(true);
                storageDetails.setExternalStorageDirectory(externalStorageDirectory);
                storageDetails.setExternalStorageState(externalStorageState);

                // Content paths
                File mainStorageDirectory = mEnvironment.getExternalStorageDirectory();
                String mainExternalStoragePath = null;
                if (mainStorageDirectory != null) {
                    mainExternalStoragePath = mainStorageDirectory.getAbsolutePath();
                }
                
                // An SD path equal to primary, e.g. both "/mnt/sdcard", is treated as a false
                // report and falls back, as is a missing primary directory or an empty SD path.
                if ((mainStorageDirectory == null) || 
                    (mainStorageDirectory.length() == 0) || 
                    (externalStoragePath.length() == 0) || 
                    (mainExternalStoragePath.equals(externalStoragePath))) {
                    mLog.d(LOG_TAG, "Samsung: Fake API results => Fall back");
                    // The generic class overwrites the handset type, the support flags and the
                    // external directory and state set just above.
                    mHandsetStorageOther.getHandsetStorageDetails(storageDetails);
                } else {
                    storageDetails.setPhoneStorageDirectory(mainStorageDirectory);
                    storageDetails.setPhoneStorageState(mEnvironment.getExternalStorageState());
                    storageDetails.setSupportsExternalStorage(true);

                    String packageName = mContext.getPackageName();
                    // For package "com.example.app" this gives
                    // "/Android/data/com.example.app/files", which is resolved under the SD
                    // directory only when the platform reports no app directory.
                    String appDirName = String.format("/Android/data/%s/files", packageName);

                    // Fall back to a path on the SD card when no application directory is reported
                    File appDirFile = mContext.getExternalFilesDir(null);
                    // Without a usable app directory, files go on the SD card and phone storage is
                    // reported as unsupported.
                    if ((appDirFile == null) || (appDirFile.getAbsolutePath().length() == 0)) {
                        appDirFile = mFileFactory.newFile(externalStorageDirectory, appDirName);
                        storageDetails.setSupportsPhoneStorage(false);
                        storageDetails.setPhoneStorageDirectory(null);
                        storageDetails.setPhoneStorageState(null);
                        mLog.d(LOG_TAG, "appDirFile fallback to %s", appDirFile);
                    }
                    storageDetails.setApplicationStorageDirectory(appDirFile);
                }
            } else {
                mHandsetStorageOther.getHandsetStorageDetails(storageDetails);
            }
        } catch (IllegalArgumentException e) {
            mLog.d(LOG_TAG, "getHandsetStorageDetails(): IllegalArgumentException");
            bFoElse = true;
        } catch (IllegalAccessException e) {
            mLog.d(LOG_TAG, "getHandsetStorageDetails(): IllegalAccessException");
            bFoElse = true;
        } catch (InvocationTargetException e) {
            mLog.d(LOG_TAG, "getHandsetStorageDetails(): InvocationTargetException");
            bFoElse = true;
        }

        // Runs after the try, so an exception from the generic class is not caught by the handlers
        // above and reaches the caller.
        if (bFoElse) {
            mHandsetStorageOther.getHandsetStorageDetails(storageDetails);
        }
    }

    @Override
    public Uri getPhoneContentUri(Class<?> uriClass) {
        return null;
    }
}
