package com.vallevel.service.userdirectory;

import java.util.ArrayList;

/**
 * What the user directory component shares with the other components: its URLs and the
 * listeners of its commands.
 */
public interface IUserShareObject
{
	enum TypeService
	{
		SMS, MMS, CALL, ALBUM_ROOT, SYNC, ADDRESSBOOK_CONTACTS, ADDRESSBOOK_AGG_CONTACTS, ADDRESSBOOK_COMBINED_LIST, ADDRESSBOOK_GROUPS,
		PROFILE, CREATE_PROFILE, COMMAND, LOCATION, SUMMARY, ACCOUNT, DEVICE_CURRENT_ICON, DEVICE_PREVIOUS_ICON,
		DEVICE_CURRENT_DEVICE_AGENT_URL
	}

	void registerListener(String a_Command, IUserDirectoryListener a_Listener);

	void unregisterListener(String a_Command, IUserDirectoryListener a_Listener);

	void setUrl(String a_sUrl);

	String getUrl();

	String getDataUrl(TypeService a_eTypeService);

	void logout();

	void removeStorage(ArrayList<Integer> a_listStorage);
}
