/*
 * Describes a remote storage backend for transfers. It identifies itself by tag, reports usage and
 * browses folders. It also uploads, downloads and deletes files, creates or deletes a repository,
 * tracks local and remote versions, and can cancel work. Shared file names are declared here, with
 * metadata variants formed by putting one fixed key string in front of the base name. Transfers
 * report through TransferCallback, and browsing and download failures surface as
 * RemoteStorageManagerException.
 */
package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.Folder;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.Repository;
import com.minonia.mct.sdk.transfer.StorageObject;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.utilities.Version;

import org.json.JSONException;
import org.json.JSONObject;

public interface RemoteStorageManager {

    public static final String FILE_NAME_INVENTORY = "inventory.txt";
    public static final String FILE_NAME_SETTINGS = "settings.txt";
    public static final String FILE_NAME_SETTINGS_JSON = "settings.sync.json";
    public static final String FILE_NAME_CONTACTS = "contacts.sync.vcf";
    public static final String FILE_NAME_SMS = "sms.sync.json";
    public static final String FILE_NAME_MMS = "mms.sync.json";
    public static final String FILE_NAME_MMS_ATTACHMENTS = "mms.sync.attachments.zip";
    public static final String FILE_NAME_CALL_LOGS = "calllogs.sync.json";
    public static final String FILE_NAME_DATA_COLLECTION = "dc.txt";
    public static final String FILE_NAME_APPSHORTCUTS_JSON = "application_shortcuts.sync.json";



    /**
     * Every META_ name is this string followed directly by a base file name, with no separator,
     * because the format is the key plus %s.
     */
    public static final String META_FOLDER_KEY_PATTERN = "9c892fbd-8cac-4476-adfa-11799eac6ba9";
    public static final String META_FOLDER_REMOTE_PATH = "/";
    public static final String META_FILE_NAME_FORMAT = META_FOLDER_KEY_PATTERN + "%s";
    /**
     * These String.format results are not compile-time constants, unlike the names above, so they
     * are computed when the interface is initialised rather than inlined into callers.
     */
    public static final String META_FILE_NAME_INVENTORY = String.format(META_FILE_NAME_FORMAT, FILE_NAME_INVENTORY);
    public static final String META_FILE_NAME_CONTACTS = String.format(META_FILE_NAME_FORMAT, FILE_NAME_CONTACTS);
    public static final String META_FILE_NAME_SMS = String.format(META_FILE_NAME_FORMAT, FILE_NAME_SMS);
    public static final String META_FILE_NAME_MMS = String.format(META_FILE_NAME_FORMAT, FILE_NAME_MMS);
    public static final String META_FILE_NAME_MMS_ATTACHMENTS = String.format(META_FILE_NAME_FORMAT, FILE_NAME_MMS_ATTACHMENTS);
    public static final String META_FILE_NAME_CALL_LOGS = String.format(META_FILE_NAME_FORMAT, FILE_NAME_CALL_LOGS);
    public static final String META_FILE_DATA_COLLECTION = String.format(META_FILE_NAME_FORMAT, FILE_NAME_DATA_COLLECTION);
    /**
     * Built from a literal base name that has no FILE_NAME_ constant of its own.
     */
    public static final String META_FILE_COMPATIBLE_MESSAGES = String.format(META_FILE_NAME_FORMAT, "messages.sync");
    /**
     * Uses the JSON settings name rather than FILE_NAME_SETTINGS, which has no metadata variant.
     */
    public static final String META_FILE_NAME_SETTINGS = String.format(META_FILE_NAME_FORMAT, FILE_NAME_SETTINGS_JSON);
    public static final String META_FILE_NAME_APPSHORTCUTS = String.format(META_FILE_NAME_FORMAT, FILE_NAME_APPSHORTCUTS_JSON);

    /**
     * Rebuilds a storage object from JSON; malformed input surfaces as JSONException.
     */
    public StorageObject createStorageObjectFromJson(JSONObject json) throws JSONException;

    public String getTag();

    public UsageInfo getUsageInfo();

    public Folder getFolder(Folder parent) throws RemoteStorageManagerException;

	/**
	 * Declares no checked exception, unlike downloadFile, which leaves the callback's onError as
	 * the declared error channel.
	 */
	public File createFile(File file, TransferCallback callback);

	public File downloadFile(File file, TransferCallback transferCallback) throws RemoteStorageManagerException;

    public void deleteFolder(Folder parent);

    public void deleteFile(File file);

    public Repository createRepository();

    public void cancel();

    public void deleteRepository();

    /**
     * The missing public modifier changes nothing, because interface methods are implicitly
     * public.
     */
    void setRemoveVersion(Version version);
    void setLocalVersion(Version version);
    public Version getRemoteVersion();
    public Version getLocalVersion();

    /**
     * Implicitly public and static as an interface member. It is a checked exception, so callers
     * of getFolder and downloadFile must catch or declare it.
     */
    class RemoteStorageManagerException extends Exception{

        public RemoteStorageManagerException(String detailMessage){
            super(detailMessage);
        }

        public RemoteStorageManagerException(String detailMessage, Throwable throwable){
            super(detailMessage, throwable);
        }

        public RemoteStorageManagerException(Throwable throwable){
            super(throwable);
        }

    }

    /**
     * Besides the event methods, it offers isTransferStopped and isTransferPaused, which an
     * implementation can poll while a transfer runs.
     */
    public static interface TransferCallback{

        public void onStart();
        public void onSuccess();
        /**
         * A success variant that carries the restored Settings, separate from the plain onSuccess.
         */
        public void onSuccessRestoreSettings(Settings settings);
        public void onError(Exception e);
        public void onProgress(ProgressInfo progressInfo);

        public boolean isTransferStopped();
        public boolean isTransferPaused();

    }

}
