/*
 * Builds a sync history from the scalar values of one sync run, then loads that run's per-database
 * rows from the DatabaseHistory content provider in the constructor. Each database row is read by
 * fixed column index and combined with a per-account item-count map. That map is built by scanning
 * the SyncAccountHistory cursor for rows with the same databaseHistoryId. Account ids are resolved
 * against a contact-account list, loaded once per call to loadDatabases and kept in _accountsList.
 * Failures are logged and leave Databases null or partly filled.
 */
package com.vallevel.api.sync.launcher.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncHistory;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultSyncHistory extends SyncHistory {
	private static final String TAG = "DefaultSyncHistory - ";
	private static final boolean LOCAL_DEBUG = BAbstractSyncLauncherImpl.LOCAL_DEBUG;

	/**
	 * These indexes must match the order of returnedColumns in loadDatabases; reordering that
	 * array without updating them reads the wrong columns.
	 */
	private static final int COLUMN_INDEX_DATABASE_HISTORY_ID = 0;
	private static final int COLUMN_INDEX_DB_ID = 1;
	private static final int COLUMN_INDEX_DB_STATUS = 2;

	private static final int COLUMN_INDEX_CLIENT_ADDED = 3;
	private static final int COLUMN_INDEX_CLIENT_DELETED = 4;
	private static final int COLUMN_INDEX_CLIENT_UPDATED = 5;
	private static final int COLUMN_INDEX_CLIENT_ADDED_TOTAL = 6;
	private static final int COLUMN_INDEX_CLIENT_DELETED_TOTAL = 7;
	private static final int COLUMN_INDEX_CLIENT_UPDATED_TOTAL = 8;

	private static final int COLUMN_INDEX_SERVER_ADDED = 9;
	private static final int COLUMN_INDEX_SERVER_DELETED = 10;
	private static final int COLUMN_INDEX_SERVER_UPDATED = 11;
	private static final int COLUMN_INDEX_SERVER_ADDED_TOTAL = 12;
	private static final int COLUMN_INDEX_SERVER_DELETED_TOTAL = 13;
	private static final int COLUMN_INDEX_SERVER_UPDATED_TOTAL = 14;

	private static final int COLUMN_INDEX_NUMBER_ITEMS_INSYNC_TOTAL = 15;

	/**
	 * Indexes into the SyncAccountHistory projection: COLUMN_INDEX_ID reads databaseHistoryId at
	 * 0, accountId is 1 and numberItemsInSource is 2.
	 */
	private static final int COLUMN_INDEX_NUMBER_ITEMS_INSYNC_BY_SOURCE = 2;

	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_ACCOUNT_ID = 1;

	private Context _context;
	private List<ContactAccount> _accountsList;
	private ContactAccountParserConfig _contactAccountParserConfig;

	/**
	 * The context and the parser config must be non-null, because the constructor queries
	 * providers at once and uses the config whenever database rows exist.
	 */
	public DefaultSyncHistory(Context context, ContactAccountParserConfig contactAccountParserConfig, long syncid, SyncRetCode retCode, long assertingDate, long longAssertingDuration, int longSize, int longSyncAuto) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "DefaultSyncHistory");
		_context = context;
		_contactAccountParserConfig = contactAccountParserConfig;
		SyncId = syncid;
		Status = retCode;
		Date = assertingDate;
		Duration = longAssertingDuration;
		Size = longSize;
		// Only the value 1 means automatic; 0, 2 or any other value gives false.
		SyncAuto = longSyncAuto == 1;
		// Must run last, because loadDatabases filters its query on the SyncId assigned above.
		Databases = loadDatabases();
	}

	public DatabaseHistory[] loadDatabases() {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "loadDatabases");
		// Stays null when the query returns no cursor or no rows, so Databases can be null.
		DatabaseHistory[] listHistory = null;
		Uri uri = Sync.DatabaseHistory.CONTENT_URI;
		String[] returnedColumns = new String[] { "_id", "databaseId", "status", "clientAdded",
				"clientDeleted", "clientUpdated", "clientAddedTotal", "clientDeletedTotal",
				"clientUpdatedTotal", "serverAdded", "serverDeleted", "serverUpdated",
				"serverAddedTotal", "serverDeletedTotal", "serverUpdatedTotal",
				"numberItemsInSyncTotal" };
		String selection = "syncId = " + SyncId;
		Cursor cursor = _context.getContentResolver().query(uri, returnedColumns, selection, null, null);
		if (cursor != null) {
			
			// The account history is queried with no filter and the one cursor is shared by every
			// database row; getNumberItemsInSyncBySource rewinds it on each call.
			Cursor cAccounts = _context.getContentResolver().query(Sync.SyncAccountHistory.CONTENT_URI,
					new String[] { "databaseHistoryId", "accountId", "numberItemsInSource", "syncId" },
					null, null, null);
			try {
				if (cursor.getCount() > 0) {
					// Accounts are loaded only when there is at least one row. Without them
					// getNumberItemsInSyncBySource returns null, since it requires a non-empty
					// _accountsList.
					_accountsList = AccountTools.getContactsAccounts(_context, "accountstoolsprefsfile", false, 
							_contactAccountParserConfig.getContactAccountComponents(), _contactAccountParserConfig.getMode());
					
					// The array is sized to the row count, and i fills it in cursor order.
					listHistory = new DatabaseHistory[cursor.getCount()];
					int i = 0;
					cursor.moveToFirst();
					do {
						long databaseHistoryId = cursor.getLong(COLUMN_INDEX_DATABASE_HISTORY_ID);
						SyncDatabase syncD = SyncTools.getDatabase(cursor.getInt(COLUMN_INDEX_DB_ID));
						DatabaseHistory database = createDatabaseHistory(syncD, cursor.getInt(COLUMN_INDEX_DB_STATUS), cursor.getInt(COLUMN_INDEX_NUMBER_ITEMS_INSYNC_TOTAL),
								cursor.getInt(COLUMN_INDEX_CLIENT_ADDED), cursor.getInt(COLUMN_INDEX_CLIENT_DELETED), cursor.getInt(COLUMN_INDEX_CLIENT_UPDATED),
								cursor.getInt(COLUMN_INDEX_CLIENT_ADDED_TOTAL), cursor.getInt(COLUMN_INDEX_CLIENT_DELETED_TOTAL), cursor.getInt(COLUMN_INDEX_CLIENT_UPDATED_TOTAL),
								cursor.getInt(COLUMN_INDEX_SERVER_ADDED), cursor.getInt(COLUMN_INDEX_SERVER_DELETED), cursor.getInt(COLUMN_INDEX_SERVER_UPDATED),
								cursor.getInt(COLUMN_INDEX_SERVER_ADDED_TOTAL), cursor.getInt(COLUMN_INDEX_SERVER_DELETED_TOTAL), cursor.getInt(COLUMN_INDEX_SERVER_UPDATED_TOTAL),
								this.getNumberItemsInSyncBySource(databaseHistoryId,cAccounts));
						listHistory[i] = database;
						if (LOCAL_DEBUG) {
							// In debug builds the map is built a second time, with a second full
							// scan of cAccounts, only to log each account name and count.
							LinkedHashMap<SyncAccount, Integer> map = getNumberItemsInSyncBySource(databaseHistoryId,cAccounts);
							if (map != null) {
								for(Map.Entry<SyncAccount, Integer> entry : map.entrySet()) {
									if (entry != null) {
										SyncAccount key = entry.getKey();
										Integer value = entry.getValue();
										Log.d(CoreConfig.TAG_APP, TAG + "loadDatabases - SyncAccount Name: " + key.getAccountName()+ " - Number of contact: " + value);
									}
								}
							}
						}
						i++;
					} while (cursor.moveToNext());
				}
			}
			catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, TAG + "SyncHistory - an error occured: ", e);
			}
			finally {
				// Both cursors are closed on every path; cAccounts is checked because its query
				// may return null.
				cursor.close();
				if (cAccounts != null) {
					cAccounts.close();
				}
			}
		} else
			Log.e(CoreConfig.TAG_APP, TAG + "SyncHistory - cursor is null");

		return listHistory;
	}

	/**
	 * Copies the counts into new client and server SyncPeerHistory objects. The update values land
	 * in the NumberReplaced fields, and the raw status is converted with SyncTools.getSyncRetCode.
	 */
	public DatabaseHistory createDatabaseHistory(SyncDatabase databaseName, int status, int numberItemsInSyncTotal, int clientAdded, int clientDeleted, int clientUpdated, int cAddedTotal,
			int cDeletedTotal, int cUpdatedTotal, int serverAdded, int serverDeleted, int serverUpdated, int sAddedTotal, int sDeletedTotal, int sUpdatedTotal,
			LinkedHashMap<SyncAccount, Integer> hash) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "createDatabaseHistory");
		DatabaseHistory d = new DatabaseHistory();
		d.DatabaseName = databaseName;
		d.Status = SyncTools.getSyncRetCode(status);
		d.NumberItemsInSyncTotal = numberItemsInSyncTotal;
		d.ClientHistory = new SyncPeerHistory();
		d.ServerHistory = new SyncPeerHistory();
		d.ClientHistory.NumberAdded = clientAdded;
		d.ClientHistory.NumberDeleted = clientDeleted;
		d.ClientHistory.NumberReplaced = clientUpdated;
		d.ClientHistory.NumberAddedTotal = cAddedTotal;
		d.ClientHistory.NumberDeletedTotal = cDeletedTotal;
		d.ClientHistory.NumberReplacedTotal = cUpdatedTotal;
		d.ServerHistory.NumberAdded = serverAdded;
		d.ServerHistory.NumberDeleted = serverDeleted;
		d.ServerHistory.NumberReplaced = serverUpdated;
		d.ServerHistory.NumberAddedTotal = sAddedTotal;
		d.ServerHistory.NumberDeletedTotal = sDeletedTotal;
		d.ServerHistory.NumberReplacedTotal = sUpdatedTotal;
		d.NumberItemsInSyncBySource = hash;
		return d;
	}

	/**
	 * Returns null when the cursor or the account list is missing or empty, or when no row matches
	 * a known account. For example, rows for history 5 with default account A (12 items) and
	 * non-default account B (3 items) give {A=12, B=3}.
	 */
	private LinkedHashMap<SyncAccount, Integer> getNumberItemsInSyncBySource(long databaseHistoryId, Cursor cAccount)  {
		LinkedHashMap<SyncAccount, Integer> map = null;
		if (cAccount != null && _accountsList != null && _accountsList.size() > 0) {
			// default accounts come first in the returned map
			LinkedHashMap<SyncAccount, Integer> mapDefault = null;
			try {
				// Rewinding is needed because an earlier call, or the debug logging pass, leaves
				// the shared cursor at its end.
				if (!cAccount.moveToFirst()) {
					return map;
				}

				LinkedHashMap<SyncAccount, Integer> mapYahoo = new LinkedHashMap<SyncAccount, Integer> ();
				mapDefault = new LinkedHashMap<SyncAccount, Integer> ();
				do {
					if (cAccount.getLong(COLUMN_INDEX_ID) == databaseHistoryId) {
						long accountId = cAccount.getLong(COLUMN_INDEX_ACCOUNT_ID);
						ContactAccount contactAccount = AccountTools.getClientIdAccount(_accountsList, accountId);
						// Accounts not found in _accountsList are skipped, so their counts are
						// absent from the map.
						if (contactAccount != null) {
							SyncAccount account = new SyncAccount((String) contactAccount.displayLabel, contactAccount.name, contactAccount.type, contactAccount.isDefault, !contactAccount.readOnly);
							if (contactAccount.isDefault()) {
								mapDefault.put(account, cAccount.getInt(COLUMN_INDEX_NUMBER_ITEMS_INSYNC_BY_SOURCE));
							} else {
								mapYahoo.put(account, cAccount.getInt(COLUMN_INDEX_NUMBER_ITEMS_INSYNC_BY_SOURCE));
							}
						}
					}
				} while (cAccount.moveToNext());

				// Non-default entries are appended after the default ones, keeping insertion order
				// within each group.
				if (mapYahoo.size() > 0 || mapDefault.size() > 0) {
					mapDefault.putAll(mapYahoo);
					map = mapDefault;
				}
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, TAG + "SyncHistory - an error occured: ", e);
				// On failure only the default-account entries collected so far are returned. The
				// value is null if the failure came before mapDefault was created.
				map = mapDefault;
			}
		}
		return map;
	}

}
