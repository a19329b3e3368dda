/*
 * Concrete launcher: newInstance stores a new launcher in the inherited _instance field, and the
 * manager hook builds a BSyncManager from the connector factory, the sync event and BSyncInfos.
 */
package com.vallevel.sync.client.engine.engineclient;

public class SyncLauncher extends ASyncLauncher {

	public static void newInstance(BSyncInfos syncInfos) {
		_instance = new SyncLauncher(syncInfos);
	}

    protected SyncLauncher(BSyncInfos syncInfos) {
        super(syncInfos);
        _syncInfos = syncInfos;
        _thread = null;
        _numberOfChanges = -1;
    }
    
    @Override
    protected void createBSyncManager() {
        _syncManager = new BSyncManager( _connectorFactory, _syncEvent, _syncInfos);
    }
}
