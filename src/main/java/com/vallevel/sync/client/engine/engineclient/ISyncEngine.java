package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

/**
 * What the batch mode manager calls back on the engine of a database.
 */
public interface ISyncEngine
{
	void endListReplace(TSyncCmd cmd, TStatus status, TSyncItem itemId);

	void addSyncResult(String id, boolean folder, int state, int error, String display);
}
