/*
 * Narrows the inherited raw-contact query to rows not marked deleted that belong to any account
 * the account controller lists, whatever their excluded flag. Opening, counting, enumerating and
 * closing all come from DefaultRawIdEnumeration.
 */
package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.TQuerySelection;

import java.util.List;

public class RawContactsIdEnumeration extends DefaultRawIdEnumeration {

	private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	private static final String TAG = "SYNC - RawContactsIdEnumeration - ";

	public RawContactsIdEnumeration(Context context, BContactList contactList) {
		super(context, contactList);
	}

	@Override
	protected TQuerySelection getContactsSelection() {

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactsSelection");

		TQuerySelection selection = new TQuerySelection();

		selection.selection.append(RawContacts.DELETED).append("<>1 ");
		// baseLength marks the end of the deleted filter, so the first account opens with " AND (
		// ( " and later ones with " OR ( ". With no accounts, only the deleted filter is left.
		int baseLength = selection.selection.length();

		List<ContactAccount> accounts = _contactList._accountController.getContactAccounts();

		for (ContactAccount account : accounts) {
			if (selection.selection.length() == baseLength) {
				selection.selection.append(" AND ( ( ");
				// real account or (null);
			} else {
				selection.selection.append(" OR ( ");
			}
			// An empty name adds no name test, so the clause matches on type alone. A type of
			// "(null)" becomes IS NULL with no arg. Example: name "a", type "(null)" gives
			// "deleted<>1  AND ( ( account_name=? AND account_type IS NULL ) ) " with args [a].
			if (!TextUtils.isEmpty(account.name)) {
				selection.selection.append(RawContacts.ACCOUNT_NAME).append("=? AND ");
				selection.args.add(account.name);
			}
			selection.selection.append(RawContacts.ACCOUNT_TYPE);
			if (TextUtils.equals(account.type, "(null)")) {
				selection.selection.append(" IS NULL )");
			} else {
				selection.selection.append("=? )");
				selection.args.add(account.type);
			}
		}
		if (selection.selection.length() > baseLength) {
			selection.selection.append(" ) ");
		}

		return selection;
	}
}
