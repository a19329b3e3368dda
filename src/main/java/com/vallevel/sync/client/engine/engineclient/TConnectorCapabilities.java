package com.vallevel.sync.client.engine.engineclient;

/**
 * What a connector supports and how the engine must drive it.
 */
public class TConnectorCapabilities
{
	public String ContentType;
	public String FolderContentType;
	public boolean IsHierarchical;
	public boolean FieldLevel;
	public boolean OneItemPerPackage;
	/** Ids given to the server's new items are sent back in a Map; connectors turn it off. */
	public boolean SendMapping = true;
	public boolean ServerIdForAllCmds;
	public boolean ServerIdForDelete;
	public boolean SupportTruncatedItem;
	public boolean SupportStreamHash;
	public boolean SupportSyncAccount;
	public boolean UseBatchMode;
	public boolean UseHashCode;
	public boolean UseMapping;
	public boolean UseSoftDelete;
}
