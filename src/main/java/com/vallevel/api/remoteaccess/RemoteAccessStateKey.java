package com.vallevel.api.remoteaccess;

/**
 * Keys of the values sent with a RemoteAccessState.
 */
public enum RemoteAccessStateKey {
	ERROR_CODE,
	RESPONSE_VALUE
}
