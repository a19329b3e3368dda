package com.vallevel.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.impl.ScheduleController.IScheduleListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ScheduleManager that makes the link between service and Schedule Controllers
 * 
 */
public class ScheduleManager extends BAbstractServiceComponent {

	/** The Constant NAME. */
	public static final String NAME = "ScheduleManager";

	/** The Constant TAG. */
	private static final String TAG = NAME + " - ";

	/** The Constant LOCAL_DEBUG. */
	private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

	/** The _context_. */
	private Context _context = null;

	/** The _b started. */
	private boolean _bStarted = false;

	/** The _schedule share object. */
	private ScheduleShareObject _scheduleShareObject = null;

	/** The _schedule controller list. */
	private Map<ScheduleController.IScheduleListener, ScheduleController> _scheduleControllerList = null;

	/**
	 * Key under which the share object is created; clients look up the registration interface by
	 * this name.
	 */
	public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";

	/**
	 * Only an intent whose "com.vallevel.service.command" extra equals this string, ignoring case,
	 * is forwarded to the schedule controllers.
	 */
	public static final String COMMAND_REMINDER_ALARM = "service.sync.ScheduleManager.COMMAND_REMINDER_ALARM";

	/**
	 * The Class ScheduleShareObject.
	 */
	private class ScheduleShareObject extends ShareObject implements IScheduleListenerRegister {

		/**
		 * Instantiates a new schedule share object.
		 * 
		 * @param a_name
		 *            A name for this share object
		 * @param a_owner
		 *            A reference of the BaseService creating this ShareObject
		 */
		public ScheduleShareObject(String a_name, Object a_owner) {
			super(a_name, a_owner);
		}

		/**
		 * Creates, arms and enables one controller per listener; a listener already in the map is
		 * ignored, so its first alarm time, interval and ids are not updated by registering again.
		 */
		@Override
		public void registerScheduleListener(IScheduleListener a_listener, long a_timeFirstScheduleAlarm, long a_timeBetweenScheduleAlarm,
				int a_scheduleServiceID, int a_CommandID) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "registerScheduleListener");
			if (_scheduleControllerList != null) {
				if (a_listener != null) {
					// The map is keyed by listener, so this check keeps one controller per
					// listener and blocks a second alarm for it.
					if (_scheduleControllerList.containsKey(a_listener) == false) {
						ScheduleController controller = new ScheduleController();
						// The controller gets the context before its listener and alarm are set,
						// and is enabled only after setAlarm, so it never runs without an alarm.
						controller.onCreate(_context);
						controller.setIScheduleListener(a_listener);
						controller.setAlarm(a_timeFirstScheduleAlarm, a_timeBetweenScheduleAlarm, a_scheduleServiceID, a_CommandID);
						controller.enableSchedule(true);
						_scheduleControllerList.put(a_listener, controller);
					} else if (CoreConfig.DEBUG)
						Log.i(CoreConfig.TAG_APP, TAG + "registerScheduleListener a_IScheduleListener already registered");

				} else {
					Log.e(CoreConfig.TAG_APP, TAG + "registerScheduleListener FAILED listener null");
				}
			} else {
				// The map is null before onCreate and after onDestroy, so registration outside
				// that window is only logged.
				Log.e(CoreConfig.TAG_APP, TAG + "registerScheduleListener FAILED mBatteryEventListenerList null");
			}
		}

		/**
		 * @see com.vallevel.service.impl.ScheduleManager.IScheduleListenerRegister#registerScheduleListener(com.vallevel.service.impl.ScheduleController.IScheduleListener,
		 *      long, long)
		 */
		@Override
		public void registerScheduleListener(IScheduleListener a_listener, long a_timeFirstScheduleAlarm, long a_timeBetweenScheduleAlarm) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "registerScheduleListener");
			if (_scheduleControllerList != null) {
				if (a_listener != null) {
					if (_scheduleControllerList.containsKey(a_listener) == false) {
						ScheduleController controller = new ScheduleController();
						controller.onCreate(_context);
						controller.setIScheduleListener(a_listener);
						// -1 is passed where the other overload takes a service id and a command
						// id.
						controller.setAlarm(a_timeFirstScheduleAlarm, a_timeBetweenScheduleAlarm, -1, -1);
						controller.enableSchedule(true);
						_scheduleControllerList.put(a_listener, controller);
					} else if (CoreConfig.DEBUG)
						Log.i(CoreConfig.TAG_APP, TAG + "registerScheduleListener a_IScheduleListener already registered");

				} else {
					Log.e(CoreConfig.TAG_APP, TAG + "registerScheduleListener FAILED listener null");
				}
			} else {
				Log.e(CoreConfig.TAG_APP, TAG + "registerScheduleListener FAILED mBatteryEventListenerList null");
			}
		}

		/**
		 * A null listener clears every controller from the map, but only a non-null listener's
		 * controller is disabled first.
		 */
		@Override
		public void unregisterScheduleListener(IScheduleListener a_listener) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "registerScheduleListener");
			if (_scheduleControllerList != null) {
				if (a_listener != null) {
					ScheduleController controller = _scheduleControllerList.get(a_listener);
					// A listener that was never registered has no controller; remove is then a
					// no-op.
					if (controller != null) {
						controller.enableSchedule(false);
					}

					_scheduleControllerList.remove(a_listener);
				} else {
					// Cleared controllers are dropped without enableSchedule(false).
					_scheduleControllerList.clear();
				}
			} else {
				Log.e(CoreConfig.TAG_APP, TAG + "registerScheduleListener FAILED mBatteryEventListenerList null");
			}

		}
	}

	/**
	 * The Interface IScheduleListenerRegister.
	 */
	public interface IScheduleListenerRegister {

		/**
		 * Register schedule listener.
		 * 
		 * @param a_listener
		 *            A IScheduleListener listener to register
		 * 
		 * @param a_timeFirstScheduleAlarm
		 *            The time first schedule alarm.
		 * @param a_timeBetweenScheduleAlarm
		 *            The time between schedule alarm.
		 * @param a_scheduleServiceID
		 *            The schedule service id.
		 * @param a_CommandID
		 *            The command id.
		 */
		public void registerScheduleListener(IScheduleListener a_listener, long a_timeFirstScheduleAlarm, long a_timeBetweenScheduleAlarm,
				int a_scheduleServiceID, int a_CommandID);

		/**
		 * Register schedule listener.
		 * 
		 * @param a_listener
		 *            the listener
		 * @param a_timeFirstScheduleAlarm
		 *            the time first schedule alarm
		 * @param a_timeBetweenScheduleAlarm
		 *            the time between schedule alarm
		 */
		public void registerScheduleListener(IScheduleListener a_listener, long a_timeFirstScheduleAlarm, long a_timeBetweenScheduleAlarm);

		/**
		 * Unregister schedule listener.
		 * 
		 * @param a_scheduleListener
		 *            A IScheduleListener of the registered Listener to unregister
		 */
		public void unregisterScheduleListener(IScheduleListener a_scheduleListener);
	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#onCreate(com.vallevel.service.IServiceManager,
	 *      com.vallevel.service.ServiceParserConfig.TServiceParameters, java.util.Map)
	 */
	@Override
	public void onCreate(IServiceManager a_parent, ServiceParserConfig.TServiceParameters a_serviceParameters, Map<String, ShareObject> a_properties) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");

		// The context is kept for controllers created later at registration.
		_context = a_parent.getContext();

		// The map and share object exist only between onCreate and onDestroy; the register methods
		// check the map for null.
		_scheduleControllerList = new HashMap<ScheduleController.IScheduleListener, ScheduleController>();
		_scheduleShareObject = new ScheduleShareObject(SCHEDULE_SHARE_OBJECT, this);
	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#onStart(android.os.Bundle)
	 */
	@Override
	public void onStart(Bundle a_args) {
		if (LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG + "onStart");

		_bStarted = true;
	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG + "onDestroy");

		_bStarted = false;
		// Dropping the map makes later register and unregister calls log an error and return.
		// Controllers in it are not disabled here: their alarms start the service again through
		// BAbstractServiceBootObserver, whose components register their schedules anew.
		_scheduleControllerList = null;
		_scheduleShareObject = null;
		_context = null;
	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#isStarted()
	 */
	@Override
	public boolean isStarted() {
		return _bStarted;
	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#backGroundRequired()
	 */
	@Override
	public boolean backGroundRequired() {
		// This component never asks the service to stay in the background.
		return false;
	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#onNewCommand(android.content.Intent)
	 */
	@Override
	public void onNewCommand(Intent a_intent) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand");

		// Extract command
		String command = a_intent.getStringExtra("com.vallevel.service.command");

		// getStringExtra returns null when the extra is absent; such an intent is not forwarded.
		if (COMMAND_REMINDER_ALARM.equalsIgnoreCase(command)) {
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "==========> COMMAND_REMINDER_ALARM <==========");

			if (_scheduleControllerList != null) {
				// Every registered controller receives the same alarm intent; each controller
				// decides whether the alarm is its own.
				for (Map.Entry<ScheduleController.IScheduleListener, ScheduleController> cEntry : _scheduleControllerList.entrySet()) {
					ScheduleController controller = cEntry.getValue();
					controller.reminderAlarm(a_intent);
				}
			}

		}

	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#onBind(android.content.Intent)
	 */
	@Override
	public Object onBind(Intent a_intent) {
		return null;
	}

	/**
	 * @see com.vallevel.service.BAbstractServiceComponent#getShareObject()
	 */
	@Override
	public ShareObject getShareObject() {
		// Null before onCreate and after onDestroy.
		return _scheduleShareObject;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

}
