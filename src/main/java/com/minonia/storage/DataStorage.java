package com.minonia.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.minonia.storage.exceptions.FallbackException;
import com.minonia.storage.exceptions.NoSpaceLeftException;
import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.io.CustomFileInputStream;
import com.minonia.storage.util.IOUtils;
import com.minonia.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 *         Class DataStorage is used for:
 *         <br/>- generation path for new and existing files
 *         <br/>- generation temp files
 *         <br/>- generation path for new and existing cache files
 *         <br/>Also provide folder/user's files structure.
 */
@Singleton
public class DataStorage {

    /**
     * Tag passed to every log call in this class, so all storage messages can be filtered
     * together.
     */
    public static final String LOG_TAG = "DataStorage";

    public static final String CACHE_FOLDER = "Cache/";
    public static final String TEMP_FOLDER_NO_SLASH = ".Temp";
    /**
     * Holds the same name as TEMP_FOLDER_NO_SLASH with a trailing slash, so generatePath can
     * append file names straight after it.
     */
    public static final String TEMP_FOLDER = TEMP_FOLDER_NO_SLASH + '/';
    public static final String TEMP_DIRECTORY = "temp";
    private static final String INDEXER_FOLDER = "indexer";
    public static final String FOLDER_MODEL = "model/";
    public static final String FOLDER_SHARE_STATE_CACHE = "sharestate/";
    public static final String FOLDER_LOCAL = "local/";
    public static final String OFFLINE_FOLDER = "offline";
    public static final String FOLDER_UPLOAD_CACHE = "uploadcache";
    public static final String FOLDER_THUMBNAILS = "thumbnails/";
    public static final String FOLDER_JOURNAL = "journal/";

    private static final int BUFFER_SIZE = 4096;

    /**
     * Passed as usePublicStorageRoot by the four-argument generatePath. Both branches that reach
     * the public files root do the same thing, so this value does not change the result.
     */
    public static final Boolean ALLOW_SAVE_TO_PHONE = false;

    private final Log mLog;
    private final Context mContext;
    private final Storage mStorage;

    private final StatFsFactory mStatFsFactory;
    private final FileFactory mFileFactory;
    private final FileOutputStreamFactory mFileOutputStreamFactory;
    private final CustomFileInputStreamFactory mFileInputStreamFactory;

    /**
     * If application is alive
     */
    public boolean isAppAlive;

    public enum FolderType {
        ALL, PREVIEW, OFFLINE, OTHER
    }

    private String mDirTemp;
    private String mFileConfig;
    private String mFileCarrier;
    private String mFileSncConfig;
    private final String mCacheFile = "cacheList";
    private String mCachePathLists;
    /**
     * externalStorage and storageLocked record the choice made by chooseStorageWithAvailableSpace.
     * While storageLocked is true, the download root stays on the chosen storage;
     * unlockDownloadStorage clears the lock.
     */
    private Boolean externalStorage = true;
    private Boolean storageLocked = false;

    /**
     * Contain absolute path to public file root folder.
     */
    private String publicFilesRootDirectory;

    /**
     * Indicate to use vault on public phone.
     */
    boolean mPublicFilesOnExternalSdCard;

    /**
     * Config file names supplied by injection. resetConfigPaths resolves them under the private
     * "config" directory.
     */
    private final String TEMP_CLIENT_CONFIG_FILE;
    private final String TEMP_CARRIER_FILE;
    private final String TEMP_SNC_CONFIG_FILE;

    @Inject
    public DataStorage(Log log,
                       Context context,
                       Storage storage,
                       StatFsFactory statFsFactory,
                       FileFactory fileFactory,
                       FileOutputStreamFactory fileOutputStreamFactory,
                       CustomFileInputStreamFactory customFileInputStreamFactory,
                       @Named(value = "temp_client_config_file") String tempClientConfigFile,
                       @Named(value = "temp_carrier_file") String tempCarrierFile,
                       @Named(value = "temp_snc_config_file") String tempSncConfigFile) {
        mLog = log;
        mContext = context;
        mStorage = storage;
        mStatFsFactory = statFsFactory;
        mFileFactory = fileFactory;
        mFileOutputStreamFactory = fileOutputStreamFactory;
        mFileInputStreamFactory = customFileInputStreamFactory;
        TEMP_CLIENT_CONFIG_FILE = tempClientConfigFile;
        TEMP_CARRIER_FILE = tempCarrierFile;
        TEMP_SNC_CONFIG_FILE = tempSncConfigFile;
    }

    /**
     * Get the absolute temporary directory.
     *
     * @return the absolute temporary directory.
     */
    public String getDirTemp() {
        return mDirTemp;
    }

    /**
     * Locks the download storage to the first volume with more than size bytes free, trying
     * external storage before phone storage. Example: 1000 available blocks of 4096 bytes give
     * 4,096,000 bytes, so a size of 4,096,000 is rejected, because the free space must be strictly
     * greater. Returns false if neither volume fits or any call throws; in that case the previous
     * lock state is left unchanged.
     */
    public Boolean chooseStorageWithAvailableSpace(String caller, HandsetStorageDetectionReason reason, Long size) {
        try {
            if (mStorage.getExternalStorageState(caller, reason).equals(Environment.MEDIA_MOUNTED)) {
                StatFs externalStatFs = mStatFsFactory.newStatFs(mStorage.getExternalStorageRootAbsPath(caller, reason));
                // Both factors are widened to Long before multiplying, so the product cannot
                // overflow int on large volumes.
                Long availableExternalStorage = Long.valueOf(externalStatFs.getAvailableBlocks()) * Long.valueOf(externalStatFs.getBlockSize());
                // A null size unboxes and throws NullPointerException; the catch below turns that
                // into false.
                if (availableExternalStorage - size > 0) {
                    externalStorage = true;
                    storageLocked = true;
                    mLog.w(LOG_TAG, "chooseStorageWithAvailableSpace(): storageLocked true, externalStorage true");
                    return true;
                }
            }
            if (Environment.MEDIA_MOUNTED.equals(mStorage.getPhoneStorageState(caller, reason))) {

                StatFs internalStatFs = mStatFsFactory.newStatFs(mStorage.getPhoneStorageRootAbsPath(caller, reason));
                Long availableInternalStorage = Long.valueOf(internalStatFs.getAvailableBlocks()) * Long.valueOf(internalStatFs.getBlockSize());
                if (availableInternalStorage - size > 0) {
                    externalStorage = false;
                    storageLocked = true;
                    mLog.w(LOG_TAG, "chooseStorageWithAvailableSpace(): storageLocked true, externalStorage false");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            mLog.e(LOG_TAG, "chooseStorageWithAvailableSpace(): Exception when assessing memory", e);
            return false;
        }
    }

    /**
     * Check if external storage is mounted.
     *
     * @return True if external storage is mounted.
     */
    public Boolean isExternalStorageConnected(String caller, HandsetStorageDetectionReason reason) {
        mLog.v(LOG_TAG, "> isSdcardConnected");
        String state = mStorage.getExternalStorageState(caller, reason);
        Boolean ret = Environment.MEDIA_MOUNTED.equals(state);
        mLog.v(LOG_TAG, "< isSdcardConnected");
        return ret;
    }

    /**
     * Make a file path.
     *
     * @param fileName      The name of the file
     * @param folderType    Type of the folder
     * @param moduleAbsPath The absolute path of the module.
     * @return The absolute path of the file.
     */
    public String generatePath(String caller, String fileName, FolderType folderType, String moduleAbsPath) {
        // Delegates with ALLOW_SAVE_TO_PHONE as usePublicStorageRoot.
        return generatePath(caller, fileName, folderType, ALLOW_SAVE_TO_PHONE, moduleAbsPath);
    }

    /**
     * Make a file path.
     *
     * @param fileName              The name of the file
     * @param folderType            Type of the folder
     * @param usePublicStorageRoot  If true and private storage is not available the file path is returned under PublicStorage root
     * @param moduleAbsPath The absolute path of the module.
     * @return The absolute path of the file.
     */
    public String generatePath(String caller, String fileName, FolderType folderType, boolean usePublicStorageRoot, String moduleAbsPath) {
        // The returned directory prefix always ends in '/', so fileName is appended without a
        // separator. Passing "" yields the directory itself.
        StringBuilder builder = generatePath(caller, folderType, usePublicStorageRoot, moduleAbsPath);
        builder.append(fileName);

        String fullPath = builder.toString();
        // Creates every parent directory of the full path as a side effect, even when the caller
        // only wants to check for or delete the file.
        createDirectories(fullPath);
        mLog.v(LOG_TAG, "< generatePath(): %s", fullPath);

        return fullPath;
    }

    /**
     * Make a file path.
     *
     * @param folderType            Type of the folder
     * @param usePublicStorageRoot  Indicate if is public or not
     * @param moduleAbsPath The absolute path of the module.
     * @return The absolute path of the file.
     */
    public StringBuilder generatePath(String caller, FolderType folderType, boolean usePublicStorageRoot, String moduleAbsPath) {
        mLog.v(LOG_TAG, "> generatePath(content=%s)", folderType);
        final StringBuilder builder = new StringBuilder();
        boolean isDownloads = false;

        if (folderType == FolderType.ALL) {
            builder.append(CACHE_FOLDER);
        } else if (folderType == FolderType.PREVIEW) {
            builder.append(TEMP_FOLDER);
        } else if (folderType == FolderType.OFFLINE) {
            builder.append(OFFLINE_FOLDER);
        } else {
            // For OTHER, moduleAbsPath itself becomes the folder, or "" when it is null.
            builder.append(getDownloadFolder(moduleAbsPath));
            isDownloads = true;
        }

        /* if isDownloads then try to create Downloads folder in downloads directory*/
        if (isDownloads && isDownloadsStorageConnected(caller)) {
            // The download directory already includes the module folder, so the relative part is
            // discarded instead of prefixed.
            builder.setLength(0);
            builder.append(getDownloadDirectory(caller, moduleAbsPath));
        } else if (isPublicFileStorageConnected(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS)) {
            // getPublicFilesDirectory turns a null root into "", which leaves the relative folder
            // unrooted.
            builder.insert(0, getPublicFilesDirectory(caller, moduleAbsPath));
        } else if (usePublicStorageRoot) {
            builder.insert(0, getPublicFilesRoot(caller, moduleAbsPath));
        } else {
            mLog.w(LOG_TAG, "< generatePath(): null");
            // If getPublicFilesRoot returns null, insert adds the text "null" as the prefix.
            builder.insert(0, getPublicFilesRoot(caller, moduleAbsPath));
        }

        // Ensure that the builder contains a slash at the end of it.
        if (builder.charAt(builder.length() - 1) != '/') {
            builder.append('/');
        }
        return builder;
    }

    /**
     * Flips the public files location between external and phone storage, but only when the target
     * storage is mounted. It then rebuilds the temp, preview, cache-list and config paths without
     * deleting the temp directory.
     */
    public void storageFallBack(String caller, HandsetStorageDetectionReason reason, String moduleAbsPath) {
        mLog.d(LOG_TAG, "*** storageFallBack start, publicFilesOnExternalSdCard: %b", mPublicFilesOnExternalSdCard);

        // check new storage availability before making the switch
        boolean isAvalaible = !mPublicFilesOnExternalSdCard ?
                Environment.MEDIA_MOUNTED.equals(mStorage.getExternalStorageState(caller, reason)) :
                mStorage.supportsPhoneStorage(caller, reason) && Environment.MEDIA_MOUNTED.equals(mStorage.getPhoneStorageState(caller, reason));

        if (isAvalaible) {

            setPublicFilesOnExternalSdCard(!mPublicFilesOnExternalSdCard);

            // Must run after the flag flips; otherwise the paths would be rebuilt against the old
            // storage.
            resetConfigAndCachePaths(caller, false, moduleAbsPath);

        } else {
            mLog.d(LOG_TAG, "storageFallBack: Can not fallback. The other storage is not available either.");
        }
        mLog.d(LOG_TAG, "*** storageFallBack end, publicFilesOnExternalSdCard: %b", mPublicFilesOnExternalSdCard);
    }

    /**
     * Make a file.
     *
     * @param fileName   The name of the file
     * @param folderType Type of the folder
     * @param overWrite  I true overwrite the file if it exists.
     * @param moduleAbsPath The absolute path of the module.
     * @return File object
     * @throws NoSpaceLeftException on issue to save file to both storages
     */

    public File generateFile(String caller, String fileName, FolderType folderType, Boolean overWrite, String moduleAbsPath) throws NoSpaceLeftException {
        mLog.v(LOG_TAG, "> generateFile(name=%s, content=%s)", fileName,
                folderType);
        // Tries once, falls back to the other storage once, then gives up. Note that createNewFile
        // also returns true when the file already exists and overWrite is false.
        String path = generatePath(caller, fileName, folderType, moduleAbsPath);
        if (!createNewFile(path, overWrite)) {
            storageFallBack("DataStorage:generateFile", HandsetStorageDetectionReason.READ_WRITE_ACCESS, moduleAbsPath);
            path = generatePath(caller, fileName, folderType, moduleAbsPath);
            if (!createNewFile(path, overWrite)) throw new NoSpaceLeftException();
        }
        File file = mFileFactory.newFile(path);
        mLog.v(LOG_TAG, "< generateFile(): path = %s", path);
        return file;
    }

    /**
     * Make a file with given file's size.
     *
     *
     * @param fileName
     *            The name of the file
     * @param fileSize
     *            The size of the file
     * @param folderType
     *            Type of the folder
     * @param overWrite
     *            I true overwrite the file if it exists.
     * @param isNotFallBack
     *            Check if we try again if we can cover it with storageFallback
     * @param moduleAbsPath The absolute path of the module.
     * @return File object
     * @throws NoSpaceLeftException
     *             There is no space left to store file.
     */

    public File generateFileWithGivenSize(String caller, String fileName,
                                          int fileSize, FolderType folderType, Boolean overWrite,
                                          boolean isNotFallBack, String moduleAbsPath) throws NoSpaceLeftException {
        mLog.d(LOG_TAG, "generateFileWithGivenSize start");
        String path = generatePath(caller, fileName, folderType, moduleAbsPath);
        boolean proceeed = createNewFile(path, overWrite);
        if (!proceeed) {
            // isNotFallBack set to true means one switch to the other storage is allowed.
            if (isNotFallBack) {
                storageFallBack("DataStorage:generateFileWithGivenSize:1", HandsetStorageDetectionReason.READ_WRITE_ACCESS, moduleAbsPath);
                path = generatePath(caller, fileName, folderType, moduleAbsPath);
                proceeed = createNewFile(path, overWrite);
            }
            if (!proceeed) throw new NoSpaceLeftException();
        }
        mLog.v(LOG_TAG, "generateFileWithGivenSize proceed 1");
        File file = mFileFactory.newFile(path);
        com.minonia.storage.io.FileOutputStream outputStream = null;
        FileChannel channel = null;
        try {
            mLog.v(LOG_TAG, "generateFileWithGivenSize proceed 2");
            outputStream = mFileOutputStreamFactory.newFileOutputStream(file);
            channel = outputStream.getChannel();
            ByteBuffer bb = ByteBuffer.wrap(new byte[]{1});
            // Positional write does not move the channel position. The file length grows to cover
            // the offset, with any gap left unwritten.
            channel.write(bb, fileSize - 1);
        } catch (IOException e) {
            // A write that still fails after the fallback, or that fails when no fallback is
            // allowed, throws NoSpaceLeftException.
            if (isNotFallBack) {
                mLog.d(LOG_TAG,
                        "generateFileWithGivenSize first exception");
                storageFallBack("DataStorage:generateFileWithGivenSize:2", HandsetStorageDetectionReason.READ_WRITE_ACCESS, moduleAbsPath);
                path = generatePath(caller, fileName, folderType, moduleAbsPath);
                file = mFileFactory.newFile(path);
                try {
                    outputStream = mFileOutputStreamFactory.newFileOutputStream(file);
                    channel = outputStream.getChannel();
                    ByteBuffer bb = ByteBuffer.wrap(new byte[]{1});
                    channel.write(bb, fileSize - 1);
                } catch (Exception e2) {
                    mLog.d(LOG_TAG,
                            "generateFileWithGivenSize second exception");
                    e2.printStackTrace();
                    throw new NoSpaceLeftException();
                }
            } else {
                mLog.d(LOG_TAG,
                        "generateFileWithGivenSize fallback not allowed");
                e.printStackTrace();
                throw new NoSpaceLeftException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The channel is closed before the stream. Only the last channel and stream opened are
            // closed, so after a fallback the first pair may stay open.
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            IOUtils.closeQuietly(outputStream);
        }
        mLog.d(LOG_TAG, "generateFileWithGivenSize before return");
        return file;
    }

    /**
     * Check of the following file exists.
     *
     * @param fileName   The name of the file.
     * @param folderType Type of the folder.
     * @return Absolute path of the file.
     */
    public String fileExists(String caller, String fileName, FolderType folderType, String abs) {
        return fileExists(caller, fileName, folderType, abs, true);
    }

    /**
     * Check of the following file exists.
     *
     * @param fileName   The name of the file.
     * @param folderType Type of the folder.
     * @return Absolute path of the file.
     */
    public String fileExists(String caller, String fileName, FolderType folderType, String abs, boolean isDecode) {
        String path = generatePath(caller, fileName, folderType, abs);
        if (isDecode) {
            path = decodeUrl(path);
        }
        // Directories are created for the decoded path, which may differ from the one generatePath
        // already created.
        createDirectories(path);
        return fileExists(path);
    }

    /**
     * Check of the following file exists.
     *
     * @param path The path of the file.
     * @return Absolute path of the file.
     */
    public String fileExists(String path) {
        mLog.v(LOG_TAG, "fileExists(%s)", path);
        try {
            boolean exists = mFileFactory.newFile(path).exists();
            mLog.d(LOG_TAG, "\t%b", exists);
            // A null result means either the file is missing or the check threw.
            return exists ? path : null;
        } catch (Exception e) {
            mLog.d(LOG_TAG, "\tException caught while checking: %s", e.getMessage());
        }

        return null;
    }

    /**
     * Create directories for the following path (without name of file).
     *
     * @param path The path (without name of file).
     * @return True if directories are created.
     */
    public Boolean createDirectories(String path) {
        mLog.v(LOG_TAG, "> createDirectories()");
        Boolean result = false;
        int index = path.lastIndexOf("/");
        if (index != -1) {
            try {
                String newPath = path.substring(0, index);
                File file = mFileFactory.newFile(newPath);
                result = file.mkdirs();
                if (!result) {
                    mLog.v(LOG_TAG, "createDirectories() - file with was not created - perhaps it already exists?");
                    result = file.exists();
                }
            } catch (Exception e) {
                mLog.v(LOG_TAG, "\tException caught while checking: %s", e.getMessage());
            }
        } else {
            mLog.v(LOG_TAG, "createDirectories() - no symbol '/' in path: %s", path);
        }
        mLog.v(LOG_TAG, "< createDirectories(): %b", result);
        return result;
    }

    /**
     * Create new file for the following path.
     *
     * @param path      The path (with name of file).
     * @param overWrite If true overwrite file.
     * @return True if file is created.
     */
    public Boolean createNewFile(String path, Boolean overWrite) {
        createDirectories(path);
        Boolean result = false;
        try {
            File file = mFileFactory.newFile(path);
            if (file.exists()) {
                if (!overWrite) {
                    result = true; // File is exists already return true
                } else {
                    // The result of delete is ignored. If deletion fails, createNewFile returns
                    // false on the existing file.
                    file.delete();
                    result = file.createNewFile();
                }
            } else {
                result = file.createNewFile();
            }
            mLog.d(LOG_TAG, "createNewFile(%s), succeed: %b", path, result);
        } catch (Exception e) {
            mLog.e(LOG_TAG, "createNewFile failed: %s", e, path);
        }
        return result;
    }

    /**
     * Open and return a file output stream.
     *
     * @param path   The path of the file.
     * @return The file output stream.
     * @throws java.io.FileNotFoundException
     */
    public FileOutputStream getFileOutputStream(String path)
            throws FileNotFoundException {
        if (path == null || path.length() == 0) {
            throw new FileNotFoundException();
        }

        com.minonia.storage.io.FileOutputStream fileOutputStream = null;

        File file = mFileFactory.newFile(path);
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException iOException) {
                mLog.d(LOG_TAG, "getFileOutputStream: %s", iOException.getMessage());
                throw new FileNotFoundException(iOException.getMessage());
            }
        }

        try {
            // Mark = true - the file is being appended.
            fileOutputStream = mFileOutputStreamFactory.newFileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            mLog.e(LOG_TAG, "getFileOutputStream: %s", e);
        }

        return fileOutputStream;
    }

    /**
     * Open and return a file input stream.
     *
     * @param path The path of the file.
     * @return The file input stream.
     * @throws java.io.FileNotFoundException
     */
    public CustomFileInputStream getFileInputStream(String path) throws FileNotFoundException {
        mLog.d(LOG_TAG, "getFileInputStream(path=%s)", path);

        if (path == null || path.length() == 0) {
            throw new FileNotFoundException();
        }

        CustomFileInputStream fileInputStream = null;
        File file = mFileFactory.newFile(path);

        // Only FileNotFoundException reaches the caller; any other failure yields null.
        try {
            fileInputStream = mFileInputStreamFactory.newCustomFileInputStream(file);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            mLog.e(LOG_TAG, "getFileInputStream: %s", e);
        }

        return fileInputStream;
    }

    /**
     * Get thumbnails folder paths.
     *
     * @return Paths.
     */
    public String getThumbnailsFolder() {

        // getCacheDir returning null would reach getAbsolutePath in the else branch and throw.
        File file = mContext.getCacheDir();
        if (file != null && file.getAbsolutePath().endsWith("/")) {
            return file.getAbsolutePath() + FOLDER_THUMBNAILS;
        } else {
            return file.getAbsolutePath() + "/" + FOLDER_THUMBNAILS;
        }
    }

    /**
     * Get journal folder paths.
     *
     * @return Paths.
     */
    public String getJournalFolder() {

        File file = mContext.getCacheDir();
        if (file != null && file.getAbsolutePath().endsWith("/")) {
            return file.getAbsolutePath() + FOLDER_JOURNAL;
        } else {
            return file.getAbsolutePath() + "/" + FOLDER_JOURNAL;
        }
    }

    /**
     * Get UploadCache folder paths.
     *
     * @return Paths.
     */
    public String getUploadCacheFolder() {

        // getDir creates the directory if needed. The returned path ends with '/'.
        File file = mContext.getDir(FOLDER_UPLOAD_CACHE, Context.MODE_PRIVATE);
        if (file != null && file.getAbsolutePath().endsWith("/")) {
            return file.getAbsolutePath();
        } else {
            return file.getAbsolutePath() + "/";
        }
    }

    /**
     * Clean UploadCache folder.
     */
    public void cleanUploadCacheFolder() {
        String file = getUploadCacheFolder();
        // cleanDirectory is reached only when the path is null or empty.
        if (file == null || file.length() == 0)
            cleanDirectory(file);
    }

    /**
     * Get model files folder paths.
     *
     * @return Paths.
     */
    public String getModelCacheFolder() {

        File file = mContext.getCacheDir();
        if (file != null && file.getAbsolutePath().endsWith("/")) {
            return file.getAbsolutePath() + FOLDER_MODEL;
        } else {
            return file.getAbsolutePath() + "/" + FOLDER_MODEL;
        }
    }

    /**
     * Get local share files folder paths.
     *
     * @return Paths.
     */
    public String getShareStateCacheFolder() {

        File file = mContext.getCacheDir();
        if (file != null && file.getAbsolutePath().endsWith("/")) {
            return file.getAbsolutePath() + FOLDER_SHARE_STATE_CACHE;
        } else {
            return file.getAbsolutePath() + "/" + FOLDER_SHARE_STATE_CACHE;
        }
    }

    /**
     * Make a file path for Indexer.
     *
     * @return The absolute path of the file.
     */
    public String getFileIndexerFolder() {
        File file = mContext.getDir(INDEXER_FOLDER, Context.MODE_PRIVATE);
        if (file != null && file.getAbsolutePath().endsWith("/")) {
            return file.getAbsolutePath();
        } else {
            return file.getAbsolutePath() + "/";
        }
    }

    /**
     * Save the following stream to the temporary array list (memory).
     *
     * @param stream       Stream to write
     * @param streamArrays Temporary array list to write
     * @return Size of array list
     * @throws IOException
     */
    public int saveStreamToArrayList(InputStream stream,
                                     ArrayList<byte[]> streamArrays) throws IOException {
        mLog.d(LOG_TAG, "saveStreamToArrayList start");
        BufferedInputStream sourceStream = new BufferedInputStream(stream);
        byte[] bufferedData = new byte[BUFFER_SIZE];
        int size = 0;
        int sizeEntireFile = 0;
        while ((size = sourceStream.read(bufferedData)) != -1) {
            sizeEntireFile += size;

            // Each chunk is copied at its exact read size, because bufferedData is reused on the
            // next read.
            byte[] fillArray = new byte[size];

            System.arraycopy(bufferedData, 0, fillArray, 0, size);
            streamArrays.add(fillArray);
        }

        return sizeEntireFile;
    }

    /**
     * Overwrites outputFile with the chunks in list order. Any IOException becomes
     * FallbackException, so the caller can retry on other storage.
     */
    public File saveArrayListToFile(ArrayList<byte[]> stream,
                                    String outputFile, int total) throws FallbackException {
        mLog.d(LOG_TAG, "saveArrayListToFile start, size: %d, outputFile: %s, total: %dbytes", stream.size(), outputFile, total);
        File destFile = null;
        com.minonia.storage.io.FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            destFile = mFileFactory.newFile(outputFile);
            if (!destFile.exists()) {
                destFile.createNewFile();
                mLog.d(LOG_TAG, "destFile created: %s", outputFile);
            } else {
                destFile.delete();
                destFile.createNewFile();
                mLog.d(LOG_TAG, "destFile deleted and created: %s", outputFile);
            }

            fileOutputStream = mFileOutputStreamFactory.newFileOutputStream(destFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            // write the arraylist into a file.
            for (byte[] b : stream) {
                bufferedOutputStream.write(b);
            }
            mLog.d(LOG_TAG, "saveArrayListToFile after for");
            bufferedOutputStream.flush();

        } catch (IOException e) {
            mLog.d(LOG_TAG, "IOException1 caught: %s", e.toString());
            throw new FallbackException();

        } finally {
            // The raw stream is closed before the buffered wrapper. Unflushed data is not lost
            // here, because flush ran in the try block.
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(bufferedOutputStream);
        }
        return destFile;
    }

    /**
     * Remove all files in the following directory.
     *
     * @param dirName Name of the directory.
     * @return File object.
     */
    public File cleanDirectory(String dirName) {
        return cleanDirectory(dirName, true);
    }

    /**
     * Remove all files in the following directory.
     *
     * @param dirName Name of the directory.
     * @return File object.
     */
    public File cleanDirectory(String dirName, boolean deleteFolder) {
        File dir = mFileFactory.newFile(dirName);
        mLog.d(LOG_TAG, "cleanDirectory(%s)", dirName);

        if (dir != null && dir.exists() == true) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File file : children) {
                    try {
                        file.delete();
                        mLog.d(LOG_TAG, "\tcleared %s", file.getPath());
                    } catch (SecurityException se) {
                        // DO NOTHING
                    }
                }
            }

            if (deleteFolder) {
                dir.delete();
            }
        }
        return dir;
    }

    /**
     * Remove all files in the following cache directory.
     * Do not remove directory when file is located in the temp directory,
     * but only files.
     *
     * @param dirName Name of the directory.
     * @return File object.
     */
    public File cleanCacheDirectory(String dirName) {

        if (dirName == null) {
            return null;
        }

        File dir = mFileFactory.newFile(dirName);
        mLog.d(LOG_TAG, "cleanCacheDirectory(%s)", dirName);

        if (dir != null && dir.exists() == true) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File file : children) {
                    try {
                        // when file is the temp directory, delete content
                        // only, not the folder itself
                        if (file.getName().equals(TEMP_DIRECTORY)) {
                            File[] tmpchildren = file.listFiles();
                            if (tmpchildren != null) {
                                for (File tmpfile : tmpchildren) {
                                    try {
                                        tmpfile.delete();
                                        mLog.d(LOG_TAG, "\tcleaned tmp file %s%s", tmpfile.getPath(), tmpfile.getName());
                                    } catch (SecurityException se) {
                                        // DO NOTHING
                                    }
                                }
                            }
                        } else {
                            file.delete();
                            mLog.d(LOG_TAG, "\tcleaned %s%s", file.getPath(), file.getName());
                        }
                    } catch (SecurityException se) {
                        // DO NOTHING
                    }
                }
            }
        }
        return dir;
    }

    /**
     * Delete the file from the download directory.
     *
     * @param filename      Name of the file.
     * @param folderType    Type of the folder.
     * @param moduleAbsPath The absolute path of the module.
     */
    public void deleteFileFromDownloadsDir(String caller, String filename, FolderType folderType, String moduleAbsPath) {
        mLog.v(LOG_TAG, "> deleteFileFromDownloadsDir(filename=%s, folderType=%s)", filename, folderType);
        // decodeUrl returns null only for a null input, and generatePath never returns null, so
        // the early return is not taken.
        String imagePath = decodeUrl(generatePath(caller, filename, folderType, moduleAbsPath));
        if (imagePath == null) {
            mLog.d(LOG_TAG, "< deleteFileFromDownloadsDir()");
            return;
        }
        mFileFactory.newFile(imagePath).delete();
        mLog.d(LOG_TAG, "< deleteFileFromDownloadsDir(): file deleted");
    }

    /**
     * Clean the directory for temporary files.
     *
     * @return File object
     */
    public File cleanTempDirectory(String caller, String moduleAbsPath) {
        return cleanTempDirectory(caller, true, moduleAbsPath);
    }

    /**
     * Get the local stoage path for the preview files.
     *
     * @return The preview folder path.
     */
    public String getPreviewFolder(String caller, String moduleAbsPath) {

        return generatePath(caller, "", DataStorage.FolderType.PREVIEW, false, moduleAbsPath);

    }

    /**
     * Clean the directory for temporary files.
     *
     * @param deleteFolder  If true the temporary folder itself is deleted too.
     * @param moduleAbsPath The absolute path of the module.
     * @return File object
     */
    public File cleanTempDirectory(String caller, boolean deleteFolder, String moduleAbsPath) {
        cleanUploadCacheFolder();
        String path = generatePath(caller, "", FolderType.PREVIEW, false, moduleAbsPath);
        if (path != null) {
            return cleanDirectory(path, deleteFolder);
        } else {
            return null;
        }
    }

    /**
     * Get the root for public file access.
     */
    public String getPublicFilesRoot(String caller, String moduleAbsPath) {
        if (publicFilesRootDirectory == null
                || mPublicFilesOnExternalSdCard
                || !Environment.MEDIA_MOUNTED_READ_ONLY.equals(mStorage.getPhoneStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS))) {
            // nothing to switch
        } else {
            // Phone storage is read-only: move public files and temp
            // location to external storage
            backupPublicFilesToExternalStorage(caller, moduleAbsPath);
        }
        publicFilesRootDirectory = getPublicFilesRootFileAbsPath(caller);
        mLog.v(LOG_TAG, "getPublicFilesRoot(): %s", publicFilesRootDirectory);
        return publicFilesRootDirectory;
    }

    /**
     * Get the root for public file access.
     *
     * @return Absolute path to file '/' terminated
     */
    private String getPublicFilesRootFileAbsPath(String caller) {
        // The external vault path is used only when phone storage is supported. Otherwise the
        // application storage root applies, even if the flag says external.
        if (mStorage.supportsPhoneStorage(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS) && mPublicFilesOnExternalSdCard) {
            return generateApplicationStoragePathOnExternalFromPhone(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
        } else {
            File file = mStorage.getApplicationStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
            if (file != null)
                return new StringBuilder(file.getAbsolutePath()).append("/").toString();
            else
                return null;
        }
    }


    /**
     * Generate path to the folder VAULT on external storage from phone storage path
     *
     * @return Path to folder on External storage
     */
    public String generateApplicationStoragePathOnExternalFromPhone(String caller, HandsetStorageDetectionReason reason) {
        // Step 1: Get VAULT path from phone storage
        File phoneVaultDir = mStorage.getApplicationStorageRoot(caller, reason);
        String phoneVaultPath = phoneVaultDir == null ? null : phoneVaultDir.getAbsolutePath();

        // Step 2: Get Phone path
        File phoneRootDir = mStorage.getPhoneStorageRoot(caller, reason);
        String phoneRootPath = phoneRootDir == null ? null : phoneRootDir.getAbsolutePath();

        // Step 3: Construct possibly virtual Vault path referring to the Vault on the external sdcard regardless of its visibility
        if (phoneVaultPath != null && phoneRootPath != null) {
            final String vaultPathRelativeToPhoneRoot = phoneVaultPath.substring(phoneRootPath.length(), phoneVaultPath.length());
            File externalRootDir = mStorage.getExternalStorageRoot(caller, reason);
            if ((externalRootDir != null) && (externalRootDir.getPath() != null)) {
                return String.format("%s%s/", externalRootDir.getAbsolutePath(), vaultPathRelativeToPhoneRoot);
            }
        }
        return null;
    }

    /**
     * Indicates if currently public files are accessible.
     *
     * @return true if accessible.
     */
    public boolean isPublicFileStorageConnected(String caller, HandsetStorageDetectionReason reason) {
        // Checks whichever storage currently holds public files.
        Boolean ret = null;
        if (mPublicFilesOnExternalSdCard) {
            ret = Environment.MEDIA_MOUNTED.equals(mStorage.getExternalStorageState(caller, reason));
        } else {
            ret = Environment.MEDIA_MOUNTED.equals(mStorage.getPhoneStorageState(caller, reason));
        }
        mLog.v(LOG_TAG, "isPublicFileStorageConnected(): %b", ret);
        return ret;
    }

    /**
     * Switch the public files location to the vault on external storage. The
     * public file root folder and the temporary folder of this DataStorage
     * are updated; no files are copied.
     *
     * @param moduleAbsPath The absolute path of the module.
     * @return true if the external vault directory is available and the
     * location was switched.
     */
    public boolean backupPublicFilesToExternalStorage(String caller, String moduleAbsPath) {
        mLog.d(LOG_TAG, "backupPublicFilesToExternalStorage()");
        // Source
        String phoneVaultDir = mStorage.getApplicationStorageRootAbsPath(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
        if (phoneVaultDir == null) {
            return false;
        }
        String externalVaultDir = generateApplicationStoragePathOnExternalFromPhone(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
        if (externalVaultDir == null) {
            return false;
        }
        if (createDirectories(externalVaultDir)) {
            mLog.d(LOG_TAG, "phoneVaultDir=%s, externalVaultDir=%s", phoneVaultDir, externalVaultDir);
            setPublicFilesOnExternalSdCard(true);
            publicFilesRootDirectory = getPublicFilesRootFileAbsPath(caller);
            String pathToAdd = generatePath(caller, ".temp", FolderType.ALL, true, moduleAbsPath);
            if (pathToAdd == null) pathToAdd = "";
            mDirTemp = pathToAdd.endsWith("/") ? pathToAdd : pathToAdd + "/";
            mLog.d(LOG_TAG, "backupPublicFilesToExternalStorage: public files moved to externalVaultDir");
            return true;
        }

        mLog.e(LOG_TAG, "backupPublicFilesToExternalStorage: failed to create directory %s", externalVaultDir);
        return false;
    }

    /**
     * When locked, only the chosen storage counts; a locked phone storage with unknown state falls
     * back to external. When unlocked, external is preferred.
     */
    public boolean isDownloadsStorageConnected(String caller) {
        mLog.d(LOG_TAG, "isDownloadStorageconnected(): storageLocked = %s, externalStorage = %s", storageLocked, externalStorage);
        if (storageLocked) {
            if (externalStorage) {
                return mStorage.getExternalStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS).equals(Environment.MEDIA_MOUNTED);
            }
            if (mStorage.getPhoneStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS) != null) {
                return (Environment.MEDIA_MOUNTED.equals(mStorage.getPhoneStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS)));
            } else {
                return (mStorage.getExternalStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS).equals(Environment.MEDIA_MOUNTED));
            }
        } else {
            if (mStorage.getExternalStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS).equals(Environment.MEDIA_MOUNTED)) {
                return true;
            } else if (mStorage.getPhoneStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS) != null) {
                return mStorage.getPhoneStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS).equals(Environment.MEDIA_MOUNTED);
            } else {
                return false;
            }
        }
    }

    public String getDownloadRoot(String caller) {
        File file = getDownloadRootFile(caller);
        String abPath = file == null ? null : file.getAbsolutePath();
        mLog.d(LOG_TAG, "getDownloadRoot(): %s", abPath);
        return abPath;
    }

    /**
     * Get the root for download file access, based on availability
     */
    protected File getDownloadRootFile(String caller) {
        mLog.d(LOG_TAG, "getDownloadRootFile(): storageLocked= %s externalStorage = %s", storageLocked, externalStorage);
        if (storageLocked) {
            if (!externalStorage) {
                return (mStorage.getPhoneStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS) != null)
                        ? mStorage.getPhoneStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS)
                        : mStorage.getExternalStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
            } else {
                // The result of this call is discarded, so locked external storage falls through
                // to the availability rule below. That rule returns external when it is mounted.
                mStorage.getExternalStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
            }
        }
        return (mStorage.getExternalStorageState(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS).equals(Environment.MEDIA_MOUNTED))
                ? mStorage.getExternalStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS)
                : (mStorage.getPhoneStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS) != null)
                ? mStorage.getPhoneStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS)
                : mStorage.getExternalStorageRoot(caller, HandsetStorageDetectionReason.READ_WRITE_ACCESS);
    }

    /**
     * Get the Download directory accessible for the user.
     *
     * @param moduleAbsPath The absolute path of the module.
     * @return String representing the directory
     */
    private String getDownloadDirectory(String caller, String moduleAbsPath) {
        // getDownloadRoot has no trailing slash, hence the "/" separator. A null root yields the
        // text "null".
        return getDownloadRoot(caller) + "/" + ((getDownloadFolder(moduleAbsPath)));
    }

    /**
     * Get the public file directory accessible for the user.
     *
     * @param moduleAbsPath The absolute path of the module.
     * @return String representing the directory
     */
    public String getPublicFilesDirectory(String caller, String moduleAbsPath) {

        String dir = getPublicFilesRoot(caller, moduleAbsPath);

        return dir == null ? "" : dir;
    }

    /**
     * Get the cache directory accessible for the user.
     *
     * @param moduleAbsPath The absolute path of the module.
     * @return String representing the directory
     */
    public String getCacheDirectory(String caller, String moduleAbsPath) {
        String dir = getPublicFilesRoot(caller, moduleAbsPath);

        return dir == null ? null : dir + CACHE_FOLDER;
    }

    /**
     * Unlock the 'download storage' scheme, so the download root is chosen
     * again by availability (the sd-card if mounted, otherwise the phone
     * storage).
     */
    public void unlockDownloadStorage() {
        mLog.d(LOG_TAG, "unlockDownloadStorage(): storageLocked = %s", storageLocked);
        storageLocked = false;
    }

    public Boolean isExternalStorageLocked() {
        mLog.d(LOG_TAG, "storageLocked: %s, externalStorage: %s", storageLocked, externalStorage);
        if (storageLocked && externalStorage) {
            mLog.d(LOG_TAG, "isExternalStorageLocked(): true");
            return true;
        }
        mLog.d(LOG_TAG, "isExternalStorageLocked(): false");
        return false;
    }

    /**
     * Notify to change the location of the public files.
     *
     * @param onSdCard if true public files will be created on external storage
     *                 (SD card)
     */
    public void setPublicFilesOnExternalSdCard(boolean onSdCard) {
        mLog.d(LOG_TAG, "setPublicFilesOnExternalSdCard(%b)", onSdCard);
        mPublicFilesOnExternalSdCard = onSdCard;
    }

    public Boolean getPublicFilesOnExternalSdCard() {
        return mPublicFilesOnExternalSdCard;
    }

    /**
     * Check if external storage is mounted.
     *
     * @return True if external storage is mounted.
     */
    public Boolean isSdcardConnected() {
        mLog.v(LOG_TAG, "> isSdcardConnected");
        String state = Environment.getExternalStorageState();
        Boolean ret = Environment.MEDIA_MOUNTED.equals(state);
        mLog.v(LOG_TAG, "< isSdcardConnected");
        return ret;
    }

    public Long checkAvailableSpaceExternalStorage(String caller, HandsetStorageDetectionReason reason) {
        // Throws NullPointerException when the external root is null. The multiplication is
        // widened to Long, as in chooseStorageWithAvailableSpace.
        StatFs externalStatFs = mStatFsFactory.newStatFs(mStorage.getExternalStorageRoot(caller, reason).getPath());
        Long availableExternalStorage = Long.valueOf(externalStatFs.getAvailableBlocks()) * Long.valueOf(externalStatFs.getBlockSize());
        return availableExternalStorage;
    }

    public Long checkAvailableSpacePhoneStorage(String caller, HandsetStorageDetectionReason reason) {
        StatFs internalStatFs = mStatFsFactory.newStatFs(mStorage.getPhoneStorageRoot(caller, reason).getPath());
        Long availableInternalStorage = Long.valueOf(internalStatFs.getAvailableBlocks()) * Long.valueOf(internalStatFs.getBlockSize());
        return availableInternalStorage;
    }

    /**
     * Reset the path of the folders.
     *
     * @param deleteDir if true the cleanTempDirectory will be delete
     * @param moduleAbsPath The absolute path of the module.
     */
    public void resetCachePaths(String caller, boolean deleteDir, String moduleAbsPath) {
        mLog.d(LOG_TAG, "resetCachePaths start");

        String pathToAdd = generatePath(caller, ".temp", FolderType.ALL, true, moduleAbsPath);
        // Assigns both pathToAdd and mDirTemp, ensuring a trailing slash.
        mDirTemp = pathToAdd += pathToAdd.endsWith("/") ? "" : "/";
        final File tempFolder = mFileFactory.newFile(mDirTemp);
        // Locks a freshly created File object, so concurrent callers do not exclude each other.
        synchronized (tempFolder) {
            if (tempFolder != null && tempFolder.exists()) {
                File[] children = tempFolder.listFiles();
                if (children != null) {
                    for (File file : children) {
                        try {
                            file.delete();
                            mLog.d(LOG_TAG, "File deleted: %s", file.getName());
                        } catch (SecurityException se) {
                            // DO NOTHING
                        }
                    }
                }
                tempFolder.delete();
                mLog.d(LOG_TAG, "File deleted: %s", tempFolder.getName());
            }
            try {
                if (!tempFolder.mkdirs()) {
                    mLog.v(LOG_TAG, "Failed to create: %s", mDirTemp);
                } else {
                    mLog.v(LOG_TAG, "created: %s", mDirTemp);
                }
            } catch (SecurityException se) {
                //do nothing
            }
        }

        if (deleteDir) {
            File file = cleanTempDirectory(caller, moduleAbsPath);
            if (file != null) {
                try {
                    if (!file.mkdir()) {
                        mLog.v(LOG_TAG, "Failed to create: %s", mDirTemp);
                    }
                } catch (SecurityException se) {
                    //do nothing
                }
            }
        } else {
            // Passes false for usePublicStorageRoot, as the other preview lookups do.
            File file = mFileFactory.newFile(generatePath(caller, "", FolderType.PREVIEW, false, moduleAbsPath));
            if (file != null && file.exists() == false) {
                try {
                    if (!file.mkdir()) {
                        mLog.v(LOG_TAG, "Failed to create: %s", mDirTemp);
                    }
                } catch (SecurityException se) {
                    //do nothing
                }
            }
        }
        // The cache-list path is derived after the temp folder is reset, on the same root.
        mCachePathLists = generatePath(caller, mCacheFile, FolderType.ALL, moduleAbsPath);
    }

    /**
     * Reset the folders, configuration and cache list paths.
     *
     * @param deleteDir if true the cleanTempDirectory will be delete
     * @param moduleAbsPath The absolute path of the module.
     */
    public void resetConfigAndCachePaths(String caller, boolean deleteDir, String moduleAbsPath) {
        mLog.d(LOG_TAG, "resetConfigAndCachePaths start");
        resetCachePaths(caller, deleteDir, moduleAbsPath);
        mLog.d(LOG_TAG, "resetConfigAndCachePaths mFileConfig before: %s mFileSncConfig before: %s", mFileConfig, mFileSncConfig);
        resetConfigPaths(mContext);
        mLog.d(LOG_TAG, "resetConfigAndCachePaths mFileConfig after: %s mFileSncConfig after: %s", mFileConfig, mFileSncConfig);
    }

    /**
     * Gets the name for the configuration file.
     *
     * @return absolute path for the config.
     */
    public String getFileConfig() {
        return mFileConfig;
    }

    /**
     * Gets the name for the cache list file.
     *
     * @return absolute path for the cache list file.
     */
    public String getCachePathLists() {
        return mCachePathLists;
    }

    /**
     * Sets the name and the local path for the configuration file.
     *
     * @param context to get access to the configuration file location.
     */
    public void resetConfigPaths(Context context) {
        File file = getConfigDir(context);
        mFileConfig = mFileFactory.newFile(file, TEMP_CLIENT_CONFIG_FILE).getAbsolutePath();
        mFileCarrier = mFileFactory.newFile(file, TEMP_CARRIER_FILE).getAbsolutePath();
        // The argument is ignored; setFileSncConfig recomputes the same path itself.
        setFileSncConfig(mFileFactory.newFile(file, TEMP_SNC_CONFIG_FILE).getAbsolutePath());
    }

    /**
     * Gets the config directory.
     *
     * @param context .
     * @return the config absolute path.
     */
    public File getConfigDir(Context context) {

        File file = context.getDir("config", Context.MODE_PRIVATE);
        mLog.d(LOG_TAG, "Config dir = %s", file.getAbsolutePath());
        return file;
    }

    /**
     * Sets the name and the local path for the configuration file.
     */
    void setFileSncConfig(String path) {
        File dir = getConfigDir(mContext);
        mFileSncConfig = mFileFactory.newFile(dir, TEMP_SNC_CONFIG_FILE).getAbsolutePath();
    }

    public String getFileSncConfig() {
        return mFileSncConfig;
    }

    /*
     * Get the carrier absolute path.
     */
    public String getFileCarrier() {
        return mFileCarrier;
    }

    /**
     * URL-decode a path. On a decoding error the path is returned unchanged.
     *
     * @param path The string to decode.
     * @return UnicodeString of the path.
     */
    private String decodeUrl(String path) {
        String decodedPath = null;
        if (path != null) {
            decodedPath = path;
            try {
                decodedPath = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                mLog.d("Converter", "[decodeUrl] %s", e.getMessage());
            } catch (IllegalArgumentException e) {
                // invalid data is found by UTF-8 URLDecoder
            }
        }

        return decodedPath;
    }

    /**
     * Get download folder name
     *
     * @param moduleAbsolutePath The absolute path of the module.
     * @return download folder name
     **/
    private String getDownloadFolder(String moduleAbsolutePath) {

        return (moduleAbsolutePath != null)
                ? moduleAbsolutePath
                : "";
    }

    public boolean checkExistenceOfSdCard() {
        return true;
    }

}
