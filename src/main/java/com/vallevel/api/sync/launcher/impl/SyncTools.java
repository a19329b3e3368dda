package com.vallevel.api.sync.launcher.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncMode;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.engine.engineclient.TDeviceInfo;
import com.vallevel.tools.account.ContactAccount;

import java.util.ArrayList;
import java.util.List;

public class SyncTools {
	
	private static final String TAG = "SYNC- SyncTools - ";

	private static boolean LOCAL_DEBUG = BAbstractSyncLauncherImpl.LOCAL_DEBUG;
	
	
	/**
	 * return The id of a SyncDatabase, used by the application to retrieve synchronization information
	 * @param dataType the SyncDatabase
	 * @return The id
	 */
	public static int getDbId(SyncDatabase dataType)  {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getDbId of "+dataType);
		}
		switch(dataType) {
		case CONTACT:
			// These ids must stay in step with the reverse table in getDatabase.
			return 2;
		case EVENT:
			return 2048;
		case SETTINGS:
			return 262144;
		case SYNC_ACCOUNT:
			return 1;
		default:
			// return the default value
			return 2;
		}
	}
	
	/**
	 * Return the type of SyncDatabase that matches the id database used in the application
	 * @param syncDatabaseId the id database
	 * @return the SyncDatabase, null if unknown
	 */
	public static SyncDatabase getDatabase(int syncDatabaseId) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getDatabase from id "+syncDatabaseId);
		}
		
		switch (syncDatabaseId) {
		case 2:
			return SyncDatabase.CONTACT;
		case 2048:
			return SyncDatabase.EVENT;
		case 262144:
			return SyncDatabase.SETTINGS;
		case 1:
			return SyncDatabase.SYNC_ACCOUNT;
		default:
			return null;
		}
	}
	
	/**
	 * Return the SyncState matching an internal engine state code
	 * @param syncEngineState the internal engine state code
	 * @return the SyncState, null if unknown
	 */
	public static SyncState getSyncState(int syncEngineState)  {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"SyncState of "+syncEngineState);
		}
		// The case values are engine codes and are not in sequence; SyncState order does not
		// follow them.
		switch (syncEngineState) {
		case 0:
			return SyncState.INITIALIZING;
		case 1:
			return SyncState.CONNECTING;
		case 2:
			return SyncState.AUTHENTICATING;
		case 21:
			return SyncState.AUTHENTICATED;
		case 16:
			return SyncState.START_SYNC;
		case 24:
			return SyncState.TOTAL_NUMBER_OF_ITEMS;
		case 26:
			return SyncState.GET_PENDING_COUNT;
		case 12:
			return SyncState.SENDING_NUMBER_OF_CHANGES;
		case 4:
			return SyncState.SENDING_ITEMS;
		case 13:
			return SyncState.RECEIVING_NUMBER_OF_CHANGES;
		case 5:
			return SyncState.RECEIVING_ITEMS;
		case 6:
			return SyncState.SUSPENDING;
		case 7:
			return SyncState.SUSPENDED;
		case 14:
			return SyncState.FINALIZING;
		case 8:
			return SyncState.END_SYNC;
		default:
			return null;
		}
	}
	
	/**
	 * Return the SyncRetCode matching an internal engine return code
	 * @param syncEngineRetCode the internal engine return code
	 * @return the SyncRetCode, null if unknown
	 */
	public static SyncRetCode getSyncRetCode(int syncEngineRetCode)  {
		
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getSyncRetCode of "+syncEngineRetCode);
		}
		// Several engine codes share one SyncRetCode (INTERNAL for 8194, 8198, 8202-8204, 8207;
		// ROAMING_NOT_ALLOWED for 8216 and 8220; NOT_ALLOWED for 8201 and 8223), so the mapping
		// cannot be reversed.
		switch (syncEngineRetCode) {
		case 0:
			return SyncRetCode.OK;
		case 8194:
			return SyncRetCode.INTERNAL;
		case 8195:
			return SyncRetCode.NOT_ENOUGH_MEMORY;
		case 8196:
			return SyncRetCode.COMMUNICATION;
		case 8197:
			return SyncRetCode.CANCELLED;
		case 8198:
			return SyncRetCode.INTERNAL;
		case 8199:
			return SyncRetCode.BAD_REQUEST;
		case 8200:
			return SyncRetCode.COMMAND_FAILED;
		case 8201:
			return SyncRetCode.NOT_ALLOWED;
		case 8202:
			return SyncRetCode.INTERNAL;
		case 8203:
			return SyncRetCode.INTERNAL;
		case 8204:
			return SyncRetCode.INTERNAL;
		case 8205:
			return SyncRetCode.INVALID_URL;
		case 8206:
			return SyncRetCode.FORBIDDEN;
		case 8207:
			return SyncRetCode.INTERNAL;
		case 8208:
			return SyncRetCode.USER_DEACTIVATED;
		case 8209:
			return SyncRetCode.BAD_AUTHENTICATION;
		case 8210:
			return SyncRetCode.DEVICE_NOT_SUPPORTED;
		case 8211:
			return SyncRetCode.NO_RESPONSE;
		case 8212:
			return SyncRetCode.CLIENT_OVER_QUOTA;
		case 8213:
			return SyncRetCode.SERVER_FAILURE;
		case 8214:
			return SyncRetCode.NO_MODIFICATION;
		case 8215:
			return SyncRetCode.NEW_VERSION_REQUIRED;
		case 8216:
			return SyncRetCode.ROAMING_NOT_ALLOWED;
		case 8217:
			return SyncRetCode.WIFI_NOT_ALLOWED;
		case 8218:
			return SyncRetCode.NETWORK_UNAVAILABLE;
		case 8219:
			return SyncRetCode.SYNC_ALREADY_STARTED;
		case 8220:
			return SyncRetCode.ROAMING_NOT_ALLOWED;
		case 8221:
			return SyncRetCode.SIM_SWAP_FORBIDDEN;
		case 8222:
			return SyncRetCode.SKIPPED_FILES;
		case 8223:
			return SyncRetCode.NOT_ALLOWED;
		case 8224:
			return SyncRetCode.SERVER_OVER_QUOTA;
		case 8225:
			return SyncRetCode.PARTIAL_OK;
		case 8226:
			return SyncRetCode.SERVICE_UNAVAILABLE;
		case 8227:
			return SyncRetCode.LOW_BATTERY;
		case 8228:
			return SyncRetCode.NOT_INITIALIZED;
		case 8229:
			return SyncRetCode.TOKEN_EXPIRED;
		case 8230:
			return SyncRetCode.WIFI_AUTH_REQUESTED;
		case 8231:
			return SyncRetCode.GATEWAY_TIMEOUT;
		case 8232:
			return SyncRetCode.COOKIE_EXPIRED;
		case 8233:
			return SyncRetCode.HTTP_COMMUNICATION;
		case 8234:
			return SyncRetCode.CERTIFICATE_NOT_VALID;
		case 8235:
			return SyncRetCode.PRECONDITION_FAILED;
		case 8236:
			return SyncRetCode.CALENDAR_NOT_SELECTED;
		case 8237:
			return SyncRetCode.CALENDAR_NOT_AVAILABLE;
		case 8238:
			return SyncRetCode.SYNC_DAILY_COUNT_REACHED;
		case 8239:
			return SyncRetCode.MEDIA_STORAGE_ACCESS;
		case 8240:
			return SyncRetCode.READY_START_SYNC;
		case 8241:
			return SyncRetCode.TRANSFER_MODE_MISMATCH;
		case 8242:
			return SyncRetCode.DELAYED;
		case 8243:
			return SyncRetCode.COMMUNICATION_UNREACHABLE;
		case 8244:
			return SyncRetCode.NOT_STARTED;
		default:
			return null;
		}
	}
	
	/**
	 * Transform a FastSync into a Slow Sync; return other Sync mode not relevant for Slow Sync
	 * @param mode the sync mode to transform
	 * @return the Slow Sync mode related to this sync mode
	 */
	public final static SyncMode toSlowSync(SyncMode mode) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"toSlowSync "+mode);
		}
		// Modes that are already slow or refresh modes fall through unchanged; isFastSyncMode
		// depends on that.
		switch (mode) {
		case CLIENT_2WAY_SYNC:
			return SyncMode.SLOW_SYNC;
		case CLIENT_1WAY_SYNC:
			return SyncMode.CLIENT_REFRESH_SYNC;
		case SERVER_1WAY_SYNC:
			return SyncMode.SERVER_REFRESH_SYNC;
		}
		return mode;
	}
	
	/**
	 * Return the SyncEngine information of a Sync Mode 
	 * @param syncMode the sync mode
	 * @return the SyncEngine information of the sync mode, 0 if unknown 
	 */
	public static int getSyncMode(SyncMode syncMode) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getSyncMode of "+syncMode);
		}
		// Every current SyncMode has a case; 0 is returned only for a mode added later without
		// one.
		switch (syncMode) {
		case CLIENT_1WAY_SYNC:
			return 202;
		case CLIENT_2WAY_SYNC:
			return 200;
		case CLIENT_REFRESH_SYNC:
			return 203;
		case SERVER_1WAY_SYNC:
			return 204;
		case SERVER_REFRESH_SYNC:
			return 205;
		case SLOW_SYNC:
			return 201;
		}
		
		return 0;
	}
	
	/**
	 * return true if the SyncMode is a FastSync one, otherwise return false
	 * @param mode the sync mode to verify
	 * @return true if the SyncMode is a FastSync one, otherwise return false
	 */
	public static boolean isFastSyncMode(SyncMode mode) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"isFastSyncMode "+mode);
		}
		// A mode is fast exactly when toSlowSync changes it, e.g. CLIENT_2WAY_SYNC becomes
		// SLOW_SYNC, so it is fast, while SLOW_SYNC stays the same.
		return mode != toSlowSync(mode);
	}
	
	/**
	 * Return the SyncType matching an internal integer code
	 * @param syncModeSetBySystem the internal integer code
	 * @return the SyncType, manual if unknown
	 */
	public static SyncType getSyncType(int syncModeSetBySystem)  {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getSyncType of "+syncModeSetBySystem);
		}
		switch (syncModeSetBySystem) {
		case 0:
			return SyncType.SYNC_TYPE_MODE_MANUAL;
		case 1:
			return SyncType.SYNC_TYPE_MODE_SCHEDULED;
		case 2:
			return SyncType.SYNC_TYPE_MODE_CLIENT_ALERT;
		case 3:
			return SyncType.SYNC_TYPE_MODE_SERVER_ALERT;
		}
		// Codes outside 0-3 are treated as manual; this pairs with getSyncType(SyncType), which
		// gives 0 for manual.
		return SyncType.SYNC_TYPE_MODE_MANUAL;
	}
	/**
	 * Convert into the internal code of a SyncType 
	 * @param syncType the SyncType
	 * @return the internal integer code of a SyncType  
	 */
	public static int getSyncType(SyncType syncType)  {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getSyncType of "+syncType);
		}
		switch (syncType) {
		case SYNC_TYPE_MODE_MANUAL:
			return 0;
		case SYNC_TYPE_MODE_SCHEDULED:
			return 1;
		case SYNC_TYPE_MODE_CLIENT_ALERT:
			return 2;
		case SYNC_TYPE_MODE_SERVER_ALERT:
			return 3;	
		}
		// Only reached for a SyncType without a case, which then counts as manual.
		return 0;
	}

	
	/**
	 * Transform a list of ContactAccount into a list of SyncAccount, synchronized accounts only.
	 * @param accounts the accounts to transform
	 * @return a list of SyncAccount, synchronized accounts only, null if the parameter is null or empty
	 */
	public static List<SyncAccount> getSyncAccountsSynchronized(List<ContactAccount> accounts) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getSyncAccountsSynchronized ");
		}
		// A null or empty input returns null rather than an empty list, and so does a list where
		// every account is excluded? No: that case returns an empty list, since the check is on
		// the input size only.
		if (accounts != null && accounts.size() > 0) {
			List<SyncAccount> synchronizedAccounts = new ArrayList<SyncAccount>(accounts.size());
			for (int i = 0; i < accounts.size(); i++) {
				// Excluded accounts are dropped; readOnly is inverted into the read-write flag of
				// SyncAccount.
				if (!accounts.get(i).excluded) {
					synchronizedAccounts.add(new SyncAccount(
							(String) accounts.get(i).displayLabel, 
							accounts.get(i).name, 
							accounts.get(i).type,
							accounts.get(i).isDefault,
							!accounts.get(i).readOnly));
				}
			}
			if (LOCAL_DEBUG) {
				for (int i = 0; i < synchronizedAccounts.size(); i++) {
					Log.d(CoreConfig.TAG_APP, TAG+"getSyncAccountsSynchronized getAccountName "+synchronizedAccounts.get(i).getAccountName()
							+" getAccountType() "+synchronizedAccounts.get(i).getAccountType());	
				}
			}
			return synchronizedAccounts;
		}
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getAccounts empty parameter list");
		}
		return null;
		
	}
	

	/**
	 * Transform a list of SyncAccount into a list of ContactAccount.
	 * @param context The context used to retrieve account informations
	 * @param accountController The account controller used to get slave device informations
	 * @param accounts the accounts to transform
	 * @return a list of ContactAccount, null if the parameter is null or empty
	 */
	public static List<ContactAccount> getContactSyncAccounts(Context context, AccountController accountController, List<SyncAccount> accounts) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getContactSyncAccounts ");
		}
		if (accounts != null && accounts.size() > 0) {
			List<ContactAccount> synchronizedAccounts = new ArrayList<ContactAccount>(accounts.size());
			for (int i = 0; i < accounts.size(); i++) {
				ContactAccount contactAccount = new ContactAccount(context, accounts.get(i).getAccountName(), accounts.get(i).getAccountType());
				contactAccount.isDefault = accounts.get(i).isDefault();
				// Inverse of the readOnly to read-write mapping in getSyncAccountsSynchronized.
				contactAccount.readOnly = !accounts.get(i).isReadWrite();
				// Duplicates are skipped using ContactAccount.equals, so input order decides which
				// copy is kept.
				if (!synchronizedAccounts.contains(contactAccount)) {
					synchronizedAccounts.add(contactAccount);
				}
				if (contactAccount.isDefault) {
					// add the slave contacts account if possible
					List<ContactAccount> slaveDeviceAccounts = accountController.getSlaveContactAccounts();
					if (slaveDeviceAccounts != null && slaveDeviceAccounts.size() > 0) {
						for (ContactAccount slaveAccount : slaveDeviceAccounts) {
							if (!synchronizedAccounts.contains(slaveAccount)) {
								synchronizedAccounts.add(slaveAccount);
							}
						}
					}
				}
			}
			if (LOCAL_DEBUG) {
				for (int i = 0; i < synchronizedAccounts.size(); i++) {
					Log.d(CoreConfig.TAG_APP, TAG+"getContactSyncAccounts getAccountName "+synchronizedAccounts.get(i).toStringEx());	
				}
			}
			// Slave accounts follow the default account that brought them in, so output order can
			// differ from input order and the list can be longer than the input.
			return synchronizedAccounts;
		}
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getAccounts empty parameter list");
		}
		return null;
	}
	
	/**
	 * Transform a DeviceInfo into a TDeviceInfo
	 * @param deviceInfo The DeviceInfo to transform
	 * @return The transformed TDeviceInfo, null if the parameter was not valid
	 */
	public static TDeviceInfo getTDeviceInfo(DeviceInfo deviceInfo) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getTDeviceInfo ");
		}
		if (deviceInfo != null) {
			// Only these five fields are copied; any other TDeviceInfo fields keep their defaults.
			TDeviceInfo tDeviceInfo = new TDeviceInfo();
			tDeviceInfo._deviceFirmware = deviceInfo.getFirmware();
			tDeviceInfo._deviceManufacturer = deviceInfo.getManufacturer();
			tDeviceInfo._deviceModel = deviceInfo.getModel();
			tDeviceInfo._deviceOem = deviceInfo.getOem();
			tDeviceInfo._deviceSoftware = deviceInfo.getSoftware();
			return tDeviceInfo;
		}
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getTDeviceInfo invalid parameter");
		}
		return null;
	}
	

}
