package com.vallevel.sync.client.connector.contact;

import android.net.Uri;

import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMList;

/**
 * What BContact reads and writes through its contact list: the sync engine's BContactList and the
 * contact lists of the vCard transfer (com.vallevel.transfer.client/server.contact) are all one.
 */
public abstract class BAbstractContactList implements PIMList {

	protected boolean mManageEmptyPhoneType = true;
	protected ListIAdditionalPIM mListIAdditionalPIM;
	/** Set by the lists that have an account controller; the transfer export list leaves it null. */
	protected Uri _rawContactUri;
	protected boolean _bUsePhotoFull;
	protected boolean _bSupportSyncAccount = false;
	protected long _maxResourcesSize = -1;
	/** Null in a list that has no account controller (the transfer export list). */
	protected AccountController _accountController;

	public AccountController getAccountController() {
		return _accountController;
	}

	public String getAccountServerId(String accountName, String accountType) {
		return _accountController.getAccountServerId(accountName, accountType);
	}

	protected abstract Uri addCallerIsSyncAdapter(Uri uri);

	public abstract IBatchModeCollector getBatchModeCollector();

	public abstract int getGroupingField(int field, IFields fields);
}
