package com.minonia.storage.factory;

import android.os.StatFs;

/**
 * Creates StatFs objects to read the free and total space of a file system.
 */
public interface StatFsFactory {

    StatFs newStatFs(String path);
}
