package com.vallevel.service.sync;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncSchedulingKey;
import com.vallevel.api.sync.launcher.impl.SyncTools;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.http.BCookiesManager;
import com.vallevel.sync.client.http.BHttpConnection;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.tools.Utils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Sync service component. Incoming service commands are dispatched to the matching
 * sync, account, cookie, header or parameter action.
 */
public abstract class SyncManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener,
		BatteryExManager.BatteryEventListener, PhoneStateManager.IPhoneStateListener,
		DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener,
		AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent {

	protected static final boolean LOCAL_DEBUG;
	
	protected Context _context;

	
	/**
	 * Sync server URL 
	 */
	private String _serverUrl = null;

	/**
	 *  Transfer mode (wifi or 3G)	 */
	private SyncConfigTransferMode _syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
	private SyncConfigTransferMode _syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;

	/**
	 *  Sync while roaming	 */
	private boolean _syncWhileRoaming = false;

	/**
	 *  Journal size	 */
	private int _journalSize = TSyncServiceParam.DEFAULT_JOURNAL_SIZE;

	/**
	 *  Stop sync when low battery	 */
	private boolean _stopSyncLowBattery = false;

	/**
	 * Clean service information after a SIM swap 
	 */
	private boolean _cleanServiceAfterSimSwap = false;

	/**
	 *  Default service parameters	 */
	protected TSyncServiceParam _syncServiceParam;

	/**
	 *  Flag on the authentication mechanism	 */
	private boolean _enableAuthMd5 = false;

	/**
	 * Cookies manager 
	 */
	private BCookiesManager _cookiesManager;

	/**
	 * real remote sync manager (proxy to Launcher Sync Engine) 
	 */
	protected BASyncLauncher _remoteSyncManager;
	
	/**
	 * Manager for getting and setting the shared preferences.
	 */
	protected SyncSharedPreferencesController _sharedPreferencesManager = null;

	/**
	 * Managers queue and Asap sync task 
	 */
	private SyncQueueController _syncQueueController;

	/**
	 * Specific headers for a given sync 
	 */
	private Map<String, String> _specificHttpHeaders;
	
	/**
	 * Scheduled sync controller
	 */
	private SyncScheduleController _syncScheduleController = null;
	
	/**
	 * Tells if there is at least one external cookie
	 */
	private boolean _hasExternalCookies = false;
	
	/**
	 * Account controller
	 */
	private AccountController _accountController = null;
	
	/**
	 * Connector factory 
	 */
	protected IConnectorFactory _connectorFactory;
	
	private boolean _syncStarted;

	//	---------- Commands
	@Override
	public void onNewCommand(Intent newCommand) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand");
		String command = newCommand.getStringExtra("com.vallevel.service.command");
		if (command.equalsIgnoreCase("service.sync.SyncManager.startsync")) {
			TSyncParam syncParam = getSyncParam(newCommand);
			// Complete sync param databases with the synchronized ones (if not defined)
			completeSyncDatabases(syncParam);
			setSyncModes(syncParam);
			setTransferModePerConnector(syncParam);
			setSyncNotifsUI(syncParam);
			_syncQueueController.startSyncAsap(syncParam);
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.stopsync")) {
			if (_syncStarted)
				stopSync(newCommand.getBooleanExtra("closeconnection", true), 8197);
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.setaccountfilepath")) {
			_sharedPreferencesManager.saveAccountFilePath(newCommand.getStringExtra("accountfilepath"));
			_accountController = createAccountController();
			_connectorFactory.setAccountController(_accountController);
			checkAccount();
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand - COMMAND_SET_ACCOUNT_FILE_PATH " + newCommand.getStringExtra("accountfilepath"));
		} 
		else if (command.equalsIgnoreCase("service.sync.SyncManager.resumelastsync")) {
			resumeLastSync();
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.actionenableautosync")) {

			// If autosync is disabled for a media database, keep it enabled when
			// another media database still has autosync (shared media content observers)
			boolean autoSync = newCommand.getBooleanExtra("autosync", false);
			boolean syncable = newCommand.getBooleanExtra("syncable", false);
			int dbId = newCommand.getIntExtra("dbid", -1);
			boolean enableAutoSync = true;
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand - COMMAND_ENABLE_AUTO_SYNC - Database Id = " +  dbId + " AutoSync = " + autoSync + " Syncable = " + syncable);
			
			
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
			
			_sharedPreferencesManager.saveDbAutoSync(dbId, autoSync);
			setAutoSyncPref(dbId, autoSync);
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
			saveCalendarAccount(newCommand.getIntExtra("calendaraccountid", 0));
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.forceslowsync")) {
			myForceSlowSync(newCommand.getIntArrayExtra("dbids"));
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.get_pending_count")) {
			getPendingCount(newCommand.getIntArrayExtra("dbids"));
		} else if (command.equalsIgnoreCase("service.sync.SyncManager.resetsyncinfo")) {
			cleanService();
		}
		else if (command.equalsIgnoreCase("service.sync.SyncManager.synclogin")) {
			syncLogin(newCommand.getStringExtra("username"), newCommand.getStringExtra("password"));
		} 
		else if (command.equalsIgnoreCase("service.sync.SyncManager.synclogout")) {
			syncLogout(true);
			BHttpConnection.removeAllCookies(_context);
		} 
		else if (command.equalsIgnoreCase("service.sync.SyncManager.accountupdated")) {
			cleanMapping();
			cleanPersistentInfos();
		}
		else if (command.equals("service.sync.SyncManager.sethttpheaders"))
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_HEADERS");
			Bundle bundle = newCommand.getBundleExtra("headers");
			if (bundle != null && !bundle.isEmpty()) {
				Map<String, String> headers = (Map<String, String>) bundle.getSerializable("headers_map");
				if (!headers.isEmpty() && headers.entrySet() != null) {
					Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
					if (it != null) {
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
			_cookiesManager.deserializeCookies(_context);
			Map<String, Cookie> externalCookies;
			Map<String, Cookie> internalCookies = _cookiesManager.getCookies();
			externalCookies = internalCookies;
			Bundle bundle = newCommand.getBundleExtra("cookies");
			if (bundle != null) {
				Map<String, String>  cookies = (Map<String, String>) bundle.getSerializable("cookies_map");
				String serverUrl = _serverUrl;
				if (!cookies.isEmpty() && cookies.entrySet() != null && !TextUtils.isEmpty(serverUrl)) {
					Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();

					if (it != null) {
						if (externalCookies == null) externalCookies = new HashMap<String, Cookie>(bundle.size());
						while (it.hasNext()) {
						Map.Entry<String, String> pairs = it.next();
						
						Cookie cookie = new BasicClientCookie(pairs.getKey(), pairs.getValue());
						((BasicClientCookie) cookie).setComment("sdk_interface_specific_cookie");
						Uri url = Uri.parse(serverUrl);
						((BasicClientCookie) cookie).setDomain(url.getHost());
						((BasicClientCookie) cookie).setPath("/");
						externalCookies.put(pairs.getKey(), cookie);
						
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_HTTP_COOKIES : add cookie {" +pairs.getKey() + ", " + cookie.getDomain() + "}" );
						}
						_hasExternalCookies = true;
					}	
				} else removeStoredCookies();
			} else 	removeStoredCookies();
			_cookiesManager.setCookies(externalCookies);
			_cookiesManager.serializeCookies(_context);
			_sharedPreferencesManager.putBoolean("prefsynchassdkexternalcookies",_hasExternalCookies);
			_sharedPreferencesManager.commit();

		} 
		else if (command.equals("service.sync.SyncManager.setsyncdeviceinfoparameters"))
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS");
			Bundle bundle = newCommand.getBundleExtra("sync_params");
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
				if (syncConfig != null && !syncConfig.isEmpty()) 
				{
					boolean needToSave = false;
					String logSyncParams = "";
					
					if (syncConfig.get(SyncConfigKey.SYNC_TRANSFER_MODE) != null)
						{
						SyncConfigTransferMode transferModeManual = (SyncConfigTransferMode) syncConfig.get(SyncConfigKey.SYNC_TRANSFER_MODE) ; 
						
						if (CoreConfig.DEBUG) logSyncParams += "onNewCommand: transferMode =  " + transferModeManual;
						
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
					
					if (syncConfig.containsKey(SyncConfigKey.SERVER_URL)) {
						String serverUrl = (String) syncConfig.get(SyncConfigKey.SERVER_URL);
						if (TextUtils.isEmpty(serverUrl))
						{
							Log.i(CoreConfig.TAG_APP, "SyncManager - The server url has not been configured. It must not be empty.");
							return;
						} 
						else if (!Utils.isValidUrl(serverUrl)) 
						{
							Log.e(CoreConfig.TAG_APP, "SyncManager - The following url is invalid: " + serverUrl);		
							return;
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
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS");
			ResultReceiver resultReceiverParam = (ResultReceiver) newCommand.getParcelableExtra("result_receiver_param");
	
			//Fill the Map<SyncConfigKey, Object> with the parameters
			Map<SyncConfigKey, Object> configParam = new HashMap<SyncConfigKey, Object>();
			configParam.put(SyncConfigKey.SYNC_WHILE_ROAMING, _syncWhileRoaming);
			initPrefTransferModes();
			configParam.put(SyncConfigKey.SYNC_TRANSFER_MODE, _syncTransferModeManual);
			if (_syncTransferModeManual != _syncTransferModeAuto)
				configParam.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO, _syncTransferModeAuto);				
			
			configParam.put(SyncConfigKey.SYNC_STOP_LOW_BATTERY, _stopSyncLowBattery);
			configParam.put(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP, _cleanServiceAfterSimSwap);
			configParam.put(SyncConfigKey.ENABLE_AUTHENTICATION_MD5, _enableAuthMd5);
			configParam.put(SyncConfigKey.SYNC_HISTORY_SIZE, _journalSize);
			configParam.put(SyncConfigKey.SERVER_URL, _serverUrl);
			configParam.put(SyncConfigKey.SERVER_WIFI_URL, _serverUrl);
			
			
			
			
			//Fill the Bundle with the parameters
			Bundle bundle = new Bundle();
			bundle.putSerializable("sync_params", (Serializable)configParam);

			if (_accountController != null)
				bundle.putSerializable("sync_account_parameters_map", (ArrayList<?>)SyncTools.getSyncAccountsSynchronized(_accountController.getContactAccounts()));
			else Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS _accountController Not defined");

			int[] dbids = getDeclaredDbIds();
			bundle.putIntArray("declared_dbids", dbids);


			
			dbids = getDeclaredDbIds();
			if (dbids != null && dbids.length > 0) {
				Map<Object, Map<SyncDatabaseConfigKey, Object>> syncDatabaseConfigurations = new HashMap<Object, Map<SyncDatabaseConfigKey,Object>>(dbids.length);
				for (int dbid: dbids) {
					Map<SyncDatabaseConfigKey, Object> syncDatabaseConfig = new HashMap<SyncDatabaseConfigKey, Object>();
					syncDatabaseConfig.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, false);
					syncDatabaseConfig.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, false);
					syncDatabaseConfig.put(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE, SyncProfile.SYNC);

					syncDatabaseConfigurations.put(SyncTools.getDatabase(dbid), syncDatabaseConfig);
				}
				
				int syncAnyChangeMode = _sharedPreferencesManager.getInt("SyncAtAnyChange", 1);
				int syncMode = _sharedPreferencesManager.getInt("SyncSchedule", 1);
				
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand COMMAND_GET_SYNC_PARAMETERS - At any change mode = " + syncAnyChangeMode +  " - Schedule mode = " + syncMode);
				
				if (syncAnyChangeMode != 1 || syncMode != 1) 
				{
					dbids = _sharedPreferencesManager.getDbIdsForAutoSync(getDeclaredDbIds());
					
					if (dbids != null && dbids.length > 0) {
						for (int dbid: dbids) {
							Map<SyncDatabaseConfigKey, Object> syncDatabaseConfig = syncDatabaseConfigurations.get(SyncTools.getDatabase(dbid));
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
			
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK, _sharedPreferencesManager.getInt("autonewsyncdayofweek", SyncScheduleController.DEFAULT_AUTOSYNC_DAY_OF_WEEK));
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH, _sharedPreferencesManager.getInt("autonewsyncdayofmonth", SyncScheduleController.DEFAULT_AUTOSYNC_DAY_OF_MONTH));
			
			int syncMode = _sharedPreferencesManager.getInt("SyncSchedule", 1);

			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY, (syncMode == 2)? true : false);
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY, (syncMode == 3)? true : false);
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY, (syncMode == 4)? true : false);
			schedulingParam.put(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER, (syncMode == 1 && _syncScheduleController.isScheduleReminderEnabled())? true : false);
			
			bundle.putSerializable("param_scheduling", (Serializable)schedulingParam);
			
			if (resultReceiverParam != null) {
				resultReceiverParam.send(1, bundle);
			}
			
		}else  _syncScheduleController.onNewCommand(newCommand);
	}

	
}
