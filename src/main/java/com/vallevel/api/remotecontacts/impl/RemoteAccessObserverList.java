package com.vallevel.api.remotecontacts.impl;

import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;

import java.util.Map;

/**
 * The registered RemoteAccessObservers.
 */
public class RemoteAccessObserverList extends AbstractObserverList {

	@SuppressWarnings("unchecked")
	@Override
	public void notify(Object observer, Object state, Map<? extends Object, Object> params) {
		if (observer instanceof RemoteAccessObserver && state instanceof RemoteAccessState) {
			((RemoteAccessObserver) observer).onRemoteAccessState((RemoteAccessState) state, (Map<RemoteAccessStateKey, Object>) params);
		}
	}
}
