package com.vallevel.api.sync.launcher;

/**
 * Sync profiles; each profile has a SyncMode per database.
 */
public enum SyncProfile
{
	SYNC,
	BACKUP,
	RESTORE
}
