package com.vallevel.sync.client.engine.parser;

/**
 * A CTCap of a data store: a content type, its version and its properties.
 */
public class TSyncCapabilities
{
	public String ContentType;
	public String Version;
	public boolean FieldLevel;
	public boolean SupportSyncAccount;
	public boolean SupportStreamHash;
	public TProperty[] Properties;
}
