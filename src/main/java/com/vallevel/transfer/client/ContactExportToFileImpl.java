package com.vallevel.transfer.client;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactConnector;

import java.io.IOException;
import java.util.HashMap;

/**
 * Export cursor over the phone contacts of the accounts the account config names; each item
 * is the contact as a vCard.
 */
public class ContactExportToFileImpl extends BPIMItemsExportToFileImpl {

	public ContactExportToFileImpl(Context context, boolean bModeAggregated, int accountResId) {
		try {
			AccountController accountsController = new AccountController(context, "accountstoolsmctprefsfile", accountResId, null,
					!bModeAggregated, false, null);
			mConnector = BConnectorFactory.newConnector(context, BContactConnector.class.getName(), 2, new HashMap<String, String>(),
					accountsController, null);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "ContactExportToFileImpl", e);
		}
	}
}
