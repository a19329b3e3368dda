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

/**
 * This is the abstract base of the sync service component. It listens to credentials, battery,
 * phone state, content changes, push notifications, accounts, the user directory and launcher
 * events, and coordinates syncs through its queue, retry and schedule controllers.
 */
public abstract class SyncManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener, PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener, AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent
{
    /** normal debug flag */
    protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG ? false : false;
    
    /**
     * These suffixes are appended to other names to form parameter keys.
     */
    protected static final String SYNC_NOTIF_PARAM_SUFFIX = "SyncNotifUI";
    protected static final String SYNC_MODE_PARAM_SUFFIX = "ProfileSyncMode";
    
    /**
     * The sync mode values are plain strings, so comparisons against them must match this exact
     * spelling.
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
     * This is the stop flag for the pending count thread. It is set in close() and never reset
     * here.
     */
    private boolean _bThreadPendingCountStop = false;
    /**Your app default sync account resource id*/
    private int _accountResId = -1;
    
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> shareObjects)
    {
        if(LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "OnCreate");
        
        // The base class must be initialised before create() builds this manager's own state from
        // the same service manager, parameters and share objects.
        super.onCreate(serviceManager, parameters, shareObjects);
        create(serviceManager, parameters, shareObjects);

       
    }
    
    public void open()
    {
        if(LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "open");
    }//open()


    @Override
    public void onDestroy()
    {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "onDestroy()");

        // Any sync still running is stopped before the controllers and fields below are cleared,
        // so no sync callback can land on a half-torn-down manager. The code 8197 is passed
        // through as it stands.
        stopSync(true, 8197);
        _started = false;

        // These controllers are dereferenced without a null check, so onDestroy requires that
        // onCreate has already set both of them. They are nulled only further down, which means a
        // second onDestroy would fail here.
        _syncRetryController.onDestroy();
        _syncScheduleController.onDestroy();
        // close() must run before _context and the share objects are cleared, since it unregisters
        // the content observer and closes the account controller. It also nulls
        // _accountController, so it cannot safely be called twice.
        close();

        // Every reference is dropped so that a destroyed manager holds no context, locks or share
        // objects. Any later call that reaches these fields without a null check will throw.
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

        // The context is cleared last because the teardown steps above may still need it.
        _context = null;

    }//onDestroy()
    
 
    @Override
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        // There is exactly one component, so the list is sized to 1.
        ArrayList<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
        components.add(new SyncProvider());
        return components;
    }
    
    
    @Override
    public ShareObject getShareObject()
    {
        return _syncShareObject;
    }
    
    
    @Override
    public void onStart(Bundle parameters)
    {
        if(LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "onStart");
        
        // The started flag is set before the controllers start, so isStarted() already reports
        // true while they run.
        _started = true;
        open();
        
        // The queue controller is null-checked but the schedule controller is not. onStart
        // therefore requires that the schedule controller was created.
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
        unregisterContentObserver();
        _accountController.onClose();
        _accountController = null;
        // End of pending count thread
        _bThreadPendingCountStop = true;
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
    }//backGroundRequired()
}
