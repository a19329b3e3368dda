package com.vallevel.service.userdirectory;

import android.content.Context;

import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.ArrayList;

/**
 * The user as the user directory describes it, kept in the user table.
 */
public class UserDirectoryInfos
{
	public boolean _blackListed;
	public int _cosId;
	public int _featureType;
	public int _syncStatus;
	public int _userClassStatus;
	public String _userStatus;
	public String _deviceKey;
	public String _email;
	public String _etag;
	public String _firstName;
	public String _middleName;
	public String _lastName;
	public String _locale;
	public String _etagDeviceAgentList;
	public UserDirectoryManager.AuthenticationState _authenticationState = UserDirectoryManager.AuthenticationState.NONE;
	public ArrayList<UserDirectoryService> _services = new ArrayList<UserDirectoryService>();

	public static UserDirectoryInfos getUserDirectoryInfos(Context a_Context)
	{
		return UserDirectoryTools.getUserInfos(a_Context);
	}

	public boolean save(Context a_Context)
	{
		return UserDirectoryTools.setFieldsUser(a_Context,
				new String[] { "blacklisted", "classofservice", "featuretype", "syncstatus", "userclassstatus", "userstatus", "devicekey", "email",
						"etag", "firstname", "middlename", "lastname", "locate", "etagdeviceagentlist", "authenticationstate" },
				new String[] { String.valueOf(_blackListed), String.valueOf(_cosId), String.valueOf(_featureType), String.valueOf(_syncStatus),
						String.valueOf(_userClassStatus), _userStatus, _deviceKey, _email, _etag, _firstName, _middleName, _lastName, _locale,
						_etagDeviceAgentList, String.valueOf(_authenticationState != null ? _authenticationState.ordinal() : 0) });
	}

	public void delete(Context a_Context)
	{
		a_Context.getContentResolver().delete(UserDirectoryTables.User.CONTENT_URI, null, null);
		a_Context.getContentResolver().delete(UserDirectoryTables.Services.CONTENT_URI, null, null);
	}
}
