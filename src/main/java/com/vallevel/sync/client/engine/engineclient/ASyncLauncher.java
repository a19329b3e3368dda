package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * (Abstract) Launcher of synchronization.
 */

public abstract class ASyncLauncher implements Runnable {
	protected static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	//
	public static final int FORCE_RESUME = 1;
	public static final int STOP_IF_NO_CHANGES = 2;
	public static final int NO_THREAD = 4;
	public static final int NO_SUSPEND = 8;
	public static final int NOTHING = 0;

	/** Stored instance of created Launcher. */
	protected static ASyncLauncher _instance = null;
	
	/** Sync Infos. */
	protected static BSyncInfos _syncInfos = null;
	
	/** In synchronisation. */
	protected static boolean _isSyncing = false;
	/** Instance of SyncManager. */
	protected BSyncManager _syncManager;
	/** Sync events listener. */
	protected ISyncEvent _syncEvent;
	/** Flags for start launcher. */
	protected int _flags = 0;
	/** Factory to create connectors. */
	protected IConnectorFactory _connectorFactory = null;
	/** Sync Thread. */
	protected Thread _thread;
	/** # of sync changes (for all DB) */
	protected int _numberOfChanges;
	/** Is empty changes sync must be force if no change. */
	protected boolean _refreshIfEmptyChanges;
	/* Count of launcher usage */
	protected int _count =0;

	public static ASyncLauncher getInstance() {
		return _instance;
	}
	
	protected ASyncLauncher(BSyncInfos syncInfos) {
		_syncInfos = syncInfos;
		_thread = null;
		_numberOfChanges = -1;
	}

	/**
	 * Call this method to know if the sync is suspended.
	 * @return	true if the sync is suspended.
	 */
	public static boolean isSuspended() {
		// When no sync is running or no manager exists yet, a throwaway BSyncManager built only
		// from _syncInfos reads the suspended state from the stored infos.
		if (ASyncLauncher._isSyncing && getInstance()._syncManager!=null)
			// return status of SyncManager if defined
			return getInstance()._syncManager.isSuspendedByClient();
		else {
			// else check in info file
			BSyncManager syncMan = new BSyncManager(null, null, _syncInfos);
			return syncMan.isSuspended();
		}
	}

	/**
	 * Start a sync.
	 * Note : you must prepare BSyncInfos before call 
	 * @param connectorFactory  Factory to create connector
	 * @param syncEvent Listener for sync events
	 * @param flags 	NO_THREAD or FORCE_RESUME or NOTHING
	 * @return			0 if success else error code
	 */
	public int start(IConnectorFactory connectorFactory, ISyncEvent syncEvent, int flags) {
		// With NO_THREAD the sync runs on the caller's thread and the result of launchSync is
		// returned directly; the _count guard and waitEndSync are skipped on this path.
		if ((flags & NO_THREAD) > 0) {
			this._syncEvent = syncEvent;
			this._connectorFactory = connectorFactory;
			this._flags = flags;
			_isSyncing = true;
			_count++;
			return launchSync();
		}
		
		// _count is incremented on start and decremented on every exit of launchSync, so it is
		// non-zero while a sync is running; a start in that state is refused with 8219 and does
		// not increment.
		if (_count > 0) {
			// error : start already used
			return 8219;
		}
		_count++;
		// Joins any previous sync thread before the fields below are overwritten, so the old run
		// never sees the new listener, factory or flags.
		waitEndSync();
		this._syncEvent = syncEvent;
		this._connectorFactory = connectorFactory;
		this._flags = flags;
		_isSyncing = true;
		// The threaded path returns 0 at once; the real sync status reaches the listener only
		// through the stop (8) or suspend (7) events fired at the end of launchSync.
		_thread = new Thread(this);
		// set priority to low priority
		_thread.setPriority(Thread.MIN_PRIORITY);
		_thread.start();
		return 0;
	}

	/* Create a Synchronization obj for current plarform*/
	protected abstract void createBSyncManager();

	/**
	 * Stop the synchronization. This method will send stop to Sync Manager.
	 * @param immediate	if true stop immediatly else stop at the end 
	 * of DatabaseSync
	 * @param errorCode Error code returned (only used if immediate is true)
	 */
	public void stop(boolean immediate, int errorCode) {
		if (_syncManager!=null)
			try {
				_syncManager.stop(immediate,false,errorCode);
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
	}

	/**
	 * Method for get number of dbs to sync.
	 * @return the number of databases to sync.
	 */
	protected int getPimDbCount() {
		int nbDbs = 0;
		// Also resets the change counter to 0, which moves it off the -1 "not yet counted" marker.
		_numberOfChanges = 0;
		int[] dbIds = getDbIds();
		if (dbIds!=null) {
			// Counts the entries only; the result equals dbIds.length, or 0 when getDbIds returns
			// null.
			for (int i=0;i<dbIds.length;i++)
				nbDbs++;
		}
		return nbDbs;
	}
	
	/**
	 * Get synchronized database ids.
	 * @return DbIds
	 */
	private int[] getDbIds() {
		final Iterator<TDataBaseParameters> dbParams = ASyncLauncher._syncInfos.getLastSyncInfos().getDatabases();
		List<Integer> ids = new ArrayList<Integer>();
		if (dbParams!=null && dbParams.hasNext()) {
			while (dbParams.hasNext()) {
				final TDataBaseParameters param = dbParams.next();
				// Databases whose sync task is 2001 or 2002 are left out of the count.
				if (param.nSyncTask!=2001 && param.nSyncTask!=2002)
				{
					// get coreDatabaseId
					int dbId = param.DbId;
					ids.add(dbId);
				}
			}
			if (ids.size() > 0) {
				int[] dbIds = new int[ids.size()];
				int i = 0;
				Iterator<Integer> iter = ids.iterator();
				while (iter.hasNext()) {
					dbIds[i] = iter.next();
					i++;
				}
				return dbIds;
			}
		}
		// Returns null rather than an empty array when there are no databases or all were filtered
		// out.
		return null;
	}
	

	/**
	 * Get the number of changes to synchronize for a connector factory.
	 * @param context Application context.
	 * @param connectorFactory	Connector factory to create source connector.
	 * @param parameters Parameters for connector
	 * @param optionFlags Option flags for the data manager
	 * @return	the number of changes or -1 if an error occurs
	 * @see IConnectorFactory
	 */
	public static int getNumberOfChanges(
				Context context, 
				IConnectorFactory connectorFactory,
				Object parameters, int optionFlags) {
		BDataManager dataMngr = null;
		// Stays null, so close receives no item results.
		HashMap<String, TSyncResult> users = null;
		int numberOfChanges=-1;
		HashMap<String,Object> syncParam = new HashMap<String,Object>();
		// "SYNC" is false so the data manager is opened only to count changes, not to synchronise.
		syncParam.put("SYNC",Boolean.valueOf(false));
		if (parameters!=null) {
			syncParam.put("UI", parameters);
		}
		try {
			// prepare future sync
			dataMngr = new BDataManager(connectorFactory, null,
					false,optionFlags, syncParam,null,null,context,false);
			dataMngr.open(200, false);
				// now, checkModifications in all folders
				dataMngr.checkModifications(false,false);
				// Stays -1 if construction, open or the check throws; close still runs when the
				// manager was created.
				numberOfChanges = dataMngr.getItemsChanges();
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
		if (dataMngr!=null)
			dataMngr.close(2,users,null,null);
		return numberOfChanges;
	}

	/**
	 * Check the number of changes for all connectors.
	 */
	private void checkNumberOfChanges() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, "SYNC - SyncLauncher.checkNumberOfChanges");
		}
		_numberOfChanges = 0;
		// loop thru all open PIMDBs
		int[] dbIds = _syncManager.getDbIds();
		if (dbIds!=null)
		{
			StringBuffer sb = new StringBuffer();
			TSyncInf syncInf = new TSyncInf();
			// check for all open PIMDB
			for (int i=0;i<dbIds.length;i++) {
				// get # of changes
				syncInf.ItemCount = _syncManager.getNumberOfChanges(dbIds[i]);	
				// Sums changes over all databases; each event 11 carries that database's own count
				// in syncInf.ItemCount, and the same syncInf object is reused for every event.
				_numberOfChanges = _numberOfChanges + syncInf.ItemCount;
				if (LOCAL_DEBUG) {
					sb.append("SYNC - SyncLauncher.checkNumberOfChanges: dbId="+dbIds[i]+", # = "+_numberOfChanges);
				}
				if (_syncEvent!=null) {
					_syncEvent.event(
							11, 
							dbIds[i], 
							syncInf);
				}
			}
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, sb.toString());
			}
		}
	}
	
	/**
	 * Check if all connectors have empty changes and these connectors have a refresh
	 * flag to TRUE.
	 */
	protected void checkRefreshIfEmptyChanges() {
		_refreshIfEmptyChanges = false; 
		// loop thru all open PIMDB
		int[] dbIds = _syncManager.getDbIds();
		if (dbIds!=null)
		{
			// check for all open PIMDB
			for (int i=0;i<dbIds.length;i++) {
				// get # of changes
				boolean refreshIfEmptyChanges = _syncManager.refreshIfEmptyChanges(dbIds[i]);	
				if (refreshIfEmptyChanges) {
					// One database with the refresh flag is enough to set it for the whole sync,
					// so the loop stops there.
					_refreshIfEmptyChanges = refreshIfEmptyChanges;
					break;
				}
			}
		}
	}
	
	/**
	 * Start the synchronization.
	 * Sync events fired during the sync are:
	 * <ul>
	 * <li>Sync start event (0): fired with param=0 to know sync really starts
	 * <li>Sync stop event (8)
	 * </ul>
	 * Sync statuses fired during the sync are:
	 * <ul>
	 * <li>Getting number of sync changes event (11) : fired one time for each database
	 * to sync to get the number of changes.
	 * <li>Getting number of databases to sync event (18): fired with param nbDbs.
	 * </ul>
	 * @return	0 if success, else error code
	 */
	private int launchSync() {
		int syncStatus = 0;
		// Loops while the server suspends the sync; each pass sets FORCE_RESUME and resets
		// _numberOfChanges so the next pass rebuilds the manager and resumes.
		do {
			// check if we have to get number of changes
			if (_numberOfChanges==-1 || _syncManager == null) {
				if (_syncEvent!=null) {
					// tell we are starting	
					_syncEvent.event(0, 0, null);
					// inform of number of databases to sync
					_syncEvent.event(18, getPimDbCount(), null);
				}
				// create sync manager
				createBSyncManager();
				if ((_flags & NO_SUSPEND) > 0) {
					_syncManager.setSaveSuspendInfos(false);
				}
				
				if ((_flags & FORCE_RESUME) > 0) {
					if (LOCAL_DEBUG) {
						Log.d(CoreConfig.TAG_APP, "SYNC - previous sync was stopped, so resume the sync");
					}
					//--- resume
					// build connector param hashmap 
					Iterator<TDataBaseParameters> it = _syncInfos.getLastSyncInfos().getDatabases();
					// Connector parameters are taken before freeDataBases clears the stored
					// databases, since resume needs them per DbId.
					Hashtable<Integer,Object> connectorParam = 
							new Hashtable<Integer,Object>(_syncInfos.getLastSyncInfos().getNbDatabases());
					while (it.hasNext()) 
					{
						final TDataBaseParameters param = it.next();
						if (param!=null && param.ConnectorParameters!=null)
							connectorParam.put(param.DbId, param.ConnectorParameters);
					}
					_syncInfos.getLastSyncInfos().freeDataBases();
				
					syncStatus = _syncManager.resume(connectorParam);
				}
				else {
					syncStatus = _syncManager.initialize();
				}
				if (syncStatus==0) {
					// check if we have to get number of changes
					checkNumberOfChanges();
					checkRefreshIfEmptyChanges();
					// if suspended, return ;-)
					if (_syncManager.isSuspendedByClient()) {
						_syncInfos.getLastSyncInfos().setLastSyncError(8197);
						// provide sync status to application
						if (_syncEvent!=null) {
							_syncEvent.event(7, 8197, null);
						}
						_isSyncing = false;
						_syncManager.terminate(2);
						_syncManager = null;
						_numberOfChanges = -1;
						_count--;
						return 8197;
					}
					// abort sync if no change
					if (!_refreshIfEmptyChanges && _numberOfChanges==0 && (_flags & STOP_IF_NO_CHANGES) > 0) {			
						// no change, no sync!!! 
						_syncManager.terminate(2);
						_syncManager = null;
						_numberOfChanges = -1;
						// provide sync status to application	
						if (_syncEvent!=null) {
							_syncEvent.event(8, 8214, null);
						}
						_isSyncing = false;
						_count--;
						return 8214;
					}
					// check if sync started by user was accepted, if not cancel it
					if (_syncEvent!=null && !_syncEvent.event(16, _flags, null)) {
						// sync cancelled, return
						_syncManager.terminate(2);
						_syncManager = null;
						_numberOfChanges = -1;
						// provide sync status to application
						if (_syncEvent!=null) {
							_syncEvent.event(8, 8214, null);
						}
						_isSyncing = false;
						_count--;
						return 8214;
					}
				} else {
					// initialization failed, stop the sync
					if (CoreConfig.DEBUG) {
						Log.d(CoreConfig.TAG_APP, "SYNC - interrupting sync due to incorrect initialization: "+syncStatus);
					}
					// Leaves the loop with the error status; the shared end-of-sync code then
					// resets the state and reports event 8.
					break;
				}
			}
			// synchronise
			syncStatus = _syncManager.synchronise();
			// if suspended, relaunch sync
			if (_syncManager.isSuspendedByServer()) {
				// Sync Manager has been suspended by server
				_flags |= FORCE_RESUME;
				_numberOfChanges = -1;
			}
		} while (_syncManager.isSuspendedByServer());
		// sync is finished
		_isSyncing = false;
		// reset for a future login
		_numberOfChanges = -1;
		// Every exit of launchSync must undo the increment made in start, otherwise later starts
		// are refused with 8219.
		_count--;
		
		TSyncInf syncInf = null;
		// A positive HTTP status is passed to the final event; otherwise the event carries null.
		int errorHttp = _syncManager.getHttpStatusCode();
		if(errorHttp>0)
		{
			syncInf = new TSyncInf(errorHttp);
		}
		// if suspended, terminate differently
		if (_syncManager.isSuspended()) {
			// got suspended at the end, provide sync status to application
			_syncManager = null;
			if (_syncEvent!=null) {
				_syncEvent.event(7, syncStatus,syncInf);
			}
		} else {
			// sync has been stopped
			_syncManager = null;
			if (_syncEvent!=null) {
				_syncEvent.event(8, syncStatus, syncInf);
			}
		}
		
		
		return syncStatus;
	}
	
	/**
	 * Thread for execute launchSync.
	 */
	public void run() {
		launchSync();
	}
	
	/**
	 * Call this method to reset automatic detection of number of changes.
	 * @see ASyncLauncher#isSyncing()
	 */
	public void resetNumberOfChanges() {
		_numberOfChanges = -1;
	}
	
	/**
	 * Get return if a sync is running.
	 * @return	true if a sync is running.
	 */
	public boolean isSyncing() {
		return _isSyncing;
	}
	
	/**
	 * Used to wait the end of a sync running in the sync thread.
	 */
	public void waitEndSync() {
		if (_thread!=null) {
			try {
				_thread.join();
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
			_thread = null;
		}
	}
	
	/**
	 * Resume a synchronization. Launch is the same as {@link #start(IConnectorFactory, ISyncEvent, int)}
	 * with the FORCE_RESUME flag set.
	 * @param connectorFactory Factory to create source connector 
	 * @param syncEvent		Listener called at major sync events
	 * @param flags Flags to choose mode 
	 * @return		0 if success, else error
	 */
	public int resume(IConnectorFactory connectorFactory, ISyncEvent syncEvent, int flags) {
		return start(connectorFactory, syncEvent, (flags | ASyncLauncher.FORCE_RESUME));
	}
}
