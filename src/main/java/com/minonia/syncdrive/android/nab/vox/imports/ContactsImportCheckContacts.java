/*
 * Looks up the raw contacts of one account, so that an import can tell which names already exist
 * and which data those contacts lack. startQuery must run first: it fills a map from raw contact
 * id to display name and closes its cursor. getContactRawIdFromDisplayName then finds an id by
 * name. getContactDataToAdd reads that contact's phone and email rows through getAllContactData
 * and keeps only the values that are not already stored, and isDataToAdd tells whether anything is
 * left.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * Check contacts
 */
public class ContactsImportCheckContacts {
	
	private static final String TAG = "ContactsImportCheckContacts - ";
	private static final boolean LOCAL_DEBUG = ContactsImportManager.LOCAL_DEBUG;
	
	private Context mContext;
	
	/**
	 * Maps raw contact id to display name; stays null until startQuery finds at least one row, and
	 * a later successful call replaces it.
	 */
	private HashMap<String,String> _mapCheckContacts;
	private Cursor _cursorCheckContacts = null;
	
	
	private final String[] CHECKCONTACTS_PROJECTION = new String[] {
			"_id",
			"display_name",
			"account_name"
			
	};
	
	public HashMap<String,String> getMapCheckContacts()
	{
		return _mapCheckContacts;
	}
	
	public ContactsImportCheckContacts (Context a_appCtx) {
		mContext = a_appCtx;
	}
	
	public boolean startQuery(ContactAccount a_contactAccount)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"startQuery()");
		Uri uri = RawContacts.CONTENT_URI;
		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		
		// For account A the selection is "deleted<>1 AND (account_type IS NULL OR ((
		// account_name=? AND account_type=? )))", with A's name and type as arguments; a null
		// account leaves the selection empty, so every raw contact is read.
		if(a_contactAccount!= null)
		{
			// filter the input Account
			
			selection.append(RawContacts.DELETED).append("<>1")
			.append(" AND (")
				.append(RawContacts.ACCOUNT_TYPE).append(" IS NULL OR (");
			selection.append("( ");
			selection.append(RawContacts.ACCOUNT_NAME).append("=?");
			selection.append(" AND ");
			selection.append(RawContacts.ACCOUNT_TYPE).append("=?");
			selection.append(" )");
			selectionArgs.add(a_contactAccount.name);
			selectionArgs.add(a_contactAccount.type);
			
			
			selection.append("))");
			
		} 
		
		
		try {
			String[] arrayStr = new String[selectionArgs.size()];
			selectionArgs.toArray(arrayStr);
			
			if (CoreConfig.CALLS_SQL_DEBUG)
				SqlTools.logCall(TAG, "startQuery uri="+uri+", CALLER=",StackTools.caller());
			_cursorCheckContacts = mContext.getContentResolver().query(uri, CHECKCONTACTS_PROJECTION, selection.toString(), arrayStr, null);
			// A null cursor, zero rows or an exception all return false and leave any earlier map
			// in place.
			if (_cursorCheckContacts == null) {
				if(CoreConfig.DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG+"CheckContacts start query invalid cursor");
				return false;
			}
			else if (_cursorCheckContacts.getCount() <= 0)
			{
				if(CoreConfig.DEBUG)
					Log.i(CoreConfig.TAG_APP, TAG+"CheckContacts start query no contacts in Default Account");
				return false;
			}
			else
			{
				if (_cursorCheckContacts.moveToFirst()) {
					_mapCheckContacts = new HashMap<String,String>();
					
					do  {
						String rawContactId = _cursorCheckContacts.getString(_cursorCheckContacts.getColumnIndex("_id"));	
						String name = _cursorCheckContacts.getString(_cursorCheckContacts.getColumnIndex("display_name"));
						_mapCheckContacts.put(rawContactId, name);
					} while (_cursorCheckContacts.moveToNext());
				}
			}
		} catch (Exception E) {
			Log.e(CoreConfig.TAG_APP, TAG+"startQuery Exception ",E);
			return false;
		} finally {
			// The cursor is closed in every case; only the map built from it is kept.
			if (_cursorCheckContacts!= null)
			{
				_cursorCheckContacts.close();
				_cursorCheckContacts = null;
			}
		}
		return true;
	}
	
	public String getContactRawIdFromDisplayName(String contactName){
		String contactRawId = null;
		if(_mapCheckContacts!=null){
			Set<String> setKeys = _mapCheckContacts.keySet();
			// Linear scan over the map; when several contacts share a name, the id returned
			// depends on HashMap order. A null name or no match returns null.
			Iterator	iterator = setKeys.iterator();
			String throwString;
			 while(iterator.hasNext()) {

				 throwString = (String)iterator.next();

				 if(_mapCheckContacts.get(throwString)!=null && contactName != null){
					 if(_mapCheckContacts.get(throwString).equals(contactName)){
						 contactRawId = throwString;
						 break;
					 }
				 }
			 }
		}else{
			Log.e(CoreConfig.TAG_APP, TAG+"getContactRawIdFromDisplayName _mapCheckContacts is null ");
		}
		return contactRawId;
	}	
	
	/**
	 * Holds one phone list and one email list; the constructor is private, so only this class
	 * creates instances.
	 */
	public class ContactData{
		protected ArrayList<String> listPhonesNumber;
		protected ArrayList<String> listMails;
		
		private  ContactData() {
			listPhonesNumber = new ArrayList<String>();
			listMails = new ArrayList<String>();
		}
		
	}
	
	public ContactData getAllContactData(String a_contactRawId, int a_typePhoneNumber, int a_typeEMails)
	{
		ContentResolver cr = mContext.getContentResolver();
		// this query retrieves all data rows of the raw contact
		Cursor dataCursor = cr.query(ContactsContract.Data.CONTENT_URI,
				new String[] {
				ContactsContract.Data.STARRED, ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.IS_PRIMARY
				, ContactsContract.Data.DATA1
				, ContactsContract.Data.DATA2
				, ContactsContract.Data.DATA3
				, ContactsContract.Data.DATA4
				, ContactsContract.Data.DATA5
				, ContactsContract.Data.DATA6
				, ContactsContract.Data.DATA7
				, ContactsContract.Data.DATA8
				, ContactsContract.Data.DATA9
				, ContactsContract.Data.DATA10
				, ContactsContract.Data.DATA14
				, ContactsContract.Data.DATA15
				},
				ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(a_contactRawId)}, null);
		ContactData contactData = new ContactData();
		if (dataCursor != null) {
			try {
				if(dataCursor.moveToFirst())
					do {
						// Phone and email rows are kept only when DATA2, their type, equals the
						// requested type, and DATA1 holds the number or address. A number saved
						// under another type is therefore not seen: an existing mobile "123" does
						// not stop "123" from being returned for addition as a work number.
						String key = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
						if ("vnd.android.cursor.item/phone_v2".equalsIgnoreCase(key)) {
							if( !dataCursor.isNull(dataCursor.getColumnIndex(ContactsContract.Data.DATA2)) && Integer.parseInt(dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA2)))==a_typePhoneNumber){
								String voxPhoneNumber = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1));

								contactData.listPhonesNumber.add(voxPhoneNumber);
							}
						} else if ("vnd.android.cursor.item/email_v2".equalsIgnoreCase(key)) {
							if( !dataCursor.isNull(dataCursor.getColumnIndex(ContactsContract.Data.DATA2)) && Integer.parseInt(dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA2)))==a_typeEMails){
								String voxEmail = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.DATA1));
								contactData.listMails.add(voxEmail);
							}
						}
					} while (dataCursor.moveToNext());
			}
			finally {
				dataCursor.close();
			}
		}
		
		return contactData;
	}
	
	public ContactData getContactDataToAdd(String a_contactRawId, int a_typePhoneNumber, String a_phoneNumberToAdd, int a_typeEMails, List<String> a_listEmailsToAdd)
	{
		ContactData contactDataToAdd = new ContactData();
		ContactData contactData = getAllContactData(a_contactRawId, a_typePhoneNumber, a_typeEMails);
		// check numberPhone
		if((contactData.listPhonesNumber!= null && TextUtils.isEmpty(a_phoneNumberToAdd)) || contactData.listPhonesNumber.contains(a_phoneNumberToAdd)){
			contactDataToAdd.listPhonesNumber.add("");
		}else{
			contactDataToAdd.listPhonesNumber.add(a_phoneNumberToAdd);
		}
		
		// Check Mails List
		if(a_listEmailsToAdd!=null && a_listEmailsToAdd.size()>0 && contactData.listMails!=null){
			for (Iterator<String> iterator = a_listEmailsToAdd.iterator(); iterator.hasNext();) {
				String email = iterator.next();
				if(contactData.listMails.contains(email)){
					iterator.remove();
				}
			}
			contactDataToAdd.listMails.addAll(a_listEmailsToAdd);
		}
		return contactDataToAdd;
	}
	
	public boolean isDataToAdd(ContactData contactDataToAdd){
		// Expects the single phone entry made by getContactDataToAdd; a null argument returns
		// false.
		if(contactDataToAdd!=null && (!TextUtils.isEmpty(contactDataToAdd.listPhonesNumber.get(0)) || contactDataToAdd.listMails.size()>0)){
			return true;
		} else if(CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"isDataToAdd - No data to add ");
		return false;
	}
	
	
	
}
