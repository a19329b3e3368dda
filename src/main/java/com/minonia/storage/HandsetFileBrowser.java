/*
 * Finds document files on the handset by walking the external storage root and then the phone
 * storage root breadth-first, keeping files whose extension is in the configured document list.
 * Directories under /sys, /proc or /dev and any path containing "/." are skipped, as are files on
 * the do-not-backup list and, when filtering on Wi-Fi, paths the exclude helper matches. Each
 * search replaces mFiles, which getFilesList copies out, and a CancelHandler polled before every
 * entry can stop the walk early.
 */
package com.minonia.storage;

import com.minonia.storage.configuration.ExcludePathsHelper;
import com.minonia.storage.configuration.PathsConfig;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.util.IOUtils;
import com.minonia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HandsetFileBrowser {
    public static final int DOCUMENT_FILE = 0x1;
    public static final int AUDIO_FILE = 0x2;
    private static final String TEMP_PATTERN = "/.";

    private static final String TAG = "HandsetFileBrowser";
    /**
     * Extension-to-type lookup, refilled on every search and never cleared, so keys from earlier
     * calls remain.
     */
    private final HashMap<String, Integer> mPatterns = new HashMap<String, Integer>();
    private final Log mLog;
    private final Storage mStorage;
    private final PathsConfig mPathsConfig;
    private final DataStorage mDataStorage;
    private ArrayList<File> mFiles = null;
    private final ExcludePathsHelper mExcludePathsHelper;
    private final FileFactory mFileFactory;
    /**
     * Directories still to be listed; browseDir replaces it at the start of each walk.
     */
    private Queue<File> mFileScanningParamsQueue;

    public HandsetFileBrowser(final Log logger, final Storage storage, final DataStorage dataStorage, final PathsConfig pathsConfig,
                              final ExcludePathsHelper excludePathsHelper, final FileFactory fileFactory) {
        mLog = logger;
        mStorage = storage;
        mDataStorage = dataStorage;
        mPathsConfig = pathsConfig;
        mExcludePathsHelper = excludePathsHelper;
        mFileFactory = fileFactory;
        // The exclude helper is prepared once here, before any search uses it.
        mExcludePathsHelper.prepare(mPathsConfig);
    }

    public boolean containsInPatterns(final String key) {
        return mPatterns.containsKey(key);
    }

    private void initialisePatternsMap() {
        addExtensionsForType(mPatterns, mPathsConfig.getDocumentFileExtensions(), DOCUMENT_FILE);
        // The single-space key matches names whose text after the last dot is one space.
        mPatterns.put(" ", DOCUMENT_FILE);
    }

    private void addExtensionsForType(final HashMap<String, Integer> map, final String extensionsList, final int type) {
        // Entries are kept exactly as split, so "pdf, doc" stores " doc" with its leading space
        // and plain "doc" files will not match it.
        String[] extensions = extensionsList.split(",");
        for (String extension : extensions) {
            map.put(extension, Integer.valueOf(type));
        }
    }

    public List<File> getFilesList() {
        if (mFiles == null) {
            // Null means no search has run yet; afterwards a copy is returned so callers cannot
            // alter mFiles.
            return null;
        }
        return new ArrayList<File>(mFiles);
    }

    public boolean hasFile(final boolean isFilterOnWifi, final CancelHandler searchCancelHandler) {
        try {
            // A SecurityException from storage access is logged and reported as no file.
            return searchHelper(isFilterOnWifi, true, searchCancelHandler).size() > 0 ? true : false;
        } catch (final SecurityException e) {
            mLog.w(TAG, "has file, exc: %s", e);
        }

        return false;
    }

    public ArrayList<File> search(final boolean isFilterOnWifi, final CancelHandler searchCancelHandler) {
        return searchHelper(isFilterOnWifi, false, searchCancelHandler);
    }

    private ArrayList<File> searchHelper(final boolean isFilterOnWifi, final boolean isExitOnFirst, final CancelHandler searchCancelHandler) {
        initialisePatternsMap();
        mFiles = new ArrayList<File>();
        String fsRoot = null;
        // External storage is walked first and its root kept in fsRoot, which the phone-storage
        // walk then skips so that tree is not listed twice when it sits inside phone storage.
        if (mDataStorage.isExternalStorageConnected(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS)) {
            fsRoot = mStorage.getExternalStorageRoot(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS).getAbsolutePath();
            browseDir(mFileFactory.newFile(fsRoot), isFilterOnWifi, null, isExitOnFirst, searchCancelHandler);
        }
        if (mStorage.getPhoneStorageRoot(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS) != null) {
            // isExitOnFirst ends only the browseDir call that found a match, so the phone root is
            // still walked afterwards and mFiles may hold several files.
            browseDir(mFileFactory.newFile(mStorage.getPhoneStorageRoot(TAG, HandsetStorageDetectionReason.READ_ONLY_ACCESS).getAbsolutePath()), isFilterOnWifi,
                    fsRoot, isExitOnFirst, searchCancelHandler);
        }
        return mFiles;
    }

    private void browseDir(final File dir, final boolean isFilterOnWifi, final String skipPath, final boolean isExitOnFirst,
                           final CancelHandler searchCancelHandler) {
        mLog.d(TAG, "browseDir.called");
        if (dir == null) {
            mLog.d(TAG, "browseDir.called, return directory is null");
            return;
        }

        mFileScanningParamsQueue = new ConcurrentLinkedQueue<File>();
        // True when there is no path to skip, which bypasses the equality check below.
        boolean isRootDirectory = skipPath == null || skipPath.length() == 0;

        // Offer the first directory to the queue. Queue makes life easier.
        mFileScanningParamsQueue.offer(dir);

        do {
            final File currentFile = mFileScanningParamsQueue.poll();
            // A skipped directory is not listed, so nothing beneath it is queued either.
            if (!isRootDirectory && skipPath.equals(currentFile.getAbsolutePath())) {
                mLog.d(TAG, "skipping directory %s", skipPath);
                if (mFileScanningParamsQueue.size() > 0) {
                    continue;
                } else {
                    break;
                }
            }
            mLog.d(TAG, currentFile.getAbsolutePath());

            // Get all the files and directories.
            File[] fileAndDirectoryList = null;
            try {
                fileAndDirectoryList = currentFile.listFiles();
            } catch (OutOfMemoryError e) {
                // Fall back to a filtered listing when the folder is too large
                mLog.d(TAG, "too much files in one folder");
                fileAndDirectoryList = IOUtils.listFiles(mLog, currentFile.getAbsolutePath(), new HandsetFileFilterImpl(mPathsConfig, isFilterOnWifi, this,
                        mExcludePathsHelper));
            }

            if (fileAndDirectoryList != null) {
                for (final File f : fileAndDirectoryList) {
                    // On cancellation the method returns at once, leaving whatever mFiles already
                    // holds.
                    if ((searchCancelHandler != null) && searchCancelHandler.isCancelled()) {
                        mLog.d(TAG, "browseDir(%s) canceled.exit.0", currentFile);
                        return;
                    }
                    if (f.isDirectory()) {
                        if (isDirectoryAccepted(f)) {
                            // Add the directory to the queue. Queue makes life
                            // easier.
                            mFileScanningParamsQueue.offer(f);
                        }
                    } else {
                        final String filePath = f.getAbsolutePath();

                        if (filePath.contains(TEMP_PATTERN)) {
                            continue;
                        }

                        final String fileName = f.getName();
                        int extensionDotIndex = fileName.lastIndexOf(".");
                        // With no dot, lastIndexOf gives -1 and the substring starts at 0, so the
                        // whole name is used: "report.final.pdf" gives "pdf", "README" gives
                        // "README".
                        String fileExtension = fileName.substring(extensionDotIndex + 1, fileName.length());
                        boolean isDocumentOrAudio = containsInPatterns(fileExtension);

                        if (isDocumentOrAudio) {
                            if (mExcludePathsHelper.isOnDoNotBackupList(filePath, mPathsConfig.getDownloadFolder())) {
                                continue;
                            }
                            if (isFilterOnWifi
                                    && mExcludePathsHelper.match(filePath, ExcludePathsHelper.ContentType.DOCUMENTS, mPathsConfig)) {
                                continue;
                            }

                            mFiles.add(f);

                            if (isExitOnFirst) {
                                mLog.d(TAG, "file: %s, exit.1", f);
                                return;
                            }
                        }
                    }
                }
            } else {
                // A null listing means the folder could not be read; paths containing "/emmc" are
                // passed over without a log line.
                if (!currentFile.getAbsolutePath().contains("/emmc")) {
                    mLog.d(TAG, "Can't access folder: %s, ignore it silently", currentFile.getPath());
                }
            }
            // The loop ends only through these breaks or the returns above, once the queue is
            // empty.
            if (mFileScanningParamsQueue.size() > 0) {
                continue;
            } else {
                break;
            }
        } while (mFileScanningParamsQueue.size() >= 0);
        mLog.d(TAG, "browseDir.exit");
    }

    /**
     * Used to filter not needed directories such as system. 
     */
    public boolean isDirectoryAccepted(final File f) {
        final String filePath = f.getAbsolutePath();
        // Prefix checks are plain string tests, so "/system" also matches "/sys" and "/device"
        // matches "/dev".
        if (filePath.length() == 0 || filePath.startsWith("/sys") || filePath.startsWith("/proc") || filePath.startsWith("/dev")
                || filePath.contains(TEMP_PATTERN)) {
            return false;
        }
        return true;
    }

    public interface CancelHandler {
        /**
         * Polled before each directory entry is examined.
         */
        boolean isCancelled();
    }
}
