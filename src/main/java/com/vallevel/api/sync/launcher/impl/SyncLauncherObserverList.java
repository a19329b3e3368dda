package com.vallevel.api.sync.launcher.impl;

import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;

import java.util.Map;

/**
 * The registered SyncObservers; each notification goes to onSyncState.
 */
public class SyncLauncherObserverList extends AbstractObserverList
{
	@SuppressWarnings("unchecked")
	@Override
	public void notify(Object observer, Object state, Map<? extends Object, Object> params)
	{
		if (observer instanceof SyncObserver && state instanceof SyncState)
		{
			((SyncObserver) observer).onSyncState((SyncState) state, (Map<SyncStateKey, Object>) params);
		}
	}
}
