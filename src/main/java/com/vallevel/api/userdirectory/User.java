package com.vallevel.api.userdirectory;

/**
 * The user known to the user directory.
 */
public class User
{
	public String _userName;

	public String _passWord;

	public String _msisdn;

	public String _authToken;
}
