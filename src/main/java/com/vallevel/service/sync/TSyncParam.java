/*
 * Holds the options for one sync request: target databases, sync type, transfer mode, notification
 * arrays and a set of flags. The constructor sets defaults, and the setters and
 * prepareForRestartSyncAtTheEnd change them. Java serialization carries the object through the
 * private writeObject and readObject pair, which write and read every field by hand in one fixed
 * order. That order, not the field declaration order, defines the stream format, so both methods
 * must change together.
 */
package com.vallevel.service.sync;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TSyncParam implements Serializable {

    public final static String PARAM_NAME = "SYNC_PARAM";

    /**
     * ObjectInputStream accepts a stream only when this value matches. If the layout in
     * writeObject changes while this value stays the same, old data would be read with the new
     * layout.
     */
    private static final long serialVersionUID = -7811977081948596935L;

    private int[] SyncModes;
    private boolean[] SyncNotifsUI;

    // DBs to be synchronized
    private int[] DbIds;

    // Is it possible to wait the next synchronization ?
    private boolean CanBeDelayed;
    private int SyncCmd;

    private long Cookie;

    // Reprendre ou non la synchronisation depuis le point exécuté précédemment
    private boolean Resume;

    // Permet d'autoriser ou non la synchronisation en roaming network
    private boolean Roaming;

    // Utilisé pour arrêter la synchronisation quand l'utilisateur n'a pas fait de
    // modification dans l'IHM
    private boolean StopIfNoChange;

    private String ItemLuid;
    private String FolderName;
    private String FolderGuid;

    private String ItemName;

    // Used to know which type of sync it is (scheduled, manual, auto, import and so on)
    private int SyncType;

    private String SyncMainType;
    private boolean RetrySync;
    private boolean RestartSyncAtEnd;
    private boolean SilentMode;

    /**
     * Not set by the constructor, so it stays 0 until setTransferMode is called.
     */
    private int TransferMode;
    private boolean Enqueue;
    private boolean EnqueueIfNotExist;

    // For Mobile Sync, Delete contact on phone after export
    private boolean DeleteOnExport;
    private boolean External;

    private boolean SilentErrorMode;

    /**
     * Defaults make a request delayable, resumable and of manual type, with the other flags off;
     * DbIds, SyncModes, SyncNotifsUI and the strings start as null. Deserialization does not run
     * this constructor, because the nearest non-serializable superclass is Object, so restored
     * objects take every value from the stream.
     */
    public TSyncParam(Context context) {
        CanBeDelayed = true;
        SyncCmd = 0;
        Cookie = 0;
        Resume = true;
        Roaming = false;
        StopIfNoChange = false;
        SyncType = SyncCoreServices.SYNC_TYPE_MANUAL;
        RetrySync = false;
        RestartSyncAtEnd = false;
        SilentMode = false;
        SilentErrorMode = false;
        Enqueue = false;
        EnqueueIfNotExist = false;
        DeleteOnExport = false;
        External = false;
    }

    public int getSyncCmd() {
        return SyncCmd;
    }

    public void setSyncCmd(int syncCmd) {
        SyncCmd = syncCmd;
    }

    public int[] getDbIds() {
        // Returns the stored array itself, not a copy, so changes the caller makes show up in this
        // object.
        return DbIds;
    }

    public void setDbIds(int[] dbIds) {
        // Keeps the caller's array by reference.
        DbIds = dbIds;
    }

    public long getCookie() {
        return Cookie;
    }

    public void setCookie(long cookie) {
        Cookie = cookie;
    }

    public int[] getSyncModes() {
        return SyncModes;
    }

    public void setSyncModes(int[] syncModes) {
        SyncModes = syncModes;
    }

    public boolean[] getSyncNotifsUI() {
        return SyncNotifsUI;
    }

    public void setSyncNotifsUI(boolean[] syncNotifsUI) {
        SyncNotifsUI = syncNotifsUI;
    }

    public boolean isResume() {
        return Resume;
    }

    public void setResume(boolean resume) {
        Resume = resume;
    }

    public boolean isRoaming() {
        return Roaming;
    }

    public void setRoaming(boolean roaming) {
        Roaming = roaming;
    }

    public boolean isStopIfNoChange() {
        return StopIfNoChange;
    }

    public void setStopIfNoChange(boolean stopIfNoChange) {
        StopIfNoChange = stopIfNoChange;
    }

    public String getItemLuid() {
        return ItemLuid;
    }

    public void setItemLuid(String itemLuid) {
        ItemLuid = itemLuid;
    }

    public String getFolderName() {
        return FolderName;
    }

    public void setFolderName(String folderName) {
        FolderName = folderName;
    }

    public String getFolderGuid() {
        return FolderGuid;
    }

    public void setFolderGuid(String folderGuid) {
        FolderGuid = folderGuid;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public int getSyncType() {
        return SyncType;
    }

    public void setSyncType(int syncType) {
        SyncType = syncType;
    }

    public String getSyncMainType() {
        return SyncMainType;
    }

    public void setSyncMainType(String syncMainType) {
        SyncMainType = syncMainType;
    }

    public boolean isRetrySync() {
        return RetrySync;
    }

    public void setRetrySync(boolean retrySync) {
        RetrySync = retrySync;
    }

    public boolean isRestartSyncAtEnd() {
        return RestartSyncAtEnd;
    }

    public boolean isCanBeDelayed() {
        return CanBeDelayed;
    }

    public void setCanBeDelayed(boolean canBeDelayed) {
        this.CanBeDelayed = canBeDelayed;
    }

    public void setRestartSyncAtEnd(boolean restartSyncAtEnd) {
        RestartSyncAtEnd = restartSyncAtEnd;
    }

    public boolean isSilentMode() {
        return SilentMode;
    }

    public void setSilentMode(boolean silentMode) {
        SilentMode = silentMode;
    }

    public boolean isSilentErrorMode() {
        return SilentErrorMode;
    }

    public void setSilentErrorMode(boolean silentErrorMode) {
        SilentErrorMode = silentErrorMode;
    }

    public int getTransferMode() {
        return TransferMode;
    }

    public void setTransferMode(int transferMode) {
        TransferMode = transferMode;
    }

    public boolean isEnqueue() {
        return Enqueue;
    }

    public void setEnqueue(boolean enqueue) {
        Enqueue = enqueue;
    }

    public boolean isEnqueueIfNotExist() {
        return EnqueueIfNotExist;
    }

    public void setEnqueueIfNotExist(boolean enqueueIfNotExist) {
        this.EnqueueIfNotExist = enqueueIfNotExist;
    }

    public boolean isDeleteOnExport() {
        return DeleteOnExport;
    }

    public void setDeleteOnExport(boolean deleteOnExport) {
        this.DeleteOnExport = deleteOnExport;
    }

    public boolean isExternal() {
        return External;
    }

    public void setExternal(boolean external) {
        External = external;
    }

    /**
     * Turns the request into a silent client-alert sync, with SyncMainType "sync" and External
     * set, that cannot be delayed and stops when nothing has changed. RestartSyncAtEnd is cleared,
     * so the prepared request no longer reports a restart. SyncModes and SyncNotifsUI become null,
     * while DbIds, Cookie, TransferMode and the item and folder fields keep their values.
     */
    public void prepareForRestartSyncAtTheEnd() {
        RestartSyncAtEnd = false;
        CanBeDelayed = false;
        SilentMode = true;
        StopIfNoChange = true;

        SyncModes = null;
        SyncNotifsUI = null;

        External = true;
        SyncMainType = "sync";
        SyncType = SyncCoreServices.SYNC_TYPE_CLIENT_ALERT;
    }

    /**
     * Writes the fields in a fixed order and each boolean as one byte, 1 or 0. readObject must
     * mirror this sequence exactly, because the stream holds no field names for these values. Null
     * arrays and strings are written as null objects.
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.writeInt(SyncCmd);
        oos.writeObject(DbIds);
        oos.writeLong(Cookie);
        oos.writeObject(SyncModes);
        oos.writeObject(SyncNotifsUI);
        oos.writeByte(Resume ? (byte) 1 : (byte) 0);
        oos.writeByte(Roaming ? (byte) 1 : (byte) 0);
        oos.writeByte(StopIfNoChange ? (byte) 1 : (byte) 0);
        oos.writeObject(ItemLuid);
        oos.writeObject(FolderName);
        oos.writeObject(FolderGuid);

        oos.writeObject(ItemName);
        oos.writeInt(SyncType);
        oos.writeObject(SyncMainType);
        oos.writeByte(RetrySync ? (byte) 1 : (byte) 0);
        oos.writeByte(RestartSyncAtEnd ? (byte) 1 : (byte) 0);
        oos.writeByte(SilentMode ? (byte) 1 : (byte) 0);

        // TransferMode sits between the SilentMode byte and the Enqueue byte, and readObject reads
        // it at the same point.
        oos.writeInt(TransferMode);
        oos.writeByte(Enqueue ? (byte) 1 : (byte) 0);
        oos.writeByte(EnqueueIfNotExist ? (byte) 1 : (byte) 0);

        oos.writeByte(DeleteOnExport ? (byte) 1 : (byte) 0);
        oos.writeByte(External ? (byte) 1 : (byte) 0);
        // CanBeDelayed and SilentErrorMode come last, after External.
        oos.writeByte(CanBeDelayed ? (byte) 1 : (byte) 0);
        oos.writeByte(SilentErrorMode ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in writeObject's order. A boolean is true only for byte 1, so any other byte value
     * reads as false. A cast throws ClassCastException if the stream holds another type at that
     * position.
     */
    private void readObject(ObjectInputStream ois)
            throws IOException,
            ClassNotFoundException {
        SyncCmd = ois.readInt();
        // Yields null when a null array was written.
        DbIds = (int[]) ois.readObject();
        Cookie = ois.readLong();
        SyncModes = (int[]) ois.readObject();
        SyncNotifsUI = (boolean[]) ois.readObject();
        Resume = ois.readByte() == 1;
        Roaming = ois.readByte() == 1;
        StopIfNoChange = ois.readByte() == 1;
        ItemLuid = (String) ois.readObject();
        FolderName = (String) ois.readObject();
        FolderGuid = (String) ois.readObject();

        ItemName = (String) ois.readObject();
        SyncType = ois.readInt();
        SyncMainType = (String) ois.readObject();
        RetrySync = ois.readByte() == 1;
        RestartSyncAtEnd = ois.readByte() == 1;
        SilentMode = ois.readByte() == 1;
        TransferMode = ois.readInt();
        Enqueue = ois.readByte() == 1;
        EnqueueIfNotExist = ois.readByte() == 1;
        DeleteOnExport = ois.readByte() == 1;
        External = ois.readByte() == 1;
        CanBeDelayed = ois.readByte() == 1;
        SilentErrorMode = ois.readByte() == 1;
    }
}
