package com.vallevel.api.sync.launcher;

/**
 * The databases the sync launcher can sync.
 */
public enum SyncDatabase
{
	CONTACT,
	EVENT,
	SETTINGS,
	SYNC_ACCOUNT
}
