package com.vallevel.api.userdirectory;

import java.util.ArrayList;

/**
 * The user's storage on the server: space and the data kept per type.
 */
public class Storage
{
	public enum Type
	{
		ALL, AUDIO, CALLLOG, CONTACT, CONTACT_NO_ACCOUNT, EVENT, IMAGE, MMS, SMS, VIDEO, DOC, MULTIMEDIA, TRASH
	}

	public class Data
	{
		public Type _type;

		public long _number;

		public long _usedSpace;
	}

	public long _availableSpace;

	public long _usedSpace;

	public ArrayList<Data> _datas;
}
