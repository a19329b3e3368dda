package com.vallevel.api.sync.launcher.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Class used to build a sync launcher devoted to SyncML synchronization.
 *
 */
public class SyncMLSyncLauncher extends BAbstractSyncLauncherImpl {

	private static final String TAG = "SyncMLSyncLauncher - ";
	

	/**
	 * Adds nothing to BAbstractSyncLauncherImpl besides a debug log on construction.
	 */
	public SyncMLSyncLauncher() {
		if (CoreConfig.DEBUG) {
    		Log.d(CoreConfig.TAG_APP, "SyncMLSyncLauncher");
    	}
	}

}
