package com.vallevel.sync.client.engine.engineclient;

/**
 * Outcome of one item of a session: its id, the kind of operation, the error code and its display
 * name.
 */
public class TSyncResult
{
	public String Id;
	public int Type;
	public int nError;
	public String DisplayName;
}
