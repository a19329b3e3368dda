/*
 * Keeps the state of the last sync run and of the run in progress, and persists part of it.
 * Per-database first-sync flags go to a private file named by OBJECT_ID through the custom
 * writeObject/readObject. The last date, duration, type, error, size, per-database results and
 * last item are read from and written to SyncProvider history. A run registers databases with
 * addDatabase or setDatabases, then determineSyncResult condenses their item statuses into
 * _lastSyncDatabases and the run-wide error, and save(true) records that in history. Instances
 * come only from load, since the constructor is private.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.provider.SyncProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BLastSyncInfos implements Serializable {
	private static final long serialVersionUID = 4994501093376705463L;

	private static final boolean LOCAL_DEBUG = BSyncEngine.LOCAL_DEBUG;

	private long _id;
	private SparseBooleanArray _firstSync; // indicates if it's the first sync for each database
	private boolean _lastSyncAuto;

	private long _lastSyncDate;
	private int _lastSyncSize;
	private int _lastSyncType;
	private int _lastSyncError;
	// Action for the last operation
	public int _lastSyncItemAction;
	// Name for the last operation
	public String _lastSyncItemName;

	private long _lastSyncDuration;
	/**
	 * Result snapshots of the finished run, rebuilt by determineSyncResult or taken from history
	 * in load; transient, so never written to the object file.
	 */
	private transient ArrayList<TDataBaseParameters> _lastSyncDatabases;

	private transient Context _context;

	/**
	 * Databases of the run in progress, created lazily by addDatabase or shared with the caller by
	 * setDatabases; null until then, which the readers below check.
	 */
	private transient ArrayList<TDataBaseParameters> _databases;
	private static final String OBJECT_ID = "lastsyncinfos";

	/**
	 * Set by the value-changing setters and by determineSyncResult, and passed to history on
	 * save(true).
	 */
	private boolean _hasChanged;

	private int _syncLastOperationsListSize;
	private int _journalSize;

	/**
	 * Only load calls this, when no stored object could be read.
	 */
	private BLastSyncInfos(Context context) {
		_context = context;
		_lastSyncDatabases = new ArrayList<TDataBaseParameters>();
		_firstSync = new SparseBooleanArray();
		_id = -1;
	}

	/**
	 * Resets the first-sync flags and deletes history and the object file; other in-memory fields
	 * keep their values until the next load.
	 */
	public void clean() {
		_firstSync = new SparseBooleanArray();		
		SyncProvider.cleanHistory(_context);
		_context.deleteFile(getObjectId());
	}

	/**
	 * Always returns an instance, the stored one if it deserializes or else a fresh one; a read
	 * failure is logged, not thrown.
	 */
	public static BLastSyncInfos load(Context context) {
		BLastSyncInfos infos = null;
		try {
			FileInputStream fin = context.openFileInput(OBJECT_ID);
			if (fin != null) {
				ObjectInputStream ois = new ObjectInputStream(fin);
				infos = (BLastSyncInfos) ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
			// A missing file, for example on first start, also lands here, leaving infos null so a
			// fresh instance is made below.
			Log.e(CoreConfig.TAG_APP, "SYNC - Can not get infos for " + BLastSyncInfos.class.getSimpleName() + ":" + e.getMessage());
			if (LOCAL_DEBUG) {
				Log.e(CoreConfig.TAG_APP, "SYNC - RecordStoreException => deleteSettings()  " + OBJECT_ID);
			}
		}

		if (infos == null) {
			infos = new BLastSyncInfos(context);
		} else {
			// Transient fields are not restored and readObject reads only the flags, so context
			// and list are set again here; the remaining fields stay at Java defaults until
			// history fills them.
			infos._context = context;
			infos._lastSyncDatabases = new ArrayList<TDataBaseParameters>();
		}

		// History, when present, overrides the run fields; history.Databases may be null, which
		// getLastNbDatabases and findDatabase tolerate.
		SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(context);
		if (null != history) {
			infos._lastSyncDate = history.Date;
			infos._lastSyncDuration = history.Duration;
			infos._lastSyncType = history.Type;
			infos._lastSyncAuto = history.SyncAuto;
			infos._lastSyncError = history.Error;
			infos._lastSyncSize = history.Size;
			infos._lastSyncDatabases = history.Databases;
			infos._lastSyncItemAction = history.ItemAction;
			infos._lastSyncItemName = history.ItemName;
		}

		return infos;
	}

	public void save(boolean saveHistory) {
		try {
			// Mode 0 is Context.MODE_PRIVATE, so each save replaces the file; only the first-sync
			// flags reach it, through writeObject.
			FileOutputStream fout = _context.openFileOutput(getObjectId(), 0);
			if (fout != null) {
				ObjectOutputStream oos = new ObjectOutputStream(fout);
				oos.writeObject(this);
				oos.flush();
				oos.close();
			}
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC - Can not save " + getObjectId() + ":" + e.getMessage(), e);
		}

		// setFirstSync passes false, so flag changes add no history entry.
		if (saveHistory) {
			SyncProvider.saveHistory(_context, _id, _lastSyncDate, _lastSyncDuration, _lastSyncType, _lastSyncAuto, _lastSyncError, _lastSyncSize,
					_lastSyncDatabases, _hasChanged, _lastSyncItemAction, _lastSyncItemName, _journalSize);
		}
	}

	/**
	 * Reads exactly the layout writeObject produces: a count, then that many id/boolean pairs; no
	 * default fields are read.
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		_firstSync = new SparseBooleanArray();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			int id = in.readInt();
			boolean firstSync = in.readBoolean();
			_firstSync.put(id, firstSync);
		}
	}

	/**
	 * Example: flags {3:true, 5:false} are written as 2, 3, true, 5, false.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		out.writeInt(_firstSync.size());
		for (int i = 0; i < _firstSync.size(); i++) {
			int id = _firstSync.keyAt(i);
			out.writeInt(id);
			out.writeBoolean(_firstSync.get(id));
		}
	}

	public void setFirstSync(int nDbId, boolean firstSync) {
		// SparseBooleanArray.get returns false for an absent id, so setting false for an unknown
		// id neither stores it nor saves; only a real change triggers the file write.
		Boolean oldValue = _firstSync.get(nDbId);
		if (oldValue == null || oldValue.booleanValue() != firstSync) {
			_firstSync.put(nDbId, firstSync);
			save(false);
		}
	}

	/**
	 * Returns false for an id never set.
	 */
	public Boolean getFirstSync(int nDbId) {
		return _firstSync.get(nDbId);
	}

	public int getLastSyncSize() {
		return _lastSyncSize;
	}

	/**
	 * Like the other value setters except setLastSyncAuto, marks the record changed only when the
	 * value differs.
	 */
	public void setLastSyncSize(int lastSyncSize) {
		if (_lastSyncSize != lastSyncSize) {
			_lastSyncSize = lastSyncSize;
			_hasChanged = true;
		}
	}

	public long getLastSyncDuration() {
		return _lastSyncDuration;
	}

	public void setLastSyncDuration(long lastSyncDuration) {
		if (_lastSyncDuration != lastSyncDuration) {
			_lastSyncDuration = lastSyncDuration;
			_hasChanged = true;
		}
	}

	public void setLastSyncError(int lastSyncError) {
		if (_lastSyncError != lastSyncError) {
			_lastSyncError = lastSyncError;
			_hasChanged = true;
		}
	}

	public int getLastSyncError() {
		return _lastSyncError;
	}

	public void setLastSyncType(int lastSyncType) {
		if (_lastSyncType != lastSyncType) {
			_lastSyncType = lastSyncType;
			_hasChanged = true;
		}
	}

	public int getLastSyncType() {
		return _lastSyncType;
	}

	/**
	 * Leaves _hasChanged untouched.
	 */
	public void setLastSyncAuto(boolean lastSyncAuto) {
		_lastSyncAuto = lastSyncAuto;
	}

	public boolean isLastSyncAuto() {
		return _lastSyncAuto;
	}

	public void setLastSyncDate(long lastSyncDate) {
		if (_lastSyncDate != lastSyncDate) {
			_lastSyncDate = lastSyncDate;
			_hasChanged = true;
		}
	}

	public long getLastSyncDate() {
		return _lastSyncDate;
	}

	/**
	 * Looks in the finished run's snapshots, not the run in progress; throws SyncException(7) for
	 * an unknown id and SyncException(15) unless the matrix has 4 rows and a first row of 3
	 * columns.
	 */
	public int[][] getLastSyncResults(int nDbId) throws SyncException {
		TDataBaseParameters dbParam = findDatabase(_lastSyncDatabases, nDbId);
		if (dbParam == null)
			throw new SyncException(7);

		if (dbParam.ResultsValues == null || dbParam.ResultsValues.length != 4 || dbParam.ResultsValues[0].length != 3) {
			throw new SyncException(15);
		}
		return dbParam.ResultsValues;
	}

	/** Obtient le parametre resultat demande */
	public int getLastSyncResultsType(int nDbId, int nType, int nReason) throws SyncException {
		// Rows 0 and 2 hold result counts and rows 1 and 3 operation counts, as built by
		// determineSyncResult; indices outside 4x3 throw ArrayIndexOutOfBoundsException.
		return getLastSyncResults(nDbId)[nType][nReason];
	}

	public long getLastNbDatabases() {
		if (_lastSyncDatabases == null)
			return 0;
		return _lastSyncDatabases.size();
	}

	public TDataBaseParameters getLastDatabase(int i) {
		return _lastSyncDatabases.get(i);
	}

	/**
	 * Does nothing before any database is registered; otherwise builds one snapshot per database
	 * in _databases order and may raise the run error.
	 */
	public void determineSyncResult() {
		if (_databases == null) {
			return;
		}

		// The old list is cleared in place, so anyone holding it from getLastDatabases or history
		// sees it emptied.
		freeDataBases(_lastSyncDatabases);
		_lastSyncDatabases = new ArrayList<TDataBaseParameters>();

		// type is the result row (0 or 2) and dst the column (0 to 2); every counted item sets
		// both in the first switch, so nothing carries over between items.
		int type = -1;
		int dst = -1;

		for (int i = 0; i < _databases.size(); i++) {
			TDataBaseParameters db = _databases.get(i);
			TDataBaseParameters dbp = new TDataBaseParameters();
			dbp.DbId = db.DbId;
			dbp.nSyncTask = db.nSyncTask;
			dbp.LastError = db.LastError;
			dbp.NumberItemsInSyncTotal = db.NumberItemsInSyncTotal;
			dbp.NumberItemInSyncBysource = db.NumberItemInSyncBysource;
			dbp.ResultsValues = new int[4][3];

			// In slow mode a success landing in column 0 is not counted as a result.
			boolean isRestore = PARSERENUM.SyncMode.isSlowMode(db.nSyncTask);

			// Hands the raw item statuses to the provider with the run date and the list size
			// limit before they are counted.
			SyncProvider.saveSyncLastOperations(_context, dbp.DbId, _lastSyncDate, db.ItemsStatus, _syncLastOperationsListSize);

			if (db.ItemsStatus != null && db.ItemsStatus.size() > 0) {
				Collection<TSyncResult> statusList = db.ItemsStatus.values();

				for (TSyncResult is : statusList) {
					// Null entries and types outside 0..5 are skipped entirely.
					if (is == null || is.Type < 0 || is.Type >= 6)
						continue;

					// Maps the item type to a row and a default column; for example type 3 gives
					// row 2, column 1.
					switch (is.Type) {
					case 1:
						type = 2;
						dst = 0;
						break;

					case 2:
						type = 0;
						dst = 1;
						break;

					case 3:
						type = 2;
						dst = 1;
						break;

					case 4:
						type = 0;
						dst = 2;
						break;

					case 5:
						type = 2;
						dst = 2;
						break;

					case 0:
					default:
						type = 0;
						dst = 0;
						break;
					}

					// The status can then force the column: 201 counts in column 0, 409 and 207 to
					// 209 in column 2, 200 in the type's column; 420 and 500 only set error codes.
					switch (is.nError) {
					case 201:
						dbp.ResultsValues[type][0]++;
						dst = 0;
						break;

					case 409:
						dbp.ResultsValues[type][2]++;
						dst = 2;
						break;

					case 420:
						// 420 yields 8224 on row 0 and 8212 on row 2; it overwrites the database
						// error only when that is 0 or 8222, and the run error only when 0.
						int errorCode = 8212;
						if (type == 0) {
							errorCode = 8224;
						}
						if (dbp.LastError == 0 || dbp.LastError == 8222) {
							dbp.LastError = errorCode;
						}

						if (_lastSyncError == 0) {
							_lastSyncError = errorCode;
						}
						break;

					case 500:
						if (dbp.LastError == 0 || dbp.LastError == 8222) {
							dbp.LastError = 8225;
						}
						break;

					case 207:
					case 208:
					case 209:
						dbp.ResultsValues[type][2]++;
						dst = 2;
						break;

					case 200:
						// Example: restore, type 1, status 200 gives row 2, column 0, so no result
						// is counted, though the operation count still rises.
						if (dst == 0 && isRestore) {
							break;
						}
						// Example: type 3 with 200 outside restore adds one to [2][1] here and one
						// to [3][1] in the operation count.
						dbp.ResultsValues[type][dst]++;
						break;

					default:
						// do nothing
					}

					// On compte une operation sur cet item independamment de son resultat
					dbp.ResultsValues[type + 1][dst]++;

					// The last item in iteration order not ending with 420 or 500 becomes the
					// reported last action and name.
					if (is.nError != 500 && is.nError != 420) {
						_lastSyncItemAction = is.Type;
						_lastSyncItemName = is.DisplayName;
					}
				}

			}

			// Folds the database error into the run error by priority: 8222 yields to any error,
			// 8225 to any but 8222, and any other nonzero run error stays.
			if (dbp.LastError != 0) {
				if (_lastSyncError == 0 || _lastSyncError == 8222
						|| (dbp.LastError != 8222 && _lastSyncError == 8225)) {
					_lastSyncError = dbp.LastError;
				}
			}

			_lastSyncDatabases.add(dbp);
		}
		// Set even when nothing differs, so the next save(true) reports a change.
		_hasChanged = true;
	}

	public void freeDataBases() {
		// When the list came from setDatabases, the caller's list is emptied too.
		freeDataBases(_databases);
	}

	private void freeDataBases(ArrayList<TDataBaseParameters> dbs) {
		if (dbs != null) {
			dbs.clear();
		}
	}

	/**
	 * Updates the entry for nDbId if present, else appends one, so ids added this way stay unique;
	 * all four fields are overwritten either way.
	 */
	public TDataBaseParameters addDatabase(int nDbId, int nSyncTask, Object connectorParameters, TUids[] uids) {
		TDataBaseParameters db = findDatabase(nDbId);

		if (db == null) {
			db = new TDataBaseParameters();
			if (_databases == null) {
				_databases = new ArrayList<TDataBaseParameters>();
			}
			_databases.add(db);

		}

		db.DbId = nDbId;
		db.nSyncTask = nSyncTask;
		db.ConnectorParameters = connectorParameters;
		db.Uids = uids;

		return db;
	}

	public TDataBaseParameters findDatabase(int nDbId) {
		return findDatabase(_databases, nDbId);
	}

	/**
	 * Linear search returning the first match, or null for a null list or unknown id.
	 */
	private TDataBaseParameters findDatabase(ArrayList<TDataBaseParameters> dbs, int nDbId) {
		if (dbs != null) {
			for (int i = 0; i < dbs.size(); i++) {
				TDataBaseParameters db = dbs.get(i);
				if (db.DbId == nDbId) {
					return db;
				}
			}
		}

		return null;
	}

	/** Obtient le type de synchro pour la base demandee */
	public int getSyncMode(int nDbId) throws SyncException {
		// Reads the run in progress; an unknown id throws SyncException(7).
		TDataBaseParameters db = findDatabase(nDbId);
		if (db == null)
			throw new SyncException(7);
		return db.nSyncTask;
	}

	public Iterator<TDataBaseParameters> getDatabases() {
		// Callers get null, not an empty iterator, before any database is registered.
		if (_databases == null)
			return null;

		return _databases.iterator();
	}

	public int getNbDatabases() {
		if (_databases == null)
			return 0;

		return _databases.size();
	}

	public TDataBaseParameters getDatabase(int i) {
		return _databases.get(i);
	}

	/**
	 * These checks combine the type (0 or 1) with the auto flag; other type values match none of
	 * them.
	 */
	public boolean isRegularBackup() {
		return getLastSyncType() == 0 && isLastSyncAuto();
	}

	public boolean isManualBackup() {
		return getLastSyncType() == 0 && !isLastSyncAuto();
	}

	public boolean isManualRestore() {
		return getLastSyncType() == 1 && !isLastSyncAuto();
	}

	public boolean isAutoRestore() {
		return getLastSyncType() == 1 && isLastSyncAuto();
	}

	public void setSyncLastOperationsListSize(int nbItems) {
		_syncLastOperationsListSize = nbItems;
	}

	public void setSyncJournalSize(int journalSize) {
		_journalSize = journalSize;
	}

	public boolean isBackup() {
		return getLastSyncType() == 0;
	}

	public boolean isManual() {
		return !isLastSyncAuto();
	}

	public String getObjectId() {
		return OBJECT_ID;
	}

	/**
	 * Keeps the passed list itself, so later changes through this class or the caller are shared.
	 */
	public void setDatabases(ArrayList<TDataBaseParameters> dbs) {
		_databases = dbs;
	}

	public ArrayList<TDataBaseParameters> getLastDatabases() {
		return _lastSyncDatabases;
	}

	/**
	 * Ignored when no database list exists or the id is not registered.
	 */
	public void setItemsInSyncCount(int nDbId, int count) {
		if (_databases == null)
			return;
		TDataBaseParameters db = findDatabase(nDbId);
		if (db != null) {
			db.NumberItemsInSyncTotal = count;
		}
		return;
	}

	public void setItemsInSyncCountBySource(int nDbId, LinkedHashMap<Long, Integer> count) {
		if (_databases == null)
			return;
		TDataBaseParameters db = findDatabase(nDbId);
		// Only database id 2 takes the per-source counts; other ids are ignored.
		if (db != null && db.DbId == 2) {
			db.NumberItemInSyncBysource = count;
		}
		return;
	}
}
