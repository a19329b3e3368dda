/*
 * Runs the device's sync service. Commands, push messages, content-change notifications and
 * battery, phone and credentials callbacks become TSyncParam requests. Each request gets its
 * missing per-database settings filled in, is queued through SyncQueueController and runs one at a
 * time through a BASyncLauncher. create builds every collaborator and restores saved settings from
 * SyncSharedPreferencesController, onStart starts the queue and scheduler, and onDestroy stops any
 * sync, removes listeners and drops references, so create must run before anything else. A request
 * goes through startSyncIfPossible, which checks flags, throttling, quotas and connectivity, then
 * launchSync holds the wake and Wi-Fi locks around startSync and reacts to the return code. The
 * flags _syncStarted and _syncStopping and the params _syncParam and _ongoingSyncParam are shared
 * between caller threads and the worker threads this class starts.
 */
package com.vallevel.service.sync;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.NetworkManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.impl.ScheduleManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.service.userdirectory.IUserShareObject;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.http.BCookiesManager;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.tools.ApnParserConfig;
import com.vallevel.tools.network.Network3GTools;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;
import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncSchedulingKey;
import com.vallevel.api.sync.launcher.impl.SyncTools;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.http.BHttpConnection;
import com.vallevel.tools.Utils;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.sync.client.launcher.BSyncLauncher;
import com.vallevel.tools.calendar.CalendarTools;
import java.io.IOException;
import android.content.ContentValues;
import com.vallevel.sync.client.engine.engineclient.BLastSyncInfos;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.account.ContactAccount;
import java.util.Arrays;
import android.annotation.SuppressLint;
import com.vallevel.sync.client.connector.TConnectorParameters;
import com.vallevel.sync.client.engine.engineclient.CLIENTENUM;
import com.vallevel.sync.client.engine.engineclient.SyncLauncher;
import android.provider.Settings;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import com.vallevel.service.pushnotification.parameters.SettingsParameters;
import com.vallevel.service.pushnotification.parameters.SyncParameters;
import com.vallevel.sync.client.engine.engineclient.BSuspendInfos;
import com.vallevel.sync.client.http.BBasicTransportParams;
import com.vallevel.sync.client.http.BTransportParamsFactory;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Abstract base that implements the listener interfaces of the credentials, battery, phone state,
 * data observer, push, account, user directory and launcher components. This lets it pass itself
 * to each of them: in create, registerContentObserver and enableAutoSync, and as the callback
 * given to the launcher and the account controller. Subclasses can replace the protected hooks
 * such as getConnectorFactory, getUserAgent, getConnectorParams and setSyncModes.
 */
public abstract class SyncManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener, PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener, AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent
{
    /** normal debug flag */
    protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG ? false : false;
    
    /**
     * Appended to a sync main type such as sync or backup to form the per-database XML key for
     * notification flags; setSyncNotifsUI builds the same key from an equal literal.
     */
    protected static final String SYNC_NOTIF_PARAM_SUFFIX = "SyncNotifUI";
    /**
     * Appended to a sync main type to form the per-database XML key holding the sync mode, as read
     * by setSyncModes and addSyncAccountDb through an equal literal.
     */
    protected static final String SYNC_MODE_PARAM_SUFFIX = "ProfileSyncMode";
    
    /**
     * Values sent in the sync mode HTTP header; setHttpHeader writes the same strings from
     * literals, choosing by the param's sync type and falling back to manual.
     */
    protected static final String SYNC_MODE_MANUAL = "manual";
    protected static final String SYNC_MODE_CLIENT_ALERT = "client alert";
    protected static final String SYNC_MODE_SERVER_ALERT = "server alert";
    protected static final String SYNC_MODE_SCHEDULED = "scheduled";
    
    /** receiver result code: get sync params */
    public static final int RECEIVER_RESULT_CODE_GET_SYNC_PARAMS = 1;
    
    /** receiver result code: set sync params */
    public static final int RECEIVER_RESULT_CODE_SET_SYNC_PARAMS = 2;
    
    /** receiver result code: set sync account params */
    public static final int RECEIVER_RESULT_CODE_SET_SYNC_ACCOUNT_PARAMS = 3;
        
    /** intent param for SyncEvent */
    public static final String PARAM_SYNC_EVENT = "sync_event";
    
    /** bundle param for sync verbosity */
    public static final String PARAM_VERB_EVENT= "sync_verb";
    
    /** unique sync share object name */
    public static final String SYNC_SHARE_OBJECT = "SyncShareObject";
    
    /** name */
    public static final String NAME = "SyncManager";
    
    /** log TAG */
    private static final String TAG = NAME + " - ";
    
    /** external SDK specific cookie name */
    private static final String EXTERNAL_SDK_COOKIE = "sdk_interface_specific_cookie";
    
    // sync params values
    /** Backup mode manual */
    public static final int PREFS_BACKUP_MODE_MANUAL = 1;
    /** Backup mode daily */
    public static final int PREFS_BACKUP_MODE_DAILY = 2;
    /** Backup mode weekly */
    public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
    /** Backup mode monthly */
    public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
    /** Backup mode at changes */
    public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;    
    
    /** name of the file storing the specific HTTP headers */
    private static final String FILENAME_SPECIFIC_HEADERS = "specificsyncheaders";
    /** wake lock tag */
    private static final String SYNC_MANAGER_WAKE_LOCK = "SyncManagerWakeLock";
    /** wifi lock tag */
    private static final String SYNC_MANAGER_WIFI_LOCK = "SyncManagerWifiLock";
    /** application context */
    protected Context _context;
    /** is the service started */
    private boolean _started = false;
    /** sync server URL to sync with */
    private String _serverUrl = null;
    /** sync transfer mode for automatic syncs */
    private SyncConfigTransferMode _syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
    /** sync transfer mode for manual syncs */
    private SyncConfigTransferMode _syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
    /** sync allowed while roaming */
    private boolean _syncWhileRoaming = false;
    /** journal size */
    private int _journalSize = TSyncServiceParam.DEFAULT_JOURNAL_SIZE;
    /** low battery waiting state */
    private boolean _syncSuspendedBattery;
    /** connector factory */
    protected IConnectorFactory _connectorFactory;
    /** The local sync client */
    protected BASyncLauncher _remoteSyncManager;
    /** service SyncQueueController to add sync in queue if a sync is in progress */
    private SyncQueueController _syncQueueController;
    /** stop sync on low battery */
    private boolean _stopSyncLowBattery = false;
    /** Clean service after sim swap */
    private boolean _cleanServiceAfterSimSwap = false;
    /** authenticate on server md5 */
    private boolean _enableAuthMd5 = false;
    /** the wake lock */
    private PowerManager.WakeLock _wakeLock;
    /** the wifi lock */
    private WifiManager.WifiLock _wifiLock;
    /** retry controller to add sync in queue if an error occurs */
    private SyncRetryController _syncRetryController = null;
    /** service ScheduleController to run scheduled sync */
    private SyncScheduleController _syncScheduleController = null;
    /** battery share object */
    private BatteryExManager.BatteryExShareObject _batteryShareObject;
    /** The phone state manager */
    protected PhoneStateManager.PhoneStateShareObject _phoneStateShareObject;
    /** The network event register */
    protected NetworkManager.INetworkEventRegister _networkEventRegister;
    /** credentials share object */
    private CredentialsManager.CredentialsShareObject _credentialsShareObject;
    /** last processing retry alarm time */
    private long _lastRetrySyncTime = 0;
    /** last processing sync time */
    private long _lastSyncTime = 0;
    /** sync manager share object */
    private SyncShareObject _syncShareObject;
    /** current processing sync */
    private TSyncParam _ongoingSyncParam;
    /** is sync started or not */
    private boolean _syncStarted;
    /** is sync in stopping state */
    private boolean _syncStopping;
    /** apn to connect to */
    private ApnParserConfig _apnParserConfig;
    /** 3G network tools */
    private Network3GTools _network3GTools;
    /** http headers configs */
    private Map<String, String> _httpHeaders;
    /** http specific headers configs */
    private Map<String, String> _specificHttpHeaders;
    /** service start params */
    protected TSyncServiceParam _syncServiceParam;
    /** sync params */
    private TSyncParam _syncParam;
    /** push notifications share object */
    private PushNotificationManager.PushNotificationManagerShareObject _pushNotificationShareObject = null;
    /** content changed share object */
    private DataObserversManager.DataObserversManagerShareObject _contentChangedShareObject = null;
    /** schedule listener register */
    private ScheduleManager.IScheduleListenerRegister _iScheduleListenerRegister = null;
    /** cookies manager */
    private BCookiesManager _cookiesManager;
    /** object managing sync preferences shared accross engine */
    protected SyncSharedPreferencesController _sharedPreferencesManager = null;
    /** array list of database id to auto request sync ( DatabaseId ) */
    private ArrayList<Integer> _autoSyncDatabaseList;
    /** true while switching APN */
    private boolean _switchingApn = false;
    /** true if media will refresh */
    private boolean _refreshMediaReceived;
    /** waiting state */
    private boolean _waiting;
    /** user directory share object */
    private IUserShareObject _userDirectoryShareObject = null;
    /** Sync service has external cookies*/
    private boolean _hasExternalCookies = false;
    /**Manager that handles sync accounts*/
    private AccountController _accountController = null;
    /**Sync params*/
    private String _login = null, _psw = null, _authToken = null; 
    /**Force next sync to be slow sync*/
    private boolean _forceNextSyncToSlowSync = false;
    /** Pending count thread and its stop flag */
    private Thread _threadPendingCount = null;
    /**
     * Read by the getPendingCount worker before each database and after each count; close sets it
     * and interrupts the worker, and getPendingCount clears it before starting a new one.
     */
    private boolean _bThreadPendingCountStop = false;
    /**Your app default sync account resource id*/
    private int _accountResId = -1;
    
    /**
     * Entry point from the service manager: the base class is initialised first, then create
     * builds the collaborators and restores preferences, which every other member assumes has
     * happened.
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> shareObjects)
    {
        if(LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "OnCreate");
        
        super.onCreate(serviceManager, parameters, shareObjects);
        create(serviceManager, parameters, shareObjects);

       
    }
    
    /**
     * Only logs; onStart calls it on each start, and nothing is opened here.
     */
    public void open()
    {
        if(LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "open");
    }//open()


    /**
     * Teardown runs in a fixed order: stop any sync, destroy the retry and schedule controllers,
     * close listeners and the account controller, then drop references, after which the instance
     * needs a new create before it can be used again.
     */
    @Override
    public void onDestroy()
    {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "onDestroy()");

        // A running sync is asked to stop with 8197, the code launchSync's log labels as a stopped
        // sync; with nothing running stopSync instead sends the stop event through event, which
        // broadcasts only if a non-silent param is current.
        stopSync(true, 8197);
        _started = false;

        // Both controllers are dereferenced without a check, so this relies on create having
        // completed.
        _syncRetryController.onDestroy();
        _syncScheduleController.onDestroy();
        // close must come before the references are dropped, because unregisterContentObserver
        // still needs _syncQueueController to remove it from network events.
        close();

        // Clearing these lets the launcher, controllers and cached headers be collected; a later
        // command needs a fresh create to rebuild them.
        _connectorFactory = null;
        _remoteSyncManager = null;
        _syncQueueController = null;
        _wakeLock = null;
        _wifiLock = null;
        _networkEventRegister = null;

        _syncShareObject = null;
        _ongoingSyncParam = null;
        _apnParserConfig = null;
        _httpHeaders = null;
        _specificHttpHeaders = null;
        _syncServiceParam = null;
        _syncParam = null;
        _syncRetryController = null;
        _syncScheduleController = null;

        _pushNotificationShareObject = null;
        _contentChangedShareObject = null;
        _iScheduleListenerRegister = null;
        _cookiesManager = null;
        _sharedPreferencesManager = null;
        _autoSyncDatabaseList = null;
        _network3GTools = null;

        // Cleared last because stopSync may still broadcast through the context.
        _context = null;

    }//onDestroy()
    
 
    /**
     * The only database component offered is a SyncProvider; the same class provides the static
     * saveHistory and cleanHistory helpers this manager calls.
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        ArrayList<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
        components.add(new SyncProvider());
        return components;
    }
    
    
    /**
     * Returns the SyncShareObject built in create; it is null after onDestroy.
     */
    @Override
    public ShareObject getShareObject()
    {
        return _syncShareObject;
    }
    
    
    /**
     * Marks the service started and starts the queue and schedule controllers with the start
     * bundle; only the queue is null-checked, so create must have run.
     */
    @Override
    public void onStart(Bundle parameters)
    {
        if(LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "onStart");
        
        _started = true;
        open();
        
        if(_syncQueueController != null)
            _syncQueueController.onStart(parameters);
        _syncScheduleController.onStart(parameters);
    }//onStart()
    
    @Override
    public boolean isStarted()
    {
        return _started;
    }
    
    /**
    * Unregisters the content observer, closes the account controller
    * and stops the pending count thread.
    */
    public void close()
    {
        // Listeners are removed first so no battery, phone, network, user directory or credentials
        // callback reaches the manager while it shuts down.
        unregisterContentObserver();
        // The account controller is closed and cleared; enableAutoSync, checkSyncAdapterReceiver
        // and others dereference it without a check, so they must not run after close.
        _accountController.onClose();
        _accountController = null;
        // End of pending count thread
        _bThreadPendingCountStop = true;
        // The interrupt complements the stop flag: the flag ends the worker's loop at its next
        // check, and the interrupt reaches it if it is blocked in sleep or wait.
        if(_threadPendingCount != null){
           _threadPendingCount.interrupt();
           _threadPendingCount = null; 
        }      
        
    }//close()
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public boolean backGroundRequired()
    {
        // Background execution is needed while any of these holds, tested in order and stopping at
        // the first true: a sync is running and not stopping, the account controller reports
        // auto-sync on, the retry controller asks for it, or the queue controller asks for it.
        boolean backGroundRequired = isSyncing();
        
        if (!backGroundRequired)
        {
            if(_accountController != null)
                backGroundRequired = _accountController.autoSyncEnabled();
        }
        
        if(!backGroundRequired && _syncRetryController != null)
            backGroundRequired = _syncRetryController.backGroundRequired();
        
        if(!backGroundRequired && _syncQueueController != null)
            backGroundRequired = _syncQueueController.backGroundRequired();
        
        if (LOCAL_DEBUG && backGroundRequired)
            Log.d(CoreConfig.TAG_APP, TAG + "backGroundRequired " + backGroundRequired);
        
        return backGroundRequired;
    }

	//	---------- Commands
	@Override
	public void onNewCommand(Intent newCommand) {
		// Dispatches on the command extra, one branch per command, and passes anything unknown to
		// the schedule controller at the end. The command extra must be present, because it is
		// dereferenced without a check.
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand");
		String command = newCommand.getStringExtra("com.vallevel.service.command");
		// Start command: the request is completed with the sync account database, sync modes,
		// transfer mode and notification flags before queueing. Sync modes and notification flags
		// are filled only when the caller left them unset, while the transfer mode is always
		// recomputed.
		if (command.equalsIgnoreCase("service.sync.SyncManager.startsync")) {
			// For a resume request without databases, getSyncParam asks setResumeDbAndSyncMode to
			// fill databases and modes from saved suspend info.
			TSyncParam syncParam = getSyncParam(newCommand);
			// Complete sync param databases with the synchronized ones (if not defined)
			completeSyncDatabases(syncParam);
			setSyncModes(syncParam);
			setTransferModePerConnector(syncParam);
			setSyncNotifsUI(syncParam);
			// Queued rather than run directly, so the queue controller decides when it starts
			// relative to a sync in progress.
			_syncQueueController.startSyncAsap(syncParam);
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.stopsync")) {
			// Ignored when no sync is running; the closeconnection extra defaults to true.
			if (_syncStarted)
				stopSync(newCommand.getBooleanExtra("closeconnection", true), 8197);
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.setaccountfilepath")) {
			// A new account file path rebuilds the account controller from the saved path and
			// hands it to the connector factory. checkAccount then turns auto-sync off in native
			// mode if no sync adapter account exists.
			_sharedPreferencesManager.saveAccountFilePath(newCommand.getStringExtra("accountfilepath"));
			_accountController = createAccountController();
			_connectorFactory.setAccountController(_accountController);
			checkAccount();
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand - COMMAND_SET_ACCOUNT_FILE_PATH " + newCommand.getStringExtra("accountfilepath"));
		} 
		else if (command.equalsIgnoreCase("service.sync.SyncManager.resumelastsync")) {
			// Reuses the param launchSync kept after an interrupted sync, or rebuilds one from the
			// launcher's last sync infos.
			resumeLastSync();
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.actionenableautosync")) {

			// If autosync is disabled for a media database, keep it enabled when
			// another media database still has autosync (shared media content observers)
			boolean autoSync = newCommand.getBooleanExtra("autosync", false);
			boolean syncable = newCommand.getBooleanExtra("syncable", false);
			int dbId = newCommand.getIntExtra("dbid", -1);
			boolean enableAutoSync = true;
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand - COMMAND_ENABLE_AUTO_SYNC - Database Id = " +  dbId + " AutoSync = " + autoSync + " Syncable = " + syncable);
			
			
			// When auto-sync is switched off for a media database, its shared media observer must
			// stay registered if another media database still has auto-sync, so the observer step
			// is skipped. Example: with media ids 10 and 11 both enabled, disabling 10 finds 11 in
			// the preference list and sets enableAutoSync false, so only the preferences change.
			if (!autoSync) {
				DataObserversManager.NotificationContentChanged observedContent = BConnectorFactory.getNotificationContentChanged(dbId);

		        if (observedContent != null && observedContent == DataObserversManager.NotificationContentChanged.MEDIA) {
		        	int[] ids = _sharedPreferencesManager.getDbIdsForAutoSync(getDeclaredDbIds());
		        	if (ids != null) {
			        	for (int id : ids) {
			        		 observedContent = BConnectorFactory.getNotificationContentChanged(id);
			        		 if (observedContent == DataObserversManager.NotificationContentChanged.MEDIA) {
			        			 if (id != dbId) enableAutoSync = false;
			        		 }
			        	}
		        	}
		        }

			}
			
			// The preference and the in-memory list are updated in every case. setAutoSyncPref
			// stores SyncAtAnyChange as 5 while any database stays enabled and as 1 otherwise.
			_sharedPreferencesManager.saveDbAutoSync(dbId, autoSync);
			setAutoSyncPref(dbId, autoSync);
			// Observers are changed only when no sync runs, because launchSync removes and
			// re-registers them around the sync. The re-registration after a sync follows the
			// preferences saved just above.
			if (enableAutoSync) {
				boolean isSyncing = isSyncing();
				if (!isSyncing) {
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand - COMMAND_ENABLE_AUTO_SYNC - no sync is ongoing, then enable now.");
					enableAutoSync(autoSync, syncable, dbId);
				}
				else if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand - COMMAND_ENABLE_AUTO_SYNC - don't enable now, since a sync is ongoing.");
			}				
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.setcalendarid")) {
			saveCalendarId(newCommand.getLongExtra("calendarid", -1L));
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.setcalendaraccount")) {
			// The calendar account is identified by a ContactAccount hashCode; 0 is passed when
			// the extra is missing.
			saveCalendarAccount(newCommand.getIntExtra("calendaraccountid", 0));
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.forceslowsync")) {
			// A missing or empty dbids array forces a slow sync for every declared database;
			// otherwise only the declared ids among those given lose their mapping.
			myForceSlowSync(newCommand.getIntArrayExtra("dbids"));
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.get_pending_count")) {
			// Counting runs on a new worker thread and reports one broadcast per database, so this
			// returns at once.
			getPendingCount(newCommand.getIntArrayExtra("dbids"));
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.resetsyncinfo")) {
			// Full reset: stops the sync, turns auto-sync off, clears mappings, cookies, server
			// URL and every preference, then broadcasts the reset.
			cleanService();
		}
		else if (command.equalsIgnoreCase("service.sync.SyncManager.synclogin")) {
			// Stores the credentials in the credentials share object and marks them validated; no
			// server request is made here.
			syncLogin(newCommand.getStringExtra("username"), newCommand.getStringExtra("password"));
		} 
		else if (command.equalsIgnoreCase("service.sync.SyncManager.synclogout")) {
			// Clears the stored credentials, then removes every cookie BHttpConnection keeps for
			// this context.
			syncLogout(true);
			BHttpConnection.removeAllCookies(_context);
		} 
		else if (command.equalsIgnoreCase("service.sync.SyncManager.accountupdated")) {
			// Drops the mappings of every declared database and the launcher's persistent info;
			// clearing mappings is how this class forces a slow sync elsewhere.
			cleanMapping();
			cleanPersistentInfos();
		}
		else if (command.equals("service.sync.SyncManager.sethttpheaders"))
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_HEADERS");
			Bundle bundle = newCommand.getBundleExtra("headers");
			// New headers are merged into the existing specific header map, so a key sent again
			// replaces its value and unsent keys remain. A missing or empty bundle or map clears
			// all specific headers instead. Either result is written to the headers file, which
			// initializeSpecificHeaders reads back in create.
			if (bundle != null && !bundle.isEmpty()) {
				Map<String, String> headers = (Map<String, String>) bundle.getSerializable("headers_map");
				if (!headers.isEmpty() && headers.entrySet() != null) {
					Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
					if (it != null) {
						// Created lazily because it stays null when no headers were ever saved or
						// after a clear.
						if (_specificHttpHeaders == null) _specificHttpHeaders = new HashMap<String, String>();
						while (it.hasNext()) {
							Map.Entry<String, String> pairs = it.next();
							_specificHttpHeaders.put(pairs.getKey(), pairs.getValue());
							if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_HEADERS : add (" +pairs.getKey() + ")" );
						}
					}
				} else {
					_specificHttpHeaders = null;
					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_HEADERS : no specific headerfield to add");
				}
			} else {
				_specificHttpHeaders = null;
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_HEADERS : no specific headerfield to add");
			}
			saveSpecificHeaders();
		}
		else if (command.equals("service.sync.SyncManager.sethttpcookies"))
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_COOKIES");
			// Stored cookies are reloaded first so the external ones are merged into the persisted
			// set. externalCookies starts as the map getCookies returned, and the new cookies are
			// put into that map.
			_cookiesManager.deserializeCookies(_context);
			Map<String, Cookie> externalCookies;
			Map<String, Cookie> internalCookies = _cookiesManager.getCookies();
			externalCookies = internalCookies;
			Bundle bundle = newCommand.getBundleExtra("cookies");
			if (bundle != null) {
				Map<String, String>  cookies = (Map<String, String>) bundle.getSerializable("cookies_map");
				String serverUrl = _serverUrl;
				// External cookies are added only when the map is non-empty and a server URL is
				// set, because each cookie takes its domain from the URL's host. Otherwise only
				// cookies carrying the external marker are removed.
				if (!cookies.isEmpty() && cookies.entrySet() != null && !TextUtils.isEmpty(serverUrl)) {
					Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();

					if (it != null) {
						// A new map is made only when the cookie manager held none.
						if (externalCookies == null) externalCookies = new HashMap<String, Cookie>(bundle.size());
						while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						
						// Each cookie carries the external SDK comment, which removeStoredCookies
						// looks for to tell it from server-set cookies; its domain is the server
						// host and its path is the root.
						Cookie cookie = new BasicClientCookie(pairs.getKey(), pairs.getValue());
						((BasicClientCookie) cookie).setComment("sdk_interface_specific_cookie");
						Uri url = Uri.parse(serverUrl);
						((BasicClientCookie) cookie).setDomain(url.getHost());
						((BasicClientCookie) cookie).setPath("/");
						externalCookies.put(pairs.getKey(), cookie);
						
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_COOKIES : add cookie {" +pairs.getKey() + ", " + cookie.getDomain() + "}" );
						}
						// The flag is committed to preferences below, read back by create, and
						// handed to the transport by setSyncParameters.
						_hasExternalCookies = true;
					}	
				} else removeStoredCookies();
			} else 	removeStoredCookies();
			// The merged map is installed and serialized, and the flag committed, so both survive
			// a restart.
			_cookiesManager.setCookies(externalCookies);
			_cookiesManager.serializeCookies(_context);
			_sharedPreferencesManager.putBoolean("prefsynchassdkexternalcookies",_hasExternalCookies);
			_sharedPreferencesManager.commit();

		} 
		else if (command.equals("service.sync.SyncManager.setsyncdeviceinfoparameters"))
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS");
			Bundle bundle = newCommand.getBundleExtra("sync_params");
			// Device info is applied only when all five fields are non-empty; it updates the
			// launcher's sync infos in memory and is not saved here.
			if (bundle != null) {
				DeviceInfo deviceInfo = (DeviceInfo) bundle.getSerializable("sync_device_info_parameters_map");
				if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFirmware()) && !TextUtils.isEmpty(deviceInfo.getSoftware()) && !TextUtils.isEmpty(deviceInfo.getManufacturer()) && !TextUtils.isEmpty(deviceInfo.getOem()) && !TextUtils.isEmpty(deviceInfo.getModel())) {
					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS deviceInfo.getFirmware() " + deviceInfo.getFirmware() + " " + deviceInfo.getSoftware() + " " + deviceInfo.getManufacturer() + " " + deviceInfo.getOem() + " " + deviceInfo.getModel());
					if (_remoteSyncManager != null && _remoteSyncManager.getSyncInfos() != null) _remoteSyncManager.getSyncInfos().setDeviceInfo(SyncTools.getTDeviceInfo(deviceInfo));
					else  Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS invalid object ");
				} 
				else  Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS invalid parameter");
			}
		}
		else if (command.equals("service.sync.SyncManager.setcontactsyncaccountparameters"))
		{
			// The account list is converted through SyncTools and handed to the account
			// controller, and checkAccount runs when it is accepted. For any non-empty list the
			// receiver gets code 3 with the original bundle, whether or not the accounts were
			// accepted.
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS");
			Bundle bundle = newCommand.getBundleExtra("sync_params");
			if (bundle != null) {
				ResultReceiver resultReceiverParam = (ResultReceiver) newCommand.getParcelableExtra("result_receiver_param");
				ArrayList syncAccounts = (ArrayList) bundle.getSerializable("sync_account_parameters_map");
				if (syncAccounts != null && !syncAccounts.isEmpty()) 
				{
					boolean validAccount = false;
					if (_accountController != null) 
					{
						validAccount = _accountController.setContactAccounts(SyncTools.getContactSyncAccounts(_context, _accountController, syncAccounts));
						if (validAccount)
							checkAccount();
						else Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS: account refused.");
					}
					else Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS: no account controller.");
					
					
					if (resultReceiverParam != null) {
						resultReceiverParam.send(3, bundle);
					}
					
				}
				else  Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS invalid paramaters");
			}
		}
		else if (command.equals("service.sync.SyncManager.setsyncparameters"))
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_SYNC_PARAMETERS");
			Bundle bundle = newCommand.getBundleExtra("sync_params");
			if (bundle != null) {
				ResultReceiver resultReceiverParam = (ResultReceiver) newCommand.getParcelableExtra("result_receiver_param");
				Map<SyncConfigKey, Object> syncConfig = (HashMap<SyncConfigKey, Object>) bundle.getSerializable("sync_parameters_map");
				// Applies only the keys present. Each new value is compared with the current one
				// so unchanged settings are not rewritten, and needToSave records whether a commit
				// is due. An empty or missing map instead resets every setting to the service
				// defaults.
				if (syncConfig != null && !syncConfig.isEmpty()) 
				{
					boolean needToSave = false;
					String logSyncParams = "";
					
					// A manual transfer mode also overwrites the auto mode, so one
					// SYNC_TRANSFER_MODE key sets both. A SYNC_TRANSFER_MODE_AUTO key, handled
					// next, can then set the auto mode apart.
					if (syncConfig.get(SyncConfigKey.SYNC_TRANSFER_MODE) != null)
						{
						SyncConfigTransferMode transferModeManual = (SyncConfigTransferMode) syncConfig.get(SyncConfigKey.SYNC_TRANSFER_MODE) ; 
						
						if (CoreConfig.DEBUG) logSyncParams += "onNewCommand: transferMode =  " + transferModeManual;
						
						// Only the manual mode is compared; when it already matches, the auto mode
						// is left as it was.
						if (_syncTransferModeManual != transferModeManual)
						{
							_syncTransferModeManual = transferModeManual;
							_syncTransferModeAuto = transferModeManual;
							setPrefTransferModes();
						}
					}

					if (syncConfig.get(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO) != null)
					{
						SyncConfigTransferMode transferModeAuto = (SyncConfigTransferMode) syncConfig.get(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO) ; 
						
						if (CoreConfig.DEBUG) logSyncParams = "onNewCommand: transferModeAuto =  " + transferModeAuto;
						
						if (_syncTransferModeAuto != transferModeAuto)
						{
							_syncTransferModeAuto = transferModeAuto;
							_sharedPreferencesManager.setPrefTransferModeAuto(_syncTransferModeAuto, _syncServiceParam._transferModeAuto) ;
						}
					}
					if (syncConfig.get(SyncConfigKey.SYNC_WHILE_ROAMING) != null)
					{
						boolean syncWhileRoaming = (boolean) syncConfig.get(SyncConfigKey.SYNC_WHILE_ROAMING) ; 
						if (CoreConfig.DEBUG) logSyncParams += " sync while roaming =  " + syncWhileRoaming;
						if (_syncWhileRoaming != syncWhileRoaming)
						{
							_syncWhileRoaming = syncWhileRoaming;
							_sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
							needToSave = true;
						}
					}
					if (syncConfig.get(SyncConfigKey.ENABLE_AUTHENTICATION_MD5) != null)
					{
						boolean authenticationMd5Enable = (boolean) syncConfig.get(SyncConfigKey.ENABLE_AUTHENTICATION_MD5) ; 
						if (CoreConfig.DEBUG) logSyncParams += " enable authentication MD5 =  " +  authenticationMd5Enable;
						
						if (_enableAuthMd5 != authenticationMd5Enable)
						{
							_enableAuthMd5 = authenticationMd5Enable;
							_sharedPreferencesManager.putBoolean("prefauhenticatioonmd5", _enableAuthMd5);
							// The launcher's copy is updated at once so the next sync uses the new
							// setting; create passes the initial value to the launcher's
							// constructor.
							if (_remoteSyncManager != null) _remoteSyncManager.getSyncInfos().setAuthMd5(_enableAuthMd5);
							needToSave = true;
						}
					}
					if (syncConfig.get(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP) != null)
					{
						boolean cleanServiceAfterSimSwap = (boolean) syncConfig.get(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP) ; 
						if (CoreConfig.DEBUG) logSyncParams += " clean service after simswap =  " + cleanServiceAfterSimSwap;
						
						if (_cleanServiceAfterSimSwap != cleanServiceAfterSimSwap)
						{
							_cleanServiceAfterSimSwap = cleanServiceAfterSimSwap;
							_sharedPreferencesManager.putBoolean("prefresetdataaftersimswap", _cleanServiceAfterSimSwap);
							needToSave = true;
						}
					}
					if (syncConfig.get(SyncConfigKey.SYNC_STOP_LOW_BATTERY) != null)
					{
						boolean stopSyncIfLowBattery = (boolean) syncConfig.get(SyncConfigKey.SYNC_STOP_LOW_BATTERY) ; 
						if (CoreConfig.DEBUG) logSyncParams += " stop sync if low battery =  " + stopSyncIfLowBattery;
						
						if (_stopSyncLowBattery != stopSyncIfLowBattery)
						{
							_stopSyncLowBattery = stopSyncIfLowBattery;
							_sharedPreferencesManager.putBoolean("prefstoplowbattery", _stopSyncLowBattery);
							needToSave = true;
						}
					}
					// A history size of -1 leaves the journal as it is. Any other value becomes
					// the journal size, is saved, and is passed straight to
					// SyncProvider.cleanHistory.
					if (syncConfig.containsKey(SyncConfigKey.SYNC_HISTORY_SIZE)) {
						int syncHistorySize = (int) syncConfig.get(SyncConfigKey.SYNC_HISTORY_SIZE) ;
						if (syncHistorySize != -1) {
							_journalSize = syncHistorySize;
							if (CoreConfig.DEBUG) logSyncParams += " change history size to " + _journalSize;
							_sharedPreferencesManager.putInt("prefssynchistorysize", _journalSize);
							SyncProvider.cleanHistory(_context, syncHistorySize);
							needToSave = true;
						}
					}
					
					// An empty URL is only logged and an invalid one logged as an error. A valid
					// one replaces the current URL when it differs or when none is set. It is
					// stored without commit and committed below through needToSave.
					if (syncConfig.containsKey(SyncConfigKey.SERVER_URL)) {
						String serverUrl = (String) syncConfig.get(SyncConfigKey.SERVER_URL);
						if (TextUtils.isEmpty(serverUrl))
						{
							Log.i(CoreConfig.TAG_APP, "SyncManager - The server url has not been configured. It must not be empty.");
						} 
						else if (!Utils.isValidUrl(serverUrl)) 
						{
							Log.e(CoreConfig.TAG_APP, "SyncManager - The following url is invalid: " + serverUrl);		
						}
						else if (!TextUtils.isEmpty(_serverUrl))
						{
							if (serverUrl.compareTo(_serverUrl) != 0)
							{
								setSyncServerUrlEx(serverUrl, false);
								needToSave = true;
							}
						} else 
						{
							setSyncServerUrlEx(serverUrl, false);
							needToSave = true;
						}
					}
					// The Wi-Fi URL goes into the same _serverUrl field and is handled after
					// SERVER_URL, so when both are valid and different the Wi-Fi value is the one
					// kept.
					if (syncConfig.containsKey(SyncConfigKey.SERVER_WIFI_URL)) {
						String serverUrlWifi = (String) syncConfig.get(SyncConfigKey.SERVER_WIFI_URL);
						if (!TextUtils.isEmpty(serverUrlWifi)) {
							if (!Utils.isValidUrl(serverUrlWifi)) 
							{
								Log.e(CoreConfig.TAG_APP, "SyncManager - The following url is invalid: " + serverUrlWifi);
							}	
							else if (TextUtils.isEmpty(_serverUrl)) 
							{
								setSyncServerUrlEx(serverUrlWifi, false); 
								needToSave = true;
							} else if (serverUrlWifi.compareTo(_serverUrl) != 0) 
							{
								setSyncServerUrlEx(serverUrlWifi, false); 
								needToSave = true;
							}
						}
					}

					
					
					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - " + logSyncParams);
					// One commit covers every put above; the receiver then gets code 2 with the
					// bundle it sent.
					if (needToSave) 
					{
						_sharedPreferencesManager.commit();
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand save sync parameters in sync account");

					}
					
					if (resultReceiverParam != null) {
						resultReceiverParam.send(2, bundle);
					}
					
				}
				else 
				{ 
					//Reset all parameters to the service defaults
					_serverUrl = _syncServiceParam._syncServerUrl;
					
					// With Wi-Fi allowed by the service, both transfer modes come back from
					// preferences; otherwise both are forced to 3G. setPrefTransferModes saves
					// either result below. This reset path sends nothing to the receiver.
					if (_syncServiceParam._syncOverWifi)
						initPrefTransferModes();
					else
						{
							_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
							_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
						}
					_syncWhileRoaming = _syncServiceParam._syncWhileRoaming ;
					_journalSize = _syncServiceParam._journalSize;
					_enableAuthMd5 = _syncServiceParam._enableAuthMd5;
					_stopSyncLowBattery = _syncServiceParam._stopSyncLowBattery;
					_cleanServiceAfterSimSwap = _syncServiceParam._cleanServiceAfterSimSwap;

					// Every default is written and committed, so the next create also starts from
					// the defaults.
					_sharedPreferencesManager.putInt("prefssynchistorysize", _journalSize);
					_sharedPreferencesManager.putBoolean("prefauhenticatioonmd5", _enableAuthMd5);
					_sharedPreferencesManager.putBoolean("prefstoplowbattery", _stopSyncLowBattery);
					_sharedPreferencesManager.putBoolean("prefresetdataaftersimswap", _cleanServiceAfterSimSwap);
					setPrefTransferModes();
					_sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
					_sharedPreferencesManager.putString("prefsyncserverurl", _serverUrl);
					
					_sharedPreferencesManager.commit();
				}
			}
		}
		else if (command.equals("service.sync.SyncManager.getsyncparameters"))
		{
			// Builds three maps for the caller, sent with code 1: global settings, per-database
			// auto-sync and scheduling flags, and schedule details.
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS");
			ResultReceiver resultReceiverParam = (ResultReceiver) newCommand.getParcelableExtra("result_receiver_param");
	
			//Fill the Map<SyncConfigKey, Object> with the parameters
			Map<SyncConfigKey, Object> configParam = new HashMap<SyncConfigKey, Object>();
			configParam.put(SyncConfigKey.SYNC_WHILE_ROAMING, _syncWhileRoaming);
			// Transfer modes are reloaded from preferences first so the reported values match what
			// is saved. The auto mode is included only when it differs from the manual one, so a
			// missing auto key means the manual value applies.
			initPrefTransferModes();
			configParam.put(SyncConfigKey.SYNC_TRANSFER_MODE, _syncTransferModeManual);
			if (_syncTransferModeManual != _syncTransferModeAuto)
				configParam.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO, _syncTransferModeAuto);				
			
			configParam.put(SyncConfigKey.SYNC_STOP_LOW_BATTERY, _stopSyncLowBattery);
			configParam.put(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP, _cleanServiceAfterSimSwap);
			configParam.put(SyncConfigKey.ENABLE_AUTHENTICATION_MD5, _enableAuthMd5);
			configParam.put(SyncConfigKey.SYNC_HISTORY_SIZE, _journalSize);
			configParam.put(SyncConfigKey.SERVER_URL, _serverUrl);
			// Both URL keys report the same field, since only one server URL is kept.
			configParam.put(SyncConfigKey.SERVER_WIFI_URL, _serverUrl);
			
			
			
			
			//Fill the Bundle with the parameters
			Bundle bundle = new Bundle();
			bundle.putSerializable("sync_params", (Serializable)configParam);

			// Account parameters are included only while an account controller exists.
			if (_accountController != null)
				bundle.putSerializable("sync_account_parameters_map", (ArrayList<?>)SyncTools.getSyncAccountsSynchronized(_accountController.getContactAccounts()));
			else Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS _accountController Not defined");

			int[] dbids = getDeclaredDbIds();
			bundle.putIntArray("declared_dbids", dbids);


			
			dbids = getDeclaredDbIds();
			if (dbids != null && dbids.length > 0) {
				Map<Object, Map<SyncDatabaseConfigKey, Object>> syncDatabaseConfigurations = new HashMap<Object, Map<SyncDatabaseConfigKey,Object>>(dbids.length);
				// Every declared database starts with auto-sync and scheduling off and the SYNC
				// background profile; the loops below turn flags on only where preferences say so.
				for (int dbid: dbids) {
					Map<SyncDatabaseConfigKey, Object> syncDatabaseConfig = new HashMap<SyncDatabaseConfigKey, Object>();
					syncDatabaseConfig.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, false);
					syncDatabaseConfig.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, false);
					syncDatabaseConfig.put(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE, SyncProfile.SYNC);

					// Entries are keyed by the object SyncTools.getDatabase returns for the id,
					// and the same key is used for the lookups below.
					syncDatabaseConfigurations.put(SyncTools.getDatabase(dbid), syncDatabaseConfig);
				}
				
				// Both preferences default to 1, the off value that setAutoSyncPref and launchSync
				// write. When both are 1 every database keeps the defaults set above.
				int syncAnyChangeMode = _sharedPreferencesManager.getInt("SyncAtAnyChange", 1);
				int syncMode = _sharedPreferencesManager.getInt("SyncSchedule", 1);
				
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS - At any change mode = " + syncAnyChangeMode +  " - Schedule mode = " + syncMode);
				
				if (syncAnyChangeMode != 1 || syncMode != 1) 
				{
					dbids = _sharedPreferencesManager.getDbIdsForAutoSync(getDeclaredDbIds());
					
					if (dbids != null && dbids.length > 0) {
						for (int dbid: dbids) {
							Map<SyncDatabaseConfigKey, Object> syncDatabaseConfig = syncDatabaseConfigurations.get(SyncTools.getDatabase(dbid));
							// Only 5, the value setAutoSyncPref stores while a database has
							// auto-sync, marks the preferred databases as auto-syncing.
							if(syncAnyChangeMode == 5)
							{
								if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS - Enable AtAnyChange for DB Id = " + dbid);
								if (syncDatabaseConfig != null) syncDatabaseConfig.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, true);
							}
						}
					} else if (CoreConfig.DEBUG) Log.i(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS no database declared for autosync");
					
					dbids = _sharedPreferencesManager.getDbIdsForScheduledSync(getDeclaredDbIds());
					if (dbids != null && dbids.length > 0) {
						for (int dbid: dbids) {
							Map<SyncDatabaseConfigKey, Object> syncDatabaseConfig = syncDatabaseConfigurations.get(SyncTools.getDatabase(dbid));
							// Schedule modes 2, 3 and 4 report scheduling on; they are the values
							// reported below as daily, weekly and monthly, and they equal the
							// PREFS_BACKUP_MODE daily, weekly and monthly constants.
							if(syncMode == 2 
								|| syncMode == 3 
								|| syncMode == 4)
							{
								if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS - Enable Scheduling for DB Id = " + dbid);
								if (syncDatabaseConfig != null) syncDatabaseConfig.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, true);
							}
						}
					} else if (CoreConfig.DEBUG) Log.i(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS no database declared for scheduling");

				}
				
				bundle.putSerializable("sync_database_configuration_parameters_map", (Serializable)syncDatabaseConfigurations);
			} else {
				Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS no database declared");
			}
			
						
			Map<SyncSchedulingKey, Object> schedulingParam = new HashMap<SyncSchedulingKey, Object>();
			
			// Day values fall back to the schedule controller's defaults when none were saved.
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK, _sharedPreferencesManager.getInt("autonewsyncdayofweek", SyncScheduleController.DEFAULT_AUTOSYNC_DAY_OF_WEEK));
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH, _sharedPreferencesManager.getInt("autonewsyncdayofmonth", SyncScheduleController.DEFAULT_AUTOSYNC_DAY_OF_MONTH));
			
			int syncMode = _sharedPreferencesManager.getInt("SyncSchedule", 1);

			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY, (syncMode == 2)? true : false);
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY, (syncMode == 3)? true : false);
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY, (syncMode == 4)? true : false);
			// The reminder is reported only when no periodic schedule is set, mode 1, and the
			// schedule controller has its reminder enabled.
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER, (syncMode == 1 && _syncScheduleController.isScheduleReminderEnabled())? true : false);
			
			bundle.putSerializable("param_scheduling", (Serializable)schedulingParam);
			
			// The receiver is optional; without one the gathered values are discarded.
			if (resultReceiverParam != null) {
				resultReceiverParam.send(1, bundle);
			}
			
		}else  _syncScheduleController.onNewCommand(newCommand);
	}

    /**
     * Checks whether a sync can be launched; a refusal is saved in the sync history.
     *
     * @return 0 if the sync can be launched, otherwise the refusal code
     */
    public int getCanLaunchSync(boolean a_bLaunchFlag)
    {
        // Roaming permission comes from syncWhileRoamingEx, which also requires the system data
        // roaming setting. A refusal is recorded with SyncProvider.saveHistory using the current
        // time and the refusal code, bounded by the journal size.
        int canLaunchSync = canLaunchSync(syncWhileRoamingEx(), a_bLaunchFlag);

        if (canLaunchSync != 0)
        {
            SyncProvider.saveHistory(_context, 0L, System.currentTimeMillis(), 0L, 0, true, canLaunchSync, 0, null,
                    true, -1, null, _journalSize);
        }

        return canLaunchSync;
    }

    /**
     * Public entry that hands the request to the queue controller instead of running it directly.
     */
    public void startSyncAsap(TSyncParam a_SyncParam)
    {
        _syncQueueController.startSyncAsap(a_SyncParam);
    }

    /**
     * Starts the sync if possible, in a new thread when asked
     */
    public void startSyncIfPossible(final TSyncParam a_SyncParam, boolean a_bThreaded)
    {
        // When threaded, the private overload runs on a new thread and this returns at once. In
        // both paths any Throwable is logged and swallowed, so callers learn the outcome only from
        // broadcasts and the queue controller's onSyncEnd.
        if (a_bThreaded)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SyncManager.this.startSyncIfPossible(a_SyncParam);
                    }
                    catch (Throwable e)
                    {
                        Log.e(CoreConfig.TAG_APP, "SyncManager - startSyncIfPossible Runnable - Throwable " + e.getMessage(), e);
                    }
                }
            }).start();
        }
        else
        {
            try
            {
                startSyncIfPossible(a_SyncParam);
            }
            catch (Throwable e)
            {
                Log.e(CoreConfig.TAG_APP, "SyncManager - startSyncIfPossible - Throwable " + e.getMessage(), e);
            }
        }
    }

    /**
     * Callback from sync launcher
     */
    @Override
    public boolean event(int eventType, int dbId, String text, long param1, long param2, long param3, long param4, int extra)
    {
        // Launcher callback: forwards each event as a TSyncEvent broadcast unless no param is
        // current or it is silent, and returns true in every case.
        TSyncParam syncParam = _syncParam;

        if (syncParam != null && !syncParam.isSilentMode())
        {
            // In native account mode each forwarded event also asks the platform to sync the
            // matching authority.
            checkSyncAdapterReceiver(dbId);
            DeviceServiceApi.sendBroadcast(_context, "send_api_event",
                    new Intent().putExtra("ApiLauncherClass", _apiLauncherClass)
                            .putExtra("sync_event", new TSyncEvent(eventType, dbId, text, param1, param2, param3, param4, extra, _syncParam.getSyncType())));
        }
        else if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - event isSilentMode");
        }

        return true;
    }

    /**
     * In native account mode, requests a sync of the authority matching the database
     */
    private void checkSyncAdapterReceiver(int a_DbId)
    {
        // Only the calendar and contacts databases map to an authority; other ids do nothing. This
        // passes false to requestSync, whereas startSyncIfPossible passes true.
        if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        {
            String authority = null;

            if (a_DbId == BConnectorFactory.EVENT)
            {
                authority = CalendarTools.Calendars.AUTHORITY;
            }
            else if (a_DbId == BConnectorFactory.CONTACT)
            {
                authority = "com.android.contacts";
            }

            if (!TextUtils.isEmpty(authority))
            {
                _accountController.requestSync(authority, false);
            }
        }
    }

    /**
     * Callback from battery interface
     */
    @Override
    public void batteryLevelGood()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - batteryLevelGood");
        }

        // Resumes only when batteryLevelBad stopped the sync, nothing is running now and the low
        // battery setting is still on; the flag is cleared once the resume is queued.
        if (_syncSuspendedBattery && !isSyncing() && _stopSyncLowBattery)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - batteryLevelGood resume the last sync");
            }
            resumeLastSync();
            _syncSuspendedBattery = false;
        }
        else if (LOCAL_DEBUG)
        {
            Log.w(CoreConfig.TAG_APP, "SyncManager - batteryLevelGood no current sync or not previously suspended");
        }
    }

    public void updateNetworkType()
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - updateNetworkType");
        }

        // While a mobile connection is forced, the network type comes from Network3GTools,
        // otherwise from the phone state; startSync uses the same rule for the type it passes to
        // the launcher.
        if (_remoteSyncManager != null)
        {
            if (_network3GTools.isForceMobileConnection())
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - updateNetworkType force 3G");
                }
                _remoteSyncManager.getSyncInfos().setNetworkType(_network3GTools.getNetWorkType());
            }
            else
            {
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - updateNetworkType getNetWorkType");
                }
                _remoteSyncManager.getSyncInfos().setNetworkType(_phoneStateShareObject.getNetWorkType());
            }
        }
    }

    /**
     * Callback from dataobserver
     */
    public void onContentChangedNotification(
            DataObserversManager.NotificationContentChanged contentChangedType,
            Uri uri,
            Object object)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onContentChangedNotification - Receive notification on type=" + contentChangedType);
        }

        if (contentChangedType != null)
        {
            // Each notification becomes a client alert multi-database request with
            // stop-if-no-change, no retry, restart at end and enqueue-if-not-exist set, and
            // roaming taken from syncWhileRoamingEx.
            TSyncParam syncParamLocal = new TSyncParam(_context);
            syncParamLocal.setSyncMainType("sync");
            syncParamLocal.setSyncCmd(SyncCoreServices.SYNC_CMD_MULTI_DBS);
            syncParamLocal.setSyncType(SyncCoreServices.SYNC_TYPE_CLIENT_ALERT);
            syncParamLocal.setStopIfNoChange(true);
            syncParamLocal.setRetrySync(false);
            syncParamLocal.setRestartSyncAtEnd(true);
            syncParamLocal.setEnqueueIfNotExist(true);
            syncParamLocal.setRoaming(syncWhileRoamingEx());

            // Contacts map to database 2 and events to 2048. SYNC_ACCOUNT maps to databases 1 and
            // 2 only in raw contacts mode, and then without stop-if-no-change. Any other type
            // leaves the ids null, and the request is dropped below.
            switch (contentChangedType)
            {
                case CONTACT:
                    if (CoreConfig.DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SyncManager - onContentChangedNotification - CONTACT");
                    }
                    syncParamLocal.setDbIds(new int[]
                    {
                        2
                    });
                    break;
                case EVENT:
                    if (CoreConfig.DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SyncManager - onContentChangedNotification - EVENT");
                    }
                    syncParamLocal.setDbIds(new int[]
                    {
                        2048
                    });
                    break;
                case SYNC_ACCOUNT:
                    if (CoreConfig.DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SyncManager - onContentChangedNotification - SYNC_ACCOUNT");
                    }

                    if (_accountController != null && _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS)
                    {
                        syncParamLocal.setDbIds(new int[]
                        {
                                1, 2
                        });
                        syncParamLocal.setStopIfNoChange(false);
                    }
                    break;
                default:
                    break;
            }

            // Completed with modes, notification flags and transfer mode as in the start command;
            // the sync account database is added later by startSyncIfPossible.
            if (syncParamLocal.getDbIds() != null)
            {
                setSyncModes(syncParamLocal);
                setSyncNotifsUI(syncParamLocal);
                setTransferModePerConnector(syncParamLocal);

                _syncQueueController.startSyncAsap(syncParamLocal);
            }
            else
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - onContentChangedNotification - not on a syncable database");
                }
            }
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - onContentChangedNotification - invalid parameter");
        }
    }

    /**
     * Callback from push notifications
     */
    public void onPushNotification(
            PushNotificationManager.PushNotificationCommand _eId,
            PushNotificationManager.PushNotificationTransport transport,
            Object result)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onPushNotification - Receive notification on type=" + _eId);
        }

        // Only SYNC and SYNC_SETTINGS are handled. A SYNC with a null payload is logged and
        // dropped, while settings payloads are type-checked in onSyncSettings.
        if (_eId == PushNotificationManager.PushNotificationCommand.SYNC)
        {
            if (result != null)
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - onPushNotification - Call onNewCommand.");
                }
                onNewPushCommand(result);
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, "SyncManager - onPushNotification - Error: result object is null.");
            }
        }
        else if (_eId == PushNotificationManager.PushNotificationCommand.SYNC_SETTINGS)
        {
            onSyncSettings(result);
        }
    }

    /**
     * Callback from user directory
     */
    public void onCommand(
            String _cCommand,
            int iRetcode,
            String strResponseUrl)
    {
        if (_cCommand != null)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - onCommand - Command = " + _cCommand + " RetCode = " + iRetcode + " ResponseValue = " + strResponseUrl);
            }

            // A login or account finalisation returning 0 or 409 takes the sync data URL from the
            // user directory, if any, and saves it with commit; a logout resets the whole sync
            // service.
            if ((_cCommand.compareToIgnoreCase("service.user.command.login") == 0) || (_cCommand.compareToIgnoreCase("service.user.command.finalizeaccount") == 0))
            {
                if ((iRetcode == 0) || (iRetcode == 409))
                {
                    if ((_userDirectoryShareObject != null) && !TextUtils.isEmpty(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.SYNC)))
                    {
                        setSyncServerUrlEx(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.SYNC), true);
                    }
                }
            }
            else if (_cCommand.compareToIgnoreCase("service.user.command.logout") == 0)
            {
                cleanService();
            }
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - onCommand - invalid command");
        }
    }

    /**
     * Callback from phone state interface
     */
    public void onSimSwap(boolean a_bSimSwap)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onSimSwap a_bSimSwap " + a_bSimSwap);
        }

        // Resets only when a swap is reported and the reset-after-swap setting is on; create calls
        // this at startup if the phone state already reports a swap.
        if (a_bSimSwap && _cleanServiceAfterSimSwap)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - onSimSwap sim swap => clean");
            }
            cleanService();
        }
    }

    /**
     * Callback from phone state interface
     */
    public void onNetworkMobileConnected()
    {
        _syncRetryController.onNetworkActivated();
    }

    /**
     * Callback from phone state interface
     */
    public void onSimStateChanged(String a_SimId)
    {
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onSimStateChanged a_SimId " + a_SimId);
        }
    }

    /**
     * Callback from credentials interface
     */
    public void onCredentialsChange(String a_Login, String a_Psw, String phoneNumber, String authToken)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onCredentialsChange a_Login " + a_Login);
        }

        // Log out the previous credentials, if any
        if (!TextUtils.isEmpty(_login) || !TextUtils.isEmpty(_authToken))
        {
            // With false, syncLogout clears nothing; it only logs when the credentials component
            // is missing.
            syncLogout(false);
        }

        // The cached values feed startSync and setHttpHeader on the next sync; the phone number is
        // not kept.
        _login = a_Login;
        _psw = a_Psw;
        _authToken = authToken;
    }

    /**
     * Callback from Account controller
     */
    public void onSingleAccountChanged()
    {
        Log.w(CoreConfig.TAG_APP, "SyncManager - onSingleAccountChanged: previous single account has been removed, then set next contacts sync as slow sync");
        // Only contacts database 2 loses its mapping; the other databases keep theirs.
        cleanMapping(new int[]
        {
                2
        });
    }

    /**
     * Initializes the sync component
     */
    protected void create(
            IServiceManager a_ServiceManager,
            final ServiceParserConfig.TServiceParameters a_ServiceParam,
            Map<String, ShareObject> a_ShareObjectMap)
    {
        // Get context
        _context = a_ServiceManager.getContext();

        // Steps run in dependency order: preferences and service parameters first, since most
        // later steps read them. The connector factory comes before the auto-sync list and the
        // account controller, which need declared ids. The queue controller comes before
        // registerContentObserver, which registers it for network events.
        _autoSyncDatabaseList = new ArrayList<Integer>();

        _threadPendingCount = null;
        _bThreadPendingCountStop = false;

        // Get shared preference component
        _sharedPreferencesManager = new SyncSharedPreferencesController(_context, "syncmanagerprefsfile");

        // Initialize cookies manager
        _cookiesManager = new BCookiesManager();

        // Build synch service local parameter
        _syncServiceParam = new TSyncServiceParam(_context, _sharedPreferencesManager);

        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - create");
        }

        // Load the Push notification share object
        _pushNotificationShareObject = (PushNotificationManager.PushNotificationManagerShareObject) a_ShareObjectMap.get("PushNotificationManagerShareObject");
        // Push listeners are registered only when the push component exists; without it no
        // push-triggered sync or settings update arrives.
        if (_pushNotificationShareObject != null)
        {
            _pushNotificationShareObject.registerListener(PushNotificationManager.PushNotificationCommand.SYNC, this);
            _pushNotificationShareObject.registerListener(PushNotificationManager.PushNotificationCommand.SYNC_SETTINGS, this);// Sync settings update
        }
        _iScheduleListenerRegister = (ScheduleManager.IScheduleListenerRegister) a_ShareObjectMap.get("ScheduleShareObject");
        // Load the user directory share object
        _userDirectoryShareObject = (IUserShareObject) a_ShareObjectMap.get("IUserShareObject");
        // Load the content change notification share object
        _contentChangedShareObject = (DataObserversManager.DataObserversManagerShareObject) a_ShareObjectMap.get("DataObserversManagerShareObject");

        // Get power service
        PowerManager powerManager = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);

        _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncManagerWakeLock");
        // Neither lock is reference counted, so the single release in launchSync's finally block
        // frees each one however often it was acquired.
        _wakeLock.setReferenceCounted(false);

        // Get Wifi service
        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);

        _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyncManagerWifiLock");
        _wifiLock.setReferenceCounted(false);

        // Subclasses can supply their own factory through getConnectorFactory; the optional
        // service parameters are parsed once it exists.
        _connectorFactory = getConnectorFactory(a_ServiceParam);
        _syncServiceParam.parseSyncOptionnalParameters(a_ServiceParam);

        // Restore the databases with autosync enabled from the saved preferences
        if (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
        {
            // Rebuilds the in-memory auto-sync list from preferences when auto-sync was on at last
            // save; setAutoSyncPref keeps list and preference in step afterwards.
            int[] autoSyncDbIds = _sharedPreferencesManager.getDbIdsForAutoSync(getDeclaredDbIds());
            if (autoSyncDbIds != null)
            {
                for (int autoSyncDbId : autoSyncDbIds)
                {
                    _autoSyncDatabaseList.add(autoSyncDbId);
                }
            }
        }

        // A saved history size wins over the service default.
        _journalSize = _sharedPreferencesManager.getInt("prefssynchistorysize",
                                                        _syncServiceParam._journalSize);

        // Init shared object
        _syncShareObject = new SyncShareObject("SyncShareObject", this);

        // Initialize remote sync manager
        _remoteSyncManager = new BSyncLauncher(
                _context,
                _syncServiceParam._enableAuthMd5,
                _syncServiceParam._productLanguage,
                2,
                _connectorFactory,
                this,
                _syncServiceParam._bWhiteMark,
                _syncServiceParam._timeout,
                _syncServiceParam._siteMinderAuthEnabled,
                _syncServiceParam._bJSessionIdValidityNull,
                null);

        // AccountController initialization
        _accountController = initAccountController(a_ShareObjectMap);
        // The factory needs the controller before checkAccount runs; the setaccountfilepath
        // command repeats this pairing.
        _connectorFactory.setAccountController(_accountController);
        checkAccount(); // init accounts management

        try
        {
            // A failure to read the saved headers file is only logged, and the service starts
            // without specific headers.
            initializeSpecificHeaders();
        }
        catch (IOException e)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - onCreate initializeSpecificHeaders - ", e);
        }

        // HTTP headers
        _httpHeaders = new HashMap<String, String>();

        // Transport parameters are installed once here with an empty header map;
        // startSyncIfPossible calls setSyncParameters again before each launch so credentials and
        // the external cookie flag are current.
        setSyncParameters();

        // Initialize queue to serialize launched sync
        _syncQueueController = new SyncQueueController(_context, this, _syncServiceParam._syncMinDelayInterval);

        // Get share objects from others components
        _phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjectMap.get("PhoneStateShareObject");
        _networkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjectMap.get("NetworkShareObject");
        _batteryShareObject = (BatteryExManager.BatteryExShareObject) a_ShareObjectMap.get("BatteryExShareObject");
        _credentialsShareObject = (CredentialsManager.CredentialsShareObject) a_ShareObjectMap.get("CredentialsShareObject");

        // Runs after the queue controller exists, because that controller is the object registered
        // for network events.
        registerContentObserver();

        // APN parameter
        _apnParserConfig = new ApnParserConfig();
        _apnParserConfig.loadAndParse(_context);
        // An empty APN configuration is dropped, so startSyncIfPossible skips the APN step when
        // the field is null.
        if (_apnParserConfig.isEmpty())
        {
            _apnParserConfig = null;
        }

        // Get SIM swap
        _cleanServiceAfterSimSwap = _sharedPreferencesManager.getBoolean("prefresetdataaftersimswap",
                    _syncServiceParam._cleanServiceAfterSimSwap);
        // A swap seen before this component started is handled now; onSimSwap then resets the
        // service, including its preferences.
        if ((_phoneStateShareObject != null) && _phoneStateShareObject.getSimSwapped() && _cleanServiceAfterSimSwap)
        {
            onSimSwap(true);
        }

        // Create retry controller
        _syncRetryController = new SyncRetryController();
        _syncRetryController.onCreate(a_ServiceManager, a_ServiceParam, a_ShareObjectMap, this, _iScheduleListenerRegister);

        // Set enable/disable autosync
        enableDefaultAutoSync();

        // Create scheduler controller
        _syncScheduleController = new SyncScheduleController();
        _syncScheduleController.onCreate(a_ServiceManager,
                a_ServiceParam,
                a_ShareObjectMap,
                this,
                _iScheduleListenerRegister,
                _sharedPreferencesManager);

        // The settings below are read after the possible reset above, each falling back to the
        // service default, so a reset leads to the defaults here.
        _hasExternalCookies = _sharedPreferencesManager.getBoolean("prefsynchassdkexternalcookies", false);

        _serverUrl = _sharedPreferencesManager.getString("prefsyncserverurl",
                                                         _syncServiceParam._syncServerUrl);

        // Sync mode from last device config
        initPrefTransferModes();

        // Get sync while roaming
        _syncWhileRoaming = _sharedPreferencesManager.getBoolean("prefsyncwhileroaming",
                    _syncServiceParam._syncWhileRoaming);

        _enableAuthMd5 = _sharedPreferencesManager.getBoolean("prefauhenticatioonmd5",
                    _syncServiceParam._enableAuthMd5);

        _stopSyncLowBattery = _sharedPreferencesManager.getBoolean("prefstoplowbattery",
                _syncServiceParam._stopSyncLowBattery);

        _forceNextSyncToSlowSync = _sharedPreferencesManager.getBoolean("prefforceslowsync", false);

        // Initial credentials come from the credentials share object; onCredentialsChange keeps
        // them current afterwards.
        _login = _credentialsShareObject.getLogin();
        _psw = _credentialsShareObject.getPsw();
        _authToken = _credentialsShareObject.getAuthToken();

        // Created last, yet updateNetworkType, canLaunchSync and startSync dereference it, so they
        // depend on create having finished.
        _network3GTools = new Network3GTools(_context);
    }

    private AccountController initAccountController(final Map<String, ShareObject> a_ShareObjectMap)
    {
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - initAccountController");
        }
        // The app's account resource id comes from the optional resid share object; without it the
        // id stays -1.
        ShareObject l_ResourceIDObject = a_ShareObjectMap.get("resid");
        if (l_ResourceIDObject != null)
        {
            Integer resId = (Integer)(l_ResourceIDObject.getShareObject());
            if (resId != null)
            {
                _accountResId = resId;
            }
        }
        return createAccountController();
    }

    private AccountController createAccountController()
    {
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - createAccountController _accountResId " + _accountResId + " accountFilePath() " + _sharedPreferencesManager.getAccountFilePath());
        }
        // The account file path is read from preferences on each call, so a controller rebuilt
        // after setaccountfilepath uses the new path; whether database 1 is declared is passed as
        // a flag.
        return new AccountController(_context,
                "accountstoolsprefsfile",
                _accountResId,
                _sharedPreferencesManager.getAccountFilePath(),
                _connectorFactory.isDatabaseDeclared(1),
                _syncServiceParam._bSyncAccountNative,
                this);
    }

    /**
     *
     * @return an array of integers of the declared dbIds or null if it does not exist.
     */
    protected int[] getDeclaredDbIds()
    {
        if (_connectorFactory != null)
        {
            return _connectorFactory.getDeclaredDbIds();
        }

        return null;
    }

    private void cleanService()
    {
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - cleanService ");
        }

        // Any running sync is stopped before its state is wiped.
        stopSync(true, 8197);

        // Auto-sync is turned off for the preferred databases, or for contacts alone in native
        // mode when none are stored; the account controller then also disables it for database 2
        // and cleans its own state.
        enableAutoSync(false,false);

        if (_accountController != null)
        {
            _accountController.enableAutoSync(false, true ,2);
            _accountController.cleanService();
        }

        if (_syncScheduleController != null)
        {
            _syncScheduleController.resetSchedule();
        }

        cleanMapping();

        cleanPersistentInfos();

        BHttpConnection.removeAllCookies(_context);

        // The URL is cleared and stored before clear wipes the whole preference file, and one
        // commit writes both.
        setSyncServerUrlEx(null, true);

        _sharedPreferencesManager.clear();
        _sharedPreferencesManager.commit();

        // Listeners learn of the reset through the synccleanservice verb. Unlike
        // sendSyncBroadcast, this is sent even with no current or a silent param.
        Intent intent = new Intent("send_api_event");
        intent.putExtra("ApiLauncherClass", _apiLauncherClass);
        intent.putExtra("sync_verb", "service.sync.SyncManager.synccleanservice");
        DeviceServiceApi.sendBroadcast(_context, intent.getAction(), intent);
    }

    protected void saveCalendarId(long a_CalendarId)
    {
        CalendarTools.saveCalendarIdForSync(_context, _sharedPreferencesManager, a_CalendarId);
    }

    protected void saveCalendarAccount(final int iAccountHash) {
        // Check if this is not the current calendar account sync
        ContactAccount oContactAccount = CalendarTools.loadCalendarAccountForSync(_context);
        // Accounts are matched by hashCode; if the saved account already has this hash nothing
        // changes, otherwise the first listed account with the hash is saved by name and type.
        if (oContactAccount != null && oContactAccount.hashCode() == iAccountHash) {
            // nothing
            return;
        }

        // retrieve current accounts and search for the given hash
        String sName, sType;
        // A null list means no calendar accounts, and an unmatched hash is only logged; in both
        // cases the saved account stays.
        List<ContactAccount> lAccounts = CalendarTools.listCalendarAccounts(_context);
        if (lAccounts != null) {
            for (ContactAccount oAccount : lAccounts) {
                if (oAccount.hashCode() == iAccountHash) {
                    sName = oAccount.getName();
                    sType = oAccount.getType();
                    // save account
                    Log.d(CoreConfig.TAG_APP,
                            "SyncManager - saveCalendarAccount: saving account id " + iAccountHash + " as " + oAccount);
                    CalendarTools.saveCalendarAccountForSync(_context, _sharedPreferencesManager, sName, sType);
                    return;
                }
            }
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveCalendarAccount: no account id " + iAccountHash + " found.");
        } else {
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveCalendarAccount: no calendar accounts found on device!");
        }
    }

    private void removeStoredCookies() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - removeStoredCookies");
        }

        // Removes only cookies whose comment contains the external SDK marker set by the
        // sethttpcookies command. Keys are collected first and removed after the scan, so the map
        // is not changed while its key iterator is in use.
        Map<String, Cookie> lCookies = _cookiesManager.getCookies();

        Iterator<String> oIt = lCookies.keySet().iterator();
        String sKey;
        Cookie oCookie;
        List<String> oCookiesToDelete = new ArrayList<String>();
        while (oIt.hasNext()) {
            sKey = oIt.next();
            oCookie = lCookies.get(sKey);

            if (!TextUtils.isEmpty(oCookie.getComment())
                    && oCookie.getComment().contains("sdk_interface_specific_cookie")) {
                oCookiesToDelete.add(sKey);
            }
        }
        for (int i = 0; i < oCookiesToDelete.size(); i++) {
            lCookies.remove(oCookiesToDelete.get(i));
        }

        // The cleared flag is committed by the sethttpcookies branch that calls this.
        _hasExternalCookies = false;
    }

    protected TSyncParam getOngoingSyncParam() {
        return this._ongoingSyncParam;
    }

    protected void resumeLastSync() {
        // resumes the ongoing sync param if any, else rebuilds it from the last sync infos
        resumeLastSync(false);
    }

    protected void resumeLastSync(final boolean pbResumeStoppedSync) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - resumeLastSync");
        }

        // A param launchSync kept after an interrupted or stopping sync is reused as is; otherwise
        // a new one is built from the launcher's last sync infos.
        TSyncParam oParamToResume = _ongoingSyncParam;

        if (oParamToResume == null) {
            BLastSyncInfos oLastSync = _remoteSyncManager.getSyncInfos().getLastSyncInfos();

            // With pbResumeStoppedSync set, only a last sync that ended with 8197, the code this
            // class stops syncs with, is rebuilt; the one-argument overload always passes false.
            if (pbResumeStoppedSync && (oLastSync.getLastSyncError() != 8197)) {// last sync was not stopped
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.TAG_APP,
                            "SyncManager - resumeLastSync - last sync not stopped");
                }
                return;
            }

            // Both arrays are sized from the reported database count and filled from the stored
            // list until either runs out; unfilled slots stay 0. Example: a count of 2 with one
            // stored entry of id 2 and task 201 gives ids [2, 0] and modes [201, 0].
            int iNbDBs = (int) oLastSync.getLastNbDatabases();
            int[] tDbIdList = new int[iNbDBs];
            int[] tSyncModes = new int[iNbDBs];
            TDataBaseParameters oDB;
            ArrayList<TDataBaseParameters> lDbs = oLastSync.getLastDatabases();

            if (lDbs != null) {
                Iterator<TDataBaseParameters> oItDb = lDbs.iterator();
                for (int i = 0; i < iNbDBs && oItDb.hasNext(); i++) {
                    oDB = oItDb.next();
                    if (oDB != null) {
                        tDbIdList[i] = oDB.DbId;
                        tSyncModes[i] = oDB.nSyncTask;
                    }
                }
            }

            // create new sync param from last sync infos
            oParamToResume = new TSyncParam(_context);
            oParamToResume.setDbIds(tDbIdList);
            oParamToResume.setSyncModes(tSyncModes);

            oParamToResume.setRoaming(syncWhileRoamingEx());
        }

        // startSync passes the negation of the resume flag to the launcher, and canBeDelayed false
        // skips the minimum-interval delay in startSyncIfPossible.
        oParamToResume.setResume(true);
        oParamToResume.setCanBeDelayed(false);
        // start sync as soon as possible
        _syncQueueController.startSyncAsap(oParamToResume);
    }

    private void registerContentObserver() {

        // Each component is skipped when absent; data content observers are handled apart, by
        // enableAutoSync and around each sync.
        if (_networkEventRegister != null) {
            _networkEventRegister.registerNetworkEvent(_syncQueueController);
        }

        if (_batteryShareObject != null)
            _batteryShareObject.registerBatteryEventListener(this);

        if (_userDirectoryShareObject != null) {
            _userDirectoryShareObject.registerListener("service.user.command.finalizeaccount", this);
            _userDirectoryShareObject.registerListener("service.user.command.login", this);
            _userDirectoryShareObject.registerListener("service.user.command.logout", this);
        }

        if (_phoneStateShareObject != null) {
            _phoneStateShareObject.registerPhoneState(this);
        }

        if (_credentialsShareObject != null) {
            _credentialsShareObject.registerListener(this);
        }
    }

    private void unregisterContentObserver() {
        // Mirrors registerContentObserver and also clears each share object, so code that tests
        // these fields for null afterwards treats the components as gone.
        if (_networkEventRegister != null) {
            _networkEventRegister.unregisterNetworkEvent(_syncQueueController);
            _networkEventRegister = null;
        }

        if (_batteryShareObject != null) {
            _batteryShareObject.unregisterBatteryEventListener(this);
            _batteryShareObject = null;
        }

        if (_userDirectoryShareObject != null) {
            _userDirectoryShareObject.unregisterListener("service.user.command.finalizeaccount",
                    this);
            _userDirectoryShareObject.unregisterListener(
                    "service.user.command.login", this);
            _userDirectoryShareObject.unregisterListener(
                    "service.user.command.logout", this);
            _userDirectoryShareObject = null;
        }

        if (_phoneStateShareObject != null) {
            _phoneStateShareObject.unregisterPhoneState(this);
            _phoneStateShareObject = null;
        }
        if (_credentialsShareObject != null) {
            _credentialsShareObject.unregisterListener(this);
            _credentialsShareObject = null;
        }

    }

    protected void stopSync(boolean pbCallback, int iErrorCode) {
        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, "SyncManager - stopSync errorcode : " + iErrorCode);
        }
        // The stop flag is raised before the launcher is told, so startSyncIfPossible and
        // canLaunchSync can see the stop while the launcher winds down, and launchSync then keeps
        // the ongoing param for a resume.
        if (_syncStarted) {
            _syncStopping = true;
            _remoteSyncManager.stopSync(pbCallback, iErrorCode);
        } else {
            // Even if sync was already stopped, we still have to warn that sync stopping state has been reached
            event(8, 8244, null, -1L, -1L, -1L, -1L, 8244);
        }
    }

    protected void waitEndSync() {
        if (_syncStarted) {
            _waiting = true;
            if (CoreConfig.DEBUG) {
                Log.v(CoreConfig.TAG_APP,
                        "SyncManager - startSync - sync already started, wait the end");
            }
            // Polls every 100 ms until launchSync's finally block clears _syncStarted, ignoring
            // interrupts; _waiting lets startSyncIfPossible refuse a second waiter.
            for (; _syncStarted; ) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            _waiting = false;
        }
    }

    private void startSyncIfPossible(TSyncParam pSyncParam) {
        if (pSyncParam == null) // no sync param, cannot do anything!
        {
            return;
        }

        // In native account mode, a request not marked external first asks the platform to sync
        // the authority of the first calendar or contacts database in its list. If that request
        // fails the sync still runs, but with error broadcasts silenced.
        if (!pSyncParam.isExternal()
                && _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, "SyncManager - startSyncIfPossible - ! not external ");
            }
            // not external sync

            String sAuthority = null;
            for (int dbId : pSyncParam.getDbIds()) {
                if (dbId == BConnectorFactory.EVENT) {
                    sAuthority = CalendarTools.Calendars.AUTHORITY;
                    break;
                } else if (dbId == BConnectorFactory.CONTACT) {
                    sAuthority = "com.android.contacts";
                    break;
                }
            }
            if (!TextUtils.isEmpty(sAuthority)) {
                if (!_accountController.requestSync(sAuthority, true)) {
                    // native sync request failed: go on, but without error broadcasts
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.TAG_APP,
                                "SyncManager - startSyncIfPossible - requestSync not launched ");
                    }
                    pSyncParam.setSilentErrorMode(true);
                }
            }
        }

        // complete all data from sync databases
        completeSyncDatabases(pSyncParam);

        // define the sync type per databases:
        setSyncModes(pSyncParam);

        // define sync notifications ui
        setSyncNotifsUI(pSyncParam);

        // define the transfer mode per connector
        setTransferModePerConnector(pSyncParam);

        // Read after completion, so they include any database or modes the helpers added.
        int[] tDbID = pSyncParam.getDbIds();
        int[] tApiSyncModes = pSyncParam.getSyncModes();

        if (LOCAL_DEBUG) {
            Log.i(CoreConfig.TAG_APP,
                    "SyncManager - startSyncIfPossible - " + Arrays.toString(tDbID)
                            + " - " + Arrays.toString(tApiSyncModes));
        }

        // An empty list is refused with 8194, the same code startSync returns for missing
        // databases or modes.
        if ((tDbID == null) || (tDbID.length == 0)) {
            Log.e(CoreConfig.TAG_APP, "SyncManager - startSync - invalid databases list.");
            sendSyncCannotStart(pSyncParam, 8194);
            return;
        }

        // While a sync runs a new request is refused with 8219, unless that sync is stopping; then
        // this request becomes the next one and waits for the end below.
        if (!_syncStopping) {
            if (_syncStarted) {
                Log.i(CoreConfig.TAG_APP,
                        "SyncManager - startSync - sync already started");
                sendSyncCannotStart(pSyncParam, 8219);
                return;
            }
        }

        // The stop flag is cleared and the request made current before waiting. A stopSync during
        // the wait sets the flag again, and the check after the wait refuses the request with
        // 8197.
        _syncStopping = false;
        _syncParam = pSyncParam;

        // Only one caller may wait at a time; another request while one waits is refused with
        // 8219.
        if (_waiting) {
            Log.i(CoreConfig.TAG_APP,
                    "SyncManager - startSync - sync already waiting");
            sendSyncCannotStart(pSyncParam, 8219);
            return;
        }
        waitEndSync();

        if (_syncStopping) {
            Log.i(CoreConfig.TAG_APP, "SyncManager - startSync - sync stopped");
            sendSyncCannotStart(pSyncParam, 8197);
            return;
        }
        // From here _syncStarted is set, so each early return below clears it again before
        // reporting the refusal.
        _syncStarted = true;
        _syncSuspendedBattery = false;

        // check if account exist before auto sync...
        checkAccount();

        // Without a credentials component nothing is attempted; the code is 8205, the same one
        // canLaunchSync gives for a missing server URL.
        if (_credentialsShareObject == null) {
            Log.i(CoreConfig.TAG_APP,
                    "SyncManager - startSync - no account we do nothing");
            _syncStarted = false;

            sendSyncCannotStart(pSyncParam,
                    8205);
            return;
        }

        // throttle retry syncs
        if (_syncParam.isRetrySync()) {
            // A retry arriving within the minimum retry interval of the last accepted retry is
            // refused with 8219, and an accepted one records the time. Example: with a 60000 ms
            // interval and a retry 20000 ms after the last, 20000 is below 60000, so it is
            // refused.
            if (_lastRetrySyncTime > 0) {
                long now = System.currentTimeMillis();
                if ((now - _lastRetrySyncTime) < _syncServiceParam._retrySyncMinInterval) {
                    _syncStarted = false;
                    sendSyncCannotStart(_syncParam,
                            8219);
                    return;
                }
            }
            _lastRetrySyncTime = System.currentTimeMillis();
        }

        // delay auto syncs that come too close to the previous one
        if (pSyncParam.getSyncType() == SyncCoreServices.SYNC_TYPE_CLIENT_ALERT
                && pSyncParam.isCanBeDelayed() && _syncServiceParam._syncMinDelayInterval > 0) {
            // Client alert syncs that may be delayed and include calendar or contacts are spaced
            // by the minimum delay interval. One arriving too soon goes back to the queue for the
            // rest of the interval. Example: with 30000 ms and the last such sync 10000 ms ago, it
            // is rescheduled after 20000 ms. Only syncs that pass record the time.
            String sAuthority = null;
            for (int dbId : tDbID) {
                if (dbId == BConnectorFactory.EVENT) {
                    sAuthority = CalendarTools.Calendars.AUTHORITY;
                    break;
                } else if (dbId == BConnectorFactory.CONTACT) {
                    sAuthority = "com.android.contacts";
                    break;
                }
            }
            if (!TextUtils.isEmpty(sAuthority)) {
                long lCurrent = System.currentTimeMillis();
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - startSyncIfPossible currentTime " + lCurrent + " _lastSyncTime "
                            + _lastSyncTime + " diff " + (lCurrent - _lastSyncTime) + " compare to delay "
                            + _syncServiceParam._syncMinDelayInterval);
                }
                if (lCurrent - _lastSyncTime < _syncServiceParam._syncMinDelayInterval) {
                    _syncStarted = false;

                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP,
                                "SyncManager - startSyncIfPossible - after the delay "
                                        + (_syncServiceParam._syncMinDelayInterval
                                        - (lCurrent - _lastSyncTime))
                        );
                    }
                    // don't launch sync immediately, but after a delay...
                    _syncQueueController.startSyncDelayed(pSyncParam,
                            _syncServiceParam._syncMinDelayInterval - (lCurrent - _lastSyncTime));
                    return;
                }
                _lastSyncTime = lCurrent;
            }
        }

        // check max number of syncs per day is reached:
        if (_syncServiceParam._maxNbDailySync > 0 && _syncParam.getSyncType() != SyncCoreServices.SYNC_TYPE_MANUAL) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP,
                        "SyncManager - startSync - check for daily sync over quota: "
                                + _syncServiceParam._maxNbDailySync);
            }
            // Every non-manual sync is counted. A sync is refused with 8238 once the stored count
            // exceeds the maximum; with a maximum of 3, counts 0 to 3 pass and each raises the
            // count, so the attempt that finds 4 is refused.
            int iCurrentNbSyncDaily = _sharedPreferencesManager.getPrefsNbSyncDaily();
            if (iCurrentNbSyncDaily > _syncServiceParam._maxNbDailySync) {
                Log.e(CoreConfig.TAG_APP, "SyncManager - startSync - sync over quota is reached, can not start sync");
                _syncStarted = false;
                sendSyncCannotStart(_syncParam, 8238);
                return;
            }
            // else increment sync quota counter
            _sharedPreferencesManager.setPrefsNbSyncDaily(iCurrentNbSyncDaily + 1);
        }

        // _switchingApn is true while the APN check runs, as isSwitchingApn reports.
        if (_apnParserConfig != null) {
            // try to override APN configuration if needed
            _switchingApn = true;
            _apnParserConfig.checkAndSetValidApn(_context, _phoneStateShareObject);
            _switchingApn = false;
        }

        // Connectivity, battery, SIM and URL checks come last, after the daily count was already
        // raised; every non-manual sync passes true.
        int iCanSyncRetCode = canLaunchSync(pSyncParam.isRoaming(), _syncParam.getSyncType() != SyncCoreServices.SYNC_TYPE_MANUAL);
        if (iCanSyncRetCode == 0) {
            // insert CurrentSyncInf table
            if (tDbID != null && tDbID.length > 0 && (tApiSyncModes != null) && (tApiSyncModes.length > 0)) {
                // Only the first database and mode go into the current sync table; launchSync's
                // finally block deletes its rows when the sync ends.
                ContentValues values = new ContentValues(2);
                values.put("dbId", tDbID[0]);
                values.put("syncMode", tApiSyncModes[0]);

                _context.getContentResolver().insert(Sync.CurrentSyncInf.CONTENT_URI, values);

                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP,
                            "SyncManager - insertCurrentSyncInf - dbId = " + tDbID[0] + " syncMode = "
                                    + tApiSyncModes[0]);
                }
            }

            // send syncstarted broadcast
            sendSyncBroadcast(new Intent("send_api_event").putExtra(
                    "ApiLauncherClass", _apiLauncherClass).putExtra(
                    "sync_verb", "service.sync.SyncManager.syncstarted").putExtra(
                    "cookie", pSyncParam.getCookie()).putExtra(
                    "itemluid",
                    pSyncParam.getItemLuid()));

            // A sync that actually starts releases any retry the retry controller was holding.
            if (_syncRetryController != null) {
                _syncRetryController.releaseRetry();
            }

            // Clearing the external flag means a rerun of this param, such as a resume, makes the
            // native authority request above again in native mode.
            pSyncParam.setExternal(false);

            setSyncParameters();
            // launchSync blocks until the sync ends and clears _syncStarted in its finally block;
            // its code then goes to the queue controller.
            int iSyncLauncherRetCode = launchSync(_syncParam);
            if (_syncQueueController != null)
                _syncQueueController.onSyncEnd(pSyncParam, iSyncLauncherRetCode);
        } else {
            if (CoreConfig.DEBUG) {
                Log.i(CoreConfig.TAG_APP, "SyncManager - startSync - cannot launch the sync");
            }
            sendSyncCannotStart(pSyncParam, iCanSyncRetCode);

            _syncStarted = false;

            // A refused sync still gets a history record, with the type computed from the
            // requested modes so it reads as backup, restore or sync.
            setSyncType(_remoteSyncManager, tApiSyncModes, tDbID, _syncParam.getSyncMainType());

            long lNow = System.currentTimeMillis();
            SyncProvider.saveHistory(_context, 0, lNow, 0, _remoteSyncManager.getSyncInfos().getLastSyncInfos()
                    .getLastSyncType(), (_syncParam.getSyncType() != SyncCoreServices.SYNC_TYPE_MANUAL), iCanSyncRetCode, 0, null, true, -1, null, _journalSize);
        }

        // non-manual syncs outside native account mode end the action here
        if (pSyncParam != null && pSyncParam.getSyncType() != SyncCoreServices.SYNC_TYPE_MANUAL) {
            if (_accountController != null
                    && _accountController.getAccountMode() != AccountController.AccountControllerMode.MODE_NATIVE)
                onActionEnd();
        }
    }

    protected void sendSyncCannotStart(TSyncParam pSyncParam, int iErrorCode) {
        _syncParam = pSyncParam;

        // The refused param becomes current so sendSyncBroadcast checks its silent mode. Silent
        // error mode suppresses only this broadcast; the retry controller is told in every case.
        if (!pSyncParam.isSilentErrorMode()) {
            sendSyncBroadcast(new Intent("send_api_event").putExtra(
                    "ApiLauncherClass", _apiLauncherClass).putExtra(
                    "sync_verb", "service.sync.SyncManager.synccannotstart").putExtra(
                    "syncretcode", iErrorCode).putExtra(
                    "syncdbs", pSyncParam.getDbIds()).putExtra(
                    "syncmodes", pSyncParam.getSyncModes()).putExtra(
                    "cookie", pSyncParam.getCookie()).putExtra(
                    "synctype", pSyncParam.getSyncType()));
        }

        if (_syncRetryController != null) {
            _syncRetryController.onSyncCannotStart(iErrorCode, pSyncParam.getDbIds(), pSyncParam
                    .getSyncModes());
        }
    }

    private void sendSyncBroadcast(Intent pBroadcast) {
        // isSilentMode blocks every broadcast here and in event, while isSilentErrorMode only
        // blocks the cannot-start broadcast.
        if (_syncParam == null || _syncParam.isSilentMode()) {
            // should not send unexpected broadcast
            Log.i(CoreConfig.TAG_APP, "SyncManager - sendSyncBroadcast - SilentMode not valid");
            return;
        }
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - sendSyncBroadcast - SilentMode = "
                    + _syncParam.isSilentMode());
        }
        DeviceServiceApi.sendBroadcast(_context, pBroadcast.getAction(), pBroadcast);
    }

    private void unregisterAllContentListeners(int[] dbIds) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - unregisterAllContentListeners, for DBs "
                    + Arrays.toString(dbIds));
        }

        // Only calendar and contacts observers are removed, plus SYNC_ACCOUNT for contacts in raw
        // contacts mode; other ids keep their observers during the sync.
        for (int dbId : dbIds) {
            switch (dbId) {
                case BConnectorFactory.EVENT: // calendar
                    if (_contentChangedShareObject != null) {
                        _contentChangedShareObject.unregisterListener(
                                DataObserversManager.NotificationContentChanged.EVENT, this);
                    }
                    break;

                case BConnectorFactory.CONTACT: // contacts
                    if (_contentChangedShareObject != null) {
                        if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) {
                            _contentChangedShareObject.unregisterListener(
                                    DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
                        }

                        _contentChangedShareObject.unregisterListener(
                                DataObserversManager.NotificationContentChanged.CONTACT, this);
                    }
                    break;
            }
        }
    }

    private void registerAllContentListeners(int[] dbIds) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - registerAllContentListeners, for DBs "
                    + Arrays.toString(dbIds));
        }

        // check possible dbids or restricted list using preferences
        int[] prefDbIds = _sharedPreferencesManager
                .getDbIdsForAutoSync(getDeclaredDbIds());
        // With no auto-sync preference nothing is registered, even for databases in the finished
        // sync.
        if (prefDbIds == null) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, "SyncManager - registerAllContentListeners: no dbids for auto-sync.");
            }
            return;
        }

        boolean listenerMatch;
        // A database is registered again only if it took part in the sync and is still enabled in
        // preferences, so disabling auto-sync during a sync takes effect when it ends. Example: a
        // sync of [2, 5] with preferences [2] registers observers for 2 only.
        for (int dbId : dbIds) {
            // only register this database id if contained in the call param and in the
            // preferences list
            listenerMatch = false;
            for (int prefDbId : prefDbIds) {
                if (prefDbId == dbId) {
                    listenerMatch = true;
                    break;
                }
            }
            if (listenerMatch) {
                switch (dbId) {
                    case BConnectorFactory.EVENT: // calendar
                        if (_contentChangedShareObject != null) {
                            _contentChangedShareObject.registerListener(
                                    DataObserversManager.NotificationContentChanged.EVENT, this);
                        }
                        break;

                    case BConnectorFactory.CONTACT: // contacts
                        if (_contentChangedShareObject != null) {
                            if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) {
                                _contentChangedShareObject.registerListener(
                                        DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);

                            }

                            _contentChangedShareObject.registerListener(
                                    DataObserversManager.NotificationContentChanged.CONTACT, this);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Launches sync
     *
     * @param iSyncParam TSyncParam
     * @return Error code, or 0 if the sync is successful
     */
    @SuppressLint("Wakelock")
    protected int launchSync(TSyncParam iSyncParam)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - launchSync() - [HISTORY]");
        }
        // -1 is returned if an exception escapes before startSync sets a code. The finally block
        // always releases the locks, clears the current sync table and clears _syncStarted.
        int retCode = -1;
        try
        {
            // Rebuilds _httpHeaders for this sync: mode, databases, first-sync databases, token
            // and the specific headers.
            setHttpHeader(iSyncParam);

            if (CoreConfig.DEBUG)
            {
                Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Acquire WakeLock " + _wakeLock.toString());
            }
            // Both locks keep the CPU and Wi-Fi awake for the whole sync; since they are not
            // reference counted, one release each in the finally block suffices.
            _wakeLock.acquire();

            if (LOCAL_DEBUG)
            {
                Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Acquire WifiLock " + _wifiLock.toString());
            }
            _wifiLock.acquire();

            // unregister data/sms observers during the sync
            if (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
            {
                // Observers of the synced databases are removed while it runs, so the sync's own
                // writes cannot reach onContentChangedNotification and queue new syncs.
                this.unregisterAllContentListeners(iSyncParam.getDbIds());
            }

            if(LOCAL_DEBUG)
            {
                Log.v(CoreConfig.TAG_APP, "SyncManager - startSync - multi databases");
            }
            // Recorded before starting so resumeLastSync can reuse it; it is kept afterwards only
            // when the sync returns 8196, 8233 or 8243 or a stop was requested.
            _ongoingSyncParam = iSyncParam;
            retCode = this.startSync(iSyncParam);
            if (retCode == 8196
                    || retCode == 8233
                    || retCode == 8243
                    || _syncStopping)
            {
                // Sync interrupted or stopping: keep the ongoing sync parameters
            }
            else
            {
                _ongoingSyncParam = null;
            }

            // On 8209, which startSync logs as bad authentication, both auto-sync and schedule
            // preferences fall back to 1 unless the service authenticates by MSISDN, and auto-sync
            // is switched off with the user interaction flag set.
            if (retCode == 8209 && !_syncServiceParam._authMsisdn)
            {
                boolean needUpdateAccount = false;
                if(_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
                {
                    _sharedPreferencesManager.putInt("SyncAtAnyChange", 1);
                    needUpdateAccount = true;
                }

                if(_sharedPreferencesManager.getInt("SyncSchedule", 1) != 1)
                {
                    _sharedPreferencesManager.putInt("SyncSchedule", 1);
                    needUpdateAccount = true;
                }

                if (needUpdateAccount)
                {
                    _sharedPreferencesManager.commit();
                }

                enableAutoSync(false, true);
            }
            else if (retCode == 8223)
            {
                // Notify the account controller
                if (_accountController != null)
                {
                    // On 8223 the account controller turns auto-sync off for database 2 and both
                    // preferences are reset to 1 and committed.
                    _accountController.enableAutoSync(false, false, 2);
                }

                _sharedPreferencesManager.putInt("SyncAtAnyChange", 1);
                _sharedPreferencesManager.putInt("SyncSchedule", 1);
                _sharedPreferencesManager.commit();
            }


            // Re-register the observers after the sync
            if (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
            {
                // Re-registration reads the preference after the resets above, so a failure that
                // switched auto-sync off leaves the observers removed.
                this.registerAllContentListeners(iSyncParam.getDbIds());
            }

            //Launch new schedule
            _syncScheduleController.restartSchedule();

            // A zero result is replaced by the last error the launcher stored, so a sync ending
            // with a code such as 8214, logged as no change, or 8225, logged as partial, is
            // handled by that code below.
            if (retCode == 0)
            {
                // get the error to check if it's a warning or not
                retCode = _remoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncError();
            }

            // DeleteOnExport
            if ( (retCode == 0 || retCode == 8225)
                    && iSyncParam.isDeleteOnExport())
            {
                // Delete-on-export is one-shot: after a sync that used it returns 0 or 8225, it is
                // cleared in memory and in preferences.
                _syncServiceParam._deleteOnExport = false;
                _sharedPreferencesManager.putBoolean("prefdeleteOnExport", false);
                _sharedPreferencesManager.commit();
            }

            // Disable automatic sync if retCode is bad
            if (retCode == 8206)
            {
                // These codes switch auto-sync off. 8206 and 8221, the SIM swap code of
                // canLaunchSync, pass false as the user interaction flag. 8210, logged as
                // UNKNOWN_DEVICE, and 8215 and 8208 pass true. 8220 and the listed normal codes
                // are accepted silently, and any other code is logged as an error.
                enableAutoSync(false, false);
            }
            else if  (retCode == 8221)
            {
                enableAutoSync(false, false);
            }
            else if(retCode == 8210)
            {
                if(LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync - UNKNOWN_DEVICE disable auto sync");
                }
                enableAutoSync(false, true);
            }
            else if (retCode == 8215)
            {
                enableAutoSync(false, true);
            }
            else if  (retCode == 8220)
            {
            }
            else if (retCode == 8208)
            {
                enableAutoSync(false, true);
            }
            // Normal sync errors
            else if (retCode == 8212
                    || retCode == 8224
                    || retCode == 8237
                    || retCode == 8236
                    || retCode == 0
                    || retCode == 8214)
            {
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync - retcode is " + CLIENTENUM.RetCode.toString(retCode));
            }


            if(LOCAL_DEBUG)
            {
                String syncStatus;
                switch (retCode)
                {
                case 8197:
                    syncStatus = "failure (sync stopped)";
                    break;
                case 8214:
                    syncStatus = "success (no change)";
                    break;
                case 8225:
                    syncStatus = "failure (partial sync)";
                    break;
                case 0:
                    syncStatus = "success";
                    break;
                default:
                    syncStatus = "failure";
                    break;
                }
                Log.i(CoreConfig.TAG_APP, "SyncManager - SYNC - sync finished with " + syncStatus + " - retCode : " + retCode);
            }


            // On 8230, while on Wi-Fi or with the service's matching authentication flag set, the
            // app is asked by broadcast for Wi-Fi authentication and the retry controller is not
            // told; every other result goes to the retry controller.
            if (retCode == 8230
                    && (_phoneStateShareObject.getWifi() || _syncServiceParam._siteMinderAuthEnabled))
            {
                DeviceServiceApi.sendBroadcast(
                        _context,
                        "service.sync.SyncManager.wifiauthrequested",
                        new Intent().putExtra("source", 0).putExtra("cookie", iSyncParam.getCookie()));
            }
            else
            {
                if(CoreConfig.DEBUG && retCode != 8214)
                {
                    // Debug dump: ResultsValues rows 0 and 1 are logged as server counts and rows
                    // 2 and 3 as client counts, with columns 0, 2 and 1 printed as added, updated
                    // and deleted.
                    BLastSyncInfos lastSyncInfos = _remoteSyncManager.getSyncInfos().getLastSyncInfos();

                    int[] dbIds = new int[(int) lastSyncInfos.getLastNbDatabases()];

                    for(int dbIndex = 0; dbIndex < dbIds.length; dbIndex++)
                    {
                        if(lastSyncInfos.getLastDatabases().get(dbIndex) != null)
                        {
                            dbIds[dbIndex] = lastSyncInfos.getLastDatabases().get(dbIndex).DbId;
                            Log.d(CoreConfig.TAG_APP, "SyncManager - SYNC - sync infos" + " DBid : "
                                    + lastSyncInfos.getLastDatabases().get(dbIndex).DbId
                                    + " last error : "
                                    + lastSyncInfos.getLastDatabases().get(dbIndex).LastError);
                            if(lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues != null)
                            {
                                Log.d(CoreConfig.TAG_APP, "SyncManager - SYNC - sync infos" + " DBid : "
                                        + lastSyncInfos.getLastDatabases().get(dbIndex).DbId
                                        + " server[Added:" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[0][0]
                                        + "/" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[1][0]
                                        + " Updated:" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[0][2]
                                        + "/" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[1][2]
                                        + " Deleted:" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[0][1]
                                        + "/" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[1][1]);
                                Log.d(CoreConfig.TAG_APP, "SyncManager - SYNC - sync infos" + " DBid : "
                                        + lastSyncInfos.getLastDatabases().get(dbIndex).DbId
                                        + " client[Added:" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[2][0]
                                        + "/" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[3][0]
                                        + " Updated:" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[2][2]
                                        + "/" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[3][2]
                                        + " Deleted:" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[2][1]
                                        + "/" + lastSyncInfos.getLastDatabases().get(dbIndex).ResultsValues[3][1]);
                            }
                        }
                    }
                }

                if(_syncRetryController != null)
                {
                    _syncRetryController.onSyncEnd(retCode, iSyncParam.getDbIds(), iSyncParam.getSyncModes(), true);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync failed exception", e);
        }
        finally
        {
            // Release failures are logged rather than thrown so the rest of the cleanup still
            // runs.
            if (_wakeLock != null)
            {
                if (CoreConfig.DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Release WakeLock " + _wakeLock.toString());
                }

                try
                {
                    _wakeLock.release();
                }
                catch (Exception e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync Exception during release of wakeLock: ", e);
                }
            }

            if (_wifiLock != null)
            {
                if (LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Release WifiLock " + _wifiLock.toString());
                }

                try
                {
                    _wifiLock.release();
                }
                catch (Exception e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync Exception during release of wifilock: ", e);
                }
            }

            // The current sync table is cleared even after a failure, undoing the insert made in
            // startSyncIfPossible.
            if (_context != null)
            {
                try
                {
                    // Clear current sync infos
                    _context.getContentResolver().delete(Sync.CurrentSyncInf.CONTENT_URI, null, null);
                }
                catch (Exception e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync Exception during delete of CurrentSyncInf: ", e);
                }

                if(LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync delete CurrentSyncInf");
                }
            }

            // Clearing this ends any waitEndSync loop and lets the next request start.
            _syncStarted = false;
        }

        return retCode;
    }

    protected int getModificationNb(int iDbId)
    {
        // Builds a connector for the database with its first-sync flag and asks SyncLauncher for
        // the number of pending local changes; the pending count worker calls it per database.
        boolean firstSyncFlag = _remoteSyncManager.getSyncInfos().isDatabaseFirstSync(iDbId);
        TConnectorParameters params = _connectorFactory.newConnectorParameter(iDbId, _context,
                null, firstSyncFlag, _connectorFactory.getXmlParameters(iDbId));
       return SyncLauncher.getNumberOfChanges(_context, _connectorFactory, params, iDbId);
    }

    /**
     *
     * @param iSyncParam TSyncParam
     * @return error code
     */
    protected int startSync(TSyncParam iSyncParam)
    {
        int returnCode;
        int[] dbIds = iSyncParam.getDbIds();
        int[] syncModes = iSyncParam.getSyncModes();

        // Databases and modes must both be non-empty; otherwise 8194 is returned without calling
        // the launcher.
        if ( (dbIds == null || dbIds.length == 0) || (syncModes == null || syncModes.length == 0))
        {
            return 8194;
        }

        // The type is set before the launcher runs so its last sync info shows backup, restore or
        // sync.
        setSyncType(_remoteSyncManager, syncModes, dbIds, iSyncParam.getSyncMainType());

        Object[] connectorParameters = getConnectorParams(iSyncParam);

        String[][] inOutData = null;
        // Reading the need also consumes it: checkForForceSlowSync clears the stored force flag
        // when it returns true.
        boolean isforceSlowSyncNeeded = checkForForceSlowSync();

        if(isforceSlowSyncNeeded)
        {
            Log.i(CoreConfig.TAG_APP, "SyncManager - startSync - force slow sync");
        }

        // A forced mobile connection's type wins over the phone state's, as in updateNetworkType.
        String netWorkType = _phoneStateShareObject.getNetWorkType();
        if(_network3GTools.isForceMobileConnection())
        {
            netWorkType = _network3GTools.getNetWorkType();
        }

        // The launcher gets the account controller, connector parameters, current server URL,
        // cached credentials and journal size; its return value is this method's result.
        returnCode = _remoteSyncManager.startSync(_accountController, iSyncParam.getDbIds(),
                iSyncParam.getSyncModes(), connectorParameters, inOutData, isforceSlowSyncNeeded,
                iSyncParam.isStopIfNoChange(), _syncServiceParam._light,
                !iSyncParam.isResume(),
                false, netWorkType, isWifiAuthByToken(),
                _syncServiceParam._lastOperationsListSize, _syncServiceParam._authMsisdn,
                _context.getPackageName(), _serverUrl, _login, _psw, _journalSize);

        // After a sync that used transfer mode 1 over a forced mobile connection, the default
        // connection is restored, unless the sync restarts at its end, in which case the forced
        // route is left in place.
        if(_network3GTools != null && _network3GTools.isForceMobileConnection()
                && iSyncParam.getTransferMode() == 1
                && iSyncParam.isRestartSyncAtEnd() == false)
        {
            if (_network3GTools.restoreDefaultConnection() == false)
            {
                Log.e(CoreConfig.TAG_APP, "SyncManager - startSync restoreDefaultConnection failed");
            }
        }

        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - startSync - return "
                    + returnCode);
        }

        if(returnCode == 8210)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - startSync failed - UNKNOWN_DEVICE");
        }
        else if(returnCode == 8209)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - startSync failed - BAD_AUTHENTICATION");
        }

        return returnCode;
    }

    // ############################################## //
    // ################ Force Slow Sync ############# //
    // ############################################## //
    private void myForceSlowSync(boolean iForce)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync, force = "
                    + iForce);
        }

        // Saved so it survives a restart. true also clears every declared mapping at once, and
        // checkForForceSlowSync clears the flag later by passing false.
        _forceNextSyncToSlowSync = iForce;
        _sharedPreferencesManager.putBoolean("prefforceslowsync", _forceNextSyncToSlowSync);
        _sharedPreferencesManager.commit();

        if(_forceNextSyncToSlowSync)
        {
            cleanMapping();
        }
    }

    private void myForceSlowSync(int[] iAlwaysSlowSyncDbIds)
    {
        if(iAlwaysSlowSyncDbIds != null && iAlwaysSlowSyncDbIds.length > 0)
        {
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync - COMMAND_FORCE_SLOW_SYNC - receive databases = " + Arrays.toString(iAlwaysSlowSyncDbIds));
            }
            ArrayList<Integer> dbIds = new ArrayList<Integer>();
            // declared database ids
            int[] declaredDbIds = getDeclaredDbIds();

            // Keeps ids that are both given and declared, in declared order, and drops the rest.
            // Example: declared [1, 2, 4] and given [4, 7] give [4]. When nothing matches, no
            // mapping is cleared.
            if(declaredDbIds != null && declaredDbIds.length > 0)
            {
                for(int declaredDbId : declaredDbIds)
                {
                    // keep the received database ids that are declared
                    for(int dbId : iAlwaysSlowSyncDbIds)
                    {
                        if(declaredDbId == dbId)
                        {
                            dbIds.add(declaredDbId);
                        }
                    }
                }

                String msg = "";
                for (int i = 0; i < dbIds.size(); i++)
                {
                    msg += "myForceSlowSync - add database = " + dbIds.get(i);
                }

                if(LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - " + msg);
                }

                // Clean mapping only if the list is not empty
                if(dbIds.size() > 0)
                {
                    int[] ids = new int[dbIds.size()];
                    for (int i = 0; i < dbIds.size(); i++)
                    {
                        ids[i] = dbIds.get(i);
                    }

                    if(LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync - Clean mapping for database = " + Arrays.toString(ids));
                    }
                    cleanMapping(ids);
                }
            }
        }
        else
        {
            // No database given: force slow sync for all databases
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync - COMMAND_FORCE_SLOW_SYNC - clean mapping for all databases.");
            }
            myForceSlowSync(true);
        }
    }
	
	/**
	 * Check if needed to force the next sync in slow sync.
	 * @return true if force slow sync is set for the next sync
	 */
	private boolean checkForForceSlowSync() {
		// Two triggers force a slow sync: a changed app version code, checked once after each
		// create when the service parameter asks for it, and the saved force flag. Either way the
		// flag is cleared through myForceSlowSync(false) and true is returned.
		boolean forceSlowSync = false;
		
		if (_syncServiceParam._bForceSlowSyncRequiredFromVersionCode) {
			String storedVersionCode = _sharedPreferencesManager.getString("VersionCode", "");
			String currentVersionCode = VersionTools.getVersionCode(_context);
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - checkForForceSlowSync - storedVersionCode " + storedVersionCode + " currentVersionCode " + currentVersionCode);
			if (!currentVersionCode.equalsIgnoreCase(storedVersionCode)) {
				Log.i(CoreConfig.TAG_APP,"SyncManager - startSync - the software client has been changed => force slow sync ");
				_sharedPreferencesManager.putString("VersionCode", currentVersionCode);
				_sharedPreferencesManager.commit();		
				forceSlowSync = true;
			}
			_syncServiceParam._bForceSlowSyncRequiredFromVersionCode = false;
		}

		// The clearing call writes and commits the flag as false but does not clear mappings,
		// since it passes false.
		if (forceSlowSync || _forceNextSyncToSlowSync)
		{
			myForceSlowSync(false);
			forceSlowSync = true;
		}
		
		return forceSlowSync;
		
	}

	
	
	private void getPendingCount(final int[] dbIds) {
		if (dbIds != null && dbIds.length > 0) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - getPendingCount - COMMAND_GET_PENDING_COUNT - receive databases = " + Arrays.toString(dbIds));
			
			// The stop flag is cleared so the new worker runs; close sets it to end the worker.
			_bThreadPendingCountStop = false;
			
			_threadPendingCount = new Thread(new Runnable() {
				@Override
				public void run() {
					// The worker walks the declared ids in order and counts only those also
					// requested, so ids that are not declared are never counted. Each count goes
					// out as event 26 with the database id and the count.
					int[] declaredDbIds = getDeclaredDbIds();
					if (declaredDbIds != null && declaredDbIds.length > 0) {
						for (int declaredDbId : declaredDbIds) {
							if (_bThreadPendingCountStop) {
								if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - getPendingCount - _bThreadPendingCountStop break");
								break;
							}
							for (int i : dbIds) {
								if (declaredDbId == i) {
									final int dbId = Integer.valueOf(declaredDbId);
									final int pendingCount = getModificationNb(dbId);
									if (_bThreadPendingCountStop) {
										if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - getPendingCount - _bThreadPendingCountStop break");
										// This break leaves only the inner loop; the check at the
										// next declared id then ends the walk.
										break;
									}
									// event 26: pending count of the database
									DeviceServiceApi.sendBroadcast(
											_context,
											"send_api_event",
											new Intent().putExtra(	"ApiLauncherClass", _apiLauncherClass)
												.putExtra("sync_event", new TSyncEvent(26, dbId, null, pendingCount, 0L, 0L, 0L, 0, 0)));
								}
							}
						}
					}
				}
			});
			
			_threadPendingCount.start();
		}
	}
	
	
	protected void checkAccount() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - checkAccount");
		
		if (_accountController != null) {
			// Only native account mode is checked: a missing sync adapter account turns auto-sync
			// off for the preferred databases.
			if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {
				if (!_accountController.checkSyncAdapterAccount()) {
					enableAutoSync(false, false);
				}
			}
		}
	}
	
	protected int canLaunchSync(boolean roamingAllowed, boolean forUserDirectory) {
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, "SyncManager - canLaunchSync");
		
				
		// The first failing check decides the code. Empty or invalid server URL gives 8205, a
		// swapped SIM 8221 when SIM management is on, and low battery 8227 when that setting is
		// on. No connectivity gives 8218, and Wi-Fi not allowed 8217. A failed forced mobile route
		// gives 8218 and a stop meanwhile 8197. Roaming that is not allowed gives 8216.
		if (TextUtils.isEmpty(_serverUrl)) {
			if (LOCAL_DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - _serverUrl " + _serverUrl);
			return 8205;				
		} else if (!Utils.isValidUrl(_serverUrl)) {
			if (LOCAL_DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - _serverUrl " + _serverUrl);
			return 8205;
			
		} else if (_syncServiceParam._simSwapManagement && _phoneStateShareObject.getSimSwapped()) {
			if (LOCAL_DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - SIM has been swapped");
			return 8221;
			
		} else if( _stopSyncLowBattery && _batteryShareObject != null && _batteryShareObject.isBatteryLevelBad()) {
			if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - Battery level is too low");
			return 8227;
			
		} else if (!_phoneStateShareObject.isConnected()) {
			if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - No Connectivity");
			return 8218;
			
		} else if (_phoneStateShareObject.getWifi()) {	
			// Wifi is activated => check if we really want to use it
			if (!syncOverWifiEx()) {
				// Wi-Fi is refused when either transfer mode is restricted to 3G or 4G, as
				// syncOverWifiEx decides.
				if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - Wifi is activated");
				return 8217;
			} else {
				// use mobile connection method
				if (_syncParam != null && _syncParam.getTransferMode() == 1) {
					// On Wi-Fi with transfer mode 1 the route to the server is forced over mobile
					// data; the stop flag is checked after the attempt so a stop that arrived
					// meanwhile wins.
					if (!_network3GTools.isForceMobileConnection()) {
						_network3GTools.forceMobileConnectionForAddress(_serverUrl);		
					}						
					if (_syncStopping) {
						if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - has been canceled ");
						return 8197;
					} else if (_network3GTools.isForceMobileConnection()) {
						if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - MobileConnection has been forced ");				
					} else {
						if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - isForceMobileConnection failed ");
						return 8218;
					}					
				}
			}	
		} else {
			// Mobile connection, check roaming
			if (!roamingAllowed && _phoneStateShareObject.getRoaming()) {
				// Roaming is only checked when not on Wi-Fi, so a Wi-Fi connection is never
				// refused for roaming.
				if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - NetWork is roaming");
				return 8216;
			}	
		}
				
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, "SyncManager - canLaunchSync = true");
		
		return 0;
	}
	
	
	// Reset Mapping
	protected void cleanMapping(int[] dbIds) {
		// Removing a database's mapping is how this class forces its next sync to be slow.
		_remoteSyncManager.removeMapping(dbIds);
	}
	
	protected void cleanPersistentInfos() {
		_remoteSyncManager.cleanPersistentInfos();
	}
	
	protected void cleanMapping() {
		// Uses the factory directly, so it assumes create has built it.
		_remoteSyncManager.removeMapping(_connectorFactory.getDeclaredDbIds());
	}
	
	
	// ===========================================================
	// Login 
	// ===========================================================
	private void syncLogin(String idClient, String password) {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - syncLogin for user " + idClient);
		
			// Without a credentials component the login is only logged as an error.
			if (_credentialsShareObject != null) {
				// Set Credentials
				_credentialsShareObject.setCredentials(idClient, password);
				_credentialsShareObject.setValidated(true);
			} else {
				Log.e(CoreConfig.TAG_APP, "SyncManager - syncLogin no Credentails Share Object !!!");
			}
	}
	
	// ===========================================================
	// Logout
	// ===========================================================
	private void syncLogout(boolean bClearCredentials) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - syncLogout, ClearCredentials=" + bClearCredentials);
		
		if (_credentialsShareObject == null) {
			Log.e(CoreConfig.TAG_APP, "SyncManager - syncLogout: no Credentials Share Object.");
		} else {
			// Only true clears the stored credentials; false leaves them in place.
			if (bClearCredentials) {
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - syncLogout: clear credentials.");
				_credentialsShareObject.clearCredentials();
			}
		}
	}
	
	
	protected boolean isSyncing() {
		// A stopping sync counts as not syncing, so backGroundRequired, batteryLevelBad and the
		// auto-sync command treat it as finished.
		boolean bRes = (_syncStarted && !_syncStopping);
		return bRes;
	}
	
	protected boolean isSwitchingApn() {
		return _switchingApn;
	}

	
	/**
	 * <p>Callback method implementation: stops the current sync when the battery is low and the setting asks for it</p>
	 */
	@Override
	public void batteryLevelBad() {
		
		try {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - batteryLevelBad");
			
			// Stops a running sync with 8227 and no stop callback when the low battery setting is
			// on, and records that the battery caused it so batteryLevelGood can resume it.
			if (isSyncing()) {
				if (_stopSyncLowBattery) {
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - batteryLevelBad stopping current sync");
					_syncSuspendedBattery = true;
					stopSync(false, 8227);
				} else {
					if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - batteryLevelBad no setting stop sync when battery is low");
				}
			} else {
				if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - batteryLevelBad no current sync");
			}
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, "SyncManager - batteryLevelBad: Exception: ", e);
		}
	}
	
	/**
	 * Builds the HTTP headers sent with the sync session
	 */
	protected void setHttpHeader(TSyncParam ts) {	
		
		// The same map object is reused across syncs and cleared first, so no header of a previous
		// sync is carried into this one.
		if (_httpHeaders == null) {
			_httpHeaders = new HashMap<String, String>();
		} else {
			_httpHeaders.clear();
		}
			
		//
		// Sync mode
		//
		String syncType = "manual";

		// Types other than the three listed, manual included, keep the manual value.
		switch (ts.getSyncType()) {
		case SyncCoreServices.SYNC_TYPE_SCHEDULED:
			syncType = "scheduled";
			break;
		case SyncCoreServices.SYNC_TYPE_CLIENT_ALERT:
			syncType = "client alert";
			break;
		case SyncCoreServices.SYNC_TYPE_SERVER_ALERT:
			syncType = "server alert";
			break;
		}

		_httpHeaders.put("x-vox-syncmode", syncType);

		//
		// SyncDatabases
		//
		_httpHeaders.put("x-vox-db-names", getDatabasesAsString(ts.getDbIds()));
		
		// Lists only databases the launcher reports as never synced; the header is left out when
		// there are none.
		String firstSyncDatabasesStr = getFirstSyncDatabasesAsString(ts.getDbIds());
		if (firstSyncDatabasesStr != null) {
			_httpHeaders.put("x-vox-first-sync", firstSyncDatabasesStr);			
		}	
		//
		// Authentication token if any
		//
		if (!TextUtils.isEmpty(_authToken)) {
			// A configured header key replaces the default name; without a token no authentication
			// header is sent.
			String authKey = "x-nwb-token";
			if (!TextUtils.isEmpty(_syncServiceParam._authenticationHeaderKey)) {
				authKey = _syncServiceParam._authenticationHeaderKey;
			}
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setHttpHeader key:" + authKey);
			
				_httpHeaders.put(authKey, _authToken);
		}
		
		// Specific headers come last, so one sharing a name with a header above replaces it.
		addSpecificHttpHeaders();
	}
	
	
	protected String getDatabasesAsString(int[] dbs) {
		if (dbs == null || dbs.length == 0) {
			return null;
		}
		
		// Joins the header names with commas in the given order, so names A and B give A,B; null
		// or empty input gives null.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dbs.length; i++) {
			sb.append(getDatabaseName(dbs[i]));
			if (i < dbs.length - 1) {
				sb.append(",");
			}
		}
		
		if (sb.length() > 0) {
			return sb.toString();
		}
		
		return null;
	}
	
	protected String getFirstSyncDatabasesAsString(int[] dbIds) {
	
		if (dbIds == null || dbIds.length == 0) {
			return null;
		}
		
		// The comma goes before each name after the first, because databases that already synced
		// are skipped.
		StringBuilder sb = new StringBuilder();
		for (int dbId : dbIds) {
			if (_remoteSyncManager.getSyncInfos().isDatabaseFirstSync(dbId)) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(getDatabaseName(dbId));
			}
		}
		
		if (sb.length() > 0) {
			return sb.toString();
		}
		
		return null;		
	}
	
	protected Map<String, String > getHeaders() {
		return _httpHeaders;
	}
	

	
	
	protected void setSyncType(BASyncLauncher syncManager, int[] syncModes, int[] dbIds, String mainType) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setSyncType");
		
		// With no main type the type is derived from the modes; otherwise the main type is stored
		// as given and only the numeric last type is derived.
		if (TextUtils.isEmpty(mainType)) {
			setSyncTypeFromSyncModes(syncManager, syncModes, dbIds);
	
		}
		else {
			// the sync Type is sent by Server, so use it !
			// last type: 0 backup, 1 restore, 2 sync
			int lastType = mainType.equals("backup") ? 0 : mainType.equals("sync") ? 2 : 1;
			
			// A given main type maps to 0 for backup, 2 for sync and 1 for anything else, and any
			// restore mode among 204, 205, 209 and 210 overrides it to 1. Example: main type
			// backup with modes [202, 205] gives last type 1.
			for (int i = 0; i < syncModes.length; i++) {
				if (syncModes[i] == 204 || syncModes[i] == 205 || syncModes[i] == 209 || syncModes[i] == 210) {
					lastType = 1;
					break;
				}
			}
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setSyncType: SyncMainType = " + mainType);
			syncManager.getSyncInfos().setSyncType(mainType);
			syncManager.getSyncInfos().getLastSyncInfos().setLastSyncType(lastType);
		}
	
	}

	protected void setSyncTypeFromSyncModes(BASyncLauncher syncManager, int[] syncModes, int[] dbIds) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setSyncTypeFromSyncModes");
		// The first backup mode ends the scan with backup and 0. A restore mode sets restore and 1
		// without stopping, so a later backup mode still wins. Example: [205, 202] gives backup,
		// [205, 201] gives restore, and [201] keeps sync with 2.
		String syncType = "sync";// default sensible value
		int lastType = 2; // "Sync"
		// 204, 205, 209 and 210 give a restore, 202, 203, 207 and 208 a backup
		for (int i = 0; i < syncModes.length; i++) {
			if ((syncModes[i] == 204)
					|| (syncModes[i] == 205) 
					|| (syncModes[i] == 209)
					|| (syncModes[i] == 210) 
					) {
				syncType = "restore";
				lastType = 1;
			} else if ((syncModes[i] == 202)
					|| (syncModes[i] == 203)
					|| (syncModes[i] == 207)
					|| (syncModes[i] == 208)) {
				syncType = "backup";
				lastType = 0;
				break;
			}
		}
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setSyncTypeFromSyncModes: resulting SyncType = " + syncType);
		syncManager.getSyncInfos().setSyncType(syncType);
		syncManager.getSyncInfos().getLastSyncInfos().setLastSyncType(lastType);
	
	}
	

	
	/**
	 * 
	 * @return true if background data roaming (BR) is allowed on the device
	 */
	protected boolean syncWhileRoamingEx() {
		// True only when the app setting allows roaming and the system data roaming setting reads
		// 1. Below API 17 that setting is read from Settings.Secure, otherwise from
		// Settings.Global, and a read failure counts as roaming off.
		boolean bBDR = false;
		
		if (_syncWhileRoaming) {
			long dataRoaming = 0;
			try {
				if (CoreConfig.CALLS_SQL_DEBUG) SqlTools.logCall("SyncManager - ", "syncWhileRoaming", StackTools.caller());
					
				if (VersionTools.getPlateformSdkVersion() < 17) {
					dataRoaming = Settings.Secure.getLong( _context.getContentResolver(), Settings.Secure.DATA_ROAMING);
					
				} else {
					dataRoaming = Settings.Global.getLong(   _context.getContentResolver(), Settings.Global.DATA_ROAMING);
				}
			} catch(Exception e) {
				Log.e(CoreConfig.TAG_APP, "SyncManager - syncDefaultWhileRoaming", e);
			}
			
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - syncDefaultWhileRoaming = " + (dataRoaming == 1));

			bBDR = (dataRoaming == 1);
			
		}
		return bBDR;
	}
	

	/**
	 * Create connector Factory with params
	 * @param params 
	 * @return connectorFactory
	 */
	protected IConnectorFactory getConnectorFactory(ServiceParserConfig.TServiceParameters params) {
		// Default factory built from the service parameters; subclasses may override it.
		return new BConnectorFactory(params);
	}
	
	/**
	 * @param tSyncParam sync parameters
	 * @return one connector parameter per database
	 */
	protected Object[] getConnectorParams(TSyncParam tSyncParam) {
		int[] databases = tSyncParam.getDbIds();
		int[] dbSyncMode = tSyncParam.getSyncModes();
		// One connector parameter per database, in order; a null database list gives an empty
		// array.
		int dbCount = databases != null ? databases.length : 0;
		Object[] result = new Object[dbCount];
		boolean isFirstSync;
		for (int x = 0; x < dbCount; x++) {
			// set firtsSync params
			isFirstSync = _remoteSyncManager.getSyncInfos().isDatabaseFirstSync(databases[x]);
			switch (databases[x])
			{
				case BConnectorFactory.CONTACT:
				{
					// For contacts, delete-on-export turns a non-import mode into
					// REFRESH_FROM_CLIENT in the array getSyncModes returned. It also marks the
					// param so launchSync clears the setting after a successful sync.
					if (_syncServiceParam._deleteOnExport && !PARSERENUM.SyncMode.isImportMode(dbSyncMode[x])) {
						dbSyncMode[x] = PARSERENUM.SyncMode.REFRESH_FROM_CLIENT;
						tSyncParam.setDeleteOnExport(true);
					}
				} break;
					
				case BConnectorFactory.EVENT :	{	
							
				} break;
				default :
					// other databases get the first sync flag
					result[x] = _connectorFactory.newConnectorParameter(databases[x], _context,null, isFirstSync, _connectorFactory.getXmlParameters(databases[x]));
					// Other databases pass their first-sync flag in the fourth argument, and
					// continue skips the shared call below, which only the contacts and calendar
					// cases reach.
					continue;
			}
				
			// For contacts and calendar the fourth argument is the param's delete-on-export flag
			// instead of the first-sync flag.
			result[x] = _connectorFactory.newConnectorParameter(databases[x], _context,null, tSyncParam.isDeleteOnExport(), _connectorFactory.getXmlParameters(databases[x]));
			
			
			
		}
		return result;
	}
	
	private String getDatabaseName(int dbId) {
		// Header names come from a static BConnectorFactory table, while getDBName asks the
		// configured factory instance.
		return BConnectorFactory.getVoxDefaultHTTPHeaderDBName(dbId);
	}
	
	protected String getDBName(int dbId) {
		return _connectorFactory.getDatabaseName(dbId);		
	}
	protected int getDBId(String dbName) {
		return _connectorFactory.getDatabaseId(dbName);		
	}
	
	/**
	 * Wi-Fi is allowed only when neither the auto nor the manual mode is 3G or 4G; WIFI,
	 * MOBILE_NETWORK and ALL all allow it. Example: auto ALL with manual 3G gives false.
	 */
	protected boolean syncOverWifiEx() {
		// wifi is not used when a transfer mode is restricted to 3G or 4G
		return (_syncTransferModeAuto != SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G && _syncTransferModeAuto != SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G
		 && _syncTransferModeManual != SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G && _syncTransferModeManual != SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G);
	}
	
	protected void addSpecificHttpHeaders() {
		if (LOCAL_DEBUG) Log.i(CoreConfig.TAG_APP, "SyncManager - addSpecificHttpHeaders");
	
		// Each specific header is copied into _httpHeaders, replacing any value already there
		// under the same name.
		if (_specificHttpHeaders != null && !_specificHttpHeaders.isEmpty()) {
			String[] specificHeaders = new String[_specificHttpHeaders.size()];
			_specificHttpHeaders.keySet().toArray(specificHeaders);
			for(int i = 0 ; i < _specificHttpHeaders.size() ; ++i) {
				_httpHeaders.put(specificHeaders[i], _specificHttpHeaders.get(specificHeaders[i]));
			}
		} else if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - addSpecificHttpHeaders - no specific headers to add");
	}
	
	@SuppressWarnings("unchecked")
	private void initializeSpecificHeaders() throws IOException {
		// Reads the map saveSpecificHeaders wrote. A missing file leaves the headers null, and an
		// unknown class keeps the current value, while other IO errors reach create's handler.
		File headersFile = _context.getFileStreamPath("specificsyncheaders");
		if((headersFile == null) || (!headersFile.exists())) {
			return;
		}
		
		FileInputStream fileInputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			fileInputStream = _context.openFileInput("specificsyncheaders");
			objectInputStream = new ObjectInputStream(fileInputStream);
			_specificHttpHeaders = (Map<String, String>) objectInputStream.readObject();
		} catch (ClassNotFoundException e) {
			// unreadable headers file: keep the current headers
		} catch (ClassCastException e) {
			// unreadable headers file: keep the current headers
		} finally {
			if(objectInputStream != null) {
				objectInputStream.close();
			}
			
			if(fileInputStream != null) {
				fileInputStream.close();
			}
		}
	}
    
    
    private void saveSpecificHeaders()
    {
        FileOutputStream foStream = null;
        ObjectOutputStream ooStream = null;
        
        try 
        {
            
            // Writes the specific headers, or an empty map when there are none, with Java
            // serialization to a private file, creating it first if missing. Errors are only
            // logged, so a failed save loses persistence but not the headers in memory.
            File specificFile = _context.getFileStreamPath("specificsyncheaders");

            if (specificFile != null)
            {
                if(!specificFile.exists())
                {
                    specificFile.createNewFile();
                }
                foStream = _context.openFileOutput("specificsyncheaders", Context.MODE_PRIVATE);
                ooStream = new ObjectOutputStream(foStream);
                if(_specificHttpHeaders != null)
                {
                    ooStream.writeObject(_specificHttpHeaders);
                }
                else
                {
                    ooStream.writeObject(new HashMap<String, String>());
                }
                ooStream.close();
                if(LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS the configured headers map has been successfully saved");
                }
            }
        } 
        catch (FileNotFoundException e) 
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS file specificsyncheaders not found: ", e);
        }
        catch (IOException e) 
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS An IOException occured when saving map: ", e);
        }
        finally
        {
            if (ooStream != null)
            {
                try
                {
                    ooStream.close();
                }
                catch (IOException e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand", e);
                }
            }
        }
    }
    
    private void enableDefaultAutoSync() {

        if (LOCAL_DEBUG) {
            Log.i(CoreConfig.TAG_APP, "SyncManager - enableDefaultAutoSync - ");
        }

        // At startup, auto-sync is switched on again for the preferred databases when the saved
        // mode is not 1, passing true as the user interaction flag.
        int syncAtAnyChange = _sharedPreferencesManager.getInt("SyncAtAnyChange", 1);

        if (syncAtAnyChange != 1) {

            enableAutoSync(true, true);
        }
    }


    private void enableAutoSync(boolean enable, boolean isUserInteraction)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - enableAutoSync - AutoSync = " + enable + " - Syncable = " + isUserInteraction);
        }

        // Acts on the databases saved for auto-sync; in native mode with none saved, contacts
        // database 2 is used, and in other modes nothing happens.
        int[] dbIds = _sharedPreferencesManager.getDbIdsForAutoSync(getDeclaredDbIds());

        if(dbIds == null && _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        {
            dbIds = new int[] { 2 };
        }

        if (dbIds != null)
        {
            for(int dbId : dbIds)
            {
                enableAutoSync(enable, isUserInteraction, dbId);
            }
        }
    }

    private void enableAutoSync(boolean enable, boolean isUserInteraction, int dbId)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - enableAutoSync - AutoSync = " + enable + " - Syncable = " + isUserInteraction);
        }

        // The account controller is always told; observers are then changed only for databases
        // that map to a notification type.
        _accountController.enableAutoSync(enable, isUserInteraction, dbId);

        DataObserversManager.NotificationContentChanged notificationType = BConnectorFactory.getNotificationContentChanged(dbId);

        if (notificationType != null) {

            if (enable)
            {
                if(_contentChangedShareObject != null) {

                    // Raw contacts mode pairs the SYNC_ACCOUNT observer with the CONTACT one,
                    // matching onContentChangedNotification, which syncs databases 1 and 2 on
                    // SYNC_ACCOUNT.
                    if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS && notificationType == DataObserversManager.NotificationContentChanged.CONTACT) {

                        // In raw contacts mode, contacts also listen to the SYNC_ACCOUNT notification
                        _contentChangedShareObject.registerListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
                    }

                    _contentChangedShareObject.registerListener(notificationType, this);
                }else {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - enableAutoSync -  _contentChangedShareObject NULL");
                }
            }
            else
            {
                if (_contentChangedShareObject != null) {

                    if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS && notificationType == DataObserversManager.NotificationContentChanged.CONTACT) {

                        // In raw contacts mode, contacts also listen to the SYNC_ACCOUNT notification
                        _contentChangedShareObject.unregisterListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
                    }

                    _contentChangedShareObject.unregisterListener(notificationType, this);
                }else {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - enableAutoSync -  _contentChangedShareObject NULL");
                }
            }
        }else{
            Log.e(CoreConfig.TAG_APP, "SyncManager - enableAutoSync -  notificationContentChanged NULL");
        }
    }



	/**
	 * Hook for the transport's user agent, called from setSyncParameters; subclasses may override
	 * it.
	 */
	protected String getUserAgent(Context context)
    {
        return BBasicTransportParams.getUserAgent("SyncClient");
    }
    
    protected boolean isWifiAuthByToken()
    {
        return _syncServiceParam._wifiAuthByToken;
    }
    
    private void setSyncParameters()
    {

	    if (_remoteSyncManager != null)
	    {
		    // A fresh transport object of the configured class is built on each call and installed
		    // in the launcher's sync infos. It takes the service parameters, current header map,
		    // external cookie flag and credentials, and login and password stay unset without a
		    // credentials component.
		    BBasicTransportParams basicTransportParams = BTransportParamsFactory.create(_syncServiceParam._transportClassName);
            basicTransportParams.setUserAgent(getUserAgent(_context));
            basicTransportParams.setHeaders(_httpHeaders);
            
        	basicTransportParams.setProxyManagementEnabled(_syncServiceParam._proxyManagementEnabled);
            basicTransportParams.setMaxSize(_syncServiceParam._maxMsgSize);
            basicTransportParams.setMaxSizeWifi(_syncServiceParam._maxMsgSizeWifi);
            basicTransportParams.setMaxSizeMultiMediaWifi(_syncServiceParam._maxMsgSizeMultiMediaWifi);
            basicTransportParams.setConnectionRetries(_syncServiceParam._connectionRetries);
            basicTransportParams.setConnectionTimeout(_syncServiceParam._timeout);
            basicTransportParams.setConnectionTimeoutWifi(_syncServiceParam._timeoutWifi);
            basicTransportParams.setRetryDelay(_syncServiceParam._retryDelay);
            basicTransportParams.setCookiesEnabled(_syncServiceParam._cookiesEnabled);
            basicTransportParams.setHasExternalCookies(_hasExternalCookies);
            basicTransportParams.setCompressionEnabled(_syncServiceParam._compressionEnabled);
            
            if (_credentialsShareObject != null) {
                basicTransportParams.setLogin(_credentialsShareObject.getLogin());
                basicTransportParams.setPassword(_credentialsShareObject.getPsw());
            }

            basicTransportParams.setMaxAuthAttempts(_syncServiceParam._nMaxAuthAttempts);

            _remoteSyncManager.getSyncInfos().setHttpParams(basicTransportParams);
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - setSyncParameters(): no remote sync manager.");
        }
        
    }

    
    
    private TSyncParam getSyncParam(Intent intent)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - getSyncParam");
        }
        // The SYNC_PARAM extra must be present. For a resume request without databases,
        // setResumeDbAndSyncMode is asked to fill databases and modes from saved suspend info.
        TSyncParam syncParam = (TSyncParam) intent.getSerializableExtra("SYNC_PARAM");
        if(syncParam.isResume() && syncParam.getDbIds() == null)
        {
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - getSyncParam: resume is enabled");
            }
            setResumeDbAndSyncMode(intent);
        }
        
        return syncParam;
    }
    
    protected void setResumeDbAndSyncMode(Intent intent)
    {

        ArrayList<Integer> dbIds 	  = new ArrayList<Integer>();
        ArrayList<Integer> syncModes = new ArrayList<Integer>();
        
        // Each saved suspend record holds a database id followed by its sync mode, both read as
        // ints by DataInputStream.
        BSuspendInfos syncResumeInfos = BSuspendInfos.load(_context);
        
        if(syncResumeInfos.alreadyExist())
        {
            ArrayList<byte[]> arrayList = syncResumeInfos.getByteArrays();
            if(arrayList != null)
            {
                if(LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: reading resume info, number of db=" + arrayList.size());
                }
                Iterator<byte[]> iter = arrayList.iterator();
                while (iter.hasNext())
                {
                    byte[] tab = (byte[]) iter.next();
                    DataInputStream inDataStream;
                    
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(tab);
                    
                    inDataStream = new DataInputStream(byteArrayInputStream);
                    try 
                    {
                        // A record that fails to read can leave the lists of unequal length;
                        // arrays are built only when both have the same non-zero size.
                        dbIds 	    .add(Integer.valueOf(inDataStream.readInt()));
                        syncModes   .add(Integer.valueOf(inDataStream.readInt()));
                    }
                    catch (IOException e) 
                    {
                        Log.e(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: IOException while reading suspended info", e);
                    }
                    finally
                    {
                        try 
                        {
                            inDataStream.close();
                        }
                        catch (IOException e) 
                        {
                            Log.e(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: IOException while closing suspended info", e);
                        }
                    }
                }
                
                if (dbIds.size() > 0 && dbIds.size() == syncModes.size())
                {
                    int[] intTabDbId = new int[dbIds.size()];
                    int[] intTabSyncMode = new int[intTabDbId.length];
                    
                    for(int i=0; i<intTabDbId.length; i++)
                    {
                        intTabDbId[i] 	= dbIds.get(i);
                        intTabSyncMode[i]  = syncModes.get(i);
                    }
                    
                    if(LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: # of db to resume = " + intTabDbId.length);
                    }
                    
                    if(intTabDbId.length > 0)
                    {
                        // The extra is read again and updated only if present; nothing is returned
                        // to the caller.
                        TSyncParam syncParam = (TSyncParam)intent.getSerializableExtra("SYNC_PARAM");
                        if(syncParam != null)
                        {
                            syncParam.setDbIds(intTabDbId);
                            syncParam.setSyncModes(intTabSyncMode);
                        }
                        else
                        {
                            Log.w(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: TSyncParam is null.");
                        }
                    }
                }
            }
            else
            {
                Log.w(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: no resume data");
            }
        }
        else if(CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: no resume info");
        }
    }
    
    /**
     * Used to check if the Sync must been launched immediately
     * 
     * Conditions are : 
     *      AUTO-SYNC must be enabled
     *      
     * @return boolean  True if the Sync is allowed now, false otherwise
     */
    private boolean autoSyncEnabled()
    {
        // Native mode asks the account controller; otherwise auto-sync counts as on only when
        // SyncAtAnyChange is 5, the value setAutoSyncPref stores while any database is enabled.
        boolean autoSync = true;

        if(_accountController != null && _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        {
            autoSync = _accountController.autoSyncEnabled();
        }
        else
        {
            int syncAtAnyChange = _sharedPreferencesManager.getInt("SyncAtAnyChange", 1);


            if(syncAtAnyChange != 5)
            {
                autoSync = false;
            }
        }
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand - autoSync = " + autoSync);
        }
        return autoSync;
    }
    
    
    private void onNewPushCommand(Object parameter)
    {

        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand");
        }

        // Push-triggered syncs are ignored unless auto-sync is enabled.
        if(autoSyncEnabled())
        {
            if ((parameter instanceof SyncParameters) && _connectorFactory != null)
            {

                SyncParameters syncParams = (SyncParameters) parameter;

                if (syncParams != null)
                {
                    int sync_cmd 				        =  syncParams._syncCmd;
                    int[] dbTab 					    =  syncParams._databases;
                    ArrayList<String> serverUrisList 	=  syncParams._serverUris;
                    int[] syncModesTab 			        =  syncParams._modes;
                    boolean resumeMode 			        =  syncParams._resume;
                    // Roaming permission comes from the local setting, not from the push payload.
                    boolean isSyncWhileRoamingEnabled 	=  syncWhileRoamingEx();
                    int syncType 				        =  syncParams._syncType;
                    boolean isRetrySync 			    =  syncParams._retrySync;
                    boolean stopIfNoChange 			    =  syncParams._stopIfNoChange;
                    String syncMainTye 			        =  syncParams._mainType;

                    if(CoreConfig.DEBUG)Log.v(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand : mainType=" + syncMainTye);

                    //If no db ids are provided in the command, then use the server uris values found in the command
                    if ((dbTab == null || dbTab.length == 0) && serverUrisList != null && serverUrisList.size() > 0)
                    {

                        // Without database ids, each server URI is mapped to an id through the
                        // connector factory, keeping the URI's position; empty or unknown URIs
                        // leave their slot at 0.
                        Iterator<String> uriIter = serverUrisList.iterator();

                        int counter = 0;

                        dbTab 	 = new int[serverUrisList.size()];

                        while (uriIter.hasNext())
                        {
                            String uri = uriIter.next();
                            if (!TextUtils.isEmpty(uri))
                            {
                                int dbId = getDBId(uri);

                                if(dbId != -1)
                                {
                                    dbTab[counter] = dbId;
                                }
                                else
                                {
                                    if(CoreConfig.DEBUG)Log.v(CoreConfig.TAG_APP, "SyncManager - onNewCommand invalid uri and id " + uri);
                                }
                            }
                            counter ++;
                        }
                    }

                    // the event database is excluded while the calendar state is not decided
                    boolean excludeEvent = false;
                    // When database 2048 is requested, the calendar state is checked, and any
                    // state other than 3 excludes 2048 from this sync.
                    if (dbTab != null && dbTab.length > 0)
                    {
                        for (int i=0; i < dbTab.length ; i++)
                        {
                            if(2048 == dbTab[i])
                            {
                                Map<String, String> xmlParameters = _connectorFactory.getXmlParameters(2048);
                                boolean backupAccountCalendarsAsOne = false;
                                if(xmlParameters != null && xmlParameters.containsKey("backupAccountCalendarsAsOne"))
                                {
                                    backupAccountCalendarsAsOne = Boolean.parseBoolean(xmlParameters.get("backupAccountCalendarsAsOne"));
                                }
                                int state = CalendarTools.checkCalendarState(_context, backupAccountCalendarsAsOne, null);
                                if(state != 3)
                                {
                                    excludeEvent = true;
                                    Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand checkCalendarState , state " + state);
                                    Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand state not decided, so exclude the event database for syncing because we can't sync it if calendar has not choosen");
                                }
                            }
                        }
                    }


                    if (dbTab != null && dbTab.length > 0)
                    {
                        // Filters down to declared databases, dropping 2048 when excluded and
                        // keeping each mode aligned with its database. tmpTabMode stays null when
                        // the push gave no modes. Example: [2, 2048, 9] with modes [m1, m2, m3], 9
                        // undeclared and the calendar excluded, give [2] and [m1].
                        int[] tmpTabDb 			= new int[dbTab.length];
                        int[] tmpTabMode		= null;
                        if(syncModesTab != null)
                        {
                            tmpTabMode = new int[syncModesTab.length];
                        }
                        int nbSupportedDb       = 0;
                        for (int i=0; i < tmpTabDb.length ; i++)
                        {
                            if(_connectorFactory.isDatabaseDeclared(dbTab[i]))
                            {
                                // Keeps any database other than 2048, and 2048 only when it was
                                // not excluded.
                                if(!(dbTab[i] == 2048 && excludeEvent)
                                    || dbTab[i]!= 2048 )
                                {
                                    tmpTabDb[nbSupportedDb]   = dbTab[i];
                                    if(syncModesTab != null)
                                    {
                                        tmpTabMode[nbSupportedDb] = syncModesTab[i];
                                    }
                                    if(LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand db supported : " + tmpTabDb[nbSupportedDb] + " mode : " + ((tmpTabMode != null)?tmpTabMode[nbSupportedDb]:""));
                                    nbSupportedDb ++;
                                }
                                else if(dbTab[i] == 2048)
                                {
                                    Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand EVENT excluded");
                                }
                            }
                            else
                            {
                                Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand: database not supported so ignored, " + dbTab[i]);
                            }
                        }

                        // Arrays are shortened only when something was dropped. If all were
                        // dropped the param gets empty arrays, which startSyncIfPossible refuses
                        // with 8194.
                        if(tmpTabDb.length > 0 && tmpTabDb.length != nbSupportedDb)
                        {
                            // create a reduced version of the TSyncParam database table
                            int[] tabDb 		= new int[nbSupportedDb];
                            int[] tabMode		= null;
                            if(tmpTabMode != null)
                            {
                                tabMode = new int[nbSupportedDb];
                            }
                            System.arraycopy(tmpTabDb, 0, tabDb, 0, nbSupportedDb);
                            if(tmpTabMode != null)
                            {
                                System.arraycopy(tmpTabMode, 0, tabMode, 0, nbSupportedDb);
                            }

                            tmpTabDb = tabDb;
                            tmpTabMode = tabMode;
                        }

                        TSyncParam param = new TSyncParam(_context);
                        param.setDbIds(tmpTabDb);
                        param.setSyncModes(tmpTabMode);
                        param.setSyncCmd(sync_cmd);
                        param.setResume(resumeMode);
                        param.setRoaming(isSyncWhileRoamingEnabled);
                        param.setStopIfNoChange(stopIfNoChange);
                        param.setSyncType(syncType);
                        param.setRetrySync(isRetrySync);
                        param.setSyncMainType(syncMainTye);
                        // Push-triggered syncs never send the cannot-start broadcast.
                        param.setSilentErrorMode(true);

                        if(param.getDbIds() != null)
                        {
                            setSyncModes(param);

                            setSyncNotifsUI(param);

                            setTransferModePerConnector(param);
                        }

                        if(LOCAL_DEBUG)
                            Log.v(CoreConfig.TAG_APP,"SyncManager - onNewPushCommand : TSyncParam.SyncModes = " + Arrays.toString(param.getSyncModes()));

                        // Runs after the modes are set, so in raw contacts mode the added sync
                        // account database gets its own mode prepended by addSyncAccountDb.
                        completeSyncDatabases(param);

                        _syncQueueController.startSyncAsap(param);
                    }
                }
            } else {
                Log.e(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand - Error: parameter illegal.");
            }
        }
        else
        {
            Log.w(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand - ignored becasue auto-sync is not enabled");
        }
    }

    private void onSyncSettings(Object parameter)
    {
        if (parameter instanceof SettingsParameters)
        {
            SettingsParameters settingsParams = (SettingsParameters) parameter;

            // -1 marks a roaming or schedule field as not given. Account settings are saved when
            // any of login, password, URL or roaming is given, and schedule settings when any
            // schedule field is given.
            if(settingsParams._login != null   || settingsParams._password != null
                    || settingsParams._url != null || settingsParams._roaming != -1)
            {
                saveAccountSettings(settingsParams._login,settingsParams._password
                        ,settingsParams._url, settingsParams._roaming);
            }

            // Schedule fields go straight to the schedule controller, which owns those
            // preferences.
            if(settingsParams._scheduleType != -1 || settingsParams._scheduleDayOfWeek != -1
                    || settingsParams._scheduleDayOfMonth != -1)
            {
                _syncScheduleController.saveSmsSettingsScheduleSettings(settingsParams._scheduleType,
                        settingsParams._scheduleDayOfWeek, settingsParams._scheduleDayOfMonth);
            }
        } else {
            Log.e(CoreConfig.TAG_APP, "SyncManager - onSyncSettings - Error: parameter illegal.");
        }
    }
	protected void saveAccountSettings(String username, String password, String serverUrl, int dataRoaming) {
		if(LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, "SyncManager - saveAccountSettings");

		// With a credentials component, only credentials and URL are updated and the roaming value
		// is not used. Without one, roaming and URL are applied and saved.
		if(_credentialsShareObject != null) {
			// update credentials if any
			if(username != null || password != null) {
				_credentialsShareObject.setCredentials(username, password);
				_credentialsShareObject.setValidated(true);
			}
			// update server url
			if(serverUrl != null) setSyncServerUrlEx(serverUrl, true);
		} else {
			// fill the sync while roaming value
			boolean syncWhileRoaming = false;
			// Roaming value 3 allows roaming, -1 keeps the current result of syncWhileRoamingEx,
			// and any other value disallows it.
			switch (dataRoaming) {
				case 3:
					syncWhileRoaming = true;
					break;
				case -1:
					syncWhileRoaming = syncWhileRoamingEx();
					break;
			}
			_syncWhileRoaming = syncWhileRoaming;

			// update server url
			if(serverUrl == null)
					serverUrl = "";
			// A missing URL is stored as empty, which canLaunchSync then refuses with 8205.
			setSyncServerUrlEx(serverUrl, false);

			// save values
			_sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
			_sharedPreferencesManager.commit();
		}
	}

	private void completeSyncDatabases(TSyncParam pTSyncParam) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - completeSyncDatabases");

		if (pTSyncParam == null || pTSyncParam.getDbIds() == null) {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - completeSyncDatabases: empty params.");
			return;
		}

		// Only raw contacts mode changes the list: when it holds contacts, id 2, but not database
		// 1, database 1 is prepended through addSyncAccountDb. Example: [2, 2048] becomes [1, 2,
		// 2048].
		if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) {
			int[] dbIds = pTSyncParam.getDbIds();
			boolean foundSyncAccount = false;
			boolean foundContacts = false;
			for (int item: dbIds) {
				if (item == 1) {
					foundSyncAccount = true;
				} else if (item == getContactDBId()) {
					foundContacts = true;
					if (foundSyncAccount) {
						break;
					}
				}
			}
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - completeSyncDatabases: found contacts=" + foundContacts + ", syncaccount=" + foundSyncAccount);

			if (foundContacts && !foundSyncAccount) {
				addSyncAccountDb(pTSyncParam);
			}
		}
	}

	private void addSyncAccountDb(TSyncParam pTSyncParam) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - addSyncAccountDb");

		// add DB ID
		int[] aDbIds = pTSyncParam.getDbIds();
		// Database 1 goes first, ahead of the requested databases.
		int[] newDbIds = new int[aDbIds.length + 1];
		newDbIds[0] = 1;
		for (int index = 0; index < aDbIds.length; ++index) {
			newDbIds[index + 1] = aDbIds[index];
		}
		pTSyncParam.setDbIds(newDbIds);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - addSyncAccountDb: new DB ids=" + Arrays.toString(pTSyncParam.getDbIds()));

		// add Sync Mode
		int[] aSyncModes = pTSyncParam.getSyncModes();
		if (aSyncModes != null) {
			// Its mode is read from database 1's XML key formed from the main type and
			// ProfileSyncMode, defaulting to ONE_WAY_FROM_CLIENT. When no modes are set yet none
			// are added, and setSyncModes fills them later.
			String sKey = pTSyncParam.getSyncMainType() + "ProfileSyncMode";

			int accountSyncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT;
			Map<String, String> xmlParams = _connectorFactory.getXmlParameters(1);
			if (xmlParams != null && xmlParams.containsKey(sKey)) {
				accountSyncMode = Integer.parseInt(xmlParams.get(sKey));
			}

			int[] newSyncModes = new int[aSyncModes.length + 1];
			newSyncModes[0] = accountSyncMode;
			for (int index = 0; index < aSyncModes.length; ++index) {
				newSyncModes[index + 1] = aSyncModes[index];
			}
			pTSyncParam.setSyncModes(newSyncModes);
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - addSyncAccountDb: new sync modes=" + Arrays.toString(pTSyncParam.getSyncModes()));
		}

	}

	/**
	 *  set sync modes per db id if not already defined in TSyncParam
	 * 
	 * @param pTSyncParam
	 */
	protected void setSyncModes(TSyncParam pTSyncParam) {
		String sDebug = "SyncMainType " + pTSyncParam.getSyncMainType();
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes " + sDebug);

		int[] aDbIds = pTSyncParam.getDbIds();

		if(aDbIds == null){
			Log.e(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes: Database IDs null.");
			return;
		}

		// if already defined in TSyncParam
		int[] aSyncModes = pTSyncParam.getSyncModes();
		// Modes supplied by the caller win; only a missing or empty array is filled.
		if(aSyncModes != null && aSyncModes.length != 0) {
			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes SyncModes already defined ");
			return;
		}

		String sSyncMainType = pTSyncParam.getSyncMainType();
		if(TextUtils.isEmpty(sSyncMainType) == false) {
			// set sync mode from xml (parse key sMainType+"ProfileSyncMode") for each db id
			String sKey = sSyncMainType + "ProfileSyncMode";
			// Each database's mode is read from its XML key made of the main type plus
			// ProfileSyncMode, so main type backup reads backupProfileSyncMode. A database without
			// the key keeps mode 0 and an error is logged, and without a main type the modes stay
			// unset.
			aSyncModes = new int[aDbIds.length];
			for(int i =0 ; i < aDbIds.length; i++) {
				Map<String, String> xmlParams = _connectorFactory.getXmlParameters(aDbIds[i]);
				if( xmlParams != null && xmlParams.containsKey(sKey) == true){
					aSyncModes[i] = Integer.parseInt(xmlParams.get(sKey));
					sDebug += ", " + aDbIds[i] + " SyncModes " + aSyncModes[i];
				}else{
					Log.e(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes FAILED no key for dbId" + aDbIds[i] + " sKey " + sKey);
				}
				if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes for " + sDebug);
			}
			pTSyncParam.setSyncModes(aSyncModes);
		}else {
			if(CoreConfig.DEBUG) Log.e(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes connector empty");
		}
	}

	protected void setSyncNotifsUI(TSyncParam pTSyncParam) {
		String sDebug = "SyncMainType " + pTSyncParam.getSyncMainType();
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncNotifsUI " + sDebug);

		int[] aDbIds = pTSyncParam.getDbIds();

		if(aDbIds == null){
			Log.e(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncNotifsUI: Database IDs null.");
			return;
		}

		boolean[] aSyncNotifs = pTSyncParam.getSyncNotifsUI();

		if(aSyncNotifs != null && aSyncNotifs.length != 0){
			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncNotifsUI SyncNotif already defined ");
			return;
		}

		String sSyncMainType = pTSyncParam.getSyncMainType();
		if(TextUtils.isEmpty(sSyncMainType) == false) {
			// set sync notif from xml (parse key sMainType+"SyncNotifUI") for each db id
			String sKey = sSyncMainType + "SyncNotifUI";
			// Same lookup with the SyncNotifUI suffix, but a missing key defaults to true and is
			// not an error.
			aSyncNotifs = new boolean[aDbIds.length];
			for(int i =0 ; i < aDbIds.length; i++) {
				// set default value in case we didn't found a key in the resources
				aSyncNotifs[i] = true;

				Map<String, String> xmlParams = _connectorFactory.getXmlParameters(aDbIds[i]);
				if( xmlParams != null && xmlParams.containsKey(sKey) == true){
					aSyncNotifs[i] = Boolean.parseBoolean(xmlParams.get(sKey));
					sDebug += ", " + aDbIds[i] + " SyncNotifs " + aSyncNotifs[i];
				} else{
					if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncNotifsUI no key for dbId, so default value " + aDbIds[i] + " sKey " + sKey);
				}
			}
			pTSyncParam.setSyncNotifsUI(aSyncNotifs);
		} else {
			if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncNotifsUI connector empty");
		}
	}

	protected void setTransferModePerConnector(TSyncParam pTSyncParam) {
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setTransferModePerConnector");

		int[] aDbIds = pTSyncParam.getDbIds();
		if(aDbIds == null){
			Log.e(CoreConfig.TAG_APP, "SyncManager - TSyncParam setTransferModePerConnector: Database IDs null.");
			return;
		}

		int iTransferMode;
		// for auto sync, get the config. value in preferences
		if(pTSyncParam.getSyncType() == SyncCoreServices.SYNC_TYPE_CLIENT_ALERT) {
			// Client alert syncs use the auto preference and every other type the manual one, each
			// defaulting to its service parameter.
			iTransferMode = _sharedPreferencesManager.getInt("preftransfermodeauto", _syncServiceParam._transferModeAuto);
		}
		// for manual sync, get the config. value in preferences
		else {
			iTransferMode = _sharedPreferencesManager.getInt("preftransfermodemanual", _syncServiceParam._transferMode);
		}

		// do the intersection between config values and user pref. values for each connectors of a profile
		for(int i = 0; i < aDbIds.length; i++) {
			Map<String, String> xmlParams = _connectorFactory.getXmlParameters(aDbIds[i]);
			if(xmlParams != null &&  xmlParams.containsKey("transferMode")) {
				int iTransferModeConfig = Integer.parseInt(xmlParams.get("transferMode"));
				// Transfer modes are bit values (getPrefTransferModes reads 1 as 3G, 2 Wi-Fi, 4 4G
				// and 8 mobile network), so the AND keeps only networks allowed by the user and by
				// every connector. Example: preference 3 with connector config 2 gives 2, and a
				// config of 4 would give 0.
				iTransferMode &= iTransferModeConfig;
			}
		}

		// Overwrites any mode the caller set; canLaunchSync and startSync test the result for the
		// value 1.
		pTSyncParam.setTransferMode(iTransferMode);
	}

	/**
	 * auto sync db (de)activation
	 * @param pDBId
	 *        db id to (de)activate
	 * @param pActived
	 *        true = activate db, false = desactivate db
	 * @return true if any db activated, false if not
	 */
	private boolean setAutoSyncPref(int pDBId, boolean pActived) {
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setAutoSyncPref - ArrayList = " + _autoSyncDatabaseList.toString());

		// Boxed so remove takes the object overload; passing the int would remove by index.
		Integer lDBId = pDBId;

		// Adds or removes the id so each enabled database appears once. SyncAtAnyChange then
		// becomes 5 while the list is non-empty and 1 once it empties, committed at once. Example:
		// with list [2], disabling 2 empties it and stores 1.
		if(_autoSyncDatabaseList.contains(lDBId)) {				// if activated
			if(!pActived)											// if deactivate
				_autoSyncDatabaseList.remove(lDBId);
		}else {													// if not actived
			if(pActived)											// if activate
				_autoSyncDatabaseList.add(lDBId);
		}

		// define if any db actived or not
		boolean lActived = !_autoSyncDatabaseList.isEmpty();

		// save preferences
		_sharedPreferencesManager.putInt("SyncAtAnyChange", lActived ? 5 : 1 );

		// commit change
		_sharedPreferencesManager.commit();

		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setAutoSyncPref - Activated = " + lActived);

		// return result of sync activation
		return lActived;
	}
	
	/**
	 * Set the new values for the transfer modes
	 */
	private void setPrefTransferModes() {
		// Saves both enum modes, passing the service defaults to the preference controller.
		_sharedPreferencesManager.setPrefTransferModeAuto(_syncTransferModeAuto, _syncServiceParam._transferModeAuto);
		_sharedPreferencesManager.setPrefTransferModeManual(_syncTransferModeManual, _syncServiceParam._transferMode);
	}

	/**
	 * Load pref. of the transfer modes
	 */
	private void getPrefTransferModes(){
		// Get Preference of the last transfer mode defined for Auto Sync
		int iTransferModeAuto = _sharedPreferencesManager.getPrefTransferModeAuto(_syncServiceParam._syncOverWifi, _syncServiceParam._transferModeAuto);
		// Get Preference of the last transfer mode defined for Manual Sync
		int iTransferModeManual = _sharedPreferencesManager.getPrefTransferModeManual(_syncServiceParam._syncOverWifi, _syncServiceParam._transferMode);

		// Maps saved values to enum modes: 2 Wi-Fi, 1 3G, 4 4G, 8 mobile network, and any other
		// value, a combination such as 3 included, to ALL.
		switch (iTransferModeAuto){
		case 2:
				_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI;
				break;
		case 1:
				_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
				break;
		case 4:
				_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G;
				break;
		case 8:
				_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_MOBILE_NETWORK;
				break;
		default:
				_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL;
				break; 
		}

		switch (iTransferModeManual){
		case 2:
				_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI;
				break;
		case 1:
				_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
				break;
		case 4:
				_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G;
				break;
		case 8:
				_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_MOBILE_NETWORK;
				break;	
		default:
				_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL;
				break;
		}
	}

	private void initPrefTransferModes(){
		// Loading then saving rewrites both preferences from the enum values just loaded.
		getPrefTransferModes();
		setPrefTransferModes();
	}

	/**
	 * Updates the field and the stored value; with commit false the caller must commit later, as
	 * the set sync parameters command does through needToSave.
	 */
	private void setSyncServerUrlEx(String serverUrl, boolean commit) {
		// update server url
		_serverUrl = serverUrl;
		// save value
		_sharedPreferencesManager.putString("prefsyncserverurl", _serverUrl);
		// commit change
		if(commit)
			_sharedPreferencesManager.commit();
	}

	/**
	 * Contacts database id used by completeSyncDatabases; other code uses the literal 2.
	 */
	protected static int getContactDBId() {
		return 2;
	}

	/**
	 * No binding is offered; commands arrive through onNewCommand.
	 */
	@Override
	public Object onBind(Intent intent) {
		return null;
	}

	/**
	 * Media, phone state and validation callbacks are accepted and ignored.
	 */
	@Override
	public void onMediaStorageStateChanged(boolean mounted) {}

	@Override
	public void onPhoneStateChanged(int state) {}

	@Override
	public void onValidationChanged(boolean validated) {}

	/**
	 * View of the manager handed to other components through getShareObject; its methods read and
	 * write the enclosing manager's fields, so changes apply from the next sync.
	 */
	public class SyncShareObject extends ShareObject implements ISyncShareObject {

		public SyncShareObject(String className, Object manager) {
			super(className, manager);
		}

		public boolean syncOverWifi() {
			return syncOverWifiEx();
		}
		
		public int getJournalSize(){
			return _journalSize;
		}

		public boolean syncWhileRoaming(){
			return _syncWhileRoaming;
		}

		/**
		 * Allowing Wi-Fi reloads both modes from preferences; disallowing forces both to 3G and
		 * saves them, after which syncOverWifiEx returns false.
		 */
		public void setSyncOverWifi(boolean overWifi) {
			if(overWifi) {
				initPrefTransferModes();
			} else {
				_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
				_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
				setPrefTransferModes();
			}
		}

		/**
		 * Saved and committed at once; syncWhileRoamingEx still needs the system data roaming
		 * setting on as well.
		 */
		public void setSyncWhileRomaing(boolean syncWhileRoaming){
			_syncWhileRoaming = syncWhileRoaming;
			// save values
			_sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
			_sharedPreferencesManager.commit();
		}

		/**
		 * true clears every declared mapping now and flags the next sync as slow; false only
		 * clears the flag.
		 */
		public void forceNextSyncToSlowSync(boolean delete) {
			myForceSlowSync(delete);
		}

		public void forceSlowSync(int[] pSlowSyncDatabaseIds) {
			myForceSlowSync(pSlowSyncDatabaseIds);
		}

		/**
		 * Committed at once, with none of the URL validation the set sync parameters command
		 * applies.
		 */
		public void setSyncServerUrl(String serverUrl) {
			setSyncServerUrlEx(serverUrl, true);
		}

		public String getSyncServerUrl() {
			return _serverUrl;
		}

		/**
		 * Dereferences the account controller, so it is valid only between create and close.
		 */
		public boolean isNativeSyncAdapterMode() {
			return _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE;
		}

		public void setMediaHasBeenRefreshed() {
			_refreshMediaReceived = true;
		}
	}

	/**
	 * Contract that SyncShareObject implements for other components.
	 */
	public static interface ISyncShareObject {
		public boolean syncOverWifi();
		public boolean syncWhileRoaming();
		public void setSyncOverWifi(boolean overWifi);
		public void setSyncWhileRomaing(boolean syncWhileRoaming);
		public void forceNextSyncToSlowSync(boolean delete);
		public void forceSlowSync(int[] pSlowSyncDatabaseIds);
		public void setSyncServerUrl(String serverUrl);
		public String getSyncServerUrl();
		public boolean isNativeSyncAdapterMode();
		public void setMediaHasBeenRefreshed();
	}//backGroundRequired()
}
