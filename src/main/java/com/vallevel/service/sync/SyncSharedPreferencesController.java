/*
 * Stores sync settings in a named preferences file through SharedPreferencesManager, and commits
 * after each write it makes. The database selections for automatic and scheduled sync are each
 * kept as one int bitmask under their own key. savePrefsDbSync edits that mask flag by flag, and
 * getDbIdsPrefsSync expands it back into an int array. Transfer modes are mapped from
 * SyncConfigTransferMode to int codes before they are stored. A per-day launch counter is kept
 * under a key equal to the current date string, and its getter removes the previous day's entry
 * once the date changes.
 */
package com.vallevel.service.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.DateTools;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;

public class SyncSharedPreferencesController extends SharedPreferencesManager
{
	private static final String TAG = "SyncSharedPreferencesController - ";
	/**
	 * Copied from SyncManager.LOCAL_DEBUG when the class initialises, and every Log.d call below
	 * is guarded by it.
	 */
	private static final boolean LOCAL_DEBUG = SyncManager.LOCAL_DEBUG;

	public static final String PREFS_FILE_NAME = "syncmanagerprefsfile";

	/**
	 * Key for the int code written by setPrefTransferModeAuto and read back by
	 * getPrefTransferModeAuto.
	 */
	protected static final String PREFS_TRANSFER_MODE_AUTO 		= "preftransfermodeauto";
	/**
	 * Key for the bitmask of database types chosen for automatic sync; savePrefsDbSync treats a
	 * missing entry as -1, meaning nothing has been saved yet.
	 */
	public static final String PREFS_DBS_SELECTION_AUTO_SYNC	= "dbsselectionautosync";	
	
	/**
	 * Key for the manual transfer-mode code, written and read by the Manual pair of transfer-mode
	 * methods.
	 */
	protected static final String PREFS_TRANSFER_MODE_MANUAL 		= "preftransfermodemanual";
	/**
	 * Bitmask of database types for scheduled sync, in the same format as the automatic-sync
	 * selection.
	 */
	public static final String PREFS_DBS_SELECTION_SCHEDULED_SYNC	= "dbsselectionscheduledsync";
	
	// Preferences keys
	protected static final String PREFS_ACCOUNT_FILE_PATH 		= "prefaccountfilepath";
	protected static final String PREFS_STOP_LOW_BATTERY 		= "prefstoplowbattery";
	protected static final String PREFS_VERSION_CODE 			= "VersionCode";
	public static final String PREFS_SYNCADAPTER_CALENDAR 	= "CalendarSyncAdapter"; 
	public static final String PREFS_SYNCADAPTER_CALENDAR_ID = "CalendarId";
	
	protected static final String PREFS_SYNC_SERVER_URL 		= "prefsyncserverurl";
	protected static final String PREFS_SYNC_WHILE_ROAMING 		= "prefsyncwhileroaming";
	protected static final String PREFS_FORCE_SLOW_SYNC 		= "prefforceslowsync";	
	protected static final String PREFS_DELETE_ON_EXPORT		= "prefdeleteOnExport";
	protected static final String PREFS_SYNC_HISTORY_SIZE		= "prefssynchistorysize";	
	protected static final String PREFS_AUTHENTICATION_MD5		= "prefauhenticatioonmd5";
	protected static final String PREFS_SYNC_HAS_SDK_EXTERNAL_COOKIES = "prefsynchassdkexternalcookies";
	protected static final String PREFS_SYNC_ATANYCHANGE = "SyncAtAnyChange";
	protected static final String PREFS_RESET_DATA_AFTER_SIM_SWAP = "prefresetdataaftersimswap";
	/**
	 * Holds the date string of the last counter write, so getPrefsNbSyncDaily can find and remove
	 * the previous day's counter key.
	 */
	protected static final String PREFS_LASTSYNC_LAUNCHED_DATE  = "LastSyncLaunchedDate";
	
	
	/**
	 * Passes the context and file name to SharedPreferencesManager, which supplies the getInt,
	 * putInt, getString, putString, remove and commit calls used throughout.
	 */
	public SyncSharedPreferencesController(Context context, String prefsFilename)
	{
		super(context, prefsFilename);
	}	

	// ------------------------------------------------------------------ 

	protected void saveDbAutoSync(int databaseType, boolean isObserved)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"saveDbAutoSync - Database "+databaseType+ " - IsObserved : "+isObserved);

		// Delegates to the shared bitmask editor with the auto-sync key; databaseType may be a
		// single flag or an OR of several flags.
		savePrefsDbSync(PREFS_DBS_SELECTION_AUTO_SYNC, databaseType, isObserved);
	}

	// -----------------------------------------------------------------

	protected void saveAccountFilePath(String accountFilePath)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"saveAccountFilePath - accountFilePath "+ accountFilePath);

		putString(PREFS_ACCOUNT_FILE_PATH, accountFilePath);
		commit();
	}

	// -----------------------------------------------------------------

	protected String getAccountFilePath()
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"getAccountFilePath");

		// Returns an empty string when no path has been saved.
		return getString(PREFS_ACCOUNT_FILE_PATH, "");
	}
	
	// -----------------------------------------------------------------

	protected void saveDbScheduleSync(int databaseType, boolean isScheduled)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"saveDbScheduleSync - Database "+databaseType+ " - IsScheduled : "+isScheduled);

		savePrefsDbSync(PREFS_DBS_SELECTION_SCHEDULED_SYNC, databaseType, isScheduled);
	}

	// -----------------------------------------------------------------

	protected void savePrefsDbSync(String prefKey, int databaseType, boolean isSelected)
	{
		// Reads the current mask, using -1 as the marker for nothing saved; the code below sets or
		// clears the databaseType bits and writes only when the value actually changes.
		int dbsSelectedBefore = getInt(prefKey, -1);

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"saveDbPrefsSync - dbs selected BEFORE = "+dbsSelectedBefore);
		
		// A type of -1 is the same value as the "nothing stored" marker and names no bits to add
		// or remove, so the preference is left untouched.
		if(databaseType==-1)
		{
			if(LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG+"saveDbPrefsSync no action to do "+databaseType);

			return;
		}

		if(isSelected)
		{
			// The first selection stores the flag as it is; OR-ing it with -1, whose bits are all
			// set, would select every type.
			if(dbsSelectedBefore==-1)
			{				
				putInt(prefKey, databaseType);		
				commit();
			}

			else if((dbsSelectedBefore&databaseType)!=databaseType)
			{
				// Reached only when at least one bit of databaseType is still missing, for example
				// stored 0 with type 2 becomes 2; types that are already set skip the write.
				dbsSelectedBefore = dbsSelectedBefore|databaseType;
				
				putInt(prefKey, dbsSelectedBefore);
				commit();

				if(LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG+"saveDbPrefsSync - Dbs selected AFTER = "+dbsSelectedBefore);
			}
		}
		else
		{
			// Clears only when every bit of databaseType is currently set, so the XOR acts as a
			// clear, for example 2050 ^ 2 gives 2048. Clearing the last flag stores 0, not -1, so
			// getDbIdsPrefsSync then returns an empty array rather than null.
			if(dbsSelectedBefore!=-1 && ((dbsSelectedBefore&databaseType)==databaseType))
			{
				dbsSelectedBefore = dbsSelectedBefore ^ databaseType;
				
				putInt(prefKey, dbsSelectedBefore);
				commit();

				if(LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG+"saveDbPrefsSync - Dbs selected  AFTER = "+dbsSelectedBefore);
			}
		}
	}

	// -----------------------------------------------------------------
	protected int getPrefsNbSyncDaily(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// Today's date string also serves as the preference key of the counter.
		String currDate = DateTools.dateToUTCWithoutHS(calendar.getTime());

		// Defaulting to today means that a missing last-launch date never causes a removal.
		String prevDate = getString(PREFS_LASTSYNC_LAUNCHED_DATE, currDate);
		// When the last write was on another date, that date's counter key is removed;
		// PREFS_LASTSYNC_LAUNCHED_DATE itself is updated only by setPrefsNbSyncDaily.
		if(!TextUtils.isEmpty(prevDate) && !prevDate.equalsIgnoreCase(currDate)){
			remove(prevDate);
			commit();
		}

		// Returns 0 until today's counter has been written.
		return getInt(currDate, 0);
		
	}

	/**
	 * Records today as the last launch date and replaces today's count with the given value; the
	 * value is stored as given, not added to the old count.
	 */
	protected void setPrefsNbSyncDaily(int nbSyncLaunched){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		String currDate = DateTools.dateToUTCWithoutHS(calendar.getTime());

		putString(PREFS_LASTSYNC_LAUNCHED_DATE, currDate);
		putInt(currDate, nbSyncLaunched);
		commit();		
	}

	// ------------------------------------------------------------------------

	protected void setPrefTransferModeAuto(SyncConfigTransferMode transferAuto, int transferPrefsAuto)
	{
		// Maps the enum to the stored int code. The incoming transferPrefsAuto survives only for
		// values that fall to default, so it acts as the fallback code. SYNC_TRANSFER_MODE_ALL
		// stores -1, which has every bit set.
		switch(transferAuto)
		{
			case SYNC_TRANSFER_MODE_MOBILE_NETWORK:
				transferPrefsAuto = 8;
				break;

			case SYNC_TRANSFER_MODE_3G:
				transferPrefsAuto = 1;
				break;
			
			case SYNC_TRANSFER_MODE_4G:
				transferPrefsAuto = 4;
				break;	
				
			case SYNC_TRANSFER_MODE_WIFI:
				transferPrefsAuto = 2;
				break;

			case SYNC_TRANSFER_MODE_ALL:
				transferPrefsAuto = -1;
				break;

			default:
				break;
		}

		putInt(PREFS_TRANSFER_MODE_AUTO, transferPrefsAuto);
		commit();
	}

	// ------------------------------------------------------------------------

	protected void setPrefTransferModeManual(SyncConfigTransferMode transferManual, int transferPrefsManual)
	{
		// Same mapping as setPrefTransferModeAuto; the incoming transferPrefsManual is stored only
		// for values that fall to default.
		switch(transferManual)
		{
			case SYNC_TRANSFER_MODE_MOBILE_NETWORK:
				transferPrefsManual = 8;
				break;
				
			case SYNC_TRANSFER_MODE_3G:
				transferPrefsManual = 1;
				break;
			
			case SYNC_TRANSFER_MODE_4G:
				transferPrefsManual = 4;
				break;	
			
			case SYNC_TRANSFER_MODE_WIFI:
				transferPrefsManual = 2;
				break;

			case SYNC_TRANSFER_MODE_ALL:
				transferPrefsManual = -1;
				break;

			default:
				break;
		}

		putInt(PREFS_TRANSFER_MODE_MANUAL, transferPrefsManual);
		commit();
	}

	// ------------------------------------------------------------------------

	protected int getPrefTransferModeAuto(boolean restoreDefault, int transferModeOpt)
	{
		// With restoreDefault the caller's transferModeOpt is the fallback when nothing is stored;
		// otherwise the fallback is fixed at 1, the code that SYNC_TRANSFER_MODE_3G maps to.
		if(restoreDefault)
			return getInt(PREFS_TRANSFER_MODE_AUTO, transferModeOpt);
	
		else return getInt(PREFS_TRANSFER_MODE_AUTO, 1);
	}

	// ------------------------------------------------------------------------

	protected int getPrefTransferModeManual(boolean restoreDefault, int transferModeOpt)
	{
		// Same fallback rule as getPrefTransferModeAuto, applied to the manual key.
		if(restoreDefault)
			return getInt(PREFS_TRANSFER_MODE_MANUAL, transferModeOpt);

		else return getInt(PREFS_TRANSFER_MODE_MANUAL, 1);
	}


	// -----------------------------------------------------------------

	protected int[] getDbIdsForScheduledSync(int[] dbs)
	{
		// Returns null when nothing is stored and dbs is empty.
		return getDbIdsPrefsSync(PREFS_DBS_SELECTION_SCHEDULED_SYNC, dbs);
		
	}

	// -----------------------------------------------------------------

	protected int[] getDbIdsForAutoSync(int[] dbs)
	{
		return getDbIdsPrefsSync(PREFS_DBS_SELECTION_AUTO_SYNC, dbs);
	}

	// -----------------------------------------------------------------
	
	private int[] getDbIdsPrefsSync(String prefKey, int[] listDbs)
	{
		// Starting from -1 makes an empty list give a default of -1, which is returned as null
		// below. Example: {2, 2048} gives a default of 2050, which selects both types.
		int prefsSync = -1;
		
		// Default value: the given database types combined, or -1 when there are none
		for(int database: listDbs)
			prefsSync = (prefsSync == -1) ? database : (prefsSync | database);
		
		// A stored mask overrides the computed default; only a final value of -1 produces null.
		int dbs = getInt(prefKey, prefsSync);
		// Only these two flags are ever reported. Any other bits in the mask are ignored, and the
		// result follows this order.
		int dbsAll[] = {2, 2048};
		int[] dbsList;
		if(dbs!=-1)
		{
			ArrayList<Integer> dbsArrayList = new ArrayList <Integer>();

			for(int database: dbsAll)
				if((dbs & database) > 0)
					dbsArrayList.add(database);

			// When both flags are set, the local array is returned itself; it is created anew on
			// each call, so the caller gets its own instance.
			if(dbsArrayList.size() == dbsAll.length)
				dbsList = dbsAll;
			else
			{
				dbsList = new int[dbsArrayList.size()];
				for(int i=0;i<dbsArrayList.size();i++)
					dbsList[i] = dbsArrayList.get(i);
			}
		}
		else dbsList=null;
		
		return dbsList;
	}

}
