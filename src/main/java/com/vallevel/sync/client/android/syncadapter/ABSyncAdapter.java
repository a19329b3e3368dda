/*
 * Runs one Android sync pass for the contacts or calendar authority by driving the platform
 * SyncLauncher and blocking the sync thread until the platform reports the end. onPerformSync
 * calls initApp, which registers this object as a service observer; onServiceStarted then fetches
 * the SyncLauncher, while waitForServiceStarted polls for that flag. With a launcher available,
 * onPerformSync registers as sync observer, optionally starts a sync and waits on the shared
 * _syncLock. The wait ends when onSyncState, onServiceStopped, onSyncCanceled or onClose notifies
 * the lock. The last SyncRetCode stored by onSyncState decides whether syncResult reports a
 * database error.
 */
package com.vallevel.sync.client.android.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.Map;

/**
 * ABSyncAdapter implements a SyncAdapter used by the Android SyncManager to synchronize the contacts and calendar
 * databases. It sends the synchronization trigger to the device platform through the platform API instances and
 * waits for the end of the synchronization.
 */
public class ABSyncAdapter extends AbstractThreadedSyncAdapter implements ServiceObserver, SyncObserver {

	private final static String TAG = "ABSyncAdapter - ";

	/**
	 * Extras key read as a boolean in onPerformSync; when true, no sync is started and the call
	 * only waits for a sync already in progress.
	 */
	public final static String PARAM_EMPTY_SYNC = "exmpty_sync";
	
	/**
	 * ANDing with false makes this constant false, so every block guarded by it is never run.
	 */
	protected final static boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

	protected Context _context = null;

	/**
	 * Set by initApp from ApiLauncherFactory; used only to observe the service start, after which
	 * onServiceStarted unregisters from it.
	 */
	protected ApiInstance _api = null;

	/**
	 * Stays null until onServiceStarted obtains it; onPerformSync returns early while it is null.
	 */
	protected SyncLauncher _syncLauncher = null;
	
	// Lock used by onPerformSync to wait until the sync observer or service callbacks signal the end of sync
	private static final Object _syncLock = new Object();

	/**
	 * Written by onServiceStarted and onServiceStopped and polled by waitForServiceStarted;
	 * onPerformSync clears it before each run.
	 */
	private boolean _bServiceStarted = false;

	/**
	 * Last error code reported by onSyncState, read at the end of onPerformSync to fill
	 * syncResult.databaseError.
	 */
	protected SyncRetCode _retCode = null;

	/**
	 * Tracks whether this object is registered as sync observer so unregistering is attempted only
	 * once per registration.
	 */
	private boolean _bSyncObserverRegistered = false;
	
	/**
	 * Both values are passed unchanged to ApiLauncherFactory.createInstance in initApp and stay -1
	 * unless changed before a sync.
	 */
	protected int _iresServicefactory = -1;
	protected int _iresAccount = -1;
	
	public ABSyncAdapter(Context context, String authority) {
		// The true argument asks AbstractThreadedSyncAdapter to auto-initialize, so the authority
		// is marked syncable on first use.
		super(context, true);
		_context = context;
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "ABSyncAdapter");
		}
	}

	public void onClose() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onClose");
		synchronized (_syncLock) {
			// Wakes a sync thread blocked in onPerformSync before the launcher and factory
			// instance are released.
			_syncLock.notify();
		}
		if (_syncLauncher != null) {
			if (_bSyncObserverRegistered) {
				try {
					_syncLauncher.unregisterServiceObserver(this);
					_bSyncObserverRegistered = false;
				} catch (SyncException se) {
					Log.e(CoreConfig.TAG_APP, TAG + "onClose: SyncException", se);
				}
			}
		}
		try {
			// Closes the shared factory instance; initApp creates it again on the next
			// onPerformSync.
			ApiLauncherFactory.closeInstance(_context, true);
		} catch (ApiException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "onClose: exception",e);
		}
	}

	/**
	 * create a list of databases according to the authority passed in parameter
	 * @param authority the content authority to synchronize
	 * @return the databases to synchronize, or null if the authority is not supported
	 */
	protected SyncDatabase[] createDatabases(String authority) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "createDatabases, authority = " + authority);
		}
		
		// Stays null for any other authority, which onPerformSync treats as unsupported and exits
		// without syncing.
		SyncDatabase db[] = null;
		if (authority.equals(ContactsContract.AUTHORITY)) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "createDatabases: "
						+ " then perfom sync for CONTACT");
			}
			db = new SyncDatabase[] { SyncDatabase.CONTACT };
		} else if (authority.equals(CalendarTools.Calendars.AUTHORITY)) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "createDatabases: "
						+ " then perfom sync for EVENT");
			}
			db = new SyncDatabase[] { SyncDatabase.EVENT };
		} else {
			Log.e(CoreConfig.TAG_APP, TAG + "createDatabases: this authority is not supported " + authority);
		}
		return db;
	}
	
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onPerformSync, authority = " + authority);
		}
		
		// Cleared before initApp so that only a start callback from this run lets the wait below
		// succeed.
		_bServiceStarted = false;
		initApp();
		waitForServiceStarted();
		if (!_bServiceStarted) {
			Log.w(CoreConfig.TAG_APP, TAG + "onPerformSync: device service not started. exit.");
			return;
		}
		if (_syncLauncher == null) {
			Log.w(CoreConfig.TAG_APP, TAG + "onPerformSync: _synclauncher invalid. exit.");
			return;
		}
		
		// A missing key or null extras means a normal sync, since getBoolean returns false when
		// the key is absent.
		boolean bEmptySync = false;
		if (null != extras) {
			bEmptySync = extras.getBoolean(PARAM_EMPTY_SYNC);
		}
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onPerformSync, bEmptySync = " + bEmptySync);
		}
		if (bEmptySync) {
			try {
				registerSyncObserver();
				synchronized (_syncLock) {
					// Sleeps until a callback calls notify: onSyncState on END_SYNC or SUSPENDED,
					// or on START_SYNC with a non-OK code, or onServiceStopped, onSyncCanceled or
					// onClose. No startSync is issued here; this only waits for a sync that is
					// already running to report its end, and returns at once when none is running.
					if (_syncLauncher.isSyncing()) {
						_syncLock.wait();
					}
				}
			} catch (InterruptedException e) {
				Log.e(CoreConfig.TAG_APP, TAG + "onPerformSync: InterruptedException during sync", e);
			} finally {
				unregisterSyncObserver();
			}
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "onPerformSync wait for end of sync");
			}
		} else {
			//depends on the authority the SyncDatabase will be different
			SyncDatabase[] dbs = createDatabases(authority);
			if (dbs == null) {
				Log.e(CoreConfig.TAG_APP, TAG + "onPerformSync: this authority is not supported " + authority);
				return;
			}
			try {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG + "onPerformSync: starting sync.");
				}
				
				// Defaults used when extras are null: manual sync that proceeds even without local
				// changes.
				SyncType synctype = SyncType.SYNC_TYPE_MODE_MANUAL;
				boolean bStopIfNotChange = false;
				
				// The launcher's current parameters are read, changed in one key and written back,
				// so other settings are kept.
				Map<SyncConfigKey, Object> mapSyncParams = _syncLauncher.getSyncParameters();		
	
				if (extras != null) {
					
					// Example: SYNC_EXTRAS_MANUAL=true gives a manual sync with bStopIfNotChange
					// false; SYNC_EXTRAS_MANUAL=false keeps the manual type but stops when nothing
					// changed.
					if (extras.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL)) {
						bStopIfNotChange = !extras.getBoolean(
								ContentResolver.SYNC_EXTRAS_MANUAL);
					} else {
			    		// A cloud to mobile sync
		        		// Lets initiate a client alert sync
		        		synctype = SyncType.SYNC_TYPE_MODE_CLIENT_ALERT;
		        		// Example: no manual key and no upload key gives a client-alert sync that
		        		// stops without local changes; upload=false gives client-alert with
		        		// stopping disabled.
		        		if (!extras.containsKey(ContentResolver.SYNC_EXTRAS_UPLOAD)) {
			        		//if it is a cloud to mobile sync => no new changes
		        			bStopIfNotChange = true;
		        		} else {
		        			bStopIfNotChange = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD);
		        		}
		        	}	
					
					if (LOCAL_DEBUG) {
						Log.d(CoreConfig.TAG_APP, TAG + "onPerformSync: starting sync bStopIfNotChange " + bStopIfNotChange);
					}
				}
				// stops any synchronization if there is no change on the local database
				mapSyncParams.put(SyncConfigKey.STOP_IF_NO_CHANGE, bStopIfNotChange);
				_syncLauncher.setSyncParameters(mapSyncParams);
				
				// Each database is registered before startSync so the launcher knows every
				// database named in dbs.
				for (SyncDatabase sdb : dbs) {
					_syncLauncher.registerDatabase(sdb, null);
				}
				
				// Registered before startSync so START_SYNC and END_SYNC callbacks reach
				// onSyncState.
				registerSyncObserver();
	
				_syncLauncher.startSync(SyncProfile.SYNC, dbs, synctype);
				synchronized (_syncLock) {
					// Blocks until a callback notifies _syncLock; a SyncException from startSync
					// skips the wait.
					_syncLock.wait();
				}
			} catch (SyncException e) {
				Log.e(CoreConfig.TAG_APP, TAG + "onPerformSync: SyncException during sync", e);
			} catch (InterruptedException e) {
				Log.e(CoreConfig.TAG_APP, TAG + "onPerformSync: InterruptedException during sync", e);
			} finally {
				// Runs on success, exception or interruption so the observer does not outlive this
				// sync call.
				unregisterSyncObserver();
			}
					
		}

		// Example: END_SYNC with NO_MODIFICATION leaves databaseError false, while any code
		// outside the listed cases sets it true.
		if (_retCode != null) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "onPerformSync: retcode=" + _retCode);
			}
			switch (_retCode) {
				// not reported as a database error
				case OK:
				case PARTIAL_OK:
				case NO_MODIFICATION:
				case CANCELLED:
				case LOW_BATTERY:
				case ENQUEUED:
				case DELAYED:
				case SYNC_ALREADY_STARTED:
					syncResult.databaseError = false;
					
					break;
				default:
					syncResult.databaseError = true;
	
			}
		} else {
			Log.w(CoreConfig.TAG_APP, TAG + "onPerformSync: no retCode available at end of sync.");
		}
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "/onPerformSync");
		}
	}

	@Override
	public void onSyncCanceled() {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onSyncCanceled");
		}
		try {
			if (_syncLauncher != null) {
				_syncLauncher.stopSync(false);
			}
			synchronized (_syncLock) {
				_syncLock.notify();
			}
			if (_bSyncObserverRegistered) {
				_syncLauncher.unregisterSyncObserver(this);
				_bSyncObserverRegistered = false;
			}
		} catch (SyncException ex) {
			Log.e(CoreConfig.TAG_APP, TAG + "onSyncCanceled: SyncException during unregisterSyncObserve", ex);
		}
	}

	/**
	 * Stores the reported error code and wakes onPerformSync when a sync ends, is suspended or
	 * fails to start.
	 */
	public void onSyncState(SyncState state, Map<SyncStateKey, Object> params) {
		switch (state) {
		case START_SYNC:
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "onSyncState: received " + state);
			}
			if (params != null) {
				
				// A START_SYNC with OK keeps onPerformSync waiting for END_SYNC; any other
				// non-null code ends the wait early.
				_retCode = (SyncRetCode) params.get(SyncStateKey.ERROR_CODE);
				
				if (_retCode != null && _retCode != SyncRetCode.OK) {
					synchronized (_syncLock) {
						_syncLock.notify();
					}					
				}
			}
			
			break;
		case END_SYNC:
		case SUSPENDED:
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "onSyncState: received " + state);
			}	
			
			// Unlike START_SYNC, params are not null-checked here, so END_SYNC and SUSPENDED are
			// expected to carry a parameter map.
			_retCode = (SyncRetCode) params.get(SyncStateKey.ERROR_CODE);
			synchronized (_syncLock) {
				_syncLock.notify();
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Polls _bServiceStarted once per second; iTime goes from 1 to 60, so it gives up after 59
	 * sleeps of one second or on interruption.
	 */
	private void waitForServiceStarted() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "waitForServiceStarted");
		}
		int iTime = 1;
		
		// Wait for the service to start, giving up after about 60 seconds
		do {
			if (!_bServiceStarted) {
				if (iTime == 60) {
					Log.e(CoreConfig.TAG_APP, TAG + "waitForServiceStarted: device service still not started. Give up.");
					break;
				}
				try {
					Thread.sleep(1000);
					++iTime;
				} catch (InterruptedException e) {
					Log.e(CoreConfig.TAG_APP, TAG + "waitForServiceStarted: device service still not started. Give up.");
					break;
				}
			}
		} while (!_bServiceStarted);
		
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "waitServiceStarted: "	+ ((_bServiceStarted) ? "started" : "not started"));		
		}
	}	
	
	@Override
	public void onServiceStarted() {
		// Setting the flag first lets waitForServiceStarted return even if fetching the launcher
		// fails.
		_bServiceStarted = true;
		if (_api != null) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "onServiceStarted - stopping observer for api ");
			}
			try {
				_api.unregisterServiceObserver(this);
				// The SYNC instance is cast to SyncLauncher; if getInstance throws, _syncLauncher
				// stays null and onPerformSync exits.
				_syncLauncher = (SyncLauncher) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
			} catch (ApiException e) {
				Log.e(CoreConfig.TAG_APP, TAG + "onServiceStarted - failed ",e);
			}
		}
	}

	@Override
	public void onServiceStopped() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onServiceStopped");
		}
		_bServiceStarted = false;
		if (_syncLauncher != null) {
			try {
				_syncLauncher.unregisterServiceObserver(this);
				_bSyncObserverRegistered = false;
			} catch (SyncException ex) {
				Log.e(CoreConfig.TAG_APP, TAG + "onServiceStarted: SyncException",ex);
			}
		}
		synchronized (_syncLock) {
			_syncLock.notify();
		}
	}

	/**
	 * The registered flag is set after the call regardless of whether registration threw.
	 */
	private void registerSyncObserver() {
		try {
			_syncLauncher.registerSyncObserver(this);
		} catch (SyncException ex) {
			Log.e(CoreConfig.TAG_APP, TAG + "registerSyncObserver: SyncException",ex);
		}
		_bSyncObserverRegistered = true;
	}

	/**
	 * Does nothing when not registered; the flag stays true if unregistering throws.
	 */
	private void unregisterSyncObserver() {
		if (_bSyncObserverRegistered) {
			try {
				_syncLauncher.unregisterSyncObserver(this);
				_bSyncObserverRegistered = false;
			} catch (SyncException ex) {
				Log.e(CoreConfig.TAG_APP, TAG + "unregisterSyncObserver: SyncException during unregisterSyncObserver",ex);
			}
		}
	}
	
	/**
	 * Creates the factory instance, turns launcher logs on or off with CoreConfig.DEBUG and waits
	 * for the service through the observer callback.
	 */
	private void initApp() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "initApp");
		}
		
		try {
			ApiLauncherFactory.createInstance(_context, _iresServicefactory, _iresAccount);
			ApiLauncherFactory.enableLogs(_context, CoreConfig.DEBUG);
			_api = ApiLauncherFactory.getSDKInstance();
			
			if (_api != null) {
				_api.registerServiceObserver(this);
			}
		} catch (Exception ex) {
			// Any failure is only logged, so onPerformSync then waits for a start callback that
			// may never come and exits.
			Log.e(CoreConfig.TAG_APP, TAG + "initApp - Exception: ", ex);
		}
	}
}
