/*
 * Finds a removable SD card path and fills HandsetStorageDetails from it; the vendor classes also
 * call it as their fallback. Detection first asks the storage service for its volume list through
 * reflection, then parses the output of the "df" command. The result is cached in mSDCardDirectory
 * and recomputed when the static mStateChanged flag is set. The flag starts true, is cleared when
 * detection begins, and is set again by MicroSDCardBroadcastReceiver on media eject, mount,
 * unmount or scanner-finished broadcasts. Because the flag is static, the receiver and all
 * instances share it, while the synchronized lock is per instance.
 */
package com.minonia.storage.oems;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;
import com.minonia.util.ObjectArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic handset storage support class. This class handles the part of the phone that is
 * common across multiple phone manufacturers.
 */
public class HandsetStorageOther extends HandsetStorage {

    private static final String LOG_TAG = "HandsetStorageOther";

    /**M **/
    private static final double DEFAULT_MIN_EXTERNAL_STORAGE_SIZE = 64;

    /**
     * Starts true so that the first getHandsetStorageDetails call runs detection.
     */
    private static boolean mStateChanged  = true;
    /**
     * Cached detection result; null means no separate card was found.
     */
    private String mSDCardDirectory;
    private final Context mContext;
    private final Environment mEnvironment;
    
    
    /**
     * This is a receiver to listen to the handset storage media state.
     */
    public static class MicroSDCardBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only marks the cache stale; detection itself runs on the next
            // getHandsetStorageDetails call.
            if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())       ||
                Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())     ||
                Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())   ||
                Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
                mStateChanged = true;
            }
        }
    }

    /**
     * Plain snapshot of the three values read from a storage volume object through reflection,
     * plus its total size.
     */
    private static class Volume {
        public String path;
        public boolean emulated;
        public boolean removable;
        /**
         * Taken from File.getTotalSpace, which yields 0 for a path that does not exist, so the
         * selection loops skip such volumes.
         */
        public long size; //in bytes

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(path);
            sb.append(" (emulated:");
            sb.append(emulated);
            sb.append(" removable:");
            sb.append(removable);
            sb.append(" size:");
            sb.append(size);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Creates a new instance of HandsetStorageOther
     */
    public HandsetStorageOther(Log logger, Context context, Environment environment) {
        super(logger);
        mContext = context;
        mEnvironment = environment;
    }

    @Override
    public synchronized void getHandsetStorageDetails(HandsetStorageDetails storageDetails) {
        storageDetails.setHandsetType(HandsetStorageDetails.HANDSET_TYPE.OTHER);

        // Only re-detect the SD card after a media state change
        if (mStateChanged) {
            long start = System.currentTimeMillis();
            // getMicroSDCardDirectory clears mStateChanged on entry, so a broadcast that arrives
            // during detection sets it again and forces another detection on a later call.
            mSDCardDirectory = getMicroSDCardDirectory();
            mLog.d(LOG_TAG, "check sd card, mSDCardDirectory: %s, took: %dms", mSDCardDirectory, System.currentTimeMillis() - start);
        }
        // With no card found, primary external storage is reported as the external storage and
        // phone storage is marked unsupported.
        if(mSDCardDirectory == null) {
            storageDetails.setSupportsPhoneStorage(false);
            storageDetails.setPhoneStorageDirectory(null);
            storageDetails.setPhoneStorageState(null);
            storageDetails.setExternalStorageDirectory(mEnvironment.getExternalStorageDirectory());
            storageDetails.setExternalStorageState(mEnvironment.getExternalStorageState());
            storageDetails.setSupportsExternalStorage(true);
        } else {
            // With a card found, primary storage becomes the phone storage and the card becomes
            // external storage, with its state fixed to "mounted" rather than queried.
            storageDetails.setSupportsPhoneStorage(true);
            storageDetails.setPhoneStorageDirectory(mEnvironment.getExternalStorageDirectory());
            storageDetails.setPhoneStorageState(mEnvironment.getExternalStorageState());
            storageDetails.setSupportsExternalStorage(true);
            storageDetails.setExternalStorageDirectory(new File(mSDCardDirectory));
            storageDetails.setExternalStorageState("mounted");
        }
        storageDetails.setApplicationStorageDirectory(mContext.getExternalFilesDir(null));
    }

    @Override
    public Uri getPhoneContentUri(Class<?> uriClass) {
        return null;
    }

    private String getMicroSDCardDirectory() {
        // Cleared before the lookup, not after, so a media broadcast received while detection runs
        // is not lost.
        mStateChanged = false;

        String sdCardDirectory = null;
        // First try getting it from the Storage Service class, then fall back to "df"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            sdCardDirectory = getMicroSDCardDirectoryFromStorageService();
            if (!TextUtils.isEmpty(sdCardDirectory)) {
                return sdCardDirectory;
            }
        }
        return getMicroSDCardDirectoryFromDfCommand();
    }

    @SuppressLint("DefaultLocale")
    protected String getMicroSDCardDirectoryFromDfCommand() {
        // Try "df" command
        Process process = null;
        String sdCardPath = null;
        try {
            // Runs "df" and parses its standard output; an IOException leaves the result null, and
            // the process is destroyed in finally in every case.
            process = Runtime.getRuntime().exec("df");

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            sdCardPath = getMicroSDCardDirectoryFromDfCommand(reader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return sdCardPath;
    }

    /**
     * use the mModel to analyze the file system and seek external storage,
     * the mModel contains the file system info of current phone,
     * which get from the shell command "df"
     *@param mModel the file system info of the phone
     * TODO: use the highest space instead of returning the first one that matches our criteria.
     */
    @SuppressLint("DefaultLocale")
    protected String getMicroSDCardDirectoryFromDfCommand(BufferedReader mModel) {
        // The primary path is passed to isAvailableFileSystem so that it and any mount point
        // beneath it are excluded.
        String path = mEnvironment.getExternalStorageDirectory().getAbsolutePath();
        String line;
        try {
            while ((line = mModel.readLine()) != null) {
                // Splits on runs of spaces or tabs, e.g. "/mnt/sdcard2  7.4G  1.2G  6.2G" gives
                // column[0] "/mnt/sdcard2" and column[1] "7.4G".
                String column[] = line.split("[ \t]+");
                mLog.d(LOG_TAG, "column: %s", new ObjectArray<String>(column));

                // column.length >= 4 to be sure ensure column[0] and column[1] should never be empty. 
                if (column.length >= 4 && isAvailableFileSystem(path, column[0])) {
                    // Upper-casing lets lowercase suffixes such as "512m" match.
                    String m = column[1].toUpperCase();
                    // Size parsing: "512M" gives 512 and is accepted, "32.0M" is skipped, any "G"
                    // size is accepted without a number check, any "K" size is skipped, and a size
                    // with none of these letters is accepted.
                    if (m.contains("M")) {
                        int index = m.indexOf('M');
                        try {
                            // Parses the text before the first 'M'; if it is not a number, parsing
                            // throws and the line is skipped.
                            double size = Double.parseDouble(m.substring(0, index));
                            if (size <= DEFAULT_MIN_EXTERNAL_STORAGE_SIZE) {
                                mLog.w(LOG_TAG, "storage is too small, size: %.2fM", size);
                                continue;
                            } else {
                                mLog.d(LOG_TAG, "storage size: %.2fM", size);
                            }
                        } catch (Exception e) {
                            mLog.w(LOG_TAG, "exc: %s", e, new Object[0]);
                            continue;
                        }
                    } else if (m.contains("G")) {

                    } else if (m.contains("K")) {
                        continue;
                    }
                    // Returns the first line that passes the checks.
                    path = column[0];
                    return path;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no line qualifies or reading fails.
        return null;
    }

    @SuppressLint("NewApi")
    protected String getMicroSDCardDirectoryFromStorageService() {
        Object localVolumeList[] = null;
        String sdCardPath = null;
        Object sm = mContext.getSystemService(Context.STORAGE_SERVICE);
        // If findMethod gives null, the method returns null and the caller goes on to df.
        Method getVolumeListMethod = findMethod(sm.getClass(), "getVolumeList", new Class[0]); 
        if (getVolumeListMethod != null) {
            try {
                localVolumeList = (Object[]) getVolumeListMethod.invoke(sm);
                if (localVolumeList != null) {
                    List<Volume> volumes = new ArrayList<Volume>();
                    for (Object volObject : localVolumeList) {
                        // A volume whose class lacks any of the three methods is left out of the
                        // list.
                        Method isEmulatedMethod = findMethod(volObject.getClass(), "isEmulated", new Class[0]);
                        Method isRemovableMethod = findMethod(volObject.getClass(), "isRemovable", new Class[0]);
                        Method getPathMethod = findMethod(volObject.getClass(), "getPath", new Class[0]);
                        if (isEmulatedMethod != null && isRemovableMethod != null && getPathMethod != null) {
                            Volume vol = new Volume();
                            vol.path = (String) getPathMethod.invoke(volObject);
                            vol.emulated = (Boolean) isEmulatedMethod.invoke(volObject);
                            vol.removable = (Boolean) isRemovableMethod.invoke(volObject);
                            vol.size = new File(vol.path).getTotalSpace();

                            mLog.d(LOG_TAG, vol.toString());
                            volumes.add(vol);
                        }
                    }

                    // prefer a removable, not emulated volume with space, otherwise the first volume with space
                    //TODO should check the vol.size > DEFAULT_MIN_EXTERNAL_STORAGE_SIZE
                    for (Volume volume : volumes) {
                        if (!volume.emulated && volume.removable && volume.size > 0) {
                            mLog.d(LOG_TAG, "Selected %s", volume);
                            sdCardPath = volume.path;
                            break;
                        }
                    }
                    if (sdCardPath == null) {
                        for (Volume volume : volumes) {
                            if (volume.size > 0) {
                                mLog.d(LOG_TAG, "Selected: %s", volume);
                                sdCardPath = volume.path;
                                break;
                            }
                        }
                    }
                }

            } catch (IllegalArgumentException e) {
                mLog.e(LOG_TAG, "getSDCardPathfromStorageService(): IllegalArgumentException", e, new Object[0]);
            } catch (IllegalAccessException e) {
                mLog.e(LOG_TAG, "getSDCardPathfromStorageService(): IllegalAccessException", e, new Object[0]);
            } catch (InvocationTargetException e) {
                mLog.e(LOG_TAG, "getSDCardPathfromStorageService(): InvocationTargetException", e, new Object[0]);
            }
        }
        return sdCardPath;
    }

    /**
     * check whether the file system is available or not 
     * 
     *@param primaryStoragePath the path of the primary external storage
     *@param path the path of the file system to check
     *@return true means available and false means not available
     */
    private boolean isAvailableFileSystem(String primaryStoragePath, String path) {
        // Matched anywhere in the path with contains, so "/storage/sdcard1/Android/obb" is
        // rejected as well as "/dev/block".
        String s[] = {
            "/dev",
            "/mnt/asec",
            "/mnt/obb",
            "/system",
            "/data",
            "/cache",
            "/efs",
            "/Android/obb",
            "/Android/asec",
            "/firmware",
            "/mnt/secure"
        };
        for (String s1 : s) {
            if (path.contains(s1)) {
                return false;
            }
        }

        // A plain string prefix test: with primary "/mnt/sdcard", both "/mnt/sdcard" and
        // "/mnt/sdcard2" are rejected.
        if (path.startsWith(primaryStoragePath)) {
            mLog.d(LOG_TAG, "subfolder, e: %s, f: %s", path, primaryStoragePath);
            return false;
        }

        File file = new File(path);
        // The mount point must exist, be a directory, and be readable and writable by this
        // process.
        if (!file.exists() || !file.isDirectory() || !file.canRead() || !file.canWrite()) {
            mLog.d(LOG_TAG, "%s {exists: %b, isDir: %b, canRead: %b, canWrite: %b}", path, file.exists(), file.isDirectory(), file.canRead(), file.canWrite());
            return false;
        }

        return true;
    }
}
