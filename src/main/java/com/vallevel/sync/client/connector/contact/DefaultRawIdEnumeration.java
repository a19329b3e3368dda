/*
 * Enumerates the device's raw contacts through one lazily opened cursor on
 * RawContacts.CONTENT_URI, filtered by the deleted flag and by the accounts that are or are not
 * excluded. setEnumerationParams stores the fill mode, fields and handlers and then opens the
 * query; getCount also opens it if needed. initEnumeration and nextElement keep _hasNext in step
 * with the cursor position. nextElement either loads a full contact or returns only its version
 * and id, depending on the fill mode. The cursor is closed as soon as it runs out of rows, or by
 * close().
 */
package com.vallevel.sync.client.connector.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.InvalidNextElementException;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.TQuerySelection;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

public class DefaultRawIdEnumeration implements ISyncIdEnumeration {

	private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	private static final String TAG = "SYNC - DefaultRawIdEnumeration - ";

	protected Context _context;
	protected BContactList _contactList;
	protected Cursor _managedCursor;
	protected boolean _hasNext;

	protected IFields mFields;
	protected ListIAdditionalPIM mListIAdditionalPIM;
	protected int mFillMode;

	public DefaultRawIdEnumeration(Context context, BContactList contactList) {
		_context = context;
		_contactList = contactList;
	}

	/**
	 * Does nothing while a cursor is open. Once close() has cleared it, the next call runs the
	 * query again.
	 */
	private void initEnumeration() throws PIMException {

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration, " + (_managedCursor == null ? "not yet initialized" : "already initialized"));
		if (_managedCursor == null) {
			TQuerySelection selection = getContactsSelection();

			if (CoreConfig.CALLS_SQL_DEBUG) {
				SqlTools.logCall (TAG, "initEnumeration query uri=" + RawContacts.CONTENT_URI, StackTools.caller());
			}

			String query = selection.selection.toString();
			String[] queryArgs = selection.getArgs();

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration: query: " + query);
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration: query: " + Arrays.toString(queryArgs));

			// An exception from the query leaves _managedCursor null, and the check below reports
			// that as a PIMException with code 7.
			try {
				ContentResolver resolver = _context.getContentResolver();
				_managedCursor = resolver.query(RawContacts.CONTENT_URI, BContact.PROJ_RAW_CONTACTS, query, queryArgs, null);
			} catch (Exception e) {
				if (_managedCursor != null) {
					_managedCursor.close();
					_managedCursor = null;
				}
			}
			if (_managedCursor == null) {
				Log.e(CoreConfig.TAG_APP, TAG + "initEnumeration: cursor is null.");
				throw new PIMException("RawContacts query returns a null cursor", 7);
			}
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration: # of contacts: " + _managedCursor.getCount());
			// moveToFirst places the cursor on the row that the first nextElement reads. An empty
			// result clears _hasNext and closes the cursor at once.
			if (_managedCursor.moveToFirst()) {
				_hasNext = true;
			} else {
				_hasNext = false;
				close();
			}
		}
	}

	/**
	 * Selection is picked in three tiers. The first is an OR of the non-excluded accounts. If that
	 * comes back empty, the next keeps rows whose account type is null or differs from every
	 * excluded type. If neither applies, every raw contact not marked deleted is kept. Example:
	 * accounts A (excluded) and B give "deleted<>1  AND  ( ( account_name=? AND account_type=? ) )
	 * " with args [B.name, B.type].
	 */
	protected TQuerySelection getContactsSelection() {

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactsSelection");

		// keep only contacts of the accounts that are not excluded
		TQuerySelection notExcludedsQuery = getNotExcludedAccountQueryString();
		if (notExcludedsQuery != null && notExcludedsQuery.selection.length() > 0) {

			// The prefix has no placeholders, so inserting it at the front keeps the args in the
			// same order as the ? marks.
			notExcludedsQuery.selection.insert(0, RawContacts.DELETED + "<>1  AND " );
			return notExcludedsQuery;
		}

		// keep only contacts whose account type is not excluded
		List<ContactAccount> accountExcludedsList = _contactList._accountController.getExcludedContactAccounts();
		if (accountExcludedsList != null && accountExcludedsList.size() > 0) {
			TQuerySelection queryExcludeds = new TQuerySelection();
			queryExcludeds.selection.append(RawContacts.DELETED).append("<>1").append(" AND (");

			queryExcludeds.selection.append(RawContacts.ACCOUNT_TYPE).append(" IS NULL OR (");
			// excluded account filters
			boolean first = true;
			for (ContactAccount account : accountExcludedsList) {
				if (!first) {
					queryExcludeds.selection.append(" AND ");
				}
				// Each excluded type adds one placeholder and one arg, joined with AND, so a row
				// passes only if its type matches none of them.
				queryExcludeds.selection.append(RawContacts.ACCOUNT_TYPE).append(" <>? ");
				queryExcludeds.args.add(account.type);
				first = false;
			}
			queryExcludeds.selection.append("))");
			if (!first) {
				return queryExcludeds;
			}
		}

		// get all items
		{
			TQuerySelection queryAll = new TQuerySelection();
			queryAll.selection.append(RawContacts.DELETED).append(" <>1");
			// This selection has no placeholders, so its argument list stays empty.
			return queryAll;
		}
	}

	/**
	 * Gives an empty selection when there are no accounts, or when every account is excluded and
	 * null accounts are not included; getContactsSelection then falls back. Otherwise each kept
	 * account adds a (name, type) pair with two args in placeholder order. The null-name-and-type
	 * clause has no args, and the whole OR chain is wrapped in one outer pair of parentheses.
	 */
	private TQuerySelection getNotExcludedAccountQueryString() {

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getNotExcludedAccountQueryString()");

		List<ContactAccount> allAccountsList = _contactList._accountController.getContactAccounts();
		TQuerySelection notExcludedsQuery = new TQuerySelection();
		if (allAccountsList != null && allAccountsList.size() > 0) {

			for (ContactAccount account : allAccountsList) {
				if (account.excluded) {
					continue;
				}
				if (notExcludedsQuery.selection.length() > 0) {
					notExcludedsQuery.selection.append(" OR ");
				} else {
					notExcludedsQuery.selection.append(" ( ");
				}
				notExcludedsQuery.selection.append("( ");
				notExcludedsQuery.selection.append(RawContacts.ACCOUNT_NAME).append("=? AND ");
				notExcludedsQuery.selection.append(RawContacts.ACCOUNT_TYPE).append("=? )");
				notExcludedsQuery.args.add(account.name);
				notExcludedsQuery.args.add(account.type);
			}
			// If null contacts are included, add query string
			if (_contactList._includeNullNull) {
				if (notExcludedsQuery.selection.length() > 0) {
					notExcludedsQuery.selection.append(" OR ");
				} else {
					notExcludedsQuery.selection.append(" ( ");
				}
				notExcludedsQuery.selection.append("(");
				notExcludedsQuery.selection.append(RawContacts.ACCOUNT_NAME).append(" IS NULL AND ");
				notExcludedsQuery.selection.append(RawContacts.ACCOUNT_TYPE).append(" IS NULL )");
			}
			if (notExcludedsQuery.selection.length() > 0) {
				notExcludedsQuery.selection.append(" ) ");
			}
		}
		return notExcludedsQuery;
	}

	@Override
	public void close() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "close()");
		if (_managedCursor != null) {
			_managedCursor.close();
			_managedCursor = null;
		}
	}

	@Override
	public void setEnumerationParams(int fillMode, IFields fields,
			ListIAdditionalPIM additionalHandlers, List<Long> uid) throws PIMException {

		// These fields must be set before initEnumeration runs, because nextElement reads
		// mFillMode and mFields for every row.
		mFillMode = fillMode;
		mFields = fields;
		mListIAdditionalPIM = additionalHandlers;

		initEnumeration();
	}

	@Override
	public int getCount() throws PIMException {

		initEnumeration();	// make sure the contact query is done

		return _managedCursor != null ? _managedCursor.getCount() : 0;
	}

	@Override
	public boolean hasMoreElements() {
		return _hasNext;
	}

	/**
	 * @prerequise hasMoreElements() has been called before
	 */
	@Override
	public TSyncId nextElement()  {
		// nextElement is only valid while _hasNext is true; otherwise it returns null. A fill mode
		// of 0 reads just the version and id from the current row, and any other value loads the
		// whole contact with mFields.
		if (_hasNext && _managedCursor != null) {
			try {
				if (mFillMode != 0) {
					try {
						return _contactList.getContactIdAndLoad(_context, _managedCursor, mFields);
					} catch (PIMException e) {
						// The PIMException's message and id are carried over into the unchecked
						// exception, which the Enumeration signature allows.
						throw new InvalidNextElementException(e.getMessage(), e.getId());
					}
				} else {
					TSyncId id = _contactList.getVersionAndId(_context, _managedCursor);
					// A non-positive id rejects the row. The finally block still moves past it, so
					// the next call reads the following row.
					if (Long.valueOf(id._id) <= 0) {
						// No raw contacts associated to the contact
						throw new NoSuchElementException("No editable RawContact associated to the contact");
					}
					return id;
				}
			} finally {
				// The cursor moves forward even when the row failed, so a bad row is skipped and
				// not retried. After the last row the cursor is closed right away.
				_hasNext = _managedCursor.moveToNext();
				if (!_hasNext) {
					close();
				}
			}
		} else {
			return null;
		}
	}

}
