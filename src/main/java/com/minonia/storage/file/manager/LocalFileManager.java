package com.minonia.storage.file.manager;

import com.minonia.storage.DataStorage;
import com.minonia.storage.content.LocalFileContentInfo;
import com.minonia.storage.file.Status;
import com.minonia.storage.listeners.ProgressListener;

import java.io.File;

/**
 * Saves a stream to a local file with pause, resume, cancel and resume-from-offset support.
 */
public interface LocalFileManager {

    String saveFile(boolean adHoc, Status status, LocalFileContentInfo fileContentInfo,
                    DataStorage.FolderType folderType, ProgressListener progressListener,
                    File[] fileArr, String absolutePath);

    boolean isDownloadPaused();

    void pauseDownload();

    void resumeDownload();

    void cancelDownload();

    Boolean checkAvailability(long fileSize);

    String getFileName();

    boolean fileExists(String fileName);

    boolean fileExists(String fileName, long size);

    long getSum();

    void setForceStreamingDownloadSum(long sum);

    long getStreamingDownloadAvailable();

    long getCurrentDownloadAvailable();

    void reuse();

    boolean checkFileSize(long availableSpace, long fileSize);

    int getMaxAttemptsFailed();
}
