/*
 * Reads the sync history rows from the content provider, newest first, and builds one
 * DefaultSyncHistory per row, translating each status through SyncTools.getSyncRetCode. load must
 * run before getList, which wraps the stored list in a new SyncHistoryList. Each load first clears
 * the previous result, so a null or empty cursor makes getList return null.
 */
package com.vallevel.api.sync.launcher.impl;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncHistory;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.ArrayList;

public class SyncHistoryTools {

	private static final String TAG = "SyncHistoryTools - ";

	private static final boolean LOCAL_DEBUG = BAbstractSyncLauncherImpl.LOCAL_DEBUG;

	// constants to the cursor indexes
	private static final int INDEX_SYNC_ID 		= 0;
	private static final int INDEX_STATUS 		= 1;
	private static final int INDEX_DATE 		= 2;
	private static final int INDEX_DURATION 	= 3;
	private static final int INDEX_SIZE 		= 4;
	private static final int INDEX_SYNC_AUTO = 5;



	/**
	 * Null until load reads at least one row, and reset to null at the start of every load.
	 */
	private ArrayList<SyncHistory> _syncHistoryList;
	

	/**
	 * Fetch the sync history
	 * @param context The context to fetch the history
	 * @param helper the helper that contains information related to the contact candidates providers
	 */
	public void load(Context context, ContactAccountParserConfig helper) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"load");
		}
		// reset internal values
		_syncHistoryList = null;
		
		// query the sync history, most recent first
		Cursor cursor = context.getContentResolver().query(Sync.History.CONTENT_URI, 
				new String[] {"_id", 
				"status", 
				"date",
				"duration",
				"size",
				"auto"}, 
				null, null, "date DESC");
		if (cursor != null) {
			try {
				// An empty cursor leaves the list null, not empty.
				if (cursor.getCount() > 0) {
					_syncHistoryList = new ArrayList<SyncHistory>(cursor.getCount());
					// The cursor starts before the first row, and the do-while reads that row
					// before the first moveToNext.
					cursor.moveToFirst();
					
					do {
						// Each INDEX_ constant must match its column's position in the projection
						// passed to query.
						long id = cursor.getLong(INDEX_SYNC_ID);
						int status = cursor.getInt(INDEX_STATUS);
						long date = cursor.getLong(INDEX_DATE);
						long duration = cursor.getLong(INDEX_DURATION);
						int size = cursor.getInt(INDEX_SIZE);
						int syncType = cursor.getInt(INDEX_SYNC_AUTO);
						SyncHistory syncHistory = new DefaultSyncHistory(
								context, 
								helper,
								id, 
								SyncTools.getSyncRetCode(status), 
								date, 
								duration, 
								size,syncType);
						_syncHistoryList.add(syncHistory);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// If a row fails partway through, the rows already added stay in the list, so
				// getList returns a partial history.
				Log.e(CoreConfig.TAG_APP, TAG+"load - an error occured: ", e);
			} finally {
				// The cursor is closed on success, on an empty result and after an exception.
				cursor.close();
			}
		} else {
			Log.e(CoreConfig.TAG_APP, TAG+"load - cursor is null");
		}
	}


	/**
	 * Retrieve the sync history
	 * @return the retrieved sync history
	 */
	public SyncHistoryList getList() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"getList");
		}
		if (_syncHistoryList != null) {
			return new SyncHistoryList(_syncHistoryList);
		}
		return null;
	}
}
