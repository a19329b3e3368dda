package com.vallevel.api.sync.launcher;

/**
 * Keys of the parameters of a registered database.
 */
public enum SyncDatabaseConfigKey
{
	ENABLE_AUTO_SYNC,
	ENABLE_SCHEDULING,
	BACKGROUND_SYNC_PROFILE,
	CALENDAR_ID,
	CALENDAR_ACCOUNT
}
