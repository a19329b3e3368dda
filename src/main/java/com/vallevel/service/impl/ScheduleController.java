/*
 * Wraps AlarmManager to raise a reminder broadcast at a set time, either once or repeatedly, and
 * hands each delivered broadcast to one registered IScheduleListener. Calls must follow this
 * order: onCreate supplies the context, wake lock and AlarmManager; setIScheduleListener then
 * setAlarm build the PendingIntent tagged with the listener's class name; enableSchedule arms or
 * cancels it. When the broadcast comes back, reminderAlarm runs the listener only if the class
 * name in the intent matches the current listener, holding a partial wake lock for the duration.
 */
package com.vallevel.service.impl;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;

import java.util.Calendar;

/**
 * Plain helper rather than a service component; the owner forwards lifecycle calls and incoming
 * reminder broadcasts to it.
 */
public class ScheduleController
{
    private static final String TAG = "ScheduleController - ";
    private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
    
    /* Schedules a reminder alarm broadcast and forwards it to the registered listener,
     * holding a wake lock while the listener runs.
     */
    public static final String ACTION_REMINDER_ALARM  = "service.sync.ScheduleManager.reminderalarm";
    /**
     * Used both as a day count for scheduleNextAction and as the constructor's default for
     * _reminderPeriod.
     */
    protected static final int ONE_DAY = 1;
    
    /**
     * Extra key carrying the listener's class name, matched again in reminderAlarm.
     */
    protected static final String PARAM_LISTENER = "PARAM_LISTENER";
    
    /**
     * Non-reference-counted, so one release frees it however many times it was acquired.
     */
    protected PowerManager.WakeLock     _wakeLock;
    /**
     * Absolute wall-clock time in milliseconds; a negative value makes scheduleNextAction derive
     * it from _reminderHour and _reminderMinute.
     */
    protected long                      _reminderTime;
    protected long                      _reminderPeriod;
    protected int                       _reminderHour;
    protected int                       _reminderMinute;

    // --> pending broadcast fired by the alarm
    protected PendingIntent             _intent;

    // --> Refference to the phone current context
    protected Context                   _context;
    // --> System Alarm Manager
    protected AlarmManager              _alarmManager;


    public static  interface IScheduleListener
    {
        public void manageAction(Context context,Intent intent);
    }
    /**
     * Only one listener is kept; setting another replaces it, and broadcasts tagged with the old
     * class name are then ignored.
     */
    protected IScheduleListener _iScheduleListener;
    
    
    public ScheduleController()
    {
        _reminderPeriod = ONE_DAY;
    }
    
    public void onCreate(Context context)
    {
        // --> set the context
        _context = context;

        // --> hour and minutes of the reminder. Maximum range is 0 - 23 for hours and 0 - 59 fos minutes
        _reminderHour = 00;
        _reminderMinute = 00;

        // Tagged "ReminderWakeLock" so it can be told apart in wake-lock diagnostics.
        PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
        _wakeLock.setReferenceCounted( false );

        // --> get the alarm manager
        _alarmManager = (AlarmManager)_context.getSystemService( Context.ALARM_SERVICE );
    }

    public void onDestroy()
    {
        close();

        // --> release some resources
        _intent = null;
        _wakeLock = null;
        _alarmManager = null;
        _iScheduleListener = null;
        _context = null;
    }

    public void setIScheduleListener(IScheduleListener iScheduleListener)
    {
        _iScheduleListener = iScheduleListener;
    }
    
    /**
     * Stores the schedule but does not arm it; enableSchedule(true) must follow. Because the
     * request code comes from the current time, each call yields a new PendingIntent and
     * cancellation here only reaches the latest one.
     */
    public void setAlarm(long iReminderTime,long irepeatTimeInMillis,int iReminderHour,int iReminderMinute)
    {
        _reminderTime = iReminderTime;
        _reminderHour = iReminderHour;
        _reminderMinute = iReminderMinute;
        _reminderPeriod = irepeatTimeInMillis;
        
        Intent intent = new Intent( DeviceServiceApi.getAction(_context,ACTION_REMINDER_ALARM) );
        // Without a listener set beforehand, the extra is missing and reminderAlarm ignores the
        // broadcast.
        if(_iScheduleListener != null)
            intent.putExtra(PARAM_LISTENER, _iScheduleListener.getClass().getName());
            
        _intent = PendingIntent.getBroadcast(_context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void enableSchedule(boolean bOnOff)
    {
        if( LOCAL_DEBUG )
        {
            Log.v(CoreConfig.TAG_APP, TAG + "enableSchedule bOnOff " + bOnOff );
        }
        // false cancels the stored PendingIntent; true replaces any existing alarm and schedules
        // from tomorrow.
        if(bOnOff == false )
        {
            // find and cancel there schedule
            _alarmManager.cancel( _intent );
        }
        else
        {
            // cancel any previous schedule and set the new one
            scheduleNextAction( true , false , ONE_DAY); 
        }

    }


    public void reminderAlarm(Intent intent)
    {
        //protect against missing listener or intent
        if(_iScheduleListener != null && intent != null)
        {
            // Compared with the current listener's class name so a broadcast built for another
            // listener is not run.
            String strListener = intent.getStringExtra(PARAM_LISTENER);
            if( !TextUtils.isEmpty( strListener ) )
            {
                if(LOCAL_DEBUG)
                {
                    Log.d( CoreConfig.TAG_APP, TAG + "reminderAlarm name strListener" + strListener + " reminderAlarm matching name _iScheduleListener.getClass().getName()" + _iScheduleListener.getClass().getName() );
                }
                if( TextUtils.equals( strListener , _iScheduleListener.getClass().getName() ) )
                {
                    if( CoreConfig.DEBUG )
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "reminderAlarm: acquire Wakelock " + _wakeLock.toString() );
                    }
                    // Held only while manageAction runs synchronously; work the listener starts on
                    // other threads is not covered.
                    _wakeLock.acquire();
                    {
                        // --> allow the manageAction execution
                        _iScheduleListener.manageAction(_context,intent);

                        // --> release the wake lock if it is still held
                        if( _wakeLock.isHeld() )
                        {
                            if( CoreConfig.DEBUG )
                            {
                                Log.v(CoreConfig.TAG_APP, TAG + "reminderAlarm Release WakeLock " + _wakeLock.toString() );
                            }
                            _wakeLock.release();
                        }
                    }
                }
                
            }
            else
            {
                if( CoreConfig.DEBUG )
                {
                    Log.w(CoreConfig.TAG_APP, TAG + "reminderAlarm strListener invalid" );
                }
            }
        }
        else
        {
            if( CoreConfig.DEBUG )
            {
                Log.w(CoreConfig.TAG_APP, TAG + "==========> ALARM listener not defined <==========" );
            }
        }
    }

    protected void close()
    {
        if(LOCAL_DEBUG)
        {
            Log.v(CoreConfig.TAG_APP, TAG + "close" );
        }
    }

    
    /**
     * Create next schedule intent for the Right Scheduler Controller
     * 
     * @param cancelPrevious
     *        true if previous action should be canceled
     */
    @SuppressLint("ShortAlarm")
    private void scheduleNextAction(boolean cancelPrevious , boolean checkActiveHours , int iDaysHowManyToAdd)
    {
        // Cancels by PendingIntent identity, so only the alarm created by the latest setAlarm is
        // removed.
        if(cancelPrevious)
        {
            // find and cancel there schedule intent
            _alarmManager.cancel( _intent );
        }

        // Example: now day D 15:42:10, iDaysHowManyToAdd 1, hour 8, minute 30 gives D+1 08:30:10;
        // seconds and milliseconds keep the current values, and the result is stored so later
        // calls reuse it.
        if(_reminderTime < 0)
        {
            Calendar currentCalender = Calendar.getInstance();
            currentCalender.setTimeInMillis(System.currentTimeMillis());
            currentCalender.add(Calendar.DAY_OF_YEAR,  iDaysHowManyToAdd);

            currentCalender.set(Calendar.HOUR_OF_DAY, _reminderHour );
            currentCalender.set(Calendar.MINUTE, _reminderMinute );
            _reminderTime = currentCalender.getTimeInMillis();
        }
        
        // A positive period in milliseconds gives a repeating RTC_WAKEUP alarm; zero or less
        // schedules a single alarm.
        if(_reminderPeriod > 0)
        {
            _alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, _reminderTime , _reminderPeriod, _intent);
        }
        else
        {
            _alarmManager.set(AlarmManager.RTC_WAKEUP, _reminderTime , _intent);
        }
    }
}
