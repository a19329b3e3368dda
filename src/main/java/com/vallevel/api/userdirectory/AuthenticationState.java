package com.vallevel.api.userdirectory;

/**
 * Whether the user is authenticated on the user directory.
 */
public enum AuthenticationState
{
	NONE,
	SUCCESS,
	FAILED
}
