/*
 * Imports contacts read through a cursor into one output contacts account, and reports progress to
 * a listener. A subclass supplies the query by setting mIQuery to an IQuery; its startQuery fills
 * _cursor and its getters read the current row. getContacts stores the source accounts and filter,
 * runs that query and returns the cursor. invokeImport then walks the cursor, writes each row
 * through a BatchModeCollector, and closes the cursor at the end. With option 2, existing contacts
 * in the output account are matched by display name and only their missing data is added.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.contact.ContactTools;
import com.vallevel.tools.database.BatchModeCollector;

import java.util.ArrayList;
import java.util.List;

public abstract class BContactsImportController {

	private static final String TAG = "BContactsImport - ";
	private static final boolean LOCAL_DEBUG = ContactsImportManager.LOCAL_DEBUG;
	/**
	 * Set by cancel or close; invokeImport clears it at the start of a run and checks it after
	 * each row.
	 */
	protected boolean _bCanceled;
	/**
	 * True only while invokeImport is walking the cursor; close leaves the cursor open in that
	 * case because invokeImport closes it itself.
	 */
	protected boolean _bImportInvoked;
	protected Context _context;

	protected Cursor _cursor ;

	/**
	 * Number of rows handled in the current invokeImport run, sent as the current position with
	 * each item event and with the end event.
	 */
	protected int _iItemCountTreated;

	protected IImportEventListener _iImportEventListener;

	protected ContactAccount[] _inputAccountList;
	protected ContactAccount _outputAccount;
	protected ArrayList<Integer> _contactsIdList;

	/**
	 * Import mode: 2 turns on matching against existing contacts of the output account, and any
	 * other value creates a new contact for every row.
	 */
	protected int _option;

	protected int _contactFilter;

	/**
	 *  Constructor without listener nor accounts
	 * @param a_Context
	 */
	public BContactsImportController (Context a_Context) {
		_context = null;
		_cursor = null;
		_bCanceled = false;
		_bImportInvoked = false;
		_iItemCountTreated = 0;
		_iImportEventListener = null;
		_inputAccountList = null;
		_outputAccount = null;
		_contactsIdList = null;
		_option = 0;
		_contactFilter = 0;
		// Only the context is kept; the listener, accounts and option stay unset until getContacts
		// or a subclass provides them.
		_context = a_Context;
		_iImportEventListener = null;
		_inputAccountList = null;
		_contactsIdList = null;
		_option = 0;
		_outputAccount = null;
		_contactFilter = 0;

	}

	/**
	 * Constructor
	 * @param a_Context: application context
	 * @param a_oIImportEventListener: listener notified of the import events
	 * @param a_contactsIdList: contact ids
	 * @param a_accountList : the source accounts to import from
	 * @param a_oOutputAccount : the target account, the default one is loaded if null
	 * @param a_cardOrdinal : import option
	 */
	public BContactsImportController (Context a_Context, IImportEventListener a_oIImportEventListener, ArrayList<Integer> a_contactsIdList,
			Object[] a_accountList,  ContactAccount a_oOutputAccount,  int a_cardOrdinal) {
		_context = null;
		_cursor = null;
		_bCanceled = false;
		_bImportInvoked = false;
		_iItemCountTreated = 0;
		_iImportEventListener = null;
		_inputAccountList = null;
		_outputAccount = null;
		_contactsIdList = null;
		_option = 0;
		_contactFilter = 0;
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,TAG+"SimImport");
		_context = a_Context;
		_iImportEventListener = a_oIImportEventListener;

		// A null or empty array leaves _inputAccountList null; each element must be a
		// ContactAccount or the cast throws ClassCastException.
		if(a_accountList != null && a_accountList.length > 0) {
			_inputAccountList = new ContactAccount[a_accountList.length];
			for(int i=0;i<a_accountList.length;i++) {
				_inputAccountList[i] = (ContactAccount)a_accountList[i];
			}

		}
		_contactsIdList = a_contactsIdList;
		_option = a_cardOrdinal;
		_outputAccount = a_oOutputAccount;
	}


	public void setContactsCount(List<ContactAccount> a_ListContactAccount) {
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,TAG+"setContactsCount() ");
		// Asks each non-null account in the list to compute its own contact count; null entries
		// and a null list are skipped.
		if(a_ListContactAccount != null) {
			
			for(int i=0; i < a_ListContactAccount.size(); i++) {
				ContactAccount oContactAccount = a_ListContactAccount.get(i);
				if (oContactAccount != null) {
					oContactAccount.setContactsCount();
				}

			}
		}

	}


	protected int getCount() {
		// Returns 0 when no query result is held, so events sent before a query report a size of
		// 0.
		if(_cursor == null)
			return 0;
		return _cursor.getCount();
	}

	protected void sendCount() {
		if (_iImportEventListener != null)
			_iImportEventListener.event(0, null, 0, getCount(), -1);
	}

	protected void sendEnd() {
		if (_iImportEventListener != null) {
			_iImportEventListener.event(2,null, _iItemCountTreated, getCount(), -1);
		}
	}

	protected void sendItem(String a_strItem, long a_iCurrent, int a_iStatus) {
		if (_iImportEventListener != null)
			_iImportEventListener.event(1,a_strItem, a_iCurrent, getCount(), a_iStatus);
	}

	public void cancel() {
		_bCanceled = true;
	}

	public void close() {
		// Cancels first so that a running import stops after its current row; the cursor is closed
		// here only when no import is running.
		cancel();
		if (!_bImportInvoked)
			if (_cursor != null) {
				_cursor.close();
				_cursor = null;
			}
	}

	public boolean isRunning() {
		return (_bImportInvoked && !_bCanceled);
	}

	/**
	 * Retrieve the cursor on Sim contact query result.
	 * @param a_ListContactAccount
	 * @return cursor on data result
	 */
	public Cursor getContacts(List<ContactAccount> a_ListContactAccount, int a_Filter) {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"getContacts() a_Filter " + a_Filter);
		// The list is copied into a new array that replaces any accounts given to the constructor;
		// a null list clears them, and ContactsImportController then queries every account.
		if(a_ListContactAccount != null) {
			_inputAccountList = new ContactAccount[a_ListContactAccount.size()];
			for(int i=0; i < a_ListContactAccount.size(); i++) {
				_inputAccountList[i] = a_ListContactAccount.get(i);
			}
		}
		else
			_inputAccountList = null;


		_contactFilter = a_Filter;
		// Runs the query through mIQuery, which a subclass sets in its constructor; the cursor
		// returned below is whatever that query stored in _cursor.
		mIQuery.startQuery();
		// In debug mode this walks every row and then leaves the cursor on its first row.
		traceContacts();
		return _cursor;
	}

	/** Starts the query of the contacts to import; true when it started. */
	public abstract boolean startQuery() throws InterruptedException;

	/**
	 * Imports the contacts of the cursor into the output account
	 */
	public void invokeImport() {
		if(CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP,TAG+"invokeImport()");
		Object[] oPersonNameAndType = new Object[2];
		String strPhoneNumber, strEmailList;
		// The counters are reset for each run, so calling invokeImport again numbers the items
		// from 1.
		_bCanceled = false;
		_iItemCountTreated = 0;
		// With no cursor, or with no rows, only the end event is sent, with a treated count of 0,
		// and _bImportInvoked stays false.
		if (_cursor == null) {
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.TAG_APP,TAG+"invokeImport invalid cursor");
			sendEnd();
			return;
		} else if (_cursor.getCount() <= 0) {
			if (CoreConfig.DEBUG)
				Log.i(CoreConfig.TAG_APP,TAG+"invokeImport no contacts in SIM");
			sendEnd();
			return;
		}
		_bImportInvoked = true;
		String strPersonName,strContactName;
		String[] oEmailArray;
		sendCount();
		if (_cursor.moveToFirst()) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP,TAG+"invokeImport nb max contact to migrate "+_cursor.getCount());

			// With no output account given, a fresh account gets the context and, if it is still
			// empty, is filled from the default account kept in the "accountstoolsprefsfile"
			// preferences.
			if (_outputAccount == null) {
				_outputAccount = new ContactAccount();
				_outputAccount.empty();
				
				_outputAccount.setContext(_context);
				if (_outputAccount.isEmpty()) {
					_outputAccount.loadDefaultAccount("accountstoolsprefsfile");
				}
			}
			ContactsImportCheckContacts checkContacts = null;
			// Existing contacts of the output account are only checked with option 2.
			if (_option == 2) {
				checkContacts = new ContactsImportCheckContacts(_context);
				checkContacts.startQuery(_outputAccount);

			}

			// Every row of this run goes to one collector for the contacts provider authority, and
			// commit is called once after the loop.
			BatchModeCollector batchModeCollector = new BatchModeCollector(_context, "com.android.contacts");
			do {

				// The trimmed raw name is kept for the item event, while parseName strips any type
				// suffix from the name that is stored.
				strContactName = strPersonName = mIQuery.getName().trim();
				strPhoneNumber = mIQuery.getNumber();
				// The email column is read only when the cursor has more than three columns; the
				// value is split on commas, so "a@x,b@y" gives two addresses.
				if (_cursor.getColumnCount()>3) {
					strEmailList = mIQuery.getEmail();
					if(!TextUtils.isEmpty(strEmailList))
						oEmailArray = strEmailList.split(",");
					else
						oEmailArray = null;
				} else {
					strEmailList = null;
					oEmailArray = null;
				}
				if (LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP,TAG+"copy - person "+strPersonName+", phone = "+strPhoneNumber+", email = "+strEmailList);
				// oPersonNameAndType is reused for each row: index 0 receives the cleaned name and
				// index 1 the phone type.
				parseName(strPersonName, oPersonNameAndType);
				int iPhoneType = ((Integer) oPersonNameAndType[1]).intValue();
				int phoneNumberTypeDetailed;
				int emailTypeDetailed;
				// The type from the name suffix picks both the phone type and the email type; a
				// mobile suffix gives Email.TYPE_OTHER for the emails, and any unlisted value
				// gives TYPE_OTHER for both.
				switch (iPhoneType) {
				case Phone.TYPE_HOME:
					phoneNumberTypeDetailed = Phone.TYPE_HOME;
					emailTypeDetailed = Email.TYPE_HOME;
					break;
				case Phone.TYPE_MOBILE:
					phoneNumberTypeDetailed = Phone.TYPE_MOBILE;
					emailTypeDetailed = Email.TYPE_OTHER;
					break;
				case Phone.TYPE_WORK:
					phoneNumberTypeDetailed = Phone.TYPE_WORK;
					emailTypeDetailed = Email.TYPE_WORK;
					break;
				default:
					phoneNumberTypeDetailed = Phone.TYPE_OTHER;
					emailTypeDetailed = Email.TYPE_OTHER;
					break;
				}

				List<String> listEmailInfo = null;
				if (oEmailArray != null && oEmailArray.length > 0) {
					listEmailInfo = new ArrayList<String>(oEmailArray.length);
					for (String info : oEmailArray) {
						listEmailInfo.add(info);
					}
				}

				// status sent with the item: -1 by default, -5 when the contact already exists, -4 when data were added to it
				int iStatus = -1;
				// Any option other than 2 creates a new raw contact for each row, even when a
				// contact with the same name already exists.
				if (_option != 2) {
					if (CoreConfig.DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG+"invokeImport - default case: "+oPersonNameAndType[0]);

					int rawID = batchModeCollector.startSet();
					ContactTools.add(_outputAccount,batchModeCollector,rawID,(String)oPersonNameAndType[0],strPhoneNumber,phoneNumberTypeDetailed,listEmailInfo,emailTypeDetailed);
					batchModeCollector.endSet();
				} else if(checkContacts.getMapCheckContacts()!=null && checkContacts.getMapCheckContacts().containsValue((String)oPersonNameAndType[0])){
					String contactRawId = checkContacts.getContactRawIdFromDisplayName((String)oPersonNameAndType[0]);
					iStatus = -5;
					if (contactRawId != null) {
						if (CoreConfig.DEBUG)
							Log.d(CoreConfig.TAG_APP, TAG+"invokeImport - this contact is in default source: "+oPersonNameAndType[0]);
						// Only the phone number and emails missing from the existing contact are added.
						
						ContactsImportCheckContacts.ContactData oContactDataToAdd = checkContacts.getContactDataToAdd(contactRawId, phoneNumberTypeDetailed, strPhoneNumber, emailTypeDetailed, listEmailInfo);
						
						batchModeCollector.startSet(contactRawId);

						// get(0) always has an entry because getContactDataToAdd puts exactly one
						// phone value, which is empty when the number is blank or already stored.
						ContactTools.addContactField(batchModeCollector,Integer.parseInt(contactRawId),oContactDataToAdd.listPhonesNumber.get(0),phoneNumberTypeDetailed,oContactDataToAdd.listMails,emailTypeDetailed);
						batchModeCollector.endSet();
						// The status becomes -4 only when a phone number or at least one email was
						// left to add.
						if (checkContacts.isDataToAdd(oContactDataToAdd))
							iStatus = -4;
					} else {
						Log.e(CoreConfig.TAG_APP,TAG+"invokeImport - rawContactID is null ");
					}

				} else {
					// Reached with option 2 when the name is not found, or when the
					// existing-contacts query found no rows and left the map null.
					if (CoreConfig.DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG+"invokeImport - this contact ins't in default source: "+oPersonNameAndType[0]);
					int rawID = batchModeCollector.startSet();
					ContactTools.add(_outputAccount,batchModeCollector,rawID,(String)oPersonNameAndType[0],strPhoneNumber,phoneNumberTypeDetailed,listEmailInfo,emailTypeDetailed);
					batchModeCollector.endSet();

				}

				_iItemCountTreated++;

				sendItem(strContactName, _iItemCountTreated, iStatus);
				// Cancellation is checked only after moving to the next row, so the current row is
				// always finished and reported; the batch gathered so far is still committed
				// below.
				if (!_cursor.moveToNext())
					break;
				if (_bCanceled)
					break;
			} while (true);
			batchModeCollector.commit();
		}
		sendEnd();
		// The cursor is closed after every run that gets here, so getContacts must be called again
		// before another import.
		_cursor.close();
		_cursor = null;
		_bImportInvoked = false;
	}
	/**
	 * A SIM name may end with "/X" where X gives the phone type (W, M, H or O).
	 * The suffix is removed and the name and phone type are returned.
	 * @param a_strPersonName
	 * @param a_strPersonName_Type_ret
	 */
	private void parseName(String a_strPersonName, Object[] a_strPersonName_Type_ret) {
		int iPos_N;
		// A null name gives a length of 0, so iPos_N is -2 and the suffix check is skipped; the
		// null itself is returned as the name.
		int strLength = ((a_strPersonName == null) ? 0 : a_strPersonName.length());
		String strPersonName;
		int iPersonNameType;
		char strPhoneNameType;

		if (a_strPersonName == null) {
			if (LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP,TAG+"parseName name is NULL");
		}

		// The separator must be the second-to-last character: "Alice/W" (length 7) has '/' at
		// index 5, which gives "Alice" and TYPE_WORK, while "Bob" has 'o' at index 1 and stays
		// mobile.
		iPos_N = strLength - 2;

		if ((iPos_N >= 0) && (a_strPersonName.charAt(iPos_N) == '/')){
			strPhoneNameType = Character.toUpperCase(a_strPersonName.charAt(strLength - 1));
			// Case is ignored; any letter other than W, H or O, such as "M" or "x", gives
			// TYPE_MOBILE.
			iPersonNameType = (strPhoneNameType == 'W' ? Phone.TYPE_WORK : (strPhoneNameType == 'H' ? Phone.TYPE_HOME
					: strPhoneNameType == 'O' ? Phone.TYPE_OTHER : Phone.TYPE_MOBILE));
			strPersonName = a_strPersonName.substring(0, iPos_N);
			a_strPersonName = strPersonName;
		}
		else
			iPersonNameType = Phone.TYPE_MOBILE;



		a_strPersonName_Type_ret[0] = a_strPersonName;
		a_strPersonName_Type_ret[1] = Integer.valueOf(iPersonNameType);
	}

	protected void traceContacts() {
		// Debug-only dump of columns 0 and 1 of every row; it rewinds to the first row so that
		// callers start there.
		if(LOCAL_DEBUG){
			if (_cursor!= null)
			{
				if (_cursor.moveToFirst()) {
					do  {
						Log.d(TAG," traceContacts contact id "+ _cursor.getInt(0)+" contact Name "+ _cursor.getString(1));

					} while (_cursor.moveToNext());
				}
				_cursor.moveToFirst();
			}
		}
	}

	/**** Interface Contact content provider  ***********************/
	public interface IQuery {
		/**
		 * Implementations fill _cursor, and the getters read the row the cursor currently points
		 * at.
		 */
		boolean startQuery();
		String getName();
		String getNumber();
		String getEmail();

	}

	/**** interface callBack ***********************/

	/** allows the Controller (working on the model)
	 * to notify the View
	 *
	 */
	public interface IImportEventListener {
		/**
		 * code is 0 for the count, 1 for an item and 2 for the end; a_Current is the number of
		 * rows treated, size is the cursor count, and a_iStatus is -1 except for item events under
		 * option 2. This class ignores the returned value.
		 */
		public boolean event(int code, String a_PersonName, long a_Current, long size, int a_iStatus);
	}



	public interface IContactsImportController {
		public Cursor getContacts(List<ContactAccount> a_ListContactAccount, int a_Filter);
		public void setContactsCount(List<ContactAccount> a_ListContactAccount);
		public void invokeImport();
		public boolean isRunning();
		public void cancel();
		public void close();
		public boolean startQuery() throws InterruptedException;
	}

	/**
	 * Must be set by a subclass before getContacts or invokeImport is called, since both use it
	 * directly.
	 */
	protected IQuery mIQuery = null;



}
