package com.vallevel.sync.client.engine.engineclient;

/**
 * Server and client uids of an item asked for by a command engine.
 */
public class TUids
{
	public String ServerUid;
	public String ClientUid;
}
