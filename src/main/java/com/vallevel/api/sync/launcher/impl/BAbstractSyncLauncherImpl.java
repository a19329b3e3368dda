/*
 * Implements the sync launcher API as a client-side facade that checks caller settings, caches
 * them in per-instance maps and forwards each change or command to SyncCoreServices with the
 * application context. init must run first, because it creates the context, the per-database maps,
 * the sync observer list and the preferences-backed account configuration that later calls use.
 * When the service starts, onServiceStarted asks it for its stored settings through
 * MyResultReceiver; the reply fills in service defaults without overriding values the caller
 * already set, then notifies service observers and registers UpdateSyncParametersReceiver so later
 * service-side changes flow back into the same maps. Sync progress arrives through onReceiveEvent,
 * which updates the syncing flag and turns each event into a SyncState plus a SyncStateKey map for
 * registered SyncObservers. onServiceStopped undoes this by notifying service observers,
 * unregistering the receiver and clearing the sync observers.
 */
package com.vallevel.api.sync.launcher.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.DefaultApiLauncher;
import com.vallevel.api.impl.IApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.impl.ServiceObserverList;
import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncMode;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncSchedulingKey;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.sync.SyncCommand;
import com.vallevel.service.sync.SyncCoreServices;
import com.vallevel.service.sync.SyncManager;
import com.vallevel.service.sync.TSyncEvent;
import com.vallevel.service.sync.TSyncParam;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.Utils;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public abstract class BAbstractSyncLauncherImpl implements IApiInstance, IReceiverEvent, ServiceObserver,SyncLauncher {
	/**
	 * Compile-time switch for the verbose trace logs; because it is a false constant, every Log.d
	 * call guarded only by it is skipped, while calls guarded by CoreConfig.DEBUG still depend on
	 * that flag.
	 */
	protected static final boolean LOCAL_DEBUG = false;
	/**
	 * Prefix prepended to each message so this class's lines can be told apart; the log tag itself
	 * is always CoreConfig.TAG_APP.
	 */
	private static final String TAG = "SYNC SDK - ";

	/**
	 * Action suffixes that DeviceServiceApi.getAction expands into full broadcast actions; the
	 * same expansion feeds both the IntentFilter in onServiceStartedAndInitialized and the string
	 * comparisons in UpdateSyncParametersReceiver, so the two sides must keep using these
	 * constants.
	 */
	public static final String UPDATE_SYNC_ACCOUNT_PARAMETERS = "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncAccountParameters";
	public static final String UPDATE_SYNC_PARAMETERS = "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncParameters";
	public static final String UPDATE_SYNC_DATABASE_CONFIGURATION_PARAMETERS = "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncDatabaseConfigurationParameters";

	// preferences
	private static final String PREFS_FILE_NAME = "synclauncherprefsfile";
	/**
	 * Preference key for the account file path; setAccountFilePath writes it and initSyncLauncher
	 * reads it back, so a path set once is used again by the next init after a process restart.
	 */
	private static final String PREFS_ACCOUNT_FILE_PATH = "prefaccountfilepath";

	/**
	 * Application context captured in init; every SyncCoreServices call, receiver registration and
	 * content resolver call goes through it, so any of those called before init fail on a null
	 * context.
	 */
	private Context _context;

	/**
	 * Configuration per registered database; its key set defines which databases synchronize
	 * accepts and which syncAllDatabases uses. registerDatabase and unregisterDatabase send the
	 * whole map to the service, the service reply adds its own databases, and a broadcast can
	 * replace the map outright.
	 */
	private HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> _databaseSyncConfiguration = null;

	/**
	 * Per-database choice of SyncMode for each SyncProfile, filled only by setSyncProfile and read
	 * by synchronize to build the mode array; unregisterDatabase and the clean-service verb remove
	 * entries.
	 */
	private HashMap<SyncDatabase, Map<SyncProfile, SyncMode>> _databaseSyncProfile = null;

	/**
	 * Sync observers that receive every translated sync event; created in init and emptied by
	 * close, so observers must register again after the service restarts.
	 */
	private SyncLauncherObserverList _syncObservers;

	/**
	 * Cached global sync parameters, read by synchronize for roaming, stop-if-no-change and
	 * enqueue flags. It can be set by the caller, by service replies and by update broadcasts.
	 */
	private HashMap<SyncConfigKey, Object> _syncParameters = null;
	/**
	 * True between a caller's setSyncParameters and the service's SET_SYNC_PARAMS reply; while
	 * true, a GET_SYNC_PARAMS reply does not merge service defaults into the caller's values.
	 */
	private boolean _syncParametersSet = false;
	/**
	 * Same role as _syncParametersSet but for the contact sync account list: set by
	 * setContactSyncAccounts and cleared when the service acknowledges it.
	 */
	private boolean _syncContactSyncAccountParametersSet = false;

	/**
	 * Scheduling options from setScheduling or from service defaults; enableScheduleSync reads
	 * them to choose which schedule to request when a database is registered with
	 * ENABLE_SCHEDULING.
	 */
	private HashMap<SyncSchedulingKey, Object> _syncSchedulingConfiguration = null;

	/**
	 * Guards registration so the broadcast receiver is registered once per service start and
	 * unregistered only when registered, since Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver it does not know.
	 */
	private boolean _isUpdateSyncParametersReceiverRegistered;

	private UpdateSyncParametersReceiver _updateSyncParametersReceiver;

	/**
	 * Database ids the service reports as declared; null until the first GET_SYNC_PARAMS reply,
	 * and while null registerDatabase accepts any database.
	 */
	private ArrayList<Integer> _declaredDatabases;

	/**
	 * Holds the service observers and also the _bServiceStarted flag that several methods check
	 * before talking to the service.
	 */
	private ServiceObserverList _serviceObserverList = new ServiceObserverList();

	/**
	 * HTTP cookies and headers accumulated across calls; created on the first non-empty call and
	 * emptied, never set back to null, by the reset methods and the clean-service verb.
	 */
	private HashMap<String, String> _httpCookies = null;
	private HashMap<String, String> _httpHeaders = null;

	/**
	 * Becomes true after the first GET_SYNC_PARAMS reply that carried data and is never reset
	 * here; from then on every result MyResultReceiver handles also runs
	 * onServiceStartedAndInitialized.
	 */
	private boolean _isSyncParametersInitialized = false;

	/**
	 * Set only after a login request has been sent; synchronize merely warns when it is false and
	 * still starts the sync.
	 */
	private boolean _bLoggedIn = false;

	/**
	 * Maintained from incoming sync events and verbs rather than from startSync or stopSync, so it
	 * follows what the service reports.
	 */
	private boolean _isSyncing = false;

	/**
	 * Resource id of the account configuration, kept from init and passed to
	 * ContactAccountParserConfig.
	 */
	private int _accountResId = -1;

	/**
	 * Contact sync accounts as last set by the caller or reported by the service;
	 * getContactSyncAccounts returns this list object directly and it may be null.
	 */
	private List<SyncAccount> _listSyncAccount = null;

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates this instance, so every
	 * MyResultReceiver callback runs on that thread.
	 */
	private Handler _handler = new Handler();

	/**
	 * Parsed account configuration built in init and handed to SyncHistoryTools when history is
	 * loaded.
	 */
	private ContactAccountParserConfig _contactAccountParserConfig = null;

	/**
	 * Preferences file wrapper used only for the stored account file path.
	 */
	private SharedPreferencesManager _sharedPreferencesManager = null;


	
	
	
	

//***************************************************************
//****************** APILAUNCHER - ABSTRACT  *********************
//***************************************************************

	private void initSyncLauncher(Context context, int accountResId) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "initSyncLauncher");
		// Keeps the application context rather than the caller's one, so an Activity passed to
		// init is not held for as long as this instance lives.
		_context = context.getApplicationContext();
		// Each init creates new maps and a new observer list, so calling init again drops earlier
		// database registrations, profiles and sync observers.
		_databaseSyncConfiguration = new HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>();
		_databaseSyncProfile = new HashMap<SyncDatabase, Map<SyncProfile, SyncMode>>();
		_syncObservers = new SyncLauncherObserverList();

		_accountResId = accountResId;
		_sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);

		_contactAccountParserConfig = new ContactAccountParserConfig();
		// Loads the account configuration from the resource id and from the file path saved by
		// setAccountFilePath, with an empty path as the fallback when none was saved.
		_contactAccountParserConfig.loadAndParse(_context, _accountResId, _sharedPreferencesManager.getString(PREFS_ACCOUNT_FILE_PATH, ""));

	}
	
	/**
	 * Called by the API launcher; most other methods use the context, maps or observer list that
	 * this call creates, so it must come before them.
	 */
	@Override
	public void init(Context context, int accountResId) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"init");
		initSyncLauncher(context, accountResId);
	}

	@Override
	public ApiInstanceKey getApiInstanceKey() {
		// Identifies this instance as the SYNC API to the launcher that manages API instances.
		return ApiInstanceKey.SYNC;
	}

	/**
	 * Service observers hear about the stop before close runs, so they are notified while the
	 * receiver and the sync observers are still in place.
	 */
	@Override
	public void onServiceStopped() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"onServiceStopped");

		_serviceObserverList.notifyServiceStoppedObservers();
		close();
	}

	
	
	
	private void close() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"close");
		// Clearing the started flag makes setAuthentication, resetSyncData,
		// resetSyncAuthentication and the registerDatabase option helpers throw
		// SERVICE_UNAVAILABLE until the service starts again.
		_serviceObserverList._bServiceStarted = false;

		// Unregisters only a receiver that was actually registered, and clears the flag so the
		// next onServiceStartedAndInitialized registers a new one.
		if (_updateSyncParametersReceiver != null && _isUpdateSyncParametersReceiverRegistered) {
			_context.unregisterReceiver(_updateSyncParametersReceiver);
			_isUpdateSyncParametersReceiverRegistered = false;
		}
		if (_syncObservers != null) {
			// Sync observers are dropped on stop; callers must register them again to receive
			// events after a restart.
			_syncObservers.clear();
		}
	}

//***************************************************************
//******************** CONFIG - METHODS *************************
//***************************************************************

	@SneakyThrows
	@SuppressWarnings("unchecked")
	@Override
	public void setSyncParameters(Map<SyncConfigKey, Object> params) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setSyncParameters");


		// A non-empty map is checked completely before any state changes: an invalid SERVER_URL,
		// WIFI URL or history size throws SyncException (rethrown unchecked by SneakyThrows) and
		// leaves the cache and the service untouched.
		if (params != null && !params.isEmpty()) {

			String url = null;
			String wifiUrl = null;

			if (params.get(SyncConfigKey.SERVER_URL) != null) {

				url = (String) params.get(SyncConfigKey.SERVER_URL);

				// A SERVER_URL entry that is present must be non-empty and well formed; an empty
				// string is rejected here, unlike the WIFI URL below.
				if (TextUtils.isEmpty(url)) {
					throw new SyncException(SyncException.INVALID_URL);
				}

				if (!(Utils.isValidUrl(url))) {
					throw new SyncException(SyncException.INVALID_URL);
				}
			}

			if (params.get(SyncConfigKey.SERVER_WIFI_URL) != null) {

				wifiUrl = (String) params.get(SyncConfigKey.SERVER_WIFI_URL);

				// The WIFI URL may be empty; only a non-empty value is checked for form.
				if (!TextUtils.isEmpty(wifiUrl)) {
					if (!(Utils.isValidUrl(wifiUrl))) {
						throw new SyncException(SyncException.INVALID_URL);
					}
				}
			}

			if (params.get(SyncConfigKey.SYNC_HISTORY_SIZE) != null) {
				// The cast sits inside the try, so a non-Integer value (ClassCastException) and a
				// size of zero or less both end as INVALID_PARAMETER: 10 passes, while 0 or the
				// String "10" are rejected after an error log.
				try {
					if ((Integer) params.get(SyncConfigKey.SYNC_HISTORY_SIZE) <= 0) {
						throw new SyncException(SyncException.INVALID_PARAMETER);
					}
				} catch (Exception e) {

					Log.e(CoreConfig.TAG_APP, TAG+ "setSyncParameters - ", e);
					throw new SyncException(SyncException.INVALID_PARAMETER);
				}
			}

			// Copies the caller's map so later changes to it do not alter the cache, and marks the
			// values as caller-set so a service defaults reply does not merge into them before the
			// service acknowledges.
			_syncParameters = new HashMap<SyncConfigKey, Object>(params);
			_syncParametersSet = true;
			
			// HTTP packet logging is switched on or off at once through DefaultApiLauncher rather
			// than waiting for the service.
			if (params.get(SyncConfigKey.ENABLE_LOGS_HTTP_PACKETS) != null) {
				DefaultApiLauncher.enableHttpPacketsLogs(_context, (Boolean) params.get(SyncConfigKey.ENABLE_LOGS_HTTP_PACKETS));
			}
		} else {
			// A null or empty map empties the cache but still reaches the service below, which
			// receives an empty map, or null if parameters were never cached.
			if (_syncParameters != null) {
				_syncParameters.clear();
			}
		}

		// The service answers through this receiver; its SET_SYNC_PARAMS result replaces
		// _syncParameters with the service's own map and clears _syncParametersSet.
		MyResultReceiver receiverWithResult = new MyResultReceiver(_handler);
		SyncCoreServices.setSyncParameters(_context,_syncParameters, receiverWithResult);
	}


	@SneakyThrows
	@Override
	public Map<SyncConfigKey, Object> getSyncParameters() {
		// Returns the live cached map, not a copy, so changes made by the caller affect what
		// synchronize reads; before any parameters exist it throws INVALID_PARAMETER.
		if (_syncParameters != null) {

			// Debug builds list each key and value on one log line before returning.
			if (CoreConfig.DEBUG) {
				String msgLog = "";
				for (Map.Entry<SyncConfigKey, Object> entry : _syncParameters.entrySet()) {
					msgLog = msgLog.concat(" key:" + entry.getKey().toString());
					msgLog = msgLog.concat(" value:" + entry.getValue());
				}

				Log.d(CoreConfig.TAG_APP, TAG + "getSyncParameters" + msgLog);
			}
			return _syncParameters;
		}
		else {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
	}


	@Override
	public void setAccountFilePath(String a_AccountFilePath) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setAccountFilePath accountFilePath "+a_AccountFilePath);
		// The path is saved and committed before the service is told, so the next init parses the
		// same file even if the process dies right after this call.
		_sharedPreferencesManager.putString(PREFS_ACCOUNT_FILE_PATH, a_AccountFilePath);
		_sharedPreferencesManager.commit();

		SyncCoreServices.setAccountFilePath(_context,a_AccountFilePath);
	}

	@SneakyThrows
	@Override
	public void registerDatabase(SyncDatabase a_Database , Map<SyncDatabaseConfigKey, Object> a_DatabaseParameters) {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"registerDatabase a_Database "+a_Database);

		// A null database is rejected before any lookup, since getDbId and the maps below are
		// keyed by it.
		if (a_Database == null) {
			Log.e(CoreConfig.TAG_APP,TAG + "registerDatabase invalid parameter");
			throw new SyncException(SyncException.INVALID_DATABASE);
		}

		// The declared-id check only applies once the service has reported its declared databases;
		// for example, with declared ids 1 and 2, a database whose getDbId is 3 fails with
		// NOT_DECLARED_DATABASE.
		if (_declaredDatabases != null) {
			if (!_declaredDatabases.contains(SyncTools.getDbId(a_Database))) {
				throw new SyncException(SyncException.NOT_DECLARED_DATABASE);
			}
		}

		// Re-registering a database replaces its earlier configuration instead of merging with it.
		if (_databaseSyncConfiguration.containsKey(a_Database)) {
			_databaseSyncConfiguration.remove(a_Database);
		}

		// Each recognised option is applied to the service immediately, scheduling first, then
		// auto sync, calendar id and calendar account; the helpers throw SERVICE_UNAVAILABLE when
		// the service is not started, so a failure here leaves the map unchanged.
		if (a_DatabaseParameters != null) {
			if (a_DatabaseParameters.containsKey(SyncDatabaseConfigKey.ENABLE_SCHEDULING)) {
				// Enabling scheduling also needs a non-empty scheduling configuration from
				// setScheduling or from the service reply, otherwise INVALID_SCHEDULE_PARAMETER is
				// thrown.
				enableScheduleSync(a_Database, (Boolean) a_DatabaseParameters
						.get(SyncDatabaseConfigKey.ENABLE_SCHEDULING));
			}
			if (a_DatabaseParameters.containsKey(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC)) {
				enableAutoSync(a_Database, (Boolean) a_DatabaseParameters
						.get(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC));
			}
			if (a_DatabaseParameters.containsKey(SyncDatabaseConfigKey.CALENDAR_ID)) {
				setCalendarId((Long) a_DatabaseParameters.get(SyncDatabaseConfigKey.CALENDAR_ID));
			}
			if (a_DatabaseParameters.containsKey(SyncDatabaseConfigKey.CALENDAR_ACCOUNT)) {
				setCalendarAccountId((Integer) a_DatabaseParameters.get(SyncDatabaseConfigKey.CALENDAR_ACCOUNT));
			}

		}

		// The parameters may be null; the database still counts as registered, and
		// getDataBaseConfiguration then returns a new empty map for it.
		_databaseSyncConfiguration.put(a_Database, a_DatabaseParameters);

		// The service always receives the whole configuration map, not just the entry that
		// changed.
		SyncCoreServices.setDatabaseSyncConfiguration(_context,_databaseSyncConfiguration);
	}

	@Override
	public void unregisterDatabase(SyncDatabase a_Database) throws SyncException {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"unregisterDatabase a_Database"+a_Database);
		if (a_Database == null) {
			Log.e(CoreConfig.TAG_APP,TAG + "unregisterDatabase invalid parameter");
			throw new SyncException(SyncException.INVALID_DATABASE);
		}


		// No declared check and no error for unknown databases: removing one never registered only
		// resends the unchanged map.
		_databaseSyncConfiguration.remove(a_Database);
		_databaseSyncProfile.remove(a_Database);

		SyncCoreServices.setDatabaseSyncConfiguration(_context,_databaseSyncConfiguration);
	}

	@SneakyThrows
	@Override
	public Map<SyncDatabaseConfigKey, Object> getDataBaseConfiguration(SyncDatabase a_Database) {

		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"getDataBaseConfiguration a_Database "+a_Database);
		if (a_Database == null) {
			Log.e(CoreConfig.TAG_APP,TAG + "getDataBaseConfiguration invalid parameter: user did not specify any database");
			throw new SyncException(SyncException.INVALID_DATABASE);
		}

		// A registered database gives back its stored map itself, so edits change the cache; an
		// unknown database, or one registered with null, gets a new detached empty map whose edits
		// are lost.
		Map<SyncDatabaseConfigKey, Object> databaseConfiguration = _databaseSyncConfiguration.get(a_Database);

		if (databaseConfiguration == null) {

			databaseConfiguration = new HashMap<SyncDatabaseConfigKey, Object>();
		}
		return databaseConfiguration;
	}



	@Override
	public void setSyncProfile(SyncProfile a_SyncProfile, SyncDatabase a_Database, SyncMode a_SyncMode) {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setSyncProfile "+" a_Database:"+a_Database+" a_SyncProfile:"+a_SyncProfile+" a_SyncMode:"+a_SyncMode);

		// The inner map is created on the first profile set for a database; later calls overwrite
		// the mode for the same profile and keep the others.
		Map<SyncProfile, SyncMode> syncProfile = _databaseSyncProfile.get(a_Database);

		// Registration is not required here, but synchronize only reads profiles of databases
		// present in _databaseSyncConfiguration.
		if(syncProfile==null){
			syncProfile = new HashMap<SyncProfile, SyncMode>();
		}

		if(syncProfile !=null){
			syncProfile.put(a_SyncProfile, a_SyncMode);
			_databaseSyncProfile.put(a_Database, syncProfile);
		}
	}

	@Override
	public void setAuthentication(String a_UserName, String a_Password) throws SyncException {

		// The password itself never reaches the log; the two branches differ only by a masked
		// marker when a password is given.
		if (TextUtils.isEmpty(a_Password)) {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setAuthentication a_UserName "+a_UserName);
		}else {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setAuthentication a_UserName "+a_UserName+" a_Password XXXXX");
		}

		// The user name must be non-empty, while an empty or null password is passed on as is.
		if(TextUtils.isEmpty(a_UserName)){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}

		// Login needs a running service; without it the call throws before anything is sent.
		if (!_serviceObserverList._bServiceStarted) {
			throw new SyncException(SyncException.SERVICE_UNAVAILABLE);
		}

		SyncCoreServices.login(_context, a_UserName, a_Password);
		// The flag records only that a login request was sent, not whether the server accepted it.
		_bLoggedIn = true;
	}

	@Override
	public void resetSyncData() throws SyncException {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resetSyncData");

		// Cleaning the HTTP stored values (cookies and headers)
		if ((_httpCookies != null) && (_httpHeaders != null)) {
			_httpCookies.clear();
			_httpHeaders.clear();
		}

		if (!_serviceObserverList._bServiceStarted) {
			throw new SyncException(SyncException.SERVICE_UNAVAILABLE);
		}

		// Sync information is reset before logging out; _bLoggedIn is left as it was.
		SyncCoreServices.resetSyncInfos(_context);
		SyncCoreServices.logout(_context);
	}

	@Override
	public void resetSyncAuthentication() throws SyncException {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resetSyncAuthentication");


		// Logs out without touching the cached parameters, cookies or headers.
		if (!_serviceObserverList._bServiceStarted) {
			throw new SyncException(SyncException.SERVICE_UNAVAILABLE);
		}
		SyncCoreServices.logout(_context);
	}

	@Override
	public void forceSlowSync(SyncDatabase[] dbs) throws SyncException {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"forceSlowSync, dbs="+ Arrays.toString(dbs));

		// A null array is INVALID_PARAMETER and an empty one NOT_DECLARED_DATABASE; any other
		// array is mapped position by position to ids without checking registration, so two
		// databases become two ids in the same order.
		if (dbs == null) {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if (dbs.length == 0) {
			throw new SyncException(SyncException.NOT_DECLARED_DATABASE);
		} else {
			if (dbs != null && dbs.length > 0) {

				int[] idDatabases = new int[dbs.length];

				for (int i = 0; i < dbs.length; i++) {
					idDatabases[i] = SyncTools.getDbId(dbs[i]);
				}

				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"forceSlowSync - SyncDatabase = " + Arrays.toString(dbs) + "- Databases = " + Arrays.toString(idDatabases));
				SyncCoreServices.forceSlowSync(_context, idDatabases);
			}
		}
	}

	@Override
	public void forceSlowSync() {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"forceSlowSync (all)");
		// Passes null instead of an id array, the form used for the all-databases request.
		SyncCoreServices.forceSlowSync(_context,null);
	}

	@Override
	public void setHttpHeaders(Map<String, String> headers) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setHttpHeaders");

		// Headers are merged: the first non-empty call copies the map, later calls overwrite
		// matching names and keep the rest; for example stored {A:1, B:2} plus {B:3, C:4} gives
		// {A:1, B:3, C:4}. A null or empty map clears everything.
		if (headers != null && !headers.isEmpty()) {

			if (_httpHeaders == null || _httpHeaders.isEmpty()) {

				_httpHeaders = new HashMap<String, String>(headers);
			}

			else {

				// Keys are copied to an array first and looked up one by one, which assumes the
				// caller's map does not change during the loop.
				String[] header = new String[headers.size()];
				headers.keySet().toArray(header);

				for(int i = 0; i < headers.size(); i++) {

					_httpHeaders.put(header[i], headers.get(header[i]));
				}
			}

		}

		else {
			if (_httpHeaders != null) {
				_httpHeaders.clear();
			}
		}
		// The whole accumulated map is sent, which is null if headers were never set.
		SyncCoreServices.setHttpHeaders(_context,_httpHeaders);
	}

	@Override
	public void resetHttpHeaders() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resetHttpHeaders");
		// Same result as setHttpHeaders with an empty map: the cache is emptied and the empty map,
		// or null, is sent.
		if (_httpHeaders != null) {
			_httpHeaders.clear();
		}
		SyncCoreServices.setHttpHeaders(_context,_httpHeaders);
	}

	@Override
	public void setHttpCookies(Map<String, String> cookies) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setHttpCookies");
		// Cookies follow the same merge rules as headers: copy on the first non-empty call,
		// overwrite and add afterwards, clear on null or empty.
		if (cookies != null && !cookies.isEmpty()) {

			if (_httpCookies == null|| _httpCookies.isEmpty()) {

				_httpCookies = new HashMap<String, String>(cookies);
			}

			else {

				String[] cookie = new String[cookies.size()];
				cookies.keySet().toArray(cookie);

				for(int i = 0; i < cookies.size(); i++) {

					_httpCookies.put(cookie[i], cookies.get(cookie[i]));
				}
			}

		}

		else {
			if (_httpCookies != null) {
				_httpCookies.clear();
			}
		}

		// The service always gets the full accumulated cookie map, or null if none was ever set.
		SyncCoreServices.setHttpCookies(_context,_httpCookies);
	}

	@Override
	public void resetHttpCookies() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resetHttpCookies");
		// Empties the cookie map in place and sends it, so later setHttpCookies calls start a
		// fresh copy.
		if (_httpCookies != null) {
			_httpCookies.clear();
		}
		SyncCoreServices.setHttpCookies(_context,_httpCookies);
	}

	@Override
	public String getSDKVersion() {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"getSDKVersion");
		// Delegates to SDKVersionTools; it needs neither init nor a running service.
		return SDKVersionTools.getSDKVersionNumber();
	}

	private void enableAutoSync(SyncDatabase a_Database, boolean a_Value) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"enableAutoSync a_Database"+a_Database);

		// Used only from registerDatabase; the service must be running.
		if (!_serviceObserverList._bServiceStarted) {
			throw new SyncException(SyncException.SERVICE_UNAVAILABLE);
		}

		SyncCoreServices.enableAutoSync(_context, a_Value, SyncTools.getDbId(a_Database));
	}


	private void enableScheduleSync(SyncDatabase a_Database, boolean a_Value) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"enableScheduleSync a_Database "+a_Database);

		// The service check comes first, so a stopped service is reported as SERVICE_UNAVAILABLE
		// even when the scheduling configuration is also missing.
		if (!_serviceObserverList._bServiceStarted) {
			throw new SyncException(SyncException.SERVICE_UNAVAILABLE);
		}

		// no scheduling
		if (_syncSchedulingConfiguration == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "enableScheduleSync: no configuration.");
			throw new SyncException(SyncException.INVALID_SCHEDULE_PARAMETER);
		}

		// scheduling parameters are empty
		if (_syncSchedulingConfiguration.isEmpty()) {
			Log.e(CoreConfig.TAG_APP, TAG + "enableScheduleSync: configuration is empty.");
			throw new SyncException(SyncException.INVALID_SCHEDULE_PARAMETER);
		}


		// Modes are tested in fixed order daily, weekly, monthly, then reminder, and the first key
		// present with true wins; a map with daily and weekly both true schedules daily. If none
		// applies, nothing is sent and no error is raised.
		if (_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY) &&
				((Boolean) _syncSchedulingConfiguration.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY)) == true) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"enableScheduleSync: DAILY");
			SyncCoreServices.enableScheduleSync(_context, a_Value, SyncTools.getDbId(a_Database), 2, -1);
		}

		else if (_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY) &&
				((Boolean) _syncSchedulingConfiguration.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY)) == true) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"enableScheduleSync: WEEKLY");
			// Weekly and monthly pass the stored day of week or day of month as the last argument,
			// as validated by setScheduling.
			SyncCoreServices.enableScheduleSync(_context, a_Value, SyncTools.getDbId(a_Database), 3,
					(Integer) _syncSchedulingConfiguration.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK));
		}

		else if (_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY) &&
				((Boolean) _syncSchedulingConfiguration.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY)) == true) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"enableScheduleSync: MONTHLY");
			SyncCoreServices.enableScheduleSync(_context, a_Value, SyncTools.getDbId(a_Database), 4,
					(Integer) _syncSchedulingConfiguration.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH));
		}

		else if (_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER)) {

			// The reminder branch runs whenever the key exists, whatever its value; its Boolean
			// becomes the last argument, true giving 1 and false 0.
			int type = ((Boolean)
					_syncSchedulingConfiguration.get(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER)) == true
					? 1 : 0;

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"enableScheduleSync: REMINDER, type="+type);
			SyncCoreServices.enableScheduleSync(_context, a_Value, SyncTools.getDbId(a_Database), 1, type);
		}
	}


	private void setCalendarId(long a_CalendarId) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setCalendarId a_CalendarId"+a_CalendarId);
		// Called only from registerDatabase with CALENDAR_ID; the value must be a Long or the cast
		// there fails.
		if (!_serviceObserverList._bServiceStarted) {
			throw new SyncException(SyncException.SERVICE_UNAVAILABLE);
		}

		SyncCoreServices.setCalendarId(_context,a_CalendarId);
	}

	private void setCalendarAccountId(int a_CalendarAccountId) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setCalendarAccount = "+a_CalendarAccountId);
		// Called only from registerDatabase with CALENDAR_ACCOUNT; the value must be an Integer.
		if (!_serviceObserverList._bServiceStarted) {
			throw new SyncException(SyncException.SERVICE_UNAVAILABLE);
		}

		SyncCoreServices.setCalendarAccountId(_context, a_CalendarAccountId);
	}


//***************************************************************
//***************************** SYNC ****************************
//***************************************************************
	@Override
	@Deprecated
	public void startSync(SyncProfile a_SyncProfile ,SyncDatabase[] a_Databases) {
		// Kept for older callers; it behaves as a manual sync of the given databases.
		startSync(a_SyncProfile, a_Databases, SyncType.SYNC_TYPE_MODE_MANUAL);
	}

	@Override
	public void startSync(SyncProfile a_SyncProfile ,SyncDatabase[] a_Databases, SyncType a_SyncType) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"startSync SyncProfile:"+a_SyncProfile);
		// A null database array means every registered database; a null profile makes the enum
		// switch throw NullPointerException.
		switch (a_SyncProfile) {
			case BACKUP: if(a_Databases!=null){
				synchronize(a_Databases, SyncProfile.BACKUP, a_SyncType);
			}else{
				syncAllDatabases(SyncProfile.BACKUP, a_SyncType);
			}
				break;

			case RESTORE: if(a_Databases!=null){
				synchronize(a_Databases, SyncProfile.RESTORE, a_SyncType);
			}else{
				syncAllDatabases(SyncProfile.RESTORE, a_SyncType);
			}
				break;

			case SYNC: if(a_Databases!=null){
				synchronize(a_Databases, SyncProfile.SYNC, a_SyncType);
			}else{
				syncAllDatabases(SyncProfile.SYNC, a_SyncType);
			}
				break;
		}
	}

	@SneakyThrows
	private void syncAllDatabases(SyncProfile a_SyncProfile, SyncType a_SyncType) {

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"syncAllDatabases ");

		// With nothing registered, the sync cannot start and SYNC_CANNOT_START is thrown
		// unchecked.
		if (_databaseSyncConfiguration == null || _databaseSyncConfiguration.isEmpty()) {
			Log.e(CoreConfig.TAG_APP, TAG + " syncAllDatabases - The sync cannot start. No database can be synchronized.");
			throw new SyncException(SyncException.SYNC_CANNOT_START);
		}

		// Copies the registered keys into an array; HashMap iteration order is unspecified, so the
		// database order sent to the service is too.
		Set<SyncDatabase> databases = _databaseSyncConfiguration.keySet();

 		Iterator<SyncDatabase> iterator = databases.iterator();

 		SyncDatabase syncDatabases[] = new SyncDatabase[databases.size()];
 		int i = 0;
 		while (iterator.hasNext()) {
			SyncDatabase syncDatabase = iterator.next();

			syncDatabases[i] = syncDatabase;
			i++;
		}
 		synchronize(syncDatabases,a_SyncProfile,a_SyncType);
	}


	@SneakyThrows
	private void synchronize(SyncDatabase[] a_Databases, SyncProfile a_SyncProfile, SyncType a_SyncType) {

		// Only warns: the sync command is still built and sent when no login was requested.
		if (!_bLoggedIn) {
			Log.w(CoreConfig.TAG_APP,TAG + "synchronize The user login/password has not been set");
		}

		boolean bConfirmRoaming = false;
		boolean bStopIfNoChange = false;
		boolean enqueueSync = false;


		// The three flags default to false and are taken from the cached parameters only when
		// present; each value must be a Boolean.
		if (_syncParameters !=  null && !_syncParameters.isEmpty()) {
			if (_syncParameters.get(SyncConfigKey.SYNC_WHILE_ROAMING) != null) {
				bConfirmRoaming = (Boolean) _syncParameters.get(SyncConfigKey.SYNC_WHILE_ROAMING);
			}
			if (_syncParameters.get(SyncConfigKey.STOP_IF_NO_CHANGE) != null) {
				bStopIfNoChange = (Boolean) _syncParameters.get(SyncConfigKey.STOP_IF_NO_CHANGE);
			}
			if (_syncParameters.get(SyncConfigKey.ENQUEUE_SYNC) != null) {
				enqueueSync = (Boolean) _syncParameters.get(SyncConfigKey.ENQUEUE_SYNC);
			}
		}

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"synchronize - SyncProfile =" + a_SyncProfile+" Confirm Roaming="+bConfirmRoaming+" Confirm Enqueue="+enqueueSync);

		int[] idDatabases = null;
		int[] idOfSyncModes = null;
		int nbDatabases = 0;

		ArrayList<SyncDatabase> arrayListDatabases = null;

		// Keeps only registered databases, in the caller's order and including duplicates; for
		// example [A, B, A] with only A registered gives [A, A] and nbDatabases 2, while B is
		// logged and dropped.
		for (SyncDatabase a_Database : a_Databases) {

			if (_databaseSyncConfiguration.containsKey(a_Database)) {
				nbDatabases++;
				if (arrayListDatabases == null) {
					arrayListDatabases = new ArrayList<SyncDatabase>(_databaseSyncConfiguration.size());
				}
				arrayListDatabases.add(a_Database);
			} else {
				Log.e(CoreConfig.TAG_APP,TAG + "The following database cannot be synchronized. It was not previously registered : " + a_Database);
			}
		}
		
		if(nbDatabases > 0){
			idDatabases = new int[nbDatabases];
		}

		// idDatabases stays null when no requested database is registered, which ends the call
		// with SYNC_CANNOT_START.
		if (idDatabases == null) {
			Log.e(CoreConfig.TAG_APP,TAG + "synchronize - The sync cannot start. No database can be synchronized." );
			throw new SyncException(SyncException.SYNC_CANNOT_START);
		}

		// Builds parallel arrays indexed like arrayListDatabases; a database with no mode for the
		// requested profile keeps 0, for example one with only a BACKUP mode synced under SYNC.
		idOfSyncModes = new int[idDatabases.length];
		for (int i=0;i<idDatabases.length;i++) {
			int idOfDatabase = SyncTools.getDbId(arrayListDatabases.get(i));

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"synchronize - database ID =" + idOfDatabase);

			Map<SyncProfile, SyncMode> tmpSyncMode = _databaseSyncProfile.get(arrayListDatabases.get(i));

			if (tmpSyncMode == null || tmpSyncMode.isEmpty()) {
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"synchronize - syncProfiles not defined");
			} else {
				if (a_SyncProfile == SyncProfile.BACKUP && tmpSyncMode.get(SyncProfile.BACKUP) != null) {
					idOfSyncModes[i] = SyncTools.getSyncMode(tmpSyncMode.get(SyncProfile.BACKUP));
				}

				else if (a_SyncProfile == SyncProfile.RESTORE && tmpSyncMode.get(SyncProfile.RESTORE) != null) {
					idOfSyncModes[i] = SyncTools.getSyncMode(tmpSyncMode.get(SyncProfile.RESTORE));
				}

				else if (a_SyncProfile == SyncProfile.SYNC && tmpSyncMode.get(SyncProfile.SYNC) !=  null) {
					idOfSyncModes[i] = SyncTools.getSyncMode(tmpSyncMode.get(SyncProfile.SYNC));
				}
			}
			idDatabases[i] = idOfDatabase;
		}
		
		

		SyncCommand syncCmd = SyncCoreServices.createStartSyncCommand();
		
		TSyncParam syncParams = new TSyncParam(_context);

		syncParams.setSyncCmd(1);
		syncParams.setDbIds(idDatabases);
		
		// Modes are attached only if at least one is non-zero; with m non-zero, [0, 0] sends no
		// modes, [0, m] sends them, and [m, 0] throws INVALID_PARAMETER.
		if(isSyncModeValid(idOfSyncModes)) syncParams.setSyncModes(idOfSyncModes);

		// The profile is also sent as a lower-case main type string, one per profile.
		switch (a_SyncProfile) {
		case BACKUP:
			syncParams.setSyncMainType("backup");
			break;
		case RESTORE:
			syncParams.setSyncMainType("restore");
			break;
		case SYNC:
			syncParams.setSyncMainType("sync");
			break;
		default:
			break;
		}
		

		syncParams.setSyncType(SyncTools.getSyncType(a_SyncType));
		syncParams.setRoaming(bConfirmRoaming);		
		syncParams.setStopIfNoChange(bStopIfNoChange);
		syncParams.setEnqueue(enqueueSync);
		
		// Every type except manual is marked external; a client-alert sync additionally asks for a
		// restart when it ends.
		syncParams.setExternal(true);
		
		if(a_SyncType == SyncType.SYNC_TYPE_MODE_MANUAL){
			syncParams.setExternal(false);
		}
		
		if(a_SyncType == SyncType.SYNC_TYPE_MODE_CLIENT_ALERT){
			syncParams.setRestartSyncAtEnd(true);
		}

		// All parameters travel to the service as the SYNC_PARAM extra of the command intent,
		// which must match the key the service reads.
		syncCmd.getSyncIntent().putExtra("SYNC_PARAM", syncParams);

		// Debug builds log each database with its mode and the three flags.
		if (CoreConfig.DEBUG) {
			String databases = "synchronize Databases=";
			for (int i=0;i<idDatabases.length;i++) {
				databases = databases.concat(", "+arrayListDatabases.get(i)+" syncModes="+idOfSyncModes[i]);
			}
			Log.d(CoreConfig.TAG_APP, TAG+databases+" synchronize - Roaming= "+bConfirmRoaming+" Stop if not Change= "+bStopIfNoChange+" Enqueue= "+enqueueSync);
		}
		
		
		SyncCoreServices.startSync(_context, syncCmd);
	}

	@Override
	public boolean isSyncing() {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"isSyncing "+_isSyncing);
		// Reflects the last event or verb received, so it can lag behind a startSync or stopSync
		// call.
		return _isSyncing;
	}

	@Override
	public void stopSync(boolean a_ForceCloseConnection) {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"stopSync a_ForceCloseConnection "+a_ForceCloseConnection);
		// Forwards the stop request; _isSyncing changes only when the service reports the end.
		SyncCoreServices.stopSync(_context,a_ForceCloseConnection);
	}

	@Override
	public boolean resumeLastSync() {

		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resumeLastSync");

		boolean bLastResumableSyncExists = false;
		// Reads the history from the providers and resumes only when its last sync is marked
		// suspended; the return value tells whether a resume was requested.
		SyncHistoryList syncHistoryList = getHistory();

		if (syncHistoryList != null) {
			bLastResumableSyncExists = syncHistoryList.isLastSyncSuspended();
		}


		if (bLastResumableSyncExists) {
			SyncCoreServices.resumeLastSync(_context);
		} else if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resumeLastSync no sync suspended");

		return bLastResumableSyncExists;
	}

	@Override
	public SyncHistoryList getHistory() {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"getHistory");
		// Builds a new loader on each call, so history is read afresh from the providers every
		// time and nothing is cached.
		SyncHistoryTools syncHistoryTools = new SyncHistoryTools();
		syncHistoryTools.load(_context, _contactAccountParserConfig);
		SyncHistoryList syncHistoryList = syncHistoryTools.getList();
		return syncHistoryList;
	}



	@Override
	public void resetHistory() {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resetHistory ");
		// Deletes every row of the history, database history and last operation tables, since no
		// selection is given.
		_context.getContentResolver().delete(Sync.History.CONTENT_URI, null, null);
		_context.getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, null, null);
		_context.getContentResolver().delete(Sync.SyncLastOperation.CONTENT_URI, null, null);
	}


	@Override
	public void enableLogs(boolean a_Value) {
		// Toggles logging through DefaultApiLauncher; the debug log line follows the change.
		DefaultApiLauncher.enableLogs(_context, a_Value);
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"enableLogs ");
	}
//***************************************************************
//***************** SYNC OBSERVER - SYNC CALLBACK ***************
//***************************************************************

	@Override
	public void registerSyncObserver(SyncObserver a_Observer) throws SyncException {
		// Null observers are rejected; the list exists only after init.
		if (a_Observer == null) {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"registerSyncObserver: "+a_Observer.getClass().getName());
		_syncObservers.add(a_Observer);
	}

	@Override
	public void registerServiceObserver(ServiceObserver a_ServiceObserver) throws SyncException {
		if (a_ServiceObserver == null) {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"registerServiceObserver: "+a_ServiceObserver.getClass().getName());
		// Service observers live in a list separate from sync observers and are not cleared by
		// close.
		_serviceObserverList.registerServiceObserver(a_ServiceObserver);
	}

	@Override
	public void unregisterSyncObserver(SyncObserver a_Observer) throws SyncException {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"unregisterSyncObserver");

		// An empty list throws NO_REGISTERED_OBSERVER, while an observer that was never added to a
		// non-empty list is handed to remove without an error.
		if (a_Observer == null) {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		} else if (_syncObservers.isEmpty()) {
			throw new SyncException(SyncException.NO_REGISTERED_OBSERVER);
		} else {
			_syncObservers.remove(a_Observer);
		}
	}

	@Override
	public void unregisterServiceObserver(ServiceObserver a_ServiceObserver) throws SyncException {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"unregisterServiceObserver");

		// A null observer is rejected before reaching the observer list.
		if(a_ServiceObserver == null){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		_serviceObserverList.unregisterServiceObserver(a_ServiceObserver);
	}



//***************************************************************
//********** SERVICE OBSERVER - LOGIN IN AND OUT CALLBACK *******
//***************************************************************
	@Override
	public void onServiceStarted() {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"onServiceStarted");

		// Service observers are not notified yet: the launcher first asks the service for its
		// stored settings, and the reply runs onServiceStartedAndInitialized.
		MyResultReceiver receiverWithResult = new MyResultReceiver(_handler);
		SyncCoreServices.getSyncParameters(_context, receiverWithResult);
	}


	private void onServiceStartedAndInitialized() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onServiceStartedAndInitialized");
		// Runs after every result MyResultReceiver handles once initialization is done, so service
		// observers may be notified more than once per start; the receiver itself is registered
		// only once thanks to the flag.
		_serviceObserverList.notifyServiceStartedObservers();

		if (!_isUpdateSyncParametersReceiverRegistered) {

			_updateSyncParametersReceiver = new UpdateSyncParametersReceiver();
			// One filter listens for all three update actions, each expanded for this context by
			// DeviceServiceApi.
			IntentFilter filter = new IntentFilter(DeviceServiceApi.getAction(_context, UPDATE_SYNC_PARAMETERS));
			filter.addAction(DeviceServiceApi.getAction(_context, UPDATE_SYNC_ACCOUNT_PARAMETERS));
			filter.addAction(DeviceServiceApi.getAction(_context, UPDATE_SYNC_DATABASE_CONFIGURATION_PARAMETERS));
			// From Android 13 dynamic receivers must state their export mode, and
			// RECEIVER_NOT_EXPORTED limits senders to this app; older versions instead require
			// senders to hold a package-scoped permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				_context.registerReceiver(_updateSyncParametersReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				_context.registerReceiver(_updateSyncParametersReceiver, filter,
						_context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
			_isUpdateSyncParametersReceiverRegistered = true;
		}
	}


//***************************************************************
//********** SYNCRECEIVER - ON EVENT RECEIVE CALLBACK ***********
//***************************************************************

	private void onSyncEventReceived(TSyncEvent syncEvent) {

		// A null event, such as an intent without the sync_event extra, is ignored and notifies
		// nobody.
		if (syncEvent != null) {

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"onSyncEventReceived syncState:"+syncEvent._syncState);

			// Each event gets a fresh info map, so observers never see values left over from an
			// earlier event.
			Map<SyncStateKey, Object> syncInfo = new HashMap<SyncStateKey, Object>();

			// The raw state number chooses which fields are copied; states without a case still
			// reach the SyncState lookup below with an empty map.
			switch (syncEvent._syncState) {

			case 0:
			// These three states only mark the sync as running and report its type.
			case 1:
			case 2:
				_isSyncing = true;
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
				break;

			// end of sync
			case 7:
			case 8:
			case 17:
				
				_isSyncing = false;

				// The code treats -1 as no error; otherwise ERROR_CODE and the HTTP code from
				// _param4 are added, the HTTP code being logged only when it is not -1.
				if (syncEvent._errorCode != -1) {
					
					SyncRetCode errorCode = SyncTools.getSyncRetCode(syncEvent._errorCode);
					syncInfo.put(SyncStateKey.ERROR_CODE, errorCode);
					syncInfo.put(SyncStateKey.ERROR_CODE_HTTP, syncEvent._param4);

					
					if (syncEvent._param4 != -1) {
						if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event END_SYNC ERROR_CODE: "+errorCode+" ,ERROR_CODE_HTTP:"+syncEvent._param4+getLogDbId(syncEvent._dbId));
					} else {
						if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event END_SYNC ERROR_CODE: "+errorCode+getLogDbId(syncEvent._dbId));
					}

				} else {
					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event END_SYNC "+getLogDbId(syncEvent._dbId));
				}

				// End events carry the item fields whether or not an error occurred: _param3 is
				// the position, _param1 the current size and _param2 the size.
				syncInfo.put(SyncStateKey.ITEM_DISPLAY_NAME, syncEvent._itemName);
				syncInfo.put(SyncStateKey.ITEM_POSITION, syncEvent._param3);
				syncInfo.put(SyncStateKey.ITEM_CURRENT_SIZE, syncEvent._param1);
				syncInfo.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
				break;

			// start of sync
			case 16:
				_isSyncing = true;

				// Unlike the end case, a start event with an error adds only ERROR_CODE, with no
				// HTTP code.
				if (syncEvent._errorCode != -1) {

					SyncRetCode errorCode = SyncTools.getSyncRetCode(syncEvent._errorCode);
					syncInfo.put(SyncStateKey.ERROR_CODE, errorCode);

					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event START_SYNC _errorCode: "+errorCode);
				} else {
					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event START_SYNC ");
				}
				
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));

				break;

			// sending items
			case 4:

				_isSyncing = true;

				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event SENDING_ITEMS ITEM_DISPLAY_NAME: "+syncEvent._itemName
						+" ,ITEM_POSITION: "+syncEvent._param3 
						+" ,ITEM_CURRENT_SIZE: "+syncEvent._param1 
						+" ,ITEM_SIZE: "+syncEvent._param2+getLogDbId(syncEvent._dbId));

				// Item events name the database and add ITEMS_COUNT from _param4 alongside the
				// same item fields used for end events.
				syncInfo.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
				syncInfo.put(SyncStateKey.ITEM_DISPLAY_NAME, syncEvent._itemName);
				syncInfo.put(SyncStateKey.ITEM_POSITION, syncEvent._param3);				
				syncInfo.put(SyncStateKey.ITEM_CURRENT_SIZE, syncEvent._param1);
				syncInfo.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
				syncInfo.put(SyncStateKey.ITEMS_COUNT, syncEvent._param4);
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
				break;

			// receiving items
			case 5:

				_isSyncing = true;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event SENDING_ITEMS RECEIVING_ITEMS: "+syncEvent._itemName
						+" ,ITEM_POSITION: "+syncEvent._param3 
						+" ,ITEM_CURRENT_SIZE: "+syncEvent._param1 
						+" ,ITEM_SIZE: "+syncEvent._param2+getLogDbId(syncEvent._dbId));

				syncInfo.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
				syncInfo.put(SyncStateKey.ITEM_DISPLAY_NAME, syncEvent._itemName);
				syncInfo.put(SyncStateKey.ITEM_POSITION, syncEvent._param3);				
				syncInfo.put(SyncStateKey.ITEM_CURRENT_SIZE, syncEvent._param1);
				syncInfo.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
				syncInfo.put(SyncStateKey.ITEMS_COUNT, syncEvent._param4);
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
				break;



			// sending number of changes
			case 12:

				_isSyncing = true;
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event SENDING_NUMBER_OF_CHANGES ITEMS_COUNT: "+syncEvent._param1+getLogDbId(syncEvent._dbId));
				// In change-count events _param1 is the item count and _param2 the size, unlike
				// item events where _param1 is the current size.
				syncInfo.put(SyncStateKey.ITEMS_COUNT, syncEvent._param1);
				syncInfo.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
				syncInfo.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
				break;

			// receiving number of changes
			case 13:
				_isSyncing = true;
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event RECEIVING_NUMBER_OF_CHANGES ITEMS_COUNT: "+syncEvent._param1+getLogDbId(syncEvent._dbId));

				syncInfo.put(SyncStateKey.ITEMS_COUNT, syncEvent._param1);
				syncInfo.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
				syncInfo.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
				break;

			// suspending
			case 6:
				// Suspension keeps _isSyncing true and sends observers an empty info map.
				_isSyncing = true;
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG+"Sync Event SUSPENDING "+getLogDbId(syncEvent._dbId));
				}
				break;

			// pending count
			case 26:

				// The pending-count case leaves _isSyncing unchanged and reports _param1 as
				// PENDING_COUNT for the database.
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event GET_PENDING_COUNT RECEIVING_ITEMS: ITEM_SIZE:"+syncEvent._param1 +getLogDbId(syncEvent._dbId));
				syncInfo.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
				syncInfo.put(SyncStateKey.PENDING_COUNT, syncEvent._param1);
				break;
				
			// total number of items
			case 24:
				_isSyncing = true;
				
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event< TOTAL_NUMBER_OF_ITEMS RECEIVING_ITEMS: ITEM_SIZE:"+syncEvent._param2
						+getLogDbId(syncEvent._dbId));

				syncInfo.put(SyncStateKey.SYNC_DATABASE, SyncTools.getDatabase(syncEvent._dbId));
				// Here the total comes from _param2 and is reported as ITEM_SIZE.
				syncInfo.put(SyncStateKey.ITEM_SIZE, syncEvent._param2);
				syncInfo.put(SyncStateKey.SYNC_TYPE, SyncTools.getSyncType(syncEvent._syncType));
				break;
			}

			// Only states that SyncTools maps to a SyncState reach observers; an unmapped state is
			// dropped, although the flag may already have changed above.
			SyncState state = SyncTools.getSyncState(syncEvent._syncState);

			if (state != null) {
				notifyObserver(state, syncInfo);
			}
		}
	}

//***************************************************************
//********** SYNCLAUNCHEROBSERVERLIST - NOTIFY METHOD ***********
//***************************************************************

	private void notifyObserver(SyncState a_Event, Map<SyncStateKey, Object> a_SyncInfo) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"notifyObserver ");
		// Single path to the sync observers, used both for translated events and for the verbs
		// handled in onReceiveEvent.
		_syncObservers.notifyObservers(a_Event, a_SyncInfo);
	}

//***************************************************************
//******************************* LOG ***************************
//***************************************************************
	private String getLogDbId(int a_dbId) {
		// Returns a log suffix naming the database, or nothing when the id matches no known
		// database.
		SyncDatabase database = SyncTools.getDatabase(a_dbId);

		if (database != null) {
			return " dbId: "+database;
		} else {
			return "";
		}
	}

//***************************************************************
//********************* SYNCRECEIVER - ON RECEIVE  **************
//***************************************************************

	@Override
	public void onReceiveEvent(Intent intent) {
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"SyncReceiver - onReceiveEvent intent "+intent.getAction());
		// A non-empty sync_verb marks a service lifecycle message; without one the intent is read
		// as a TSyncEvent. Verbs are compared ignoring case, and unknown verbs are ignored.
		String verb = intent.getStringExtra("sync_verb");
		if (!TextUtils.isEmpty(verb)) {
			if (verb.equalsIgnoreCase("service.sync.SyncManager.synccannotstart")) {
				
				// A sync that cannot start is reported to observers as START_SYNC with ERROR_CODE;
				// a missing syncretcode extra is converted from -1.
				_isSyncing = false;
				
				Map<SyncStateKey, Object> syncInfo = new HashMap<SyncStateKey, Object>();

				SyncRetCode retCode = SyncTools.getSyncRetCode(intent.getIntExtra("syncretcode", -1));
				syncInfo.put(SyncStateKey.ERROR_CODE, retCode);
				
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync onReceiveEvent SYNC_CANNOT_START syncRetCode: "+retCode);
				
				notifyObserver(SyncState.START_SYNC, syncInfo);

			}else if (verb.equalsIgnoreCase("service.sync.SyncManager.syncstarted")){
				// The started verb only raises the flag; the start itself reaches observers
				// through the sync event.
				_isSyncing = true;
				
			}else if (verb.equalsIgnoreCase("service.sync.SyncManager.syncenqueued")){
				
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event SYNC_ENQUEUED");
				
				Map<SyncStateKey, Object> syncInfo = new HashMap<SyncStateKey, Object>();

				// An enqueued sync is reported as START_SYNC with the ENQUEUED code, and
				// _isSyncing is left unchanged.
				syncInfo.put(SyncStateKey.ERROR_CODE, SyncRetCode.ENQUEUED);

				notifyObserver(SyncState.START_SYNC, syncInfo);
				
			} else if (verb.equalsIgnoreCase("service.sync.SyncManager.synccleanservice")) {
				
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"Sync Event VERB_SYNC_CLEAN_SERVICE");
				
				// The clean-service verb empties cached accounts, parameters, database
				// configuration, profiles, cookies and headers in place; scheduling, declared
				// databases and the login flag are kept.
				if (_listSyncAccount != null) {
					_listSyncAccount.clear();
				}
				
				if (_syncParameters != null) {
					_syncParameters.clear();
				}
				
				if (_databaseSyncConfiguration != null) {
					_databaseSyncConfiguration.clear();
				}
				
				if (_databaseSyncProfile != null) {
					_databaseSyncProfile.clear();
				}
				
				if (_httpCookies != null) {
					_httpCookies.clear();
				}
				
				if (_httpHeaders != null) {
					_httpHeaders.clear();
				}
			}
		} else {
			// getParcelableExtra returns null when the extra is absent, and onSyncEventReceived
			// ignores that case.
			TSyncEvent syncEvent = intent.getParcelableExtra("sync_event");
			onSyncEventReceived(syncEvent);

		}
	}



	/**
	 * Scans modes in order and returns true once a non-zero mode appears; leading zeros are
	 * allowed, so [0, m, m] is true, [0, 0] is false and a null array is false.
	 */
	private boolean isSyncModeValid(int[] syncModes) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"isSyncModeValid");
		boolean isSyncModeSet = false;

		if(syncModes != null){
			for(int i : syncModes){
				
				if(0!=i){
					isSyncModeSet = true;
				} else if(isSyncModeSet){
					// an unset mode after a set one is rejected
					throw new SyncException(SyncException.INVALID_PARAMETER);
				}
			}
		}
		return isSyncModeSet;
	}
	
//***************************************************************
//******************* SCHEDULING - METHODS **********************
//***************************************************************

	@Override
	public void setScheduling(Map<SyncSchedulingKey, Object> schedulingParameters) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setScheduling");

		// Day of month must lie between 0 and 31 and day of week between 0 and 7, both inclusive;
		// only ClassCastException is caught, so a range failure such as 32 throws directly as
		// INVALID_PARAMETER.
		if (schedulingParameters != null && !schedulingParameters.isEmpty()) {

			if (schedulingParameters.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH) != null) {
				try {
					int day = (Integer) schedulingParameters.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH);

					if (day < 0 || day > 31) {
						throw new SyncException(SyncException.INVALID_PARAMETER);
					}

				} catch (ClassCastException e) {
					throw new SyncException(SyncException.INVALID_PARAMETER);
				}
			}


			if (schedulingParameters.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK) != null) {
				try {
					int day = (Integer) schedulingParameters.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK);

					if (day < 0 || day > 7) {
						throw new SyncException(SyncException.INVALID_PARAMETER);
					}

				} catch (ClassCastException e) {
					throw new SyncException(SyncException.INVALID_PARAMETER);
				}
			}

			// Replaces the whole configuration with a copy; nothing is sent to the service, and
			// the values apply when a database is next registered with ENABLE_SCHEDULING.
			_syncSchedulingConfiguration = new HashMap<SyncSchedulingKey, Object>(schedulingParameters);

		} else {
			// A null or empty map empties the configuration in place, after which
			// enableScheduleSync throws INVALID_SCHEDULE_PARAMETER.
			if (_syncSchedulingConfiguration != null) {
				_syncSchedulingConfiguration.clear();
			}
		}
	}


	@Override
	public Map<SyncSchedulingKey, Object> getScheduling() throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"getScheduling");
		// Null only before both setScheduling and the service reply; otherwise the live map is
		// returned, so edits change the cache.
		if (_syncSchedulingConfiguration == null) {
			throw new SyncException(SyncException.INVALID_SCHEDULE_PARAMETER);
		}

		return _syncSchedulingConfiguration;
	}


	@Override
	public void resetScheduling() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"resetScheduling");
		// Sends a disable request with -1 as database id; the cached scheduling configuration is
		// kept.
		SyncCoreServices.enableScheduleSync(_context, false, -1, 1, -1);
	}

//***************************************************************
//********************* BROADCAST RECEIVER  *********************
//***************************************************************
	
	private class UpdateSyncParametersReceiver extends BroadcastReceiver {
		/**
		 * Applies service-side updates to the launcher's caches: parameters are merged key by key,
		 * while the account list and the database configuration are replaced whole.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"UpdateSyncParametersReceiver - onReceive intent " + intent.getAction());

			// Any Throwable, such as a bad cast of an extra, is logged and swallowed so the
			// receiver never crashes the app; updates applied before the failure remain.
			try {

				// The action is compared with the same expansion used when the filter was built.
				if (intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, UPDATE_SYNC_PARAMETERS))) {

					Bundle parameters = intent.getBundleExtra("sync_params");

					if (parameters != null) {

						// Service values overwrite matching keys and other cached keys are kept;
						// for example cached {URL, ROAMING} plus {ROAMING} changes only ROAMING.
						if (_syncParameters == null) {
							_syncParameters = new HashMap<SyncConfigKey, Object>();

							if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "UpdateSyncParametersReceiver - _syncParameters = ");
						}

						HashMap<SyncConfigKey, Object> syncParamMap = null;
						syncParamMap = (HashMap<SyncConfigKey, Object>) parameters.getSerializable("sync_parameters_map");

						if ( syncParamMap != null) {
							Set<Map.Entry<SyncConfigKey, Object>> values = syncParamMap.entrySet();

							for(Map.Entry<SyncConfigKey, Object> i : values)
							{
								_syncParameters.put(i.getKey(), i.getValue());
							}
						}
					}

				} else if (intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, UPDATE_SYNC_ACCOUNT_PARAMETERS))) {

					Bundle parameters = intent.getBundleExtra("sync_params");

					if (parameters != null) {

						ArrayList<SyncAccount> syncAccountParams = null;
						syncAccountParams = (ArrayList<SyncAccount>) parameters.getSerializable("sync_account_parameters_map");
						if ( syncAccountParams != null) {
							// A non-null account list replaces the cached one; a missing list
							// leaves it as is.
							_listSyncAccount = syncAccountParams;
						}

					}

				} else if(intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, UPDATE_SYNC_DATABASE_CONFIGURATION_PARAMETERS))) {

					Bundle parameters = intent.getBundleExtra("sync_params");

					if (parameters != null) {

						HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> syncDatabaseConfigurationParams = null;
						syncDatabaseConfigurationParams = (HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>) parameters.getSerializable("sync_database_configuration_parameters_map");
						if ( syncDatabaseConfigurationParams != null) {

							// The broadcast map replaces the whole database configuration, so
							// locally registered databases missing from it are no longer
							// registered.
							_databaseSyncConfiguration = syncDatabaseConfigurationParams;
						}
					}
				}

			} catch ( Throwable e) {
				Log.e(CoreConfig.TAG_APP, TAG+"UpdateSyncParametersReceiver - onReceive Throwable ", e);
			}
		}
	}

	/**
	 * Receives service replies on _handler's thread; each result code updates different state, and
	 * once initialized every reply also runs onServiceStartedAndInitialized.
	 */
	@SuppressLint("ParcelCreator")
	public class MyResultReceiver extends ResultReceiver {
		public MyResultReceiver(Handler handler) {
			super(handler);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - a_ResultCode = " + resultCode);

			// The GET reply fills in service defaults for parameters, declared databases,
			// per-database options, scheduling and accounts.
			if (resultCode == SyncManager.RECEIVER_RESULT_CODE_GET_SYNC_PARAMS) {

				if (resultData != null) {

					HashMap<SyncConfigKey, Object> syncParamMapTmp = null;
					syncParamMapTmp = (HashMap<SyncConfigKey, Object>) resultData.getSerializable("sync_params");

					// With no cached parameters yet, the caller-set flag is cleared so the
					// defaults below are merged.
					if (_syncParameters == null) {
						_syncParameters = new HashMap<SyncConfigKey, Object>();

						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - _syncParameters = ");

						_syncParametersSet = false;
					}


					// Only keys the caller has not set are filled; for example a caller-set
					// SERVER_URL stays while a missing roaming value comes from the service. Most
					// keys are copied even when the service value is null, but the URLs need a
					// non-null value and the auto transfer mode needs the key to exist.
					if (_syncParametersSet == false) {

						if (!_syncParameters.containsKey(SyncConfigKey.SYNC_WHILE_ROAMING)) {
							_syncParameters.put(SyncConfigKey.SYNC_WHILE_ROAMING, syncParamMapTmp.get(SyncConfigKey.SYNC_WHILE_ROAMING));
						}

						if (!_syncParameters.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE)) {
							_syncParameters.put(SyncConfigKey.SYNC_TRANSFER_MODE, syncParamMapTmp.get(SyncConfigKey.SYNC_TRANSFER_MODE));
						}

						if (!_syncParameters.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO) && syncParamMapTmp.containsKey(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO)) {
							_syncParameters.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO, syncParamMapTmp.get(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO));
						}
						
						if (!_syncParameters.containsKey(SyncConfigKey.SYNC_STOP_LOW_BATTERY)) {
							_syncParameters.put(SyncConfigKey.SYNC_STOP_LOW_BATTERY, syncParamMapTmp.get(SyncConfigKey.SYNC_STOP_LOW_BATTERY));
						}
						
						if (!_syncParameters.containsKey(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP)) {
							_syncParameters.put(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP, syncParamMapTmp.get(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP));
						}

						if (!_syncParameters.containsKey(SyncConfigKey.SYNC_HISTORY_SIZE)) {
							_syncParameters.put(SyncConfigKey.SYNC_HISTORY_SIZE, syncParamMapTmp.get(SyncConfigKey.SYNC_HISTORY_SIZE));
						}

						if (!_syncParameters.containsKey(SyncConfigKey.ENABLE_AUTHENTICATION_MD5)) {
							_syncParameters.put(SyncConfigKey.ENABLE_AUTHENTICATION_MD5, syncParamMapTmp.get(SyncConfigKey.ENABLE_AUTHENTICATION_MD5));
						}

						if (!_syncParameters.containsKey(SyncConfigKey.SERVER_URL)) {
							if (syncParamMapTmp.get(SyncConfigKey.SERVER_URL) != null) {
								_syncParameters.put(SyncConfigKey.SERVER_URL, syncParamMapTmp.get(SyncConfigKey.SERVER_URL));
							}
						}

						if (!_syncParameters.containsKey(SyncConfigKey.SERVER_WIFI_URL)) {
							if (syncParamMapTmp.get(SyncConfigKey.SERVER_WIFI_URL) != null) {
								_syncParameters.put(SyncConfigKey.SERVER_WIFI_URL, syncParamMapTmp.get(SyncConfigKey.SERVER_WIFI_URL));
							}
						}

					} else {
						if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - _syncParameters ignored");
					}


					// The declared ids enable the declaration check in registerDatabase; when
					// missing, the previous list, possibly null, stays.
					int[] dbIds = resultData.getIntArray("declared_dbids");
					if (dbIds != null) {

						_declaredDatabases = new ArrayList<Integer>(dbIds.length);
						for (int dbId : dbIds) {
							_declaredDatabases.add(dbId);
						}

					} else {
						Log.e(CoreConfig.TAG_APP, TAG + "onReceiveResult - declared databases not initialized" );
					}

					
					HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> syncDatabaseConfigurationMapTmp = null;
					syncDatabaseConfigurationMapTmp = (HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>) resultData.getSerializable("sync_database_configuration_parameters_map");
					
					// Service databases not registered locally are added with three option keys
					// copied from the service entry, possibly as null values; databases already
					// registered keep their own map, and service entries with null or empty maps
					// are skipped.
					if (_databaseSyncConfiguration == null) {
						_databaseSyncConfiguration = new HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>();
					}

					Iterator<Map.Entry<SyncDatabase, Map<SyncDatabaseConfigKey, Object>>> i = syncDatabaseConfigurationMapTmp.entrySet().iterator();	
					
					if ( i != null  ){

						while(i.hasNext()){

							Map.Entry<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> entry = i.next();
							SyncDatabase key = entry.getKey();

							if (key != null) {

								if (!_databaseSyncConfiguration.containsKey(key)) {

									Map<SyncDatabaseConfigKey, Object> mapOfParams = _databaseSyncConfiguration.get(key);

									if (mapOfParams == null) {
										mapOfParams = new HashMap<SyncDatabaseConfigKey, Object>();
									}
									
							
									
									Map<SyncDatabaseConfigKey, Object> tmpParams = syncDatabaseConfigurationMapTmp.get(key);
									if (tmpParams != null && !tmpParams.isEmpty()) {

										if (!mapOfParams.containsKey(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC)) {
											mapOfParams.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, tmpParams.get(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC));

											_databaseSyncConfiguration.put(key, mapOfParams);
										}
										
										if (!mapOfParams.containsKey(SyncDatabaseConfigKey.ENABLE_SCHEDULING)) {
											mapOfParams.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, tmpParams.get(SyncDatabaseConfigKey.ENABLE_SCHEDULING));

											_databaseSyncConfiguration.put(key, mapOfParams);
										}
										
										if(!mapOfParams.containsKey(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE)){
											mapOfParams.put(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE, tmpParams.get(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE));
											_databaseSyncConfiguration.put(key, mapOfParams);
										}
									}
								}
							}
						}
					}
					
					HashMap<SyncSchedulingKey, Object> syncSchedulingConfigurationParams = null;
					syncSchedulingConfigurationParams = (HashMap<SyncSchedulingKey, Object>) resultData.getSerializable("param_scheduling");

					// Each of the six scheduling keys is filled from the service only when absent
					// locally, so values set through setScheduling win; filled values may be null.
					if (_syncSchedulingConfiguration == null) {
						_syncSchedulingConfiguration = new HashMap<SyncSchedulingKey, Object>();
					}

					if (!_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH)) {
						_syncSchedulingConfiguration.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH, 
								syncSchedulingConfigurationParams.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH));
					}

					if (!_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK)) {
						_syncSchedulingConfiguration.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK,
								syncSchedulingConfigurationParams.get(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK));
					}

					if (!_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY)) {

						_syncSchedulingConfiguration.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY,
								syncSchedulingConfigurationParams.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY));
					}

					if (!_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY)) {

						_syncSchedulingConfiguration.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY,
								syncSchedulingConfigurationParams.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY));
					}

					if (!_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY)) {

						_syncSchedulingConfiguration.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY,
								syncSchedulingConfigurationParams.get(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY));
					}

					if (!_syncSchedulingConfiguration.containsKey(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER)) {

						_syncSchedulingConfiguration.put(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER,
								syncSchedulingConfigurationParams.get(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER));
					}

					// The service's account list is adopted unless a caller-set list is still
					// waiting for acknowledgment.
					if (!_syncContactSyncAccountParametersSet) {

						ArrayList<SyncAccount> syncAccountParams = (ArrayList<SyncAccount>) resultData.getSerializable("sync_account_parameters_map");
						_listSyncAccount = syncAccountParams;

					} else {
						if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - _listSyncAccount ignored");
					}

					// Marks initialization complete; this and every later reply then runs
					// onServiceStartedAndInitialized.
					_isSyncParametersInitialized = true;

				} else {
					Log.e(CoreConfig.TAG_APP, TAG + "onReceiveResult - sync parameters not initialized" );
				}

			} else if (resultCode == SyncManager.RECEIVER_RESULT_CODE_SET_SYNC_ACCOUNT_PARAMS) {

				// The account acknowledgment clears the pending flag and adopts the list the
				// service sends back.
				_syncContactSyncAccountParametersSet = false;
				if (resultData != null) {
					Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - RECEIVER_RESULT_CODE_SYNC_ACCOUNT_PARAMS " );

					ArrayList<SyncAccount> syncAccountParams = (ArrayList<SyncAccount>) resultData.getSerializable("sync_account_parameters_map");
					_listSyncAccount = syncAccountParams;
				}

			} else if (resultCode == SyncManager.RECEIVER_RESULT_CODE_SET_SYNC_PARAMS) {

				// The parameter acknowledgment clears the pending flag and replaces the cache with
				// the service's map, which becomes null when the bundle lacks that entry.
				_syncParametersSet = false;
				if (resultData != null) {
					Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - RECEIVER_RESULT_CODE_SET_SYNC_PARAMS " );

					HashMap<SyncConfigKey, Object> syncParamMapSetbyUser = null;
					syncParamMapSetbyUser = (HashMap<SyncConfigKey, Object>) resultData.getSerializable("sync_parameters_map");
					_syncParameters = syncParamMapSetbyUser;
				}
			}

			// Skipped until the first GET reply with data, so service observers are not told about
			// a start before defaults are cached.
			if (_isSyncParametersInitialized) {
				BAbstractSyncLauncherImpl.this.onServiceStartedAndInitialized();
			}
		}
	}

	@Override
	public List<SyncAccount> getContactSyncAccounts() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"getContactSyncAccounts");
		// Returns the stored list itself, which is null before the service reply or a caller set.
		return _listSyncAccount;
	}

	@Override
	public void setContactSyncAccounts(ArrayList<SyncAccount> a_SyncAccount) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setContactSyncAccounts");

		// Null and empty lists are both rejected with INVALID_PARAMETER.
		if (a_SyncAccount == null) {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		} else if (a_SyncAccount.isEmpty()) {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		} else {
			
			// Keeps the caller's list object rather than a copy, and the flag stops a GET reply
			// from overwriting it until the service acknowledges.
			_listSyncAccount = a_SyncAccount;
			_syncContactSyncAccountParametersSet = true;
			
			MyResultReceiver receiverWithResult = new MyResultReceiver(_handler);
			SyncCoreServices.setContactSyncAccounts(_context,a_SyncAccount, receiverWithResult);
		}
	}

	@Override
	public void setDeviceInformation(DeviceInfo a_DeviceInfo) throws SyncException {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"setDeviceInformation");
		
		// Firmware, software, manufacturer, model and OEM must all be non-empty; they are checked
		// in that order and the first empty one throws.
		if(a_DeviceInfo == null){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if(TextUtils.isEmpty(a_DeviceInfo.getFirmware())){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if(TextUtils.isEmpty(a_DeviceInfo.getSoftware())){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if(TextUtils.isEmpty(a_DeviceInfo.getManufacturer())){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if(TextUtils.isEmpty(a_DeviceInfo.getModel())){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if(TextUtils.isEmpty(a_DeviceInfo.getOem())){
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		SyncCoreServices.setDeviceInfo(_context,a_DeviceInfo);
	}

	@Override
	public void getPendingCount(SyncDatabase[] dbs) throws SyncException {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"getPendingCount, dbs="+ Arrays.toString(dbs));
		
		// Uses the same checks as forceSlowSync: null is INVALID_PARAMETER, empty is
		// NOT_DECLARED_DATABASE, and ids are mapped in order without a registration check.
		if (dbs == null) {
			throw new SyncException(SyncException.INVALID_PARAMETER);
		}
		if (dbs.length == 0) {
			throw new SyncException(SyncException.NOT_DECLARED_DATABASE);
		} else {
			if (dbs != null && dbs.length > 0) {

				int[] idDatabases = new int[dbs.length];

				for (int i = 0; i < dbs.length; i++) {
					idDatabases[i] = SyncTools.getDbId(dbs[i]);
				}

				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG+"getPendingCount - SyncDatabase = " + Arrays.toString(dbs) + "- Databases = " + Arrays.toString(idDatabases));
				
				// Nothing is returned here; onSyncEventReceived's pending-count case is where
				// PENDING_COUNT values reach sync observers.
				SyncCoreServices.getPendingCount(_context, idDatabases);
			}
		}
	}





}
