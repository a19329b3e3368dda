/*
 * Watches the device account list and reports changes to the data observers manager as one
 * SYNC_ACCOUNT notification once updates stop arriving. enable adds or removes this object as an
 * AccountManager listener, guarded by _observerRegistered. Each onAccountsUpdated goes through
 * launchWithDelay, which keeps at most one worker thread pending at a time. The worker sleeps
 * while a shared counter stays positive, and updates during the wait raise that counter to
 * postpone the notification.
 */
package com.vallevel.service.observer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;

import java.util.Map;

public class SyncAccountObserver implements OnAccountsUpdateListener,
		BAbstractObserversManager.INotificationObserver, Runnable {
	private static final String TAG = "SyncAccountObserver - ";
	private static final boolean LOCAL_DEBUG = DataObserversManager.LOCAL_DEBUG;

	protected Context _context;

	protected BAbstractContentObserver.DatabaseObserver _observer;

	protected DataObserversManager.NotificationContentChanged _type;

	protected DataObserversManager _observersManager;

	/**
	 * True only after addOnAccountsUpdatedListener succeeded; isEnabled reports it, and register
	 * and unregister check it to avoid adding or removing twice.
	 */
	protected boolean _observerRegistered;

	private Thread _checkThread;

	/**
	 * True while a worker is pending; it stops launchWithDelay from starting a second thread.
	 */
	private boolean _checkDelay;

	/**
	 * Number of sleep intervals the worker still has to wait; launchWithDelay sets it to 1 and
	 * raises it to at most 2.
	 */
	private int _cptSyncAuto;

	private static final int CHECK_INTERVAL_DEFAULT = 5000;
	private int _checkInterval = CHECK_INTERVAL_DEFAULT;

	@Override
	public void onCreate(Context context, Map<String, String> optArgs) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
		}
		_context = context;
		_type = DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT;
	}

	@Override
	public void setManager(BAbstractObserversManager manager) {
		_observersManager = (DataObserversManager) manager;
	}

	@Override
	public void onNewCommand(Intent intent) {
	}

	@Override
	public void enable(boolean enable) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "enable a_bEnable " + enable);
		}

		if (enable){
			registerContentObserver();
		}else{
			unregisterContentObserver();
		}
	}

	@Override
	public boolean isEnabled() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "isEnabled " + _observerRegistered);
		}

		return _observerRegistered;
	}

	@Override
	public void onDestroy() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");
		}
		close();
	}

	public void close() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "close");
		}
		this.unregisterContentObserver();
	}

	/**
	 * register the accounts listener if it is not registered
	 */
	protected void registerContentObserver() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "registerContentObserver");
		}
		
		// already registered
		if (_observerRegistered) {
			if (LOCAL_DEBUG) {
				Log.i(CoreConfig.TAG_APP, TAG + "registerContentObserver: observer already registered.");
			}
			return;
		}
		
		try {	
		    AccountManager accountManager = AccountManager.get(_context); 
		    // Without GET_ACCOUNTS the method returns with _observerRegistered still false, so
		    // isEnabled keeps reporting false and a later enable(true) tries again.
		    if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                Log.e(CoreConfig.TAG_APP, "SyncAccountObserver - registerContentObserver: GET_ACCOUNTS not PERMISSION_GRANTED ");
                return;
            }
		    
			// A null handler delivers callbacks on the main thread, and false skips the immediate
			// callback with the current accounts, so only later changes lead to a notification.
			accountManager.addOnAccountsUpdatedListener(this, null, false);
			if (LOCAL_DEBUG){
				// get all account on device
				Account[] accounts = accountManager.getAccounts();
				dumpAccounts(accounts);
			}
			_observerRegistered = true;
		}
		catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, TAG + "registerContentObserver: Exception ", e);
		}
	}

	/**
	 * unregister the accounts listener if it is registered
	 */
	private void unregisterContentObserver() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "unregisterContentObserver");
		}

		// already registered?
		if (_observerRegistered) {
			try {
				AccountManager accountManager = AccountManager.get(_context);
				accountManager.removeOnAccountsUpdatedListener(this);
				// Cleared only when removal succeeds; if it throws, the flag stays true and a
				// later call tries again.
				_observerRegistered = false;
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, TAG + "unregisterContentObserver: Exception ", e);
			}
		}
	}
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onAccountsUpdated");
		}
		if (LOCAL_DEBUG){
			dumpAccounts(accounts);
		}
		// notify the manager after a delay
		launchWithDelay();
	}
	
	private void dumpAccounts(Account[] accounts){
		Log.d(CoreConfig.TAG_APP, TAG + "dumpAccounts: existing account = {");
		for (Account a : accounts) {
			Log.d(CoreConfig.TAG_APP, TAG + "dumpAccounts: name="+a.name+", type="+a.type);
		}
		Log.d(CoreConfig.TAG_APP, TAG + "dumpAccounts: }");
	}

	private void launchWithDelay() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "launchWithDelay: check="+_checkDelay+", cpt="+_cptSyncAuto);
		}
		
		// A worker is already waiting: raise the counter so it sleeps one more interval, capped at
		// 2, so a burst of updates adds at most one interval beyond the current one.
		if (_checkDelay) {
			if (_cptSyncAuto<2){
				_cptSyncAuto++;
				if (LOCAL_DEBUG) {
					Log.v(CoreConfig.TAG_APP, TAG
							+ "launchWithDelay, add a delay");
				}
			}
			return;
		}
		
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "launchWithDelay: launch thread.");
		}
		// Example with the default 5000 ms: an update at 0 s starts the worker with count 1,
		// another at 1 s raises it to 2, the worker drops to 1 at 5 s, sleeps again, reaches 0 at
		// 10 s and sends one notification for both.
		_cptSyncAuto = 1;
		_checkDelay = true;
		_checkThread = new Thread(this);
		_checkThread.start();
	}

	@Override
	public void run() {
		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG
					+ "launchWithDelay.run, we wait for check, cptSyncAuto = "
					+ _cptSyncAuto);
		}

		while (_cptSyncAuto > 0) {
			try {
				if (LOCAL_DEBUG) {
					Log.v(CoreConfig.TAG_APP, TAG
							+ "launchWithDelay.run, we wait for ms: "
							+ _checkInterval);
				}
				// An interrupted sleep is only logged; the counter is still decremented, so the
				// wait ends early instead of repeating.
				Thread.sleep(_checkInterval);
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, TAG
						+ "launchWithDelay.run: exception" + e);
			}
			_cptSyncAuto--;
			if (LOCAL_DEBUG) {
				Log.v(CoreConfig.TAG_APP, TAG
						+ "launchWithDelay.run, cptSyncAuto = " + _cptSyncAuto);
			}
		}
		if (_observersManager != null){
			_observersManager.onContentChangedNotification(_type, null, null);
		}
		
		// Reset after notifying, so an update arriving from here on starts a fresh worker.
		_checkDelay = false;
		_checkThread = null;
	}
}
