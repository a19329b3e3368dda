/*
 * Links this Android device, over USB OTG, to a source phone that is either an MTP device running
 * a responder app or a device that isiOSDevice accepts, and collects that phone's content
 * inventory. One shared instance, reached through getInstance, gets deviceAdded and deviceRemoved
 * callbacks from MtpClient. When a device is attached, a thread finds the newest responder folder
 * on it and waits for a fresh responder-action file there. getOTGMedia then does one of two
 * things: it starts two AsyncTasks that walk the storages for media and poll status files for
 * contacts, messages, calls, settings and shortcuts, or it binds a backup service and reacts to
 * that service's Messenger replies. Static helpers do the reverse job when this device is the
 * source, writing timestamped status files into a local responder folder for the other side to
 * read.
 */
package com.minonia.mct.sdk.otg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.iosotg.OTGiosDB;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Registers itself as its own MtpClient listener in both constructors, so the attach and detach
 * events raised by the parent class come back into deviceAdded and deviceRemoved below.
 */
public class OTGManager extends MtpClient implements MtpClient.Listener {
    /**
     * Status and exit codes exchanged with the backup service and kept in lastExitCode;
     * FromServiceHandler compares replies against RUNNING, SUCCEEDED, ENCRYPTED, NO_FREESPACE and
     * FAILED, deviceRemoved stores DEVICE_REMOVED, and the post-backup parse thread stores
     * MEDIA_ENCRYPTED when the media database reports encryption.
     */
    public static final int STATUS_CODE_BACKUP_RUNNING = 0;
    public static final int STATUS_CODE_BACKUP_SUCCEEDED = 1;
    public static final int STATUS_CODE_BACKUP_UNKNOWN = -2;
    public static final int STATUS_CODE_BACKUP_FAILED = -1;
    public static final int STATUS_CODE_BACKUP_ENCRYPTED = -9;
    public static final int STATUS_CODE_BACKUP_NO_FREESPACE = -105;
    public static final int STATUS_CODE_DEVICE_REMOVED = -199;
    public static final int STATUS_CODE_MEDIA_ENCRYPTED = -188;

    /**
     * Single shared instance; done() sets it back to null, after which doesInstanceExist reports
     * false and the next getInstance call constructs a new manager.
     */
    private static OTGManager mInstance = null;

    /**
     * USB device currently in OTG mode; a non-null value is what isOTGModeActive tests, and
     * getDeviceName derives from it the name passed to every MtpClient call, so clearing it stops
     * all MTP access.
     */
    private UsbDevice theUsbDevice = null;
    /**
     * Opened MTP handle for theUsbDevice; deviceAdded adopts a new device only while this is null,
     * and getOTGMedia and findActiveResponderFolder open it lazily through openMTPDeviceFromUSB
     * when it is missing.
     */
    MtpDevice theUsbMtpDevice = null;
    /**
     * Set by findActiveResponderFolder: the storage that was searched last and the handle of the
     * responder folder with the largest numeric suffix, or -1 when none was found;
     * deleteStatusData and every status read reuse this storage id.
     */
    int theResponderStorageId = 0;
    int theResponderHandleId = 0;
    /**
     * Handle of the responder folder confirmed live by a new responder-action file; status files
     * are listed from here, and while it is still 0 retrieveMtpObjects turns it into -1 and lists
     * the storage root instead.
     */
    int currentActiveResponderHandleId = 0;
    /**
     * Name and "/name/" path of the confirmed folder, set together with its handle and object at
     * the moment of confirmation.
     */
    String currentActiveResponderFolder = null;
    String currentActiveResponderPath = null;
    MtpObjectInfo currentActiveResponderObject = null;
    /**
     * Last outcome code reported to callers through getLastErrorCode; overwritten by device
     * removal, by service exit replies, and by the post-backup database check.
     */
    private int lastExitCode = 0;
    /**
     * Set when the backup service reports that trust is needed on the source; only resetOTG clears
     * it.
     */
    private boolean wasTrustRequested = false;
    /**
     * Most recent standard-items status text, as "category:count:flag;" entries; it seeds every
     * partial-inventory broadcast, so media counts are appended after the standard counts in one
     * string.
     */
    private String lastStandardsStatusStr = "";
    /**
     * Per-category counts parsed from the standard-items status file; they become the count stored
     * with each entry added to m_listStandardObjects in the second phase of the standard scan.
     */
    int contactsCount = 0;
    int contactsNonTransferCount = 0;
    int smsCount = 0;
    int mmsCount = 0;
    int mmsCountA = 0;
    int callsCount = 0;
    int settingsCount = 0;
    int appShortcutsCount = 0;
    /**
     * Each media category has a pair of lists: objects marked read-only-data go to the NonObjects
     * list and everything else to the Objects list, and only the Objects lists of photos, music,
     * videos and documents are passed to mDb.otg_populate.
     */
    private List<OTGMtpObjectInfo> m_listVideoObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listVideoNonObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listPhotoObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listPhotoNonObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listMusicObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listMusicNonObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listDocumentObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listDocumentNonObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listOtherObjects = new ArrayList<OTGMtpObjectInfo>();
    private List<OTGMtpObjectInfo> m_listOtherNonObjects = new ArrayList<OTGMtpObjectInfo>();
    /**
     * Standard-item entries found through the status files; addObjectToList gets this list for
     * both targets, so protection status does not decide where an entry lands.
     */
    private List<OTGMtpObjectInfo> m_listStandardObjects = new ArrayList<OTGMtpObjectInfo>();
    /**
     * True from the moment an action deletion is queued until its task reports done on the main
     * thread.
     */
    private boolean isRunningAction = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; doIosOtgBackupInternal
     * checks both to choose between sending a new start message over the existing binding and
     * binding again.
     */
    private boolean mIosOtgServiceBound = false;
    private Messenger mToServiceMessenger = null;
    private Context mContext;
    private DB mDb;
    /**
     * Folder given to the backup service and identifier of the backed-up device; the parse thread
     * joins them into the path of the backup database it opens.
     */
    private String mBackupPath = null;
    private String mBackupId = null;
    /**
     * Static flags outlive any single instance: done() clears only two of them and resetOTG clears
     * most, so a new instance can inherit values from the previous one.
     */
    private static boolean otgMediaRetrieved = false;
    private static boolean isIosOtgTransferReady = false;
    private static boolean foundOTGMedia = false;
    private static boolean bMediaEncrypted = false;
    /**
     * Scan-in-progress flags that waitForOTGMediaRetrieved polls; the media flag also switches
     * partial-inventory entries from "0" to "1".
     */
    private static boolean isScanningOTGMedia = false;
    /**
     * Copied from getOTGMedia's argument; the standard scan reads the application shortcuts status
     * file only when it is true.
     */
    private static boolean scanApplicationShortcuts = false;
    private static boolean isScanningOTGStandard = false;
    private static boolean sourceMessagesDenied = false;
    private static boolean sourceContactsDenied = false;
    private static boolean sourceCallLogsDenied = false;
    /**
     * OTGPingThread is replaced, after an interrupt, each time a device is adopted;
     * OTGUpdateThread refers only to the most recently started status writer.
     */
    static Thread OTGPingThread;
    static Thread OTGUpdateThread;
    /**
     * Absolute local path, ending in "/", of this device's own responder folder when it acts as
     * the source; getUniqueFile and OTGMakeFileAvailable append file names to it directly, so the
     * trailing separator must be kept.
     */
    static String currentSourceSideResponderFolder = null;
    /**
     * Folder and file name bases shared by both sides: a responder folder is the folder name plus
     * "-" and a millisecond count, and findActiveResponderFolder picks the largest such count on
     * the source.
     */
    public static final String OTGiOSBackupFolderName = "ios-otg-backup";
    public static final String OTGResponderFolderName = "SncrOtgResponderMTP";
    /**
     * Every status or action file is named base + "-" + milliseconds + this extension;
     * findLargestMtpObjectByName removes both parts to compare the numbers.
     */
    public static final String OTGFileNameExtension = ".syn";
    /**
     * Action names are passed to doOtgActionStart, which deletes every non-folder object in the
     * responder folder whose name contains the action name; removing the file is how this device
     * signals the action to the source.
     */
    public static final String OTGResponderActionFileName = "responder-action";
    public static final String OTGDeleteFolderCheckFileName = "special-delete-folder-check";
    public static final String OTGStartScanningActionFileName = "start-scan-action";
    public static final String OTGGetItemsActionFileName = "get-items-action";
    public static final String OTGStopScanningActionFileName = "stop-scan-action";
    public static final String OTGStopPartialScanningActionFileName = "stop-partialscan-action";
    public static final String OTGDeviceLinkedActionFileName = "device-linked-action";
    public static final String OTGStartTransferActionFileName = "start-transfer-action";
    public static final String OTGCancelTransferActionFileName = "cancel-transfer-action";
    public static final String OTGStopTransferActionFileName = "stop-transfer-action";
    public static final String OTGAppExitActionFileName = "app-exit-action";
    public static final String OTGGetSourceInfoActionFileName = "get-sourceinfo-action";
    public static final String OTGGetSourceDCActionFileName = "get-sourcedc-action";
    /**
     * Status file bases: the static OTG*Status methods write them on the source side, and
     * retrieveStatusData reads the newest copy on this side.
     */
    public static final String OTGResponderStatusFileName = "responder-status";
    public static final String OTGGetSourceInfoStatusFileName = "sourceinfo-status";
    public static final String OTGGetSourceDCStatusFileName = "sourcedc-status";
    public static final String OTGGetItemsStatusFileName = "getitems-status";
    public static final String OTGStandardItemsStatusFileName = "standard-items-status";
    public static final String OTGMediaItemsStatusFileName = "media-items-status";
    public static final String OTGContactsStatusStatusFileName = "contacts-status";
    public static final String OTGMessagesStatusStatusFileName = "messages-status";
    public static final String OTGCallsStatusStatusFileName = "calls-status";
    public static final String OTGAppShortcutsStatusFileName = "appshortcuts-status";
    public static final String OTGSettingsStatusStatusFileName = "settings-status";
    /**
     * Message what-codes for the backup service Messenger: MSG_START_BACKUP is sent from
     * onServiceConnected and CustomTask, and the reply codes are dispatched in
     * FromServiceHandler.handleMessage.
     */
    public static final int MSG_START_BACKUP = 1;
    public static final int MSG_STOP_BACKUP = 2;
    public static final int MSG_BACKUP_STATUS_REPLY = 3;
    public static final int MSG_BACKUP_EXIT_REPLY = 4;
    public static final int MSG_BACKUP_DEVICEID_REPLY = 5;
    public static final int MSG_BACKUP_PERCENTAGE_REPLY =  6;
    private static final String OTG_TAG = "MCTSDK-OTG-OTGManager";

    /**
     * Leaves mContext and mDb null; getInstance(Context, Log, DB) fills non-null values into an
     * instance that already exists.
     */
    private OTGManager(Context context) {
        super(context);
        addListener(this);
    }
    
    /**
     * currentSourceSideResponderFolder is static, so each construction clears any folder path left
     * by a previous instance; the log call passes a new Exception so the stack of the creating
     * caller is recorded.
     */
    private OTGManager(Context context, Log log, DB db) {
        super(context);
        mContext = context;
        mLog = log;
        mDb = db;
        currentSourceSideResponderFolder = null;
        addListener(this);
        if (mLog != null)
            mLog.d(OTG_TAG, "OTG: OTGManager: contruct()", new Exception());
    }
    
    /**
     * Returns null whenever no instance exists, even if the inherited static log is still set from
     * an earlier instance.
     */
    public static Log getMLog() {
        if (mInstance == null) {
            return null;
        }
        return mLog;
    }

    public static boolean doesInstanceExist() {
        if (mInstance == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the first device in UsbManager's device list that MtpClient.isMTPDevice accepts;
     * that list is a HashMap, so with several matching devices the choice follows hash order.
     */
    public static UsbDevice isOTGDevicePluggedIn(Context context) {
        UsbDevice usbDevice = null;

        UsbManager usbManager = (UsbManager) context.getSystemService(
                Context.USB_SERVICE);
        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList()
                .values().iterator();
        while (deviceIterator.hasNext()) {
             UsbDevice foundUsbDevice = deviceIterator.next();
             if ((foundUsbDevice != null)
                    && (true == MtpClient.isMTPDevice(foundUsbDevice))) {
                usbDevice = foundUsbDevice;
                break;
            }
        }
        if (usbDevice == null) {
            if (mLog != null)
            mLog.d(OTG_TAG, 
                    "(isOTGDevicePluggedIn) Cannot find any available OTG device.");
            return null;
        }

        if (mLog != null)
        mLog.d(OTG_TAG,
                "(isOTGDevicePluggedIn) Found the device");
        return usbDevice;
    }

    /**
     * Closes the MtpClient side and drops the singleton; a second call only logs. Of the static
     * flags only otgMediaRetrieved and isIosOtgTransferReady are cleared here, so call resetOTG as
     * well if the other scan and denial flags must start fresh.
     */
    public void done() {
        if (mInstance == null) {
            if (mLog != null)
                mLog.d(OTG_TAG, "OTG: The OTGManager was already done() !!", new Exception());
        } else {
            if (mLog != null)
                mLog.d(OTG_TAG, "OTG: The OTGManager is done() !!", new Exception());
            close();
            mInstance = null;
            theUsbDevice = null;
            theUsbMtpDevice = null;
            otgMediaRetrieved = false;
            isIosOtgTransferReady = false;
        }
    }

    /**
     * Creates the instance with no context, log or database when none exists; mContext and mDb
     * stay null until the three-argument overload supplies them.
     */
    public static OTGManager getInstance() {
        if (mInstance == null)
            mInstance = new OTGManager(null, null, null);
        return mInstance;
    }

    /**
     * On an existing instance only the non-null arguments replace stored values, so passing null
     * keeps the earlier context, log or database; a new log also passes its logcat setting to
     * Debug.setDebug.
     */
    public static OTGManager getInstance(Context context, Log log, DB db) {
        if (mInstance == null) {
            mInstance = new OTGManager(context, log, db);
        }
        else {
            if (context != null) {
                mInstance.mContext = context;
            }
            if (log != null) {
                mLog = log;
                Debug.setDebug(log.getLogToLogCat());
            }
            if (db != null) {
                mInstance.mDb = db;
            }
        }
        return mInstance;
    }

    /**
     * Adopts only the first MTP device while theUsbMtpDevice is null, so later devices are ignored
     * until deviceRemoved or resetOTG clears the handle; a null MTP handle is ignored too.
     */
    public void deviceAdded(final UsbDevice usbDevice,
            final MtpDevice usbMtpDevice) {
        if (theUsbMtpDevice == null) {
            if (usbMtpDevice != null) {
                theUsbMtpDevice = usbMtpDevice;
                theUsbDevice = usbDevice;
                if (mLog != null)
                    mLog.d(OTG_TAG,
                            "OTG: OTGManager OTG deviceAdded %s",
                            new Object[] { usbDevice.getDeviceName() });
                // Interrupting the previous ping thread ends its sleep in
                // findActiveResponderFolder or waitForSourceToStart, so two pollers do not run
                // against the new device.
                if (OTGPingThread != null) {
                    OTGPingThread.interrupt();
                    OTGPingThread = null;
                }
                // Runs off the callback thread because findActiveResponderFolder sleeps about a
                // second per check, up to eleven checks, and waitForSourceToStart can repeat it
                // twenty more times.
                OTGPingThread = new Thread(new Runnable() {
                    public void run() {
                        if (findActiveResponderFolder() == null) {
                            waitForSourceToStart();
                        }
                    }
                });
                OTGPingThread.start();
            }
        }
    }

    /**
     * lastExitCode becomes DEVICE_REMOVED for any removal; the device fields are cleared only when
     * the removed MTP handle is the same object as the one in use.
     */
    public void deviceRemoved(UsbDevice usbDevice,
            MtpDevice usbMtpDevice) {
        lastExitCode = STATUS_CODE_DEVICE_REMOVED;
        if (usbMtpDevice == theUsbMtpDevice) {
            if (mLog != null)
                mLog.d(OTG_TAG,
                        "OTG: OTGManager OTG deviceRemoved %s",
                        new Object[] { usbDevice.getDeviceName() });
            theUsbDevice = null;
            theUsbMtpDevice = null;
            otgMediaRetrieved = false;
            currentSourceSideResponderFolder = null;
        }
    }

    /**
     * A null device turns OTG mode off through isOTGModeActive; theUsbMtpDevice and the scan flags
     * are left as they are.
     */
    public void setOTGMode(UsbDevice usbDevice) {
        if (usbDevice == null) {
            if (mLog != null)
                mLog.d(OTG_TAG, "OTG: usbDevice setOTGMode TURNED OFF");
        } else if (mLog != null) {
            mLog.d(OTG_TAG, "OTG: usbDevice setOTGMode TURNED ON %s",
                    usbDevice.getDeviceName());
        }
        theUsbDevice = usbDevice;
    }

    public boolean isIosOTGTransferReady() {
        return isIosOtgTransferReady;
    }

    /**
     * A completed backup of an isiOSDevice source keeps this true even after the USB device is
     * gone, so the parsed data stays usable.
     */
    public boolean isOTGModeActive() {
        if(isIosOTGTransferReady()){
            return true;
        }
        boolean isActive = theUsbDevice == null ? false : true;
        return isActive;
    }

    /**
     * Same rule as isOTGModeActive, except that a plain MTP device counts only when isiOSDevice
     * accepts it.
     */
    public boolean isIosOTGModeActive() {
        if(isIosOTGTransferReady()){
            return true;
        }
        boolean isActive = ((theUsbDevice == null) || (!isiOSDevice(theUsbDevice))) ? false : true;
        return isActive;
    }
    
    /**
     * Returns null both when the mode is off and, if a backup is ready, when theUsbDevice has
     * already been cleared.
     */
    public UsbDevice getOTGModeDevice() {
        if (false == isOTGModeActive()) {
            return null;
        }
        return theUsbDevice;
    }
    
    public String getDeviceName() {
        if (theUsbDevice == null) {
            return null;
        }
        return theUsbDevice.getDeviceName();
    }
    
    /**
     * Keeps theUsbDevice, so isOTGModeActive can still be true afterwards; clearing
     * theUsbMtpDevice lets the next deviceAdded adopt a device again.
     */
    public void resetOTG() {
        isIosOtgTransferReady = false;
        theUsbMtpDevice = null;
        otgMediaRetrieved = false;
        foundOTGMedia = false;
        bMediaEncrypted = false;
        isScanningOTGMedia = false;
        isScanningOTGStandard = false;
        sourceMessagesDenied = false;
        sourceContactsDenied = false;
        wasTrustRequested = false;
    }
    
    /**
     * Appends "name:count:flag;" entries for photos, videos, music and documents to str, where the
     * flag is "1" while the media scan runs. For example, with str "contacts.sync:1:1;", three
     * photos and the scan running, the result is "contacts.sync:1:1;photos.sync:3:1;". The string
     * is broadcast together with a percentage.
     */
    private void broadcastPartialInventory(String str, int progress) {
        String inventoryProgress = null;
        if (true == isScanningOTGMedia) {
            inventoryProgress = "1";
        } else {
            inventoryProgress = "0";
        }
        // In OTG mode only non-empty categories are appended; otherwise all four are appended with
        // their counts, zeros included.
        if (isOTGModeActive()) {
            if (m_listPhotoObjects.size() > 0) {
                str += "photos.sync" + ":";
                str += m_listPhotoObjects.size() + ":";
                str += inventoryProgress + ";";
            }
            if (m_listVideoObjects.size() > 0) {
                str += "videos.sync" + ":";
                str += m_listVideoObjects.size() + ":";
                str += inventoryProgress + ";";
            }
            if (m_listMusicObjects.size() > 0) {
                str += "music.sync" + ":";
                str += m_listMusicObjects.size() + ":";
                str += inventoryProgress + ";";
            }
            if (m_listDocumentObjects.size() > 0) {
                str += "document.sync" + ":";
                str += m_listDocumentObjects.size() + ":";
                str += inventoryProgress + ";";
            }
        } else {
            str += "photos.sync" + ":";
            str += m_listPhotoObjects.size() + ":";
            str += inventoryProgress + ";";
            str += "videos.sync" + ":";
            str += m_listVideoObjects.size() + ":";
            str += inventoryProgress + ";";
            str += "music.sync" + ":";
            str += m_listMusicObjects.size() + ":";
            str += inventoryProgress + ";";
            str += "document.sync" + ":";
            str += m_listDocumentObjects.size() + ":";
            str += inventoryProgress + ";";
        }
        Bundle contentProgressBundle = new Bundle();
        // str can still be null here only when the caller passed null and no category was appended
        // in the OTG branch.
        if (str == null) {
            str = "";
        }
        contentProgressBundle
                .putSerializable(
                        "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS.EXTRA",
                        str);

        contentProgressBundle
                .putInt(
                        "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA",
                        progress);

        // The same text is sent under the serializable progress key and under "partial-inventory",
        // so receivers can read either one.
        contentProgressBundle.putString("partial-inventory", str);
        Intent contentProgressIntent = new Intent(
                "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
        contentProgressIntent.putExtras(contentProgressBundle);
        MCTBroadcastManager.getInstance(mContext)
                    .sendBroadcast(contentProgressIntent);
    }

    public boolean isSourceMessagesDenied() {
        return sourceMessagesDenied;
    }
    
    public boolean isSourceContactsDenied() {
        return sourceContactsDenied;
    }
    
    public boolean isSourceCallLogsDenied() {
        return sourceCallLogsDenied;
    }
    
    /**
     * Uses THREAD_POOL_EXECUTOR so this task runs alongside OtgScanTask instead of queueing behind
     * it on AsyncTask's default serial executor; returns false only when there is no MTP handle.
     */
    private boolean doOtgStandardItemScanStart(Context context) {
        if (theUsbMtpDevice != null) {
            if (mLog != null)
            mLog.i(OTG_TAG, "OTG STANDARD SCAN REQUEST for device %s",
                    new Object[] { theUsbMtpDevice.getDeviceName() });
            new OtgStandardItemScanTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MtpDevice[]{theUsbMtpDevice});
        } else {
            if (mLog != null)
            mLog.i(OTG_TAG, "OTG STANDARD SCAN REQUEST BUT NO DEVICE!");
            return false;
        }
        return true;
    }
    
    /**
     * Starts the recursive media walk on the thread pool; the result arrives later in
     * onMediaScanDone, and false means no task was started because no MTP handle exists.
     */
    private boolean doOtgScanStart(Context context) {
        if (theUsbMtpDevice != null) {
            if (mLog != null)
            mLog.i(OTG_TAG, "OTG SCAN REQUEST for device %s",
                    new Object[] { theUsbMtpDevice.getDeviceName() });
            new OtgScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MtpDevice[]{theUsbMtpDevice});
        } else {
            if (mLog != null)
                mLog.i(OTG_TAG, "OTG SCAN REQUEST BUT NO DEVICE!");
            return false;
        }
        return true;
    }
    
    /**
     * Lists the non-folder objects directly under theResponderHandleId whose names contain Path
     * and deletes each one, logging the result of each deletion; returns false only when no USB
     * device is set, so failed deletions still return true.
     */
    private boolean deleteStatusData(String Path) {
        if (mLog != null)
        mLog.i(OTG_TAG, 
                "OTG-TARGET: DELETING STATUS FILE (searching): %s",
                new Object[] { Path });
        List<MtpObjectInfo> responderFileList = retrieveMtpFolderObjects(theResponderStorageId, theResponderHandleId, false, Path);
        if (responderFileList == null) {
            return false;
        }
        for (MtpObjectInfo fileObject : responderFileList) {
            if (mLog != null)
            mLog.i(OTG_TAG, "OTG-TARGET: DELETING STATUS FILE: %s",
                    new Object[] { fileObject.getName() });
            boolean result = deleteObject(getDeviceName(),
                    fileObject.getObjectHandle());
            if (mLog != null)
            mLog.i(OTG_TAG, 
                    "OTG-TARGET: DELETING STATUS FILE: %s, result=%b",
                    new Object[] { fileObject.getName(), result });
        }
        return true;
    }

    /**
     * Does a single listing without retries, unlike retrieveMtpObjects, and matches names exactly
     * through the list-based overload.
     */
    private MtpObjectInfo findMtpObjectByName(int parentId, String Path) {
        if (theUsbDevice == null) {
            return null;
        } else {
            // Object listings take -1 for the storage root, so a parent id of 0 is translated
            // before the call.
            int parentHandle = parentId == 0 ? -1
                    : parentId;
            List<MtpObjectInfo> objectList = getObjectList(getDeviceName(),
                    theResponderStorageId, parentHandle);
            if (objectList != null) {
                return findMtpObjectByName(Path, objectList);
            }
            return null;
        }
    }
    
    /**
     * Exact, case-sensitive comparison; the first matching object in listing order wins, and a
     * null list yields null.
     */
    private MtpObjectInfo findMtpObjectByName(String Path,
            List<MtpObjectInfo> responderList) {
        if (responderList != null) {
            for (MtpObjectInfo responderObject : responderList) {
                String name = responderObject.getName();
                if (true == name.contentEquals(Path)) {
                    return responderObject;
                }
            }
        }
        return null;
    }

    /**
     * Among names containing Path, removes "Path-" and the extension, parses the rest as a long
     * and keeps the largest. For example "calls-status-95.syn" and "calls-status-120.syn" give 95
     * and 120, so the second file is returned. A remainder that is not a number makes
     * Long.parseLong throw NumberFormatException, and a largest value of 0 or less returns null.
     */
    private MtpObjectInfo findLargestMtpObjectByName(String Path,
            List<MtpObjectInfo> responderList) {
        long biggestValSeen = -1;
        MtpObjectInfo biggestValObject = null;
        if (responderList != null) {
            for (MtpObjectInfo responderObject : responderList) {
                String name = responderObject.getName();
                if (true == name.contains(Path)) {
                    String valStr = "";
                    valStr = name.replace(Path + "-", "");
                    valStr = valStr.replace(OTGFileNameExtension, "");
                    long val = Long.parseLong(valStr);
                    if (val > biggestValSeen) {
                        biggestValSeen = val;
                        biggestValObject = responderObject;
                    }
                }
            }
            if (biggestValSeen > 0) {
                return biggestValObject;
            }
        }
        return null;
    }

    /**
     * Lists the confirmed active folder with retries and returns the newest copy of the named
     * status file, or null when the folder listing is empty or the file is missing.
     */
    private String retrieveStatusData(String Path) {
        if (mLog != null)
        mLog.i(OTG_TAG, "otg_populate  retrieveStatusData %s",
                new Object[] { Path });
        List<MtpObjectInfo> responderFileList = retrieveMtpObjects(
                theResponderStorageId, currentActiveResponderHandleId);
        if ((responderFileList != null) && (responderFileList.size() != 0)) {
            return retrieveStatusData(Path, responderFileList);
        } else {
            if (mLog != null)
            mLog.i(OTG_TAG,
                    "otg_populate  retrieveStatusData NO RESPONDER LIST");
            return null;
        }
    }
    
    /**
     * Lets callers reuse one folder listing for several status files in the same pass instead of
     * listing the folder for each read.
     */
    private String retrieveStatusData(String Path, List<MtpObjectInfo> responderList) {
        if (responderList != null) {
            MtpObjectInfo object = findLargestMtpObjectByName(Path,
                    responderList);
            if (object != null) {
                return retrieveStatusData(object);
            } else {
                if (mLog != null)
                mLog.i(OTG_TAG,
                        "retrieveStatusData : mtpObjectInfo is NULL");
            }
        } else {
            if (mLog != null)
            mLog.i(OTG_TAG,
                    "retrieveStatusData : responderFileList is NULL");
        }
        return null;
    }
    
    /**
     * Reads the whole object using its reported compressed size; a null result is retried ten more
     * times 100 ms apart, about one second in all, and the bytes are decoded with the platform
     * default charset.
     */
    private String retrieveStatusData(MtpObjectInfo object) {

        if (mLog != null) mLog.i(OTG_TAG,
                "otg_populate  retrieveStatusData name: %s, handle=%d, size=%d",
                new Object[] { object.getName(), object.getObjectHandle(),
                        object.getCompressedSize() });

        if (object != null) {
            int retries = 0;
            byte[] data = getObject(getDeviceName(),
                    object.getObjectHandle(), object.getCompressedSize());
            while ((data == null) && (++retries <= 10)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                data = getObject(getDeviceName(),
                        object.getObjectHandle(), object.getCompressedSize());
            }
            if (data != null) {
                String str = new String(data);
                if (mLog != null)
                    mLog.i(OTG_TAG,
                            "otg_populate  retrieveStatusData DATA: %s", str);
                return str;
            }
        }
        return null;
    }

    /**
     * Flags an action as running and deletes the action's files on the thread pool; returns false
     * without doing anything when no MTP handle is open.
     */
    private boolean doOtgActionStart(String Path) {
        
        if (theUsbMtpDevice != null) {
            isRunningAction = true;
            if (mLog != null)
                mLog.e(OTG_TAG, "OTG-TARGET: ACTION START: " + Path);
            new OtgActionStartTask()
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{Path});
        } else {
            return false;
        }
        return true;
    }

    public int getLastErrorCode() {
        return lastExitCode;
    }

    public boolean wasTrustRequested() {
        return wasTrustRequested;
    }

    /**
     * Starts an inventory and returns at once; callers poll isOTGMediaRetrieved or block in
     * waitForOTGMediaRetrieved. The device check for the backup route comes first because
     * isOTGModeActive is also true for such devices, which would otherwise be scanned over MTP.
     * Both routes clear the database and the three denied flags before starting.
     */
    public void getOTGMedia(boolean scanForApplicationShortcuts) {
        scanApplicationShortcuts = scanForApplicationShortcuts;
        otgMediaRetrieved = false;
        if (true == isIosOTGModeActive()) {
            if (theUsbDevice == null) {
                return;
            }
            mDb.clear();
            sourceMessagesDenied = false;
            sourceContactsDenied = false;
            sourceCallLogsDenied = false;
            isScanningOTGMedia = true;
            // The backup lands in "ios-otg-backup/" under external storage, the folder that
            // checkIosOtgBackupFolders tests and removeIosOtgBackupFolders deletes.
            String sourcePath = Environment.getExternalStorageDirectory()
                    .toString() + "/";
            sourcePath += OTGiOSBackupFolderName;
            sourcePath += "/";
            doIosOtgBackupInternal(sourcePath);
        } else if (true == isOTGModeActive()) {
            if (theUsbMtpDevice == null) {
                theUsbMtpDevice = openMTPDeviceFromUSB(theUsbDevice);
            }
            if (theUsbMtpDevice == null) {
                return;
            }
            mDb.clear();
            sourceMessagesDenied = false;
            sourceContactsDenied = false;
            sourceCallLogsDenied = false;
            isScanningOTGMedia = true;
            isScanningOTGStandard = true;
            // Deleting the device-linked action file tells the source that pairing has begun,
            // before the two scans start polling its storage.
            signalSourcePairingStarted();
            doOtgScanStart(mContext);
            doOtgStandardItemScanStart(mContext);
        }
    }

    /**
     * Each signal method deletes the responder folder's files for one action name through
     * doOtgActionStart and returns without waiting for the deletion.
     */
    public void signalPartialScanningEnded() {
        doOtgActionStart(OTGStopPartialScanningActionFileName);
    }

    public void signalSourcePairingStarted() {
        doOtgActionStart(OTGDeviceLinkedActionFileName);
    }

    public void signalTransferStarted() {
        doOtgActionStart(OTGStartTransferActionFileName);
    }

    public void signalTransferEnded() {
        doOtgActionStart(OTGStopTransferActionFileName);
    }

    public void signalTransferCancelled() {
        doOtgActionStart(OTGCancelTransferActionFileName);
    }

    public void signalAppExit() {
        doOtgActionStart(OTGAppExitActionFileName);
    }

    public boolean isOTGMediaRetrieved() {
        return otgMediaRetrieved;
    }

    /**
     * Polls once per second until both scan flags drop, then returns otgMediaRetrieved. The media
     * flag is cleared in onPostExecute on the main thread, so calling this on the main thread
     * would never return.
     */
    public boolean waitForOTGMediaRetrieved() {
        while ((true == isScanningOTGMedia) || (true == isScanningOTGStandard)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return otgMediaRetrieved;
    }
    
    /**
     * Copies one source object, found by its MTP handle, into a local file through
     * MtpClient.importFile on the current device.
     */
    public boolean transferOTGMediaItem(int objectHandleId, String targetFilePath) {
        return importFile(getDeviceName(), objectHandleId, targetFilePath);
    }
    
    /**
     * Tries the listing up to eleven times, once plus ten retries 100 ms apart; when every try
     * fails it returns an empty list, and it returns null only when no USB device is set.
     */
    private List<MtpObjectInfo> retrieveMtpObjects(int storageId, int parentHandle) {
        if (theUsbDevice == null) {
            return null;
        } else {
            if (parentHandle == 0) {
                parentHandle = -1;
            }
            List<MtpObjectInfo> responderList = new ArrayList<MtpObjectInfo>();
            List<MtpObjectInfo> objectList = null;
            int retries = 0;
            // The loop's update expression repeats the listing; continue after the sleep triggers
            // another attempt, and break leaves objectList null.
            for (objectList = getObjectList(getDeviceName(), storageId,
                    parentHandle); objectList == null; objectList = getObjectList(
                    getDeviceName(), storageId, parentHandle)) {
                if (++retries <= 10) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            // Copies into a new list so callers receive a separate list object.
            if (objectList != null) {
                for (MtpObjectInfo object : objectList) {
                    responderList.add(object);
                }
            }
            return responderList;
        }
    }
    
    /**
     * With anyName true, keeps only folders, meaning objects whose format or association type
     * marks them as one; with false, keeps only objects where neither marks a folder. A non-empty
     * Path further requires the name to contain it as a substring, and a null result means no USB
     * device.
     */
    private List<MtpObjectInfo> retrieveMtpFolderObjects(int storageId, int parentHandle, boolean anyName, String Path) {
        if (theUsbDevice == null) {
            return null;
        } else {
            if (parentHandle == 0) {
                parentHandle = -1;
            }
            List<MtpObjectInfo> responderList = new ArrayList<MtpObjectInfo>();
            List<MtpObjectInfo> objectList = null;
            int retries = 0;
            for (objectList = getObjectList(getDeviceName(), storageId,
                    parentHandle); objectList == null; objectList = getObjectList(
                    getDeviceName(), storageId, parentHandle)) {
                if (++retries <= 10) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            if (objectList != null) {
                for (MtpObjectInfo object : objectList) {
                    int format = object.getFormat();
                    int association = object.getAssociationType();
                    // Null or empty Path disables name filtering, so every object of the chosen
                    // kind is kept.
                    if (anyName) {
                        if ((format == MtpConstants.FORMAT_ASSOCIATION)
                                || (association == MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER)) {
                            String name = object.getName();
                            if ((Path != null) && (Path.length() != 0)
                                    && (!name.contains(Path))) {
                                continue;
                            }
                            responderList.add(object);
                        }
                    } else if ((format != MtpConstants.FORMAT_ASSOCIATION)
                            && (association != MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER)) {
                        String name = object.getName();
                        if ((Path != null) && (Path.length() != 0)
                                && (!name.contains(Path))) {
                            continue;
                        }
                        responderList.add(object);
                    }
                }
            }
            return responderList;
        }
    }
    
    /**
     * Walks a storage depth first from parentHandle, sorting each file into a category list and
     * recursing into folders with parentDirName extended by "name/". It retries the listing like
     * retrieveMtpObjects, but gives up silently when every try fails.
     */
    private void scanMtpObjects(int storageId, int parentHandle, String parentDirName) {
        if (theUsbDevice == null) {
            return;
        } else {
            // the listing uses -1 for the root, while objects there still report parent 0
            int listHandle = parentHandle;
            if (listHandle == 0) {
                listHandle = -1;
            }
            List<MtpObjectInfo> objectList = null;
            int retries = 0;
            for (objectList = getObjectList(getDeviceName(), storageId,
                    listHandle); objectList == null; objectList = getObjectList(
                    getDeviceName(), storageId, listHandle)) {
                if (++retries <= 10) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            if (objectList != null) {
                // nTotalNum counts every listed object, including those whose parent does not
                // match, while the progress broadcast fires only for matching objects where the
                // count is a multiple of 10.
                int nTotalItems = objectList.size();
                long nTotalNum = 0;
                for (MtpObjectInfo object : objectList) {
                    nTotalNum++;
                    int association = object.getAssociationType();
                    int protectionStatus = object.getProtectionStatus();
                    int format = object.getFormat();
                    int parent = object.getParent();
                    String name = object.getName();
                    String arrOfEventCode = object.getKeywords();
                    int objectHandleId = object.getObjectHandle();
                    int nStorageId = object.getStorageId();
                    long size = 0;
                    // The size is only logged. On Android N and later the long compressed size is
                    // used; earlier versions clamp a negative int size (beyond 2 GiB) or an
                    // IllegalStateException to Integer.MAX_VALUE.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        size = object.getCompressedSizeLong();
                    } else {
                    int ncompressedSize = 0;
                        try {
                            ncompressedSize = object.getCompressedSize();
                    if (ncompressedSize < 0) {
                        ncompressedSize = Integer.MAX_VALUE;
                    }
                        } catch (IllegalStateException e) {
                            if (mLog != null) mLog.e(OTG_TAG, "deserialize()", e);
                            ncompressedSize = Integer.MAX_VALUE;
                        }
                        size = ncompressedSize;
                    }
                    // Only direct children of parentHandle are handled, and at the root that means
                    // objects reporting parent 0.
                    if (parent == parentHandle) {
                        if ((format != MtpConstants.FORMAT_ASSOCIATION)
                                && (association != MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER)) {
                            String sizeMsg = "";
                            String fullyQualifiedName = parentDirName + name;
                            // Test order decides the category: photo format, music extension,
                            // video format, music format, document format, document extension,
                            // then other. A name ending in ".m4a" is filed as music even when its
                            // format is a video code, and a format code listed for photo, music
                            // and video is filed as photo.
                            if (true == isPhotoFormat(format)) {
                                addObjectToList(
                                        "photos.sync", 0,
                                        parentDirName, object,
                                        m_listPhotoObjects,
                                        m_listPhotoNonObjects);
                                sizeMsg = "IMAGE";
                            } else if (true == isMusicExtension(name)) {
                                addObjectToList(
                                        "music.sync", 0,
                                        parentDirName, object, m_listMusicObjects,
                                        m_listMusicNonObjects);
                                sizeMsg = "AUDIO EXT";
                            } else if (true == isVideoFormat(format)) {
                                addObjectToList(
                                        "videos.sync", 0,
                                        parentDirName, object,
                                        m_listVideoObjects, m_listVideoNonObjects);
                                sizeMsg = "VIDEO";
                            } else if (true == isMusicFormat(format)) {
                                addObjectToList(
                                        "music.sync", 0,
                                        parentDirName, object, m_listMusicObjects,
                                        m_listMusicNonObjects);
                                sizeMsg = "AUDIO";
                            } else if (true == isDocumentFormat(format)) {
                                addObjectToList(
                                        "document.sync", 0,
                                        parentDirName, object,
                                        m_listDocumentObjects,
                                        m_listDocumentNonObjects);
                                sizeMsg = "DOCUMENT";
                            } else if (true == isDocumentExtension(name)) {
                                addObjectToList(
                                        "document.sync", 0,
                                        parentDirName, object,
                                        m_listDocumentObjects,
                                        m_listDocumentNonObjects);
                                sizeMsg = "DOCUMENT EXT";
                            } else {
                                addObjectToList(
                                        "other.other", 0,
                                        parentDirName, object, m_listOtherObjects,
                                        m_listOtherNonObjects);
                                sizeMsg = "OTHER";
                            }
                            if (mLog != null)
                            mLog.i(OTG_TAG, "%s name=%s size=%d",
                                    new Object[] { sizeMsg, fullyQualifiedName,
                                            size });
                        } else {
                            // Folders whose name contains "SncrOtg", which covers every responder
                            // folder, are not scanned, so the exchange files never show up as
                            // media.
                            if ((true != name.contains(OTGResponderFolderName))
                                    && (true != name.contains("SncrOtg"))) {
                                String newDir = parentDirName + name + "/";
                                if (mLog != null)
                                mLog.i(OTG_TAG, "SCAN A CHILD FOLDER %s", newDir);
                                scanMtpObjects(storageId, objectHandleId, newDir);
                            }
                        }
                        // Rebroadcasts the standard counts plus current media counts at a fixed 50
                        // percent, so receivers see the lists grow during the walk.
                        if (nTotalItems > 0) {
                            if ((nTotalNum % 10) == 0) {
                                broadcastPartialInventory(
                                        lastStandardsStatusStr, 50);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Wraps the object with its folder path, category name and count. Read-only-data objects go to
     * listNonObjects and everything else to listObjects and sets foundOTGMedia; standard-scan
     * entries set that shared flag too, and the media scan's result reads it.
     */
    private void addObjectToList(String name, int count, String path,
            MtpObjectInfo object, List<OTGMtpObjectInfo> listObjects, List<OTGMtpObjectInfo> listNonObjects) {
        OTGMtpObjectInfo n = new OTGMtpObjectInfo(object, path, name, count);
        if ((object != null)
                && (object.getProtectionStatus() == MtpConstants.PROTECTION_STATUS_READ_ONLY_DATA)) {
            listNonObjects.add(n);
        } else {
            listObjects.add(n);
            foundOTGMedia = true;
        }
    }

    public boolean isDocumentExtension(String fileName) {
        // The extension is taken from the lower-cased name, so "Report.PDF" gives "pdf" and
        // matches; a name without a dot gives an empty extension, which matches nothing.
        String extension = FilenameUtils.getExtension(fileName.toLowerCase());
        String[] arrayOfString = new String[] { "pdf", "xls", "xlsx", "doc",
                "docx", "wps", "wpd", "odt", "ppt", "pptx", "pps", "txt", "ai",
                "log", "dot", "epub", "rtf", "docm", "dotx", "wpt", "et", "odg",
                "jnt", "dps", "dat", "swf", "odp", "ods", "xlt", "ett", "ott",
                "msg", "wrd", "xlsm", "html", "xps", "xml", "tr", "tif", "kf8" };
        return Arrays.asList(arrayOfString).contains(extension);
    }

    /**
     * Checked before the format codes in scanMtpObjects, so these three extensions are filed as
     * music whatever format the source reports.
     */
    public boolean isMusicExtension(String fileName) {
        String extension = FilenameUtils.getExtension(fileName.toLowerCase());
        String[] arrayOfString = new String[] { "wma", "m4a", "aiff" };
        return Arrays.asList(arrayOfString).contains(extension);
    }
    
    public static String getSourceSideResponderFolder() {
        return currentSourceSideResponderFolder;
    }
    
    /**
     * Builds folder + fileName + "-" + current milliseconds + ".syn", trying twice with a fresh
     * timestamp when the first name already exists. For example, a folder
     * "/x/SncrOtgResponderMTP-5/" and the name "calls-status" give
     * "/x/SncrOtgResponderMTP-5/calls-status-<millis>.syn". Returns null when no folder is set or
     * both names exist.
     */
    public static String getUniqueFile(String fileName) {
        if (currentSourceSideResponderFolder != null) {
            int i = 0;
            while (i < 2) {
                String sessionStr = "" + System.currentTimeMillis();
                String filePath = "" + currentSourceSideResponderFolder;
                filePath += fileName;
                filePath += "-";
                filePath += sessionStr;
                filePath += OTGFileNameExtension;
                File statusFile = new File(filePath);
                if (!statusFile.exists()) {
                    return filePath;
                }
                i++;
            }
        }
        return null;
    }
    
    /**
     * Calls mInstance directly, so getInstance must have created the instance before this runs.
     */
    public static void SetSourceModeStarted() {
        mInstance.sourceModeStarted();
        return;
    }
    
    /**
     * Prepares this device as a source: deletes every earlier responder folder, then creates
     * "SncrOtgResponderMTP-<millis>/" under external storage and records its absolute path with a
     * trailing "/". A second timestamp is tried if the first folder already exists, and null is
     * returned if both exist.
     */
    public static String setSourceSideResponderFolder() {
        File dir = null;
        if (mLog != null)
        mLog.d(OTG_TAG, "setSourceSideResponderFolder()");
        currentSourceSideResponderFolder = null;
        if (currentSourceSideResponderFolder == null) {
            // Removing the old folders first leaves one responder folder, so the other side's
            // largest-suffix search finds this session.
            removeSourceResponderFolders();
            for (int i = 0; i < 2; i++) {
                String sessionSyffix = "" + System.currentTimeMillis();
                String sessionFolder = "" + "/";
                sessionFolder += OTGResponderFolderName;
                sessionFolder += "-" + sessionSyffix;
                sessionFolder += "/";
                dir = new File(Environment.getExternalStorageDirectory()
                        .toString(), sessionFolder);
                if (!dir.exists()) {
                    dir.mkdirs();
                    currentSourceSideResponderFolder = Environment
                            .getExternalStorageDirectory().toString();
                    currentSourceSideResponderFolder += sessionFolder;
                    if (mLog != null)
                    mLog.d(OTG_TAG,
                            "setSourceSideResponderFolder(): %s",
                            new Object[] { currentSourceSideResponderFolder });
                    return currentSourceSideResponderFolder;
                }
            }
        }
        return currentSourceSideResponderFolder;
    }

    /**
     * Deletes children before their directory, since File.delete fails on a non-empty directory;
     * it also runs on plain files, where listFiles returns null. An entry that survives is retried
     * up to five more times one second apart, so one stubborn entry can add about five seconds.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        try {
            dir.delete();
        } catch (Exception localException1) {
        }
        // Failures are not reported; after the last retry the entry may still exist.
        if (dir.exists()) {
            for (int i = 0; i < 5; i++) {
                dir.delete();
                if (!dir.exists()) {
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Matches by name prefix at the external storage root, so files as well as folders whose names
     * start with the responder folder name are deleted.
     */
    public static void removeSourceResponderFolders() {
        File[] responderFolders = new File(
                Environment.getExternalStorageDirectory().toString())
                .listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith(OTGManager.OTGResponderFolderName);
                    }
                });
        if (responderFolders != null) {
            for (File responderFolder : responderFolders) {
                if (mLog != null)
                    mLog.d(OTG_TAG,
                            "removeSourceResponderFolders() : %s",
                            new Object[] { responderFolder.getName() });
                deleteDir(responderFolder);
            }
        }
    }
    
    /**
     * Finds the responder folder with the largest numeric suffix, deletes its existing
     * responder-action files, then checks once per second for a responder-action file with a name
     * not seen before. The first such file proves a live responder and sets the currentActive*
     * fields. It gives up with null after eleven checks, about eleven seconds, or on interrupt.
     */
    public String findActiveResponderFolder() {
        int found = 0;
        MtpObjectInfo foundObject = null;
        if (!isOTGModeActive()) {
            return null;
        }
        if (theUsbMtpDevice == null) {
            theUsbMtpDevice = openMTPDeviceFromUSB(theUsbDevice);
        }
        if (theUsbMtpDevice == null) {
            return null;
        }
        if (mLog != null) {
            mLog.d(OTG_TAG, "OTG: findActiveResponderFolder() : device=%s",
                    new Object[] { theUsbMtpDevice.getDeviceName() });
        }
        // A null storage list, such as when no device name is available, ends the search before
        // any field changes.
        List<MtpStorageInfo> storages = getStorageList(getDeviceName());
        if (storages == null) {
            return null;
        }
        // Sentinel for "no folder found" tested after the storage loop; a valid handle is
        // positive.
        theResponderHandleId = -1;
        for (MtpStorageInfo storage : storages) {
            theResponderStorageId = storage.getStorageId();
            // Lists only top-level folders whose names contain the responder folder name, on each
            // storage in turn.
            List<MtpObjectInfo> topLevelFiles = retrieveMtpFolderObjects(theResponderStorageId, 0, true, OTGResponderFolderName);
            if (topLevelFiles == null) {
                return null;
            }
            long biggestValSeen = -1;
            for (MtpObjectInfo object : topLevelFiles) {
                String name = object.getName();
                // Removing the prefix leaves the session suffix. For example, folders ending
                // "-500" and "-900" give 500 and 900, so the second is chosen. Names whose
                // remainder is not all digits are skipped.
                name = name.replace(OTGResponderFolderName + "-", "");
                if ((name == null) || (name.length() == 0))
                    continue;
                if (name.matches("[0-9]+") == true) {
                    long val = Long.parseLong(name);
                    if (val > biggestValSeen) {
                        biggestValSeen = val;
                        foundObject = object;
                        theResponderHandleId = object.getObjectHandle();
                    }
                }
            }
            // The search stops at the first storage that has a numbered responder folder, which
            // fixes theResponderStorageId for later reads.
            if (theResponderHandleId > 0) {
                break;
            }
        }
        if (theResponderHandleId == -1) {
            return null;
        } else {
            if (mLog != null)
            mLog.d(OTG_TAG,
                    "findActiveResponderFolder() : SEARCH : OTGResponderActionFileName=%s",
                    new Object[] { OTGResponderActionFileName });
            // A null list here means the USB device disappeared; an empty list just means no
            // action file existed yet.
            List<MtpObjectInfo> oldResponderFileList = retrieveMtpFolderObjects(theResponderStorageId, theResponderHandleId, false, OTGResponderActionFileName);
            if (oldResponderFileList == null) {
                if (mLog != null)
                mLog.d(OTG_TAG, 
                        "OTG: findActiveResponderFolder() : SEARCH : NOT FOUND");
                return null;
            }
            // Deleting the existing files, and keeping their names, means any responder-action
            // file that appears later must have been written by a responder that is running now.
            for (MtpObjectInfo fileObject : oldResponderFileList) {
                if (mLog != null)
                mLog.d(OTG_TAG,
                        "findActiveResponderFolder() : FOUND (deleting) OTGResponderActionFileName=%s",
                        new Object[] { fileObject.getName() });
                deleteObject(getDeviceName(),
                        fileObject.getObjectHandle());
            }
            // Polls once per second; each round compares the new listing with the deleted names.
            int attemptCount = 0;
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before giving up, so the calling thread also
                    // sees it; waitForSourceToStart then fails on its own sleep and returns false
                    // at once.
                    Thread.currentThread().interrupt();
                    break;
                }
                if (mLog != null)
                mLog.d(OTG_TAG,
                        "findActiveResponderFolder() : CHECK : OTGResponderActionFileName=%s",
                        new Object[] { OTGResponderActionFileName });
                List<MtpObjectInfo> newResponderFileList = retrieveMtpFolderObjects(theResponderStorageId, theResponderHandleId, false, OTGResponderActionFileName);
                
                if (newResponderFileList == null) {
                    if (mLog != null)
                    mLog.d(OTG_TAG,
                            "OTG: findActiveResponderFolder() : CHECK : NOT FOUND");
                    return null;
                }
                // Names are compared case-insensitively; a file whose name matches a deleted one
                // counts as old even if it was written again.
                for (MtpObjectInfo newObject : newResponderFileList) {
                    boolean isOld = false;
                    for (MtpObjectInfo oldObject : oldResponderFileList) {
                        if (oldObject.getName().equalsIgnoreCase(
                                newObject.getName())) {
                            if (mLog != null)
                            mLog.d(OTG_TAG,
                                    "findActiveResponderFolder() : CHECK : OLD=%s",
                                    new Object[] { newObject.getName() });
                            isOld = true;
                            break;
                        }
                    }
                    if (isOld == false) {
                        if (mLog != null)
                        mLog.d(OTG_TAG,
                                "findActiveResponderFolder() : CHECK : NEW=%s",
                                new Object[] { newObject.getName() });
                        found = 1;
                        currentActiveResponderObject = foundObject;
                        currentActiveResponderHandleId = currentActiveResponderObject
                                .getObjectHandle();
                        currentActiveResponderFolder = currentActiveResponderObject
                                .getName();
                        currentActiveResponderPath = "/"
                                + currentActiveResponderObject.getName() + "/";
                        if (mLog != null)
                        mLog.d(OTG_TAG,
                                "OTG: findActiveResponderFolder() : ACTIVE : %s",
                                new Object[] { currentActiveResponderFolder });
                        return currentActiveResponderFolder;
                    }
                }

                attemptCount++;
                if (mLog != null)
                mLog.d(OTG_TAG,
                        "findActiveResponderFolder() : ATTEMPT : %d",
                        new Object[] { Integer.valueOf(attemptCount) });
                // attemptCount reaches 11 on the eleventh failed check, which ends the wait.
                if (attemptCount > 10) {
                    if (mLog != null)
                        mLog.d(OTG_TAG,
                                "findActiveResponderFolder() : ATTEMPTS DONE");
                    break;
                }
            }

            if (found == 0) {
                if (mLog != null)
                mLog.d(OTG_TAG,
                        "OTG: findActiveResponderFolder() : ATTEMPTS : NOT FOUND");
                return null;
            }
        }
        return null;
    }

    public String getActiveResponderFolder() {
        return currentActiveResponderFolder;
    }
    
    /**
     * Calls findActiveResponderFolder up to 21 times with a one-second pause between calls; since
     * each call can itself wait about eleven seconds, this can block for several minutes. It
     * returns true once a folder is confirmed and false on timeout or interrupt.
     */
    public boolean waitForSourceToStart() {
        int nAttempts = 0;
        String responderFolder = null;
        for (responderFolder = findActiveResponderFolder(); responderFolder == null; responderFolder = findActiveResponderFolder()) {
            nAttempts++;
            if (nAttempts > 20) {
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Copies a file into this device's responder folder under toName, creating the folder if
     * needed, and does nothing when no folder is set. An IOException from the copy is caught and
     * printed here rather than passed to the caller.
     */
    public static void OTGMakeFileAvailable(File fromFile, String toName) throws IOException {
        try {
            String destFolder = getSourceSideResponderFolder();
            if (destFolder != null) {
                File folder = new File(destFolder);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                copyFile(fromFile, new File(destFolder + toName));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies through a 1 KiB buffer and overwrites any existing destination file.
     */
    private static void copyFile(File sourceFile, File destinationFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destinationFile);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Each call writes the buffer to a new uniquely named file on its own thread, so earlier
     * copies remain and the reader picks the largest timestamp. The class lock covers only thread
     * creation and start, not the write.
     */
    private static synchronized void OTGUpdateStatusFile(final String fileName,
            final byte[] buffer) {

        OTGUpdateThread = new Thread(new Runnable() {
            public void run() {

                    byte[] padBuffer = new byte[255];
                    Arrays.fill(padBuffer, (byte) 32);

                    // A null name, because no folder is set or both timestamp attempts collided,
                    // means nothing is written.
                    String fullyQualifiedFileName = OTGManager.getUniqueFile(fileName);
                    if (fullyQualifiedFileName != null) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(fullyQualifiedFileName);
                            fos.write(buffer, 0, buffer.length);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }
        });
        OTGUpdateThread.start();
    }

    /**
     * Each wrapper below writes one status file base through OTGUpdateStatusFile;
     * runStandardItemScan on the other device reads these files by the same base names.
     */
    public static void OTGStandardItemsStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGManager.OTGStandardItemsStatusFileName, buffer);
    }

    public static void OTGMediaItemsStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGManager.OTGMediaItemsStatusFileName, buffer);
    }

    public static void OTGContactsStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGContactsStatusStatusFileName, buffer);
    }

    public static void OTGMessagesStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGMessagesStatusStatusFileName, buffer);
    }

    public static void OTGCallsStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGCallsStatusStatusFileName, buffer);
    }

    public static void OTGSettingsStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGSettingsStatusStatusFileName, buffer);
    }

    public static void OTGAppShortcutsStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGAppShortcutsStatusFileName, buffer);
    }

    public static void OTGSourceInfoStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGGetSourceInfoStatusFileName, buffer);
    }

    public static void OTGDataCollectorStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGGetSourceDCStatusFileName, buffer);
    }

    public static void OTGItemsInventoryStatus(byte[] buffer) {
        OTGUpdateStatusFile(OTGGetItemsStatusFileName, buffer);
    }

    /**
     * Returns the newest data-collection status text from the active responder folder, or an empty
     * string when it cannot be read.
     */
    public String getRemoteDataCollectionData() {
        String str = retrieveStatusData(OTGGetSourceDCStatusFileName);
        if (str == null) {
            str = "";
        }
        return str;
    }

    /**
     * True only when the backup folder exists and is a directory; a plain file with that name
     * returns false.
     */
    public static boolean checkIosOtgBackupFolders() {
        String sourcePath = Environment.getExternalStorageDirectory().toString()
                + "/";
        sourcePath += OTGiOSBackupFolderName + "/";
        File file = new File(sourcePath);
        if ((file.exists()) && (true == file.isDirectory())) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the backup folder by running the command "rm -r <external storage>/ios-otg-backup",
     * followed by an echo and exit, through Shell.SH.run on a minimum-priority thread. The output
     * lines are read but not used.
     */
    public static void removeIosOtgBackupFolders(boolean synchronous) {
        Thread removeThread = new Thread(new Runnable() {
            public void run() {
                String sourcePath = Environment.getExternalStorageDirectory()
                        .toString() + "/";
                sourcePath += "ios-otg-backup";
                String testCmd = "rm -r " + sourcePath;
                if (mLog != null)
                    mLog.d(OTG_TAG,
                            "removeIosOtgBackupFolders() : TEST RM CMD %s",
                            new Object[] { testCmd });
                List<String> output = Shell.SH.run(new String[] { testCmd,
                        "echo DONE!", "exit" });
                if (output != null) {
                    for (String str : output) {
                    }
                }
            }
        });
        removeThread.setPriority(Thread.MIN_PRIORITY);
        removeThread.start();
        // With synchronous set, the caller waits for the deletion; an interrupt during join ends
        // the wait silently while deletion continues.
        if (synchronous == true) {
            try {
                removeThread.join();
            } catch (InterruptedException localInterruptedException) {
            }
        }
    }
    
    /**
     * Removes any previous backup synchronously first, so the service starts from an empty folder.
     * When the service is already bound, CustomTask sends a new start message; otherwise the USB
     * file descriptor and serial are read, path and device id are recorded, and the in-package
     * service is bound, after which onServiceConnected sends the start message.
     */
    public void doIosOtgBackupInternal(String path) {

        if (mLog != null)
            mLog.d(OTG_TAG,
                    "doIosOtgBackupInternal() : path=%s build_type=%s",
                    new Object[] { path, "release" });

        removeIosOtgBackupFolders(true);

        // Reusing the binding avoids a second bindService call, whose onServiceConnected would not
        // be called again for an existing connection.
        if ((true == mIosOtgServiceBound) && (mToServiceMessenger != null)) {
            if (mLog != null)
            mLog.d(OTG_TAG, 
                    "doIosOtgBackupInternal() : service already started");
            CustomTask custom = new CustomTask();
            custom.execute((Void[]) null);
        } else {
            if (mLog != null)
                mLog.d(OTG_TAG, "doIosOtgBackupInternal() : service not started");
            // Stays -1 when there is no context, no device, the device fails isiOSDevice, or
            // openDevice returns null; the service then receives -1 as device_fd.
            int udbDeviceFD = -1;
            if (mContext != null && theUsbDevice != null
                    && true == isiOSDevice(theUsbDevice)) {
                UsbManager manager = (UsbManager) mContext
                        .getSystemService(Context.USB_SERVICE);
                UsbDeviceConnection connection = manager
                        .openDevice(theUsbDevice);
                if (connection != null) {
                    udbDeviceFD = connection.getFileDescriptor();
                    mBackupId = connection.getSerial();
                    mBackupId = ensure_udid_format(mBackupId);
                }
            }
            // isScanningOTGMedia is set before binding so waitForOTGMediaRetrieved blocks until an
            // exit reply or a disconnect clears it.
            mBackupPath = path;
            isScanningOTGMedia = true;
            Intent serviceIntent = new Intent();
            String packageName = mContext.getPackageName();
            serviceIntent.putExtra("path", path);
            serviceIntent.putExtra("device_fd", udbDeviceFD);
            serviceIntent
                    .setComponent(new ComponentName(
                            packageName,
                            "com.minonia.mct.android.ui.launcher.iosotg.iosOTGInternalBoundService"));
            if (mLog != null)
                mLog.d(OTG_TAG,
                        "doIosOtgBackupInternal() : bindingService : Path=" + path + " : device_fd=" + udbDeviceFD);
            mContext.bindService(serviceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Binds to a service in another package, without a device descriptor, and does nothing while a
     * binding is already recorded; the start message is still sent from onServiceConnected.
     */
    public void doIosOtgBackup(String path) {
        if (!mIosOtgServiceBound) {
            mBackupPath = path;
            isScanningOTGMedia = true;
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("path", path);
            serviceIntent
                    .setComponent(new ComponentName(
                            "samples.minonia.com.mctlaunchersample",
                            "com.minonia.mct.android.ui.launcher.iosotg.iosOTGBoundService"));
            mContext.bindService(serviceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns null for a null id or one shorter than 8 characters, leaves a 40-character id or one
     * with a dash at index 8 unchanged, and otherwise inserts a dash after the eighth character.
     * For example, "ABCDEFGH12345678" becomes "ABCDEFGH-12345678".
     */
    private String ensure_udid_format(String UDID) {
        if (UDID == null) {
            return null;
        }
        int len = UDID.length();
        if (len < 8) {
            return null;
        }
        if (len == 40) {
            return UDID;
        }
        if (UDID.charAt(8) == '-') {
            return UDID;
        }
        StringBuilder newUDID = new StringBuilder(UDID);
        newUDID.insert(8, "-");
        return newUDID.toString();
    }

    // MTP object format codes treated as documents
    public boolean isDocumentFormat(int format) {
        // Returns true only for the eight listed codes; scanMtpObjects checks this after the
        // photo, music-extension, video and music tests, so a file reaches it only when those
        // tests fail.
        if ((format != 12292)
                && (format != 12293)
                && (format != 47744)
                && (format != 47745)
                && (format != 47746)
                && (format != 47747)
                && (format != 47749)
                && (format != 47750)) {
            return false;
        }
        return true;
    }

    // MTP object format codes treated as music
    public boolean isMusicFormat(int format) {
        // One code here also appears in the photo and video lists; scanMtpObjects tests photo
        // first, so an object with that code is never filed as music through this check.
        if ((format != 12295)
                && (format != 12296)
                && (format != 14340)
                && (format != 12297)
                && (format != 47360)
                && (format != 47361)
                && (format != 47362)
                && (format != 47363)
                && (format != 47491)
                && (format != 47492)) {
            return false;
        }
        return true;
    }

    // MTP object format codes treated as photos
    public boolean isPhotoFormat(int format) {

        // Tested first in scanMtpObjects, so any code this list shares with the music or video
        // lists is filed as a photo.
        if ((format != 14337)
                && (format != 14338)
                && (format != 14340)
                && (format != 14343)
                && (format != 14344)
                && (format != 14346)
                && (format != 14347)
                && (format != 14349)
                && (format != 47233)) {

            return false;
        }
        return true;
    }

    // MTP object format codes treated as videos
    public boolean isVideoFormat(int format) {
        // Checked after the music-extension test, so an audio extension on a video-coded object
        // still sends it to music.
        if ((format != 12298)
                && (format != 12299)
                && (format != 14340)
                && (format != 12300)
                && (format != 47489)
                && (format != 47490)) {
            return false;
        }
        return true;
    }

    /**
     * Receives the backup service's replies; onServiceConnected creates it and sets it as replyTo,
     * so it runs on the looper of the thread that handled that callback.
     */
    class FromServiceHandler extends Handler {
        public FromServiceHandler() {
        }     

        /**
         * A reply without a data bundle is logged and otherwise ignored; unknown what-codes go to
         * Handler's default handling.
         */
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            switch (msg.what) {
            // Forwards the current and overall percentages under separate extras of the same
            // progress action.
            case MSG_BACKUP_PERCENTAGE_REPLY:
                if (mLog != null) mLog.v(OTG_TAG,
                        "MSG_BACKUP_PERCENTAGE_REPLY");
                if (data != null) {
                    int current_progress_percent = data
                            .getInt("current_progress_percent");
                    int overall_progress_percent = data
                            .getInt("overall_progress_percent");
                    final Bundle contentProgressBundle = new Bundle();
                    contentProgressBundle
                            .putInt(
                                    "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA",
                                    current_progress_percent);
                    contentProgressBundle
                    .putInt(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2",
                            overall_progress_percent);
                    Intent contentProgressIntent = new Intent(
                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
                    contentProgressIntent.putExtras(contentProgressBundle);
                    MCTBroadcastManager.getInstance(
                                mContext)
                                .sendBroadcast(contentProgressIntent);

                }
                break;
            // A missing statusCode reads as UNKNOWN; only RUNNING is acted on, and every other
            // code is only logged.
            case MSG_BACKUP_STATUS_REPLY:
                if (mLog != null) mLog.v(OTG_TAG,
                        "MSG_BACKUP_STATUS_REPLY");
                if (data != null) {
                    int statusCode = data.getInt("statusCode",
                            STATUS_CODE_BACKUP_UNKNOWN);
                    if (mLog != null) mLog.v(OTG_TAG,
                            "MSG_BACKUP_STATUS_REPLY (statusCode=%d)",
                            Integer.valueOf(statusCode));
                    String statusMsg = data
                            .getString("statusMsg");
                    if (statusMsg != null) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_STATUS_REPLY (statusMsg=%s)",
                                statusMsg);
                    }
                    // isScanningOTGMedia is set again on every running status, so waiters keep
                    // waiting while the service reports progress.
                    if (statusCode == STATUS_CODE_BACKUP_RUNNING) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_STATUS_REPLY: RUNNING");
                        isScanningOTGMedia = true;                        
                        // The message text picks the broadcast: "TRUST NEEDED" records the request
                        // and sends the trust-needed extra, while "TRUST OBTAINED" and "Backup
                        // Service Started" both send the trust-obtained extra.
                        if (statusMsg.contains("TRUST NEEDED")) {
                            wasTrustRequested = true;                            
                            Intent contentProgressIntent = new Intent(
                                    "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
                            final Bundle contentProgressBundle = new Bundle();
                            contentProgressBundle
                                    .putInt(
                                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_NEEDED",
                                            1);
                            contentProgressIntent
                                    .putExtras(contentProgressBundle);
                            MCTBroadcastManager.getInstance(
                            			mContext)
                                    .sendBroadcast(contentProgressIntent);
                        } else if (statusMsg.contains("TRUST OBTAINED")) {                            
                            Intent contentProgressIntent = new Intent(
                                    "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
                            final Bundle contentProgressBundle = new Bundle();
                            contentProgressBundle
                                    .putInt(
                                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED",
                                            1);
                            contentProgressIntent
                                    .putExtras(contentProgressBundle);
                            MCTBroadcastManager.getInstance(
                            			mContext)
                                    .sendBroadcast(contentProgressIntent);
                        } else if (statusMsg.contains("Backup Service Started")) {
                            Intent contentProgressIntent = new Intent(
                                    "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
                            final Bundle contentProgressBundle = new Bundle();
                            contentProgressBundle
                                    .putInt(
                                            "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED",
                                            1);
                            contentProgressIntent
                                    .putExtras(contentProgressBundle);
                            MCTBroadcastManager.getInstance(
                            			mContext)
                                    .sendBroadcast(contentProgressIntent);
                        }
                    } else {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_STATUS_REPLY: UNKNOWN");
                    }
                }
                break;
            // The exit code always replaces lastExitCode. ENCRYPTED clears the scan, ready and
            // retrieved flags, NO_FREESPACE and FAILED only clear the scan flag, SUCCEEDED starts
            // parsing, and any other code leaves isScanningOTGMedia as it was.
            case MSG_BACKUP_EXIT_REPLY:
                if (mLog != null) mLog.v(OTG_TAG,
                        "MSG_BACKUP_EXIT_REPLY");
                if (data != null) {
                    int exitCode = data.getInt("exitCode",
                            STATUS_CODE_BACKUP_UNKNOWN);
                    if (mLog != null) mLog.v(OTG_TAG,
                            "MSG_BACKUP_EXIT_REPLY (exitCode=%d)",
                            Integer.valueOf(exitCode));
                    lastExitCode = exitCode;
                    String exitMsg = data.getString("exitMsg");
                    if (exitMsg != null) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_EXIT_REPLY (exitMsg=%s)", exitMsg);
                    }
                    if (exitCode == STATUS_CODE_BACKUP_ENCRYPTED) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_EXIT_REPLY: ENCRYPTED");
                        isScanningOTGMedia = false;
                        isIosOtgTransferReady = false;
                        otgMediaRetrieved = false;
                    } else if (exitCode == STATUS_CODE_BACKUP_SUCCEEDED) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_EXIT_REPLY: SUCCESS");                        
                        // Tells receivers the backup finished and analysis has started before the
                        // parse thread opens the database.
                        Intent contentProgressIntent = new Intent(
                                "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");                        
                        final Bundle contentProgressBundle = new Bundle();
                        contentProgressBundle
                                .putInt(
                                        "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_ANALYZING",
                                        1);
                        contentProgressIntent
                                .putExtras(contentProgressBundle);
                        MCTBroadcastManager.getInstance(
                                    mContext).sendBroadcast(
                                        contentProgressIntent);
                        
                        // Parses off the handler thread, because opening and reading the backup
                        // database blocks. The database path is mBackupPath followed by mBackupId,
                        // so both must be set by this point.
                        Thread t1 = new Thread(new Runnable() {
                            public void run() {
                                DB iosOtgTempDB = new DB_TARGET_SIDE(mContext);
                                // "Manifest" names the database inside the backup folder that
                                // OTGiosDB opens; parsed rows go to a fresh target-side database
                                // created just above.
                                OTGiosDB iosOtgSettingsDB = new OTGiosDB(mContext, mBackupPath + mBackupId, "Manifest", mBackupPath, iosOtgTempDB);
                                if(iosOtgSettingsDB.isMainDBopened()){
                                    // A failed parse is reported as ENCRYPTED; a successful parse
                                    // can still set MEDIA_ENCRYPTED when checkForEncryptedMedia
                                    // finds the photos data encrypted, while otgMediaRetrieved
                                    // stays true.
                                    otgMediaRetrieved = iosOtgSettingsDB.parseDB();
                                    if(otgMediaRetrieved == false){    
                                        if (mLog != null) mLog.v(OTG_TAG,
                                                "MSG_BACKUP_EXIT(1): main db is encrypted or corrupted!");
                                        lastExitCode = STATUS_CODE_BACKUP_ENCRYPTED;
                                    }else{
                                        if (mLog != null) mLog.v(OTG_TAG,
                                                "otg data is ready : check if photos db is encrypted");
                                        if(iosOtgSettingsDB.checkForEncryptedMedia() == true){
                                            if (mLog != null) mLog.v(OTG_TAG,
                                                    "otg data is ready : photos db is encrypted!");
                                            lastExitCode = STATUS_CODE_MEDIA_ENCRYPTED;
                                            bMediaEncrypted = true;
                                        }
                                    }
                                    iosOtgSettingsDB.close();
                                }else{
                                    if (mLog != null) mLog.v(OTG_TAG,
                                            "MSG_BACKUP_EXIT(2): main db is encrypted or corrupted!");
                                    otgMediaRetrieved = false;
                                    lastExitCode = STATUS_CODE_BACKUP_ENCRYPTED;
                                }
                                // otgMediaRetrieved is final before the scan flag drops, so
                                // waitForOTGMediaRetrieved returns the settled result;
                                // isIosOtgTransferReady then mirrors it and keeps OTG mode active
                                // after unplugging.
                                isScanningOTGMedia = false;
                                isIosOtgTransferReady = otgMediaRetrieved;
                                    iosOtgTempDB.close();
                            }
                        });
                        t1.start();
                    } else if (exitCode == STATUS_CODE_BACKUP_NO_FREESPACE) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_EXIT_REPLY: INSUFFICIENT FREESPACE");
                        isScanningOTGMedia = false;
                    } else if (exitCode == STATUS_CODE_BACKUP_FAILED) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_EXIT_REPLY: FAILED");
                        isScanningOTGMedia = false;
                    } else {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_EXIT_REPLY: UNKNOWN");
                    }

                }
                break;

            // An id reported by the service replaces the one read from the USB serial, after the
            // same dash formatting.
            case MSG_BACKUP_DEVICEID_REPLY:
                if (mLog != null) mLog.v(OTG_TAG,
                        "MSG_BACKUP_DEVICEID_REPLY");
                if (data != null) {
                    String deviceId = data.getString("deviceId");
                    if (deviceId != null) {
                        if (mLog != null) mLog.v(OTG_TAG,
                                "MSG_BACKUP_DEVICEID_REPLY (deviceId=%s)",
                                deviceId);
                        mBackupId = ensure_udid_format(deviceId);
                    }
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Sends MSG_START_BACKUP over an existing binding on a background thread; unlike the message
     * built in onServiceConnected, it carries only the path, with no device_fd and no replyTo.
     */
    private class CustomTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            Void result = sendStartMessage(arg0);
            return result;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            onPostSend(result);
        }
        
        protected Void sendStartMessage(Void... arg0) {
            Message msg = Message.obtain(null, MSG_START_BACKUP, 0, 0);
            final Bundle msgData = new Bundle();
            if (mBackupPath != null) {
                msgData.putString("path", mBackupPath);
            }
            msg.setData(msgData);
            try {
                mToServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        protected void onPostSend(Void result) {
        }
    }
    
    public void stopIosOtgBackupInternal() {
        
    }

    /**
     * Keeps the binding state: a disconnect drops the messenger and the bound flag and clears
     * isScanningOTGMedia, so waiters are not left blocked when the service goes away.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mToServiceMessenger = null;
                mIosOtgServiceBound = false;
                isScanningOTGMedia = false;
            
            }
            
            // Stores the service messenger, then sends the first start message with the path, a
            // freshly opened USB descriptor and a replyTo handler, so status and exit replies
            // reach FromServiceHandler.
            public void onServiceConnected(ComponentName name, IBinder service) {
            mIosOtgServiceBound = true;
            mToServiceMessenger = new Messenger(service);
            Message msg = Message.obtain(null, MSG_START_BACKUP, 0, 0);
            final Bundle msgData = new Bundle();
            if (mBackupPath != null) {
            msgData.putString("path", mBackupPath);
            }
            int udbDeviceFD = -1;
            // Opens its own USB connection to get the descriptor it sends; device_fd is left out
            // of the bundle when no connection can be opened.
            if (mContext != null && theUsbDevice != null
                    && true == isiOSDevice(theUsbDevice)) {
            UsbManager manager = (UsbManager) mContext
                    .getSystemService(Context.USB_SERVICE);
            UsbDeviceConnection connection = manager
                    .openDevice(theUsbDevice);
            if (connection != null) {
                udbDeviceFD = connection.getFileDescriptor();
                msgData.putInt("device_fd", udbDeviceFD);
            }
    }
            msg.setData(msgData);
            msg.replyTo = new Messenger(new FromServiceHandler());
            if (mLog != null) mLog.d(OTG_TAG,
                "doIosOtgBackupInternal() : onServiceConnected : Path=" + mBackupPath + " : device_fd=" + udbDeviceFD);
            try {
            mToServiceMessenger.send(msg);
            } catch (RemoteException e) {
            e.printStackTrace();
            }
            }
        };
    
    /**
     * Polls the source's status files for contacts, messages, call logs, settings and shortcuts,
     * and fills m_listStandardObjects.
     */
    private class OtgStandardItemScanTask extends
    AsyncTask<MtpDevice, Void, Integer> {
        /**
         * The constructor clears the flag and onPreExecute sets it again before the background
         * work starts.
         */
        public OtgStandardItemScanTask() {
            isScanningOTGStandard = false;
        }
        protected void onPreExecute() {
            isScanningOTGStandard = true;
        }
        
        @Override
        protected Integer doInBackground(MtpDevice... devices) {
            Integer result = runStandardItemScan(devices);
            return result;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            onStandardItemScanDone(result);
        }
        
        /**
         * The database is filled only on result 1; the flag is cleared whatever the result, so
         * waitForOTGMediaRetrieved can return even after a failed scan.
         */
        protected void onStandardItemScanDone(Integer result) {
            if (mLog != null) mLog.i(OTG_TAG,
                    "otg_populate  STANDARD ITEM SCAN DONE=%d",
                    new Object[] { result });
            if (result.intValue() == 1) {
                mDb.otg_populate_standard(m_listStandardObjects);
            }
            isScanningOTGStandard = false;
        }

        /**
         * First phase: reads the standard-items status every 5 seconds until every entry parses
         * with a known category and no flag "1". Second phase: reads each category's status file,
         * adds the objects it names to m_listStandardObjects, and stops when a pass's failure
         * count equals the previous pass's. Returns 0 when the responder listing is empty or after
         * more than ten counted attempts.
         */
        protected Integer runStandardItemScan(MtpDevice... devices) {
            if (mLog != null) mLog.i(OTG_TAG, "otg_populate  STANDARD ITEM SCAN STARTED");
            m_listStandardObjects.clear();
            // Placeholder status used for broadcasts until the first real status file is read:
            // four categories, each with count 1 and flag 1.
            lastStandardsStatusStr = "contacts.sync" + ":1:1;" + "sms.sync" + ":1:1;" + "mms.sync" + ":1:1;" + "calllogs.sync" + ":1:1;";
            // Cache directory path, with separator, stored as the folder of every standard entry.
            String dirNameStr = mContext.getCacheDir() + File.separator;
            int lastCount = 0;
            int attemptCount = 0;
            while (true) {
                // The folder is listed again on each pass, so files the source writes between
                // passes are picked up.
                List<MtpObjectInfo> responderFileList = retrieveMtpObjects(theResponderStorageId, currentActiveResponderHandleId);
                if ((responderFileList == null)
                        || (responderFileList.size() == 0)) {
                    if (mLog != null) mLog.i(OTG_TAG, "otg_populate  NO RESPONDER LIST");
                    break;
                } else {
                    for (MtpObjectInfo fileObject : responderFileList) {
                        String name = fileObject.getName();
                        if (mLog != null) mLog.i(OTG_TAG, "otg_populate  responderFileList: %s",
                                new Object[] { name });
                    }
                    String str = retrieveStatusData(OTGStandardItemsStatusFileName, responderFileList);
                    // malformed entries seen so far, carried over from the previous pass
                    int retrievedItems = lastCount;
                    if (str == null) {
                        if (mLog != null) mLog.i(OTG_TAG,
                                "otg_populate  STANDARD STATUS (not retrieved)");
                    } else {
                        str.trim();
                        lastStandardsStatusStr = str;
                        if (mLog != null) mLog.i(OTG_TAG,
                                "otg_populate  RETRIEVED STANDARD STATUS %s",
                                new Object[] { str });
                        // Splits on ";" and then ":", ignoring surrounding spaces. For example,
                        // "contacts.sync:120:0;sms.sync:40:1;" gives two entries; the sms flag "1"
                        // keeps the first phase polling, while flag "3" marks that category denied
                        // without holding up the scan.
                        List<String> items = Arrays.asList(lastStandardsStatusStr.split("\\s*;\\s*"));
                        int totalItems = items.size();
                        int scanningOrDenied = 0;
                        for (int i = 0; i < totalItems; i++) {
                            String item = items.get(i);
                            if (mLog != null) mLog.i(OTG_TAG,
                                    "otg_populate  RETRIEVED STANDARD ITEM STATUS %s",
                                    new Object[] { item });
                            // An entry without exactly three parts counts as malformed, adds to
                            // retrievedItems and keeps the phase polling.
                            List<String> values = Arrays.asList(item.split("\\s*:\\s*"));
                            if (values.size() != 3) {
                                retrievedItems++;
                                scanningOrDenied = 1;
                                if (mLog != null) mLog.i(OTG_TAG, 
                                        "otg_populate  RETRIEVED STANDARD BAD DATA");
                            } else {
                                Integer itemCount = null;
                                String denied = null;
                                String categoryName = values.get(0);
                                itemCount = Integer.parseInt(values.get(1));
                                denied = values.get(2);
                                if (true == denied.contentEquals("1")) {
                                    scanningOrDenied = 1;
                                }
                                // Known categories store their counts. The sms, mms and attachment
                                // entries all write sourceMessagesDenied, so the last of them in
                                // the string decides it; an unknown category name counts as
                                // malformed.
                                if (categoryName.equals("contacts.sync")) {
                                    contactsCount = itemCount.intValue();
                                    sourceContactsDenied = denied.contentEquals("3") ? true
                                            : false;
                                } else if (categoryName
                                        .equals("contacts.sync.nonTransferrable")) {
                                    contactsNonTransferCount = itemCount.intValue();
                                } else if (categoryName.equals("sms.sync")) {
                                    smsCount = itemCount.intValue();
                                    sourceMessagesDenied = denied.equals("3") ? true
                                            : false;
                                } else if (categoryName.equals("mms.sync")) {
                                    mmsCount = itemCount.intValue();
                                    sourceMessagesDenied = denied.equals("3") ? true
                                            : false;
                                } else if (categoryName
                                        .equals("mms.sync.attachments")) {
                                    mmsCountA = itemCount.intValue();
                                    sourceMessagesDenied = denied.equals("3") ? true
                                            : false;
                                } else if (categoryName.equals("calllogs.sync")) {
                                    callsCount = itemCount.intValue();
                                    sourceCallLogsDenied = denied.equals("3") ? true
                                            : false;
                                } else if (categoryName.equals("settings.sync")) {
                                    settingsCount = itemCount.intValue();
                                } else if (categoryName.equals("application_shortcuts.sync")) {
                                    appShortcutsCount = itemCount.intValue();
                                } else {
                                    retrievedItems++;
                                    scanningOrDenied = 1;
                                    if (mLog != null) mLog.i(OTG_TAG,
                                            "otg_populate  RETRIEVED STANDARD BAD CATEGORY NAME");
                                }
                            }
                        }
                        // Broadcasts the latest standard counts after every parsed pass, whether
                        // or not the phase is finished.
                        broadcastPartialInventory(lastStandardsStatusStr, 50);
                        if (scanningOrDenied == 0) {
                            if (mLog != null) mLog.i(OTG_TAG, "otg_populate  STANDARD ITEM SCAN COMPLETED");
                            // from here on the counters track failures while fetching the item files
                            retrievedItems = 0;
                            lastCount = 0;
                            // Second phase: each pass lists the folder again, rebuilds
                            // m_listStandardObjects from scratch and counts the category files
                            // that could not be used.
                            while (true) {
                                responderFileList = retrieveMtpObjects(theResponderStorageId, currentActiveResponderHandleId);
                                if ((responderFileList == null)
                                        || (responderFileList.size() == 0)) {
                                    if (mLog != null) mLog.i(OTG_TAG,
                                            "otg_populate  NO RESPONDER LIST2");
                                    break;
                                } else {
                                    for (MtpObjectInfo fileObject : responderFileList) {
                                        String name = fileObject.getName();
                                        if (mLog != null) mLog.i(OTG_TAG, 
                                                "otg_populate  responderFileList: %s",
                                                new Object[] { name });
                                    }
                                    retrievedItems = 0;
                                    m_listStandardObjects.clear();
                                    // The source-info and items status texts are read and logged,
                                    // but not parsed.
                                    str = retrieveStatusData(OTGGetSourceInfoStatusFileName, responderFileList);
                                    if (str != null) {
                                        str.trim();
                                        if (mLog != null) mLog.d(OTG_TAG, "(REMOTESOURCEINFO)  SourceInfo: %s",
                                                new Object[] { str });
                                    }
                                    
                                    str = retrieveStatusData(OTGGetItemsStatusFileName, responderFileList);
                                    if (str != null) {
                                        str.trim();
                                    }

                                    str = retrieveStatusData(OTGContactsStatusStatusFileName, responderFileList);
                                    if (str != null) {
                                        str.trim();
                                        if (true == str.contains("ready:")) {
                                            String[] idStr = str.split(":");
                                            if (idStr.length != 2) {
                                                retrievedItems++;
                                                if (mLog != null) mLog.i(OTG_TAG,
                                                        "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA1");
                                            } else {
                                                String objectName = idStr[1];
                                                objectName = objectName.trim();
                                                MtpObjectInfo object = findMtpObjectByName(
                                                        objectName,
                                                        responderFileList);
                                                if (object == null) {
                                                    retrievedItems++;
                                                    if (mLog != null) mLog.i(
                                                            OTG_TAG,
                                                            "otg_populate  RETRIEVED STANDARD CONTACTS BAD OBJECT");
                                                } else {
                                                    addObjectToList(
                                                            "contacts.sync",
                                                            contactsCount,
                                                            dirNameStr,
                                                            object,
                                                            m_listStandardObjects,
                                                            m_listStandardObjects);
                                                    // The non-transferable contacts entry points at the
                                                    // same file object, with its own count, and is added
                                                    // only when that count is positive.
                                                    if (contactsNonTransferCount > 0) {
                                                        addObjectToList(
                                                                "contacts.sync.nonTransferrable",
                                                                contactsNonTransferCount,
                                                                dirNameStr,
                                                                object,
                                                                m_listStandardObjects,
                                                                m_listStandardObjects);
                                                    }
                                                }
                                            }
                                        } else if (true == str
                                                .contains("denied:")) {
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD CONTACTS DENIED ON SOURCE");
                                            sourceContactsDenied = true;
                                        } else if (true == str
                                                .contains("scanning")) {
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD CONTACTS INTERRUPTED ON SOURCE");
                                        } else {
                                            retrievedItems++;
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA2");
                                        }
                                    } else {
                                        retrievedItems++;
                                        if (mLog != null) mLog.i(OTG_TAG,
                                                "otg_populate  RETRIEVED STANDARD CONTACTS BAD DATA3");
                                    }
                                    
                                    // Expects "ready:<sms file>:<mms file>:<attachments file>";
                                    // each file that cannot be found adds one failure, and an
                                    // attachments name of "none" is skipped without a failure.
                                    str = retrieveStatusData(OTGMessagesStatusStatusFileName, responderFileList);
                                    if (str != null) {
                                        str.trim();
                                        if (true == str.contains("ready:")) {
                                            String[] idStr = str.split(":");
                                            if (idStr.length == 4) {
                                                String objectName = idStr[1];
                                                objectName = objectName.trim();
                                                MtpObjectInfo object = findMtpObjectByName(
                                                        objectName,
                                                        responderFileList);
                                                if (object != null) {
                                                    addObjectToList(
                                                            "sms.sync",
                                                            smsCount,
                                                            dirNameStr,
                                                            object,
                                                            m_listStandardObjects,
                                                            m_listStandardObjects);
                                                } else {
                                                    retrievedItems++;
                                                    if (mLog != null) mLog.i(
                                                            OTG_TAG,
                                                            "otg_populate  RETRIEVED STANDARD SMS BAD OBJECT");
                                                }
                                                objectName = idStr[2];
                                                objectName = objectName.trim();
                                                object = findMtpObjectByName(
                                                        objectName,
                                                        responderFileList);
                                                if (object != null) {
                                                    if (mLog != null) mLog.i(
                                                                    OTG_TAG,
                                                                    "otg_populate  RETRIEVED STANDARD MMS ADDED OBJECT count=%d",
                                                                    mmsCount);
                                                    addObjectToList(
                                                            "mms.sync",
                                                            mmsCount,
                                                            dirNameStr,
                                                            object,
                                                            m_listStandardObjects,
                                                            m_listStandardObjects);
                                                } else {
                                                    retrievedItems++;
                                                    if (mLog != null) mLog.i(
                                                            OTG_TAG,
                                                            "otg_populate  RETRIEVED STANDARD MMS BAD OBJECT");
                                                }
                                                objectName = idStr[3];
                                                objectName = objectName.trim();
                                                if (objectName
                                                        .equalsIgnoreCase("none")) {
                                                    object = null;
                                                } else {
                                                    object = findMtpObjectByName(
                                                            objectName,
                                                            responderFileList);
                                                    if (object != null) {
                                                        if (mLog != null) mLog.i(
                                                                        OTG_TAG,
                                                                        "otg_populate  RETRIEVED STANDARD MMS ATTACHMENTS ADDED OBJECT count=%d",
                                                                        mmsCountA);
                                                        addObjectToList(
                                                                "mms.sync.attachments",
                                                                mmsCountA,
                                                                dirNameStr,
                                                                object,
                                                                m_listStandardObjects,
                                                                m_listStandardObjects);
                                                    } else {
                                                        retrievedItems++;
                                                        if (mLog != null) mLog.i(
                                                                OTG_TAG,
                                                                "otg_populate  RETRIEVED STANDARD NO MMS ATTACHMENTS");
                                                    }
                                                }
                                            } else {
                                                retrievedItems++;
                                                if (mLog != null) mLog
                                                        .i(OTG_TAG,
                                                                "otg_populate  RETRIEVED STANDARD MMS_A BAD DATA1");
                                            }
                                        } else if (true == str
                                                .contains("denied:")) {
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD MESSAGES DENIED ON SOURCE");
                                            sourceMessagesDenied = true;
                                        } else if (true == str
                                                .contains("scanning")) {
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD MESSAGES INTERRUPTED ON SOURCE");
                                        } else {
                                            retrievedItems++;
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA2");
                                        }
                                    } else {
                                        retrievedItems++;
                                        if (mLog != null) mLog.i(OTG_TAG,
                                                "otg_populate  RETRIEVED STANDARD MESSAGES BAD DATA3");
                                    }
                                    
                                    str = retrieveStatusData(OTGCallsStatusStatusFileName, responderFileList);
                                    if (str != null) {
                                        str.trim();
                                        if (true == str.contains("ready:")) {
                                            String[] idStr = str.split(":");
                                            if (idStr.length == 2) {
                                                String objectName = idStr[1];
                                                objectName = objectName.trim();
                                                MtpObjectInfo object = findMtpObjectByName(
                                                        objectName,
                                                        responderFileList);
                                                if (object != null) {
                                                    addObjectToList(
                                                            "calllogs.sync",
                                                            callsCount,
                                                            dirNameStr,
                                                            object,
                                                            m_listStandardObjects,
                                                            m_listStandardObjects);
                                                } else {
                                                    retrievedItems++;
                                                    if (mLog != null) mLog.i(
                                                            OTG_TAG,
                                                            "otg_populate  RETRIEVED STANDARD CALLS BAD OBJECT");
                                                }
                                            } else {
                                                retrievedItems++;
                                                if (mLog != null) mLog.i(OTG_TAG, 
                                                        "otg_populate  RETRIEVED STANDARD CALLS BAD DATA1");
                                            }
                                        } else if (true == str
                                                .contains("denied:")) {
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD CALLS DENIED ON SOURCE");
                                            sourceCallLogsDenied = true;
                                        } else if (true == str
                                                .contains("scanning")) {
                                            if (mLog != null) mLog.i(OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD CALLS INTERRUPTED ON SOURCE");
                                        } else {
                                            retrievedItems++;
                                            if (mLog != null) mLog.i(OTG_TAG, 
                                                    "otg_populate  RETRIEVED STANDARD CALLS BAD DATA2");
                                        }
                                    } else {
                                        retrievedItems++;
                                        if (mLog != null) mLog.i(OTG_TAG, 
                                                "otg_populate  RETRIEVED STANDARD CALLS BAD DATA3");
                                    }
                                    
                                    // Same layout as calls, but there is no "denied:" branch, so a
                                    // denial text for settings counts as a failure.
                                    str = retrieveStatusData(OTGSettingsStatusStatusFileName, responderFileList);
                                    if (str != null) {
                                        str.trim();
                                        if (true == str.contains("ready:")) {
                                            String[] idStr = str.split(":");
                                            if (idStr.length == 2) {
                                                String objectName = idStr[1];
                                                objectName = objectName.trim();
                                                MtpObjectInfo object = findMtpObjectByName(
                                                        objectName,
                                                        responderFileList);
                                                if (object != null) {
                                                    addObjectToList(
                                                            "settings.sync",
                                                            settingsCount,
                                                            dirNameStr,
                                                            object,
                                                            m_listStandardObjects,
                                                            m_listStandardObjects);
                                                } else {
                                                    retrievedItems++;
                                                    if (mLog != null) mLog.i(OTG_TAG, 
                                                            "otg_populate  RETRIEVED STANDARD SETTINGS BAD OBJECT");
                                                }
                                            } else {
                                                retrievedItems++;
                                                if (mLog != null) mLog.i(OTG_TAG, 
                                                        "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA1");
                                            }
                                        } else if (true == str
                                                .contains("scanning")) {
                                            if (mLog != null) mLog.i(OTG_TAG, 
                                                    "otg_populate  RETRIEVED STANDARD SETTINGS INTERRUPTED ON SOURCE");
                                        } else {
                                            retrievedItems++;
                                            if (mLog != null) mLog.i(OTG_TAG, 
                                                    "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA2");
                                        }
                                    } else {
                                        retrievedItems++;
                                        if (mLog != null) mLog.i(OTG_TAG, 
                                                "otg_populate  RETRIEVED STANDARD SETTINGS BAD DATA3");
                                    }
                                    // Read only when getOTGMedia asked for shortcuts; a missing
                                    // status file or a missing object is not counted as a failure,
                                    // so a source without shortcut support does not hold up the
                                    // scan.
                                    if (scanApplicationShortcuts == true) {
                                        str = retrieveStatusData(OTGAppShortcutsStatusFileName,
                                                responderFileList);
                                        if (str != null) {
                                            str.trim();
                                            if (true == str.contains("ready:")) {
                                                String[] idStr = str.split(":");
                                                if (idStr.length == 2) {
                                                    String objectName = idStr[1];
                                                    objectName = objectName
                                                            .trim();
                                                    MtpObjectInfo object = findMtpObjectByName(
                                                                    objectName,
                                                                    responderFileList);
                                                    if (object != null) {
                                                        addObjectToList(
                                                                        "application_shortcuts.sync",
                                                                        appShortcutsCount,
                                                                        dirNameStr,
                                                                        object,
                                                                        m_listStandardObjects,
                                                                        m_listStandardObjects);
                                                    } else {
                                                        if (mLog != null) mLog.i(
                                                                        OTG_TAG,
                                                                        "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD OBJECT : ASSUME THERE ARE NO SHORTCUTS");
                                                    }
                                                } else {
                                                    retrievedItems++;
                                                    if (mLog != null) mLog.i(
                                                                    OTG_TAG,
                                                                    "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD DATA1");
                                                }
                                            } else if (true == str
                                                    .contains("scanning")) {
                                                if (mLog != null) mLog.i(
                                                        OTG_TAG,
                                                        "otg_populate  RETRIEVED STANDARD APP SHORTCUTS INTERRUPTED ON SOURCE");
                                            } else {
                                                retrievedItems++;
                                                if (mLog != null) mLog.i(
                                                        OTG_TAG,
                                                        "otg_populate  RETRIEVED STANDARD APP SHORTCUTS BAD DATA2");
                                            }
                                        } else {
                                            if (mLog != null) mLog.i(
                                                    OTG_TAG,
                                                    "otg_populate  RETRIEVED STANDARD APP SHORTCUTS NOT SUPPORTED BY SOURCE");
                                        }
                                    }
                                    
                                    // A pass ends the scan when its failure count equals the
                                    // previous pass's, not only when it is zero. For example, two
                                    // failures in the first pass (previous 0) cause a 5-second
                                    // retry, and two again in the second pass return 1 with
                                    // whatever entries were found.
                                    if (lastCount == retrievedItems) {
                                        return Integer.valueOf(1);
                                    }
                                    lastCount = retrievedItems;
                                    
                                    // attemptCount is shared with the first phase, so retries used
                                    // there leave fewer for this phase.
                                    attemptCount++;
                                    if (attemptCount > 10) {
                                        return Integer.valueOf(0);
                                    }
                                    
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Reached only when the second phase's folder listing comes back
                            // empty.
                            return Integer.valueOf(0);
                        }
                        // First-phase attempts are counted only when malformed entries raised
                        // retrievedItems above lastCount; passes that only see flag "1" are not
                        // counted, so polling goes on while the source keeps reporting a scan in
                        // progress.
                        if (lastCount != retrievedItems) {
                            attemptCount++;
                            if (attemptCount > 10) {
                                return Integer.valueOf(0);
                            }
                        }
                    }
                    
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Carries this pass's malformed count into the next pass, where retrievedItems
                    // starts from it.
                    lastCount = retrievedItems;
                }
            }
            return Integer.valueOf(0);
        }
    }

    /**
     * Walks every storage on the source for media and hands the photo, music, video and document
     * lists to the database.
     */
    private class OtgScanTask extends AsyncTask<MtpDevice, Void, Integer> {
        /**
         * Clears foundOTGMedia so the result reflects this walk, although the parallel standard
         * scan can also set it through addObjectToList.
         */
        public OtgScanTask() {
            foundOTGMedia = false;
            isScanningOTGMedia = false;
        }
        
        protected void onPreExecute() {
            isScanningOTGMedia = true;
        }
        
        @Override
        protected Integer doInBackground(MtpDevice... devices) {
            Integer result = runMediaScan(devices);
            return result;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            onMediaScanDone(result);
        }
        
        /**
         * The scan flag is cleared for any result; on success the counts are broadcast, media is
         * marked retrieved, and the four Objects lists are stored, while the other-category and
         * read-only lists are not.
         */
        protected void onMediaScanDone(Integer result) {
            if (mLog != null) mLog.i(OTG_TAG, "otg_populate  SCAN DONE ");
            isScanningOTGMedia = false;
            if (result.intValue() == 1) {
                broadcastPartialInventory(lastStandardsStatusStr, 50);
                otgMediaRetrieved = true;
                mDb.otg_populate(m_listPhotoObjects, m_listMusicObjects, m_listVideoObjects, m_listDocumentObjects);
            }
        }

        /**
         * Clears all ten lists before walking, so a repeated scan does not collect duplicates;
         * returns 0 when no storage list is available or nothing was added as media.
         */
        protected Integer runMediaScan(MtpDevice... devices) {
            if (mLog != null) mLog.i(OTG_TAG, "otg_populate SCAN STARTED ");
            List<MtpStorageInfo> storages = getStorageList(getDeviceName());
            if (storages != null) {
                m_listVideoNonObjects.clear();
                m_listVideoObjects.clear();
                m_listDocumentNonObjects.clear();
                m_listDocumentObjects.clear();
                m_listMusicNonObjects.clear();
                m_listMusicObjects.clear();
                m_listPhotoNonObjects.clear();
                m_listPhotoObjects.clear();
                m_listOtherNonObjects.clear();
                m_listOtherObjects.clear();
                // Each storage is walked from its root with "/" as the starting folder path, which
                // becomes the prefix of every stored path.
                for (MtpStorageInfo storageInfo : storages) {
                    if (mLog != null) mLog.i(OTG_TAG, "SCAN A STORAGE OBJECT %d",
                            new Object[] { Integer.valueOf(storageInfo
                                    .getStorageId()) });
                    scanMtpObjects(storageInfo.getStorageId(), 0, "/");
                }
            }
            else {
                return Integer.valueOf(0);
            }
            if (true == foundOTGMedia) {
                return Integer.valueOf(1);
            }
            return Integer.valueOf(0);
        }
    }
    
    /**
     * Runs one action-file deletion on the thread pool and clears isRunningAction when it
     * finishes.
     */
    private class OtgActionStartTask extends
    AsyncTask<String, Void, Integer> {
        public OtgActionStartTask() {
            isRunningAction = true;
        }
        protected void onPreExecute() {
            isRunningAction = true;
        }
        
        @Override
        protected Integer doInBackground(String... paths) {
            Integer result = runActionInBackground(paths);
            return result;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            onActionDone(result);
        }
        
        protected void onActionDone(Integer result) {
            if (mLog != null) mLog.i(OTG_TAG, "OTG-TARGET: ACTION DONE ");
            isRunningAction = false;
        }

        /**
         * Only the first path is used; the deletion's own result is ignored and the task always
         * reports 1.
         */
        protected Integer runActionInBackground(String... paths) {
            if (mLog != null) mLog.i(OTG_TAG, "OTG-TARGET: ACTION STARTED ");
            deleteStatusData(paths[0]);
            return Integer.valueOf(1);
        }
    }
}
