/*
 * Lists and downloads items from a peer-to-peer client for the SDK's transfer engine. configure
 * must run first: it builds the PeerToPeer holder (client, local storage, timeout) and sets the
 * shared transfer buffer, and later methods reach the client through that holder. downloadFile
 * picks one of three routes for a PeerToPeerFile: an iOS OTG move, an Android OTG import by
 * numeric id, or a network fetch streamed through transferFile and transferChunked. Any other File
 * goes to a command interpreter. Outcomes are reported through the TransferCallback as well as the
 * return value.
 */
package com.minonia.mct.sdk.transfer;

import android.hardware.usb.UsbDevice;

import com.minonia.mct.sdk.content.transfer.iosotg.OTGiosUtil;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.io.ILocalStorage;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Additional;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;
import com.minonia.p2p.utilities.Version;
import com.minonia.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerToPeerRemoteStorageManager implements RemoteStorageManager {
    private static final String TAG = "PeerToPeerRemoteStorageManager";

    /**
     * Starts null and is replaced by configure, so calls that reach it before configure throw
     * NullPointerException.
     */
    protected PeerToPeer mPeer2Peer = null;
    protected final Log mLog;

    public PeerToPeerRemoteStorageManager(Log log) {
        mLog = log;
    }

    /**
     * The array is kept as given and serves three roles later: each read chunk in transferChunked,
     * the BufferedOutputStream size in transferFile, and the byte interval between progress
     * events. A zero-length buffer makes each read return 0, which ends a transfer at once.
     */
    public void configure(Client client, ILocalStorage localStorage, int downloadTimeout, byte[] transferBuffer) {
        mPeer2Peer = new PeerToPeer(client, localStorage, downloadTimeout);
        this.transferBuffer = transferBuffer;
        mLog.d(TAG, "configure peer, trans buffer=%d", transferBuffer.length);
    }

    /**
     * Allocates a fresh buffer of the given size and delegates; a negative size throws
     * NegativeArraySizeException.
     */
    public void configure(Client client, ILocalStorage localStorage, int downloadTimeout, final int transferBufferSize) {
        configure(client, localStorage, downloadTimeout, new byte[transferBufferSize]);
    }

    @Override
    public StorageObject createStorageObjectFromJson(JSONObject json) throws JSONException {
        StorageObject result = null;

        // getString throws JSONException when the type key is absent; only "P2PFILE" yields an
        // object, and any other type returns null.
        String type = json.getString(StorageObject.JSON_KEY_TYPE);

        if ("P2PFILE".equals(type)) {
            result = new PeerToPeerFile(json);
        }

        return result;
    }

    /**
     * Set only by configure; read by transferFile and transferChunked for every download.
     */
    protected byte[] transferBuffer;

    @Override
    public Folder getFolder(Folder parent) throws RemoteStorageManagerException {
        // The callback collects the client's answer, and a null from getResult becomes a
        // RemoteStorageManagerException.
        final GetFolderCallback callback = new GetFolderCallback(mLog, parent);

        // Requests up to 100000 items under the parent id in one call, bounded by the configured
        // download timeout.
        mPeer2Peer.getClient().getItems(mPeer2Peer.getDownloadTimeOut(),
                parent.getId(),
                100000, // huge # items
                false,
                callback);

        ItemCollection folderItems = callback.getResult();

        if (folderItems == null) {
            throw new RemoteStorageManagerException("getFolder got null result from the callback");
        }

        return createFolderFromItemCollection(parent, folderItems);
    }

    private Folder createFolderFromItemCollection(Folder parent, ItemCollection itemCollection) {
        // The result is a new folder carrying the parent's id and holding its listing; nothing is
        // added to the passed folder itself.
        Folder myFolder = new Folder(parent.getId());

        // Subfolders come only from the keys of the Additional map, with values ignored; a missing
        // Additional or map means no subfolders.
        Additional additional = itemCollection.getAdditional();
        Map<String, String> folders = null;

        if (additional != null) {
            folders = additional.getItems();
        }

        if (folders != null) {
            for (String folderId : folders.keySet()) {
                Folder subFolder = new Folder(folderId);
                mLog.d(TAG, "getFolder: adding subfolder: %s", subFolder);
                myFolder.addContent(subFolder);
            }
        }

        // Files are grouped by media type; a null type list or a null map for a type is skipped,
        // so an empty listing yields a folder with no content.
        String[] mediaTypes = itemCollection.getMediaTypes();

        if (mediaTypes != null) {
            for (String mediaType : mediaTypes) {
                HashMap<String, Item> files = itemCollection.getMediaItems(mediaType);

                if (files == null) {
                    continue;
                }

                for (String myId : files.keySet()) {
                    Item item = files.get(myId);

                    // Each file keeps its remote Item and takes the item's original path as its
                    // path.
                    PeerToPeerFile myFile = new PeerToPeerFile(item, item.getOriginalPath());
                    mLog.d(TAG, "getFolder: adding file: %s", myFile);
                    myFolder.addContent(myFile);
                }
            }
        }

        return myFolder;
    }

    @Override
    public File createFile(File file, TransferCallback callback) {
        return file;
    }

    @Override
    public Repository createRepository() {
        return null;
    }

    @Override
    public void cancel() {
    }

    @Override
    public UsageInfo getUsageInfo() {
        return new UsageInfo();
    }

    @Override
    public void deleteFile(File file) {
    }

    @Override
    public void deleteFolder(Folder folder) {
    }

    @Override
    public void deleteRepository() {
    }

    /**
     * Removes a partial download; a null or missing file is ignored and any exception from delete
     * is swallowed.
     */
    private void delFile(java.io.File outFile) {
        if (outFile != null && outFile.exists()) {
            try {
                outFile.delete();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public File downloadFile(final File file, final TransferCallback callback) throws RemoteStorageManagerException {
        // One-element array so the anonymous network callback can store the result; the method
        // returns whatever is stored when it reaches the return, null when a route reported an
        // error.
        final File[] result = new File[1];

        try {
            if (file instanceof PeerToPeerFile) {
                final PeerToPeerFile peerFile = (PeerToPeerFile) file;
                // The local target is derived from the item's original path by the local storage,
                // and its parent directories are created before any route writes.
                final String localPath = this.mPeer2Peer.getLocalStorage()
                        .parseFilePath(peerFile.getItem().getOriginalPath());
                final java.io.File outFile = new java.io.File(localPath);

                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

                // The route is chosen by the OTG manager's mode: iOS OTG is checked first, then
                // Android OTG, else a network fetch.
                OTGManager manager = OTGManager.getInstance(null, null, null);

                /*IOS OTG*/
                if (manager.isIosOTGModeActive()) {
                    callback.onStart();
                    try {
                        Item item = peerFile.getItem();
                        // Success needs the moved byte count to equal the item's size; for example
                        // 1000 moved for a 1024-byte item reports a mismatch and leaves result
                        // null.
                        long transferedBytes = OTGiosUtil.moveFile(item.getServerPath(), localPath);

                        if (transferedBytes == item.getSizeInBytes()) {
                            result[0] = new PeerToPeerFile(item, localPath);
                            callback.onSuccess();
                        } else {
                            callback.onError(new RemoteStorageManagerException("File size mismatch: expected=" +
                                    peerFile.getItem().getSizeInBytes() +
                                    ", written=" + transferedBytes));
                        }
                    } catch (Exception e) {
                        callback.onError(new RemoteStorageManagerException(e));
                    }
                } else if (manager.isOTGModeActive()) {  // Android OTG

                    UsbDevice usbDevice = manager.getOTGModeDevice();
                    callback.onStart();
                    int itemID = 0;

                    try {
                        // The import needs a nonzero numeric id: the item id is tried first, then
                        // the server path. Example: id "a1" fails to parse and server path "42"
                        // gives 42; if both fail or give 0, Error1 is reported.
                        itemID = Integer.valueOf(peerFile.getItem().getId());
                    } catch (NumberFormatException e) {
                        itemID = 0;
                    }

                    if (itemID == 0) {
                        try {
                            itemID = Integer.valueOf(peerFile.getItem().getServerPath());
                        } catch (NumberFormatException e) {
                            itemID = 0;
                        }
                    }

                    if (itemID == 0) {
                        callback.onError(new P2PException("OTG Transfer Error1"));
                    } else {
                        if (true == manager.importFile(usbDevice.getDeviceName(), itemID,
                                localPath)) {
                            result[0] = new PeerToPeerFile(peerFile.getItem(), localPath);

                            // A settings file is parsed as JSON into Settings and reported through
                            // onSuccessRestoreSettings instead of onSuccess; a read or parse
                            // failure reports an error although result is already set.
                            if (localPath.contains("settings.sync.json")) {
                                FileInputStream fis = null;

                                try {
                                    fis = new FileInputStream(localPath);
                                    Settings settingDetails =
                                            new Settings(new JSONObject(MinoniaIOUtils.toString(fis)));
                                    fis.close();
                                    mLog.d(TAG, "downloadFile setiings JSON: " + settingDetails.toString());
                                    callback.onSuccessRestoreSettings(settingDetails);
                                } catch (JSONException | IOException e) {
                                    callback.onError(new RemoteStorageManagerException(e));
                                }
                            } else {
                                callback.onSuccess();
                            }
                        } else {
                            callback.onError(new P2PException("OTG Transfer Error2"));
                        }
                    }
                } else {
                    // The client streams the item and calls back success, error or onUnauthorized;
                    // each failure branch also deletes the partial file.
                    mPeer2Peer.getClient().getItem(peerFile.getItem(), mPeer2Peer.getDownloadTimeOut(),
                            new IGetItemCallback() {
                                @Override
                                public void success(InputStream stream, Map<String, List<String>> headerValues) {
                                    callback.onStart();

                                    try {
                                        long writtenSize = transferFile(stream, localPath, peerFile.getItem().getSizeInBytes(), callback);
                                        long updatedSize = 0;

                                        // The server may state a different final size in the
                                        // updated-size header; only its first value is used.
                                        if (headerValues != null && headerValues.containsKey("updated-size")) {
                                            updatedSize = Long.parseLong(headerValues.get("updated-size").get(0));
                                            mLog.d(TAG, "header values : Updated Size : " + updatedSize);
                                        }

                                        // Accepted when written bytes equal the item's size or a
                                        // positive updated size. Example: size 1000, header 1200,
                                        // written 1200 succeeds; written 1100 reports
                                        // SIZE_MISMATCH and deletes the file.
                                        if (writtenSize == peerFile.getItem().getSizeInBytes() || (updatedSize > 0 && (writtenSize == updatedSize))) {
                                            result[0] = new PeerToPeerFile(peerFile.getItem(), localPath);
                                            callback.onSuccess();
                                        } else {
                                            callback.onError(new P2PHttpException(HttpStatus.SIZE_MISMATCH.getRequestStatus(),
                                                    "File size mismatch: expected=" + peerFile.getItem().getSizeInBytes() +
                                                            ", written=" + writtenSize));
                                            delFile(outFile);
                                        }
                                    } catch (IOException e) {
                                        callback.onError(new RemoteStorageManagerException(e));
                                        delFile(outFile);
                                    }
                                }

                                @Override
                                public void error(P2PException e) {
                                    callback.onError(e);
                                    delFile(outFile);
                                }

                                @Override
                                public void onUnauthorized() {
                                    callback.onError(new RemoteStorageManagerException(new P2PAuthException()));
                                    delFile(outFile);
                                }
                            });
                }
            } else {
                // Any other File kind goes to a new command interpreter built from the configured
                // client, storage and timeout, and its return becomes the result.
                PeerToPeerCommandInterpreter commandInterpreter = new PeerToPeerCommandInterpreter(
                        mPeer2Peer.getClient(),
                        mPeer2Peer.getLocalStorage(),
                        mPeer2Peer.getDownloadTimeOut());

                result[0] = commandInterpreter.interpret(file, callback);
            }
        } catch (Exception e) {
            // Exceptions thrown directly by any route are wrapped here; errors delivered through
            // the callback are not rethrown.
            throw new RemoteStorageManagerException(e);
        }

        return result[0];
    }

    /**
     * Writes the stream to the target path through transferChunked and returns the bytes written,
     * which is below fileSize if the callback stops the copy or the stream ends early.
     */
    long transferFile(final InputStream inputStream,
                      final String targetPath,
                      final long fileSize,
                      final TransferCallback callback) throws IOException {
        final java.io.File outFile = new java.io.File(targetPath);

        if (!outFile.getParentFile().exists()) {
            outFile.getParentFile().mkdirs();
        }

        mLog.d(TAG, "transferFile(): dest=%s, fileSize=%d, use bufferSize=%d",
                outFile.getPath(), fileSize, transferBuffer.length);

        OutputStream output = new BufferedOutputStream(new FileOutputStream(outFile), transferBuffer.length);
        long startTime = System.currentTimeMillis();
        long writtenSize = 0;

        try {
            writtenSize = transferChunked(inputStream, output, fileSize, callback);
        } finally {
            output.flush();
            output.close();
        }

        long timeSpent = System.currentTimeMillis() - startTime;

        // Speed divides by timeSpent + 1 so a transfer under a millisecond does not divide by
        // zero; for example 5000 bytes in 0 ms logs 5000.
        mLog.d(TAG, "transferFile(): target=%s: expectedSize=%d, writtenSize=%d bytes, time=%d mls, speed=%d wrtn/time",
                targetPath, fileSize, writtenSize, timeSpent, writtenSize / (timeSpent + 1));

        return writtenSize;
    }

    /**
     * Copies input to output one buffer at a time until a read returns no data or the callback
     * reports stop, returning the total written; neither stream is closed here.
     */
    long transferChunked(final InputStream input,
                         final OutputStream output,
                         final long fileSize,
                         final TransferCallback callback) throws IOException {
        long writtenSize = 0;
        long overheadSizeAccum = 0;
        int readSize = 0;

        do {
            if (callback.isTransferStopped()) {
                mLog.d(TAG, "STOPPED while transferChunked, totalWritten=%d out of fileSize=%d", writtenSize, fileSize);
                break;
            }

            // While paused it sleeps a second per pass without reading; readSize is set to 1
            // because continue in a do-while jumps to the readSize > 0 test, where the initial 0
            // would end the loop.
            if (callback.isTransferPaused()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                // keep the loop going while paused
                readSize = 1;
                continue;
            }

            readSize = input.read(transferBuffer);

            if (readSize <= 0) {
                // break out
                break;
            }

            int offset = 0;

            // When the client has set its adjust flag, the flag is cleared and only this chunk is
            // trimmed by skipping its first adjustLength bytes. Example: 8192 read with
            // adjustLength 100 writes 8092 bytes from offset 100.
            if (mPeer2Peer.client.adjustFlag > 0) {
                mLog.d(TAG, "adjustFlag is set, read=%d, adjustLength=%d",
                        readSize, mPeer2Peer.client.adjustLength);

                mPeer2Peer.client.adjustFlag = 0;

                // positive if it must be shortened
                readSize -= mPeer2Peer.client.adjustLength;
                offset = mPeer2Peer.client.adjustLength;

                mLog.d(TAG, "applied adjustment: offset=%d, read=%d, adjustLength=%d",
                        offset, readSize, mPeer2Peer.client.adjustLength);
            }

            output.write(transferBuffer, offset, readSize);
            writtenSize += readSize;
            overheadSizeAccum += readSize;

            // One progress event fires per full buffer length accumulated, and none once
            // writtenSize reaches fileSize. Example: buffer 4096 and 1000-byte reads give one
            // event after the fifth read, carrying 904 over.
            while (overheadSizeAccum >= transferBuffer.length && writtenSize < fileSize) {
                callback.onProgress(new ProgressInfo(writtenSize, fileSize));
                overheadSizeAccum -= transferBuffer.length;
            }
        } while (readSize > 0);

        return writtenSize;
    }

    /**
     * The version getters and setters pass straight through to the configured client.
     */
    @Override
    public Version getLocalVersion() {
        return mPeer2Peer.getClient().getLocalVersion();
    }

    @Override
    public Version getRemoteVersion() {
        return mPeer2Peer.getClient().getRemoteVersion();
    }

    @Override
    public void setLocalVersion(final Version version) {
        mPeer2Peer.getClient().setLocalVersion(version);
    }

    @Override
    public void setRemoveVersion(final Version version) {
        mPeer2Peer.getClient().setRemoteVersion(version);
    }

    /**
     * Fixed identifier "p2p" for this manager.
     */
    @Override
    public String getTag() {
        return "p2p";
    }
}
