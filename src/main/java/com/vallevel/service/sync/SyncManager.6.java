package com.vallevel.service.sync;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.tools.Utils;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.network.Network3GTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class SyncManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener,
		PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener,
		AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent
{
	
	protected static final boolean		LOCAL_DEBUG;
	
							
	protected TSyncServiceParam 			_syncServiceParam;
	protected Context 						_context;
	protected IConnectorFactory 			_connectorFactory;
	protected BASyncLauncher 				_remoteSyncManager;					// Core Sync
	protected PhoneStateManager.PhoneStateShareObject 		_phoneStateShareObject;
	private CredentialsManager.CredentialsShareObject 		_credentialsShareObject;
	private BatteryExManager.BatteryExShareObject 			_batteryShareObject;
	private boolean 						_syncStarted;
	private boolean 						_syncStopping;
	private boolean 						_syncSuspendedBattery;
	private String 							_serverUrl = null;
	private SyncConfigTransferMode 			_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
	private SyncConfigTransferMode 			_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
	private boolean 						_syncWhileRoaming = false;
	private boolean 						_stopSyncLowBattery = false;
	private boolean 						_switchingApn = false;
	protected SyncSharedPreferencesController 	_sharedPreferencesManager = null;
	private AccountController 				_accountController = null;
	private String 							_authToken = null;
	private Map<String, String> 			_httpHeaders;
	private Map<String, String> 			_specificHttpHeaders;
	private boolean 						_forceNextSyncToSlowSync = false;
	private Thread							_threadPendingCount = null;
	private boolean							_bThreadPendingCountStop = false;
	private Network3GTools 					_network3GTools;
	private TSyncParam 						_syncParam;
	
	/**
	 * Check if needed to force the next sync in slow sync.
	 * @return true if force slow sync is set for the next sync
	 */
	private boolean checkForForceSlowSync() {
		boolean b = false;
		
		// The version code check runs only once per flag setting, because the flag is cleared even
		// when the version is unchanged. Storing the new code before returning means a later start
		// does not force a second slow sync.
		if (_syncServiceParam._bForceSlowSyncRequiredFromVersionCode) {
			String storedVersionCode = _sharedPreferencesManager.getString("VersionCode", "");
			String currentVersionCode = VersionTools.getVersionCode(_context);
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - checkForForceSlowSync - storedVersionCode " + storedVersionCode + " currentVersionCode " + currentVersionCode);
			if (!currentVersionCode.equalsIgnoreCase(storedVersionCode)) {
				Log.i(CoreConfig.TAG_APP,"SyncManager - startSync - the software client has been changed => force slow sync ");
				_sharedPreferencesManager.putString("VersionCode", currentVersionCode);
				_sharedPreferencesManager.commit();		
				b = true;
			}
			_syncServiceParam._bForceSlowSyncRequiredFromVersionCode = false;
		}

		// A pending request from _forceNextSyncToSlowSync forces a slow sync even when the version
		// check did not.
		if (b || _forceNextSyncToSlowSync)
		{
			myForceSlowSync(false);
			b = true;
		}
		
		return b;
		
	}

	
	
	/**
	 * The counting runs on a new thread and sends one event 26 per database id present in both
	 * dbIds and the declared list, in declared order. Setting _bThreadPendingCountStop ends the
	 * run between databases or after a count finishes. That count is then dropped rather than
	 * broadcast. A new call clears the flag and replaces _threadPendingCount without stopping a
	 * thread that is still running.
	 */
	private void getPendingCount(final int[] dbIds) {
		if (dbIds != null && dbIds.length > 0) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - getPendingCount - COMMAND_GET_PENDING_COUNT - receive databases = " + Arrays.toString(dbIds));
			
			_bThreadPendingCountStop = false;
			
			_threadPendingCount = new Thread(new Runnable() {
				@Override
				public void run() {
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
			if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {
				if (!_accountController.checkSyncAdapterAccount()) {
					enableAutoSync(false, false);
				}
			}
		}
	}
	
	/**
	 * Returns 0 when a sync may start, otherwise a reason code. The checks run in a fixed order,
	 * so only the first failing condition is reported: URL, SIM swap, battery, connectivity, then
	 * Wi-Fi or roaming.
	 */
	protected int canLaunchSync(boolean roamingAllowed, boolean forUserDirectory) {
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, "SyncManager - canLaunchSync");
		
				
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
				if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - Wifi is activated");
				return 8217;
			} else {
				// use mobile connection method
				if (_syncParam != null && _syncParam.getTransferMode() == 1) {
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
				if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, "SyncManager - canLaunchSync - NetWork is roaming");
				return 8216;
			}	
		}
				
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, "SyncManager - canLaunchSync = true");
		
		return 0;
	}
	
	
	// Reset Mapping
	protected void cleanMapping(int[] dbIds) {
		_remoteSyncManager.removeMapping(dbIds);
	}
	
	protected void cleanPersistentInfos() {
		_remoteSyncManager.cleanPersistentInfos();
	}
	
	protected void cleanMapping() {
		_remoteSyncManager.removeMapping(_connectorFactory.getDeclaredDbIds());
	}
	
	
	// ===========================================================
	// Login 
	// ===========================================================
	private void syncLogin(String idClient, String password) {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - syncLogin for user " + idClient);
		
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
			if (bClearCredentials) {
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - syncLogout: clear credentials.");
				_credentialsShareObject.clearCredentials();
			}
		}
	}
	
	
	protected boolean isSyncing() {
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
			
			// _syncSuspendedBattery is set before stopSync so the stop can be told apart from a
			// user stop. This happens only when a sync is running and the setting asks for it.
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
		
		// The map is rebuilt on every call, so headers from the previous session do not carry
		// over. Entries from the specific headers file are added last and replace any built in
		// header with the same key.
		if (_httpHeaders == null) {
			_httpHeaders = new HashMap<String, String>();
		} else {
			_httpHeaders.clear();
		}
			
		//
		// Sync mode
		//
		String syncType = "manual";

		switch (ts.getSyncType()) {
		case 1:
			syncType = "scheduled";
			break;
		case 2:
			syncType = "client alert";
			break;
		case 3:
			syncType = "server alert";
			break;
		}

		_httpHeaders.put("x-vox-syncmode", syncType);

		//
		// SyncDatabases
		//
		_httpHeaders.put("x-vox-db-names", getDatabasesAsString(ts.getDbIds()));
		
		String firstSyncDatabasesStr = getFirstSyncDatabasesAsString(ts.getDbIds());
		if (firstSyncDatabasesStr != null) {
			_httpHeaders.put("x-vox-first-sync", firstSyncDatabasesStr);			
		}	
		//
		// Authentication token if any
		//
		if (!TextUtils.isEmpty(_authToken)) {
			String authKey = "x-nwb-token";
			if (!TextUtils.isEmpty(_syncServiceParam._authenticationHeaderKey)) {
				authKey = _syncServiceParam._authenticationHeaderKey;
			}
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setHttpHeader key:" + authKey);
			
				_httpHeaders.put(authKey, _authToken);
		}
		
		addSpecificHttpHeaders();
	}
	
	
	protected String getDatabasesAsString(int[] dbs) {
		// Returns null for a null or empty list. For example, with ids {a, b} the result is
		// "nameA,nameB", with no trailing comma.
		if (dbs == null || dbs.length == 0) {
			return null;
		}
		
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
	
		// Only databases still at their first sync are listed, comma separated. Returns null when
		// none are, so the header is left out.
		if (dbIds == null || dbIds.length == 0) {
			return null;
		}
		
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
	

	
	
	protected void setSyncType(BASyncLauncher syncManager, int[] dbIds, int[] syncModes, String mainType) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setSyncType");
		
		if (TextUtils.isEmpty(mainType)) {
			setSyncTypeFromSyncModes(syncManager, dbIds, syncModes);
	
		}
		else {
			// the sync Type is sent by Server, so use it !
			// last type: 0 backup, 1 restore, 2 sync
			int lastType = mainType.equals("backup") ? 0 : mainType.equals("sync") ? 2 : 1;
			
			// A database in 204, 205, 209 or 210 overrides the server's type for the stored last
			// sync type and forces restore (1), while the server's type string is still stored
			// unchanged.
			for (int i = 0; i < dbIds.length; i++) {
				if (dbIds[i] == 204 || dbIds[i] == 205 || dbIds[i] == 209 || dbIds[i] == 210) {
					lastType = 1;
					break;
				}
			}
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setSyncType: SyncMainType = " + mainType);
			syncManager.getSyncInfos().setSyncType(mainType);
			syncManager.getSyncInfos().getLastSyncInfos().setLastSyncType(lastType);
		}
	
	}

	protected void setSyncTypeFromSyncModes(BASyncLauncher syncManager, int[] dbIds, int[] syncModes) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - setSyncTypeFromSyncModes");
		String syncType = "sync";// default sensible value
		int lastType = 2; // "Sync"
		// 204, 205, 209 and 210 give a restore, 202, 203, 207 and 208 a backup
		for (int i = 0; i < dbIds.length; i++) {
			if ((dbIds[i] == 204)
					|| (dbIds[i] == 205) 
					|| (dbIds[i] == 209)
					|| (dbIds[i] == 210) 
					) {
				syncType = "restore";
				lastType = 1;
			} else if ((dbIds[i] == 202)
					|| (dbIds[i] == 203)
					|| (dbIds[i] == 207)
					|| (dbIds[i] == 208)) {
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
		// Returns true only when the app setting allows roaming and the system data roaming
		// setting equals 1. If reading that setting fails, it counts as 0, meaning not allowed.
		// Below API 17 the setting is read from Settings.Secure, and from Settings.Global after
		// that.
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
		return new BConnectorFactory(params);
	}	
	/**
	 * @param tSyncParam sync parameters
	 * @return one connector parameter per database
	 */
	protected Object[] getConnectorParams(TSyncParam tSyncParam) {
		int[] databases = tSyncParam.getDbIds();
		int[] dbSyncMode = tSyncParam.getSyncModes();
		// A null database list gives an empty result. The sync mode array must be at least as long
		// as the database list, since it is read at the same index.
		int dbCount = databases != null ? databases.length : 0;
		Object[] result = new Object[dbCount];
		boolean isFirstSync;
		for (int x = 0; x < dbCount; x++) {
			// set firtsSync params
			isFirstSync = _remoteSyncManager.getSyncInfos().isDatabaseFirstSync(databases[x]);
			switch (databases[x])
			{
				case 2:
				{
					// In a non import mode, database 2 is switched to mode 203 in the caller's own
					// sync mode array, so the change is also visible through tSyncParam. The flag
					// set here is then passed to the connector parameter below.
					if (_syncServiceParam._deleteOnExport && !PARSERENUM.SyncMode.isImportMode(dbSyncMode[x])) {
						dbSyncMode[x] = 203;
						tSyncParam.setDeleteOnExport(true);
					}
				} break;
					
				case 2048 :	{	
							
				} break;
				// Every database except 2 and 2048 gets the first sync flag as its connector
				// parameter. Databases 2 and 2048 skip this and instead get the delete on export
				// flag at the end of the loop.
				default :
					// other databases get the first sync flag
					result[x] = _connectorFactory.newConnectorParameter(databases[x], _context,null, isFirstSync, _connectorFactory.getXmlParameters(databases[x]));
					continue;
			}
				
			result[x] = _connectorFactory.newConnectorParameter(databases[x], _context,null, tSyncParam.isDeleteOnExport(), _connectorFactory.getXmlParameters(databases[x]));
			
			
			
		}
		return result;
	}
	
	private String getDatabaseName(int dbId) {
		return BConnectorFactory.getVoxDefaultHTTPHeaderDBName(dbId);
	}
	
	protected String getDBName(int dbId) {
		return _connectorFactory.getDatabaseName(dbId);		
	}
	protected int getDBId(String dbName) {
		return _connectorFactory.getDatabaseId(dbName);		
	}
	
	protected boolean syncOverWifiEx() {
		// wifi is not used when a transfer mode is restricted to 3G or 4G
		return (_syncTransferModeAuto != SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G && _syncTransferModeAuto != SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G
		 && _syncTransferModeManual != SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G && _syncTransferModeManual != SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G);
	}
	
	protected void addSpecificHttpHeaders() {
		if (LOCAL_DEBUG) Log.i(CoreConfig.TAG_APP, "SyncManager - addSpecificHttpHeaders");
	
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
		// A missing file leaves the current specific headers unchanged. An IOException from
		// reading or closing goes to the caller.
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
	
}
