/*
 * Reports SD card and primary storage through two static methods, getExternalStorageDirectory_SD
 * and getExternalStorageState_SD, found by reflection on mEnvironment's environment class when the
 * object is constructed. isActive is true only when both were found. getHandsetStorageDetails sets
 * the SD directory as external storage and primary as phone storage, and hands the details object
 * to HandsetStorageOther when the paths look unusable or a call throws. The flow matches the
 * Samsung class, except that path emptiness is tested with TextUtils.isEmpty and a
 * NullPointerException also triggers the fallback.
 */
package com.minonia.storage.oems;

import android.content.Context;
import android.net.Uri;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.Environment;
import com.minonia.storage.util.TextUtils;
import com.minonia.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HandsetStorageSony extends HandsetStorage {
    
    private static final String LOG_TAG = "HandsetStorageSony";

    private final FileFactory mFileFactory;
    private final HandsetStorageOther mHandsetStorageOther;
    private final Environment mEnvironment;
    private final Context mContext;
    
    private Method mGetExternalStorageDirectorySd = null;
    private Method mGetExternalStorageStateSd = null;
    
    private boolean mActive = false;

    /**
     * Creates a new instance of HandsetStorageSony
     */
    public HandsetStorageSony(Log logger, Context context, Environment environment, FileFactory fileFactory, HandsetStorageOther handsetStorageOther) {
        super(logger);
        mEnvironment = environment;
        mContext = context;
        mFileFactory = fileFactory;
        mHandsetStorageOther = handsetStorageOther;
        // Reflection runs once here, so mActive never changes afterwards.
        initReflection();
    }
    
    @Override
    public boolean isActive() {
        return mActive;
    }
    
    private void initReflection() {
        mLog.d(LOG_TAG, "initReflection()");
        mGetExternalStorageDirectorySd = findMethod(this.mEnvironment.getEnvironmentClass(), "getExternalStorageDirectory_SD", new Class[0]);
        mGetExternalStorageStateSd = findMethod(this.mEnvironment.getEnvironmentClass(), "getExternalStorageState_SD", new Class[0]);
        // Both methods are required; no memory-status methods are looked up.
        mActive = (mGetExternalStorageDirectorySd != null) && (mGetExternalStorageStateSd != null);
    }

    @Override
    public void getHandsetStorageDetails(HandsetStorageDetails fileSystemDetails) {

        boolean bFoElse = false;

        // Defaults that hold unless the SD lookup succeeds; the fallback paths overwrite them.
        fileSystemDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.SONY_NO_PHONE_STORAGE);

        fileSystemDetails.setSupportsPhoneStorage(false);

        try {
            String externalStoragePath = null;
            File externalStorageDirectory = null;

            // invoke(null) makes a static call; if the lookup failed, the null Method throws
            // NullPointerException, which is caught below and leads to the fallback.
            externalStorageDirectory = (File)mGetExternalStorageDirectorySd.invoke(null);
            if (externalStorageDirectory != null) {
                externalStoragePath = externalStorageDirectory.getAbsolutePath();
            }

            String externalStorageState = null;
            externalStorageState = (String)mGetExternalStorageStateSd.invoke(null);
            // A null SD directory sends the whole result to the generic class.
            if (externalStorageDirectory != null) {
                fileSystemDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.SONY_HAS_PHONE_STORAGE);
                fileSystemDetails.setSupportsPhoneStorage(true);
                fileSystemDetails.setExternalStorageDirectory(externalStorageDirectory);
                fileSystemDetails.setExternalStorageState(externalStorageState);

                // Content paths
                File mainStorageDirectory = mEnvironment.getExternalStorageDirectory();
                String mainExternalStoragePath = null;
                if (mainStorageDirectory != null) {
                    mainExternalStoragePath = mainStorageDirectory.getAbsolutePath();
                }
                
                // A missing or empty primary or SD path, or equal paths such as both
                // "/mnt/sdcard", is treated as a false vendor report.
                if (TextUtils.isEmpty(mainExternalStoragePath) || 
                    TextUtils.isEmpty(externalStoragePath)     ||
                    mainExternalStoragePath.equals(externalStoragePath)) {
                    mLog.d(LOG_TAG, "Sony: Fake API results => Fall back");
                    mHandsetStorageOther.getHandsetStorageDetails(fileSystemDetails);
                } else {
                    fileSystemDetails.setPhoneStorageDirectory(mainStorageDirectory);
                    fileSystemDetails.setPhoneStorageState(mEnvironment.getExternalStorageState());
                    fileSystemDetails.setSupportsExternalStorage(true);
                    
                    String packageName = mContext.getPackageName();
                    // For package "com.example.app" this gives
                    // "/Android/data/com.example.app/files" under the SD directory, used only when
                    // the platform reports no app directory.
                    String appDirName = String.format("/Android/data/%s/files", packageName);
                    
                    // Fall back to a path on the SD card when no application directory is reported
                    File appDirFile = mContext.getExternalFilesDir(null);
                    // Without a usable app directory, files go on the SD card and phone storage is
                    // reported as unsupported.
                    if ((appDirFile == null) || TextUtils.isEmpty(appDirFile.getAbsolutePath())) {
                        appDirFile = mFileFactory.newFile(externalStorageDirectory, appDirName);
                        fileSystemDetails.setSupportsPhoneStorage(false);
                        fileSystemDetails.setPhoneStorageDirectory(null);
                        fileSystemDetails.setPhoneStorageState(null);
                        mLog.d(LOG_TAG, "appDirFile fallback to %s", appDirFile);
                    }
                    fileSystemDetails.setApplicationStorageDirectory(appDirFile);
                }
            } else {
                mHandsetStorageOther.getHandsetStorageDetails(fileSystemDetails);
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
        } catch (NullPointerException e) {
            mLog.d(LOG_TAG, "getHandsetStorageDetails(): NullPointerException");
            bFoElse = true;
        }

        // Called outside the try, so exceptions from the generic class reach the caller.
        if (bFoElse) {
            mHandsetStorageOther.getHandsetStorageDetails(fileSystemDetails);
        }
    }

    @Override
    public Uri getPhoneContentUri(Class<?> uriClass) {
        return null;
    }

}
