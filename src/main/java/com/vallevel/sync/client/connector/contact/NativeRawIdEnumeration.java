/*
 * Lists raw contacts of the single sync-adapter account. BAbstractNativeEnumeration drives the
 * enumeration; this subclass supplies the URI, projection, column positions, item creation and
 * three selection strings. All three selections drop rows whose sync4 is 1. The fast one takes
 * dirty rows that are not deleted plus deleted rows with sync1 equal to 1. The slow one takes
 * every row that is not deleted.
 */
package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.account.ContactAccount;

public class NativeRawIdEnumeration extends BAbstractNativeEnumeration {

	private static final String TAG = "SYNC - NativeRawIdEnumeration - ";

	protected BContactList mPimList;

	public NativeRawIdEnumeration(Context context, BContactList pimList) {
		super(context);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "NativeRawIdEnumeration");
		mPimList = pimList;
	}

	/**
	 * Positions must match BContact.PROJ_RAW_CONTACTS, which getProjection returns. Any other
	 * column gives -1.
	 */
	@Override
	protected int getColumnIndex(EnumColumn column) {
		// indexes in BContact.PROJ_RAW_CONTACTS
		switch (column) {
		case ID :
			return 0;
		case DELETED :
			return 7;
		case SYNC1 :
			return 5;
		default :
			Log.e(CoreConfig.TAG_APP, TAG + "getColumnIndex: unknown column " + column);
			return -1;
		}
	}

	@Override
	protected Object createItem(Cursor cursor) throws PIMException {
		return BContact.createAndLoad(_context, mPimList, cursor, _fields);
	}

	@Override
	protected Uri getEnumUri() throws PIMException {
		// Without an adapter account there is nothing to search, so PIMException code 15 is
		// thrown.
		ContactAccount adapterAccount = mPimList.getAccountController().getAdapterSyncAccount();
		if (adapterAccount == null) {
			Log.e(CoreConfig.TAG_APP, TAG + "NativeRawIdEnumeration: no accounts.");
			throw new PIMException("No accounts to seach items in.", 15);
		}
		// The account name and type query parameters scope rows to that account, and
		// CALLER_IS_SYNCADAPTER=true makes the contacts provider treat this caller as the
		// account's sync adapter.
		return RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, adapterAccount.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, adapterAccount.type)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
	}

	@Override
	protected String getSuspendSelection() {
		// Ends with "IN ", so a parenthesized list of ids has to be appended before this selection
		// can be used.
		return " ( " + "sync4" + " IS NULL " + " OR " + "sync4" + " <>1 " + " ) "
				+ " AND " + "deleted" + " <1 "
				+ " AND " + "_id" + " IN ";
	}

	@Override
	protected String getFastSelection() {
		return " ( " + "sync4" + " IS NULL " + " OR " + "sync4" + " <>1 " + " ) "
				+ " AND ( ( " + "dirty" + " >0 " + " AND " + "deleted" + " <1 "
				+ " ) OR ( " + "sync1" + " =1 " + " AND " + "deleted" + " >0 "
				+ " ) ) ";
	}

	@Override
	protected String getSlowSelection() {
		return " ( " + "sync4" + " IS NULL " + " OR " + "sync4" + " <>1 " + " ) "
				+ " AND " + "deleted" + " <1 ";
	}

	@Override
	protected String[] getProjection() {
		return BContact.PROJ_RAW_CONTACTS;
	}

}
