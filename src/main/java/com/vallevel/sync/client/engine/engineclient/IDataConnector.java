package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;

import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A local store taking part in a sync: lists its changed items, gives them encoded, and applies the
 * server's adds, replaces, moves and deletes.
 */
public interface IDataConnector
{
	/** Who wins when an item changed on both sides. */
	enum ConflictRules
	{
		SERVER_WIN, CLIENT_WIN
	}

	void initConnector(Context context, int dbId, Map<String, String> xmlParams, Map<String, Object> params)
			throws IOException;

	TConnectorCapabilities getCapabilities();

	String getLocalName();

	void init(Map<String, Object> params, DataInputStream in) throws SyncException;

	String getParameters();

	boolean open(int syncMode) throws SyncException;

	void close(DataOutputStream out);

	void terminate();

	boolean sendDevInf();

	void setDataStore(TDataStore dataStore);

	TDataStore getDataStore();

	TProperty[] getFilterFields();

	String getFilterRecord();

	void createListIds(boolean slowSync, boolean deletedItemsOnly, long lastSync) throws SyncException;

	int getCount() throws SyncException;

	boolean hasNextId();

	TSyncId nextSyncId(boolean fullInfos) throws SyncException;

	boolean hasNextFolderId();

	TSyncId nextFolderId();

	TSyncItem getEntry(TSyncId syncId, int type, boolean noInput) throws SyncException;

	TSyncId addEntry(TSyncItem item) throws SyncException;

	long replaceEntry(TSyncId syncId, TSyncItem item) throws SyncException;

	void moveEntry(TSyncId syncId, TSyncId destFolder);

	void deleteEntry(String id) throws SyncException;

	TSyncItem compareAndUpdate(TSyncItem item, ConflictRules rules);

	void itemStatus(TSyncId syncId, String message, int status);

	boolean hasMoreData();

	boolean checkNumberOfChangeRequired();

	boolean useNatifSyncAdapter();

	boolean manageSoftDelete(ArrayList<TSyncId> syncIds);

	void batchModeStart(List<String> deletedIds);

	void batchModeOnSaveItems(List<TBatchCmd> cmds, Map<TSyncItem, TSyncId> savedMapping);

	void batchModeUpdateItemsHashcode(List<TBatchCmd> cmds, Map<TSyncItem, TSyncId> savedMapping);

	IBatchModeCollector.BatchModeResult batchModeEnd();
}
