package com.vallevel.service.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.impl.ScheduleController;
import com.vallevel.service.impl.ScheduleManager;
import com.vallevel.tools.DateTools;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * @hide
 */
public class SyncScheduleController implements ScheduleController.IScheduleListener {
	
	private static final String TAG="SyncScheduleController - "; // for logs
    private static boolean LOCAL_DEBUG = SyncManager.LOCAL_DEBUG;
	
    //The preferences key for the schedule mode
	protected static final String PREFS_SYNC_SCHEDULE="SyncSchedule";
	public static final String PREFS_DBS_SELECTION_SCHEDULE="dbsselectionschedule";

	//The preferences keys for the schedule behavior
	public static final String PREFS_SYNC_DAYOFMONTH="autonewsyncdayofmonth";
	public static final String PREFS_SYNC_DAYOFWEEK="autonewsyncdayofweek";
	private static final String PREFS_REMINDER="reminder";
	private static final String PREFS_REMINDER_DELAY="reminderdelay";
	private static final String PREFS_OLD_SYNC_DAYOFMONTH = "autosyncdayofmonth";
    private static final String PREFS_OLD_SYNC_DAYOFWEEK = "autosyncdayofweek";
    private static final String PREFS_SCHEDULE_TIME="scheduletime"; //time for next schedule
    private static final String PREFS_SCHEDULE_HOUR="schedulehour"; 
    private static final String PREFS_SCHEDULE_MIN="scheduleminute";
    private static final String PREFS_FIRST_LAUNCH="firstLaunchschedule";
    
    // Config keys
    //Default sync mode
    public static final String DEFAULT_AUTO_SYNC_MODE="DefaultAutoSyncMode";
    //Default day of the month for auto sync
    public static final String DEFAULT_AUTO_SYNC_DAY_OF_MONTH="DefaultAutoSyncDayOfMonth";
    // Default day for week for auto sync (1-day of the week)
    public static final String DEFAULT_AUTO_SYNC_DAY_OF_WEEK="DefaultAutoSyncDayOfWeek";
    //Default enable reminder
    public static final String ENABLE_SYNC_REMINDER="EnableSyncReminder";
    public static final String SYNC_REMINDER_DELAY="SyncReminderDelay";
    // Hour range used to pick the random schedule hour
    public static final String SCHEDULE_MIN_HOUR = "ScheduleMinHour";
	public static final String SCHEDULE_MAX_HOUR = "ScheduleMaxHour";
	
	// Specify the behavior when schedule sync on change is activated (uses the same modes)
	public static final String SCHEDULE_AT_ANY_CHANGES="ScheduleAtAnyChanges";
	public static final String CHECK_FOR_MODIFICATION_BEFORE_ACTION="CheckForModificationBeforeAction";
	public static final String DEBUG_REMINDER="DebugReminder";
	
	//Used for onReceive when boot
	private static final int BOOT_MIN_DELAY=60000; // 1min
	private static final int BOOT_NEXT_ALARM_DELAY=300000; // 5min
	
	// Modes when scheduling a sync
	// When this mode is scheduled we will only add a reminder to warn the user
	private static final int SCHEDULE_MODE_AT_CHANGES_OFF=1;
	// When this mode is scheduled we will sync everyday at the random hour selected when onCreate()
	private static final int SCHEDULE_MODE_AT_CHANGES_DAILY=2;
	// When this mode is scheduled we will sync everyweek at the random hour selected when onCreate()
	// For this mode the dayofweek used is the one given in preferences
	private static final int SCHEDULE_MODE_AT_CHANGES_WEEKLY=3;
	// When this mode is scheduled we will sync every month at the random hour selected when onCreate()
	// For this mode the dayofmonth used is the one given in preferences
	private static final int SCHEDULE_MODE_AT_CHANGES_MONTHLY=4;
	// When this mode is scheduled we will sync on every change.
	private static final int SCHEDULE_MODE_AT_ANY_CHANGES=5;
	
	protected static final int ONE_DAY = 1;
	
	protected static final int DAYS_IN_WEEK = 7;
	protected static final int DAYS_IN_MONTH = 30;
	
	private static final int PREFS_AUTOSYNC_DAY_SUNDAY = 1;
    private static final int PREFS_AUTOSYNC_DAY_MONDAY = 2;
    private static final int PREFS_AUTOSYNC_DAY_TUESDAY = 3;
    private static final int PREFS_AUTOSYNC_DAY_WEDNESDAY = 4;
    private static final int PREFS_AUTOSYNC_DAY_THURSDAY = 5;
    private static final int PREFS_AUTOSYNC_DAY_FRIDAY = 6;
    private static final int PREFS_AUTOSYNC_DAY_SATURDAY = 7;
    
    protected static final int[] NUMBER_OF_DAYS = { 31, 28, 31, 30,
    	 31, 30, 31, 31, 30, 31, 30, 31 };
    
    
	
	/*************** Members *****************/
	
	private Context _context;
	private SyncManager _syncManager;
	private SyncSharedPreferencesController _sharedPreferencesManager;
	
	// Schedule Variables
	private int _reminderHour;
	private int _reminderMinute;
	private long _reminderTime; //The time when we want to sync
	private long _reminderPeriod; //The period at which we want to repeat the sync
	public int _scheduleModeAtChanges=SCHEDULE_MODE_AT_CHANGES_OFF;
	private boolean _bCheckForModificationBeforeAction=false;
	private boolean _debugReminder=false;
	
	private int _scheduleMode;
	
	private ScheduleManager.IScheduleListenerRegister _iScheduleListenerRegister;
	
	/************ Default Values *************/
	private static int DEFAULT_AUTOSYNC_MODE=SCHEDULE_MODE_AT_CHANGES_OFF;
	public static int DEFAULT_AUTOSYNC_DAY_OF_MONTH=0;
	public static int DEFAULT_AUTOSYNC_DAY_OF_WEEK=PREFS_AUTOSYNC_DAY_MONDAY;
	private static boolean DEFAULT_ENABLE_SYNC_REMINDER=false;
	private static int DEFAULT_SYNC_REMINDER_DELAY=30;
	
	/**
	 * Construct a new sync schedule controller
	 */
	public SyncScheduleController(){
	}
	
	/**
	 * Initialize the schedule controller by using the received params
	 * 
	 * @param a_ServiceManager
	 *            service manager providing the context
	 * @param a_TServiceParameters
	 *            configuration parameters
	 * @param a_SyncManager
	 */	
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_TServiceParameters, Map<String, ShareObject> a_oSharedObjectMap,
			SyncManager a_SyncManager, ScheduleManager.IScheduleListenerRegister a_ScheduleListenerRegister, SyncSharedPreferencesController a_SharedPreferencesController) {
	
		_context=a_ServiceManager.getContext();
		
		_iScheduleListenerRegister = a_ScheduleListenerRegister;

		_sharedPreferencesManager=a_SharedPreferencesController;
		
		//Init Config preference
		String strConfig;
		// These defaults are static, so values parsed here are shared by all instances. A
		// non-numeric value throws NumberFormatException.
		strConfig=a_TServiceParameters.get(DEFAULT_AUTO_SYNC_MODE);
		if(!TextUtils.isEmpty(strConfig))
			DEFAULT_AUTOSYNC_MODE=Integer.parseInt(strConfig);

		strConfig=a_TServiceParameters.get(DEFAULT_AUTO_SYNC_DAY_OF_MONTH);
		if(!TextUtils.isEmpty(strConfig))
			DEFAULT_AUTOSYNC_DAY_OF_MONTH=Integer.parseInt(strConfig);

		strConfig=a_TServiceParameters.get(DEFAULT_AUTO_SYNC_DAY_OF_WEEK);
        if(!TextUtils.isEmpty(strConfig))
            DEFAULT_AUTOSYNC_DAY_OF_WEEK=Integer.parseInt(strConfig);
		
		strConfig=a_TServiceParameters.get(ENABLE_SYNC_REMINDER);
		if(!TextUtils.isEmpty(strConfig))
			DEFAULT_ENABLE_SYNC_REMINDER=Boolean.parseBoolean(strConfig);
		
		strConfig=a_TServiceParameters.get(SYNC_REMINDER_DELAY);
		if(!TextUtils.isEmpty(strConfig))
			DEFAULT_SYNC_REMINDER_DELAY=Integer.parseInt(strConfig);
		
		
		// Defaults are written only on first launch. They must be parsed before this point,
		// because resetSettings reads the static defaults set above.
		if(_sharedPreferencesManager.getBoolean(PREFS_FIRST_LAUNCH, true)){
			resetSettings(_context);
		}
		
		// to support Sync on change
		strConfig=a_TServiceParameters.get(SCHEDULE_AT_ANY_CHANGES);
		if(!TextUtils.isEmpty(strConfig)){
			_scheduleModeAtChanges=Integer.parseInt(strConfig);
		}
		
		strConfig=a_TServiceParameters.get(CHECK_FOR_MODIFICATION_BEFORE_ACTION);
		if(!TextUtils.isEmpty(strConfig))
			_bCheckForModificationBeforeAction=Boolean.parseBoolean(strConfig);
		
		strConfig=a_TServiceParameters.get(DEBUG_REMINDER);
		if(!TextUtils.isEmpty(strConfig))
			_debugReminder=Boolean.parseBoolean(strConfig);
		
		_syncManager = a_SyncManager;

		//Migrate the day settings from the old preference keys if not set yet
		if(_sharedPreferencesManager.getInt(PREFS_SYNC_DAYOFMONTH, 0)==0){
		    int dayofmonth = _sharedPreferencesManager.getInt(PREFS_OLD_SYNC_DAYOFMONTH, 1);
		    
		    if (!(DEFAULT_AUTOSYNC_DAY_OF_MONTH == 0 && dayofmonth == 1))
		    	_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFMONTH, dayofmonth);
		    else
		    	_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFMONTH, DateTools.getCurrentDayOfMonth());
	
		    _sharedPreferencesManager.commit();
		}
		
		if (_sharedPreferencesManager.getInt(PREFS_SYNC_DAYOFWEEK, 0) == 0) {
		    int dayofweek = _sharedPreferencesManager.getInt(PREFS_OLD_SYNC_DAYOFWEEK, PREFS_AUTOSYNC_DAY_MONDAY);
		    
		    if (!(DEFAULT_AUTOSYNC_DAY_OF_WEEK == 0 && dayofweek == 2))
		    	_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFWEEK, dayofweek);
		    else
		    	_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFWEEK, DateTools.getCurrentDayOfWeek());

		    _sharedPreferencesManager.commit();
		}
		
		//Get a random hour for the schedule
		_reminderHour = _sharedPreferencesManager.getInt(PREFS_SCHEDULE_HOUR, -1);
		_reminderMinute = _sharedPreferencesManager.getInt(PREFS_SCHEDULE_MIN, -1);
		
		if(_reminderHour == -1 || _reminderMinute == -1){
			String strMinHour=a_TServiceParameters.get(SCHEDULE_MIN_HOUR);
			String strMaxHour=a_TServiceParameters.get(SCHEDULE_MAX_HOUR);
	        
			if(strMinHour != null && strMaxHour != null){
				int minhour=Integer.parseInt(strMinHour);
				int maxhour=Integer.parseInt(strMaxHour);
				// nextInt takes an exclusive bound, so +1 makes maxhour reachable. For example, a
				// min of 1 and max of 5 gives an hour from 1 to 5. The max must be at least the
				// min, or nextInt throws. When either bound is missing, the hour stays -1 and that
				// -1 is stored.
				_reminderHour = minhour + new Random().nextInt(maxhour-minhour+1);
			}
			_sharedPreferencesManager.putInt(PREFS_SCHEDULE_HOUR, _reminderHour);
			
			// nextInt(59) yields 0 to 58, so minute 59 is never picked. The hour and minute are
			// stored once and reused for every later schedule.
			_reminderMinute = new Random().nextInt(59);
			_sharedPreferencesManager.putInt(PREFS_SCHEDULE_MIN, _reminderMinute);
			_sharedPreferencesManager.commit();
		}
		
		_scheduleMode = _sharedPreferencesManager.getInt(PREFS_SYNC_SCHEDULE, DEFAULT_AUTOSYNC_MODE);

		if(LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, "SyncScheduleController - " + "onCreate" + " mScheduleMode " + _scheduleMode + " mReminderHour " + _reminderHour + " mReminderMinute " + _reminderMinute);
		
		_reminderTime = _sharedPreferencesManager.getLong(PREFS_SCHEDULE_TIME, -1);
		
		if(_iScheduleListenerRegister!=null)
			_iScheduleListenerRegister.registerScheduleListener(this, _reminderTime, getRepeatInterval(), _reminderHour, _reminderMinute);
	}
	
	/**
	 * 
	 * @param a_Bundle
	 *            Parameter received after onCreate()
	 */
	public void onStart(Bundle a_Bundle) {
		
		scheduleNextAction(false);
	}
		
	/**
	 * Is called as soon as we unbind all the application the service isn't
	 * necessarly destroyed
	 * 
	 */
	public void onDestroy() {
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");
	}
	
	
	public void restartSchedule() {
		scheduleNextAction(true);
	}
	
	public void resetSchedule() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "resetSchedule");
		if (_iScheduleListenerRegister != null){
			_iScheduleListenerRegister.unregisterScheduleListener(this);
		}
	}
	
	/**
	 * Launch a new command from onNewCommand after a request
	 * 
	 * @param a_Intent
	 *            Intent of the command to process
	 */
	public void onNewCommand(Intent a_Intent) {
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand");

		// A missing command extra gives null, which throws here.
		String command = a_Intent.getStringExtra("com.vallevel.service.command");
		if (command.equalsIgnoreCase("service.sync.SyncScheduleManager.setsyncschedule")){
			int dbId = a_Intent.getIntExtra("dbid", -1);
			boolean bOnOff = a_Intent.getBooleanExtra("onoff", false);
			int scheduleMode = a_Intent.getIntExtra("schedulemode", SCHEDULE_MODE_AT_CHANGES_OFF);
			int scheduleModeEx = a_Intent.getIntExtra("schedulemodeex", -1);
			
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_SET_SYNC_SCHEDULE - DbId = " + dbId + " OnOff = " + bOnOff + " ScheduleMode = " + scheduleMode + " scheduleModeEx = " + scheduleModeEx);
			
			//Save DS settings
			SyncScheduleController.this.saveScheduleSettings(scheduleMode, scheduleModeEx);
			_sharedPreferencesManager.saveDbScheduleSync(dbId, bOnOff);
			if(LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "onReceive bOnOff " + bOnOff);
			if (bOnOff){
				scheduleNextAction(true);
			}
			else{
				// -1 means no specific database was addressed, so turning scheduling off clears
				// the whole alarm. Otherwise the alarm is cleared only once no scheduled database
				// remains.
				if (dbId == -1){
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_SET_SYNC_SCHEDULE - No databases addressed - reset schedule.");
					resetSchedule();
				}
				else{
					int[] dbIds = _sharedPreferencesManager.getDbIdsForScheduledSync(_syncManager.getDeclaredDbIds());
					if (dbIds == null || dbIds.length == 0){
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_SET_SYNC_SCHEDULE - No database recorded for scheduling - Alarm should be reset.");
						resetSchedule();
					}
				}			
			}
		}
	}
	
	@Override
	public void manageAction(Context context, Intent intent) {
		// The mode is re-read because preferences may have changed since onCreate. In mode OFF,
		// only a reminder event is broadcast and the timer is re-armed; a sync runs only in the
		// other modes.
		_scheduleMode = _sharedPreferencesManager.getInt(PREFS_SYNC_SCHEDULE, SCHEDULE_MODE_AT_CHANGES_OFF);
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "manageAction, mode = " + _scheduleMode);
		
		if(_scheduleMode==SCHEDULE_MODE_AT_CHANGES_OFF){
			int[] dbIds = _sharedPreferencesManager.getDbIdsForScheduledSync(_syncManager.getDeclaredDbIds());
			
			if (checkIfContentMustBeModified(dbIds)) {
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "manageAction: content modified, proceed with action.");
				// 2 is the database id used when no database is scheduled.
				int dbId = 2;
				if (dbIds != null && dbIds.length > 0) {
					dbId = dbIds[0];
				}
				
				DeviceServiceApi.sendBroadcast(_context, "send_api_event",
					new Intent().putExtra("ApiLauncherClass", _syncManager.getApiLauncherClass())
					.putExtra("sync_event",new TSyncEvent(16, dbId, null, -1L, -1L, -1L, -1L, 8240, 1)));
			}
			else{
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "manageAction: content not modified, no action.");
			}
			
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "manageAction: schedule next action.");
			// Mode OFF re-arms with a reset after each reminder, computing the next time afresh.
			scheduleNextAction(true);
		}
		else if(canLaunchAction(context)){
			launchAction(context);	
		}
	}
	
	/**
	 * Maps an SMS settings frequency to a schedule mode and saves the schedule settings
	 * 
	 * @param a_ScheduleMode SMS settings frequency
	 * @param currentScheduleModeEx Extra value used for all modes but monthly
	 * @param newScheduleModeEx Extra value used for the monthly mode
	 */
	protected void saveSmsSettingsScheduleSettings(int a_ScheduleMode, int currentScheduleModeEx, int newScheduleModeEx) {
		// Save schedule method
		int tScheduleMode = -1;
		int scheduleModeEx = currentScheduleModeEx;
		// SMS frequencies 1 and 2 and any other unlisted value map to -1.
		switch(a_ScheduleMode){
		case 0 :
			tScheduleMode = SCHEDULE_MODE_AT_CHANGES_OFF;
			break;
		case 3 :
			tScheduleMode = SCHEDULE_MODE_AT_CHANGES_DAILY;
			break;	
		case 4 :
			tScheduleMode = SCHEDULE_MODE_AT_CHANGES_WEEKLY;
			break;
		case 5 : 
			tScheduleMode = SCHEDULE_MODE_AT_CHANGES_MONTHLY;
			scheduleModeEx = newScheduleModeEx;
			break;
		case 6 :
			tScheduleMode = SCHEDULE_MODE_AT_ANY_CHANGES;
			break;
		}
		saveScheduleSettings(tScheduleMode, scheduleModeEx);
		resetSchedule();
		scheduleNextAction(true);
	}

	/**
	 * Common function used to save the schedule settings
	 * 
	 * @param a_ScheduleMode Mode to save schedule.method
	 * @param a_ScheduleModeEx Used for/after Mode schedule normal or weekly or monthly
	 */
	protected void saveScheduleSettings(int a_ScheduleMode, int a_ScheduleModeEx) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Parameters: Type = " + a_ScheduleMode + " a_ScheduleModeEx = " + a_ScheduleModeEx);
		
		// Did the preferences changed ?
		if(_sharedPreferencesManager.getInt(PREFS_SYNC_SCHEDULE, SCHEDULE_MODE_AT_CHANGES_OFF)!=a_ScheduleMode){
			
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "ScheduleSettings has been changed ");

			// unregister current alarm
			resetSchedule();
		}
		
		boolean bNeedToCommit = false;
		
		// Save schedule method
		if(a_ScheduleMode!=-1){
			_sharedPreferencesManager.putInt(PREFS_SYNC_SCHEDULE, a_ScheduleMode);
			bNeedToCommit = true;
		}
		
		// Only ex values 1 to 7 are accepted for the weekday; any other value leaves the stored
		// day unchanged.
		if (a_ScheduleMode == SCHEDULE_MODE_AT_CHANGES_WEEKLY) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Mode = WEEKLY");
			
			int dayOfWeek = -1;
			switch (a_ScheduleModeEx) {
			case 2:
				dayOfWeek = PREFS_AUTOSYNC_DAY_MONDAY;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Day = MONDAY");
				break;
			case 3:
				dayOfWeek = PREFS_AUTOSYNC_DAY_TUESDAY;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Day = TUESDAY");
				break;
			case 4:
				dayOfWeek = PREFS_AUTOSYNC_DAY_WEDNESDAY;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Day = WEDNESDAY");
				break;
			case 5:
				dayOfWeek = PREFS_AUTOSYNC_DAY_THURSDAY;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Day = THURSDAY");
				break;
			case 6:
				dayOfWeek = PREFS_AUTOSYNC_DAY_FRIDAY;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Day = FRIDAY");
				break;
			case 7:
				dayOfWeek = PREFS_AUTOSYNC_DAY_SATURDAY;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Day = SATURDAY");
				break;
			case 1:
				dayOfWeek = PREFS_AUTOSYNC_DAY_SUNDAY;
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Day = SUNDAY");
				break;
			}
	
			// Save the dayofweek
			if(dayOfWeek != -1){
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - DAYOFWEEK = " + dayOfWeek);
				_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFWEEK, dayOfWeek);
				bNeedToCommit = true;
			}
		}
		else if (a_ScheduleMode==SCHEDULE_MODE_AT_CHANGES_MONTHLY) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Mode = MONTHLY");
			// Save the dayofmonth
			if(a_ScheduleModeEx!=-1){
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - DayOfMonth = " + a_ScheduleModeEx);
				// A day beyond a month's length falls on that month's last day in getMonthlyDelay.
				_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFMONTH, a_ScheduleModeEx);
				bNeedToCommit = true;
			}
		}
		else if(a_ScheduleMode==SCHEDULE_MODE_AT_CHANGES_OFF){
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Mode = MANUAL - REMINDER, value=" + (a_ScheduleModeEx>0));
			// In mode OFF, a positive ex value turns the reminder on and zero or a negative value
			// turns it off. This commits on its own.
			enableScheduleReminder(a_ScheduleModeEx>0);
		}
				
		if(bNeedToCommit){
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveScheduleSettings - Commit");
			_sharedPreferencesManager.commit();
		}
	}
	
	/**
	 * Compute the next schedule time and register it
	 * 
	 * @param a_bReset
	 *            Force to reset the alarm
	 */
	protected void scheduleNextAction(final boolean a_bReset){
	
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "scheduleNextAction - Reset = " + a_bReset);
		
		int[] dbIds = _sharedPreferencesManager.getDbIdsForScheduledSync(_syncManager.getDeclaredDbIds());
		// Nothing is scheduled or cleared while no database is selected. Any existing alarm stays
		// until resetSchedule is called.
		if (dbIds == null || dbIds.length == 0){
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "scheduleNextAction - No database set for scheduling");
			return;
		}
		
		//Previously scheduled time
		final long oldReminderTime = _sharedPreferencesManager.getLong(PREFS_SCHEDULE_TIME, -1);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "scheduleNextAction - OldReminderTime = " + oldReminderTime);
		
		_scheduleMode = _sharedPreferencesManager.getInt(PREFS_SYNC_SCHEDULE, SCHEDULE_MODE_AT_CHANGES_OFF);
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "scheduleNextAction - ScheduleMode = " + _scheduleMode);
		// Sync-on-change with no periodic sub-mode has no timed alarm, so the stored time is
		// cleared to -1. This keeps a later non-reset start from reviving a stale alarm.
		if (_scheduleMode == SCHEDULE_MODE_AT_ANY_CHANGES && _scheduleModeAtChanges == SCHEDULE_MODE_AT_CHANGES_OFF){
			if(a_bReset)
				resetSchedule();
			if(oldReminderTime!=-1){
				_sharedPreferencesManager.putLong(PREFS_SCHEDULE_TIME, -1);
				_sharedPreferencesManager.commit();
			}
			return;
		}
		
		if(a_bReset && _scheduleMode == SCHEDULE_MODE_AT_CHANGES_OFF){
			if (_iScheduleListenerRegister != null)
				_iScheduleListenerRegister.unregisterScheduleListener(this);
		}
		
		// Use old time or new one?
		if(!a_bReset){
			_reminderTime = oldReminderTime;
			if(LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "scheduleNextSync previous schedule at " + _reminderTime + " current time " + System.currentTimeMillis());
			if(_reminderTime!=-1){
				// Make sure it's not in the past
				if(_reminderTime < (System.currentTimeMillis()+BOOT_MIN_DELAY)){
					if(LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "scheduleNextSync previous schedule in the past ");
					_reminderTime = System.currentTimeMillis()+ BOOT_NEXT_ALARM_DELAY;
				}
			}
			else
				_reminderTime = getNextAlarmTime();
				
		}
		else
			_reminderTime = getNextAlarmTime();
		
		// The time is persisted only when it changed, so a redundant commit is avoided. It
		// includes -1 when no delay applies.
		if(_reminderTime!=oldReminderTime){
			_sharedPreferencesManager.putLong(PREFS_SCHEDULE_TIME, _reminderTime);
			_sharedPreferencesManager.commit();
		}
		
		if (_reminderTime != -1){
			// In debug reminder mode the alarm fires 30 seconds from now. This is applied after
			// persisting, so the stored time keeps the real schedule.
			if(_debugReminder)
				_reminderTime = System.currentTimeMillis()+30000;
			_reminderPeriod = getRepeatInterval();

			if(LOCAL_DEBUG){
				long delay = ((_reminderTime - System.currentTimeMillis())/1000)/60;
				long period = (_reminderPeriod/1000)/60;
				Log.v(CoreConfig.TAG_APP, TAG + "scheduleNextSync in " + delay + " minutes then repeat every " + period + " minutes");
			}
			
			if(_iScheduleListenerRegister!=null)
				_iScheduleListenerRegister.registerScheduleListener(this, _reminderTime, getRepeatInterval(), _reminderHour, _reminderMinute);
		}
	}
	
	
	/**
	 * Get the next alarm time
	 * 
	 * @return The next alarm time
	 */
	protected long getNextAlarmTime(){
		//In init we choose a random hour and minute for the reminder (always the same hour and minute)
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		if(LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "getNextAlarmTime - Current Day of Month " + calendar.get(Calendar.DAY_OF_MONTH) + " Month " + (calendar.get(Calendar.MONTH)+1) + " Year " + calendar.get(Calendar.YEAR) + " Hour of Day " + calendar.get(Calendar.HOUR_OF_DAY) + " M " + calendar.get(Calendar.MINUTE));
		calendar.set(Calendar.HOUR_OF_DAY, _reminderHour);
		calendar.set(Calendar.MINUTE, _reminderMinute);

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNextAlarmTime - Reminder Hour = " + _reminderHour + " Minute = " + _reminderMinute);
		
		int delaydays = getScheduleDelay(calendar);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNextAlarmTime - Schedule Delay = " + delaydays);
		
		// -1 means no alarm for this mode and is passed through to the caller.
		if(delaydays != -1){
			calendar.add(Calendar.DAY_OF_YEAR, (delaydays * ONE_DAY));
			if(LOCAL_DEBUG)Log.v(CoreConfig.TAG_APP, TAG + "getNextAlarmTime - Scheduled Day of Month " + calendar.get(Calendar.DAY_OF_MONTH) + " Day of Week " + (calendar.get(Calendar.DAY_OF_WEEK)-1) + " Month " + (calendar.get(Calendar.MONTH)+1) + " Year " + calendar.get(Calendar.YEAR) + " HoD " + calendar.get(Calendar.HOUR_OF_DAY) + " M " + calendar.get(Calendar.MINUTE));
			return calendar.getTimeInMillis();
		}
		else
			return -1;
	}

	/**
	 * Get the delay Between the current time and the next update time
	 * 
	 * @param a_CurrentTime
	 *            			The current "time"
	 * @return int actionDelay
	 */
	@SuppressWarnings("deprecation")
	protected int getScheduleDelay(Calendar a_CurrentTime){
		int actionDelay = -1;
		
		switch(_scheduleMode){
		
			case SCHEDULE_MODE_AT_CHANGES_OFF: // No action, just the dialog
				if(isScheduleReminderEnabled()){
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getScheduleDelay - Schedule Mode MANUAL, REMINDER");
					// In mode OFF, the reminder delay in days is used only when the reminder is
					// enabled; otherwise -1 means no alarm.
					actionDelay = _sharedPreferencesManager.getInt(PREFS_REMINDER_DELAY, DEFAULT_SYNC_REMINDER_DELAY);
				}else{
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getScheduleDelay - Schedule Mode MANUAL, no REMINDER");
				}
				break;
			case SCHEDULE_MODE_AT_ANY_CHANGES :
			{
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getScheduleDelay - Schedule Mode AT CHANGES");
				
				switch(_scheduleModeAtChanges){
				case SCHEDULE_MODE_AT_CHANGES_DAILY:
					actionDelay = getDailyDelay();
					break;
				case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
					actionDelay = getWeeklyDelay(a_CurrentTime, _sharedPreferencesManager.getInt(PREFS_SYNC_DAYOFWEEK, DEFAULT_AUTOSYNC_DAY_OF_WEEK));
					break;
				case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
			        actionDelay = getMonthlyDelay(a_CurrentTime, _sharedPreferencesManager.getInt(PREFS_SYNC_DAYOFMONTH, DEFAULT_AUTOSYNC_DAY_OF_MONTH));
					break;
				default: //SCHEDULE_MODE_AT_CHANGES_OFF
					break;
				}
			}
			break;
			
			case SCHEDULE_MODE_AT_CHANGES_DAILY : 
			{
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getScheduleDelay - Schedule Mode DAILY");
				actionDelay = getDailyDelay();
			}
			break;
			
			case SCHEDULE_MODE_AT_CHANGES_WEEKLY : 
			{
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getScheduleDelay - Schedule Mode WEEKLY");
				int defDayOfWeek = _sharedPreferencesManager.getInt(PREFS_SYNC_DAYOFWEEK, DEFAULT_AUTOSYNC_DAY_OF_WEEK);
				actionDelay = getWeeklyDelay(a_CurrentTime, defDayOfWeek);
			}
			break;
			
			case SCHEDULE_MODE_AT_CHANGES_MONTHLY : 
			{
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getScheduleDelay - Schedule Mode MONTHLY");
				int defDayOfMonth = _sharedPreferencesManager.getInt(PREFS_SYNC_DAYOFMONTH, DEFAULT_AUTOSYNC_DAY_OF_MONTH);
				actionDelay = getMonthlyDelay(a_CurrentTime, defDayOfMonth);
			}
			break;
			
			default:
				break;
		}
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getScheduleDelay - Schedule in #days " + actionDelay);
		return actionDelay;
	}
	
	/**
	 * Get the repeating interval
	 * @return the interval in milliseconds, -1 if none
	 */
	protected long getRepeatInterval(){
		
		switch(_scheduleMode){
			case SCHEDULE_MODE_AT_CHANGES_OFF:
				// Even with the schedule off, a 30-day repeat is registered. It serves the
				// reminder path; whether an alarm exists at all depends on getScheduleDelay
				// returning a value other than -1.
				return 2592000000L; // 30 days
			case SCHEDULE_MODE_AT_CHANGES_DAILY : 
				return 86400000L; // 1 day
			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				return 604800000L; // 7 days
			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				return 2592000000L; // 30 days
			case SCHEDULE_MODE_AT_ANY_CHANGES:
				switch(_scheduleModeAtChanges){				
				case SCHEDULE_MODE_AT_CHANGES_DAILY:
					return 86400000L;
				case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
					return 604800000L;
				case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
					return 2592000000L;
				case SCHEDULE_MODE_AT_CHANGES_OFF:
					break;
				}
			// ANY_CHANGES with a sub-mode of OFF or unknown falls through into default and returns
			// -1, meaning there is no repeat.
			default: //SCHEDULE_MODE_AT_CHANGES_OFF
					return -1;
		}	
	}
	
	protected boolean isScheduleReminderEnabled(){
		return _sharedPreferencesManager.getBoolean(PREFS_REMINDER, DEFAULT_ENABLE_SYNC_REMINDER);
	}
	
	protected boolean enableScheduleReminder(boolean bValue){
		_sharedPreferencesManager.putBoolean(PREFS_REMINDER, bValue);
		return _sharedPreferencesManager.commit();
	}
	
	/**
	 * Check the delay since boot, the content modifications and whether a sync can be launched
	 * @return true if the action can be launched
	 */
	protected boolean canLaunchAction(Context context) {
		
		// Discard the sync request if we triggered to early (boot) -> wait for next update
		if(SystemClock.elapsedRealtime() < 60000){
			if(CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "canLaunchAction delay since boot is too short drop action");
			return false;
		}

		int[] dbIds = _sharedPreferencesManager.getDbIdsForScheduledSync(_syncManager.getDeclaredDbIds());
		if (!checkIfContentMustBeModified(dbIds)) {
			if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "canLaunchAction no modification => no notification");
			return false;
		}
		else {
			int iRes = _syncManager.getCanLaunchSync(true);

			// Only a result of 0 allows the sync; every other code drops this run.
			switch(iRes){
			case 0:
				break;
			case 8216:
				return false;
			default:
				if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "onReceive Wifi activated drop the sync");
				return false;
		}
		return true;
		}
	}
	
	/**
	 * execute the scheduled action.
	 */
	protected void launchAction(Context context){
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "launchAction ");
		
		int[] dbIds = _sharedPreferencesManager.getDbIdsForScheduledSync(_syncManager.getDeclaredDbIds());
		// An empty array still starts a sync; only null skips it.
		if (dbIds != null){
			TSyncParam tSyncParam = new TSyncParam(context);
			tSyncParam.setSyncCmd(SyncCoreServices.SYNC_CMD_MULTI_DBS);
			tSyncParam.setDbIds(dbIds);
			tSyncParam.setSyncMainType("sync");
			tSyncParam.setResume(false);
			tSyncParam.setSyncType(SyncCoreServices.SYNC_TYPE_SCHEDULED);
			tSyncParam.setRetrySync(false);
			tSyncParam.setStopIfNoChange(false);
			tSyncParam.setRoaming(_syncManager.syncWhileRoamingEx());
			_syncManager.startSyncAsap(tSyncParam);
		}
	}
	
	/**
	 * Check the content to see if there is content modified
	 * @return true if contents has been modified
	 */
	private boolean isContentModified(int[] a_nDbIds){
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isContentModified mbCheckForModificationBeforeAction ");
		int nCount = 0;
		// The search stops at the first database with pending modifications. Null or empty input
		// counts as unmodified.
		if(a_nDbIds!=null){
			for (int dbId:a_nDbIds) {
				nCount = _syncManager.getModificationNb(dbId);
				if (nCount > 0){
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isContentModified modifications detected for dbid " + dbId);
					return true;
				}
			}
			
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isContentModified no modification => no notification");
		}
		
		return false;
	}
	
	private boolean checkIfContentMustBeModified(int[] a_DbIds)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "checkIfContentMustBeModified mbCheckForModificationBeforeAction " + _bCheckForModificationBeforeAction);
		// When checking is disabled, every action counts as having modifications.
		if(_bCheckForModificationBeforeAction){
			return isContentModified(a_DbIds);
		}
		else{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isContentModified retrun true");
			return true;
		}
	}
	
    // Daily schedule: next day
	private int getDailyDelay()
	{
		return 1;
	}

	private int getWeeklyDelay(Calendar a_CurrentTime, int a_DayOfWeek)
	{
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getWeeklyDelay - DayOfWeek = " + a_DayOfWeek);
		int currentDayOfWeek = a_CurrentTime.get(Calendar.DAY_OF_WEEK);
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getWeeklyDelay - CurrentDayOWeek = " + currentDayOfWeek);
        
		// set the number of days and relate it to the number of week if > week
		int dayOfWeekUpdate = (currentDayOfWeek >= a_DayOfWeek)?(DAYS_IN_WEEK + a_DayOfWeek):a_DayOfWeek;
		int result = (dayOfWeekUpdate - currentDayOfWeek) * ONE_DAY;

		return result;	
	}
	
    private int getMonthlyDelay(Calendar a_CurrentTime, int a_DayOfMonth)
    {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getMonthlyDelay - DayOfMonth = " + a_DayOfMonth);
        int currentDayOfMonth = a_CurrentTime.get(Calendar.DAY_OF_MONTH);
        
        // Despite its name, this holds the length of the current month, not the days remaining.
        // The calendar is moved forward one month to read the next month's length and then moved
        // back. The day of month is re-set afterwards because adding a month can clamp it, for
        // example 31 January becomes 28 February. This method changes the caller's calendar in
        // place, so the day must be restored before getNextAlarmTime adds the delay.
        int daysLeftThisMonth = a_CurrentTime.getActualMaximum(Calendar.DATE);
        a_CurrentTime.add(Calendar.MONTH, 1);
        int daysOfNextMonth = a_CurrentTime.getActualMaximum(Calendar.DATE);
        a_CurrentTime.add(Calendar.MONTH, -1);
        a_CurrentTime.set(Calendar.DAY_OF_MONTH, currentDayOfMonth);
        
        
        int result = -1;
        
        // the case synch selected a day after current day -> this month
        if(currentDayOfMonth < a_DayOfMonth){
            // A target day beyond this month's length falls on the last day instead. For example,
            // a target of 31 in a 30-day month on day 10 gives 20 days.
            if(a_DayOfMonth > daysLeftThisMonth) // if this month is smaller -> synch on its last day
                result = (daysLeftThisMonth-currentDayOfMonth) * ONE_DAY;
            else
                result = (a_DayOfMonth-currentDayOfMonth) * ONE_DAY;
        }
        // the case synch selected a day before current day -> next month
        else {
            // Next-month case: the days to the end of this month plus the target day, capped at
            // the length of next month. On day 31 of a 31-day month with target 1, the result is 0
            // + 1 = 1 day; on day 15 with target 10, it is 16 + 10 = 26 days. ONE_DAY multiplies
            // only the capped target term, which is harmless while ONE_DAY is 1.
            result = daysLeftThisMonth - currentDayOfMonth + ((a_DayOfMonth > daysOfNextMonth)?(daysOfNextMonth):(a_DayOfMonth)) * ONE_DAY;
        }
        
        // finally if the delay is zero and the day is not yet set
        // last day of the month case
        if ((result == 0) && (a_DayOfMonth > daysLeftThisMonth))
        {
            result = daysLeftThisMonth-currentDayOfMonth;
            if (result == 0) {
                Calendar next = Calendar.getInstance();
                int year = a_CurrentTime.get(Calendar.YEAR);
                int month = a_CurrentTime.get(Calendar.MONTH);
                int day = a_CurrentTime.get(Calendar.DAY_OF_MONTH);
                
                if (month == Calendar.DECEMBER) {
                    month = Calendar.JANUARY;
                    year = year + 1;
                } else {
                    month = month + 1;
                }
                
                int lastDayOfMonth = getLastDayOfMonth(month, year);
                int newDay = Math.min(day, lastDayOfMonth);
                
                next.set(Calendar.YEAR, year);
                next.set(Calendar.MONTH, month);
                next.set(Calendar.DAY_OF_MONTH, newDay);
                
                // The difference is in milliseconds between two calendars; dividing by 86400000
                // converts it to days. The calendar "next" keeps the current wall-clock time,
                // while a_CurrentTime has the reminder hour and minute, so Math.round absorbs the
                // part-day gap.
                double diff = (next.getTimeInMillis() - a_CurrentTime.getTimeInMillis()) / (86400000.0 * ONE_DAY);
                result = (int) Math.round(diff);
            } else {
                result = result * ONE_DAY;
            }
        }
        
        return result;
    }
	
	/**
	* Gets the number of days in the month of the given year.
	*/
	private int getLastDayOfMonth(int month, int year) {
		if (month == Calendar.FEBRUARY) {
	        // This is the Gregorian leap-year rule. For example, 2000 and 2024 give 29, while 1900
	        // gives 28. The month argument is 0-based as with Calendar constants, so it indexes
	        // NUMBER_OF_DAYS directly.
	        return (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? 29 : 28;
	    } else {
	        return NUMBER_OF_DAYS[month];
	    }

	}

	/**
	 * Reset the value for default schedule mode
	 * @param a_Context
	 * 		application context
	 */
	private void resetSettings(Context a_Context){
		_sharedPreferencesManager.putInt(PREFS_SYNC_SCHEDULE, DEFAULT_AUTOSYNC_MODE);
		
		// A configured default of 0 means "today" for both the weekday and the day of month.
		int defDay = DEFAULT_AUTOSYNC_DAY_OF_WEEK==0?DateTools.getCurrentDayOfWeek():DEFAULT_AUTOSYNC_DAY_OF_WEEK;
		_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFWEEK, defDay);
		defDay = DEFAULT_AUTOSYNC_DAY_OF_MONTH==0?DateTools.getCurrentDayOfMonth():DEFAULT_AUTOSYNC_DAY_OF_MONTH;
		_sharedPreferencesManager.putInt(PREFS_SYNC_DAYOFMONTH, defDay);
		
		_sharedPreferencesManager.putBoolean(PREFS_FIRST_LAUNCH, false);
		_sharedPreferencesManager.commit();
		
		
	}

}
