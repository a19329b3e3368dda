package com.vallevel.service.userdirectory;

/**
 * A component told of the user directory commands it registered for (login, logout...), with
 * their result.
 */
public interface IUserDirectoryListener
{
	void onCommand(String a_Command, int a_RetCode, String a_Response);
}
