package com.vallevel.service.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.impl.BAbstractSyncLauncherImpl;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers sending commands to the sync manager service
 */
public class SyncCoreServices {

	/**
	 * This copies SyncManager.LOCAL_DEBUG when the class loads, so later changes to that value are
	 * not seen here.
	 */
	private static boolean LOCAL_DEBUG = SyncManager.LOCAL_DEBUG;

	private static final String TAG = "SyncCoreServices - ";

    /**
     * SOURCE_SYNC is the value used with PARAM_SOURCE.
     */
    public static final int SOURCE_SYNC = 0;
    public static final String PARAM_SOURCE = "source";
    
	/**
	 * Specify the current definition for the Multi Databases that could manage a Sync Request
	 */
    public static final String SYNC_DBS           	  = "syncdbs";
	public static final String SYNC_MODES             = "syncmodes";
	public static final int SYNC_CMD_MULTI_DBS        = 1;
	public final static String SYNC_SERVICE_ITEM_LUID = "itemluid";

	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	
	/**
	 * Specify the current definition for Headers and Cookies
	 */
	public static final String SYNC_HEADERS = "headers";
    public static final String PARAM_HEADERS = "headers_map";
	public static final String SYNC_COOKIES = "cookies";
    public static final String PARAM_COOKIES = "cookies_map";

    public static final String SYNC_LONG_COOKIE  = "cookie";

	public static final String SYNC_RET_ERROR = "syncretcode";
	public static final String SYNC_PARAMS = "sync_params";
	
	public static final String PARAM_SYNC_PARAMS = "sync_parameters_map";
	public static final String PARAM_SYNC_ACCOUNT_PARAMS = "sync_account_parameters_map";
	public static final String PARAM_DECLARED_DBIDS = "declared_dbids";
	public static final String PARAM_SYNC_DATABASE_CONFIGURATION = "sync_database_configuration_parameters_map";
	public static final String PARAM_SYNC_DEVICE_INFO_PARAMS = "sync_device_info_parameters_map";
	public final static String PARAM_RESULT_RECEIVER = "result_receiver_param";
    public final static String PARAM_SCHEDULING = "param_scheduling";


	/**
	 * Specify the Type value for Synchronization. Could be 0=Manual , 1=Schedule , 2=Client Alert , 3=Server Alert
	 */
	public static final String SYNC_TYPE = "synctype";
	/**
	 * These values go with the SYNC_TYPE key: 0 manual, 1 scheduled, 2 client alert, 3 server
	 * alert.
	 */
	public static final int SYNC_TYPE_MANUAL = 0;
	public static final int SYNC_TYPE_SCHEDULED = 1;
	public static final int SYNC_TYPE_CLIENT_ALERT = 2;
	public static final int SYNC_TYPE_SERVER_ALERT = 3;

	public static final String SYNC_MAINTYPE_SYNC = "sync";
	public static final String SYNC_MAINTYPE_BACKUP = "backup";
	public static final String SYNC_MAINTYPE_RESTORE = "restore";

    // Commands definition
    public final static String COMMAND_GET_SYNC_PARAMETERS = "service.sync.SyncManager.getsyncparameters";
    protected final static String COMMAND_START_SYNC = "service.sync.SyncManager.startsync";
    protected static final String COMMAND_STOP_SYNC = "service.sync.SyncManager.stopsync";
    protected static final String COMMAND_RESUME_LAST_SYNC = "service.sync.SyncManager.resumelastsync";
    public final static String COMMAND_FORCE_SLOW_SYNC = "service.sync.SyncManager.forceslowsync";
    protected final static String COMMAND_SYNC_LOGIN = "service.sync.SyncManager.synclogin";
    public final static String COMMAND_SYNC_LOGOUT = "service.sync.SyncManager.synclogout";
    protected final static String COMMAND_GET_PENDING_COUNT = "service.sync.SyncManager.get_pending_count";

    protected final static String COMMAND_SET_HTTP_HEADERS = "service.sync.SyncManager.sethttpheaders";
    protected final static String COMMAND_SET_HTTP_COOKIES = "service.sync.SyncManager.sethttpcookies";

    protected final static String COMMAND_ENABLE_AUTO_SYNC = "service.sync.SyncManager.actionenableautosync";
    protected final static String COMMAND_SET_ACCOUNT_FILE_PATH = "service.sync.SyncManager.setaccountfilepath";
    protected final static String COMMAND_SET_CALENDAR_ID = "service.sync.SyncManager.setcalendarid";
    protected final static String COMMAND_SET_CALENDAR_ACCOUNT_ID = "service.sync.SyncManager.setcalendaraccount";
    protected final static String COMMAND_RESET_SYNC_INFO = "service.sync.SyncManager.resetsyncinfo";
    public final static String COMMAND_SET_SYNC_SCHEDULE = "service.sync.SyncScheduleManager.setsyncschedule";
    /**
     * The VERB_ and ACTION_ strings are used as notification names, not as commands sent to the
     * sync manager.
     */
    public static final String VERB_SYNC_ENQUEUED = "service.sync.SyncManager.syncenqueued";
    public static final String VERB_SYNC_CANNOT_START = "service.sync.SyncManager.synccannotstart";
    public static final String VERB_SYNC_STARTED = "service.sync.SyncManager.syncstarted";
    public static final String VERB_SYNC_CLEAN_SERVICE = "service.sync.SyncManager.synccleanservice";
    public static final String ACTION_WIFI_AUTH_REQUESTED = "service.sync.SyncManager.wifiauthrequested";
    public final static String COMMAND_SET_SYNC_PARAMETERS = "service.sync.SyncManager.setsyncparameters";
    public final static String COMMAND_ACCOUNT_UPDATED = "service.sync.SyncManager.accountupdated";
    public final static String COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS = "service.sync.SyncManager.setcontactsyncaccountparameters";
    public final static String COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS = "service.sync.SyncManager.setsyncdeviceinfoparameters";

    // Command parameters 
    protected static final String PARAM_CLOSE_CONNECTION = "closeconnection";
    protected final static String PARAM_DBIDS = "dbids";
    protected final static String PARAM_DBID = "dbid";
    public final static String PARAM_ON_OFF = "onoff";
    protected final static String PARAM_SYNCABLE = "syncable";
    protected final static String PARAM_AUTOSYNC = "autosync";
    protected final static String PARAM_SCHEDULE_MODE = "schedulemode";
    protected final static String PARAM_SCHEDULE_MODE_EX = "schedulemodeex";
    protected final static String PARAM_ACCOUNT_FILE_PATH = "accountfilepath";
    protected final static String PARAM_CALENDAR_ID = "calendarid";
    protected final static String PARAM_CALENDAR_ACCOUNT_ID = "calendaraccountid";


	/**
	 * Create a command to start a Sync/Restore/Backup Operation
	 * @return A new SyncCommand instance. User may add parameters for custom use
	 */
    public static SyncCommand createStartSyncCommand() {
        // The command returned is only queued once it is passed to startSync; the caller may add
        // parameters first.
        return new SyncCommand(COMMAND_START_SYNC);
    }

	/**
     * Start a new Synchronisation request with custom parameters.
     * 
     * @param lContext Context to get SyncService
     * @param lSyncCommand to execute
     */
	public static void startSync(Context lContext, SyncCommand lSyncCommand) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - startSync");
		
		// A null command is not sent, so nothing is queued and the caller gets no error.
		if (lSyncCommand != null) {
			DeviceServiceApi.sendCommand(lContext, "SyncManager", lSyncCommand.mIntent);
		} else {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - startSync sync session invalid");
		}
	}

	/**
	 * This functions is used to manually stop a sync process in progress.
	 * @param lContext Used to start the service request
	 * @param lForceStop When true, asks to close the connection
	 */
	public static void stopSync(Context lContext, boolean lForceStop) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - stopSync");

		SyncCommand lSyncCommand = new SyncCommand(COMMAND_STOP_SYNC);
		// When true, the sync manager is asked to close the connection as well as stop.
		lSyncCommand.setSyncParameter(PARAM_CLOSE_CONNECTION, lForceStop);
		
		DeviceServiceApi.sendCommand(lContext, "SyncManager", lSyncCommand.mIntent);
	}

	/**
     * Resume last Synchronization operation after unexpected interruption
     * @param lContext Context to get SyncService
     */
	public static void resumeLastSync(Context lContext) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - resumeLastSync");

		SyncCommand lSyncCommand = new SyncCommand(COMMAND_RESUME_LAST_SYNC);
		
		DeviceServiceApi.sendCommand(lContext, "SyncManager", lSyncCommand.mIntent);
	}

	/**
	 * Force slow sync n Databases which ID are included in the array pDbIds ids. If pDbIds is null, no database list is sent
	 * @param pContext Context to get SyncService
	 * @param pDbIds array containing the ids of the databases to force. 
	 */
	public static void forceSlowSync(Context pContext, int[] pDbIds) {	
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - forceSlowSync - Databases = " + Arrays.toString(pDbIds));

		SyncCommand lSyncCommand = new SyncCommand(COMMAND_FORCE_SLOW_SYNC);
		
		// A null array sends no dbids extra at all, which is different from sending an empty list.
		if (pDbIds != null) {
			lSyncCommand.setSyncParameter(PARAM_DBIDS, pDbIds);
		}

		DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
	}
	
	/**
	 * Set login and password that will be used during Sync operation
	 * @param pContext Context
	 * @param pLogin String Login
	 * @param pPassword String Password
	 */
	public static void login(Context pContext, String pLogin, String pPassword) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - login");

		SyncCommand lSyncCommand = new SyncCommand(COMMAND_SYNC_LOGIN);
		lSyncCommand.setSyncParameter(PARAM_USERNAME, pLogin);
		lSyncCommand.setSyncParameter(PARAM_PASSWORD, pPassword);
		
		DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
	}
	
	/**
	 * Logout current user
	 * @param pContext Context
	 */
	public static void logout(Context pContext) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - logout");
		
		SyncCommand lSyncCommand = new SyncCommand(COMMAND_SYNC_LOGOUT);
		
		DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
	}
	
	/**
	 * Set a sync database auto sync
	 * @param pContext Context
	 * @param pAutoSync
	 * @param pDbId
	 */
	public static void enableAutoSync(Context pContext, boolean pAutoSync, int pDbId) {
		// A null context sends nothing; this null check is done only here and in the other setter
		// methods that have it.
		if (pContext != null) {
			SyncCommand lSyncCommand = new SyncCommand(COMMAND_ENABLE_AUTO_SYNC);
			lSyncCommand.setSyncParameter(PARAM_DBID, pDbId);
			lSyncCommand.setSyncParameter(PARAM_AUTOSYNC, pAutoSync);
			// Enabling or disabling auto sync always marks the database as syncable.
			lSyncCommand.setSyncParameter(PARAM_SYNCABLE, true);
			
			DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
    	}
	}
	
	/**
	 * Set sync account file path
	 * @param pContext Context
	 * @param pAccountFilePath String File Path
	 */
	public static void setAccountFilePath(Context pContext, String pAccountFilePath) {
		if (pContext != null) {
			SyncCommand lSyncCommand = new SyncCommand(COMMAND_SET_ACCOUNT_FILE_PATH);
			lSyncCommand.setSyncParameter(PARAM_ACCOUNT_FILE_PATH, pAccountFilePath);
			
			DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
    	}
	}
	
	/**
	 * Set sync calendar id to be synchronized
	 * @param pContext Context
	 * @param pCalendarId calendar id
	 */
	public static void setCalendarId(Context pContext, long pCalendarId) {
		if (pContext != null) {
			SyncCommand lSyncCommand = new SyncCommand(COMMAND_SET_CALENDAR_ID);
			lSyncCommand.setSyncParameter(PARAM_CALENDAR_ID, pCalendarId);
			
			DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
    	}
	}
	
	/**
	 * Set sync account id of the calendar to be synchronized
	 * @param pContext Context
	 * @param pCalendarAccountId calendar account id
	 */
	public static void setCalendarAccountId(Context pContext, int pCalendarAccountId) {
		if (pContext != null) {
			SyncCommand lSyncCommand = new SyncCommand(COMMAND_SET_CALENDAR_ACCOUNT_ID);
			lSyncCommand.setSyncParameter(PARAM_CALENDAR_ACCOUNT_ID, pCalendarAccountId);
			
			DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
    	}
	}
	
	/**
	 * Reset all sync databases information.
	 * @param pContext Context to get SyncService
	 */
	public static void resetSyncInfos(Context pContext) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - resetSyncInfos");

		SyncCommand lSyncCommand = new SyncCommand(COMMAND_RESET_SYNC_INFO);
		
		DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
	}

	
	/**
	 * Enable or disable the schedule sync operation
	 * @param pContext Context
	 * @param pOnOff Boolean
	 * @param pDbId integer
	 * @param pSchedulMmode integer
	 * @param pSchedulModeEx integer
	 */
	public static void enableScheduleSync(Context pContext, boolean pOnOff, int pDbId, int pSchedulMmode, int pSchedulModeEx) {
		// Build the schedule command intent
		Intent lIntent = new Intent();
		// This method builds the Intent itself rather than using SyncCommand, so the extras are
		// top-level keys read under these names and not inside a sync parameter bundle.
		lIntent.putExtra("com.vallevel.service.command", COMMAND_SET_SYNC_SCHEDULE);
		lIntent.putExtra(PARAM_DBID, pDbId);
		lIntent.putExtra(PARAM_SCHEDULE_MODE, pSchedulMmode);
        lIntent.putExtra(PARAM_SCHEDULE_MODE_EX, pSchedulModeEx);
        lIntent.putExtra(PARAM_ON_OFF, pOnOff);

        DeviceServiceApi.sendCommand(pContext, "SyncManager", lIntent);
	}
	
    /**
     * Sends to the sync manager a set of http headers.
     * @param pContext Context
     * @param pHeaders set of headers.
     */
    public static void setHttpHeaders(Context pContext, HashMap<String, String> pHeaders) {
    	// A null map still sends the command, with a null bundle under SYNC_HEADERS, which may be
    	// read as clearing the headers.
    	Bundle lBundleParam = null;

        if (pHeaders != null) {
        	lBundleParam = new Bundle();

        	// HashMap is Serializable, which is why it can go into the Bundle; its values must be
        	// serializable too.
        	lBundleParam.putSerializable(PARAM_HEADERS, pHeaders);
        }
    	 
		DeviceServiceApi.sendCommand(pContext, "SyncManager", new Intent()
											.putExtra("com.vallevel.service.command", COMMAND_SET_HTTP_HEADERS)
											.putExtra(SYNC_HEADERS, lBundleParam));
    }

    /**
     * Sends to the sync manager a set of http cookies.
     * @param pContext Context
     * @param pCookies
     */
    public static void setHttpCookies(Context pContext, HashMap<String, String> pCookies) {
       	// A null map sends the command with a null SYNC_COOKIES bundle, just as setHttpHeaders
       	// does for headers.
       	Bundle lBundleParam = null;

        if (pCookies != null) {
        	lBundleParam = new Bundle();

        	lBundleParam.putSerializable(PARAM_COOKIES, pCookies);
        }
    	 
		DeviceServiceApi.sendCommand(pContext, "SyncManager", new Intent()
											.putExtra("com.vallevel.service.command", COMMAND_SET_HTTP_COOKIES)
											.putExtra(SYNC_COOKIES, lBundleParam));
    }

    /**
     * Set synchronization parameters.
     * @param pContext Context
     * @param pSyncParams Map of parameters
     * @param pResultReceiver
     */
    public static void setSyncParameters(Context pContext, HashMap<SyncConfigKey, Object> pSyncParams, BAbstractSyncLauncherImpl.MyResultReceiver pResultReceiver) {
        // The same bundle goes to both the service command and the broadcast, so both receivers
        // see the same parameter set under SYNC_PARAMS.
        Bundle lBundleParam = null;

        if (pSyncParams != null) {
            lBundleParam = new Bundle();

            // Keys and values must be Serializable for the Bundle to be put into an Intent.
            lBundleParam.putSerializable(PARAM_SYNC_PARAMS, pSyncParams);
        }

        // send command to local service
        DeviceServiceApi.sendCommand(pContext, "SyncManager", new Intent()
                .putExtra("com.vallevel.service.command", COMMAND_SET_SYNC_PARAMETERS)
                .putExtra(SYNC_PARAMS, lBundleParam)
                .putExtra(PARAM_RESULT_RECEIVER, pResultReceiver));

        // send broadcast
		DeviceServiceApi.sendBroadcast(pContext, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncParameters",
				new Intent().putExtra(SyncCoreServices.SYNC_PARAMS, lBundleParam));

    }

    /**
     * Get synchronization parameters.
     * @param pContext Context
     * @param pResultReceiver
     */
    public static void getSyncParameters(Context pContext, BAbstractSyncLauncherImpl.MyResultReceiver pResultReceiver) {

        // send command to local service
        DeviceServiceApi.sendCommand(pContext, "SyncManager", new Intent()
                .putExtra("com.vallevel.service.command", COMMAND_GET_SYNC_PARAMETERS)
                .putExtra(PARAM_RESULT_RECEIVER, pResultReceiver));

    }

    /**
     * Set Contact Sync account informations
     * @param pContext Context
     * @param pAccounts ArrayList<SyncAccount>
     * @param pResultReceiver
     */
    public static void setContactSyncAccounts(Context pContext, ArrayList<SyncAccount> pAccounts, BAbstractSyncLauncherImpl.MyResultReceiver pResultReceiver) {
    	// Account lists use SYNC_PARAMS as the extra name but PARAM_SYNC_ACCOUNT_PARAMS as the
    	// inner key, so readers must use the inner key to tell this apart from sync parameters.
    	Bundle lBundleParam = null;
    	
    	if (pAccounts != null) {
    		lBundleParam = new Bundle();
    		
    		// SyncAccount objects must be Serializable to go into the Bundle.
    		lBundleParam.putSerializable(PARAM_SYNC_ACCOUNT_PARAMS, pAccounts);
    	}

    	// send command to local service
        DeviceServiceApi.sendCommand(pContext, "SyncManager", new Intent()
                .putExtra("com.vallevel.service.command", COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS)
                .putExtra(SYNC_PARAMS, lBundleParam)
                .putExtra(PARAM_RESULT_RECEIVER, pResultReceiver));

        // send broadcast
		DeviceServiceApi.sendBroadcast(pContext, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncAccountParameters",
				new Intent().putExtra(SyncCoreServices.SYNC_PARAMS, lBundleParam));
    }

    /**
     * Set Sync Device information
     * @param pContext Context
     * @param pDeviceInfo DeviceInfo
     */
    public static void setDeviceInfo(Context pContext, DeviceInfo pDeviceInfo) {
    	// Unlike the other setters, device info is sent only to the service, with no broadcast and
    	// no result receiver.
    	Bundle lBundleParam = null;
    	
    	if (pDeviceInfo != null) {
    		lBundleParam = new Bundle();
    		
    		lBundleParam.putSerializable(PARAM_SYNC_DEVICE_INFO_PARAMS, pDeviceInfo);
    	}

    	// send command to local service
        DeviceServiceApi.sendCommand(pContext, "SyncManager", new Intent()
                .putExtra("com.vallevel.service.command", COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS)
                .putExtra(SYNC_PARAMS, lBundleParam));
    }
    
    /**
     * Broadcast the per database sync configuration
     * @param pContext
     * @param pConfiguration
     */
    public static void setDatabaseSyncConfiguration(Context pContext, HashMap<SyncDatabase, Map<SyncDatabaseConfigKey, Object>> pConfiguration) {
    	
    	// Database configuration is only broadcast and never sent as a service command, so only
    	// broadcast receivers get it.
    	Bundle lBundleParam = null;
    	
    	if (pConfiguration != null) {
    		lBundleParam = new Bundle();
    		
    		// The nested maps and their keys and values must all be Serializable.
    		lBundleParam.putSerializable(PARAM_SYNC_DATABASE_CONFIGURATION, pConfiguration);
    	}
    	
        // send broadcast
        DeviceServiceApi.sendBroadcast(pContext, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncDatabaseConfigurationParameters",
        							   new Intent().putExtra(SyncCoreServices.SYNC_PARAMS, lBundleParam));
    }
    
    /**
     * Get pending count
     * @param pContext Context
     * @param pDbIds the database id to get the pending count for
     */
	public static void getPendingCount(Context pContext, int[] pDbIds) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SyncCoreServices - getPendingCount");
		
		SyncCommand lSyncCommand = new SyncCommand(COMMAND_GET_PENDING_COUNT);
		// No null check is done here, so a null pDbIds is passed straight to setSyncParameter.
		lSyncCommand.setSyncParameter(PARAM_DBIDS, pDbIds);
		
		DeviceServiceApi.sendCommand(pContext, "SyncManager", lSyncCommand.mIntent);
	}


}
