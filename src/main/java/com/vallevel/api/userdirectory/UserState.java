package com.vallevel.api.userdirectory;

/**
 * The user directory request a state reports on.
 */
public enum UserState
{
	NONE,
	LOGIN,
	LOGOUT,
	REQUEST_SMS_CODE,
	FORGOT_PASSWORD,
	FINALIZE_ACCOUNT,
	CREATE_ACCOUNT,
	RETRIEVE_STORAGE,
	RETRIEVE_REMOTE_ACCOUNTS,
	SET_AUTHENTICATION,
	SET_PUSH_TOKEN
}
