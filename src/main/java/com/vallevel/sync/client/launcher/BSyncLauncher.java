/*
 * Binds BASyncLauncher to SyncLauncher's static instance. The base constructor's call to
 * newSyncLauncherInstance creates that instance from the loaded _syncInfos.
 * getSyncLauncherInstance then returns it to startSync and stopSync, which use it to start, resume
 * or stop the sync.
 */
package com.vallevel.sync.client.launcher;

import android.content.Context;

import com.vallevel.sync.client.engine.engineclient.ASyncLauncher;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.SyncLauncher;

public class BSyncLauncher extends BASyncLauncher {

	protected BSyncLauncher() {
		super();
	}

	public BSyncLauncher(Context a_Context, boolean isMobileDbWapSync, String a_pszClientLanguage,
			int a_nSupportedDbsFlag, IConnectorFactory a_ConnectorFactory, ISyncLauncherEvent a_Event,
			boolean a_nResetLockTime, int a_TimeOut, boolean a_UseSiteMinderAuthentication,
			boolean autoRetryConnection, Object a_SyncCallBack) {

		super(a_Context, isMobileDbWapSync, a_pszClientLanguage, a_nSupportedDbsFlag, a_ConnectorFactory, a_Event,
				a_nResetLockTime, a_TimeOut, a_UseSiteMinderAuthentication, autoRetryConnection, a_SyncCallBack);
	}

	@Override
	protected void newSyncLauncherInstance(Object a_SyncCallBack) {

		// Runs inside the super constructor, so fields declared in this class would not be
		// initialised yet; only the base fields set before this call are usable.
		SyncLauncher.newInstance(_syncInfos);
	}
	
	@Override
	protected ASyncLauncher getSyncLauncherInstance() {
		
		return SyncLauncher.getInstance();
	}
}
