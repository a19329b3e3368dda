/*
 * Runs one content-transfer session in a single direction over a RemoteStorageManager. A single
 * worker thread first sends or fetches the pending standard categories tracked in DB and then the
 * remaining pending items. Progress goes out as local broadcasts and as global status posts to the
 * peer Client. On download, failed items are retried in rounds, and each standard category that
 * arrives is saved to the RESTORE_DETAILS preferences and queued on RestoreManager; when the
 * mct_auto_restore resource is set, restore then runs on the same worker thread. Restore callbacks
 * mirror their progress into those preferences so resumeRestore can rebuild the queue later. The
 * flags mStop, mIsCanceled and restoreStarted are static and so shared by all instances; transfer
 * starts the worker and stop joins it.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.ZipUtils;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.restore.RestoreCategoryInfo;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.NetworkException;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.ItemInfo;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.PeerToPeerFile;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.WireStatistic;
import com.minonia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves either upload or download, fixed at construction by isDownload. While
 * mThread is non-null, further transfer calls start no second worker.
 */
public class TransferHandler implements TransferConstants {

    public static final String LOG_TAG = "TransferHandler";

    public static final String MAIN = "main";

    private static final String ITEMS_DELIM = ",";

    /**
     * Category ids that downloadStandardClasses never fetches as files. skipImaginaryItem tests
     * membership with a plain substring search over this whole string, not by splitting on commas.
     */
    private static final String IMAGINARY_ITEMS = "wallpapers,wifi,application_shortcuts.sync";

    /**
     * Milliseconds passed to yieldToUI at most checkpoints in both transfer and restore.
     */
    private static final int UI_YIELD = 100;

    private static final int LOCAL_MNGR_ERR_WEIGHT = 1;
    /**
     * Static and volatile, so every instance shares it. The worker loops read it, transfer
     * callbacks report it through isTransferStopped, and an iOS OTG mismatch error in download can
     * set it.
     */
    public static volatile boolean mStop;
    /**
     * Static flag read and written through RestoreCancelHandler; transfer clears it through
     * resetCancel before each session.
     */
    public static boolean mIsCanceled;
    /**
     * Data class id from the last cancelDataclassRestore call. When it is 1, categoryEnd also
     * removes that category's saved restore keys. setrestoreOnCancel(false) sets it to 0.
     */
    public static int mstopDataclassName;
    /**
     * Static guard so a restore is not started again while one is marked running. restore sets it,
     * and the end and error callbacks clear it.
     */
    public static volatile boolean restoreStarted;
    /**
     * Reset to false each time a restore reports start.
     */
    public static boolean cancelResumeRestore = false;
    /**
     * Handle to the RESTORE_DETAILS preferences, assigned lazily by several methods before they
     * use it. The restore callbacks and clearRestoredFiles read it directly.
     */
    public SharedPreferences mprefs;
    /**
     * Throughput samples added from progress deltas in updateServerProgress. Its estimate of the
     * remaining time is sent to the peer with each progress status.
     */
    WireStatistic mStatistic = new WireStatistic();
    /**
     * Wall-clock duration of the last upload or download session in milliseconds, measured from
     * the start of uploadAll or downloadAll.
     */
    long sessionTime;
    DB mDb;
    private final Context mContext;
    private final Log mLog;
    private final Client mClient;
    private final String mProgressIntent;
    private final int mProgressTrip;
    private final RemoteStorageManager mManager;
    private final MctMessagesUtil mMctMessagesUtil;
    private final boolean mIsDownload;
    private final RestoreCancelHandler mRestoreCancelHandler;
    private final DefaultMessagingAppUtils mDefaultMessagingAppUtils;
    private final RestoreManager mRestoreManager;
    private final SharedPreferences mPrefernces;
    private final SharedPreferences.Editor prefEditor;
    Thread mThread;
    /**
     * Previous progress sample. A time of 0 means no sample exists yet, so the first progress call
     * only records a baseline.
     */
    long lastProgressTime;
    long lastBytesTransferred;
    DataCollection dataCollection;
    private AtomicBoolean mPaused = new AtomicBoolean(false);
    /**
     * A separate editor from prefEditor; both write to the same RESTORE_DETAILS file.
     */
    private SharedPreferences.Editor prefsEditor;
    private MediaScannerConnection mediaScanner;
    private volatile boolean mIsRunning;
    private boolean mAutoWifiForget;
    /**
     * Counts final status posts that have not yet answered. Each reply to a post made with
     * getFinalIMessageCallback decrements it, and auto Wi-Fi forget runs when it reaches zero,
     * which happens after the complete and userFinished posts have both replied.
     */
    private AtomicInteger mGlobalStatusMessageCount = new AtomicInteger(2);
    /**
     * When false, downloadAll skips auto restore after a stop and removes the resume keys instead.
     */
    private boolean mrestoreOnCancel = true;
    private long contacts_restore_count = 0;
    private long messages_restore_count = 0;
    /**
     * Set when the retry rounds end with items still failing. From then on, every progress
     * broadcast reports all files as transferred.
     */
    private boolean isRetryFailed = false;
    /**
     * Number of settings applied by importSettingDetails. It decides whether success or failure is
     * recorded at the end of that method.
     */
    private int restoredSettingsCount = 0;


    /**
     * Builds RestoreManager with this handler's RestoreCancelHandler, so cancel calls made here
     * reach the restore work. prefEditor is created once here and reused by every restore
     * callback.
     */
    public TransferHandler(Context context, Log log, Client client, RemoteStorageManager manager,
                           MctMessagesUtil messagesUtil, String progressIntent, String restoreStandardFolder, int progressTrip, boolean isDownload) {
        mIsRunning = false;
        dataCollection = null;
        mAutoWifiForget = false;

        mContext = context;
        mLog = log;
        mClient = client;
        mProgressIntent = progressIntent;
        mProgressTrip = progressTrip;
        mManager = manager;
        mMctMessagesUtil = messagesUtil;
        mIsDownload = isDownload;
        mRestoreCancelHandler = new RestoreCancelHandler();

        mRestoreManager = new RestoreManager(context, mLog, mMctMessagesUtil, restoreStandardFolder, mRestoreCancelHandler);
        mDefaultMessagingAppUtils = new DefaultMessagingAppUtils(context, mLog, mContext.getPackageManager());
        mPrefernces = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        prefEditor = mPrefernces.edit();
        mLog.d(LOG_TAG, "client app is: %s", mContext.getPackageName());
    }

    public String getRemoteStorageManagerTag() {
        return mManager.getTag();
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Replaces the throughput statistic outright and logs its current speed.
     */
    public void setWireStatistic(WireStatistic stat) {
        mStatistic = stat;
        mLog.d(LOG_TAG, "set new Wirestatistic: speed=%d bytes/sec", mStatistic.getBytesPerSecond());
    }

    public long getSessionTime() {
        return sessionTime;
    }

    /**
     * pause and resume only flip a flag. The transfer callbacks expose it through
     * isTransferPaused, and how it is honored is left to the manager code that reads it.
     */
    public void pause() {
        mPaused.set(true);
    }

    public void resume() {
        mPaused.set(false);
    }

    /**
     * Sets the shared stop flag, asks the manager to cancel, and then blocks until the worker
     * thread returns. It must not be called from the worker thread itself, because join would then
     * wait on the current thread.
     */
    public void stop() {
        // The cancel runs on its own thread, so a blocking cancel cannot delay setting mStop
        // below.
        new Thread(new Runnable() {
            public void run() {
                mManager.cancel();
            }
        }).start();

        mStop = true;
        mLog.d(LOG_TAG, "STOP TRANSFER=%b", mStop);
        if (mThread != null) {
            // If the join is interrupted, mThread is not cleared here; afterTransferThreadRun
            // clears it when the worker ends.
            try {
                mThread.join();
                mThread = null;
            } catch (InterruptedException e) {
            }
        }
        mIsRunning = false;
    }

    /**
     * Posts the userFinished status on a new thread so the caller does not wait on the post. Its
     * reply counts toward mGlobalStatusMessageCount.
     */
    public void userFinished() {
        if (mClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postUserFinished();
                }
            }).start();
        }
    }

    /**
     * Entry point for a session. It clears any earlier restore cancel and then starts the worker
     * for the direction fixed at construction. It returns at once, and upload and download ignore
     * the call while a worker already exists.
     */
    public void transfer(boolean autoWifiForget) {
        mAutoWifiForget = autoWifiForget;
        if (mRestoreCancelHandler != null) {
            mRestoreCancelHandler.resetCancel();
        }
        if (mIsDownload) {
            download();
        } else {
            upload();
        }
    }

    /**
     * The finally block resets the running state and applies auto Wi-Fi forget even when uploadAll
     * throws, since the exception is only logged.
     */
    private void upload() {
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mIsRunning = true;
                        mStop = false;
                        uploadAll();
                    } catch (Exception e) {
                        mLog.w(LOG_TAG, "upload(): ", e);
                    } finally {
                        afterTransferThreadRun();
                        handleAutoWifiForget();
                    }
                }
            });
            mThread.start();
        }
    }

    /**
     * Opens a fresh DB for the session, sends the standard categories, then pulls pending items
     * one at a time until none remain or stop is set. broadcastFinished posts completion only when
     * the queue is empty. A stop ends the loop without posting completion. The DB is closed in the
     * finally block.
     */
    private void uploadAll() {
        long T0 = System.currentTimeMillis();
        mDb = new DB(mContext);

        boolean isFirst = true;
        try {
            // True only when no standard item was sent, so the first regular item still triggers
            // an initial progress broadcast.
            isFirst = uploadStandardClasses(); // returns "is first"
            ItemInfo itemInfo;
            do {
                itemInfo = mDb.getNextPendingItem();
                if (itemInfo == null) {
                    broadcastFinished();
                } else {
                    if (isFirst) {
                        isFirst = false;
                        broadcastProgress(itemInfo);
                    }
                    upload(itemInfo);
                }
            } while (!mStop && itemInfo != null);
            // Skipped when an exception leaves the loop, so sessionTime then keeps its old value.
            sessionTime = System.currentTimeMillis() - T0;
        } finally {
            mDb.close();
        }
    }


    /**
     * Hands one local file to the manager for upload. Success marks the item transferred and
     * broadcasts progress. An error goes through broadcastError, which records the failure and
     * broadcasts. An exception thrown by createFile takes the same error path and returns null.
     */
    private File upload(final ItemInfo itemInfo) {
        try {
            final String pathName = itemInfo.getItem().getOriginalPath();
            File localFile = new File(pathName);
            File remote = mManager.createFile(localFile,
                    new RemoteStorageManager.TransferCallback() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(ProgressInfo progressInfo) {
                            broadcastProgress(itemInfo);
                        }

                        @Override
                        public void onError(Exception e) {
                            broadcastError(itemInfo, e, true);
                        }

                        @Override
                        public void onSuccess() {
                            setSuccess(itemInfo);
                            broadcastProgress(itemInfo);
                        }

        // Settings are only applied on the download side, so upload ignores this callback.
        @Override
        public void onSuccessRestoreSettings(Settings setting) {

        }

        @Override
                        public boolean isTransferStopped() {
                            return mStop;
                        }

                        @Override
                        public boolean isTransferPaused() {
                            return mPaused.get();
                        }


                    });

            return remote;
        } catch (Exception e) {
            broadcastError(itemInfo, e, true);
            return null;
        }
    }

    /**
     * Sends every pending standard item, keyed by category name. The first one triggers a progress
     * broadcast so listeners get tallies before any file finishes. Returns true when the map was
     * empty.
     */
    private boolean uploadStandardClasses() {
        Map<String, Item> items = mDb.getStandardItems("pending");
        boolean isFirst = true;
        if (!items.isEmpty()) {
            Iterator<Map.Entry<String, Item>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, Item> entry = iterator.next();
                final String categoryName = entry.getKey();
                final ItemInfo itemInfo = new ItemInfo(entry.getValue(), categoryName);
                if (isFirst) {
                    isFirst = false;
                    broadcastProgress(itemInfo);
                }
                upload(itemInfo);
            }
        }

        return isFirst;
    }

    public void setDataCollection(DataCollection dataCollection) {
        this.dataCollection = dataCollection;
    }

    /**
     * Posts a started status to the peer before downloading. The finally block disconnects the
     * media scanner and resets the running state. Unlike upload, an exception from downloadAll is
     * not caught here, so it ends the thread once the finally block has run.
     */
    private void download() {
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mIsRunning = true;
                        mStop = false;
                        if (mClient != null) {
                            mClient.postGlobalStatus(new Status(Status.Statuses.started),
                                    10000, getIMessageCallback());
                        }
                        downloadAll();
                    } finally {
                        disconnectMediaScanner();
                        afterTransferThreadRun();
                    }
                }
            });
            mThread.start();
        }
    }


    private void postUserFinished() {
        if (mClient != null) {
            mClient.postGlobalStatus(new Status(Status.Statuses.userFinished),
                    10000, getFinalIMessageCallback());
        }
    }

    /**
     * Clearing mThread lets a later transfer call start a new worker.
     */
    private void afterTransferThreadRun() {
        mIsRunning = false;
        mThread = null;
        mLog.d(LOG_TAG, "afterTransferThreadRun: mIsRunning=%b", mIsRunning);
    }

    /**
     * Called when the upload worker ends. On download, it is called once both final status posts
     * have replied.
     */
    public void handleAutoWifiForget() {
        if (mAutoWifiForget) {
            mLog.d(LOG_TAG, "handleAutoWifiForget(): Calling forgetCurrentWiFiNetworkIfWhiteListed");
            Mct.getInstance().forgetCurrentWiFiNetworkIfWhiteListed();
        } else {
            mLog.d(LOG_TAG, "handleAutoWifiForget(): 'auto wifi forget' was not requested");
        }
    }

    /**
     * Connects once per session. Scans requested before the connection completes are skipped by
     * the isConnected checks in download and scanMedia.
     */
    private void connectMediaScanner() {
        if (mediaScanner == null) {
            mediaScanner = new MediaScannerConnection(mContext,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                        }

                        @Override
                        public void onScanCompleted(String finished, Uri uri) {
                        }
                    });
            mediaScanner.connect();
        }
    }

    /**
     * Called at the end of downloadAll and again in the download thread's finally block. Nulling
     * the field makes the second call do nothing.
     */
    private synchronized void disconnectMediaScanner() {
        try {
            if (mediaScanner != null) {
                mediaScanner.disconnect();
                mediaScanner = null;
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Runs the whole download session on the worker thread. It loops in rounds, each downloading
     * the standard categories and then the regular items, until nothing is left to try, stop is
     * set, or the round limit is reached. It then reports a remaining failure, fetches the app
     * shortcuts, sets RESUME_RESTORE, posts completion and may run restore.
     */
    private void downloadAll() {

        // Drops earlier resume markers and per-category restore counts before any new file is
        // fetched.
        clearresumeRestore(mContext);
        // Resets the stop reason to 0 so a value stored by an earlier session is not read for this
        // one.
        resetErrorcode();
        connectMediaScanner();
        long T0 = System.currentTimeMillis();
        mDb = new DB(mContext);
        mDb.resetPending();
        // retryCount starts at 1 and must stay below MAX_RETRIES, so at most four rounds run, with
        // retryCount 1, 2, 3 and 4.
        int retryCount = 1;
        int MAX_RETRIES = 5;
        boolean firstPacket = true;
        OTGManager otg = OTGManager.getInstance(mContext, mLog, mDb);
        int numToTry = mDb.getItemsToTryCount();
        boolean bIsFailedPacket = false;

        while ((!mStop) && (numToTry > 0) && (retryCount < MAX_RETRIES)) {
            // Each round starts with mDb.resetPending, and getItemsToTryCount is read again after
            // the round to decide whether another round is needed.
            mDb.resetPending();
            downloadStandardClasses(bIsFailedPacket);
            ItemInfo itemInfo;
            do {
                // The query used depends on the current OTG mode and a resource flag; see
                // getPendingItem.
                itemInfo = getPendingItem(otg.isIosOTGModeActive());
                if (itemInfo != null) {
                    if (firstPacket) {
                        broadcastProgress(itemInfo);
                        firstPacket = false;
                    }
                    download(itemInfo, bIsFailedPacket);
                }
            } while (!mStop && itemInfo != null);

            numToTry = mDb.getItemsToTryCount();
            retryCount++;
            // After the third round retryCount becomes 4. The fourth and last round therefore runs
            // with bIsFailedPacket true, after a 10-second sleep when the isYeildToUiEnabled
            // resource is set.
            if (retryCount == MAX_RETRIES - 1) {
                mLog.d(LOG_TAG, "isYeildToUiEnabled = " + mContext.getResources().getBoolean(R.bool.isYeildToUiEnabled));
                if (mContext != null && mContext.getResources().getBoolean(R.bool.isYeildToUiEnabled)) {
                    yieldToUI(10000);
                }
                bIsFailedPacket = true;
            }
        }
        // retryCount reaches 5 whenever four rounds ran, whether or not items remain, so the count
        // of items to try is read again.
        if (retryCount >= MAX_RETRIES) {
            mLog.d(LOG_TAG, "Max Retry reached : retryCount = " + retryCount);
            numToTry = mDb.getItemsToTryCount();
            mLog.d(LOG_TAG, "Max Retry reached : numToTry = " + numToTry);
            ItemInfo failedItem = mDb.getFailedItem();
            if ((numToTry > 0) && (failedItem != null) && (failedItem.getItem() != null)) {
                isRetryFailed = true;
                mLog.d(LOG_TAG, "Max Retry reached and Retry Failed = %b, failedItem=%s", isRetryFailed, failedItem.getItem().toString());
                // Wraps the failed item's own status code in a P2PHttpException, so broadcastError
                // records it and sends a final progress update with isRetryFailed already set.
                broadcastError(failedItem, new P2PHttpException(failedItem.getItem().getStatusCode(), HttpStatus.INTERNAL_ERROR.getDescription()), bIsFailedPacket);
            }
        }

        // Skipped on stop, so a stopped session never fetches app shortcuts.
        if (!mStop) {
            downloadAppShortcuts();
        }

        sessionTime = System.currentTimeMillis() - T0;
        mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        prefsEditor = mprefs.edit();
        // RESUME_RESTORE is committed before restore starts, so resumeRestore can find the saved
        // categories if the restore is interrupted; restore's end callback removes it.
        prefEditor.putBoolean("RESUME_RESTORE", true);
        prefEditor.commit();

        broadcastFinished();
        mDb.close();
        sessionTime = System.currentTimeMillis() - T0;


        // When the mct_auto_restore resource is set, restore runs here. The exception is a stopped
        // session with restore-on-cancel turned off: then the resume keys are removed instead, so
        // no later resumeRestore picks them up.
        if (true == mContext.getResources().getBoolean(R.bool.mct_auto_restore)) {
            if (mStop && !mrestoreOnCancel) {
                mLog.d(LOG_TAG, "Cancel Restore");

                prefEditor.remove("RESUME_RESTORE");
                prefEditor.remove("RESTORE_INPROGRESS");
                prefEditor.remove("Resume_restore_count");
                prefEditor.commit();

            } else {
                restore();
            }
        }

        // Deletes the file recorded under the settings.sync key; settings were already applied
        // during download through onSuccessRestoreSettings.
        clearRestoredFiles("settings.sync");
        disconnectMediaScanner();
    }

    /**
     * Chooses among four DB queries. The isResetContentTransferPriority resource picks
     * getPendingItem over getNextPendingItem, and iOS OTG mode passes true to either one. Returns
     * null when no DB is open.
     */
    private ItemInfo getPendingItem(boolean isIosOTG) {

        boolean isReorderCategory = Boolean.FALSE;
        ItemInfo itemInfo = null;
        isReorderCategory = mContext.getResources().getBoolean(R.bool.isResetContentTransferPriority);
        mLog.d(LOG_TAG, "get Pending Items : isReorderCategory = " + isReorderCategory + " : isOTG = " + isIosOTG);

        if (mDb != null) {
            if (isIosOTG) {
                if (isReorderCategory) {
                    itemInfo = mDb.getPendingItem(true);
                } else
                    itemInfo = mDb.getNextPendingItem(true);
            } else {
                if (isReorderCategory) {
                    itemInfo = mDb.getPendingItem();
                } else
                    itemInfo = mDb.getNextPendingItem();
            }
        }
        return itemInfo;
    }

    /**
     * Picks the local target, asks the manager to download into it, and feeds the results back
     * through callbacks. Contacts always go to the cache directory under the contacts meta file
     * name. Standard categories use a plain File unless OTG mode is active, and every other item
     * uses a PeerToPeerFile. Returns the downloaded file, or null when setup or downloadFile
     * throws.
     */
    private File download(final ItemInfo itemInfo, final boolean isRetry) {
        try {
            final Item item = itemInfo.getItem();
            String pathName = item.getOriginalPath();
            File localFile;
            final OTGManager otg = OTGManager.getInstance(mContext, mLog, mDb);

            if (mDb.isStandardCategory(itemInfo.getCategoryName())) {
                if ("contacts.sync".equals(itemInfo.getCategoryName())) {
                    pathName = mContext.getCacheDir().getAbsolutePath() +
                            java.io.File.separator + RemoteStorageManager.META_FILE_NAME_CONTACTS;
                }

                if (otg.isOTGModeActive()) {
                    localFile = new PeerToPeerFile(item, pathName);
                } else
                    localFile = new File(pathName);

            } else {
                localFile = new PeerToPeerFile(item, pathName);
            }
            mLog.v(LOG_TAG, "about to download file=%s", localFile.toString());
            File remote = mManager.downloadFile(localFile,
                    new RemoteStorageManager.TransferCallback() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(ProgressInfo progressInfo) {
                            // Progress is forwarded only while bytes remain. The final state comes
                            // from onSuccess, which resets the written count to 0 before marking
                            // the item transferred.
                            if (progressInfo != null) {
                                if (progressInfo.getBytesTransferred() < progressInfo.getTotalBytes()) {
                                    itemInfo.setWrittenThusFar(progressInfo.getBytesTransferred());
                                    broadcastProgress(itemInfo);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            mLog.d(LOG_TAG, "TRIGGER  broadcastError (2) from onError");
                            if (itemInfo != null) {
                                mLog.d(LOG_TAG, "removing transfer failed restore category from restoring " + itemInfo.getCategoryName());
                                // Only these four categories, compared ignoring case, are taken
                                // off the restore queue in this callback; the catch block below
                                // removes whatever category failed.
                                if ((itemInfo.getCategoryName().equalsIgnoreCase("calllogs.sync")) || (itemInfo.getCategoryName().equalsIgnoreCase("contacts.sync"))
                                        || (itemInfo.getCategoryName().equalsIgnoreCase("sms.sync")) || (itemInfo.getCategoryName().equalsIgnoreCase("mms.sync"))) {
                                    mLog.d(LOG_TAG, "removing transfer failed restore category from restoring " + itemInfo.getCategoryName());
                                    mRestoreManager.removeRestoreCategories(itemInfo.getCategoryName());
                                }
                            }
                            broadcastError(itemInfo, e, isRetry);

                            // A settings failure is recorded as its own status item and skips the
                            // stop-reason checks below.
                            if (itemInfo != null && (itemInfo.getCategoryName().equals("settings.sync")))
                                updateTransferStatus("settings_restore_failed");
                            else if (e != null) {

                                // If All OTG transfer is stopped, especially during iOS OTG
                                if ((otg.isIosOTGModeActive()) &&
                                        (e.toString().contains("mismatch")) &&
                                        !OTGManager.checkIosOtgBackupFolders()) {
                                    // Matched by substring of the exception text. A mismatch in
                                    // iOS OTG mode with the backup folders missing ends the whole
                                    // session: a stop reason is saved, mStop is set and a
                                    // CORRUPTED progress is broadcast.
                                    mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
                                    prefsEditor = mprefs.edit();
                                    prefsEditor.putInt("TRANSFER_STOP_REASON", 998);
                                    prefsEditor.commit();
                                    mStop = true;
                                    broadcastCorrupted();
                                } else if (e.toString().contains("Gone")) {
                                    // An exception whose text contains Gone only stores a
                                    // different stop reason; mStop stays as it was.
                                    mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
                                    prefsEditor = mprefs.edit();
                                    prefsEditor.putInt("TRANSFER_STOP_REASON", 209);
                                    prefsEditor.commit();
                                }
                                // The pause runs for every non-settings error that carries an
                                // exception, whether or not a stop reason was stored.
                                yieldToUI(UI_YIELD); //error scenario
                            }
                        }

                        public void onSuccess() {
                            itemInfo.setWrittenThusFar(0);
                            setSuccess(itemInfo);
                            broadcastProgress(itemInfo);
                        }

        // Receives the decoded Settings for the settings category and applies them right away,
        // before the item is marked transferred.
        @Override
        public void onSuccessRestoreSettings(Settings setting) {
            itemInfo.setWrittenThusFar(0);
            if (itemInfo.getCategoryName().equals("settings.sync"))
                importSettingDetails(setting);
            setSuccess(itemInfo);
            broadcastProgress(itemInfo);
        }

        @Override
                        public boolean isTransferStopped() {
                            return mStop;
                        }

                        @Override
                        public boolean isTransferPaused() {
                            return mPaused.get();
                        }

                    });
            // Both branches pass the file's getId path to scanFile, and only when the scanner is
            // connected.
            if ((remote != null) && (remote instanceof PeerToPeerFile)) {
                scanMedia((PeerToPeerFile) remote);
            } else if ((remote != null) && (remote instanceof File)) {
                if (mediaScanner != null && mediaScanner.isConnected()) {
                    mediaScanner.scanFile(remote.getId(), null);
                }
            }
            return remote;
        } catch (Exception e) {
            // Any exception from setup or downloadFile removes the item's category from the
            // restore queue, whatever that category is, and records the failure.
            mLog.d(LOG_TAG, "From Exception removing transfer failed restore category from restoring " + itemInfo.getCategoryName());
            mRestoreManager.removeRestoreCategories(itemInfo.getCategoryName());
            mLog.d(LOG_TAG, "TRIGGER  broadcastError (1)");
            broadcastError(itemInfo, e, isRetry);
            return null;
        }
    }

    private void scanMedia(PeerToPeerFile remoteFile) {
        if (mediaScanner != null && mediaScanner.isConnected()) {
            mediaScanner.scanFile(remoteFile.getId(), null);
        }
    }

    private boolean skipImaginaryItem(Item item) {
        return IMAGINARY_ITEMS.contains(item.getId());
    }

    /**
     * Downloads each pending standard category except the imaginary items and the MMS attachments,
     * which are fetched after a successful MMS download. Each file that arrives is queued on
     * RestoreManager and saved to preferences, so restore can run now or be resumed later.
     * downloadAll ignores the return value.
     */
    private boolean downloadStandardClasses(boolean bIsFailedPacket) {
        Map<String, Item> items = mDb.getStandardItems("pending");
        boolean isFirst = true;
        if (!items.isEmpty()) {
            isFirst = true;
            Iterator<Map.Entry<String, Item>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, Item> entry = iterator.next();
                final String categoryName = entry.getKey();
                if (skipImaginaryItem(entry.getValue())) {
                    mLog.d(LOG_TAG, "skipping item %s download...", entry.getValue().toString());
                    continue;
                }

                // attachments are downloaded together with the MMS category
                if ("mms.sync.attachments".equals(categoryName)) {
                    continue;
                }

                final ItemInfo itemInfo = new ItemInfo(entry.getValue(), categoryName);
                if (isFirst) {
                    broadcastProgress(itemInfo);
                    isFirst = false;
                }

                File local = download(itemInfo, bIsFailedPacket);
                String folderPath = null;

                // After MMS arrives, the attachments archive is fetched, its path saved under
                // MMS_ATTACHMENTS_FOLDER, and it is unzipped into a sibling folder named after the
                // attachments category; for example, dir/a.zip unpacks into
                // dir/mms.sync.attachments. That folder path goes with the MMS restore entry, and
                // on IOException MMS is queued without a folder.
                if (local != null && "mms.sync".equals(itemInfo.getCategoryName())) {
                    ItemInfo itemAttachmentInfo = new ItemInfo(mDb.getStandardItem("mms.sync.attachments"), "mms.sync.attachments");
                    if (itemAttachmentInfo.getItem() != null) {
                        File attachmentsFile = download(itemAttachmentInfo, bIsFailedPacket);
                        if (attachmentsFile != null) {
                            try {
                                if (mprefs == null) {
                                    mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
                                }
                                SharedPreferences.Editor prefsEditor = mprefs.edit();
                                prefsEditor.putString("MMS_ATTACHMENTS_FOLDER", attachmentsFile.getId());
                                prefsEditor.commit();
                                java.io.File originalZipFile = new java.io.File(attachmentsFile.getId());
                                java.io.File attachmentsDestinationFolder = new java.io.File(originalZipFile.getParent(), itemAttachmentInfo.getCategoryName());
                                ZipUtils.unzip(originalZipFile, attachmentsDestinationFolder);
                                folderPath = attachmentsDestinationFolder.getAbsolutePath();
                            } catch (IOException io) {
                                folderPath = null;
                            }
                        }
                    }
                }
                // A null local means the download failed, so that category is neither queued nor
                // saved.
                if (local != null && mDb.isStandardCategory(itemInfo.getCategoryName())) {
                    mRestoreManager.addCategory
                            (new RestoreCategoryInfo(categoryName, itemInfo.getItem().getCount(),
                                    local.getId(), folderPath));

                    saveForRestoreLater(categoryName, itemInfo.getItem().getCount(),
                            local.getId(), itemInfo.getItem().getSizeInBytes(), folderPath);
                }
            }
        }
        return isFirst;
    }

    /**
     * Final pass after the retry rounds, always with the retry flag set.
     * application_shortcuts.sync is listed among the imaginary items, so downloadStandardClasses
     * skips it and this is the only place it is fetched. Any other category still pending is only
     * logged.
     */
    private void downloadAppShortcuts() {
        Map<String, Item> items = mDb.getStandardItems("pending");
        if (!items.isEmpty()) {
            Iterator<Map.Entry<String, Item>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, Item> entry = iterator.next();
                final String categoryName = entry.getKey();
                if (("application_shortcuts.sync").equals(categoryName)) {
                    final ItemInfo itemInfo = new ItemInfo(entry.getValue(), categoryName);
                    File local = download(itemInfo, true);
                    if (local != null && mDb.isStandardCategory(itemInfo.getCategoryName())) {
                        mRestoreManager.addCategory
                                (new RestoreCategoryInfo(categoryName, itemInfo.getItem().getCount(),
                                        local.getId(), null));

                        saveForRestoreLater(categoryName, itemInfo.getItem().getCount(),
                                local.getId(), itemInfo.getItem().getSizeInBytes(), null);
                    }
                } else {
                    mLog.w(LOG_TAG, "last download step gives me %s category pending", categoryName);
                }
            }
        }
    }

    private void applySettings() {
        Map<String, Item> items = mDb.getStandardItems("pending");
        Iterator<Map.Entry<String, Item>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, Item> entry = iterator.next();
            if (DB.isSetting(entry.getKey())) {
                mRestoreManager.addCategory(
                        new RestoreCategoryInfo(entry.getKey(), null, null));
            }
        }
    }

    /**
     * Builds a tally snapshot from the DB, adds the in-flight bytes of this item, and pushes it to
     * the peer. It then sends a local broadcast on mProgressIntent with the tallies, the
     * throughput and this item's error details under the progress extra. broadcastError also calls
     * it, so every failure produces a progress event.
     */
    private void broadcastProgress(ItemInfo itemInfo) {
        AllTransferableCategories allTransferableCategories = mDb.getTallyAllCategories();
        final String categoryName = itemInfo.getCategoryName();
        allTransferableCategories.adjustTransferred(itemInfo);
        updateServerProgress(allTransferableCategories, categoryName);

        if ((isRetryFailed) && (null != allTransferableCategories)) {
            mLog.d(LOG_TAG, "Max Retry reached : reset tallies transferred files : " + allTransferableCategories.getTotalFiles());
            allTransferableCategories.setTransferredFiles(allTransferableCategories.getTotalFiles());
        }
        Bundle data = new Bundle();
        data.putSerializable("wireStatistic", mStatistic);
        data.putSerializable("tallies", allTransferableCategories);
        data.putString("item_category_name", categoryName);
        data.putInt("item_error_count", itemInfo.getItem().getErrorCount());
        data.putInt("item_extended_error", itemInfo.getItem().getStatusCode());
        data.putString("item_last_exception", itemInfo.getItem().getStatus());
        Intent intent = new Intent(mProgressIntent);
        intent.putExtra("progress", data);
        MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);


        // Sleeps 1 ms after each broadcast.
        yieldToUI(1);
    }

    /**
     * Turns tallies into ItemCategory rows for the peer's status and updates the throughput
     * statistic. When the remote version compares greater than the local one (compare returns 1),
     * SMS, MMS and attachment rows are merged into one messages.sync row, and the current category
     * is reported under that name.
     */
    private void updateServerProgress(final AllTransferableCategories allTransferableCategories, String categoryName) {
        String _categoryName = categoryName;
        boolean isUpgrade = false;
        if ((this.mManager.getRemoteVersion() != null) && (this.mManager.getRemoteVersion().compare(this.mManager.getLocalVersion()) == 1)) {
            isUpgrade = true;
        }
        if (isUpgrade && (categoryName.equals("sms.sync") || categoryName.equals("mms.sync") || categoryName.equals("mms.sync.attachments"))) {
            _categoryName = "messages.sync";
        }
        ItemCategory messagesCategory = new ItemCategory("messages.sync", 0, 0, 0, 0, 0);
        List<ItemCategory> listofCategories = new ArrayList<>();
        ItemCategory itemCategoryTemp = null;
        for (int i = 0; i < allTransferableCategories.size(); i++) {
            TransferableCategory category = allTransferableCategories.get(i);
            String curCategoryName = category.getName();

            if (isUpgrade && (curCategoryName.equals("sms.sync")
                    || curCategoryName.equals("mms.sync") || curCategoryName.equals("mms.sync.attachments"))) {
                // Example: SMS with 10 files, 4 done, and MMS with 5 files, 1 done, give a
                // messages.sync row of 15 files with 5 completed. Bytes add the same way, with
                // completed bytes taken as size minus remaining.
                messagesCategory = new ItemCategory("messages.sync", messagesCategory.getTotalFiles() + category.getCount(),
                        messagesCategory.getCompletedFiles() + category.getTransferredFiles(), 0, messagesCategory.getTotalBytes() + category.getSizeInBytes(),
                        messagesCategory.getCompletedBytes() + (category.getSizeInBytes() - category.getRemaining()));
            } else {
                itemCategoryTemp = new ItemCategory(curCategoryName, category.getCount(), category.getTransferredFiles(), 0, category.getSizeInBytes(),
                        category.getSizeInBytes() - category.getRemaining());
                listofCategories.add(itemCategoryTemp);
            }
        }
        // The merged row is sent only once at least one message file is done, and it carries one
        // less completed file than the sum, so the example above posts 4 of 15.
        if (isUpgrade && messagesCategory.getCompletedFiles() > 0) {
            itemCategoryTemp = new ItemCategory("messages.sync", messagesCategory.getTotalFiles(), messagesCategory.getCompletedFiles() - 1, 0, messagesCategory.getTotalBytes()
                    , messagesCategory.getCompletedBytes());
            listofCategories.add(itemCategoryTemp);
        }
        final ItemCategory[] items = listofCategories.toArray
                (new ItemCategory[listofCategories.size()]);

        if (allTransferableCategories != null) {
            // Example: 2000 ms after the last sample with 1,000,000 more bytes transferred, the
            // pair 2000 and 1000000 is added to the statistic.
            if (lastProgressTime > 0) {
                long millis = System.currentTimeMillis() - lastProgressTime;
                long bytes = allTransferableCategories.getBytesTransferred()
                        - lastBytesTransferred;
                mStatistic.add(millis, bytes);
                mLog.d(LOG_TAG, "added new Wirestatistic: speed=%d bytes/sec",
                        mStatistic.getBytesPerSecond());
            }
            lastProgressTime = System.currentTimeMillis();
            lastBytesTransferred = allTransferableCategories.getBytesTransferred();

            final String finalCategoryName = _categoryName;
            if (mClient != null) {
                // Each update is posted on its own new thread, and a P2PException from the post is
                // dropped.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mClient.postGlobalStatus(new Status("progress", items,
                                            finalCategoryName,
                                            mStatistic.calculateMilliseconds(allTransferableCategories.getBytesRemaining())),
                                    10000, getIMessageCallback());
                        } catch (P2PException e) {
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Posts complete with the final callback, which counts toward the two replies that trigger
     * auto Wi-Fi forget. downloadAll always calls it; uploadAll calls it only when the queue
     * drains.
     */
    private void broadcastFinished() {
        mLog.d(LOG_TAG, "Done downloading content, may send status.complete");
        if (mClient != null) {
            mClient.postGlobalStatus(new Status(Status.Statuses.complete),
                    10000, getFinalIMessageCallback());
        }

    }

    /**
     * Sends a progress intent with only item_last_exception set to CORRUPTED and no tallies or
     * statistics, so receivers see a bundle without those keys.
     */
    private void broadcastCorrupted() {
        mLog.d(LOG_TAG, "Corrupted content!!");
        Bundle data = new Bundle();
        data.putString("item_last_exception", "CORRUPTED");
        Intent intent = new Intent(mProgressIntent);
        intent.putExtra("progress", data);
        MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        yieldToUI(1);
    }

    /**
     * Updates the item's error count and status before marking it failed. HTTP responses equal to
     * GONE, SIZE_MISMATCH or INTERNAL_ERROR reset the count to 0, other HTTP errors add 1, and
     * non-HTTP exceptions add the weight of the NetworkException matched from the message. A null
     * exception skips all of this and only marks the item failed.
     */
    private void broadcastError(ItemInfo itemInfo, Exception e, boolean bIsFailedPacket) {
        Item item = itemInfo.getItem();
        if (e != null) {
            mLog.w(LOG_TAG, "broadcastError(): item=%s", e, item.toString());
            boolean isP2PHttpException = e instanceof P2PHttpException;
            boolean isGone = false;
            if (isP2PHttpException) {
                P2PHttpException pe = (P2PHttpException) e;
                isGone = (pe.getResponseCode() == HttpStatus.GONE.getRequestStatus()) ||
                        (pe.getResponseCode() == HttpStatus.SIZE_MISMATCH.getRequestStatus()) ||
                        (pe.getResponseCode() == HttpStatus.INTERNAL_ERROR.getRequestStatus());
            }
            if (isGone) {
                item.setErrorCount(0);
                item.setStatusCode((((P2PHttpException) e).getResponseCode()));
            } else if (isP2PHttpException) {
                item.setErrorCount(item.getErrorCount() + 1);
                item.setStatusCode((((P2PHttpException) e).getResponseCode()));
            } else {
                NetworkException NE = parseCommException(e);
                item.setErrorCount(item.getErrorCount() + NE.getWeight());
                item.setStatusCode(NE.getRetCode());
                item.setStatus(NE.getDescription());
            }

            mLog.w(LOG_TAG, "P2PHttpException/Gone=%b/%b, item.errorCount=%d",
                    isP2PHttpException, isGone, item.getErrorCount());
        }
        mDb.setItemFailed(itemInfo.getCategoryName(), item, bIsFailedPacket);
        broadcastProgress(itemInfo);

    }

    /**
     * Scans the NetworkException values in declaration order and takes the first whose name occurs
     * in the exception's toString text, falling back to MiscCommunicationError. When names
     * overlap, the earlier constant wins.
     */
    private NetworkException parseCommException(Exception e) {
        String exceptionMessage = e.toString();
        NetworkException NE = NetworkException.MiscCommunicationError;

        if (exceptionMessage != null) {
            for (NetworkException networkException : NetworkException.values()) {
                if (exceptionMessage.contains(networkException.getName())) {
                    NE = networkException;
                    break;
                }
            }
        }
        mLog.d(LOG_TAG, "parser returned NE=%s (wei=%d)", NE.getDescription(), NE.getWeight());
        return NE;

    }

    private void setSuccess(ItemInfo itemInfo) {
        mDb.setItemTransferred(itemInfo.getCategoryName(), itemInfo.getItem());
    }

    public boolean isDownloading() {
        return mIsDownload;
    }

    /**
     * Used for start and progress posts, whose outcomes are ignored.
     */
    private IMessageCallback getIMessageCallback() {
        return new IMessageCallback() {

            @Override
            public void success() {
            }

            @Override
            public void error(P2PException e) {
            }

            @Override
            public void onUnauthorized() {
            }
        };
    }

    /**
     * All three outcomes count as an answer, so a failed or unauthorized final post still lets
     * Wi-Fi forget run. The counter starts at 2 and is not reset anywhere in this class, so it
     * reaches zero at most once per instance.
     */
    private IMessageCallback getFinalIMessageCallback() {
        return new IMessageCallback() {

            @Override
            public void success() {
                onFinished();
            }

            @Override
            public void error(P2PException e) {
                onFinished();
            }

            @Override
            public void onUnauthorized() {
                onFinished();
            }

            private void onFinished() {
                if (mGlobalStatusMessageCount.decrementAndGet() == 0) {
                    handleAutoWifiForget();
                }
            }
        };
    }

    /**
     * Should the standard contacts be restored
     */
    public void setRestoreStandardContacts(boolean val) {
        mRestoreManager.setRestoreStandardContacts(val);
    }

    public int getStandardContactCount() {
        return mRestoreManager.getStandardContactCount();
    }

    public void setStandardContactCount(int count) {
        mRestoreManager.setStandardContactCount(count);
    }

    /**
     * Method to set the restoreOnCancel Flag
     */
    public void setrestoreOnCancel(boolean val) {
        mLog.d(LOG_TAG, "Set Restore On Cancel:" + val + mRestoreCancelHandler.isCanceled());
        mrestoreOnCancel = val;
        if (!mrestoreOnCancel) {
            mstopDataclassName = 0;
            mRestoreCancelHandler.cancel(0);
            mRestoreManager.removeRestoreCategories("contacts.sync");
            mRestoreManager.removeRestoreCategories("calllogs.sync");
            mRestoreManager.removeRestoreCategories("messages.sync");

            stop();
            clearresumeRestore(mContext);
            clearNotifications(mContext);
            mLog.d(LOG_TAG, "Set Restore On Cancel333:" + val + mRestoreCancelHandler.isCanceled());
        }
    }

    /**
     * Cancels restore for the given data class id and stops the transfer. The id is stored only
     * after stop returns; a value of 1 makes categoryEnd remove that category's saved keys.
     */
    public void cancelDataclassRestore(int stopDataClassID) {
        mLog.d(LOG_TAG, "Set Restore On Cancel2:" + stopDataClassID + mRestoreCancelHandler.isCanceled());
        mRestoreCancelHandler.cancel(stopDataClassID);
        stop();
        mstopDataclassName = stopDataClassID;
        clearNotifications(mContext);
        mLog.d(LOG_TAG, "Set Restore On Cancel3:" + stopDataClassID + mRestoreCancelHandler.isCanceled());
    }


    /**
     * Applies received settings: wallpapers first, then volumes and ringer mode read from the
     * first Wi-Fi entry. Each success is counted in restoredSettingsCount and recorded as a status
     * item, and nothing is applied unless at least one Wi-Fi entry exists. At the end,
     * custom_restore_settings is recorded when something was applied and isAtt is false, and
     * settings_restore_failed when nothing was.
     */
    private void importSettingDetails(Settings settings) {
        try {
            if (settings != null) {
                Wifis wifis = settings.getWifis();
                WallPapers wallPapers = settings.getWallpapers();
                if (wifis != null) {
                    List<Wifi> listOfWifis = wifis.getWifis();
                    if ((listOfWifis != null) && (listOfWifis.size() > 0)) {

                        Wifi cur_wifi = listOfWifis.get(0);
                        try {
                            // A missing wallpaper list throws here and is swallowed, so the sound
                            // settings below still run.
                            List<Wallpaper> listofWallpapers = wallPapers.getWallpapers();
                            for (Wallpaper wallpaper : listofWallpapers) {
                                try {
                                    insert(wallpaper);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                            // Ring Volume
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isAtt()) {
                                restoreSoundSettings(AudioManager.STREAM_RING,
                                        getVolumePercentage(cur_wifi.getRingVolume(), audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)), 0);
                            }
                            // Notification Volume
                            restoreSoundSettings(AudioManager.STREAM_NOTIFICATION,
                                    getVolumePercentage(cur_wifi.getNotificationVolume(), audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)), 0);
                            // system Volume
                            restoreSoundSettings(AudioManager.STREAM_SYSTEM,
                                    getVolumePercentage(cur_wifi.getSystemVolume(), audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)), 0);
                            // Media volume
                            restoreSoundSettings(AudioManager.STREAM_MUSIC,
                                    getVolumePercentage(cur_wifi.getMediaVolume(), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                            //RingMode
                            if (isAtt())
                                restoreRingerMode(cur_wifi.getRingMode());

                        } catch (Exception e) {
                            mLog.d("Sound Settings Exception", "restoring RinggerMode" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (restoredSettingsCount > 0 && !isAtt())
                updateTransferStatus("custom_restore_settings");
            if (restoredSettingsCount <= 0)
                updateTransferStatus("settings_restore_failed");
        } catch (Exception e) {
            mLog.d(LOG_TAG, "Exception while restoring settings : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Decodes the pixel bytes and sets the system wallpaper only for the entry named main. Below
     * Lollipop it decodes at half size (inSampleSize 2), so 1080x1920 becomes 540x960. Only a
     * successful set is recorded and counted.
     */
    private void insert(Wallpaper wallpaper) {
        // save wallpaper in pixels
        boolean isSettingSuccess = false;
        try {
            String name = wallpaper.getName();
            boolean isMain = name.equals(MAIN);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 1 : 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(wallpaper.getPixels(), 0, wallpaper.getPixels().length, options);
            if (bitmap != null && isMain) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
                wallpaperManager.setBitmap(bitmap);
                isSettingSuccess = true;
            }
        } catch (Exception e) {
            mLog.d(LOG_TAG, "Setting wallpaper..Failed " + e.getMessage());
            e.printStackTrace();
        }
        if (isSettingSuccess) {
            updateTransferStatus("wallpaper_settings");
            restoredSettingsCount++;
        }
    }

    /**
     * Records a settings result as a one-count item in the DB. settings_restore_failed is stored
     * as failed. When isAtt is true, or for custom_restore_settings, other names go through
     * insertPendingSettingsStandardItem; otherwise insertPendingSettingsWL is used. In both cases
     * the item is then marked transferred.
     */
    private void updateTransferStatus(String categoryName) {
        long value = 1;
        Item item = new Item(categoryName, "", "transferred", value, 1);
        item.setErrorCount(0);
        mLog.d(LOG_TAG, "Update Transfer Status " + categoryName);
        if (isAtt() || categoryName.equals("custom_restore_settings") || categoryName.equals("settings_restore_failed")) {
            if (categoryName.equals("settings_restore_failed")) {
                mDb.setItemFailed(categoryName, item, true);
            } else {
                mDb.insertPendingSettingsStandardItem(categoryName, item);
                mDb.setItemTransferred(item.getId(), item);
            }
        } else {
            mDb.insertPendingSettingsWL(categoryName, item);
            mDb.setItemTransferred(item.getId(), item);
        }
    }

    /**
     * True when the operator code from MctUtils is empty or equals the one literal compared here,
     * ignoring case.
     */
    private boolean isAtt() {
        boolean att = false;
        String currentOPCO = MctUtils.getCurrent_Opco();
        if (currentOPCO.isEmpty()) {
            att = true;
        } else if (currentOPCO.equalsIgnoreCase("att")) {
            att = true;
        }
        return att;
    }

    /**
     * Sets the stream volume and records it under the name from getSettingsCategory. If
     * setStreamVolume throws, nothing is recorded or counted.
     */
    private void restoreSoundSettings(int streamType, int streamValue, int flags) {
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(streamType, streamValue, flags);
            updateTransferStatus(getSettingsCategory(streamType));
            restoredSettingsCount++;
        } catch (Exception e) {
            mLog.d(LOG_TAG, "Exception while restoring sound settings : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stream types not listed map to Invalid_Key.
     */
    private String getSettingsCategory(int streamType) {
        String categoryName = "Invalid_Key";
        switch (streamType) {
            case AudioManager.STREAM_RING:
                categoryName = "ring_volume";
                break;
            case AudioManager.STREAM_ALARM:
                categoryName = "alarm_volume";
                break;
            case AudioManager.STREAM_NOTIFICATION:
                categoryName = "notification_volume";
                break;
            case AudioManager.STREAM_VOICE_CALL:
                categoryName = "voice_call_volume";
                break;
            case AudioManager.STREAM_SYSTEM:
                categoryName = "system_volume";
                break;
            case AudioManager.STREAM_MUSIC:
                categoryName = "media_volume";
                break;
            default:
                break;
        }
        return categoryName;
    }

    /**
     * Works only below Android N. It applies the mode and records sound_profile_on,
     * sound_profile_mute or sound_profile_vibrate, or Ringer_mode for any other value.
     */
    private void restoreRingerMode(int ringerMode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(ringerMode);
                String key_value = "Ringer_mode";
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        key_value = "sound_profile_on";
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        key_value = "sound_profile_mute";
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        key_value = "sound_profile_vibrate";
                        break;
                }
                updateTransferStatus(key_value);
                restoredSettingsCount++;
            } catch (Exception e) {
                mLog.d(LOG_TAG, "Exception while restoring RingerMode : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales a percentage from 0 to 100 to the stream's volume index with integer division,
     * rounding down but never to 0 when the percentage is positive. Example: 5 percent of a
     * maximum of 7 gives 35 / 100 = 0, raised to 1; 50 percent gives 3.
     */
    private int getVolumePercentage(int percentValue, int streamMaxValue) {
        int valueToSet = (percentValue * streamMaxValue) / 100;
        if ((valueToSet < 1) && (percentValue > 0)) {
            valueToSet = 1;
        }
        mLog.d(LOG_TAG, "Volume Level = " + percentValue + " : streamMaxValue = " + streamMaxValue + " : Percent Value = " + valueToSet);
        return valueToSet;
    }

    /**
     * Gives RestoreManager its per-category status preferences; restore calls this before each
     * run.
     */
    public void setSharedPrefs() {
        mRestoreManager.setSharedPreferences(mContext.getSharedPreferences("RESTORE_PREF_CATEGORY_STATUS", Context.MODE_PRIVATE));
    }

    /**
     * When MctUtils.isTargetSDK_this returns true for Android O, the restore notification channel
     * is deleted; otherwise all of this app's notifications are cancelled. Failures are ignored.
     */
    private void clearNotifications(Context context) {
        try {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if ((MctUtils.isTargetSDK_this(Build.VERSION_CODES.O, context))) {
                notificationManager.deleteNotificationChannel(context.getString(R.string.mct_restore_notification_android_O_Channel));
            } else {
                notificationManager.cancelAll();
            }
        } catch (final Exception ignore) {
        }
    }

    /**
     * Sleeps the calling thread; values of 0 or less become 1 ms. An interrupt ends the sleep
     * early, and the interrupt flag is not set again.
     */
    protected static void yieldToUI(int extraIdleGiveAwayInterval) {
        int sleepInterval = (extraIdleGiveAwayInterval > 0) ? extraIdleGiveAwayInterval : 1;
        try {
            Thread.sleep(sleepInterval);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Waits briefly, then hands the queued categories to RestoreManager.run, skipping the call
     * while restoreStarted is set. The TransferProgress callbacks mirror progress into
     * RESTORE_DETAILS so resumeRestore can pick up after an interruption. When run returns, the
     * per-category restore keys are cleared.
     */
    public void restore() {
        mLog.d(LOG_TAG, "RestoreManager. status " + restoreStarted);

        yieldToUI(UI_YIELD); // wait for UI to catch up
        if (!restoreStarted) {
            restoreStarted = true;
            setSharedPrefs();
            mRestoreManager.run(new TransferProgress() {

                @Override
                public void start() {
                    mLog.d(LOG_TAG, "RestoreManager.start()");
                    // Marks a restore in progress with this process id and sets both iOS flags to
                    // false.
                    prefEditor.putString("RESTORE_INPROGRESS", "YES");
                    prefEditor.putLong("PROCESS_ID", android.os.Process.myPid());
                    prefEditor.putBoolean("IOS_13_ABOVE", false);
                    prefEditor.putBoolean("IOS", false);
                    cancelResumeRestore = false;
                    prefEditor.commit();

                    if (!MctUtils.isStandaloneApp(mContext) && RestoreManager.isDeviceCompatible) {
                        clearNotifications(mContext);
                    }

                    yieldToUI(UI_YIELD); // wait for UI to catch up
                }

                @Override
                public void end() {
                    mLog.d(LOG_TAG, "RestoreManager.end()");
                    // Removes every resume marker, so a finished restore is not resumed, and
                    // disables the messaging components.
                    prefEditor.remove("RESTORE_INPROGRESS");
                    prefEditor.remove("RESUME_RESTORE");
                    prefEditor.remove("Resume_restore_count");
                    prefEditor.remove("PROCESS_ID");
                    prefEditor.remove("MMS_ATTACHMENTS_FOLDER");
                    prefEditor.commit();
                    mDefaultMessagingAppUtils.disableMessagingComponents();
                    restoreStarted = false;
                    yieldToUI(UI_YIELD); // wait for UI to catch up
                }

                @Override
                public void categoryStart(String categoryName) {
                    mLog.d(LOG_TAG, "RestoreManager.categoryStart(%s)", categoryName);
                    prefEditor.putString("RESTORE_CATEGORY_NAME_START", categoryName);
                    if (categoryName.equalsIgnoreCase("messages.sync")) {
                        prefEditor.putBoolean("MESSAGES_RESTORE_FINISHED", false);
                        prefEditor.putLong("TOTAL_MESSAGES_COUNT", 0);
                    }
                    prefEditor.commit();
                    yieldToUI(UI_YIELD); // wait for UI to catch up
                }

                @Override
                public void categoryEnd(String categoryName) {
                    mLog.d(LOG_TAG, "RestoreManager.categoryEnd(%s)", categoryName);
                    prefEditor.putString("RESTORE_CATEGORY_NAME_END", categoryName);
                    if (categoryName.equalsIgnoreCase("messages.sync")) {
                        // Total restored messages is the sum of the SMS and MMS counts written by
                        // categoryProgress; for example, 120 + 30 = 150.
                        messages_restore_count = mprefs.getLong("RESTORE_sms.sync_COUNT", 0) + mprefs.getLong("RESTORE_mms.sync_COUNT", 0);
                        prefEditor.putLong("TOTAL_MESSAGES_COUNT", messages_restore_count);
                        prefEditor.putBoolean("MESSAGES_RESTORE_FINISHED", true);
                        clearRestoredFiles("sms.sync");
                        if (mprefs.getString("MMS_ATTACHMENTS_FOLDER", "") != null) {
                            clearRestoredFiles("mms.sync");
                            clearRestoredFiles("MMS_ATTACHMENTS_FOLDER");
                        }
                    } else {
                        if (categoryName.equalsIgnoreCase("contacts.sync")) {
                            contacts_restore_count = mprefs.getLong("RESTORE_contacts.sync_COUNT", 0);
                            prefEditor.putLong("RESTORED_CONTACTS_COUNT", contacts_restore_count);
                        }
                        clearRestoredFiles(categoryName);
                    }
                    if (mstopDataclassName == 1) {
                        prefEditor.remove(categoryName);
                        prefEditor.remove(categoryName + "-Size");
                        prefEditor.remove(categoryName + "-Folder-Path");
                        prefEditor.remove("RESTORE_" + categoryName + "_COUNT");
                    }
                    prefEditor.commit();

                    yieldToUI(UI_YIELD); // wait for UI to catch up
                }

                @Override
                public void categoryProgress(String categoryName, ProgressInfo progressInfo) {
                    mLog.d(LOG_TAG, "RestoreManager.categoryProgress(%s), restored: %d, from: %d",
                            categoryName, progressInfo.getBytesTransferred(), progressInfo.getTotalBytes());
                    // Keys are built from the category name, for example
                    // RESTORE_contacts.sync_COUNT. resumeRestore reads the same key as the point
                    // to resume from, and clearRestoreInProgressPrefs removes it.
                    prefEditor.putLong("RESTORE_" + categoryName + "_COUNT", progressInfo.getBytesTransferred());
                    prefEditor.putLong("RESTORE_" + categoryName + "_TOTALCOUNT", progressInfo.getTotalBytes());
                    prefEditor.commit();
                    yieldToUI(UI_YIELD); // wait for UI to catch up
                }

                @Override
                public void error(Exception e) {
                    // An error for the whole run clears restoreStarted, so a new restore may
                    // start, and leaves the resume keys in place.
                    mLog.e(LOG_TAG, "RestoreManager.error()", e);
                    prefEditor.putString("RESTORE_ERROR", e.toString());
                    restoreStarted = false;
                    prefEditor.commit();
                    yieldToUI(UI_YIELD); // wait for UI to catch up
                }

                @Override
                public void categoryError(String categoryName, Exception e) {
                    // A failed category has its downloaded file deleted. For messages, the
                    // messaging components are disabled and the messages part is marked finished
                    // so readers stop waiting on it.
                    clearRestoredFiles(categoryName);
                    mLog.e(LOG_TAG, "RestoreManager.categoryError(%s)", e, categoryName);
                    prefEditor.putString("RESTORE_EXCEPTION", e.toString());
                    if (categoryName.equalsIgnoreCase("messages.sync")) {
                        mDefaultMessagingAppUtils.disableMessagingComponents();
                        prefEditor.putBoolean("MESSAGES_RESTORE_FINISHED", true);
                    }
                    prefEditor.commit();
                    yieldToUI(UI_YIELD); // wait for UI to catch up
                }
            });
            // Runs after RestoreManager.run returns, whatever the outcome.
            clearRestoreInProgressPrefs(mContext);
        }
    }

    /**
     * Looks up the path saved under the given key in mprefs and deletes its canonical file. If the
     * file still exists, it also tries Context.deleteFile with the bare file name, which targets
     * the app's private files directory. Errors are only logged.
     */
    private void clearRestoredFiles(String categoryName) {
        try {
            String fileName = mprefs.getString(categoryName, "");
            java.io.File fileToDelete = new java.io.File(fileName);
            java.io.File filepath = fileToDelete.getCanonicalFile();
            filepath.delete();
            mLog.d(LOG_TAG, "removing restored files " + categoryName + fileToDelete);
            if (fileToDelete.exists()) {
                if (mContext != null) {
                    mContext.getApplicationContext().deleteFile(fileToDelete.getName());
                }
            }
            mLog.d(LOG_TAG, "removing restored files " + categoryName + fileToDelete);

        } catch (Exception ex) {
            mLog.e(LOG_TAG, "File Delete Exception  ", ex);
        }

    }

    private void updateRestoreCategories() {
        mDb = new DB(mContext);
        if (mDb != null) {
            Map<String, List<Item>> failedItemsList = mDb.getFailedItems();
            mLog.d(LOG_TAG, "removing transfer from update restore catageory ");
            if (failedItemsList != null) {
                for (String key : failedItemsList.keySet()) {
                    List<Item> failedItems = failedItemsList.get(key);
                    mLog.d(LOG_TAG, "failedItems: %s, size: ", key, failedItems.size());
                    SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE).edit();
                    for (int itemIndex = 0; itemIndex < failedItems.size(); itemIndex++) {
                        mLog.d(LOG_TAG, "    %d. %s", itemIndex, failedItems.get(itemIndex).toString());
                        String itemName = failedItems.get(itemIndex).toString();
                        mLog.d(LOG_TAG, "removing 222transfer failed restore category from restoring " + itemName);
                        mRestoreManager.removeRestoreCategories(itemName);
                        prefsEditor.remove(itemName);
                        prefsEditor.remove(itemName + "-Size");
                        prefsEditor.remove(itemName + "-Folder-Path");
                        prefsEditor.remove("RESTORE_" + itemName + "_COUNT");
                        prefsEditor.commit();
                    }
                }
            }
        }
    }

    private void resetErrorcode() {
        mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        prefsEditor = mprefs.edit();
        prefsEditor.putInt("TRANSFER_STOP_REASON", 0);
        prefsEditor.commit();
    }

    /**
     * Static so it can run without a handler. It resets RestoreManager.mRestored to the localized
     * restored text, clears the per-category progress keys, and removes the resume flag and the
     * saved completion string.
     */
    public static void clearresumeRestore(Context mContext) {
        SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE).edit();
        RestoreManager.mRestored = mContext.getString(R.string.mct_restore_notification_restored);
        clearRestoreInProgressPrefs(mContext);

        prefsEditor.remove("RESUME_RESTORE");

        prefsEditor.remove("Restore_complete_string");
        prefsEditor.commit();
        yieldToUI(UI_YIELD);
    }

    /**
     * For contacts, call logs, SMS and MMS, removes the saved file path, size, folder path and
     * restored count. The -Count key written by saveForRestoreLater stays, but resumeRestore also
     * needs the path, so a cleared category is not queued again.
     */
    public static void clearRestoreInProgressPrefs(Context mContext) {
        SharedPreferences prefsstored = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsstoredEditor = prefsstored.edit();
        String[] categoryNames = new String[]{"contacts.sync", "calllogs.sync", "sms.sync", "mms.sync"};
        long restoredCount = 0;
        for (int index = 0; index < categoryNames.length; index++) {
            String categoryName = categoryNames[index];
            restoredCount = prefsstored.getLong("RESTORE_" + categoryName + "_COUNT", 0);
            prefsstoredEditor.remove(categoryName);
            prefsstoredEditor.remove(categoryName + "-Size");
            prefsstoredEditor.remove(categoryName + "-Folder-Path");
            prefsstoredEditor.remove("RESTORE_" + categoryName + "_COUNT");
        }
        prefsstoredEditor.commit();
        yieldToUI(UI_YIELD);
    }

    /**
     * Rebuilds the restore queue from RESTORE_DETAILS when RESUME_RESTORE is set, then calls
     * restore. A category is queued only when its saved path is non-empty and its -Count is above
     * 0, and it resumes at the stored restored count. In the standalone app, SMS and MMS are left
     * out unless this app is the default SMS app.
     */
    public void resumeRestore() {

        if (mprefs == null) {
            mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        }

        boolean isResumeRestore = mprefs.getBoolean("RESUME_RESTORE", false);
        mLog.d(LOG_TAG, "resumeRestore(): %s=%b", "RESUME_RESTORE", isResumeRestore);
        if (isResumeRestore) {

            String LocalizationsCompleteString = mprefs.getString("Restore_complete_string", "");
            if (LocalizationsCompleteString != null && LocalizationsCompleteString.length() > 0) {
                RestoreManager.mRestored = LocalizationsCompleteString;
                mLog.d(LOG_TAG, "Restore complete String:%s", RestoreManager.mRestored);
            }

            String[] categoryNames;

            String defaultsmspackage = Telephony.Sms.getDefaultSmsPackage(mContext);
            if ((MctUtils.isStandaloneApp(mContext)) && (defaultsmspackage == null || !defaultsmspackage.equals(mContext.getPackageName()))) {
                categoryNames = new String[]{"contacts.sync", "calllogs.sync"};
            } else {
                categoryNames = new String[]{"contacts.sync", "calllogs.sync", "sms.sync", "mms.sync"};
            }

            for (int i = 0; i < categoryNames.length; i++) {
                String categoryName = categoryNames[i];
                String fileToOpen = mprefs.getString(categoryName, "");
                String folderPath = mprefs.getString(categoryName + "-Folder-Path", "");
                Long size = mprefs.getLong(categoryName + "-Size", 0);
                int Count = mprefs.getInt(categoryName + "-Count", 0);
                int restoredCount = (int) mprefs.getLong("RESTORE_" + categoryName + "_COUNT", 0);
                if ((fileToOpen != null) && fileToOpen.length() > 0 && Count > 0) {
                    mRestoreManager.addCategory
                            (new RestoreCategoryInfo(categoryName, Count, fileToOpen, folderPath, restoredCount));
                    mLog.d(LOG_TAG, "resumeRestore:" + categoryName + " size:" + size + " resume from:" + restoredCount);
                }
            }
            restore();
        }
    }


    /**
     * Persists what resumeRestore needs under keys derived from the category name; for
     * contacts.sync these are contacts.sync, contacts.sync-Size, contacts.sync-Count,
     * contacts.sync-Folder-Path when a folder is given, and RESTORE_contacts.sync_COUNT, reset to
     * 0.
     */
    private void saveForRestoreLater
            (String categoryName, int count, String fileName, long size, String folderPath) {
        if (mprefs == null) {
            mprefs = mContext.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor prefsEditor = mprefs.edit();
        prefsEditor.putString(categoryName, fileName);
        prefsEditor.putLong(categoryName + "-Size", size);
        prefsEditor.putInt(categoryName + "-Count", count);
        if (folderPath != null) {
            prefsEditor.putString(categoryName + "-Folder-Path", folderPath);
        }
        prefsEditor.putLong("RESTORE_" + categoryName + "_COUNT", 0);
        prefsEditor.commit();
        mLog.d(LOG_TAG, "saveForRestoreLater:" + categoryName + " file:" + fileName + " size:" + size);
        yieldToUI(UI_YIELD);
    }

    public static String getImaginaryItemsList() {
        return IMAGINARY_ITEMS;
    }

    /**
     * Cancel state shared with RestoreManager. The canceled flag lives in the static mIsCanceled,
     * while the cancelled id is kept per handler and returned by cancelCategory.
     */
    private class RestoreCancelHandler implements MctMessagesUtil.CancelHandler {

        private int cancelledCategory = 0;

        @Override
        public boolean isCanceled() {
            return mIsCanceled;
        }

        @Override
        public int cancelCategory() {
            return cancelledCategory;
        }

        public void cancel(int categoryName) {
            mIsCanceled = true;
            cancelledCategory = categoryName;
        }

        public void resetCancel() {
            mIsCanceled = false;
        }
    }


}
