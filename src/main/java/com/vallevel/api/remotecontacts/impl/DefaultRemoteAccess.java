/*
 * Runs the remote-access API on top of a device-side service. refreshContactsActivity sends a
 * refresh command with three past dates to the RemoteAccessManager service, and the service's
 * replies arrive in onReceiveEvent, which hands each intent to notifyIntent on its own thread.
 * notifyIntent copies any returned activities into ContactActivityImpl objects in the shared
 * _contactActivityList and notifies observers through notifyState with the mapped state and return
 * code. init must run before observers are registered, because it creates the observer list and
 * saves the context used for commands.
 */
package com.vallevel.api.remotecontacts.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.BAbstractApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.remoteaccess.RemoteAccess;
import com.vallevel.api.remoteaccess.RemoteAccessException;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.remoteaccess.RemoteAccessContactActivity;
import com.vallevel.tools.DateTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Default RemoteAccess implementation
 */
public class DefaultRemoteAccess extends BAbstractApiInstance implements IReceiverEvent, RemoteAccess {
	// ----------------------------------------------------------
	// Logs parameter
	// ----------------------------------------------------------
	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	
	private static final String TAG  = "DefaultRemoteAccess - ";
	
	public static final String UPDATE_USER_PARAMETERS = "api.RemoteAccess.impl.DefaultRemoteAccess.updateUserParameters";
	
	// ----------------------------------------------------------
	// IMPLEMENTATION
	// ----------------------------------------------------------
	// -------------------------------------------------------------------------------
	// Class Conf
	// -------------------------------------------------------------------------------
	// observer
	private RemoteAccessObserverList _observerList;

	/**
	 * Reused across events: each successful non-empty reply clears and refills this one list, and
	 * the same list object is put in the observer map, so an observer holding it sees the next
	 * reply's contents.
	 */
	private ArrayList<ContactActivityImpl> _contactActivityList = new ArrayList<ContactActivityImpl>();
	
	// -------------------------------------------------------------------------------
	// INIT
	// -------------------------------------------------------------------------------
	/**
	 * Initializes the api with a specific {@link Context}.
	 */
	@Override
	public void init(Context aContext, int instanceId) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"init");
		}
		_context = aContext;
		// The observer list exists only after init, so registering, unregistering or notifying
		// before init fails with NullPointerException.
		_observerList = new RemoteAccessObserverList();
	}

	// ----------------------------------------------------------
	// Service API reference management
	// ----------------------------------------------------------
	/**
	 * Get Api Instance key
	 * 
	 * @return ApiInstanceKey The current result from the ApiLauncherFactory
	 *         interface
	 */
	@Override
	public ApiInstanceKey getApiInstanceKey() {
		return ApiInstanceKey.REMOTE_ACCESS;
	}

	@Override
	public void registerObserver(RemoteAccessObserver anObserver) throws RemoteAccessException {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"registerObserver");
		}

		if (anObserver == null) {
			throw new RemoteAccessException(RemoteAccessException.INVALID_PARAMETER);
		}

		_observerList.add(anObserver);
	}

	@Override
	public void unregisterObserver(RemoteAccessObserver anObserver) throws RemoteAccessException {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"unregisterObserver");
		}

		if (anObserver == null) {
			throw new RemoteAccessException(RemoteAccessException.INVALID_PARAMETER);
		}

		// The empty check runs first, so unregistering from an empty list throws
		// NO_REGISTERED_OBSERVER, while a non-empty list gets remove called whether or not the
		// observer was added.
		if (_observerList.isEmpty()) {
			throw new RemoteAccessException(RemoteAccessException.NO_REGISTERED_OBSERVER);
		}

		_observerList.remove(anObserver);
	}

	public void notifyState(RemoteAccessState state, Map<RemoteAccessStateKey, Object> map) throws RemoteAccessException {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"notifyState - State=" + state);
		}
		// A null state throws INVALID_PARAMETER instead of reaching observers; notifyIntent
		// catches and logs it.
		if (state == null) {
			Log.e(CoreConfig.TAG_APP, TAG+"notifyState invalid parameter");
			throw new RemoteAccessException(RemoteAccessException.INVALID_PARAMETER);
		}

		_observerList.notifyObservers(state, map);
	}

	@Override
	protected void close() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"close");
		}

		// Resets the service-started flag on the inherited service observer list; the null check
		// covers a close before init, when no observer list exists yet.
		_serviceObserverList._bServiceStarted = false;

		if (_observerList != null) {
			_observerList.clear();
		}
	}
	
	// -------------------------------------------------------------------------------
	// remoteAccess
	// -------------------------------------------------------------------------------
	private synchronized void notifyIntent(Intent intent) {
		Map<RemoteAccessStateKey, Object> map = new HashMap<RemoteAccessStateKey, Object>();

		int errorCode = intent.getIntExtra("RemoteAccess_error_code", -1);
		int state = intent.getIntExtra("RemoteAccess_state", -1);

		// Codes 0 and 5 count as success, yet observers hear of them only when a non-empty
		// activity list is attached; for example code 0 with an empty or missing list is just
		// logged and no observer is called.
		if (errorCode == 0 || errorCode == 5) {//success
			if (intent.hasExtra("RemoteAccess_reponsevalue_list")) {
				ArrayList<RemoteAccessContactActivity> listConnectionActivity = intent
						.getParcelableArrayListExtra("RemoteAccess_reponsevalue_list");
				
				if (listConnectionActivity != null && !listConnectionActivity.isEmpty()) {
					// Cleared first so the list holds only this reply's entries, converted one by
					// one from the service objects.
					_contactActivityList.clear();
					for (RemoteAccessContactActivity activity : listConnectionActivity) {
						_contactActivityList
								.add(new ContactActivityImpl(activity._date,activity._count, activity._thumbnailUrls));
					}
					// The received list is emptied after its entries are copied.
					listConnectionActivity.clear();
					
					if (LOCAL_DEBUG) {
						Log.d(CoreConfig.TAG_APP, TAG+"notifyIntent - onReceiveEvent  ");
					}
					map.put(RemoteAccessStateKey.RESPONSE_VALUE, _contactActivityList);
					map.put(RemoteAccessStateKey.ERROR_CODE, RemoteAccessApiTools.getRemoteAccessRetCode(errorCode));
					try {
						notifyState(RemoteAccessApiTools.getRemoteAccessState(state), map);
					} catch (RemoteAccessException e) {
						Log.e(CoreConfig.TAG_APP,TAG+"onReceiveEvent", e);
					}
				} else {
					if (CoreConfig.DEBUG) {
						Log.d(CoreConfig.TAG_APP, TAG+"notifyIntent empty OUTPUT_PARAM_RESPONSE_VALUE_LIST");
					}
				}

			} else {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG+"notifyIntent no OUTPUT_PARAM_RESPONSE_VALUE_LIST");
				}
			}
		} else {
			// Any other code, including -1 for a missing extra, notifies observers with only the
			// error code and no response list.
			map.put(RemoteAccessStateKey.ERROR_CODE, RemoteAccessApiTools.getRemoteAccessRetCode(errorCode));
			try {
				notifyState(RemoteAccessApiTools.getRemoteAccessState(state), map);
			} catch (RemoteAccessException e) {
				Log.e(CoreConfig.TAG_APP,TAG+"onReceiveEvent", e);
			}
		}
	}
	
	// -------------------------------------------------------------------------------
	// onEvent : Implements an "OuputEvent" method
	// -------------------------------------------------------------------------------
	@Override
	public void onReceiveEvent(final Intent intent) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"RemoteAccessReceiver - onReceiveEvent");
		}

		// Each event is handled on a new thread, so observers are called off the caller's thread
		// and notifyIntent refills _contactActivityList for one event at a time.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Any exception from notifyIntent is logged rather than left uncaught on the
				// worker thread.
				try {
					notifyIntent(intent);
				} catch (Exception e) {
					Log.e(CoreConfig.TAG_APP, TAG+"onReceiveResult - notifyIntent Exception",e);
				}
			}
		}).start();
	}

	// -------------------------------------------------------------------------------
	// Service State
	// -------------------------------------------------------------------------------

	@Override
	public void onServiceStarted() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"onServiceStarted");
		}

		onServiceStartedAndInitialized();
	}

	/**
	 * Informs all observers that service is started.
	 */
	private void onServiceStartedAndInitialized() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"onServiceStartedAndInitialized ");
		}

		if (_serviceObserverList != null) {
			_serviceObserverList.notifyServiceStartedObservers();
		}
	}

	@Override
	public void refreshContactsActivity() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"refreshContactsActivity ");
		}
		Intent intent = new Intent().putExtra("com.vallevel.service.command","service.impl.RemoteAccessManager.command.refreshcontactactivity");

		// Each set moves the same calendar further back, keeping the current time of day: 1 day,
		// then 7 more, then 23 more, so the three periods lie 1, 8 and 31 days ago.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
		intent.putExtra(" INPUT_PARAM_DATE_PERIOD1", DateTools.dateToISO(calendar.getTimeInMillis()));
		
		// Calendar is lenient by default, so a day below 1 rolls into the previous year; for
		// example on day-of-year 5 this step sets -3, which lands late in the prior December.
		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
		intent.putExtra(" INPUT_PARAM_DATE_PERIOD2", DateTools.dateToISO(calendar.getTimeInMillis()));
		
		calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 23);
		intent.putExtra(" INPUT_PARAM_DATE_PERIOD3", DateTools.dateToISO(calendar.getTimeInMillis()));

		// The three dateToISO strings travel with the refresh command to the RemoteAccessManager
		// target, using the context saved by init.
		DeviceServiceApi.sendCommand(_context, "RemoteAccessManager", intent);
	}
}
