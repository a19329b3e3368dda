package com.vallevel.service.sync;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public abstract class SyncManager extends BAbstractServiceComponent  implements CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener, PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener, AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent {

	protected static final boolean LOCAL_DEBUG;

	private ArrayList<Integer> _autoSyncDatabaseList;
	protected IConnectorFactory _connectorFactory;
	protected TSyncServiceParam _syncServiceParam;
	protected SyncSharedPreferencesController _sharedPreferencesManager = null;
	private CredentialsManager.CredentialsShareObject _credentialsShareObject;

	private String _serverUrl = null;
	private boolean _refreshMediaReceived;
	private SyncConfigTransferMode _syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
	private SyncConfigTransferMode _syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
	private boolean _syncWhileRoaming = false;
	private int _journalSize = TSyncServiceParam.DEFAULT_JOURNAL_SIZE;
	private AccountController _accountController = null;
	protected void saveAccountSettings(String username, String password, String serverUrl, int dataRoaming) {
		if(LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, "SyncManager - saveAccountSettings");

		// With a credentials object present, only credentials and URL change, and the URL is
		// committed at once; the roaming flag is kept as it is.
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
			// Value 3 forces roaming sync on, -1 defers to the subclass default, and anything else
			// leaves it off.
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
			// Not committed here; the commit below persists the URL together with the roaming
			// flag.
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

		// Only in raw-contacts account mode does a contacts sync also need the sync-account
		// database 1; other modes leave the id list untouched.
		if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) {
			int[] dbIds = pTSyncParam.getDbIds();
			boolean foundSyncAccount = false;
			boolean foundContacts = false;
			for (int item: dbIds) {
				if (item == 1) {
					foundSyncAccount = true;
				} else if (item == getContactDBId()) {
					// The loop stops early only once both ids have been seen, which requires id 1
					// to appear before the contacts id.
					foundContacts = true;
					if (foundSyncAccount) {
						break;
					}
				}
			}
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - completeSyncDatabases: found contacts=" + foundContacts + ", syncaccount=" + foundSyncAccount);

			// Prepends database 1 only when contacts are requested without it, so calling this
			// twice never adds it a second time.
			if (foundContacts && !foundSyncAccount) {
				addSyncAccountDb(pTSyncParam);
			}
		}
	}

	private void addSyncAccountDb(TSyncParam pTSyncParam) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - addSyncAccountDb");

		// add DB ID
		int[] aDbIds = pTSyncParam.getDbIds();
		// Builds a copy one slot longer with database id 1 at the front, so the sync-account
		// database runs before the others. Example: ids [2, 5] become [1, 2, 5].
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
			String sKey = pTSyncParam.getSyncMainType() + "ProfileSyncMode";

			// Used when the connector for database 1 has no "<mainType>ProfileSyncMode" key;
			// parseInt throws NumberFormatException if the key holds a non-numeric value.
			int accountSyncMode = 202;
			Map<String, String> xmlParams = _connectorFactory.getXmlParameters(1);
			if (xmlParams != null && xmlParams.containsKey(sKey)) {
				accountSyncMode = Integer.parseInt(xmlParams.get(sKey));
			}

			// Keeps sync modes index-aligned with the database ids by putting the account's mode
			// first, matching the id prepended above. Example: modes [200, 201] become [202, 200,
			// 201] when no XML key overrides the default.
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
		// Reading the main type here throws NullPointerException if the parameter is null, before
		// the id check below runs.
		String sDebug = "SyncMainType " + pTSyncParam.getSyncMainType();
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes " + sDebug);

		int[] aDbIds = pTSyncParam.getDbIds();

		if(aDbIds == null){
			Log.e(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes: Database IDs null.");
			return;
		}

		// if already defined in TSyncParam
		int[] aSyncModes = pTSyncParam.getSyncModes();
		// A non-empty array is left as the caller set it, even if its length differs from the
		// number of database ids.
		if(aSyncModes != null && aSyncModes.length != 0) {
			if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncManager - TSyncParam setSyncModes SyncModes already defined ");
			return;
		}

		String sSyncMainType = pTSyncParam.getSyncMainType();
		if(TextUtils.isEmpty(sSyncMainType) == false) {
			// set sync mode from xml (parse key sMainType+"ProfileSyncMode") for each db id
			String sKey = sSyncMainType + "ProfileSyncMode";
			// An id whose connector lacks the key keeps mode 0 here; the error is only logged, and
			// the array is still stored for every id.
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
			// Unlike sync modes, a missing key falls back to true, so notifications stay on unless
			// the XML turns them off.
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
		if(pTSyncParam.getSyncType() == 2) {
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
				// Transfer modes are bit flags; AND-ing keeps only the networks allowed by both
				// the user preference and every connector. Example: preference 3 (bits 1|2) with a
				// connector value 2 gives 2. A connector value of 0 clears all bits.
				iTransferMode &= iTransferModeConfig;
			}
		}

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

		Integer lDBId = pDBId;

		// Keeps the list free of duplicates: a database id is added only if absent and removed
		// only if present. Removal uses the Integer object, so it is removed by value and not by
		// index.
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

		// Maps the stored bit value to a single transfer mode; any unlisted value, including
		// combined bits, becomes SYNC_TRANSFER_MODE_ALL.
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

	/**
	 * Reads the stored modes and writes them straight back, so preferences always hold a
	 * normalised value afterwards.
	 */
	private void initPrefTransferModes(){
		getPrefTransferModes();
		setPrefTransferModes();
	}

	/**
	 * Callers that save other values too pass false and commit once themselves.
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
	 * Database id 2 is treated as contacts in completeSyncDatabases; id 1 is the sync-account
	 * database.
	 */
	protected static int getContactDBId() {
		return 2;
	}

	@Override
	public Object onBind(Intent intent) {
		return null;
	}

	@Override
	public void onMediaStorageStateChanged(boolean mounted) {}

	@Override
	public void onPhoneStateChanged(int state) {}

	@Override
	public void onValidationChanged(boolean validated) {}

	/**
	 * Inner class so that its setters change and persist the enclosing manager's state directly.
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

		public void setSyncOverWifi(boolean overWifi) {
			// Turning Wi-Fi sync off pins both auto and manual modes to 3G before saving them;
			// turning it on reloads the stored values.
			if(overWifi) {
				initPrefTransferModes();
			} else {
				_syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
				_syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
				setPrefTransferModes();
			}
		}

		public void setSyncWhileRomaing(boolean syncWhileRoaming){
			_syncWhileRoaming = syncWhileRoaming;
			// save values
			_sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
			_sharedPreferencesManager.commit();
		}

		public void forceNextSyncToSlowSync(boolean delete) {
			myForceSlowSync(delete);
		}

		public void forceSlowSync(int[] pSlowSyncDatabaseIds) {
			myForceSlowSync(pSlowSyncDatabaseIds);
		}

		public void setSyncServerUrl(String serverUrl) {
			setSyncServerUrlEx(serverUrl, true);
		}

		public String getSyncServerUrl() {
			return _serverUrl;
		}

		public boolean isNativeSyncAdapterMode() {
			return _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE;
		}

		public void setMediaHasBeenRefreshed() {
			_refreshMediaReceived = true;
		}
	}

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
	}
}
