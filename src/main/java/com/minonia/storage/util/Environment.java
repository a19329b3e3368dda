/*
 * Wraps static android.os.Environment calls in instance methods that return null or "removed"
 * instead of throwing.
 */
package com.minonia.storage.util;

import java.io.File;

public class Environment {

    public static final String MEDIA_REMOVED = "removed";
    public static final String MEDIA_MOUNTED = "mounted";

    public Class<?> getEnvironmentClass() {
        return android.os.Environment.class;
    }

    /**
     * Any exception from the platform call yields null, so callers must null-check the result.
     */
    public File getExternalStorageDirectory() {
        File directory = null;
        try {
            directory = android.os.Environment.getExternalStorageDirectory();
        } catch (final Exception e) {
            directory = null;
        }
        return directory;
    }

    /**
     * Follows the same rule: any exception yields null.
     */
    public File getDataDirectory() {
        File directory = null;
        try {
            directory = android.os.Environment.getDataDirectory();
        } catch (final Exception e) {
            directory = null;
        }
        return directory;
    }

    public String getExternalStorageState() {
        try {
            return android.os.Environment.getExternalStorageState();
        } catch (final NullPointerException e) { // treat an unavailable state as removed storage
            return MEDIA_REMOVED;
        }

    }

}
