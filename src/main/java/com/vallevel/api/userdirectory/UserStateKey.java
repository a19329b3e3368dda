package com.vallevel.api.userdirectory;

/**
 * Keys of the values sent with a UserState.
 */
public enum UserStateKey
{
	ERROR_CODE,
	RESPONSE_VALUE,
	STORAGE,
	REMOTE_ACCOUNTS,
	DATA_ON_SERVER,
	NEW_DEVICE
}
