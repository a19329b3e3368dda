package com.vallevel.service.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * The Class BAbstractContentObserver
 * 
 */

public abstract class BAbstractContentObserver implements BAbstractObserversManager.INotificationObserver {
	/** The Constant TAG. */
	private static final String TAG = "BAbstractContentObserver - ";

	/** The Constant LOCAL_DEBUG. */
	protected static final boolean LOCAL_DEBUG = DataObserversManager.LOCAL_DEBUG;

	/**
	 * Milliseconds waited in each debounce step before the manager is notified.
	 */
	private static final int CHECK_INTERVAL_DEFAULT = 5000;

	protected Context _context = null;

	protected DataObserversManager.NotificationContentChanged _type = null;

	protected ArrayList<DatabaseObserver> _observerList = null;

	protected DataObserversManager _observersManager = null;

	protected boolean _observerRegistered = false;

	protected Uri[] _tabUri;

	private boolean _checkDelay = false;

	/**
	 * Counter of changes received during the delay
	 */
	private int _cptSyncAuto = 0;

	private MyThread _checkThread = null;

	/**
	 * Made when this object is built, so it uses the looper of the thread that builds it. Every
	 * DatabaseObserver posts onChange through it.
	 */
	private Handler _handler = new Handler();

	/** The check interval (millisecond). */
	private int _checkInterval = CHECK_INTERVAL_DEFAULT;

	/** Value of the AfterNChanges parameter */
	private int _afterNChanges = 1;

	/** Value of the PromptAtChanges parameter */
	private boolean _promptAtChange = false;

	@Override
	public void setManager(BAbstractObserversManager a_observersManager) {
		_observersManager = (DataObserversManager) a_observersManager;
	}

	@Override
	public void onCreate(Context a_context, Map<String, String> a_parameters) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");

		_context = a_context;
		_checkInterval = CHECK_INTERVAL_DEFAULT;
		if (a_parameters != null) {
			// A missing key makes parseBoolean return false. A non-numeric CheckInterval or
			// AfterNChanges throws NumberFormatException out of onCreate.
			_promptAtChange = Boolean.parseBoolean(a_parameters.get("PromptAtChanges"));
			String stringValue = a_parameters.get("CheckInterval");
			if (stringValue != null) {
				// Reset before parsing so that a parameter map without the key falls back to 5000
				// ms.
				_checkInterval = Integer.parseInt(stringValue);
			}
			stringValue = a_parameters.get("AfterNChanges");
			if (stringValue != null) {
				_afterNChanges = Integer.parseInt(stringValue);
			}
		}
	}

	@Override
	public void onNewCommand(Intent a_intent) {

	}

	@Override
	public void enable(boolean a_bEnable) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "enable a_bEnable " + a_bEnable);
		if (a_bEnable) {
			registerContentObserver();
		} else {
			unregisterContentObserver();
		}

	}

	@Override
	public boolean isEnabled() {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "isEnabled " + _observerRegistered);
		return _observerRegistered;
	}

	@Override
	public void onDestroy() {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");

		close();
	}

	public void close() {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "close");
		unregisterContentObserver();
	}

	/**
	 * Subclasses must set _tabUri before this runs, or the loops fail on a null array.
	 */
	protected void registerContentObserver() {
		if (_observerRegistered) {
			if (LOCAL_DEBUG)
				Log.i(CoreConfig.TAG_APP, TAG + "registerContentObserver: observer already registered.");
			return;
		}
		// A list that is still present while the flag is false is left over from an earlier
		// registration. Its observers are unregistered first so that no URI is watched twice.
		if (_observerList != null) {
			Log.e(CoreConfig.TAG_APP, TAG + "setObserver: previous observer not unregistered!");
			for (int i = 0; i < _observerList.size(); ++i) {
				_context.getContentResolver().unregisterContentObserver(_observerList.get(i));
			}
			_observerList = null;
			_observerRegistered = false;
		}
		if (LOCAL_DEBUG) {
			for (int i = 0; i < _tabUri.length; ++i) {
				Log.d(CoreConfig.TAG_APP, TAG + "setObserver: registering database " + _tabUri[i]);
			}
		}

		_observerList = new ArrayList<DatabaseObserver>();
		for (int i = 0; i < _tabUri.length; ++i) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "SyncDatabaseObserver: register URI " + _tabUri[i].toString());
			// Each DatabaseObserver registers itself with the content resolver in its constructor,
			// so adding it to the list is enough.
			_observerList.add(new DatabaseObserver(_context, _tabUri[i]));
		}
		_observerRegistered = true;
	}

	private void unregisterContentObserver() {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "unregisterContentObserver");

		// Nothing happens unless the flag is set; unregistering twice, or before registering, is
		// harmless.
		if (_observerRegistered) {
			if (_observerList != null) {
				for (int i = 0; i < _observerList.size(); ++i) {
					_context.getContentResolver().unregisterContentObserver(_observerList.get(i));
				}
				_observerList = null;
				_observerRegistered = false;
			}

		}
	}

	/**
	 * Notify the manager after a delay, grouping the changes received in the meantime.
	 */
	private void launchWithDelay(Uri aUri) {

		// Only one thread runs at a time. A change that arrives during the wait adds at most one
		// more interval, because the counter stops at 2. Example: 5000 ms interval with repeated
		// changes gives a total wait of about 10 s.
		if (_checkDelay) {
			if (_cptSyncAuto < 2) {
				_cptSyncAuto++;
				if (LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP, TAG + "launchWithDelay, add a delay");
			}
		} else {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "launchWithDelay: launch thread.");
			// Starts the countdown at one interval for the first change.
			_cptSyncAuto = 1;
			_checkDelay = true;
			// The thread reports the first URI only. URIs that change later in the same window are
			// folded into this single notification.
			_checkThread = new MyThread(aUri);
			_checkThread.start();
		}

	}

	private class MyThread extends Thread {

		Uri uri = null;

		public MyThread(Uri aUri) {
			uri = aUri;
		}

		@Override
		public void run() {
			// Wait for other changes coming from content observer
			if (LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP, TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = " + _cptSyncAuto);

			// The counter is shared with launchWithDelay without synchronisation; the loop ends
			// when it reaches 0.
			while (_cptSyncAuto > 0) {

				try {
					if (LOCAL_DEBUG)
						Log.v(CoreConfig.TAG_APP, TAG + "launchWithDelay.run, we wait for ms: " + _checkInterval);

					Thread.sleep(_checkInterval);

				} catch (Exception ex) {
					Log.e(CoreConfig.TAG_APP, TAG + "launchWithDelay.run: exception" + ex);
				}

				_cptSyncAuto--;
				if (LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP, TAG + "launchWithDelay.run, cptSyncAuto = " + _cptSyncAuto);
			}

			// Notify the manager
			try {
				// A failing listener is logged here, so the flag below is still reset and later
				// changes can start a new thread.
				if (_observersManager != null)
					_observersManager.onContentChangedNotification(_type, uri, null);
			} catch (Exception ex) {
				Log.e(CoreConfig.TAG_APP, TAG + "launchWithDelay.run: onContentChangedNotification exception" + ex);
			}
			// Cleared only after notifying; a change that arrives before this line only moves the
			// counter and does not cause a second notification.
			_checkDelay = false;
			_checkThread = null;
		}
	}

	/**
	 * The Class SyncDatabaseObserver.
	 */
	protected class DatabaseObserver extends ContentObserver {

		/** The Constant TAG. */
		private static final String TAG = "SyncDatabaseObserver - ";

		/** the content Uri to monitor */
		private Uri _uri;

		/**
		 * Instantiates a new synchronisation database observer.
		 * 
		 * @param a_uri
		 *            the uri
		 */
		public DatabaseObserver(Context a_context, Uri a_uri) {
			// Uses the outer class's handler, so onChange runs on that handler's thread.
			super(_handler);
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "SyncDatabaseObserver a_uri " + a_uri);
			_uri = a_uri;
			// true also watches descendant URIs of _uri.
			a_context.getContentResolver().registerContentObserver(_uri, true, this);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Changes made through this observer itself are not reported.
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP, TAG + "onChange = " + selfChange);

			// we still try to check delay to avoid loosing information to be checked
			launchWithDelay(_uri);
		}

	}

}
