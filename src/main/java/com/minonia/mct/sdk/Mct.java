/*
 * Acts as the SDK's single entry point for content transfer. configure() wires the context, log, a
 * source-side and a target-side DB, the message helper, an optional OTG manager, an optional
 * nearby manager and an ExtractionEngine, and most other methods assume it has run.
 * populateInventory() runs the engine, writes the resulting inventory and settings into the
 * source-side DB, then publishes the inventory as JSON for OTG and broadcasts completion. Queries
 * about transfer state go to the target-side DB, and the nearby and OTG methods return defaults
 * when their feature is off. On the source side of OTG, two polling threads treat a missing action
 * file in a responder folder as a signal, react by starting activities, and write the file again
 * under a new unique name.
 */
package com.minonia.mct.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.mtp.MtpObjectInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;

import com.minonia.mct.sdk.content.extraction.ExtractionResult;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.engines.ExtractionEngine;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.messaging.activities.ComposeSmsActivity;
import com.minonia.mct.sdk.messaging.receivers.PushReceiver;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;
import com.minonia.mct.sdk.nearby.NearbyMsgManager;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.sdk.transfer.UsageInfo;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.utilities.MinoniaIOUtils;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Mct implements MobileContentTransfer {
    /**
     * Preferences file where tagChanged keeps the last storage-manager tag between runs.
     */
    private static final String SHARED_PREF_FILE_NAME = "mctsdk";

    /**
     * Key under which the persisted storage-manager tag is stored in that preferences file.
     */
    private static final String SHARED_PREF_KEY_TAG = "tag";

    private static final String TAG = "MCTSDK";

    private static final String OTG_TAG = "MCTSDK-OTG-MCT";

    /**
     * Returned by getContactsVcfFile when configure produced no extraction engine.
     */
    private static final String STRING_UNKNOWN = "";

    private static final int INT_UNKNOWN = -1;
    
    /**
     * Created on the first getInstance call and reused afterwards; its fields stay null until
     * configure or initFileShare runs.
     */
    private static Mct mInstance = null;

    private Log mLog;

    /**
     * Extraction progress in percent. Only the synchronized accessors touch it, and the setter
     * stops accepting changes once it holds 100.
     */
    int inventoryExtractionProgress;

    /**
     * Changed only through setFullInventoryProgress by outside callers. The OTG update thread
     * waits on it to reach 100 after a stop-partial-scan action.
     */
    int fullInventoryProgress;

    private DataCollection dataCollection;

    private FeedbackScore feedbackScore;

    private String contactsVcfFile;

    private Context mContext;

    private MctMessagesUtil mMctMessagesUtil;

    private SharedPreferences mPreferences;

    /**
     * Source-side database (DB_SOURCE_SIDE). populateInventory fills it with this device's
     * inventory and settings, and it is cleared on a tag change or in file-share mode.
     */
    private DB mDb;

    /**
     * Target-side database (DB_TARGET_SIDE). All category, tally and failed-item queries read it,
     * and it is handed to the OTG and nearby managers.
     */
    private DB mDb_client;

    /**
     * Reset to the android name by configure and overwritten by cancelInventoryCategories.
     * populateInventory passes it to removeCategoriesNotNeededByOs.
     */
    private String targetOS;

    private RoutersList mRouterList;

    private ExtractionEngine mExtractionEngine;

    private Map<String, RemoteStorageManager> mRemoteStorageManagers;

    /**
     * Guards every nearby method, so mNearbyManager is only used when configure created it under
     * this flag.
     */
    private boolean bNearbyFeatureEnabled;

    private NearbyMsgManager mNearbyManager;

    private boolean bOtgFeatureEnabled = false;

    private OTGManager mOTGManager;

    /**
     * Activity actions the OTG update thread starts when the device-linked and start-transfer
     * action files are consumed.
     */
    String ACTION_SERVER_TRANSFERRING_ACTIVITY = "com.minonia.p2p.otg.ACTION_SERVER_TRANSFERRING_ACTIVITY";

    String ACTION_SERVER_LINKED_ACTIVITY = "com.minonia.p2p.otg.ACTION_SERVER_LINKED_ACTIVITY";

    private Mct() {
    }

    /**
     * Lazy creation with no locking, so the first call should happen on one thread before others
     * use the instance.
     */
    public static Mct getInstance() {
        if (mInstance == null) {
            mInstance = new Mct();
        }
        return mInstance;
    }
    
    @Override
    public synchronized int getFullInventoryProgress() {
        return fullInventoryProgress;
    }

    public synchronized void setFullInventoryProgress(int fullInventoryProgress) {
        this.fullInventoryProgress = fullInventoryProgress;
    }
    
    @Override
    public synchronized int getInventoryExtractionProgress() {
        return inventoryExtractionProgress;
    }

    /**
     * Once the value is 100, later calls are ignored. For example, after populateInventory sets
     * 100, a later call with 0 from cancelInventoryExtraction or getLocalItemCollection leaves it
     * at 100.
     */
    public synchronized void setInventoryExtractionProgress(int progress) {
        if (this.inventoryExtractionProgress != 100) {
            this.inventoryExtractionProgress = progress;
        }
    }

    /**
     * Forwards the USB device to the OTG manager; does nothing when OTG was disabled in configure
     * and the manager is therefore null.
     */
    @Override
    public void setOTGMode(UsbDevice device) {
        if (mOTGManager != null) {
            mOTGManager.setOTGMode(device);
        }
    }
    
    /**
     * Like each OTG query that follows, this reports false whenever configure left mOTGManager
     * null.
     */
    @Override
    public boolean isOTGModeActive() {
        boolean bIsOTG = false;
        if (mOTGManager != null) {
            bIsOTG = mOTGManager.isOTGModeActive();
        }
        return bIsOTG;
    }

    /**
     * Check whether the iOS OTG transfer is ready.
     */
    @Override
    public boolean isIosOTGTransferReady() {
        boolean bIsIOTG = false;
        if (mOTGManager != null) {
            bIsIOTG = mOTGManager.isIosOTGTransferReady();
        }
        return bIsIOTG;
    }
    
    /**
     * Check whether iOS OTG mode is active.
     */
    @Override
    public boolean isIosOTGModeActive() {
        boolean bIsIOTG = false;
        if (mOTGManager != null) {
            bIsIOTG = mOTGManager.isIosOTGModeActive();
        }
        return bIsIOTG;
    }
    
    @Override
    public void getOTGMedia(boolean bRetrieveThumbNails) {
        if (mOTGManager != null) {
            mOTGManager.getOTGMedia(bRetrieveThumbNails);
        }
    }

    @Override
    public boolean isOTGMediaRetrieved() {
        boolean bItemsToTransfer = false;
        if (mOTGManager != null) {
            bItemsToTransfer = mOTGManager.isOTGMediaRetrieved();
        }
        return bItemsToTransfer;
    }
    @Override
    public boolean waitForOTGMediaRetrieved() {
        boolean bItemsToTransfer = false;
        if (mOTGManager != null) {
            bItemsToTransfer = mOTGManager.waitForOTGMediaRetrieved();
        }
        return bItemsToTransfer;
    }

    @Override
    public boolean transferOTGMediaItem(MtpObjectInfo mediaItem, String targetOS) {
        boolean bTransferEnabled = false;
        if (mOTGManager != null) {
            // Only the MTP object handle is forwarded. mediaItem is dereferenced only when an OTG
            // manager exists, so a null item is harmless while OTG is off.
            bTransferEnabled = mOTGManager.transferOTGMediaItem(mediaItem.getObjectHandle(), targetOS);
        }
        return bTransferEnabled;
    }
    
    /**
     * Holds the default SMS package as last read by setDefaultSmsApp or resetDefaultSmsApp.
     */
    private String mDefaultSmsApp = null;
    /**
     * Does nothing before KitKat. Otherwise, if this package is not the default, it enables the
     * SMS components and asks once for the change. Like resetDefaultSmsApp, it does not wait for
     * the result.
     */
    public void setDefaultSmsApp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // If this package is already the default, nothing is enabled and no prompt is shown.
        mDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
        if (!mContext.getPackageName().equals(mDefaultSmsApp)) {
            mLog.d(TAG, "Setting Default SMS App : was " + mDefaultSmsApp);
            // The four components are enabled before the request goes out, so they are active if
            // the user accepts. DONT_KILL_APP in enableComponent keeps the running process alive.
            enableComponent(SmsReceiver.class);
            enableComponent(PushReceiver.class);
            enableComponent(ComposeSmsActivity.class);
            enableComponent(NoConfirmationSendService.class);
            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
            // NEW_TASK is required because mContext is not necessarily an Activity, and starting
            // an activity from any other context needs it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // ask once for this app to become the default SMS app
            mDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
            if(!mContext.getPackageName().equals(mDefaultSmsApp) ) {
                mContext.startActivity(intent);
                mDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
            }
            // startActivity returns at once, so this reads the default as it stood before the user
            // answered, not the user's choice.
            mDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
        }
    }

    /**
     * Disables the SMS components only if this app is the default, then asks once for the change.
     * Like setDefaultSmsApp, it does not wait for the result.
     */
    public void resetDefaultSmsApp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        mDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
        // Runs only while this package is the default; otherwise the components are left as they
        // are and no prompt is shown.
        if (mContext.getPackageName().equals(mDefaultSmsApp)) {
            mLog.d(TAG, "Re-Setting Default SMS App: to " + mDefaultSmsApp);
            disableComponent(SmsReceiver.class);
            disableComponent(PushReceiver.class);
            disableComponent(ComposeSmsActivity.class);
            disableComponent(NoConfirmationSendService.class);
            final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    private void enableComponent(Class<?> cls) { 
        // Both helpers build the ComponentName from a context of this app. The application context
        // used here and mContext in disableComponent resolve to the same package name.
        ComponentName component = new ComponentName(mContext.getApplicationContext(), cls);
        mContext.getPackageManager().setComponentEnabledSetting(component,PackageManager.COMPONENT_ENABLED_STATE_ENABLED ,
                PackageManager.DONT_KILL_APP);
    }
    
    private void disableComponent(Class<?> cls) { 
        ComponentName component = new ComponentName(mContext, cls);
        mContext.getPackageManager().setComponentEnabledSetting(component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns a listener whose four callbacks ignore their arguments. It suits callers that need a
     * ProgressListener but do not react to progress.
     */
    public MctMessagesUtil.ProgressListener createIOProgress() {
        return new MctMessagesUtil.ProgressListener() {

            public void progress(int category, int progress) {
            }

            public void error(Exception ex) {
           
            }

            public void finished(int category) {
             
            }

            public void cancelled(int category) {
               
            }
        };
    }
    
    @Override
    public void configure(Context context, Log log,
                          Map<String, RemoteStorageManager> remoteStorageManagers,
                          FileOutputStreamFactory fileOutputStreamFactory,
                          String sequence,
                          RoutersList routersList, 
                          boolean isChildModeEnabled,
                          boolean isFirstLaunchAfterReboot,
                          boolean isKidMode,
                          boolean isOTGEnabled,
                          boolean nearbyEnabled,
                          List<String> folderExclusion) {
        // Context, log and a non-empty storage-manager map are required; a missing one fails at
        // once, before any field is assigned.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("log is null");
        }
        if (remoteStorageManagers == null || remoteStorageManagers.size() == 0) {
            throw new IllegalArgumentException("remoteStorageManagers is null or empty");
        }

        mContext = context;
        mLog = log;
        mRemoteStorageManagers = remoteStorageManagers;
        // Both databases and the message helper are created again on every configure call,
        // replacing any earlier instances.
        mDb = new DB_SOURCE_SIDE(mContext);
        mDb_client = new DB_TARGET_SIDE(mContext);
        mMctMessagesUtil = new MctMessagesUtil(mContext, mLog, fileOutputStreamFactory);
        bOtgFeatureEnabled = isOTGEnabled;
        // Reset first, so that reconfiguring with OTG disabled drops a manager left from an
        // earlier call.
        mOTGManager = null;
        if (bOtgFeatureEnabled) {
            mOTGManager = OTGManager.getInstance(mContext, mLog, mDb_client);
            //source side responder thread start only for standalone app
            if (MctUtils.isStandaloneApp(mContext)) {
                initSourceSideOTG();
            }
            if (mOTGManager != null)
                mOTGManager.open();
        }
        // Nearby is on only when requested and neither Android nor iOS OTG mode is active at this
        // moment. For example, nearbyEnabled=true with isOTGModeActive()=true gives false, and
        // every nearby method then becomes a no-op.
        bNearbyFeatureEnabled = (nearbyEnabled && ((mOTGManager == null) || (!mOTGManager.isOTGModeActive()))
                && ((mOTGManager == null) || (!mOTGManager.isIosOTGModeActive())));
        mLog.d(TAG, "NearbyFeatureEnabled=%b", bNearbyFeatureEnabled);

        if (bNearbyFeatureEnabled) {
            mNearbyManager = new NearbyMsgManager(mLog, context, mDb_client);
        }

        FileShareContent f = FileShareContent.getInstance();
        // In file-share mode the engine is built with only context and log, and setExtractSettings
        // is skipped.
        if (f.isFileShareMode()) {
            mLog.d(TAG, "File sharing option, create dummy ExtractionEngine");
            mExtractionEngine = new ExtractionEngine(mContext, mLog);
        } else {
            try {
                mExtractionEngine = new ExtractionEngine(mContext, mLog, mMctMessagesUtil, sequence,
                        isChildModeEnabled,
                        isFirstLaunchAfterReboot,
                        isKidMode,folderExclusion);

                // Passing true removes the five settings-type keys from the engine's exclusion
                // list, so a fresh configure extracts them.
                setExtractSettings(true);

            } catch (IOException e) {
                // An IOException becomes IllegalArgumentException. The fields assigned above (DBs,
                // OTG and nearby managers) keep their new values.
                mLog.d(TAG, "configure", e);
                throw new IllegalArgumentException("Could not create ExtractionEngine");
            } catch (SecurityException e) {
                mLog.d(TAG, "configure", e);
                // A SecurityException leaves the engine null. Afterwards setExtractSettings throws
                // IllegalStateException, the contact getters return their defaults, and methods
                // that call the engine directly throw NullPointerException.
                mExtractionEngine = null;
            }
        }
        // The preferences are opened only here, so tagChanged, and with it populateInventory,
        // needs configure to have run.
        mPreferences = context.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        mRouterList = routersList;
        //this is used to filter what data we display
        //by default is android as this is the client side and we filter based on
        //iPhone or windows phone clients
        targetOS = SourceInfo.Os.android.toString();
    }

    public Context getContext() {
        return mContext;
    }
    
    /**
     * In each nearby setter and getter below, a disabled feature means a setter does nothing and a
     * getter returns its initial value.
     */
    public void stopNearbyManager() {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.stopMessaging();
        }
    }
    
    public void setCurrentEncryptionKey(String encryptionKey) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.setEncryptionKey(encryptionKey);
        }
    }
    
    public void setOutboundIPaddr(String ipAddr) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.getCurrentOutgoingMessage().setCtIpAddress(ipAddr);
        }
    }
    
    public void setOutboundPort(int port) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.getCurrentOutgoingMessage().setCtPort(port);
        }
    }

    public void setOutboundSSID(String ssid) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.getCurrentOutgoingMessage().setCtSsid(ssid);
        }
    }
    
    public void setTransferPaused(boolean isAppRunning) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.getCurrentOutgoingMessage().setCtTransferPausedState(isAppRunning);
        }
    }

    public void setOutboundSessionID(String sessionID) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.getCurrentOutgoingMessage().setCtSessionId(sessionID);
        }
    }

    public void setOutboundAppState(boolean isAppRunning) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.getCurrentOutgoingMessage().setCtApplicationState(isAppRunning);
        }
    }

    public void setOutboundAppTransferType(String transferType) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.getCurrentOutgoingMessage().setCtTransferType(transferType);
        }
    }

    public String getInboundIPaddr() {
        // Defaults when nearby is off: the string getters return their initial empty value, the
        // port returns -1 and the paused state returns false.
        String senderIP = "";
        if (bNearbyFeatureEnabled) {
            senderIP = mNearbyManager.getCurrentIncomingMessage().getCtIpAddress();
        }
        return senderIP;
    }
    
    public int getInboundPort() {
        int senderPort = -1;
        if (bNearbyFeatureEnabled) {
            senderPort = mNearbyManager.getCurrentIncomingMessage().getCtPort();
        }
        return senderPort;
    }
    
    public String getInboundSSID() {
        String senderSSID = "";
        if (bNearbyFeatureEnabled) {
            senderSSID = mNearbyManager.getCurrentIncomingMessage().getCtSsid();
        }
        return senderSSID;
    }

    public boolean getInboundTransferPaused() {
        boolean transferPaused = false;
        if (bNearbyFeatureEnabled) {
            transferPaused = mNearbyManager.getCurrentIncomingMessage().getCtTransferPausedState();
        }
        return transferPaused;
    }

    public String getInboundSessionID() {
        String senderSessionID = "";
        if (bNearbyFeatureEnabled) {
            senderSessionID = mNearbyManager.getCurrentIncomingMessage().getCtSessionId();
        }
        return senderSessionID;
    }

    public boolean getInboundAppState() {
        // Unlike the other boolean getter, this one defaults to true, so with nearby off the peer
        // application is reported as running.
        boolean appState = true;
        if (bNearbyFeatureEnabled) {
            appState = mNearbyManager.getCurrentIncomingMessage().getCtApplicationState();
        }
        return appState;
    }

    public String getInboundAppTransferType() {
        String transferType = "";
        if (bNearbyFeatureEnabled) {
            transferType = mNearbyManager.getCurrentIncomingMessage().getCtTransferType();
        }
        return transferType;
    }

    public void pushOutboundMessage(Activity activity) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.startPublishMessages(activity);
        }
    }
    
    public void subscribeForMessages(Activity activity) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.subscribeForMessages(activity);
        }
    }
 
    public void unsubscribeFromMessages(Activity activity) {
        if (bNearbyFeatureEnabled) {
            mNearbyManager.unSubscribe(activity);
        }
    }

    public Log getLog() {
       return mLog;
    }
    
    public Map<String, RemoteStorageManager> getRemoteStorageManagers() {
        return mRemoteStorageManagers;
    }
    
    @Override
    public void connectToService(final Context context, final ServiceConnectionListener listener) {
        // The listener receives the connection itself, so it can unbind later, along with the
        // binder cast to TransferServiceRemoteInterface. Any other binder type throws
        // ClassCastException.
        final ServiceConnection connection = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder service) {
                mLog.d(TAG, "Connected to service ");
                listener.onServiceConnected(this, ((TransferServiceRemoteInterface) service));
            }

            // A disconnect is only logged; the listener is not told.
            public void onServiceDisconnected(ComponentName name) {
                mLog.d(TAG, "Disconnected service ");
            }
        };

        // The intent is built from mContext but bound through the caller's context.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(new Intent(mContext, TransferService.class), connection, 
                Context.BIND_AUTO_CREATE);
    }
    
    public synchronized void limitExtractedContent() {
        // Replaces the engine's extraction sequence with three sync categories. It needs a
        // configured engine, otherwise it throws NullPointerException.
        mExtractionEngine.setSequence("contacts.sync,photos.sync,videos.sync");
    }

    @Override
    public ItemCollection populateInventory(String tag, ContentProgress progress) {
        mLog.d(TAG, "populateInventory(%s)", tag);

        ItemCollection serverInventory = null;

        // tagChanged also persists the tag. On the very first call there is no stored tag, so it
        // returns false and nothing is wiped. A stored "p2p" followed by "cloud" returns true and
        // clears mDb.
        if (tagChanged(tag)) {
            mLog.d(TAG, "populateInventory: remoteStorageManagerTag change detected; Wiping administration.");
            mDb.clear();
        }

        FileShareContent f = FileShareContent.getInstance();
        // In file-share mode there is no local extraction. The DB is emptied and refilled from the
        // shared collection.
        if (f != null && f.isFileShareMode()) {
            //file sharing mode we don't have any local inventory
            mDb.clear();
            serverInventory = f.getItemCollection();
        } else {
            ExtractionResult extractionResult = null;
            extractionResult = getLocalItemCollection(progress);
            serverInventory = extractionResult.getCollection();
        }

        if (serverInventory != null) {
            // The contacts path must be filled in before populate so the DB stores the cache-file
            // location.
            updateStandardItemPaths(serverInventory);
            mDb.populate(serverInventory);
            // Only the "p2p" tag triggers pruning of DB rows whose files are gone from local
            // storage.
            if ("p2p".equals(tag)) {
                // For P2P, purge all files from the database that no longer
                // exist on the local storage.
                mDb.removeNonExistingFiles();
            }
        } else {
            mLog.d(TAG, "populateInventory: Got null inventory; Leaving all data in place.");
        }

        if (!FileShareContent.getInstance().isFileShareMode()) {
            populateSettings(tag, progress);
            // filter out categories the target OS does not need;
            // we do this only in normal mode
            removeCategoriesNotNeededByOs(targetOS);
        }

        mLog.d(TAG, "populateInventory: Scanning Complete");
        // Set only after the DB writes, which also latches the value, because
        // getLocalItemCollection caps engine reports at 99.
        setInventoryExtractionProgress(100);

        // publish the inventory for the OTG transfer
        try {
           // The inventory is serialized with an indent of 1 and published as bytes for OTG. Any
           // exception is logged and swallowed, so the broadcast and the return still happen.
           OTGManager.OTGItemsInventoryStatus(new JSONHelper().asJson(serverInventory).toString(1).getBytes());
        } catch (Exception e) {
            mLog.w(TAG, "unable to set OTGItemsInventoryStatus!!!", e);
        }

        Intent intent = new Intent("com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING");
        MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        // May be null when neither the shared collection nor the engine supplied an inventory.
        return serverInventory;
    }

    /**
     * A lighter setup than configure: only the log and both DB objects are set. Methods needing
     * mContext, mPreferences or the engine still require configure.
     */
    public void initFileShare(Context context, Log log) {
        mLog = log;
        mDb = new DB_SOURCE_SIDE(context);
        mDb_client = new DB_TARGET_SIDE(context);
    }

    public void populateFileShareInventory(ItemCollection ic) {
        // Always clears the source DB. A null collection leaves it empty, and progress is still
        // marked 100.
        mLog.d(TAG, "populateInventory: updating file share inventory to db.");
        mDb.clear();
        if (ic != null) {
            mDb.populate(ic);
        }
        setInventoryExtractionProgress(100);
    }

    @Override
    public void cancelInventoryExtraction() {
        mLog.d(TAG, "CANCELLING INVENTORY EXTRACTION");
        // Requires a configured engine. The DB object is created, cleared and closed only for this
        // call, and the reset to 0 has no effect once progress has reached 100.
        mExtractionEngine.stop_extract();
        // delete the database
        DB db = new DB(mContext);
        db.clear();
        db.close();
        // clear the extraction progress
        setInventoryExtractionProgress(0);

    }

    @Override
    public void stopInventoryExtraction() {
        // Only halts the engine; the DB and progress are kept. Null-safe, unlike
        // cancelInventoryExtraction and appExit.
        if (mExtractionEngine != null) {
            mLog.d(TAG, "STOPPING INVENTORY EXTRACTION");
            mExtractionEngine.stop_extract();
        }
    }
    
    @Override
    public void appExit() {
        mLog.d(TAG, "APP EXIT INITIATED");
        // Same teardown as cancelInventoryExtraction: stop the engine, clear a temporary DB,
        // request progress 0. It also needs a configured engine.
        mExtractionEngine.stop_extract();
        // delete the database
        DB db = new DB(mContext);
        db.clear();
        db.close();
        // clear the extraction progress
        setInventoryExtractionProgress(0);
    }

    private Settings populateSettings(String tag, ContentProgress progress) {

        // populateInventory has already persisted this tag, so here it normally returns false.
        // Even when it returns true it only logs; nothing is wiped.
        if (tagChanged(tag)) {
            mLog.d(TAG, "populateSettings: remoteStorageManagerTag change detected; Wiping administration.");
        }

        // Reads the settings from the engine's last extraction. null keeps the existing settings
        // rows.
        final Settings serverSettings = getLocalSettings();

        if (serverSettings != null) {
            mDb.populate(serverSettings);
        } else {
            mLog.d(TAG, "populateSettings: Got null inventory; Leaving all data in place.");
        }
        return serverSettings;
    }

    private void updateStandardItemPaths(ItemCollection itemCollection) {
        Item standardItem = itemCollection.getStandardItem("contacts.sync");
        // Only an empty path is replaced, giving the cache directory, a separator and the contacts
        // meta-file name. A path that is already set is kept.
        if (standardItem != null && standardItem.getOriginalPath().length() == 0) {
            // Set path for Contacts
            standardItem.setOriginalPath(mContext.getCacheDir().getAbsolutePath()
                    + File.separator + RemoteStorageManager.META_FILE_NAME_CONTACTS);
        }
    }

    /**
     * Stored null with "p2p" gives false and stores "p2p". Stored "p2p" with "p2p" gives false and
     * no write. Stored "p2p" with "x" gives true and stores "x". A null tag throws when a tag is
     * stored.
     */
    private boolean tagChanged(String tag) {
        String persistedRemoteStorageManagerTag = getPersistedRemoteStorageManagerTag();
        final boolean persistedTagExists = !TextUtils.isEmpty(persistedRemoteStorageManagerTag);
        final boolean isTagChanged = persistedTagExists && !tag.equals(persistedRemoteStorageManagerTag);
        if (isTagChanged || !persistedTagExists) {
            mLog.d(TAG, "tagChanged: Updating Tag to %s", tag);
            persistRemoteStorageManagerTag(tag);
        }
        return isTagChanged;
    }

    private void persistRemoteStorageManagerTag(String tag) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SHARED_PREF_KEY_TAG, tag);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    private String getPersistedRemoteStorageManagerTag() {
        return mPreferences.getString(SHARED_PREF_KEY_TAG, null);
    }

    /**
     * Decodes the file as UTF-8 line by line and appends a newline after every line, so CRLF
     * endings become LF and a missing final newline is added. All three readers are closed in
     * finally, even when reading fails.
     */
    private String readJsonStringFromFile(String pathToFile) throws IOException {
        boolean isDone = false;
        StringBuilder sb = new StringBuilder();
        final FileInputStream inputStream = new FileInputStream(pathToFile);
        final InputStreamReader in = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
        final BufferedReader buffReader = new BufferedReader(in);
        try {
            while (!isDone) {
                String line = buffReader.readLine();
                isDone = (null == line);
                if (!isDone) {
                    sb.append(line).append("\n");
                }
            }
        } finally {
            MinoniaIOUtils.closeQuietly(buffReader);
            MinoniaIOUtils.closeQuietly(in);
            MinoniaIOUtils.closeQuietly(inputStream);
        }
        return sb.toString();
    }

    private Settings getLocalSettings() {
        return mExtractionEngine.getSettings();
    }

    public ItemCollection getLocalInventory() {
        // Returns whatever the engine holds now, without running an extraction.
        return mExtractionEngine.getInventory();
    }

    private ExtractionResult getLocalItemCollection(ContentProgress progress) {
        // Requests 0 at the start, which is ignored once a previous run latched 100.
        setInventoryExtractionProgress(0);
        mExtractionEngine.setPercentageCallback(new ExtractionEngine.PercentageCallback() {
            public void percentage(int percentage) {
                // Engine reports are capped at 99, so 100 from the engine is stored as 99. Only
                // populateInventory declares completion after its DB writes.
                if (percentage >= 100)
                    percentage = 99;
                setInventoryExtractionProgress(percentage);
            }
        });
        mExtractionEngine.extract(progress);
        // Wraps the engine's inventory and settings, read after extract returns, into one result.
        return new ExtractionResult(mExtractionEngine.getInventory(), mExtractionEngine.getSettings());
    }

    public MctMessagesUtil getMctMessageUtil() {
        return mMctMessagesUtil;
    }

    @Override
    public void setCategoryStatusInInventory(String category, boolean status, int percentage) {
        mDb_client.setCategoryStatus(category, status, percentage);
    }

    @Override
    public long getSelectionSizeInBytesFromInventory() {
        // Total byte size of the target-side rows tallied under the "pending" status.
        return mDb_client.getTally("pending").getSizeInBytes();
    }

    @Override
    public List<TransferableCategory> getCategoryListFromInventory(int otgMode,
            boolean bIgnoreTransferStatus) {
        return mDb_client.getCategories(otgMode, bIgnoreTransferStatus);
    }

    @Override
    public Map<String, Item> getStandardCategoryListFromInventory() {
        return mDb_client.getStandardItems("");
    }
    
    @Override
    public List<ItemCategory> getTransferredCategories() {
        return mDb_client.getItemCategories();
    }

    @Override
    public List<ItemCategory> getTransferredCategoriesWL() {
        return mDb_client.getItemCategoriesWL();
    }

    @Override
    public Map<String, List<Item>> getFailedItems() {
        return mDb_client.getFailedItems();
    }
    
    @Override
    public int getFailedItemsCount() {
        return mDb_client.getFailedItemsCount();
    }
    
    @Override
    public UsageInfo getUsageInfo(String remoteTag) {
        // Throws NullPointerException when no storage manager is registered under remoteTag.
        return mRemoteStorageManagers.get(remoteTag).getUsageInfo();

    }

    @Override
    public int getProtectedContentCount() {
        // Needs the engine; throws when configure did not create one.
        return mExtractionEngine.getProtectedContentCount();
    }
    
    @Override
    public void setFeedbackScore(FeedbackScore feedbackScore) {
        this.feedbackScore = feedbackScore;
    }
    
    @Override
    public FeedbackScore getFeedbackScore() {
        return feedbackScore;
    }

    @Override
    public void setAllContentToPending() {
        mDb_client.setPending();
    }

    @Override
    public void forgetCurrentWiFiNetworkIfWhiteListed() {
        // The configured-network calls used below are deprecated from API 29 and restricted for
        // apps, so the method returns there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return;
        }
        // With no router list or an empty whitelist, no network is touched.
        if (mRouterList == null || mRouterList.isWhiteListEmpty()) {
            return;
        }

        final WifiManager wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        // getConfiguredNetworks can return null, for example with Wi-Fi off. Every saved network
        // with a whitelisted SSID is removed, not only the connected one.
        final List<WifiConfiguration> configNetworks = wifiManager.getConfiguredNetworks();
        if (configNetworks != null) {
            for (WifiConfiguration w : configNetworks) {
                // Each configuration is wrapped in an AccessPoint only to read its SSID and
                // network id.
                final AccessPoint ap = new AccessPoint(mContext, mLog, PreferenceManager
                        .getDefaultSharedPreferences(mContext), false, w);

                if (mRouterList.isInWhiteList(ap.getSSID())) {
                    // The network is disabled first, then its saved configuration is deleted.
                    wifiManager.disableNetwork(ap.getNetworkId());
                    wifiManager.removeNetwork(ap.getNetworkId());
                    mLog.d(TAG, "forgetCurrentWiFiNetworkIfWhiteListed(): ssid: %s, networkId: %d",
                            ap.getSSID(), ap.getNetworkId());
                }
            }
        }
    }

    @Override
    public String getContactsVcfFile() {
        // Falls back to STRING_UNKNOWN without an engine, and never returns the value stored by
        // setContactsVcfFile.
        return mExtractionEngine == null ? STRING_UNKNOWN : mExtractionEngine.getContactsVfcFile();
    }

    @Override
    public void setContactsVcfFile(String contactsVcfFile) {
        this.contactsVcfFile = contactsVcfFile;
    }

    @Override
    public int getSkippedStandardContacts() {
        // Both contact counters report 0 when configure left no engine.
        return mExtractionEngine == null ? 0 : mExtractionEngine.getSkippedStandardContacts();
    }

    @Override
    public int getExtractedStandardContacts() {
        return mExtractionEngine == null ? 0 : mExtractionEngine.getExtractedStandardContacts();
    }

    @Override
    public void setExtractSettings(boolean flag) {
        // Throws when configure was skipped or the engine could not be created.
        if (mExtractionEngine == null) {
            throw new IllegalStateException("SDK must be configured");
        }
        String[] skip = new String[] {
                "userdictionary",
                "applications",
                "ringtones",
                "wallpapers",
                "bookmarks"
        };
        // true removes each key from the exclusion list so it is extracted; false adds it. The
        // contains checks keep the list free of duplicates.
        for (String key : skip) {
            if (flag) {
                if (mExtractionEngine.getExcludedContent().contains(key)) {
                    mExtractionEngine.getExcludedContent().remove(key);
                }
            } else {
                if (!mExtractionEngine.getExcludedContent().contains(key)) {
                    mExtractionEngine.getExcludedContent().add(key);
                }
            }
        }
    }

    @Override
    public boolean isExtractSettings() {
        if (mExtractionEngine == null) {
            throw new IllegalStateException("SDK must be configured");
        }
        String[] skip = new String[] {
                "userdictionary",
                "applications",
                "ringtones",
                "wallpapers",
                "bookmarks"
        };
        // true only when none of the five keys is excluded. After setExtractSettings(false),
        // "userdictionary" is found first and false is returned; excluding only "bookmarks" also
        // gives false.
        for (String key : skip) {
            if (mExtractionEngine.getExcludedContent().contains(key)) {
                return false;
            }
        }
        return true;
    }
    
    public Integer isCategoryScanning(String category) {
        if (mExtractionEngine == null) {
            throw new IllegalStateException("SDK must be configured");
        }
        // Passes through the engine's Integer per category; throws when the SDK is not configured.
        return mExtractionEngine.isCategoryScanning(category);
    }
    
    public void removeCategoriesNotNeededByOs(String targetOS) {
        // on moving to source target mode strip what we do not need
        if (targetOS.compareToIgnoreCase(SourceInfo.Os.ios.toString()) == 0) {
            mLog.d(TAG, "removeCategoriesNotNeededByOs: Remove categories not needed by iOS target");
            // Called first, so targetOS and the engine's category filter switch to this OS before
            // the rows are deleted.
            cancelInventoryCategories(targetOS);

            removeCategoryFromInventory("calllogs.sync");
            removeCategoryFromInventory("sms.sync");
            removeCategoryFromInventory("mms.sync");
            removeCategoryFromInventory("messages.sync");
            removeCategoryFromInventory("mms.sync.attachments");
            removeCategoryFromInventory("music.sync");
            removeCategoryFromInventory("application_shortcuts.sync");
 
        } else if (targetOS.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0) {
            mLog.d(TAG, "removeCategoriesNotNeededByOs: Remove categories not needed by Windows target");
            cancelInventoryCategories(targetOS);

            removeCategoryFromInventory("calllogs.sync");
            removeCategoryFromInventory("sms.sync");
            removeCategoryFromInventory("mms.sync");
            removeCategoryFromInventory("messages.sync");
            removeCategoryFromInventory("mms.sync.attachments");
            removeCategoryFromInventory("application_shortcuts.sync");
 
        } 
    }
    

    public void cancelInventoryCategories(String os) {
        mLog.d(TAG, "CANCELLING INVENTORY CATEGORIES FOR TARGET OS : " + os);
        // Storing the OS means the next populateInventory filters for it too.
        targetOS = os;
        mExtractionEngine.cancelInventoryCategories(os);
    }
    
    public void removeCategoryFromInventory(String category) {
        // Affects the local source-side rows; removeCategoryFromRemoteInventory works on the
        // target-side DB.
        mDb.removeCategory(category);
    }
 
    @Override
    public void removeCategoryFromRemoteInventory(String category) {
        mDb_client.removeCategory(category);
    }
    
    @Override
    public void prepareDB(String remoteStorageManagerTag) {
    }

    /*
     * ---------------------------------------------- OTG UTILITIES
     * ----------------------------------------------
     */
    ArrayList<String> listOfScannedFiles = null;

    /**
     * Both threads are created by initSourceSideOTG and joined and nulled by stopSourceSideOTG.
     */
    Thread OTGUpdateThread = null;

    Thread OTGResponderThread = null;

    /**
     * Set by initSourceSideOTG; when it stays null no action files are written and no threads
     * start.
     */
    String OTGResponderFolderPath = null;

    /**
     * Poll interval of the responder thread, in ms. It starts at 1000 and either thread raises it
     * to 5000 after handling an action; the update thread itself sleeps a fixed 2000.
     */
    int OTGResponderSleepTime = 1000;

    /**
     * Set true just before both threads start. stopSourceSideOTG or the exit of the update thread
     * clears it, and the responder loop ends at its next check.
     */
    boolean OTGSourceSideRunning = false;

    /**
     * Each action field is a one-element array holding the current path. The threads replace
     * element 0 with a fresh unique file after consuming an action.
     */
    String[] OTGDeleteFolderCheckFilePath = null;

    String[] OTGStopPartialScanningActionFileName = null;

    String[] OTGStartTransferActionFilePath = null;

    String[] OTGStopTransferActionFilePath = null;

    String[] OTGCancelTransferActionFilePath = null;

    String[] OTGAppExitActionFilePath = null;

    String[] OTGGetItemsActionFilePath = null;

    String[] OTGGetSourceInfoActionFileName = null;

    String[] OTGGetSourceDCActionFileName = null;
    
    String[] OTGDeviceLinkedActionFileName = null;
    
    String[] OTGResponderActionFileName = null;

    private void scanMedia(final String filename) {

        // This Uri is used only on the pre-KitKat branch.
        Uri uri = Uri.fromFile(new File(filename));
        final boolean[] bFlag = new boolean[] {
                false
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Asks the scanner to index this single file and returns without waiting. The callback
            // only logs the outcome.
            MediaScannerConnection.scanFile(mContext, new String[] {
                filename
            }, 
            null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri == null)
                                mLog.d(TAG, "OTG-SOURCE: FAILED scanMedia: " + path);
                            else
                                mLog.d(TAG, "OTG-SOURCE: SUCCESS scanMedia: " + path);
                            bFlag[0] = true;
                        }
                    });
        } else {
            // Before KitKat a media-mounted broadcast for the file Uri asks for a rescan instead.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
            MCTBroadcastManager.getInstance(mContext).sendBroadcastGlobal(scanIntent);
        }
    }

    private void scanMediaFolder(String folderPath) {
        if (folderPath == null)
            return;
        File tempFile = new File(folderPath);
        Uri uri = Uri.fromFile(tempFile);
        // Created lazily; it lives for the whole object, so files scanned once are never submitted
        // again.
        if (listOfScannedFiles == null)
            listOfScannedFiles = new ArrayList<String>();
        ArrayList<String> itemsNewlyAdded = new ArrayList<String>();
        // look at all files in folder & if item not in list, then add to new list
        File[] fileList = tempFile.listFiles();
        if (fileList != null) {
            // Only plain files directly in the folder count; subdirectories are skipped. Paths are
            // compared ignoring case. With a, b and c present and a already listed, only b and c
            // are new.
            for (File fi : fileList) {
                if (fi.isFile()) {
                    boolean bExists = false;
                    for (String scannedPath : listOfScannedFiles) {
                        if (scannedPath.equalsIgnoreCase(fi.getPath())) {
                            bExists = true;
                            break;
                        }
                    }
                    if (!bExists) {
                        itemsNewlyAdded.add(fi.getPath());
                    }
                }
            }
        }
        if (itemsNewlyAdded.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String[] items = new String[itemsNewlyAdded.size()];
                int indx = 0;
                for (String newPath : itemsNewlyAdded) {
                    items[indx] = newPath;
                    indx++;
                }
                final int[] scannedCount = {
                        0
                };
                MediaScannerConnection.scanFile(mContext, items, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                                // update list of current files already in DB
                                listOfScannedFiles.add(path);
                                if (uri == null) {
                                    scannedCount[0] = scannedCount[0] + 1;
                                    mLog.d(TAG, "OTG-SOURCE-RESPONDER: FAILED scanMediaFolder: " + path + " count: "
                                            + scannedCount[0]);
                                } else {
                                    scannedCount[0] = scannedCount[0] + 1;
                                    mLog.d(TAG, "OTG-SOURCE-RESPONDER: SUCCESS scanMediaFolder: " + path + " count: "
                                            + scannedCount[0]);
                                }
                            }
                        });
                mLog.d(TAG, "OTG-SOURCE-RESPONDER: WAIT scanMediaFolder  path: " + folderPath);
                // Blocks the caller, checking once per second, until every submitted file has
                // reported back or source-side OTG is stopped. In the example above it waits for a
                // count of 2.
                while (OTGSourceSideRunning == true && scannedCount[0] < items.length ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mLog.d(TAG, "OTG-SOURCE-RESPONDER: ALL COMPLETE scanMediaFolder  path: " + folderPath);
            } else {
                // Before KitKat one broadcast replaces the waiting and the list stays empty, so
                // every call with files present broadcasts again.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
                MCTBroadcastManager.getInstance(mContext).sendBroadcastGlobal(scanIntent);
            }
        }
    }

    private void writeOTGActionFile(String sFileName, String sTime) {
        // A null name is ignored, and an existing file is overwritten with the timestamp text.
        if (sFileName == null)
            return;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(sFileName);
            byte[] bytes = sTime.getBytes();
            outStream.write(bytes, 0, bytes.length);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    public void stopSourceSideOTG() {
        // The flag is cleared before joining, so each loop exits at its next check. The join can
        // still wait out a current sleep, a folder scan or the stop-partial-scan wait.
        OTGSourceSideRunning = false;
        try {
            if (OTGUpdateThread != null)
                OTGUpdateThread.join();
            OTGUpdateThread = null;

            if (OTGResponderThread != null)
                OTGResponderThread.join();
            OTGResponderThread = null;

        } catch (InterruptedException e) {
        }
    }

    private void setActionFileNames() {
        // Each action gets its own unique path from OTGManager.getUniqueFile, and the threads
        // later use the same names to request replacements.
        OTGDeleteFolderCheckFilePath = new String[] {
                OTGManager.getUniqueFile("special-delete-folder-check")
        };
        OTGStopPartialScanningActionFileName = new String[] {
                OTGManager.getUniqueFile("stop-partialscan-action")
        };
        OTGStartTransferActionFilePath = new String[] {
                OTGManager.getUniqueFile("start-transfer-action")
        };
        OTGStopTransferActionFilePath = new String[] {
                OTGManager.getUniqueFile("stop-transfer-action")
        };
        OTGCancelTransferActionFilePath = new String[] {
                OTGManager.getUniqueFile("cancel-transfer-action")
        };
        OTGAppExitActionFilePath = new String[] {
                OTGManager.getUniqueFile("app-exit-action")
        };
        OTGGetItemsActionFilePath = new String[] {
                OTGManager.getUniqueFile("get-items-action")
        };
        OTGGetSourceInfoActionFileName = new String[] {
                OTGManager.getUniqueFile("get-sourceinfo-action")
        };
        OTGGetSourceDCActionFileName = new String[] {
                OTGManager.getUniqueFile("get-sourcedc-action")
        };
        OTGDeviceLinkedActionFileName = new String[] {
                OTGManager.getUniqueFile("device-linked-action")
        };
        OTGResponderActionFileName = new String[] {
                OTGManager.getUniqueFile("responder-action")
        };
    }

    private boolean wasFolderDeleted() {
        int deletedCount = 0;
        // A missing or non-directory responder folder means it was deleted.
        File respFolder = new File(OTGResponderFolderPath);
        if (!respFolder.exists() || !respFolder.isDirectory())
            return true;
        // These four files are written only at start-up and never replaced, so losing any one of
        // them is treated as deletion of the folder.
        if (OTGDeleteFolderCheckFilePath[0] != null) {
            File tmpFile = new File(OTGDeleteFolderCheckFilePath[0]);
            if (!tmpFile.exists())
                return true;
        }
        if (OTGGetItemsActionFilePath[0] != null) {
            File tmpFile = new File(OTGGetItemsActionFilePath[0]);
            if (!tmpFile.exists())
                return true;
        }
        if (OTGGetSourceInfoActionFileName[0] != null) {
            File tmpFile = new File(OTGGetSourceInfoActionFileName[0]);
            if (!tmpFile.exists())
                return true;
        }
        if (OTGGetSourceDCActionFileName[0] != null) {
            File tmpFile = new File(OTGGetSourceDCActionFileName[0]);
            if (!tmpFile.exists())
                return true;
        }
        // The seven files that the threads consume only count. More than two missing means
        // deletion; one or two missing are read as genuine actions.
        if (OTGResponderActionFileName[0] != null) {
            File tmpFile = new File(OTGResponderActionFileName[0]);
            if (!tmpFile.exists())
                deletedCount++;
        }
        if (OTGCancelTransferActionFilePath[0] != null) {
            File tmpFile = new File(OTGCancelTransferActionFilePath[0]);
            if (!tmpFile.exists())
                deletedCount++;
        }
        if (OTGStopPartialScanningActionFileName[0] != null) {
            File tmpFile = new File(OTGStopPartialScanningActionFileName[0]);
            if (!tmpFile.exists())
                deletedCount++;
        }
        if (OTGStartTransferActionFilePath[0] != null) {
            File tmpFile = new File(OTGStartTransferActionFilePath[0]);
            if (!tmpFile.exists())
                deletedCount++;
        }
        if (OTGStopTransferActionFilePath[0] != null) {
            File tmpFile = new File(OTGStopTransferActionFilePath[0]);
            if (!tmpFile.exists())
                deletedCount++;
        }
        if (OTGAppExitActionFilePath[0] != null) {
            File tmpFile = new File(OTGAppExitActionFilePath[0]);
            if (!tmpFile.exists())
                deletedCount++;
        }
        if (OTGDeviceLinkedActionFileName[0] != null) {
            File tmpFile = new File(OTGDeviceLinkedActionFileName[0]);
            if (!tmpFile.exists())
                deletedCount++;
        }
        if (deletedCount > 2)
            return true;
        else
            return false;
    }

    public void initSourceSideOTG() {
        // All eleven action files get this same start-up timestamp as their content.
        String sTime = System.currentTimeMillis() + "";
        OTGResponderFolderPath = OTGManager.setSourceSideResponderFolder();
        if (OTGResponderFolderPath != null) {
            setActionFileNames();
            writeOTGActionFile(OTGDeleteFolderCheckFilePath[0], sTime);
            writeOTGActionFile(OTGStopPartialScanningActionFileName[0], sTime);
            writeOTGActionFile(OTGStartTransferActionFilePath[0], sTime);
            writeOTGActionFile(OTGStopTransferActionFilePath[0], sTime);
            writeOTGActionFile(OTGCancelTransferActionFilePath[0], sTime);
            writeOTGActionFile(OTGGetItemsActionFilePath[0], sTime);
            writeOTGActionFile(OTGGetSourceInfoActionFileName[0], sTime);
            writeOTGActionFile(OTGGetSourceDCActionFileName[0], sTime);
            writeOTGActionFile(OTGDeviceLinkedActionFileName[0], sTime);
            writeOTGActionFile(OTGResponderActionFileName[0], sTime);
            writeOTGActionFile(OTGAppExitActionFilePath[0], sTime);
            // This thread answers the responder action file and ends
            // when a stop, cancel or app exit file is consumed
            OTGResponderThread = new Thread(new Runnable() {
                public void run() {
                    while (OTGSourceSideRunning) {
                        String sTime = System.currentTimeMillis() + "";
                        // A missing responder file is an action unless the folder is gone. The
                        // thread marks source mode started, writes a replacement under a new
                        // unique name and has it media-scanned.
                        if (!new File(OTGResponderActionFileName[0]).exists()) {
                            if (wasFolderDeleted()) {
                                mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (1)");
                                break;
                            }
                            mLog.d(TAG, "OTG-SOURCE: RESPONDER ACTION RECEIVED");
                            OTGManager.SetSourceModeStarted();
                            String tmpFileName = OTGResponderActionFileName[0];
                            OTGResponderActionFileName[0] = OTGManager
                                    .getUniqueFile("responder-action");
                            mLog.d(TAG, "OTG-SOURCE: RESPONDER ACTION FILE NAME NEW= "
                                    + OTGResponderActionFileName[0]);
                            writeOTGActionFile(OTGResponderActionFileName[0], sTime);
                            scanMedia(OTGResponderActionFileName[0]);
                            OTGResponderSleepTime = 5000; // slow down the polling
                        }
                        // The loop keeps going only while the cancel, stop and app-exit files all
                        // exist. When the update thread consumes one of them, this thread ends
                        // too.
                        if (new File(OTGCancelTransferActionFilePath[0]).exists()
                                && new File(OTGStopTransferActionFilePath[0]).exists()
                                && new File(OTGAppExitActionFilePath[0]).exists()) {
                            try {
                                Thread.sleep(OTGResponderSleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        } else
                            break;
                    }
                    mLog.d(TAG, "OTG-SOURCE: OTGResponderThread : ENDING");
                }
            });
            OTGUpdateThread = new Thread(new Runnable() {
            //this thread does the multi-purpose work for otg
                public void run() {
                    while (OTGSourceSideRunning) {
                        String sTime = System.currentTimeMillis() + "";
                        // The device-linked activity is started only in the standalone app; the
                        // file is recreated in either case.
                        if (!new File(OTGDeviceLinkedActionFileName[0]).exists()) {
                            if (wasFolderDeleted()) {
                                mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (2)");
                                break;
                            }
                            mLog.d(TAG, "OTG-SOURCE: DEVICE LINKED RECEIVED");
                            if (MctUtils.isStandaloneApp(mContext)) { 
                                Intent intentA = new Intent(ACTION_SERVER_LINKED_ACTIVITY);
                                intentA.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intentA);
                            }
                            OTGDeviceLinkedActionFileName[0] =
                                    OTGManager.getUniqueFile("device-linked-action");
                            writeOTGActionFile(OTGDeviceLinkedActionFileName[0], sTime);
                            OTGResponderSleepTime = 5000; // slow down the polling
                        }
                        if (!new File(OTGStopPartialScanningActionFileName[0]).exists()) {
                            if (wasFolderDeleted()) {
                                mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (2.1)");
                                break;
                            }
                            mLog.d(TAG, "OTG-SOURCE: STOP PARTIAL SCANNING RECEIVED");
                            // After stopping extraction it waits in 500 ms steps for
                            // fullInventoryProgress to reach 100. This wait ignores
                            // OTGSourceSideRunning, and an interrupt only ends the wait.
                            stopInventoryExtraction();
                            while (getFullInventoryProgress() != 100) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                            OTGStopPartialScanningActionFileName[0] =
                                    OTGManager.getUniqueFile("stop-partialscan-action");
                            writeOTGActionFile(OTGStopPartialScanningActionFileName[0], sTime);
                            OTGResponderSleepTime = 5000; // slow down the polling
                        }
                        if (!new File(OTGStartTransferActionFilePath[0]).exists()) {
                            if (wasFolderDeleted()) {
                                mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (3)");
                                break;
                            }
                            mLog.d(TAG, "OTG-SOURCE: START TRANSFER RECEIVED");
                            // Unlike device-linked, the transferring activity is started whether
                            // or not this is the standalone app.
                            Intent intentA = new Intent(ACTION_SERVER_TRANSFERRING_ACTIVITY);
                            intentA.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intentA);
                            OTGStartTransferActionFilePath[0] =
                                    OTGManager.getUniqueFile("start-transfer-action");
                            writeOTGActionFile(OTGStartTransferActionFilePath[0], sTime);
                            OTGResponderSleepTime = 5000; // slow down the polling
                        }
                        // Stop, app-exit and cancel are terminal. The end activity starts unless
                        // the folder is gone, the file is not recreated, and the loop breaks.
                        if (!new File(OTGStopTransferActionFilePath[0]).exists()) {
                            if (wasFolderDeleted())
                                mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (4)");
                            else {
                                mLog.d(TAG, "OTG-SOURCE: STOP TRANSFER RECEIVED");
                                Intent intentA = new Intent(
                                        "com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
                                intentA.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intentA);
                            }
                            break;
                        }
                        if (!new File(OTGAppExitActionFilePath[0]).exists()) {
                            if (wasFolderDeleted())
                                mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (5)");
                            else {
                                mLog.d(TAG, "OTG-SOURCE: APP EXIT RECEIVED");
                                Intent intentA = new Intent(
                                        "com.minonia.p2p.ACTION_SERVER_END_ACTIVITY");
                                intentA.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The extra tells the end activity that the app is exiting rather
                                // than that the transfer stopped.
                                intentA.putExtra("is_app_exit", true);
                                mContext.startActivity(intentA);
                            }
                            break;
                        }
                        if (!new File(OTGCancelTransferActionFilePath[0]).exists()) {
                            if (wasFolderDeleted())
                                mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED (6)");
                            else {
                                mLog.d(TAG, "OTG-SOURCE: CANCEL TRANSFER RECEIVED");
                                Intent intentA = new Intent(
                                        "com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY");
                                intentA.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intentA);
                            }
                            break;
                        }
                        // Indexes any new files in the responder folder, possibly blocking until
                        // their scans finish, then sleeps two seconds.
                        scanMediaFolder(OTGResponderFolderPath);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    mLog.d(TAG, "OTG-SOURCE: OTGUpdateThread : ENDING");
                    // Clearing the shared flag here also ends the responder thread, even when the
                    // exit came from a terminal action file.
                    OTGSourceSideRunning = false;
                    if (wasFolderDeleted())
                        mLog.d(TAG, "OTG-SOURCE: RESPONDER FOLDER WAS DELETED");
                }
            });
            mLog.d(TAG, "OTG-SOURCE: initSourceSideOTG() : STARTING SOURCE SIDE RESPONDER THREADS");
            // The flag must be true before start(), or both loops would exit immediately.
            OTGSourceSideRunning = true;
            OTGResponderThread.start();
            OTGUpdateThread.start();
        } // if (OTGResponderFolderPath != null)
    }

    /**
     * A cancel flag shared with the message helper. cancel records the category, reset clears only
     * the flag, and cancelCategory keeps returning the last category afterwards.
     */
    public class RestoreCancelHandler implements MctMessagesUtil.CancelHandler {
        private boolean mIsCanceled = false;

        private int categoryName = 0;

        public void cancel(int CategoryName) {
            mIsCanceled = true;
            categoryName = CategoryName;
        }

        public void reset() {
            mIsCanceled = false;
        }

        @Override
        public boolean isCanceled() {
            return mIsCanceled;
        }

        /** @return the category passed to the last cancel call */
        @Override
        public int cancelCategory() {
            return categoryName;
        }
    }
}
