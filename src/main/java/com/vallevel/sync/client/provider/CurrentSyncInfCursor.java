package com.vallevel.sync.client.provider;

import android.database.MatrixCursor;

/**
 * Cursor over the current sync information: one row (dbId, syncMode), or none when no sync runs.
 */
public class CurrentSyncInfCursor extends MatrixCursor
{
	public static final String[] COLUMNS = { "dbId", "syncMode" };

	public CurrentSyncInfCursor(SyncProvider.TCurrentSyncInf currentSyncInf)
	{
		super(COLUMNS, 1);
		if (currentSyncInf != null)
			addRow(new Object[] { currentSyncInf.DbId, currentSyncInf.SyncMode });
	}
}
