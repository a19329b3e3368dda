package com.vallevel.service.sync;

/**
 * The sync service component that the service config names: the SyncManager with its default
 * connector factory (the connectors its parameters name).
 */
public class DefaultSyncManager extends SyncManager
{
}
