// Stand-in for a device maker's framework class (alternate external storage on its handsets).
package com.motorola.android.storage;

import java.io.File;

/**
 * Reports the alternate (secondary) external storage named by the platform's SECONDARY_STORAGE
 * variable, with its mount state.
 */
public class MotoEnvironment {

    public static File getExternalAltStorageDirectory() {
        String path = System.getenv("SECONDARY_STORAGE");
        if (path == null || path.length() == 0) {
            return null;
        }
        int colon = path.indexOf(':');
        return new File(colon < 0 ? path : path.substring(0, colon));
    }

    public static String getExternalAltStorageState() {
        File dir = getExternalAltStorageDirectory();
        if (dir == null || !dir.isDirectory()) {
            return "removed";
        }
        return dir.canWrite() ? "mounted" : "mounted_ro";
    }
}
