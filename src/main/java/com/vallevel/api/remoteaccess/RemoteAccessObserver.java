package com.vallevel.api.remoteaccess;

import java.util.Map;

/**
 * Told of each state of a remote access request.
 */
public interface RemoteAccessObserver {

	void onRemoteAccessState(RemoteAccessState state, Map<RemoteAccessStateKey, Object> data);
}
