/*
 * Reads entries from the SIM phonebook through the platform content resolver and exposes the name,
 * number and emails of the cursor's current row. Both constructors hand this instance to the base
 * controller as its query hook, so the base sees this class's startQuery and getters. startQuery
 * fills the inherited _cursor with either every phonebook row or only the requested ids. The
 * getters read from whatever row that cursor is on, so startQuery must have succeeded and the
 * cursor must be positioned before any getter is called.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;

public class ContactsImportControllerSim extends BContactsImportController
		implements BContactsImportController.IContactsImportController, BContactsImportController.IQuery {
	private static final String TAG = "ContactsImportControllerSim - ";
	private static final boolean LOCAL_DEBUG = ContactsImportManager.LOCAL_DEBUG;
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_NUMBER = "number";
	private static final String COLUMN_EMAILS = "emails";
	/**
	 * Columns requested from the SIM provider; the getters look up their columns by these same
	 * names, so a column missing here would make its getter fail.
	 */
	private static String[] PROJECTION = {
		COLUMN_ID,
		COLUMN_NAME,
		COLUMN_NUMBER,
		COLUMN_EMAILS
	};
	
	public ContactsImportControllerSim(Context context, IImportEventListener listener, ArrayList<Integer> contactsIdList, Object[] accounts, ContactAccount account, int mode) {
		super(context, listener, contactsIdList, accounts, account, mode);
		// Registers this instance as the base controller's IQuery, so the query and row getters
		// used are the SIM ones below.
		mIQuery = this;
	}
	
	public ContactsImportControllerSim(Context context) {
		super(context);
		mIQuery = this;
	}

    /**
     * start Query to sim
     */
	@Override
	public boolean startQuery() {
	    if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "startQuery()");
        }
		boolean lResult = false;
		Uri lUri = Uri.parse("content://sim/adn");
		// From platform SDK version 4 upward the SIM phonebook is queried under the icc authority
		// instead of the sim one.
		if (VersionTools.getPlateformSdkVersion() >= 4) {
			lUri = Uri.parse("content://icc/adn");
		}
		try{
			if (CoreConfig.CALLS_SQL_DEBUG)
				SqlTools.logCall(TAG, "startQuery uri="+lUri+", CALLER=", StackTools.caller());
			// A null id list means the whole SIM phonebook is read; an empty, non-null list builds
			// "_id IN ()" with no placeholders.
			if (_contactsIdList == null) {
				_cursor = _context.getContentResolver().query(lUri, PROJECTION, null, null, null);
			} else {
				// One "?" per id keeps the ids as bound arguments, e.g. ids 3 and 7 give "_id IN
				// (?,?)" with args "3","7".
				StringBuilder lBuilder = new StringBuilder(COLUMN_ID+" IN (");
				String[] lArgs = new String[_contactsIdList.size()];
				int i = 0;
				while (i < _contactsIdList.size()){
					lArgs[i] = String.valueOf(_contactsIdList.get(i)) ;
					if (i>0)
						lBuilder.append(",");
					lBuilder.append("?");
					i++;
				}
				lBuilder.append(")");
				_cursor = _context.getContentResolver().query(lUri, PROJECTION, lBuilder.toString(), lArgs, null);
			}
			// True only means no exception was thrown; a null cursor returned by the resolver
			// still yields true.
			lResult = true;
		} catch (Exception e) {
			// Any failure, such as a missing provider, is logged and reported as false, and
			// _cursor is not reassigned.
			Log.e(CoreConfig.TAG_APP,  TAG +"startQuery ", e);
		}
		return lResult;
	}

    // getters
	@Override
	public String getName() {
		// Reads the current row only; the caller is responsible for moving the cursor before each
		// read.
		return _cursor.getString(_cursor.getColumnIndex(COLUMN_NAME));
	}
	
	@Override
	public String getNumber() {
		return _cursor.getString(_cursor.getColumnIndex(COLUMN_NUMBER));
	}
	
	@Override
	public String getEmail() {
		return _cursor.getString(_cursor.getColumnIndex(COLUMN_EMAILS));
	}
	
}
