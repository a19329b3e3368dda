package com.vallevel.service.sync;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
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
import com.vallevel.sync.client.http.BHttpConnection;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.sync.client.launcher.BSyncLauncher;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.tools.ApnParserConfig;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.network.Network3GTools;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class SyncManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener,
        BatteryExManager.BatteryEventListener, PhoneStateManager.IPhoneStateListener,
        DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener,
        AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent
{
    protected static final boolean         LOCAL_DEBUG                         = CoreConfig.EXPERT_DEBUG && CoreConfig.LOCAL_DEBUG;

    protected Context                      _context;
    protected IConnectorFactory            _connectorFactory;

    //// Sync informations
    // Sync common parameters
    protected TSyncServiceParam            _syncServiceParam;
    private String                         _serverUrl                          = null;

    private TSyncParam                     _syncParam;

    // Sync mode
    private ArrayList<Integer>             _autoSyncDatabaseList;

    private boolean                        _syncWhileRoaming                   = false;

    // Internal journal size
    private int                            _journalSize                        = TSyncServiceParam.DEFAULT_JOURNAL_SIZE;

    private boolean                        _stopSyncLowBattery                 = false;
    private boolean                        _syncSuspendedBattery;

    private boolean                        _cleanServiceAfterSimSwap           = false;

    private boolean                        _enableAuthMd5                      = false;

    // Locks held while syncing
    private PowerManager.WakeLock          _wakeLock;
    private WifiManager.WifiLock           _wifiLock;

    // Cookies management
    private BCookiesManager                _cookiesManager;

    // Objects others
    private SyncRetryController            _syncRetryController                = null;
    private SyncScheduleController         _syncScheduleController             = null;
    private SyncQueueController            _syncQueueController;

    private SyncShareObject                _syncShareObject;

    private BatteryExManager.BatteryExShareObject _batteryShareObject;
    protected PhoneStateManager.PhoneStateShareObject _phoneStateShareObject;
    protected NetworkManager.INetworkEventRegister _networkEventRegister;
    private CredentialsManager.CredentialsShareObject _credentialsShareObject;
    private PushNotificationManager.PushNotificationManagerShareObject _pushNotificationShareObject = null;
    private DataObserversManager.DataObserversManagerShareObject _contentChangedShareObject = null;
    private IUserShareObject               _userDirectoryShareObject            = null;
    private ScheduleManager.IScheduleListenerRegister _iScheduleListenerRegister = null;

    protected BASyncLauncher               _remoteSyncManager;

    private Network3GTools                 _network3GTools;

    private Map<String, String>            _httpHeaders;

    // Sync Client info setting
    private boolean                        _hasExternalCookies                 = false;

    protected SyncSharedPreferencesController _sharedPreferencesManager           = null;

    private AccountController              _accountController                  = null;

    private String                         _login                              = null;
    private String                         _psw                                = null;
    private String                         _authToken                          = null;

    private ApnParserConfig                _apnParserConfig;

    private boolean                        _forceNextSyncToSlowSync            = false;

    /**
     * Thread used for updating number of pending items
     */
    private Thread                         _threadPendingCount                 = null;
    private boolean                        _bThreadPendingCountStop            = false;

    /**
     * Account resource ID, read from the share objects map
     */
    private int                            _accountResId                       = -1;

    /**
     * Checks whether a sync can be launched; a refusal is saved in the sync history.
     *
     * @return 0 if the sync can be launched, otherwise the refusal code
     */
    public int getCanLaunchSync(boolean a_bLaunchFlag)
    {
        // Roaming permission is re-evaluated on every call so a toggled preference takes effect
        // immediately; the launch flag is passed through unchanged to the refusal check.
        int canLaunchSync = canLaunchSync(syncWhileRoamingEx(), a_bLaunchFlag);

        // Only refusals are journaled: a zero result leaves the history untouched, and the entry
        // written here carries zero times and counts with the refusal code as its status.
        if (canLaunchSync != 0)
        {
            // The journal is bounded by _journalSize, so repeated refusals can push older sync
            // entries out of the history.
            SyncProvider.saveHistory(_context, 0L, System.currentTimeMillis(), 0L, 0, true, canLaunchSync, 0, null,
                    true, -1, null, _journalSize);
        }

        return canLaunchSync;
    }

    public void startSyncAsap(TSyncParam a_SyncParam)
    {
        _syncQueueController.startSyncAsap(a_SyncParam);
    }

    /**
     * Starts the sync if possible, in a new thread when asked
     */
    public void startSyncIfPossible(final TSyncParam a_SyncParam, boolean a_bThreaded)
    {
        // In threaded mode the caller returns before the sync is even checked, so no result or
        // exception ever reaches it; failures only appear in the log.
        if (a_bThreaded)
        {
            new Thread(new Runnable()
            {
                // Throwable, not Exception, is caught so that an error inside the sync start
                // cannot kill the background thread silently or unwind into the caller.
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
                // The synchronous path swallows every Throwable too, so both modes behave the same
                // toward the caller.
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
        // Reads the field once into a local so the null and silent-mode check applies to a single
        // object even if _syncParam is replaced meanwhile; the broadcast below still reads the
        // field again for the sync type.
        TSyncParam syncParam = _syncParam;

        // Silent syncs raise no API events and no native sync requests; when no sync parameter is
        // set the event is dropped too.
        if (syncParam != null && !syncParam.isSilentMode())
        {
            checkSyncAdapterReceiver(dbId);
            DeviceServiceApi.sendBroadcast(_context, "send_api_event",
                    new Intent().putExtra("ApiLauncherClass", _apiLauncherClass)
                            .putExtra("sync_event", new TSyncEvent(eventType, dbId, text, param1, param2, param3, param4, extra, _syncParam.getSyncType())));
        }
        else if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - event isSilentMode");
        }

        // Always reports the event as handled, whether or not it was broadcast.
        return true;
    }

    /**
     * In native account mode, requests a sync of the authority matching the database
     */
    private void checkSyncAdapterReceiver(int a_DbId)
    {
        // Only native account mode mirrors sync progress to the platform sync adapter; other modes
        // never request it.
        if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        {
            String authority = null;

            // Database id 2048 is the one the content observer maps to calendar events, and 2 the
            // one it maps to contacts; any other id requests nothing.
            if (a_DbId == 2048)
            {
                authority = CalendarTools.Calendars.AUTHORITY;
            }
            else if (a_DbId == 2)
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

        // Resumes only a sync that low battery suspended, only while nothing else is syncing, and
        // only when stop-on-low-battery is enabled.
        if (_syncSuspendedBattery && !isSyncing() && _stopSyncLowBattery)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - batteryLevelGood resume the last sync");
            }
            resumeLastSync();
            // Cleared after the resume so that a later good-battery callback does not resume the
            // same sync twice.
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

        // Nothing to update until create has built the launcher.
        if (_remoteSyncManager != null)
        {
            // When mobile data is forced, the type comes from the 3G helper rather than the phone
            // state, so a Wi-Fi state reported by the phone cannot override it.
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

        // A null type is logged as an error and never queues a sync.
        if (contentChangedType != null)
        {
            // A fresh parameter per notification keeps each change-triggered sync independent of
            // the sync currently held in _syncParam.
            TSyncParam syncParamLocal = new TSyncParam(_context);
            syncParamLocal.setSyncMainType("sync");
            syncParamLocal.setSyncCmd(1);
            syncParamLocal.setSyncType(2);
            // Change-triggered syncs stop when there is nothing to send, are never retried, and
            // are enqueued only if an equivalent one is not already waiting.
            syncParamLocal.setStopIfNoChange(true);
            syncParamLocal.setRetrySync(false);
            syncParamLocal.setRestartSyncAtEnd(true);
            syncParamLocal.setEnqueueIfNotExist(true);
            syncParamLocal.setRoaming(syncWhileRoamingEx());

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
                // An account change only syncs databases 1 and 2 in raw-contacts mode; in other
                // modes dbIds stays null and nothing is queued.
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
                        // Forced to run even without local changes, because an account change may
                        // require a full exchange.
                        syncParamLocal.setStopIfNoChange(false);
                    }
                    break;
                default:
                    break;
            }

            // Types that set no database, such as the default branch, fall through to the log
            // below.
            if (syncParamLocal.getDbIds() != null)
            {
                // Modes, UI notifications and transfer modes are filled in before queueing,
                // because the queue may run the sync at once.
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

        if (_eId == PushNotificationManager.PushNotificationCommand.SYNC)
        {
            // A SYNC push with no payload is rejected; SYNC_SETTINGS is forwarded even when its
            // result is null.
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

            // Commands are compared without regard to case, so any casing of login,
            // finalize-account or logout is accepted.
            if ((_cCommand.compareToIgnoreCase("service.user.command.login") == 0) || (_cCommand.compareToIgnoreCase("service.user.command.finalizeaccount") == 0))
            {
                // Return code 409 is treated like success here, so an existing account still
                // receives the sync server URL.
                if ((iRetcode == 0) || (iRetcode == 409))
                {
                    // The server URL is only replaced when the directory supplies a non-empty one;
                    // otherwise the current URL is kept.
                    if ((_userDirectoryShareObject != null) && !TextUtils.isEmpty(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.SYNC)))
                    {
                        setSyncServerUrlEx(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.SYNC), true);
                    }
                }
            }
            else if (_cCommand.compareToIgnoreCase("service.user.command.logout") == 0)
            {
                // Logout wipes all sync state, preferences and cookies; see cleanService.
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

        // A SIM swap only clears data when that preference is enabled; otherwise the swap is
        // ignored.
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
        // This throws if called before create builds the retry controller.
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
            syncLogout(false);
        }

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
        // Clearing the contacts mapping (database 2) forces the next contacts sync to be a slow
        // sync, as the log message states.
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

        // The pending-count thread state is reset so that a component created again does not
        // inherit a stop request.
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

        // The locks are not reference counted, so a single release frees them however many times
        // they were acquired.
        _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncManagerWakeLock");
        _wakeLock.setReferenceCounted(false);

        // Get Wifi service
        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);

        _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyncManagerWifiLock");
        _wifiLock.setReferenceCounted(false);

        // The factory must exist before the sync launcher and the account controller are built,
        // since both receive it.
        _connectorFactory = getConnectorFactory(a_ServiceParam);
        _syncServiceParam.parseSyncOptionnalParameters(a_ServiceParam);

        // A saved history size takes precedence over the configured default.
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
        // The account controller is built from the factory, and the factory is then given the
        // controller back; keep this order.
        _connectorFactory.setAccountController(_accountController);
        checkAccount(); // init accounts management

        try
        {
            initializeSpecificHeaders();
        }
        catch (IOException e)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - onCreate initializeSpecificHeaders - ", e);
        }

        // HTTP headers
        _httpHeaders = new HashMap<String, String>();

        // _httpHeaders has to exist before setSyncParameters runs.
        setSyncParameters();

        // Initialize queue to serialize launched sync
        _syncQueueController = new SyncQueueController(_context, this, _syncServiceParam._syncMinDelayInterval);

        // Get share objects from others components
        _phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjectMap.get("PhoneStateShareObject");
        _networkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjectMap.get("NetworkShareObject");
        _batteryShareObject = (BatteryExManager.BatteryExShareObject) a_ShareObjectMap.get("BatteryExShareObject");
        _credentialsShareObject = (CredentialsManager.CredentialsShareObject) a_ShareObjectMap.get("CredentialsShareObject");

        registerContentObserver();

        // APN parameter
        _apnParserConfig = new ApnParserConfig();
        _apnParserConfig.loadAndParse(_context);
        // An empty APN config is dropped to null, so later code distinguishes absent configuration
        // only through that null.
        if (_apnParserConfig.isEmpty())
        {
            _apnParserConfig = null;
        }

        // Get SIM swap
        _cleanServiceAfterSimSwap = _sharedPreferencesManager.getBoolean("prefresetdataaftersimswap",
                    _syncServiceParam._cleanServiceAfterSimSwap);
        // A swap detected before this component existed is handled here, since its callback may
        // already have fired.
        if ((_phoneStateShareObject != null) && _phoneStateShareObject.getSimSwapped() && _cleanServiceAfterSimSwap)
        {
            // This runs before the retry and schedule controllers exist, so cleanService must
            // tolerate their being null; the null check on _syncScheduleController provides that.
            onSimSwap(true);
        }

        // Create retry controller
        _syncRetryController = new SyncRetryController();
        // The retry controller is created before auto sync is enabled, which may depend on it.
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

        // This throws if the credentials share object is missing from the map.
        _login = _credentialsShareObject.getLogin();
        _psw = _credentialsShareObject.getPsw();
        _authToken = _credentialsShareObject.getAuthToken();

        _network3GTools = new Network3GTools(_context);
    }

    private AccountController initAccountController(final Map<String, ShareObject> a_ShareObjectMap)
    {
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - initAccountController");
        }
        // The account resource id stays -1 when no resid entry, or a null value, is present.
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

        // Stops any running sync before mappings and preferences are wiped, so a sync in progress
        // cannot write state back afterwards.
        stopSync(true, 8197);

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

        setSyncServerUrlEx(null, true);

        // Preferences are cleared last, after the server URL reset, so the empty URL is not left
        // persisted over the cleared file.
        _sharedPreferencesManager.clear();
        _sharedPreferencesManager.commit();

        // Clients are told after the wipe has completed.
        Intent intent = new Intent("send_api_event");
        intent.putExtra("ApiLauncherClass", _apiLauncherClass);
        intent.putExtra("sync_verb", "service.sync.SyncManager.synccleanservice");
        DeviceServiceApi.sendBroadcast(_context, intent.getAction(), intent);
    }

    protected void saveCalendarId(long a_CalendarId)
    {
        CalendarTools.saveCalendarIdForSync(_context, _sharedPreferencesManager, a_CalendarId);
    }
}
