package com.vallevel.api.sync.launcher;

import java.io.Serializable;

/**
 * A phone account whose contacts are synced.
 */
public class SyncAccount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _displayName;

	private final String _name;

	private final String _type;

	private final boolean _default;

	private final boolean _readWrite;

	public SyncAccount(String a_AccountName, String a_AccountType)
	{
		this(a_AccountName, a_AccountName, a_AccountType, false, true);
	}

	public SyncAccount(String a_DisplayName, String a_AccountName, String a_AccountType, boolean a_bDefault, boolean a_bReadWrite)
	{
		_displayName = a_DisplayName;
		_name = a_AccountName;
		_type = a_AccountType;
		_default = a_bDefault;
		_readWrite = a_bReadWrite;
	}

	public String getAccountDisplayName()
	{
		return _displayName;
	}

	public String getAccountName()
	{
		return _name;
	}

	public String getAccountType()
	{
		return _type;
	}

	public boolean isDefault()
	{
		return _default;
	}

	public boolean isReadWrite()
	{
		return _readWrite;
	}

	@Override
	public String toString()
	{
		return _displayName + " (" + _name + ", " + _type + ")";
	}
}
