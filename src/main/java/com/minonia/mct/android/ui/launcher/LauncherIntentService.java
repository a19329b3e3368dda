/*
 * Runs a background transfer service that is started with intent extras, checks those extras, and
 * builds a transfer helper on a separate start thread. onCreate registers broadcast receivers for
 * ready-to-pair, pairing, content selection, transfer completion and application exit, and
 * onDestroy unregisters the same set. State is shared through statics: the helper (mBARTHelper),
 * the start thread (mstartThread) and the transferring flag, which blocks further start commands
 * while it is set. Stopping is coordinated through the RESTORE_DETAILS preferences. When a
 * transfer completes while RESTORE_INPROGRESS is YES, stopping is deferred to the preference
 * listener, which stops the service once the key turns NO and no data-collection upload is
 * pending.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.LogImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherIntentService extends Service
{
    private final String TAG = LauncherIntentService.class.getSimpleName();
    /**
     * Replaced on every start command with the intent's extras, and may be null. The ready-to-pair
     * receiver reads it later, so a start command must have stored it before that broadcast
     * arrives.
     */
    private Bundle mbundleExtras = null;
    /**
     * Holds "show" or "hide" after a valid start; null means the start intent carried no extras.
     * onDestroy reads it to post a final update in hide mode.
     */
    private String muiMode = "";
    private String mqrCode = "";
    /**
     * Defaults to p2p, and onStartCommand sets it back to p2p when the extra is missing. The
     * pairing receiver overwrites it with whatever the pairing intent carries.
     */
    private String mtransferType = "p2p";
    /**
     * Becomes the empty string when the extra is absent, and the mode check in onStartCommand then
     * rejects the start.
     */
    private String mtransferMode = ""; 
    private String mcategorySelection = "";
    private String mcategoryMode = "";
    private String mdownloadDir = "";
    private String mexternalSession = "";
    private String muploadServer = "";
    private UsbDevice musbDevice = null;
    private String mstartupMode = "";
    /**
     * Kept as a string. A null value, which happens when the extra is absent, leaves the
     * data-collection receiver's consent untouched; only the exact text "true" grants it.
     */
    private String mdcUserConsent = "true";
    
    private String mtoken;
    /**
     * Filled from the LCID extra, not from CID_EXTRA.
     */
    private String mcid;
    private String mrefreshToken;
    
    /**
     * Static and set in onCreate from MctUtils.isTargetSDK_this(26, ...). It gates deletion of the
     * old notification channel everywhere in this class.
     */
    public static  boolean isTargetCompatible = false;

    
    private BroadcastReceiver mpairingReceiver = null;
    private BroadcastReceiver mreadyToPairReceiver = null;
    private BroadcastReceiver mcontentRetrievedReceiver = null;
    private BroadcastReceiver mtransferCompleteReceiver = null;
    private BroadcastReceiver shutdownBroadcastReceiver = null;
    /**
     * Created only by createDCEventsReceiver when data collection is enabled, so it stays null on
     * every other path; onDestroy checks for that.
     */
    private DCEventsLListener mdcEventReceiver = null;
    /**
     * Overwritten from a boolean resource each time createDCEventsReceiver runs.
     */
    private boolean mbdcEnabled = true;

    public static final String BART_LAUNCHER = "bartLauncher";
    /**
     * Action names delivered through MCTBroadcastManager. The ready-to-pair receiver re-sends the
     * launch extras under PAIR_DEVICE_BROADCAST, and the pairing receiver picks them up.
     */
    public static final String PAIR_DEVICE_BROADCAST = "com.minonia.mct.android.ui.pair_mct_transfer";
    public static final String READY_TO_PAIR_BROADCAST = "com.minonia.mct.android.ui.mct_ready_to_pair";
    public static final String SHOW_CONTENT_SELECTION = "com.minonia.mct.android.ui.show_content_selection";
    public static final String TRANSFER_COMPLETE = "com.minonia.mct.android.ui.transfer_complete";
    public static final String TRANSFER_SERVICE_READY = "com.minonia.mct.android.ui.transfer_service_ready";
    public static final String LAUNCHER_DC_EVENT = "com.minonia.mct.android.ui.launcher_dc_event";
    public static final String DC_UPLOAD_COMPLETED = "com.minonia.mct.android.ui.upload_dc_records_completed";
    /**
     * Extra keys read from the start intent in onStartCommand. The same bundle is forwarded
     * unchanged in the pair broadcast.
     */
    public static final String ACCESS_TOKEN_EXTRA = "ACCESS_TOKEN";
    public static final String CID_EXTRA = "CID";
    public static final String LCID_EXTRA = "LCID";
    public static final String PAIR_STRING_EXTRA = "PAIR_STRING";
    public static final String REFRESH_TOKEN_EXTRA = "REFRESH_TOKEN";
    public static final String UI_MODE_EXTRA = "UI_MODE";
    public static final String UI_MODE_SHOW = "show";
    public static final String UI_MODE_HIDE = "hide";
    public static final String CATEGORY_SELECTION_MODE_EXTRA = "CATEGORY_SELECTION_MODE";
    public static final String CATEGORY_SELECTION_MODE_SHOW = "show";
    public static final String CATEGORY_SELECTION_MODE_HIDE = "hide"; //default value
    public static final String CATEGORY_SELECTION_EXTRA = "CATEGORY_SELECTION";
    public static final String CATEGORY_SELECTION_ALL = "all.sync";
    public static final String CATEGORY_SELECTION_ALL_TIMELINE_ALL = "all.sync:all";
    public static final String TRANSFER_TYPE_EXTRA = "TRANSFER_TYPE";
    public static final String TRANSFER_TYPE_P2P = "p2p";
    public static final String TRANSFER_TYPE_BOTH = "both";
    public static final String TRANSFER_MODE_TARGET = "target";
    public static final String TRANSFER_MODE_EXTRA = "TRANSFER_MODE";
    public static final String TRANSFER_MODE_BOTH = "both";
    public static final String TRANSFER_MODE_SOURCE = "source";
    public static final String TRANSFER_MODE_FILE_SHARE = "fileshare";
    public static final String TRANSFER_MODE_RESUME_RESTORE = "resume_restore";
    public static final String DOWNLOAD_DIR_EXTRA = "DOWNLOAD_DIR";
    public static final String EXTERNAL_SESSION_EXTRA = "SESSION_ID";
    public static final String UPLOAD_SERVER_EXTRA = "UPLOAD_SERVER";
    public static final String START_TARGET_MODE_EXTRA = "TARGET_MODE";
    public static final String STARTUP_MODE_EXTRA = "STARTUP_MODE";
    public static final String DC_EVENT_ID = "LAUNCHER_DC_EVENT_ID";
    public static final String DC_EVENT_ERROR_ID = "LAUNCHER_DC_ERROR_CODE";
    public static final String DC_EVENT_REMOTE_DC_JSON = "REMOTE_DC_JSON";
    public static final String DC_EVENT_APP_SESSION_ID_STRING = "APP_SESSION_ID";
    public static final String DC_EVENT_PARTIAL_TRANSFER = "partial_transfer";
    public static final String STARTUP_MODE_FOREGROUND = "FOREGROUND";
    public static final String STARTUP_MODE_BACKGROUND = "BACKGROUND";
    public static final String MCT_DC_USER_CONSENT = "DC_USER_CONSENT";

    public static final String OTG_PARCEL_EXTRA = "OTG_DEVICE_PARCEL";

    // DC events
    public static final String MCT_COMMAND_DC_EVENT_RECORD_PAGE = "PAGE_EVENT";
    /**
     * Record types placed under the DC_RECORD_TYPE key of the JSON built by sendDCBroadcast.
     * "Abandoned" is sent when a reset arrives without a restore cancel.
     */
    public static final String MCT_COMMAND_DC_EVENT_RECORD_SESSION_ID = "SESSION_ID_EVENT";
    public static final String MCT_COMMAND_DC_EVENT_RECORD_URL = "UPLOAD_SERVER_EVENT";
    public static final String MCT_COMMAND_DC_EVENT_RECORD_TYPE = "DC_RECORD_TYPE";
    public static final String MCT_COMMAND_DC_EVENT_PAGE_ID = "DC_PAGE_ID";
    public static final String MCT_COMMAND_DC_EVENT_PAGE_EVENT = "DC_PAGE_EVENT";
    public static final String MCT_COMMAND_DC_ABANDON_SESSION = "Abandoned";
    public static final String MCT_COMMAND_DC_UPLOAD_SERVER = "UPLOAD_SERVER";
    public static final String MCT_COMMAND_DC_SESSION_ID = "SESSION_ID";

    public static final int MCT_COMMAND_DC_PAGE_EVENT_VISIT = 1;
    public static final int MCT_COMMAND_DC_PAGE_EVENT_LEAVE = 2;
    public static final int MCT_COMMAND_DC_UPLOAD_PROD = 1;
    public static final int MCT_COMMAND_DC_UPLOAD_QA = 2;
    public static final int DC_EVENT_ERROR = 23;
    public static final int DC_EVENT_SET_APP_SESSION_ID = 24;
    public static final int DC_EVENT_TRANSFER_STARTED = 22;
    public static final int DC_EVENT_REMOTE_DC = 25;
    public static final int DC_EVENT_UPLOAD_DC_RECORDS = 1;

    /**
     * Command action used by sendDCBroadcast, with COMMAND_ID set to MCT_COMMAND_RECORD_DC_EVENT
     * and the JSON under DC_RECORD_DETAILS. The data-collection receiver also listens on this
     * action.
     */
    public static final String MCT_TRANSFER_COMMAND = "com.minonia.mct.transferCommand";
    public static final String MCT_TRANSFER_COMMAND_ID_EXTRA = "COMMAND_ID";
    public static final int MCT_COMMAND_CATEGORY_SELECTION_ID = 1;
    public static final String MCT_COMMAND_CATEGORY_SELECTION_EXTRA = "CATEGORY_SELECTION";
    public static final String MCT_COMMAND_CATEGORY_SELECTION_DEFAULT = "all:all";
    public static final int MCT_COMMAND_START_TRANSFER_ID = 2;
    public static final String MCT_COMMAND_START_TRANSFER_EXTRA = "START_TRANSFER";
    public static final int MCT_COMMAND_START_TRANSFER_PARTIAL_ID = 10;
    public static final String MCT_COMMAND_START_TRANSFER_PARTIAL_EXTRA = "PARTIAL_TRANSFER_EXTRA";
    public static final String MCT_COMMAND_CANCEL_TRANSFER_EXTRA = "CANCEL_TRANSFER";
    public static final int MCT_COMMAND_CANCEL_TRANSFER_ID = 5;
    public static final String MCT_COMMAND_CANCEL_SCAN_EXTRA = "CANCEL_SCAN";
    public static final int MCT_COMMAND_CANCEL_SCAN_ID = 8;
    public static final String MCT_COMMAND_PAUSE_TRANSFER_EXTRA = "PAUSE_TRANSFER";
    public static final int MCT_COMMAND_PAUSE_TRANSFER_ID = 3;
    public static final String MCT_COMMAND_RESUME_TRANSFER_EXTRA = "RESUME_TRANSFER";
    public static final int MCT_COMMAND_RESUME_TRANSFER_ID = 4;
    public static final String MCT_COMMAND_START_TARGET_MODE_EXTRA = "START_TARGET_MODE";
    public static final int MCT_COMMAND_START_TARGET_MODE_ID = 6;
    public static final int MCT_COMMAND_PROCESSING_COMPLETE_ID = 7;
    public static final int MCT_COMMAND_RECORD_DC_EVENT = 9;
    public static final String MCT_COMMAND_RECORD_DC_EVENT_EXTRA = "DC_RECORD_DETAILS";
    public static final int MCT_COMMAND_CANCEL_TRANSFER_NO_NETWORK_ID = 12;

    public static final int MCT_COMMAND_GENERATE_SESSION_ID = 11;

    /**
     * A reset happens only when RESET_COMMAND holds the string "true". RESET_RESTORE is read as a
     * boolean that defaults to false, and it chooses between cancelling a restore and abandoning
     * the session.
     */
    public static final String MCT_RESET_EXTRA = "RESET_COMMAND";
    public static final String MCT_RESET_RESTORE = "RESET_RESTORE";
    /**
     * Set in onStartCommand after validation and captured by the start-thread runnables. The
     * content-selection receiver uses it to start the activity.
     */
    protected Application mApp;
    protected LauncherIntentService mthis = null;
    /**
     * Static so it outlives a single service instance. It is assigned on the start thread, and the
     * transfer-complete, exit and reset paths shut it down or reset it and then null it.
     */
    protected static HeadlessMCTHelperRoot mBARTHelper;
    /**
     * Static. A reset interrupts and clears it, and a reset only acts on the helper when this is
     * non-null.
     */
    protected static Thread mstartThread;
    protected Thread mpairingThread;
    /**
     * Set only when the start intent's mode is target. Each stop path clears it except the
     * deferred one in the transfer-complete receiver, where the preference listener clears it
     * later.
     */
    private  static boolean mbTransferring = false;
    
    /**
     * Opened in onCreate on the RESTORE_DETAILS file. Both the transfer-complete receiver and the
     * preference listener read RESTORE_INPROGRESS from it.
     */
    private SharedPreferences mprefs;
    public static MobileContentTransfer mMobileContentTransfer;
    /**
     * Static handle to the remote transfer service. A reset with RESET_RESTORE uses it to cancel a
     * restore when it is non-null.
     */
    public static TransferServiceRemoteInterface mServiceInterface;
    public static ServiceConnection mServiceConnection;
    
    public static MobileContentTransfer get_mMobileContentTransfer() {
        return LauncherIntentService.mMobileContentTransfer;
    }

    public static void set_mMobileContentTransfer(
            MobileContentTransfer mMobileContentTransfer) {
        LauncherIntentService.mMobileContentTransfer = mMobileContentTransfer;
    }

    public static TransferServiceRemoteInterface get_mServiceInterface() {
        return LauncherIntentService.mServiceInterface;
    }

    public static void set_mServiceInterface(TransferServiceRemoteInterface mServiceInterface) {
        LauncherIntentService.mServiceInterface = mServiceInterface;
    }

    public static ServiceConnection get_mServiceConnection() {
        return LauncherIntentService.mServiceConnection;
    }

    public static void set_mServiceConnection(ServiceConnection mServiceConnection) {
        LauncherIntentService.mServiceConnection = mServiceConnection;
    }


    protected static boolean isTransferring() {
        return mbTransferring;
    }
    
    protected static void setTransferringStart() {
        mbTransferring = true;
    }
    protected static void setTransferringEnd() {
        mbTransferring = false;
    }
    
    
    /**
     * The application context, assigned first in onCreate because every receiver registration goes
     * through MCTBroadcastManager.getInstance(mContext).
     */
    protected Context mContext = null;
    /**
     * Created in onCreate but registered only after a start command passes validation. It
     * unregisters itself once a restore has ended and no upload is pending.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mprefListener;
    /**
     * Shows content selection when requested by broadcast
     */
    private void createShowContentSelectionReceiver() {
        // Loads the selection activity class by name through the class loader and starts it from
        // the application context. FLAG_ACTIVITY_NEW_TASK is required to launch an activity from
        // outside an activity. If the class cannot be loaded, the broadcast has no effect.
        mcontentRetrievedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Class<?> clazz = mContext.getClassLoader().loadClass("com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity");
                    Intent intentShow = new Intent(getBaseContext(), clazz);
                    intentShow.putExtra("bartLauncher", true);
                    intentShow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    mApp.startActivity(intentShow);
                } catch (ClassNotFoundException e) {
                }
            }
        };
        MCTBroadcastManager.getInstance(mContext).registerReceiver(mcontentRetrievedReceiver, new IntentFilter(SHOW_CONTENT_SELECTION));
    }


    /**
     * Handle pairing if the transfer type is p2p
     */
    private void createPairingReceiver() {
        // Overwrites the stored pair string, transfer type and transfer mode with the pairing
        // intent's extras, replacing what onStartCommand stored.
        mpairingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null)
                {
                    mqrCode = intent.getStringExtra(PAIR_STRING_EXTRA);
                    mtransferType = intent.getStringExtra(TRANSFER_TYPE_EXTRA);
                    mtransferMode = intent.getStringExtra(TRANSFER_MODE_EXTRA);
                }
                if (mtransferType == TRANSFER_TYPE_P2P) {
                    if (mqrCode == null)
                    {
                        // The "mct.launcher.pair.string" setting points this fallback elsewhere,
                        // e.g. at a source on this machine (127.0.0.1).
                        mqrCode = System.getProperty("mct.launcher.pair.string", "a,192.168.1.15,9999,Sapience,,14.3.0.0|ee76-4b");
                    }

                    mpairingThread = new Thread(new Runnable() {

                        public void run() {
                        }
                    });
                    mpairingThread.start();
                }
            }
        };
        MCTBroadcastManager.getInstance(mContext).registerReceiver(mpairingReceiver, new IntentFilter(PAIR_DEVICE_BROADCAST));
    }


    /**
     * Forwards the launch extras as a pairing broadcast and notifies listeners
     */
    private void createReadyToPairReceiver() {
        // Forwards the whole stored launch bundle as PAIR_DEVICE_BROADCAST whenever it names a
        // transfer mode. A source or target mode also posts a status update; both, fileshare and
        // resume_restore send only the pair broadcast.
        mreadyToPairReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent){
                String stransferMode = mbundleExtras.getString(TRANSFER_MODE_EXTRA);
                // A missing or empty mode makes this broadcast a no-op.
                if (stransferMode != null && stransferMode.length() > 0)
                {
                    Intent pairIntent = new Intent(PAIR_DEVICE_BROADCAST);
                    pairIntent.putExtras(mbundleExtras);
                    MCTBroadcastManager.getInstance(context).sendBroadcast(pairIntent); // continue processing
                    if(stransferMode.contentEquals(TRANSFER_MODE_SOURCE) ){
                        MctUpdateBroadcast.broadcastUpdate(mContext, 4);
                    }else if(stransferMode.contentEquals(TRANSFER_MODE_TARGET)){
                        MctUpdateBroadcast.broadcastUpdate(mContext, 3);
                    }

                }
            }
        };
        MCTBroadcastManager.getInstance(mContext).registerReceiver(mreadyToPairReceiver, new IntentFilter(READY_TO_PAIR_BROADCAST));
    }

   private void createTransferCompletedReceiver() {
        // Shuts down and drops the helper, then stops the service unless a restore is still
        // running. On that deferred path the transferring flag also stays set until the preference
        // listener clears it.
        mtransferCompleteReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d(TAG,"Received broadcast com.minonia.mct.android.ui.transfer_complete");
                if (mBARTHelper != null) {
                    mBARTHelper.shutdown();
                    mBARTHelper = null;
                } else {
                    Log.d(TAG,"mBartHelper is mull");
                }
                // An absent key counts as NO, so the service stops right away when the restore
                // state was never written.
                String sRestoreStatus = mprefs.getString("RESTORE_INPROGRESS", "NO");
                if(sRestoreStatus.equalsIgnoreCase("YES")) {

                    //restore is still in progress, so should not stop self, just return
                    //and stopself will be executed as part of shared pref listener
                    Log.d(TAG,"Restore is in progress, not calling stopself");
                    return;
                }
                else {
                    Log.d(TAG,"Restore is not in progress calling stopself");
                }
                setTransferringEnd();

                stopSelf();
            }
        };
        MCTBroadcastManager.getInstance(mContext).registerReceiver(mtransferCompleteReceiver, new IntentFilter(TRANSFER_COMPLETE));
    }


    @Override
    public void onCreate()
    {
        // mContext must be assigned before the create* calls below, because each one registers
        // through it.
        super.onCreate();

        mContext = getApplicationContext();
        // Computed before the channel cleanup at the end of onCreate, which depends on it.
        isTargetCompatible = MctUtils.isTargetSDK_this(26,mContext);
        createReadyToPairReceiver();
        createPairingReceiver();
        createShowContentSelectionReceiver();
        createTransferCompletedReceiver();
        // Registered with registerReceiverLocal, unlike the four receivers above, and onDestroy
        // uses the matching unregisterReceiverLocal.
        createShutdownBroadcastReceiver();

        // Mode 0 is Context.MODE_PRIVATE.
        mprefs = getApplicationContext().getSharedPreferences("RESTORE_DETAILS", 0);

        //Register only if it is not standalone app
        if  ( !MctUtils.isStandaloneApp(mContext) )
        {
            // Paired with unregisterSntInventoryReceivers in onDestroy under the same standalone
            // check, so registration and removal stay balanced.
            ClientInventoryReceiver.getInstance(this).registerSntInventoryReceivers();
        }
        mprefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {


            @Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
		    // Only the RESTORE_INPROGRESS key matters here; every other change to the
		    // RESTORE_DETAILS preferences, and a clear() (null key), is ignored.
		    if("RESTORE_INPROGRESS".equals(key)) {
			Log.i(TAG, "from shared prefs listener " + key);
			// The value is read from mprefs, which is the same preferences object this listener is
			// registered on.
			String sRestoreStatus = mprefs.getString("RESTORE_INPROGRESS", "NO");
			if(sRestoreStatus.equalsIgnoreCase("NO")) {
			// If an upload is still running, the listener stays registered, so a later change to
			// the key can retry the shutdown.
			boolean dcUploadInProgress = HeadlessMCTHelperRoot.dcUploadInProgress();
                        if(!dcUploadInProgress) {
			    Log.d(TAG,"unregisterOnSharedPreferenceChangeListener");
			    mprefs.unregisterOnSharedPreferenceChangeListener(mprefListener);

                            Log.d(TAG,"from sharedprefs listener calling stopself after restore end");
                            setTransferringEnd();

                            stopSelf();

			} else {
			    Log.d(TAG,"Waiting for dc upload to complete before shutting down");
			}

			Log.i(TAG, "from Launcherintent service reset restore string after restore is complete" + RestoreManager.mRestored);
		        // Runs whenever the restore state turns NO, whether or not the service stopped
		        // just above.
		        RestoreManager.mRestored = mContext.getString(R.string.mct_restore_notification_restored);
		        Log.i(TAG, "from Launcherintent service reset restore string after restore is complete" + RestoreManager.mRestored);
			} else {
                              // Any value other than NO, compared case-insensitively, reaches
                              // here; only YES on API 26 or later deletes the restore notification
                              // channel.
                              if (Build.VERSION.SDK_INT >= 26 ) {
                                if(mprefs.getString("RESTORE_INPROGRESS", "YES").equalsIgnoreCase("YES")){
                                     Log.i(TAG, "from sharedprefs listener calling clearnotifications after restore start");
                                     clearNotifications(mContext);

                                }
                              }
                        }
		    } 
                 }
        };

        // Deletes a leftover channel at creation, but only for target-compatible builds that are
        // not the standalone app.
        if ((isTargetCompatible) && (!MctUtils.isStandaloneApp(getApplicationContext()))) {  // clear the old notification channel
             clearNotifications(mContext);
        }

    
    }
    @Override
    public void onDestroy()
    {
        // muiMode is null when the last start had no extras, and it is never set when onCreate ran
        // without a start command.
        if(muiMode != null){
            if (muiMode.contentEquals(UI_MODE_HIDE))
            {
                MctUpdateBroadcast.broadcastUpdate(mContext, 2);
            }
        }
        // Each receiver registered in onCreate is removed here, with the local variant used for
        // the one registered locally.
        MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mreadyToPairReceiver);
        MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mpairingReceiver);
        MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mcontentRetrievedReceiver);
        MCTBroadcastManager.getInstance(mContext).unregisterReceiver(mtransferCompleteReceiver);
        MCTBroadcastManager.getInstance(mContext).unregisterReceiverLocal(shutdownBroadcastReceiver);
        // Present only when createDCEventsReceiver ran with data collection enabled.
        if (mdcEventReceiver != null)
        {
            MCTBroadcastManager.getInstance(mContext).unregisterReceiverLocal(mdcEventReceiver);
            MCTBroadcastManager.getInstance(mContext).unregisterReceiverLocal(mdcEventReceiver);
        }

        //Register only if it is not standalone app
        if  ( !MctUtils.isStandaloneApp(mContext) )
        {

            ClientInventoryReceiver.getInstance(this).unregisterSntInventoryReceivers();
        }


        super.onDestroy();
    }
    
    /**
     * Never cleared once set, so a second reset delivered to this service instance returns at once
     * without repeating the teardown.
     */
    boolean alreadyResetting = false;

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY, returned at the end, lets the system recreate the service and deliver a
        // null intent. Such a restart is not kept sticky.
        if (intent == null)
        {
            Log.e(TAG, "Intent is null, return");
            return START_NOT_STICKY;
        }
        Log.i(TAG, "Launcher Service version: 20.1.0.3-2");
        // Stored before the reset check, so even a reset intent replaces the bundle that the
        // ready-to-pair receiver reads.
        mbundleExtras = intent.getExtras();
        String sreset = mbundleExtras != null ? mbundleExtras.getString(MCT_RESET_EXTRA) : null;
        boolean breset = sreset != null && sreset.contentEquals("true");
        
        if (breset) {
        	if (alreadyResetting) {
        		Log.e(TAG, "RESET called twice");
        		return START_NOT_STICKY;
        	}
        	alreadyResetting = true;
        		Log.e(TAG, "Going to call reset");
        		// The helper is reset and dropped first. Then either the restore is cancelled or
        		// an Abandoned data-collection record is sent, and the thread is interrupted and
        		// cleared. Without a start thread, only the common teardown below runs.
        		if (mstartThread != null)
        		{
        			if (mBARTHelper != null ) {
        			    Log.e(TAG, "calling  resetCommand");
        				mBARTHelper.resetCommand();
        				mBARTHelper = null;
        			}

        			if (mbundleExtras.getBoolean(MCT_RESET_RESTORE)) {
                        //need to call cancel restore
                        try {
                            Log.e(TAG, "Stop restore ");
							if (mServiceInterface != null) {
								mServiceInterface.restoreOnCancel(false);
							}
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
        			} else {
        				sendDCBroadcast(MCT_COMMAND_DC_ABANDON_SESSION, null, null);
        			}
        			mstartThread.interrupt();
        			mstartThread = null;
        		}
        		else{
        		    Log.e(TAG, "null start thread");
        		}
        		// Every reset, with or without a start thread, clears the transferring flag, stops
        		// the service and removes the old channel.
        		setTransferringEnd();

        		stopSelf(); //just to make sure it's dead
                if ((isTargetCompatible) && (!MctUtils.isStandaloneApp(getApplicationContext()))) {  // clear the old notification channel
                    clearNotifications(mContext);
                }

                return START_NOT_STICKY;

        }
        
        // While the static flag is set, a new start gets only a failure update. It falls through
        // to return START_STICKY.
        if (!isTransferring())
        {
            // With no extras, the other fields keep whatever an earlier start on this instance
            // left in them.
            if (mbundleExtras == null )
            {
                muiMode = null; //nothing to do
                Log.i(TAG,"UI mode is null ");
            }else
            {
                mtoken =mbundleExtras.getString(ACCESS_TOKEN_EXTRA);
                mcid = mbundleExtras.getString(LCID_EXTRA);
                mrefreshToken = mbundleExtras.getString(REFRESH_TOKEN_EXTRA);
                muiMode = mbundleExtras.getString(UI_MODE_EXTRA);

                // Only target mode raises the transferring flag here, before any of the checks
                // below.
                mtransferMode = mbundleExtras.getString(TRANSFER_MODE_EXTRA);
                if(mtransferMode != null){
                    if(TRANSFER_MODE_TARGET.contentEquals(mtransferMode)){
                        setTransferringStart();
                    }
                }else
                    mtransferMode = "";

                // Missing type and category mode get defaults. The remaining values below may stay
                // null.
                mtransferType = mbundleExtras.getString(TRANSFER_TYPE_EXTRA);
                if (mtransferType == null)
                {
                    mtransferType = TRANSFER_TYPE_P2P;
                }
                mcategoryMode = mbundleExtras.getString(CATEGORY_SELECTION_MODE_EXTRA);
                if (mcategoryMode == null)
                {
                    mcategoryMode = CATEGORY_SELECTION_MODE_HIDE;
                }
                mcategorySelection = mbundleExtras.getString(CATEGORY_SELECTION_EXTRA);
                mqrCode = mbundleExtras.getString(PAIR_STRING_EXTRA);
                mdownloadDir = mbundleExtras.getString(DOWNLOAD_DIR_EXTRA);
                musbDevice = mbundleExtras.getParcelable(OTG_PARCEL_EXTRA);
                mexternalSession = mbundleExtras.getString(EXTERNAL_SESSION_EXTRA);
                muploadServer = mbundleExtras.getString(UPLOAD_SERVER_EXTRA);
                mstartupMode = mbundleExtras.getString(STARTUP_MODE_EXTRA);
                mdcUserConsent = mbundleExtras.getString(MCT_DC_USER_CONSENT);
            }
            // The foreground notification is posted before validation, so a start that is rejected
            // below can still post it.
            if (mstartupMode != null && mstartupMode.contentEquals(STARTUP_MODE_FOREGROUND)) //put this into a foreground service
            	setForeground();
            // No UI mode means no transfer. The app's own launcher activity, or a store page, is
            // opened instead and the service stops.
            if (muiMode == null)
            {
                MctUpdateBroadcast.broadcastUpdate(mContext, 1);
                startNewActivity(getBaseContext(), getPackageName());
                setTransferringEnd();
                stopSelf();
                if ((isTargetCompatible) && (!MctUtils.isStandaloneApp(getApplicationContext()))) {  // clear the old notification channel
                    clearNotifications(mContext);
                }
                return START_NOT_STICKY;
            }
            // Validation table: UI mode must be show or hide; type must be both, p2p or fileshare;
            // mode must be both, source, target, resume_restore or fileshare; category mode must
            // be show or hide. For example, type p2p with no mode extra fails, because the empty
            // mode matches none of these.
            boolean bparamError = false;

            if ( !(muiMode.contentEquals(UI_MODE_HIDE) || muiMode.contentEquals(UI_MODE_SHOW)))
            {
                bparamError = true;
            }
    
    
            
            if (!(mtransferType.contentEquals(TRANSFER_TYPE_BOTH) || mtransferType.contentEquals(TRANSFER_TYPE_P2P) ||
                    mtransferType.contentEquals(TRANSFER_MODE_FILE_SHARE)))
            {
                bparamError = true;
            }
            if (!(mtransferMode.contentEquals(TRANSFER_MODE_BOTH) || mtransferMode.contentEquals(TRANSFER_MODE_SOURCE) || mtransferMode.contentEquals(TRANSFER_MODE_TARGET) ||
                    mtransferMode.contentEquals(TRANSFER_MODE_RESUME_RESTORE) || mtransferMode.contentEquals(TRANSFER_MODE_FILE_SHARE)))
            {
                bparamError = true;
            }
    
            if ( !(mcategoryMode.contentEquals(CATEGORY_SELECTION_MODE_SHOW) || mcategoryMode.contentEquals(CATEGORY_SELECTION_MODE_HIDE)))
            {
                bparamError = true;
            }
    
            if (bparamError)
            {
                MctUpdateBroadcast.broadcastUpdate(mContext, 18, "Invalid Parameters ");
                stopSelf();
                if ((isTargetCompatible) && (!MctUtils.isStandaloneApp(getApplicationContext()))) {  // clear the old notification channel
                    clearNotifications(mContext);
                }
                return START_NOT_STICKY;
            }
    
            
            // Set only after validation, since the thread runnables below capture mthis and mApp.
            mApp = this.getApplication();
            mthis = this;
            
            // Helper choice: p2p with both or fileshare builds MctP2PHelper; p2p with any other
            // mode builds PairingHelper and clears the restore state unless resuming; the non-p2p
            // types build PairingHelper and send no data-collection records.
            if (mtransferType.contentEquals(TRANSFER_TYPE_P2P))
            {
                if (mtransferMode.contentEquals(TRANSFER_MODE_BOTH) || mtransferMode.contentEquals(TRANSFER_MODE_FILE_SHARE))
                {
                    mstartThread = new Thread(new Runnable() {
                        
                        public void run() {
                            
                            mBARTHelper = new MctP2PHelper(mthis,mContext, mApp, mtoken, mcid, mtransferType, mqrCode, mtransferMode, mcategoryMode, mcategorySelection, mdownloadDir);
                            // The upload server and session id are recorded only when they are
                            // non-empty, and only after the helper exists.
                            if (muploadServer != null && muploadServer.length() > 0)
                            {
                                sendDCBroadcast(MCT_COMMAND_DC_EVENT_RECORD_URL,MCT_COMMAND_DC_UPLOAD_SERVER, muploadServer);
                            }
                            if (mexternalSession != null && mexternalSession.length() > 0)
                            {
                                sendDCBroadcast(MCT_COMMAND_DC_EVENT_RECORD_SESSION_ID,MCT_COMMAND_DC_SESSION_ID, mexternalSession);
                            }
                    }
                    });
                }else
                {
                    mstartThread = new Thread(new Runnable() {
                        
                        public void run() {
                            
                            mBARTHelper = new PairingHelper(mthis,mContext, mApp, mtoken, mcid, mtransferType, mqrCode, mtransferMode, mcategoryMode, mcategorySelection, mdownloadDir, musbDevice);
                            if (muploadServer != null && muploadServer.length() > 0)
                            {
                                sendDCBroadcast(MCT_COMMAND_DC_EVENT_RECORD_URL,MCT_COMMAND_DC_UPLOAD_SERVER, muploadServer);
                            }
                            if (mexternalSession != null && mexternalSession.length() > 0)
                            {
                                sendDCBroadcast(MCT_COMMAND_DC_EVENT_RECORD_SESSION_ID,MCT_COMMAND_DC_SESSION_ID, mexternalSession);
                            }
                            // The saved restore state is kept only for resume_restore. Every other
                            // PairingHelper p2p start wipes it.
                            if (!mtransferMode.contentEquals(TRANSFER_MODE_RESUME_RESTORE)) {
                                //clear RESTORE_INPROGRESS shared preferences
                                Log.d(TAG,"clearing RESTORE_INPROGRESS shared preferences");
                               Log.d(TAG,"Calling clearRestoreInProgressPrefs");
                                TransferHandler.clearRestoreInProgressPrefs(mContext);
                            }
                        }
                    });
                    
                }
            }
            else
            {
                mstartThread = new Thread(new Runnable() {
                    
                    public void run() {
                        
                        mBARTHelper = new PairingHelper(mthis,mContext, mApp, mtoken, mcid, mtransferType, mqrCode, mtransferMode, mcategoryMode, mcategorySelection, mdownloadDir, musbDevice);
                }
                });
            }
            // Reused for the second round of checks below, which applies only to the hide and
            // resume paths.
            bparamError = false;
            Log.d(TAG,"Registering shared pref listener");
            // Registered before the thread starts, so restore-state changes made during the
            // transfer reach the listener.
            mprefs.registerOnSharedPreferenceChangeListener(mprefListener);
			// Resume-restore starts, and any start whose UI mode is not show, get the
			// data-collection receiver and the extra type check. Show mode skips both.
			if ((mtransferMode.contentEquals(TRANSFER_MODE_RESUME_RESTORE) ||(!muiMode.contentEquals(UI_MODE_SHOW))))
            {
                createDCEventsReceiver(mApp);
       			MctUpdateBroadcast.broadcastUpdate(mContext, 1);
                if (mtransferMode.contentEquals(TRANSFER_MODE_RESUME_RESTORE))
                {
                    Log.d(TAG,"RESUME RESTORE MODE");

                    
                }
                else
                {
                    if (mtransferType.contentEquals(TRANSFER_TYPE_BOTH))
                    {
                        String sqrCode = mbundleExtras.getString(PAIR_STRING_EXTRA);
                        if (mtransferType == TRANSFER_TYPE_P2P)
                        {
                            if (sqrCode == null || sqrCode.length() == 0)
                            {
                                if (musbDevice == null)
                                {
                                    bparamError = true;
                                }
                            }
                        }
                        String scategoryMode = mbundleExtras.getString(CATEGORY_SELECTION_MODE_EXTRA);
                        if (scategoryMode != null)
                        {
                            if (!scategoryMode.contentEquals(CATEGORY_SELECTION_MODE_SHOW))
                            {
                            }
                        }else
                        {
                        }
                        
                        // transfer type "both" is rejected in this mode
                        bparamError = true;
                    }
                }
                // The flag raised for target mode is cleared here before the service stops.
                if (bparamError)
                {
                    setTransferringEnd();
                    MctUpdateBroadcast.broadcastUpdate(mContext, 18, "Invalid Parameters ");
                    stopSelf();
                    if ((isTargetCompatible) && (!MctUtils.isStandaloneApp(getApplicationContext()))) {  // clear the old notification channel
                        clearNotifications(mContext);
                    }
                    return START_NOT_STICKY;
                }
                // Started only after createDCEventsReceiver has registered for
                // MCT_TRANSFER_COMMAND, which sendDCBroadcast uses from inside the thread.
                mstartThread.start();
            }else
            {
                MctUpdateBroadcast.broadcastUpdate(mContext, 1);
                mstartThread.start();
            }
        }else
        {
			Log.i(TAG,"Service Already running, returning MCT_EVENT_ID_FAILURE_START");
			MctUpdateBroadcast.broadcastUpdate(mContext, 18, "Transfer In Progress");
		}

        // Successful starts and refused duplicate starts both return START_STICKY.
        return START_STICKY;
    }



    @Override
    public IBinder onBind(Intent intent)
    {
    	// The service is only started, never bound; other code reaches the transfer service
    	// through the static interfaces instead.
    	return null;
    }


    public void startNewActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * The OTG flag is true when a USB device was passed. Otherwise it is true when the mode
     * contains "source" and there is no pair string. For example, mode source with no pair string
     * and no device gives true, while mode target with no device gives false.
     */
    protected void createDCEventsReceiver( 
            Application mapp) {
            mbdcEnabled = mContext.getResources().getBoolean(
                    com.bridato.syncdrive.android.launcher.R.bool.mct_data_collector_enable);
            if (mbdcEnabled)
            {
                mdcEventReceiver = new DCEventsLListener();
                LogImpl log = new LogImpl();
                // The log level follows the app's FLAG_DEBUGGABLE bit, so debuggable builds also
                // log to logcat.
                boolean bdebug = (0 != ( mapp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                log.logToLogCat(bdebug);
                mdcEventReceiver.setLog(log);
                boolean bis_OTG = false;
                if (musbDevice != null)
                    bis_OTG = true;
                else if (mtransferMode.contains(TRANSFER_MODE_SOURCE))
                {
                    if (mqrCode == null)
                        bis_OTG = true;
                }
                if (mdcUserConsent != null) {
                	mdcEventReceiver.setUserConsent(mdcUserConsent.contentEquals("true"));
                }
                mdcEventReceiver.setOTG(bis_OTG);
                // One receiver covers three actions: launcher data-collection events, status
                // updates, and transfer commands. The last includes the records sent by
                // sendDCBroadcast.
                MCTBroadcastManager.getInstance(mContext).registerReceiverLocal(mdcEventReceiver, new IntentFilter(LAUNCHER_DC_EVENT)); // for getting events
                MCTBroadcastManager.getInstance(mContext).registerReceiverLocal(mdcEventReceiver, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
                MCTBroadcastManager.getInstance(mContext).registerReceiverLocal(mdcEventReceiver, new IntentFilter(MCT_TRANSFER_COMMAND));
            }
    	}
    /**
     * Reacts to the application-exit action with the same teardown as a completed transfer, but
     * without the restore check, and also removes the old channel.
     */
    private void createShutdownBroadcastReceiver() {
		this.shutdownBroadcastReceiver  = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                if (mBARTHelper != null) {
                    mBARTHelper.shutdown();
                    mBARTHelper = null;
                }
                setTransferringEnd();
                stopSelf();
				if ((isTargetCompatible) && (!MctUtils.isStandaloneApp(getApplicationContext()))) { // clear the old notification channel
                    clearNotifications(mContext);
                }
			}
		};
   		MCTBroadcastManager.getInstance(mContext).registerReceiverLocal(this.shutdownBroadcastReceiver, 
   				new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
	}
    
    /**
     * Example: ("Abandoned", null, null) sends {"DC_RECORD_TYPE":"Abandoned"}.
     * (UPLOAD_SERVER_EVENT, UPLOAD_SERVER, s) adds "UPLOAD_SERVER":s. The extra pair is included
     * only when both key and value are non-null.
     */
    public void sendDCBroadcast(String sdcType,String sextraKey, String sextraValue)
    {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put(MCT_COMMAND_DC_EVENT_RECORD_TYPE, sdcType);
            if (sextraKey != null && sextraValue != null)
            {
                jobj.put(sextraKey, sextraValue);
            }
            Intent intent = new Intent(MCT_TRANSFER_COMMAND);
            intent.putExtra(MCT_TRANSFER_COMMAND_ID_EXTRA, MCT_COMMAND_RECORD_DC_EVENT);
            intent.putExtra(MCT_COMMAND_RECORD_DC_EVENT_EXTRA, jobj.toString());
            MCTBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } catch (JSONException e) {
                e.printStackTrace();
        }
        
    }
        /**
         * The effective version is the lower of the target SDK and the device SDK. For example,
         * target 25 on a device running 30 gives 25, which takes the pre-O branch without a
         * channel. The notification is posted and then made the foreground notification under the
         * same id from RestoreManager, so only one entry shows.
         */
        private void setForeground() //put this process into a foreground service
        {
            Context context = getApplicationContext();
            if (context == null)
                return;

            String CHANNEL_ID = context.getString(R.string.mct_restore_notification_android_O_Channel);
            Intent notificationActivity = new Intent(context, LauncherIntentService.class);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            
            int version = 0;
            try {
                // If the lookup throws, version stays 0, the minimum becomes 0, and the pre-O
                // builder is used.
                version = getApplicationContext().getApplicationInfo().targetSdkVersion;
            } catch (Exception e) {

            }
            int ntargetVersion = Math.min(version,currentapiVersion); 
            
            String tickerText = context.getString(com.bridato.syncdrive.android.launcher.R.string.mct_launcher_service_notification_title);

            
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            NotificationCompat.Builder builder= null;

            
            if(ntargetVersion  >= Build.VERSION_CODES.O) {
                 // Uses the same channel id that clearNotifications deletes, so a later cleanup
                 // removes this channel.
                 NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                         context.getString(R.string.mct_restore_progress_notification_title_snt),
                         NotificationManager.IMPORTANCE_HIGH);
                 notificationChannel.setDescription(context.getString(R.string.mct_restore_notification_android_O_Channel));
                 notificationManager.createNotificationChannel(notificationChannel);
                 
                 builder = new NotificationCompat.Builder(context.getApplicationContext(),CHANNEL_ID);
                 builder.setContentTitle(tickerText)
                 .setSmallIcon(com.bridato.syncdrive.android.launcher.R.drawable.ic_notification)
                 .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) )
                 .setOngoing(false)
                 .setAutoCancel(true)
                 .setContentIntent(pendingIntent)
                 .setChannelId(CHANNEL_ID);
                 
             }else{
                 builder = new NotificationCompat.Builder(context);
                 builder.setContentTitle(tickerText)
                 .setSmallIcon(com.bridato.syncdrive.android.launcher.R.drawable.ic_notification)
                 .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                 .setOngoing(false)
                 .setAutoCancel(true)
                 .setContentIntent(pendingIntent);
                 
             }
 
             Notification notification = builder.build();

             notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
             NotificationManager notificationManager2 = (NotificationManager)
                     context.getSystemService(Context.NOTIFICATION_SERVICE);

             
             notificationManager2.notify(RestoreManager.getNotificationId(context, false), notification);
             startForeground(RestoreManager.getNotificationId(context, false), notification);
            
        }
    private Object object = new Object();

    /**
     * Deletes the restore channel only for target-compatible builds. Any exception is ignored so
     * that callers on their stop paths continue.
     */
    private void clearNotifications(Context cxt) {


        try {
         NotificationManager notificationManager = (NotificationManager)
                 cxt.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
          Log.d(TAG, " before clearing off notification "+notificationManager.getNotificationChannels());

         if(isTargetCompatible){
             notificationManager.deleteNotificationChannel(cxt.getApplicationContext().getString(R.string.mct_restore_notification_android_O_Channel));
         }
          Log.d(TAG, " after clearing off notification "+notificationManager.getNotificationChannels());

        } catch (Exception e) {
        }
    }
    
}
