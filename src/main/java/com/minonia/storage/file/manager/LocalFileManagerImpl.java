/*
 * Downloads a stream described by a LocalFileContentInfo into a file that DataStorage picks, and
 * reports progress through a shared Status object and an optional ProgressListener. saveFile runs
 * the blocking read/write loop. pauseDownload, resumeDownload and cancelDownload are meant to be
 * called from other threads and steer that loop through this object's monitor and the mPaused and
 * mCancelled flags. The byte counters persist between saveFile calls, so a download that ended
 * short resumes at the offset held in mSum. reuse() clears all of this before the instance serves
 * another file.
 */
package com.minonia.storage.file.manager;

import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.Storage;
import com.minonia.storage.content.LocalFileContentInfo;
import com.minonia.storage.exceptions.LocalFileException;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.RandomAccessFileFactory;
import com.minonia.storage.file.Status;
import com.minonia.storage.io.FileOutputStream;
import com.minonia.storage.io.RandomAccessFile;
import com.minonia.storage.listeners.ProgressListener;
import com.minonia.storage.util.IOUtils;
import com.minonia.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ConcurrentModificationException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Each instance keeps one download's state in its fields, which reuse() resets so the instance can
 * be used again.
 */
public class LocalFileManagerImpl implements LocalFileManager {
    /**
     * Log.
     */
    private static final String LOG_TAG = "dataLayer.store.LocalFileManagerImpl";

    /**
     * Exposed through getMaxAttemptsFailed; this class stores the failure count in mFailedAttempts
     * but never compares the two.
     */
    private static final int mMaxAttemptsFailed = 2;

    /** journal file name. */
    public static final String LOCAL_CACHE_JOURNAL = "localCacheJournal.dat";
    /**
     * Temporary buffer size.
     */
    public static final int BUFFER_SIZE = 32768; // 32K.

    /**
     * saving status.
     */
    private Status mStoreStatus;

    /**
     * Log.
     */
    private final Log mLog;

    /**
     * Data storage.
     */
    private final DataStorage mDataStorage;
    /**
     * Used only to find the external storage root when saving a preview link.
     */
    private final Storage mStorage;

    /**
     * Whether the full size of a file is allocated on the filesystem before
     * incoming chunks are written to it.
     */
    private final boolean ALLOCATE_FILE_SPACE;

    /**
     * currently downloaded chunk.
     */
    private long mSum;

    /** streaming value. */
    private long mStreamingDownloadSum;

    /**
     * Total size of a preview download, set on a fresh start or when the file is found already
     * complete; isDownloadCompleted compares the streaming sum against it.
     */
    private long mStreamingDownloadAvailable;

    /**
     * Total size recorded when a download starts from offset zero or is found already complete;
     * resumed runs leave it unchanged.
     */
    private long mCurrentDownloadAvailable;

    /**
     * Status of downloads process.
     */
    private boolean mPaused;

    /**
     * Set by cancelDownload and stays set until reuse(), so later saveFile calls return null at
     * once.
     */
    private boolean mCancelled;
    private String mFileName;
    private boolean mPreviewLink;
    private boolean mIsAdHocDownload;
    /**
     * Read and written through synchronized accessors; pauseDownload resets it to zero.
     */
    private int mFailedAttempts;

    /**
     * Output streams and random-access files are created through these factories rather than
     * constructed directly.
     */
    private final FileOutputStreamFactory mFileOutputStreamFactory;
    private final RandomAccessFileFactory mRandomAccessFileFactory;

    /**
     * Constructor.
     *
     * @param logger
     *            - Log
     * @param dataStorage
     *            - DataStorage
     * @param allocateFileSpace
     *            - allocate file space on file system
     */
    public LocalFileManagerImpl(final Log logger, final Storage st, final DataStorage dataStorage,
                                final FileOutputStreamFactory fileOutputStreamFactory,
                                final RandomAccessFileFactory randomAccessFileFactory, final boolean allocateFileSpace) {
        mLog = logger;
        mDataStorage = dataStorage;
        mStorage = st;
        mFileOutputStreamFactory = fileOutputStreamFactory;
        mRandomAccessFileFactory = randomAccessFileFactory;
        ALLOCATE_FILE_SPACE = allocateFileSpace;
    }

    /**
     * Both values are zero after construction or reuse(), so this reports true before any preview
     * download has recorded a size.
     */
    public boolean isDownloadCompleted() {
        return (mStreamingDownloadSum == mStreamingDownloadAvailable);
    }

    public long getStreamingDownloadSum() {
        return mStreamingDownloadSum;
    }

    /**
     * Synchronized, unlike the other counter accessors, so a value set on another thread is
     * visible here.
     */
    public synchronized int getAttemptsFailed() {
        return mFailedAttempts;
    }

    public synchronized void setAttemptsFailed(int attemps) {

        mFailedAttempts = attemps;
    }

    /**
     * Blocks on this object's monitor until notifyAll from resumeDownload or cancelDownload; no
     * condition is rechecked, so any wakeup returns, and an interrupt only ends the wait and is
     * logged.
     */
    public void waitUntilNotified() {
        try {
            mLog.d(LOG_TAG, "waitUntilNotified()...");

            synchronized (this) {
                wait();
            }

            mLog.d(LOG_TAG, "waitUntilNotified(): go");

        } catch (InterruptedException e) {

            if (mLog.getLogToLogCat()) {
                mLog.d(LOG_TAG, "waitUntilNotified(): InterruptedException");
                e.printStackTrace();
            }
        }
    }

    @Override
    public String saveFile(final boolean adHoc,
                           final Status status,
                           final LocalFileContentInfo fileContentInfo,
                           final DataStorage.FolderType folderType,
                           final ProgressListener progressListener,
                           final File[] fileArr, final String absolutePath) {
        mLog.d(LOG_TAG, "> saveFile(), this=%s, ALLOCATE_FILE_SPACE = %b", this, ALLOCATE_FILE_SPACE);

        // Every progress update in this call is written into this caller-supplied Status object.
        initDownloadStatus(status);

        mPreviewLink = fileContentInfo.isPreviewLink();
        mIsAdHocDownload = adHoc;

        // A cancel from an earlier call is still in effect here because only reuse() clears the
        // flag.
        if (mCancelled) {
            mLog.d(LOG_TAG, "< saveFile(): null");
            return null;
        }

        RandomAccessFile randomAccessFile = null;
        FileOutputStream fileOutputStream = null;

        // For preview links the streaming sum starts at the resume offset, so a restarted download
        // does not report going back to zero.
        if (mPreviewLink) {
            setStreamingDownloadSum(getSum());
        }

        File file = mDataStorage.generateFile(LOG_TAG, fileContentInfo.getFilename(), folderType, false, absolutePath);

        // fileArr is an out-parameter: slot 0 receives the target file (possibly null) and is
        // cleared again if the download is cancelled.
        fileArr[0] = file;

        final InputStream netStream;
        final long size;

        // When generateFile returns null nothing is read or written and the method falls through
        // to return null.
        if (file != null) {

            mFileName = file.getAbsolutePath();

            if (mPreviewLink) {
                final File externalStorageRoot = mStorage.getExternalStorageRoot(LOG_TAG,
                        HandsetStorageDetectionReason.READ_WRITE_ACCESS);

                // Download storage is unlocked only when the preview file lies outside the
                // external storage root.
                if (!mFileName.contains(externalStorageRoot.getAbsolutePath())) {

                    mDataStorage.unlockDownloadStorage();
                }
            }

            // Shortcut for a file already fully saved: with size 1000 and mSum 1000, progress is
            // reported as 1000 of 1000, mSum is reset to 0 and the path is returned without
            // touching the network stream.
            if (file.exists() && mSum != 0 && (mSum == fileContentInfo.getSize())) {

                long size2 = fileContentInfo.getSize();

                if (mPreviewLink) {
                    setStreamingDownloadSum(size2);
                    setStreamingDownloadAvailable(size2);
                }

                setCurrentDownloadAvailable(size2);

                mStoreStatus.setBytesTransferred(size2);
                mStoreStatus.setTotalBytes(size2);
                if (progressListener != null) {
                    progressListener.onProgressChange(mStoreStatus);
                }
                // The whole file was downloaded, don't perform it second
                // time.
                mSum = 0;

                final String fName = file.getAbsolutePath();
                mLog.d(LOG_TAG, "< saveFile(): %s", fName);

                return fName;
            }

            // The stream is fetched only after the shortcut, once a real transfer is needed.
            netStream = fileContentInfo.getStream();

            try {

                final byte[] buff = new byte[BUFFER_SIZE];
                int bytesRead = 0;

                if (file.exists()) {

                    mLog.d(LOG_TAG, "file already exists");
                } else {

                    mLog.d(LOG_TAG, "file does not exist, creatin a new one");
                    file.createNewFile();
                }

                size = fileContentInfo.getSize();

                mLog.d(LOG_TAG, "available = %d, getSum() = %d", size, getSum());
                // Totals are recorded only on a fresh start; on a resumed run the values from the
                // first run are kept.
                if (getSum() == 0) {

                    setStreamingDownloadAvailable(size);
                    setCurrentDownloadAvailable(size);
                }

                // Pre-fill the file up to its full size before the chunks
                // are written into it.
                if (ALLOCATE_FILE_SPACE && mPreviewLink && (getSum() == 0)) {

                    // The append flag is always false here because the guard requires a sum of
                    // zero, so any existing content is replaced by the filler.
                    fileOutputStream = mFileOutputStreamFactory.newFileOutputStream(file, getSum() > 0);
                    long bytesWritten = 0;
                    mLog.d(LOG_TAG, "filling the file with garbage");

                    // buff still holds zeros because nothing has been read into it yet; for a size
                    // of 70000 this writes two full 32768-byte blocks and then 4464 bytes.
                    while (bytesWritten < size) {

                        if ((size - bytesWritten) >= buff.length) {

                            fileOutputStream.write(buff);
                            bytesWritten += buff.length;
                        } else {

                            fileOutputStream.write(buff, 0, (int) (size - bytesWritten));
                            bytesWritten = size;
                        }
                    }

                    fileOutputStream.close();
                    fileOutputStream = null;
                }

                // Opening in read/write mode and seeking to the saved offset makes resumed data
                // land after the bytes already stored, and overwrites the filler when space was
                // preallocated.
                randomAccessFile = mRandomAccessFileFactory.newRandomAccessFile(file, "rw");
                long sum = getSum();
                randomAccessFile.seek(sum);

                mLog.d(LOG_TAG, "entering 'while' loop");

                // Progress is reported before each read, so the first report shows the resume
                // offset, not zero.
                while (true) {

                    mStoreStatus.setBytesTransferred(sum);
                    mStoreStatus.setTotalBytes(size);

                    if (progressListener != null) {
                        progressListener.onProgressChange(mStoreStatus);
                    }

                    try {
                        // Read failures are logged and rethrown, then wrapped into
                        // LocalFileException by the outer catch.
                        bytesRead = netStream.read(buff);
                    } catch (IOException e) {
                        if (mLog.getLogToLogCat()) {
                            mLog.e(LOG_TAG, "IOException: %s", e, new Object[0]);
                        }
                        throw e;
                    }
                    // The pause check sits between the read and the write, so a chunk read just
                    // before pausing waits in buff and is written after resume; an interrupt
                    // leaves the wait even while still paused.
                    synchronized (this) {
                        while (mPaused) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }

                    // Cancelling deletes the partial file and nulls the file references, so the
                    // method returns null and the later close checks skip the released file.
                    if (mCancelled) {
                        mLog.w(LOG_TAG, "cancelled");
                        randomAccessFile.close();
                        file.delete();
                        fileArr[0] = null;
                        file = null;
                        randomAccessFile = null;
                        break;
                    }

                    // A zero-length read is not end of stream, so the loop simply reads again;
                    // only a negative count ends it.
                    if (bytesRead == 0) {
                        mLog.d(LOG_TAG, "bytesRead==0, continuing loop");
                        continue;
                    } else if (bytesRead < 0) {
                        mLog.d(LOG_TAG, "EOF(bytesRead==-1), breaking loop");
                        break;
                    }

                    mLog.d(LOG_TAG, "bytesRead==%d, continuing loop", bytesRead);
                    randomAccessFile.write(buff, 0, bytesRead);

                    // setSum publishes the new offset after each chunk, also advancing the
                    // streaming sum for previews; for example 32768 plus a read of 32768 gives
                    // 65536.
                    sum = getSum() + bytesRead;
                    setSum(sum);

                }
                mLog.d(LOG_TAG, "after 'while' loop");
                // One last progress report after the loop covers the final chunk, or the state at
                // cancellation.
                mStoreStatus.setBytesTransferred(sum);
                mStoreStatus.setTotalBytes(size);
                if (progressListener != null) {
                    progressListener.onProgressChange(mStoreStatus);
                }
                // If no I/O error had place, then check file size
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }

                mLog.d(LOG_TAG, "after 'while' loop: available = %d, sum = %d", size, sum);
                // If the stream ended early, for example at 65536 of 100000 bytes, mSum keeps
                // 65536 so the next saveFile resumes there; otherwise mSum returns to 0 and the
                // streaming sum is set to the full size.
                if (size > getSum()) {
                    setSum(sum);
                    mLog.d(LOG_TAG, "part of file is missing, available: %d, sum: %d", size, sum);
                } else {
                    setSum(0);

                    if (mPreviewLink) {
                        setStreamingDownloadSum(size);
                    }

                    mLog.d(LOG_TAG, "sum 0 file downloaded successfully");
                }

            } catch (ConcurrentModificationException e) {
                mLog.e(LOG_TAG, "ConcurrentModificationException: %s", e.getMessage());
                // All four caught exception types become the same LocalFileException code,
                // carrying the original message.
                throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
            } catch (SecurityException e) {
                mLog.e(LOG_TAG, "SecurityException: %s", e.getMessage());
                throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
            } catch (SocketTimeoutException e) {
                mLog.e(LOG_TAG, "SocketTimeoutException: %s", e.getMessage());
                throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
            } catch (IOException e) {
                mLog.e(LOG_TAG, "I/O Exception: %s", e.getMessage());
                throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
            } finally {
                // Runs on success, cancel and error alike: the HTTP request is aborted if still
                // active, with failures only logged, then the streams are closed, and an
                // IOException from closing is logged and not rethrown.
                try {
                    mLog.d(LOG_TAG, "finally block, shutdown");

                    try {
                        final HttpRequestBase _request = fileContentInfo.getHttpRequest();

                        if (_request != null && !_request.isAborted()) {
                            _request.abort();
                        } else {
                            mLog.w(LOG_TAG, "fileContentInfo.getHttpRequest(): null or aborted");
                        }

                    } catch (Exception e) {

                        if (mLog.getLogToLogCat()) {
                            final String msg = e.getMessage() == null ? "No error message attached" : e.getMessage();
                            mLog.d(LOG_TAG, msg);
                            e.printStackTrace();
                        }
                    }

                    mLog.d(LOG_TAG, "finally block, end of shutdown");

                    IOUtils.closeQuietly(netStream);
                    IOUtils.closeQuietly(fileOutputStream);

                    mLog.d(LOG_TAG, "finally block, net stream closed");

                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }

                    mLog.d(LOG_TAG, "end of finally block");

                } catch (IOException e) {
                    mLog.d(LOG_TAG, "stream is closed");
                }
            }
        }

        // file is null here when generateFile gave no file or the download was cancelled.
        if (file != null) {

            final String fName = file.getAbsolutePath();
            mLog.d(LOG_TAG, "< saveFile(): %s", fName);
            return fName;
        }

        mLog.d(LOG_TAG, "< saveFile(): null");
        return null;
    }

    private void initDownloadStatus(Status status) {

        mStoreStatus = status;
    }

    @Override
    public boolean isDownloadPaused() {

        return mPaused;
    }

    /**
     * Only sets the flag; the download loop blocks at its next check, after the read in progress
     * returns.
     */
    @Override
    public void pauseDownload() {
        mLog.d(LOG_TAG, "pauseDownload()");
        setAttemptsFailed(0);
        synchronized (this) {
            mPaused = true;
        }
    }

    @Override
    public void resumeDownload() {
        // Does nothing when not paused, so a stray call wakes no waiters.
        mLog.d(LOG_TAG, "resumeDownload()");
        // This wakes every waiter, the download loop among them. The flag is cleared in the same
        // lock, so the download loop sees mPaused false when it wakes.
        synchronized (this) {
            if (mPaused) {
                notifyAll();
                mPaused = false;
            }
        }
    }

    /**
     * mPaused is cleared as well because the download loop keeps waiting while it is true; once
     * woken it exits the wait, sees mCancelled and deletes the partial file.
     */
    @Override
    public void cancelDownload() {
        synchronized (this) {

            mLog.d(LOG_TAG, "cancelDownload()");

            mCancelled = true;

            synchronized (this) {
                notifyAll();
            }

            mPaused = false;
        }
    }

    @Override
    public Boolean checkAvailability(final long fileSize) {

        return mDataStorage.chooseStorageWithAvailableSpace(LOG_TAG, HandsetStorageDetectionReason.READ_WRITE_ACCESS,
                fileSize);
    }

    @Override
    public String getFileName() {

        return mFileName;
    }

    @Override
    public boolean fileExists(final String fileName) {

        final File f = new File(fileName);

        return f.exists();
    }

    @Override
    public boolean fileExists(final String fileName, final long size) {

        final File f = new File(fileName);
        boolean result = f.exists();

        if (!result) {
            return result;

        } else {
            result = (f.length() == size);
        }

        return result;
    }

    @Override
    public long getSum() {
        return mSum;
    }

    /**
     * Only nonzero values reach the streaming sum, so resetting mSum to 0 after a complete
     * download leaves the streaming sum at the last total.
     */
    public void setSum(long sum) {
        mSum = sum;

        if ((mSum != 0) && mPreviewLink) {
            setStreamingDownloadSum(mSum);
        }
    }

    private void setStreamingDownloadSum(long sum) {
        mStreamingDownloadSum = sum;

    }

    @Override
    public void setForceStreamingDownloadSum(long sum) {
        mStreamingDownloadSum = sum;
    }

    @Override
    public long getStreamingDownloadAvailable() {

        return mStreamingDownloadAvailable;
    }

    private void setStreamingDownloadAvailable(final long _streamingDownloadAvailable) {
        mStreamingDownloadAvailable = _streamingDownloadAvailable;
    }

    @Override
    public long getCurrentDownloadAvailable() {

        return mCurrentDownloadAvailable;
    }

    public void setCurrentDownloadAvailable(final long currentDownloadAvailable) {

        mCurrentDownloadAvailable = currentDownloadAvailable;
    }

    @Override
    public void reuse() {
        mStreamingDownloadSum = 0;
        mStreamingDownloadAvailable = 0;
        mCurrentDownloadAvailable = 0;
        mSum = 0;
        mPaused = false;
        mCancelled = false;
        mFileName = null;
        mPreviewLink = false;
        mFailedAttempts = 0;
    }

    public Log getLog() {

        return mLog;
    }

    @Override
    public boolean checkFileSize(final long availableSpace, final long fileSize) {

        return (availableSpace - (1024 * fileSize)) < 0;
    }

    @Override
    public int getMaxAttemptsFailed() {

        return mMaxAttemptsFailed;
    }
}
