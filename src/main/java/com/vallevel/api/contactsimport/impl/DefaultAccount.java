package com.vallevel.api.contactsimport.impl;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.tools.account.ContactAccount;

import java.io.Serializable;

/**
 * Account built from a phone ContactAccount or from plain values.
 */
public class DefaultAccount implements Account, Serializable
{
	private static final long serialVersionUID = 1L;

	protected String _accountDisplayName;

	protected String _accountName;

	protected String _accountType;

	protected int _authorities;

	protected boolean _isReadWrite;

	protected boolean _isSim;

	protected boolean _isSimVirtualProvider;

	protected boolean _isSlave;

	protected boolean _isDefault;

	protected long _contactCount;

	public DefaultAccount(String accountDisplayName, String accountName, String accountType, int authorities, boolean isReadWrite, boolean isSim,
			boolean isSimVirtualProvider, boolean isSlave, boolean isDefault)
	{
		_accountDisplayName = accountDisplayName;
		_accountName = accountName;
		_accountType = accountType;
		_authorities = authorities;
		_isReadWrite = isReadWrite;
		_isSim = isSim;
		_isSimVirtualProvider = isSimVirtualProvider;
		_isSlave = isSlave;
		_isDefault = isDefault;
	}

	public DefaultAccount(ContactAccount account)
	{
		if (account != null)
		{
			_accountDisplayName = account.displayLabel != null ? account.displayLabel.toString() : account.name;
			_accountName = account.name;
			_accountType = account.type;
			_isReadWrite = !account.readOnly;
			_isSim = account.isSim();
			_isSimVirtualProvider = account.isSimVirtualProvider();
			_isSlave = account.isSlave();
			_isDefault = account.isDefault();
			_contactCount = account.getContactCount();
		}
	}

	@Override
	public String getAccountDisplayName()
	{
		return _accountDisplayName;
	}

	@Override
	public String getAccountName()
	{
		return _accountName;
	}

	@Override
	public String getAccountType()
	{
		return _accountType;
	}

	@Override
	public boolean getIsReadWrite()
	{
		return _isReadWrite;
	}

	@Override
	public boolean isDefault()
	{
		return _isDefault;
	}

	@Override
	public boolean isSim()
	{
		return _isSim;
	}

	@Override
	public boolean isSimVirtualProvider()
	{
		return _isSimVirtualProvider;
	}

	@Override
	public boolean isSlave()
	{
		return _isSlave;
	}

	@Override
	public long getContactCount()
	{
		return _contactCount;
	}
}
