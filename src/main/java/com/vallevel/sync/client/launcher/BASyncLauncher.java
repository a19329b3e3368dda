/*
 * Connects the app to the sync engine. The full constructor builds an AppSyncConfig from its
 * arguments, loads the shared BSyncInfos from it, then asks the subclass to create the engine
 * launcher. startSync fills that BSyncInfos with credentials, the server URL and one entry per
 * database, then starts or resumes the launcher. The engine calls back through event, which maps
 * each state's TSyncInf fields onto the flat ISyncLauncherEvent signature. Subclasses supply the
 * launcher through the two abstract methods.
 */
package com.vallevel.sync.client.launcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.config.AppSyncConfig;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.ASyncLauncher;
import com.vallevel.sync.client.engine.engineclient.BDataManager;
import com.vallevel.sync.client.engine.engineclient.BSyncInfos;
import com.vallevel.sync.client.engine.engineclient.BSyncManager;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.ISyncEvent;
import com.vallevel.sync.client.engine.engineclient.SyncLauncher;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.engine.engineclient.TSyncInf;
import com.vallevel.sync.client.engine.engineclient.TUids;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.tools.VersionTools;

public abstract class BASyncLauncher implements ISyncEvent {

	private static final String TAG = "SYNC - ";
	/**
	 * The trailing && false makes this false whatever CoreConfig.DEBUG is, so every log guarded by
	 * LOCAL_DEBUG is skipped.
	 */
	protected static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	/**
	 * The boolean this listener returns is what event hands back to the engine.
	 */
	public interface ISyncLauncherEvent {
		public boolean event(int a_nSyncState, int _nDbId, String a_pszMessage,
				long a_nSendedSize, long a_nSize, long a_nSendedItem,
				long a_nItemCount, int a_lStatusLine);
	}

	protected IConnectorFactory _connectorFactory;
	protected ISyncLauncherEvent _event;
	protected Context _context;
	protected BSyncInfos _syncInfos;

	/**
	 * Sets no fields, so _syncInfos stays null; clean checks for that, but startSync, event and
	 * cleanPersistentInfos do not.
	 */
	protected BASyncLauncher() {
		super();
	}

	/**
	 * Called once, as the last step of the full constructor, after _syncInfos is loaded, so
	 * implementations can read it.
	 */
	protected abstract void newSyncLauncherInstance(Object a_SyncCallBack);
	
	protected abstract ASyncLauncher getSyncLauncherInstance();

	public BASyncLauncher(Context a_Context, boolean isMobileDbWapSync, String a_pszClientLanguage,  
			int a_nSupportedDbsFlag, IConnectorFactory a_ConnectorFactory,
			ISyncLauncherEvent a_Event, boolean a_nResetLockTime,
			int a_TimeOut, boolean a_UseSiteMinderAuthentication, boolean autoRetryConnection, 
			Object a_SyncCallBack) {

		_connectorFactory = a_ConnectorFactory;
		_event = a_Event;
		_context = a_Context;

		DeviceFactory.createInstance(a_Context);

		String appVersion = VersionTools.getVersion(_context);

		AppSyncConfig syncConfig = new AppSyncConfig();

		syncConfig.DBS = a_nSupportedDbsFlag;
		syncConfig.DBS_SYNCED = 0;
		syncConfig.DBS_AUTO_SYNCED = "";
		syncConfig.VERSION = appVersion;
		syncConfig.LANGUAGE = a_pszClientLanguage;
		syncConfig.ADD_MSG_ID_PARAMETER = CoreConfig.DEBUG;
		syncConfig.CONNECTION_TIME_OUT = a_TimeOut;
		syncConfig.ADAPTATIVE_DELAY = 0;
		syncConfig.AUTH_MD5 = isMobileDbWapSync;
		syncConfig.SITE_MINDER_AUTH = a_UseSiteMinderAuthentication;
		// new Sync ML Function
		syncConfig.SYNC_WITHOUT_SEPARATE_INIT = true;

		if (autoRetryConnection) {
			// JSESSIONID_VALIDITY is static, so this 0 applies to the whole process and is not
			// restored when a later instance passes false.
			AppSyncConfig.JSESSIONID_VALIDITY = 0;
		}

		// Must be set before newSyncLauncherInstance, since BSyncLauncher passes _syncInfos to
		// SyncLauncher.newInstance.
		_syncInfos = BSyncInfos.load(syncConfig, a_Context);

		newSyncLauncherInstance(a_SyncCallBack);
	}

	public void clean()	{
		if(_syncInfos != null) {
			_syncInfos.clean();
		}
	}

	/**
	 * a_nSyncMode and a_Data are read at each index of a_nDbsId, so they must be at least as long;
	 * a_pszUids may be null. Returns the launcher's start or resume result.
	 */
	public int startSync(AccountController accountController, int a_nDbsId[],
			int a_nSyncMode[], Object a_Data[],
			String a_pszUids[][],
			boolean a_bSlowSyncWhenJsessionIdNotNull, boolean a_nForeground,
			boolean a_SyncMLLight, boolean a_nForceUnlock,
			boolean a_bUseWiFiAuthentication, String a_pszNetworkType,
			boolean isWifiAuthByToken, int a_nLastOperationsListSize,
			boolean a_UseMsisdnAuthNotWifi, String synchronized_items,
			String a_pszNewServerURL, String a_pszLogin, String a_pszPassword, int a_nSyncJournalSize) {

		int WaitForResetSessionId;

		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + " StartSync");
		}

		// Builds the flag word for the launcher: 0x04 is always set, 0x02 in foreground, 0x08 with
		// WiFi authentication, e.g. foreground plus WiFi gives 0x0E, background without it 0x04.
		WaitForResetSessionId = a_nForeground? 0x02: 0;

		WaitForResetSessionId |= 0x04;

		if (a_bUseWiFiAuthentication) {
			WaitForResetSessionId |= 0x08;
		}

		// a_pszNetworkType must be non-null when MSISDN auth is on. On any network but "wifi",
		// login and password are blanked even if supplied; the warning only logs.
		if (a_UseMsisdnAuthNotWifi
				&& !a_pszNetworkType.equals("wifi")) {
		
			if(!TextUtils.isEmpty(a_pszLogin) && !TextUtils.isEmpty(a_pszPassword)) {
				if(CoreConfig.DEBUG) {
					Log.w(CoreConfig.TAG_APP, TAG + " startSync: username and password not empty. configuration of sync is msisdn auth. Sync in 3g => username and password not defined in sync.");
				}
			}
			
			_syncInfos.setLogin("");
			_syncInfos.setPassword("");
		} else {
			_syncInfos.setLogin(a_pszLogin);
			_syncInfos.setPassword(a_pszPassword);
		}
		
		_syncInfos.setSequential(true);

		_syncInfos.setNetworkType(a_pszNetworkType);

		for (int i = 0; i < a_nDbsId.length; i++) {
		}

		_syncInfos.setSyncMlLight(a_SyncMLLight);
		// The same URL fills both server URL slots.
		_syncInfos.setServerURLs(a_pszNewServerURL, a_pszNewServerURL);

		_syncInfos.getLastSyncInfos().freeDataBases();

		_syncInfos.setWifiAuthByToken(isWifiAuthByToken);
		_syncInfos.setAppId(synchronized_items);

		for (int i = 0; i < a_nDbsId.length; i++) {
			TUids[] pServerUids = null;
			// A null array or null row gives null uids; a row {"a","b"} gives two TUids whose
			// ServerUid is "a" and "b".
			if (a_pszUids != null && a_pszUids[i] != null) {
				pServerUids = new TUids[a_pszUids[i].length];
				for (int j = 0; j < a_pszUids[i].length; j++) {
					pServerUids[j] = new TUids();
					pServerUids[j].ServerUid = a_pszUids[i][j];
				}
			}

			// With slow sync requested, each mode is converted by toSlowSync before being stored.
			int nSyncMode = a_bSlowSyncWhenJsessionIdNotNull ? PARSERENUM.SyncMode
					.toSlowSync(a_nSyncMode[i]) : a_nSyncMode[i];

			_syncInfos.addDatabase(a_nDbsId[i], nSyncMode,
					a_Data[i], pServerUids);
		}

		// Any start mode other than START_SYNC_MANUAL marks the last sync as automatic.
		if (_syncInfos.getStartSyncMode() == BSyncInfos.START_SYNC_MANUAL) {
			_syncInfos.getLastSyncInfos().setLastSyncAuto(false);
		} else {
			_syncInfos.getLastSyncInfos().setLastSyncAuto(true);
		}

		_syncInfos.getLastSyncInfos().setSyncLastOperationsListSize(
				a_nLastOperationsListSize);
		_syncInfos.getLastSyncInfos().setSyncJournalSize(a_nSyncJournalSize);

		_syncInfos.setNewVersion(null);

		int retValue = 0;
		// Resume is chosen only when neither unlock nor slow sync is forced and SyncLauncher
		// reports a suspended session; otherwise a new sync starts.
		if ((a_nForceUnlock == false)
				&& (a_bSlowSyncWhenJsessionIdNotNull == false)
				&& SyncLauncher.isSuspended()) {
			if (LOCAL_DEBUG) {
				Log.v(CoreConfig.TAG_APP, TAG + " Resume");
			}
			retValue = getSyncLauncherInstance().resume(_connectorFactory, this,
					WaitForResetSessionId);
		} else {
			if (LOCAL_DEBUG) {
				Log.v(CoreConfig.TAG_APP, TAG + " Start");
			}
			retValue = getSyncLauncherInstance().start(_connectorFactory, this,
					WaitForResetSessionId);
		}
		return retValue;
	}

	public void stopSync(boolean a_bForceSerializationAbort, int a_nErrorCode) {
		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + " StopSync - errorCode" + a_nErrorCode);
		}
		getSyncLauncherInstance().stop(a_bForceSerializationAbort, a_nErrorCode);
	}

	/**
	 * Event received from the sync engine
	 */
	@Override
	public boolean event(int a_nSyncState, int a_nDbId, TSyncInf a_EventInf) {
		// Returned unchanged when no listener is set.
		boolean bAction = true;

		if (LOCAL_DEBUG) {
			StringBuffer strBuff = new StringBuffer("event(");
			strBuff.append("a_nSyncState=").append(a_nSyncState);
			strBuff.append(", _nDbId=").append(a_nDbId);
			if (a_EventInf != null) {
				strBuff.append(", EventInf: ");
				strBuff.append("SendedItem=").append(a_EventInf.SendedItem);
				strBuff.append(", ItemCount=").append(a_EventInf.ItemCount);
				strBuff.append(", SendedSize=").append(a_EventInf.SendedSize);
				strBuff.append(", Size=").append(a_EventInf.Size);
				strBuff.append(", Display=").append(a_EventInf.Display);
				strBuff.append(", HttpStatusCode=").append(a_EventInf.HttpStatusCode);
			} else {
				strBuff.append(", a_EventInf=null");
			}
			strBuff.append(")");
			Log.d(CoreConfig.TAG_APP, TAG + strBuff.toString());
		}

		// Fields a state does not fill reach the listener as -1, and the message as null.
		String a_pszMessage = null;
		long a_nSendedSize = -1;
		long a_nMaxSize = -1;
		long a_nSendedItem = -1;
		long a_nItemCount = -1;
		int a_lStatusLine = -1;

		switch (a_nSyncState) {
		// States 4 and 5 pass the progress fields through unchanged.
		case 4:
		case 5:
			if (a_EventInf != null) {
				a_pszMessage = a_EventInf.Display;
				a_nSendedSize = a_EventInf.SendedSize;
				a_nMaxSize = a_EventInf.Size;
				a_nSendedItem = a_EventInf.SendedItem;
				a_nItemCount = a_EventInf.ItemCount;
			}
			break;
		case 7:
		case 8:
			// For states 7 and 8 with a_nDbId 0, every database in the last sync infos has its
			// first-sync flag unset; with another id the loop changes nothing. The listener fields
			// are then reused: with 3 databases and HTTP status 200, it gets sendedSize 3,
			// itemCount 200 and statusLine equal to the database id.
			int nbDbs = _syncInfos.getLastSyncInfos().getNbDatabases();
			for (int i = 0; i < nbDbs; i++) {
				if (a_nDbId == 0) {
					TDataBaseParameters lastDatabase = _syncInfos.getLastSyncInfos().getLastDatabase(i);
					_syncInfos.unsetDatabaseFirstSync(lastDatabase.DbId);
				}
			}

			a_nSendedSize = nbDbs;
			if (a_EventInf != null) {
				a_nItemCount = a_EventInf.HttpStatusCode;
			}
			a_lStatusLine = a_nDbId;
			break;

		// Here sendedSize carries ItemCount and sendedItem carries the database id, filled only
		// when TSyncInf is present.
		case 12:
		case 13:
		case 24:
			if (a_EventInf != null) {
				a_nSendedSize = a_EventInf.ItemCount;
				a_nMaxSize = a_EventInf.Size;
				a_nSendedItem = a_nDbId;
			}
			break;

		case 25:
			// State 25 never reaches the listener and always returns true; only database id 1
			// triggers the forced stop with code 8197.
			if (a_nDbId == 1) {
				// SyncEngine wants to disconnect now because SYNC_ACCOUNT is set to false
				Log.e(CoreConfig.TAG_APP,TAG + "Alert error on SYNC_ACCOUNT => stop sync");
				stopSync(true, 8197);
			}
			return true;

		default:
			break;
		}

		if (_event != null) {
			bAction = _event.event(a_nSyncState, a_nDbId, a_pszMessage, a_nSendedSize, a_nMaxSize,
					a_nSendedItem, a_nItemCount, a_lStatusLine);
		}

		return bAction;
	}

	public void removeMapping(int[] a_Datas) {
		BDataManager.removeMapping(_context, a_Datas);
	}

	/**
	 * Clears the in-memory infos, resets first-sync flags and the last sync infos, then removes
	 * the suspended session data through BSyncManager.
	 */
	public void cleanPersistentInfos() {
		_syncInfos.clean();
		_syncInfos.resetFirstSync();
		_syncInfos.getLastSyncInfos().clean();
		BSyncManager.removeSuspendedInfos(_connectorFactory, _syncInfos);
	}

	public BSyncInfos getSyncInfos() {
		return _syncInfos;
	}
}
