package com.vallevel.sync.client.engine.engineclient;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.HashMap;

/**
 * Collects content provider operations, grouped into sets (one set per item), and applies them in
 * batches.
 */
public interface IBatchModeCollector
{
	/**
	 * Result of a commit: the real ids of the sets added with a virtual id, and the error code of
	 * the sets that failed.
	 */
	class BatchModeResult
	{
		public HashMap<String, String> mapVirtualIds;
		public HashMap<String, Integer> cmdErrors;
	}

	int startSet(String setId);

	int startSet();

	int getNextOperationPosition();

	void endSet();

	int addInsert(ContentProviderOperation op);

	void addInsert(Uri uri, ContentValues value);

	void addUpdate(ContentProviderOperation op);

	void addDelete(ContentProviderOperation op);

	BatchModeResult commit();
}
