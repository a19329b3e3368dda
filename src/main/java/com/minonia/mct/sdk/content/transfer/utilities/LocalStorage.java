package com.minonia.mct.sdk.content.transfer.utilities;

import android.os.Environment;

import com.minonia.mct.sdk.io.ILocalStorage;

import java.io.File;

/**
 * Stores received files below one destination folder. A source path below the source's external
 * storage keeps its path relative to that storage; any other path keeps its full path below the
 * folder.
 */
class LocalStorage implements ILocalStorage {

    private final String baseDir;

    LocalStorage(String baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public String parseFilePath(String remotePath) {
        if (remotePath == null || remotePath.length() == 0) {
            return baseDir;
        }
        String relative = remotePath.replace('\\', '/');
        File external = Environment.getExternalStorageDirectory();
        String root = external == null ? null : external.getAbsolutePath();
        if (root != null && relative.startsWith(root + "/")) {
            relative = relative.substring(root.length() + 1);
        } else if (relative.startsWith("/storage/emulated/0/")) {
            relative = relative.substring("/storage/emulated/0/".length());
        }
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        StringBuilder safe = new StringBuilder();
        for (String part : relative.split("/")) {
            if (part.length() == 0 || part.equals(".") || part.equals("..")) {
                continue;
            }
            if (safe.length() > 0) {
                safe.append('/');
            }
            safe.append(part);
        }
        return new File(baseDir, safe.toString()).getPath();
    }
}
