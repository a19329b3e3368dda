package com.vallevel.sync.client.engine.parser;

/**
 * A content type and its version (Rx, Tx, Rx-Pref, Tx-Pref, Filter-Rx of a data store).
 */
public class TEncodingInf
{
	public String ContentType;
	public String Version;
}
