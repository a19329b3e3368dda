/*
 * Sync launcher whose constructor selects the dav product name through a static ApiLauncherFactory
 * call. Creating an instance therefore changes that setting for every caller.
 */
package com.vallevel.api.sync.launcher.impl;

import android.util.Log;

import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.app.CoreConfig;

public class CardDAVSyncLauncher extends BAbstractSyncLauncherImpl {
	private final static String TAG = "CardDAVSyncLauncher - ";

	public CardDAVSyncLauncher () {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, "CardDAVSyncLauncher");
		
		ApiLauncherFactory.setSyncProductName(CoreConfig.SyncProductName.dav);
	}
}
