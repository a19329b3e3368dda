package com.vallevel.api.userdirectory;

/**
 * A device of the user, as the user directory lists it.
 */
public class Device
{
	public String _name;

	public String _iconUrl;

	public boolean _isCurrent;

	public String _key;

	public String _lastSyncDate;
}
