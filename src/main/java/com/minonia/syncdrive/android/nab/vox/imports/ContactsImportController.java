/*
 * Supplies the query for BContactsImportController: it reads phone rows from the contacts provider
 * into _cursor, limited to the source accounts when there are any, and serves each row's name and
 * number. It acts as its own IQuery, so the base class's calls through mIQuery come back here.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;

public class ContactsImportController extends BContactsImportController  implements BContactsImportController.IContactsImportController, BContactsImportController.IQuery{

	private static final String TAG = "ContactsImportController - ";
	private static final boolean LOCAL_DEBUG = ContactsImportManager.LOCAL_DEBUG;
	/**
	 * The column order fixes the indexes used by getName and getNumber; with only three columns,
	 * the base class never calls getEmail.
	 */
	private  static String[] PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER
	};



	public ContactsImportController(Context a_Context) {
		super(a_Context);
		mIQuery = this;
	}

	public ContactsImportController(Context a_Context, IImportEventListener a_oIImportEventListener, ArrayList<Integer> a_contactsIdList
			, Object[] a_strSimName, ContactAccount a_oOutputAccount, int a_option) {
		super(a_Context, a_oIImportEventListener, a_contactsIdList, a_strSimName, a_oOutputAccount, a_option);
		mIQuery = this;

	}

	@Override
	public boolean startQuery()
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"startQuery()");
		// The phone URI gives one row per number, so a contact with two numbers is imported twice.
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();

		// Two accounts give "( account_name=? AND account_type=? ) OR ( account_name=? AND
		// account_type=? )" with four arguments in that order; with no accounts the selection
		// stays empty and every phone row is returned.
		if(	_inputAccountList != null &&_inputAccountList.length >0 )
		{
			int iAccount= 0;
			boolean firstAccount = true;
			while(iAccount < _inputAccountList.length){
				if(!firstAccount)
					selection.append(" OR ");
				firstAccount = false;
				selection.append("( ");
				selection.append("account_name").append("=?");
				selection.append(" AND ");
				selection.append("account_type").append("=?");
				selection.append(" )");

				selectionArgs.add(_inputAccountList[iAccount].name);
				selectionArgs.add(_inputAccountList[iAccount].type);
				if(CoreConfig.DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG+" add to selection account name "+_inputAccountList[iAccount].name
														+" account type "+_inputAccountList[iAccount].type);
				iAccount++;
			}
		}


		try {
			
			String[] arrayStr = new String[selectionArgs.size()];
			selectionArgs.toArray(arrayStr);
			if (CoreConfig.CALLS_SQL_DEBUG)
				SqlTools.logCall(TAG, "startQuery uri="+uri+", CALLER=",StackTools.caller());
			_cursor = _context.getContentResolver().query(uri, PROJECTION, selection.toString(), arrayStr, null);
		} catch (Exception E) {
			// On failure _cursor keeps its earlier value.
			Log.e(CoreConfig.TAG_APP, TAG+"open ",E);
			return false;
		}
		return true;
	}


	public String getName() {
		return _cursor.getString(1);
	}

	public String getNumber() {
		return _cursor.getString(2);
	}
	
	public String getEmail() {
		return "";
	}

}
