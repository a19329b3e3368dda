/*
 * Holds app-wide configuration state: HTTP constants, the current ApplicationState and the device
 * API level, and prepares storage at startup. The injected constructor reads and clears a saved
 * crash flag to choose CRASHED or RUNNING. It then records the SDK level and moves public files to
 * the external card when phone storage is not mounted but external storage is. It cleans the cache
 * on the first run, marks the first run done, and resets the cache and config paths.
 * setApplicationState will not leave CRASHED, while forceSetApplicationState skips that guard.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import com.bridato.syncdrive.android.model.R;
import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.Storage;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ApiConfigManager {
    public static final int HTTP_TIMEOUT = 30000;
    public static final int HTTP_INITIAL_RETRY_INTERVAL = 1000;
    public static final int HTTP_MAX_ATTEMPTS = 7;
    private static final String LOG_TAG = "configuration.ApiConfigManager";
    public static final String NOT_FIRST_RUN = "not_first_run";
    public static final int PORT_HTTPS = 443;
    public static final String TEMP_CARRIER_FILE = "carrier";
    public static final String TEMP_CLIENT_CONFIG_FILE = "clientconfig";
    public static final String TEMP_SNC_CONFIG_FILE = "sncconfig";
    public static final String HEADER_XTRANS = "X-Vault-Response-Transformation";

    private final Context mContext;

    private final Resources mResources;

    /**
     * Filled from Build.VERSION.SDK_INT during construction, outside the try block, so callers
     * never see the initial 0 once the constructor returns.
     */
    private int mAndroidAPILevel = 0;

    private final DataStorage mDataStorage;

    /**
     * Set by checkForCrash during construction; it stays null if reading the preference throws,
     * because that failure is only printed.
     */
    private ApplicationState applicationState;

    private final PreferencesEndPoint mPreferencesEndPoint;

    private final Log mLog;

    private final int mTargetSdkVersion;

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    /**
     * Returns false and leaves the state unchanged once it is CRASHED, so only
     * forceSetApplicationState can move the app out of that state; a null current state counts as
     * not crashed.
     */
    public boolean setApplicationState(ApplicationState applicationState) {
        if (this.applicationState != ApplicationState.CRASHED) {
            this.applicationState = applicationState;
            return true;
        }
        return false;
    }

    public void forceSetApplicationState(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    private void checkForCrash() {
        try {
            if (mPreferencesEndPoint.getBooleanPreference(
                    "applicationCrashed")) {
                applicationState = ApplicationState.CRASHED;
                // The flag is cleared right after it is read, so CRASHED is reported for one start
                // only and the next construction goes to RUNNING.
                mPreferencesEndPoint.saveBooleanPreference(
                        "applicationCrashed", false);
            } else {
                applicationState = ApplicationState.RUNNING;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Inject
    public ApiConfigManager(Context context,
            Resources resources,
            DataStorage dataStorageManager,
            Storage storage,
            PreferencesEndPoint preferencesEndPoint,
            Log log,
            @Named("targetSdkVersion") int targetSdkVersion) {
        mContext = context;
        mResources = resources;
        mDataStorage = dataStorageManager;
        mPreferencesEndPoint = preferencesEndPoint;
        mLog = log;
        mTargetSdkVersion = targetSdkVersion;
        checkForCrash();
        initAndroidVersion();
        try {
            // The flag is set only in one combination, for example phone storage "unmounted" with
            // external storage "mounted"; when both are mounted it is left untouched.
            if (!Environment.MEDIA_MOUNTED.equals(
                    storage.getPhoneStorageState(LOG_TAG,
                        HandsetStorageDetectionReason.READ_WRITE_ACCESS)) &&
                    Environment.MEDIA_MOUNTED.equals(
                            storage.getExternalStorageState(LOG_TAG,
                                HandsetStorageDetectionReason.READ_WRITE_ACCESS))) {
                mDataStorage.setPublicFilesOnExternalSdCard(true);
            }

            // The cache is cleaned only when NOT_FIRST_RUN has not yet been saved, and only if
            // isAppAlive is set.
            if (!mPreferencesEndPoint.getBooleanPreference(NOT_FIRST_RUN)) {
                if (mDataStorage.isAppAlive) {
                    mDataStorage.cleanCacheDirectory(
                            mDataStorage.getCacheDirectory(LOG_TAG, getDownloadFolder()));
                }
            }

            // Saved on every construction after the check above, so later constructions skip the
            // cache cleanup.
            mPreferencesEndPoint.saveBooleanPreference(NOT_FIRST_RUN, true);
            // Set Default Configuration
            setDefault();

            mDataStorage.resetConfigPaths(mContext);
        } catch (Throwable e) {
            // Any failure here is printed and swallowed, so construction still succeeds, but the
            // later steps are skipped; for example, a throw in setDefault leaves the config paths
            // unreset.
            e.printStackTrace();
        }
    }

    public int getAndroidAPILevel() {
        return mAndroidAPILevel;
    }

    /**
     * Initializes android version.
     */
    private void initAndroidVersion() {
        mAndroidAPILevel = Build.VERSION.SDK_INT;
    }

    /**
     * Resets the cache paths to their default values.
     */
    public void setDefault() {
        // Called by the constructor and public, so callers can restore the cache paths later.
        mDataStorage.resetCachePaths(LOG_TAG, false, getDownloadFolder());
    }

    /**
     * Returns true if the tablet UI is enabled in the resources.
     */
    public boolean isTablet() {
        // Read through the context's resources rather than the injected Resources field.
        return mContext.getResources().getBoolean(R.bool.tablet_ui);
    }

    public boolean isAppAlreadyInstalled(String packageName) {
      PackageManager pm = mContext.getPackageManager();
      boolean installed = true;
      try {
             // Presence is judged only by whether this throws NameNotFoundException; the returned
             // package info is discarded.
             pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      } catch (PackageManager.NameNotFoundException e) {
             installed = false;
      }
      return installed;
    }

    public String getDownloadFolder() {
        return "";
    }
}
