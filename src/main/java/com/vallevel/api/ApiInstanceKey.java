package com.vallevel.api;

/**
 * Keys of the API instances that DefaultApiLauncher keeps, one per API.
 */
public enum ApiInstanceKey
{
	API,
	SYNC,
	USER_DIRECTORY,
	PUSH_NOTIFICATION,
	REMOTE_ACCESS
}
