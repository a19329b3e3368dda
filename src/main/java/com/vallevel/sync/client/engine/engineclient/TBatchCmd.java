package com.vallevel.sync.client.engine.engineclient;

/**
 * A command applied in batch mode: 1 add, 2 replace, 3 delete.
 */
public class TBatchCmd
{
	public int Type;
	public TSyncId SyncId;
	/** Client id of the item to delete. */
	public String ItemId;
	public TSyncItem SyncItem;
	/** Id given to an added item until the store gives its real id. */
	public String VirtualId;
	public int RetCode;

	public TBatchCmd(int type, TSyncId syncId, String itemId, TSyncItem syncItem)
	{
		Type = type;
		SyncId = syncId;
		ItemId = itemId;
		SyncItem = syncItem;
	}
}
