/*
 * Implements the item-export sequence on top of the IDataConnector held in mConnector, which a
 * subclass must set before open. open initialises the connector and builds its id list. moveToNext
 * then loads mCurrentSyncId, which getId and getResult read. SyncExceptions are logged and
 * replaced by 0, false or null.
 */
package com.vallevel.transfer.client;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;

import java.util.HashMap;

public abstract class BPIMItemsExportToFileImpl implements PIMItemsExportToFile {
	private static final String TAG = BPIMItemsExportToFileImpl.class.getSimpleName() + " - ";
	protected IDataConnector mConnector;

	/**
	 * Null until the first moveToNext, so getId and getResult must come after it.
	 */
	private TSyncId mCurrentSyncId;

	@Override
	public void open() {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		try {
			mConnector.init(parameters, null);
			mConnector.open(203);

			mConnector.createListIds(true, false, 0L);
		} catch (SyncException e) {
			Log.e(CoreConfig.TAG_APP, TAG, e);
		}
	}

	@Override
	public int getCount() {
		try {
			return mConnector.getCount();
		} catch (SyncException e) {
			Log.e(CoreConfig.TAG_APP, TAG, e);
		}

		return 0;
	}

	@Override
	public boolean hasNext() {
		return mConnector.hasNextId();
	}

	@Override
	public void close() {
		try {
			mConnector.close(null);
		} catch (RuntimeException e) {
			Log.e(CoreConfig.TAG_APP, TAG, e);
		}
	}

	@Override
	public boolean moveToNext() {
		try {
			mCurrentSyncId = mConnector.nextSyncId(true);
			return mConnector.hasNextId();
		} catch (SyncException e) {
			Log.e(CoreConfig.TAG_APP, TAG, e);
		}

		return false;
	}

	@Override
	public long getId() {
		return Long.valueOf(mCurrentSyncId.getId());
	}

	@Override
	public byte[] getResult() {
		try {
			TSyncItem newItem = mConnector.getEntry(mCurrentSyncId, 0, false);
			return newItem != null ? newItem.Data : null;
		} catch (SyncException e) {
			Log.e(CoreConfig.TAG_APP, TAG, e);
		}
		
		return null;
	}
}
