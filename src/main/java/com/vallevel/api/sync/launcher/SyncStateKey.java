package com.vallevel.api.sync.launcher;

/**
 * Keys of the values sent with a SyncState.
 */
public enum SyncStateKey
{
	ERROR_CODE,
	ERROR_CODE_HTTP,
	SYNC_DATABASE,
	SYNC_TYPE,
	ITEMS_COUNT,
	ITEM_POSITION,
	ITEM_DISPLAY_NAME,
	ITEM_SIZE,
	ITEM_CURRENT_SIZE,
	PENDING_COUNT
}
