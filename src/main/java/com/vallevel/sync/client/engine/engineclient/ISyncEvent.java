package com.vallevel.sync.client.engine.engineclient;

/**
 * Receives the progress events of a session (state code, database id, details).
 */
public interface ISyncEvent
{
	boolean event(int syncState, int dbId, TSyncInf eventInf);
}
