/*
 * Walks the non-deleted raw contacts of the device contact provider with one cursor and yields a
 * TSyncId per row. setEnumerationParams stores the fill mode and field filter and opens the
 * cursor, and getCount also opens it if needed. nextElement reads the current row and then
 * advances, closing the cursor after the last row; hasMoreElements only reports the flag those
 * steps set. The row filter comes from the account controller: allowed accounts first, then
 * excluded account types, otherwise every non-deleted contact.
 */
package com.vallevel.transfer.server.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.contact.BContact;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.InvalidNextElementException;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.TQuerySelection;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Default enumeration to query <code>RawContact</code>.
 */
public class DefaultRawIdEnumeration implements ISyncIdEnumeration {

	/** DEBUG tag. */
	private static final String TAG = "DefaultRawIdEnumeration - ";

	/** Context. */
	protected Context _context;

	/** Indicates if there are some items not fetched. */
	protected boolean _hasNext = false;

	/** Fill mode (0: sync id only, otherwise fields are loaded). */
	protected int mFillMode;

	/** Fields filter. */
	protected IFields mFields;

	/** Parameter list of the application. */
	protected ListIAdditionalPIM mListIAdditionalPIM;

	/** Contact list to manage contact. */
	protected BContactList _contactList;

	/** Query cursor. */
	protected Cursor _managedCursor;

	/**
	 * Constructor.
	 * 
	 * @param context the context.
	 * @param contactList the contactList.
	 */
	public DefaultRawIdEnumeration(Context context, BContactList contactList) {
		_context = context;
		_contactList = contactList;
	}

	/**
	 * Initializes enumeration.
	 * 
	 * @throws PIMException
	 *             if an error occurs.
	 */
	private void initEnumeration() throws PIMException {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration, " + (_managedCursor == null ? "not yet initialized" : "already initialized"));
		
		// The query runs only while no cursor is open; once close() has nulled it, a later call
		// queries again.
		if (_managedCursor == null) {
			TQuerySelection querySelection = getContactsSelection();
			if(CoreConfig.CALLS_SQL_DEBUG) SqlTools.logCall(TAG, "initEnumeration query uri=" + ContactsContract.RawContacts.CONTENT_URI, StackTools.caller());
			_managedCursor = _context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					BContact.PROJ_RAW_CONTACTS, querySelection.selection.toString(),
					querySelection.getArgs(), null);
			if(_managedCursor == null) {
				Log.e(CoreConfig.TAG_APP, TAG + "initEnumeration: cursor is null.");
				throw new PIMException("RawContacts query returns a null cursor", 7);
			}
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration: # of contacts: " + _managedCursor.getCount());
			// An empty result closes the cursor at once, so getCount then reports -1 rather than
			// 0.
			if(_managedCursor.moveToFirst()) {
				_hasNext = true;
			} else {
				_hasNext = false;
				close();
			}
		}

	}

	/**
	 * Builds a selection query from the accounts allowed by the user or, failing that,
	 * from the excluded accounts.<br/>
	 * 
	 * @return a {@link TQuerySelection} containing the query selection and parameters.
	 */
	protected TQuerySelection getContactsSelection() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getContactsSelection");

		boolean noSelectedContacts = true;
		
		// accounts selected by user (= allowed accounts)
		TQuerySelection queryString = getNotExcludedAccountQueryString();
		// Allowed accounts win whenever they produced any clause. For example, one allowed account
		// plus null-null inclusion gives deleted<>1 AND ((account_name=? AND account_type=?) OR
		// (account_name IS NULL AND account_type IS NULL)), whitespace aside, with the name and
		// type as args.
		if (queryString != null && queryString.selection.length() > 0) {
			// builds a where clause that contains every contact with deleted != 1 
			queryString.selection.insert(0, "deleted<>1  AND ");
			return queryString;
		}

		// excluded accounts (= accounts to avoid)
		List<ContactAccount> excludedAccounts = _contactList.getAccountController().getExcludedContactAccounts();
		if (excludedAccounts != null && excludedAccounts.size() > 0) {

			// Excluded accounts are matched on type only, and rows with no type pass. With types
			// t1 and t2 the clause is deleted<>1 AND (account_type IS NULL OR (account_type<>? AND
			// account_type<>?)), whitespace aside, with args t1 and t2.
			queryString = new TQuerySelection();
			queryString.selection.append(ContactsContract.RawContacts.DELETED);
			queryString.selection.append("<>1 AND (");
			queryString.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
			queryString.selection.append(" IS NULL OR (");
			boolean first = true;
			for (ContactAccount contactAccount : excludedAccounts) {
				if (!first) {
					queryString.selection.append(" AND ");
				}
				queryString.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
				queryString.selection.append(" <>? ");
				queryString.args.add(contactAccount.type);
				first = false;
			}
			queryString.selection.append("))");
			if (!first) {
				noSelectedContacts = false;
			}
		}

		// No account allowed nor excluded: all the non deleted contacts
		if (noSelectedContacts){
			queryString = new TQuerySelection();
			queryString.selection.append(ContactsContract.RawContacts.DELETED);
			queryString.selection.append(" <>1");		
		}

		return queryString;

	}

	/**
	 * Gets the query selection from user account list.
	 * 
	 * @return the query selection.
	 */
	private TQuerySelection getNotExcludedAccountQueryString() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getNotExcludedAccountQueryString()");

		List<ContactAccount> accounts = _contactList.getAccountController().getContactAccounts();

		TQuerySelection selection = new TQuerySelection();
		// A null or empty account list yields an empty selection even when null-null inclusion is
		// set, which sends the caller on to the excluded-account branch.
		if (accounts != null && accounts.size() > 0) {

			for (ContactAccount contactAccount : accounts) {
				// Each allowed account adds two placeholders, name then type, in the same order as
				// its args.
				if (!contactAccount.excluded) {
					if (selection.selection.length() > 0) {
						selection.selection.append(" OR ");
					} else {
						selection.selection.append(" ( ");
					}
					selection.selection.append("( ");
					selection.selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
					selection.selection.append("=? AND ");
					selection.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
					selection.selection.append("=? )");
					selection.args.add(contactAccount.name);
					selection.args.add(contactAccount.type);
				}
			}
			// Includes the contacts with null account name and type
			if (_contactList._includeNullNull){
				if (selection.selection.length() > 0) {
					selection.selection.append(" OR ");
				} else {
					selection.selection.append(" ( ");
				}
				selection.selection.append("(");
				selection.selection.append(ContactsContract.RawContacts.ACCOUNT_NAME);
				selection.selection.append(" IS NULL AND ");
				selection.selection.append(ContactsContract.RawContacts.ACCOUNT_TYPE);
				selection.selection.append(" IS NULL )");
			}
			// Closes the ' ( ' opened by whichever clause came first. If every account is excluded
			// and null-null inclusion is off, the selection stays empty.
			if (selection.selection.length() > 0) {
				selection.selection.append(" ) ");
			}
		}
		return selection;
	}

	@Override
	public void close() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "close()");

		if (_managedCursor != null) {
			_managedCursor.close();
			_managedCursor = null;
		}
	}

	@Override
	public void setEnumerationParams(int fillMode, IFields fields,
			ListIAdditionalPIM listIAdditionalPIM, List<Long> treatedImages) throws PIMException {

		mFillMode = fillMode;
		mFields = fields;
		this.mListIAdditionalPIM = listIAdditionalPIM;
		initEnumeration();
	}

	@Override
	public int getCount() throws PIMException {
		initEnumeration();
		return _managedCursor != null ? _managedCursor.getCount() : -1;
	}

	@Override
	public boolean hasMoreElements() {
		// Does not open the cursor, so this returns false before setEnumerationParams or getCount
		// has run.
		return _hasNext;
	}

	@Override
	public TSyncId nextElement() {
		TSyncId result = null;
		
		if (_hasNext && _managedCursor != null) {
			try {
				// Mode 0 reads only the version and id from the row; any other mode loads the full
				// contact, limited to mFields.
				if (mFillMode == 0) {
					// Version + id
					result = _contactList.getVersionAndId(_context, _contactList, _managedCursor);
					// A row whose id is 0 or below is rejected. Because the cursor advances in
					// finally, a rejected or failing row is never read twice, and the next call
					// moves on.
					if (Long.valueOf(result._id) <= 0L) {
						throw new NoSuchElementException("No editable RawContact associated to the contact");
					}
				} else {
					BContact contact = null;
					// A load failure is rethrown as InvalidNextElementException carrying the same
					// message and id.
					try {
						contact = BContact.createAndLoad(_context, _contactList, _managedCursor, mFields);
					} catch (PIMException e){
						// Converts the exception into an invalid element
						throw new InvalidNextElementException(e.getMessage(), e.getId());
					}
					// The sync id is the raw contact id as a decimal string, with the loaded
					// contact attached.
					result = new TSyncId(Long.toString(contact._rawContactId), contact);
				}

			} finally {
				_hasNext = _managedCursor.moveToNext();
				if (!_hasNext) {
					close();
				}
			}
		}
		return result;
	}

}
