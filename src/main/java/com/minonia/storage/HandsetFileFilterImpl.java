package com.minonia.storage;

import com.minonia.storage.configuration.ExcludePathsHelper;
import com.minonia.storage.configuration.PathsConfig;

import java.io.File;
import java.io.FileFilter;

/**
 * The checks of HandsetFileBrowser as a FileFilter, for listing a folder too large to list at
 * once: accepted folders, and documents that are neither hidden nor excluded.
 */
class HandsetFileFilterImpl implements FileFilter {

    private final PathsConfig mPathsConfig;
    private final boolean mIsFilterOnWifi;
    private final HandsetFileBrowser mBrowser;
    private final ExcludePathsHelper mExcludePathsHelper;

    HandsetFileFilterImpl(PathsConfig pathsConfig, boolean isFilterOnWifi, HandsetFileBrowser browser,
                          ExcludePathsHelper excludePathsHelper) {
        mPathsConfig = pathsConfig;
        mIsFilterOnWifi = isFilterOnWifi;
        mBrowser = browser;
        mExcludePathsHelper = excludePathsHelper;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return mBrowser.isDirectoryAccepted(f);
        }
        String path = f.getAbsolutePath();
        if (path.contains("/.")) {
            return false;
        }
        String name = f.getName();
        if (!mBrowser.containsInPatterns(name.substring(name.lastIndexOf('.') + 1))) {
            return false;
        }
        if (mExcludePathsHelper.isOnDoNotBackupList(path, mPathsConfig.getDownloadFolder())) {
            return false;
        }
        return !(mIsFilterOnWifi
                && mExcludePathsHelper.match(path, ExcludePathsHelper.ContentType.DOCUMENTS, mPathsConfig));
    }
}
