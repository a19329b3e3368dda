package com.vallevel.sync.client.engine.parser;

import com.vallevel.sync.client.engine.engineclient.SyncException;

/**
 * Receives the commands of a SyncML message as BSyncMLReader finishes them.
 */
public interface ISyncHandler
{
	void startMessage(TSyncHeader header);

	void endMessage(boolean finalMessage);

	void startSync(TStartSync startSync);

	void endSync();

	void listSyncCmd(TSyncCmd syncCmd);

	void alert(TAlert alert);

	void status(TStatus status) throws SyncException;

	void map(TMap map);

	void put(TPut put);

	void get(TGet get);

	void results(TResults results);
}
