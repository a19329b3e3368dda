/*
 * Answers questions about phone, external and application storage by asking a
 * HandsetStorageHandler to fill a new HandsetStorageDetails on each call and then reading one
 * value from it. Nothing is cached, so two calls can return different results if the handler's
 * detection changes between them. The state queries turn a null state into an empty string. The
 * directory queries pass null through, and their absolute-path helpers return null for it. The
 * content URI lookup is the one query that goes straight to the handler without a details object.
 */
package com.minonia.storage;

import android.net.Uri;

import com.minonia.util.Log;

import java.io.File;

/**
 * App specific storage handling (phone and external).
 */
public class Storage {
    private static final String LOG_TAG = "Storage";

    /**
     * Source of all storage facts; each query hands it the caller's reason and detection reason
     * unchanged.
     */
    private final HandsetStorageHandler mHandsetStorageHandler;
    private final Log mLog;

    /**
     * Holds both collaborators for the object's lifetime; every query depends on the handler being
     * non-null.
     */
    public Storage(Log log, HandsetStorageHandler handsetStorageHandler) {
        mHandsetStorageHandler = handsetStorageHandler;
        mLog = log;
    }

    public boolean supportsPhoneStorage(String reason,
                                        HandsetStorageDetectionReason handsetStorageDetectionReason) {
        // A new details object per call keeps results from one query from leaking into another;
        // the handler is expected to populate it in place.
        HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
        mHandsetStorageHandler.getHandsetStorageDetails(reason,
                handsetStorageDetectionReason, handsetStorageDetails);
        // The answer is whatever support flag the handler leaves in the freshly filled details.
        return handsetStorageDetails.getSupportsPhoneStorage();
    }

    public String getPhoneStorageState(String reason,
                                       HandsetStorageDetectionReason handsetStorageDetectionReason) {
        HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
        mHandsetStorageHandler.getHandsetStorageDetails(reason,
                handsetStorageDetectionReason, handsetStorageDetails);
        String phoneStorageState = handsetStorageDetails.getPhoneStorageState();
        mLog.v(LOG_TAG, "getPhoneStorageState = %s", phoneStorageState);
        // A null state is logged as null but returned as an empty string, so callers can compare
        // it without a null check.
        return phoneStorageState == null ? "" : phoneStorageState;
    }

    public String getExternalStorageState(String reason,
                                          HandsetStorageDetectionReason handsetStorageDetectionReason) {
        HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
        mHandsetStorageHandler.getHandsetStorageDetails(reason,
                handsetStorageDetectionReason, handsetStorageDetails);
        String externalStorageState = handsetStorageDetails.getExternalStorageState();
        mLog.v(LOG_TAG, "getExternalStorageState = %s", externalStorageState);
        // Follows the same null-to-empty rule as the phone state.
        return externalStorageState == null ? "" : externalStorageState;
    }

    public File getPhoneStorageRoot(String reason,
                                    HandsetStorageDetectionReason handsetStorageDetectionReason) {
        HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
        mHandsetStorageHandler.getHandsetStorageDetails(reason,
                handsetStorageDetectionReason, handsetStorageDetails);
        // May be null, which getPhoneStorageRootAbsPath then reports as a null path.
        return handsetStorageDetails.getPhoneStorageDirectory();
    }


    public String getPhoneStorageRootAbsPath(String reason,
                                             HandsetStorageDetectionReason handsetStorageDetectionReason) {
        // Runs a full detection through getPhoneStorageRoot; a null directory gives a null path
        // rather than an exception.
        File storage = getPhoneStorageRoot(reason, handsetStorageDetectionReason);
        if (storage == null)
            return null;
        else
            return storage.getAbsolutePath();
    }


    public String getExternalStorageRootAbsPath(String reason,
                                                HandsetStorageDetectionReason handsetStorageDetectionReason) {

        // Full detection through getExternalStorageRoot; a null directory yields null.
        File storage = getExternalStorageRoot(reason, handsetStorageDetectionReason);
        if (storage == null)
            return null;
        else
            return storage.getAbsolutePath();


    }

    public File getExternalStorageRoot(
            String reason,
            HandsetStorageDetectionReason handsetStorageDetectionReason) {
        HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
        mHandsetStorageHandler.getHandsetStorageDetails(reason,
                handsetStorageDetectionReason, handsetStorageDetails);
        return handsetStorageDetails.getExternalStorageDirectory();
    }

    public String getApplicationStorageRootAbsPath(String reason,
            HandsetStorageDetectionReason handsetStorageDetectionReason) {
        // Full detection through getApplicationStorageRoot; a null directory yields null.
        File storage = getApplicationStorageRoot(reason, handsetStorageDetectionReason);
        if (storage == null)
            return null;
        else
            return storage.getAbsolutePath();

    }

    public File getApplicationStorageRoot(String reason,
            HandsetStorageDetectionReason handsetStorageDetectionReason) {
        HandsetStorageDetails handsetStorageDetails = new HandsetStorageDetails();
        mHandsetStorageHandler.getHandsetStorageDetails(reason,
                handsetStorageDetectionReason, handsetStorageDetails);
        return handsetStorageDetails.getApplicationStorageDirectory();
    }

    /**
     * Get the phone storage content URI for the given class.
     */
    public Uri getPhoneStorageUri(Class<?> handsetClass) {
        // Skips the details object and asks the handler directly, so no reason or detection reason
        // takes part here.
        return mHandsetStorageHandler.getPhoneContentUri(handsetClass);
    }
}
