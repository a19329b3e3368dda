/*
 * Converts between the contacts-import API types and the internal ContactAccount type, and maps
 * raw integer codes to ContactsImportRetCode and ContactsImportState values. Every method is
 * static and keeps no state. The list conversions return null rather than an empty list when given
 * null or no entries, and unknown codes map to null, so callers must null-check every result.
 */
package com.vallevel.api.contactsimport.impl;

import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;

import java.util.ArrayList;
import java.util.List;

public class ContactsImportApiTools 
{

/////////////////////////////////////////////////////////////////////////////////////////////////
//   								MEMBER MATADATA							   				   	   //
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String TAG = "ContactsImportApiTools - "; 
	
	/**
	 * Shares the debug flag of ContactsImportTool, so the detailed logging in both classes is
	 * switched on or off together.
	 */
	private static final boolean LOCAL_DEBUG = ContactsImportTool.LOCAL_DEBUG;
	
/////////////////////////////////////////////////////////////////////////////////////////////////
//   											FUNCTIONS								   		   //
/////////////////////////////////////////////////////////////////////////////////////////////////	
	
	public static ContactsImportRetCode getContactsImportRetCode(int a_status)
	{
		ContactsImportRetCode status = null;
		// Maps -1, -4 and -5 to OK and -2 and -3 to KO. Any other value, including 0 or any
		// positive code, falls to default and returns null.
		switch(a_status)
		{
			case -1 :
				status = ContactsImportRetCode.OK;
				break;
			case -2 :
				status = ContactsImportRetCode.KO;
				break;
			case -3 :
				status = ContactsImportRetCode.KO;
				break;
			case -4 :
				status = ContactsImportRetCode.OK;
				break;
			case -5 :
				status = ContactsImportRetCode.OK;
				break;
			default:
				break;
		}
		return status;
	}
	
	public static ContactsImportState getContactsImportState(int a_state)
	{
		ContactsImportState state = null;
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP,TAG + "getContactsImportState of "+a_state);
		// Only 0, 1 and 2 have a state, in the order START_IMPORT, SENDING_ITEMS, END_IMPORT; for
		// example, 3 or -1 yields null.
		switch(a_state)
		{
			case 0:
				state = ContactsImportState.START_IMPORT;
				break;
			case 1:
				state = ContactsImportState.SENDING_ITEMS;
				break;
			case 2:
				state = ContactsImportState.END_IMPORT;
				break;
			default:
				break;
		}
		return state;
	}	
	
	public static List<Account> getAccounts(List<ContactAccount> a_ContactsAccountList)
	{
		List<Account> accountList = null;// null by default to respect old behavior
		// Each ContactAccount is wrapped in a DefaultAccount at the same index, so the result
		// keeps the input's order and size. An empty list takes the else branch and the method
		// returns null.
		if(a_ContactsAccountList != null && a_ContactsAccountList.size() > 0)
		{
			accountList = new ArrayList<Account>(a_ContactsAccountList.size());
			for(int i = 0; i < a_ContactsAccountList.size(); i++)
			{
				accountList.add(new DefaultAccount(a_ContactsAccountList.get(i)));
			}
			if(LOCAL_DEBUG)
			{
				String tmp = "";
				for(int i = 0; i < accountList.size(); i++)
				{
					// Builds one string holding every account so that the whole list goes out in a
					// single log line.
					tmp += " getAccounts" + 
							" getAccountName " + accountList.get(i).getAccountName() + 
							" getAccountType() " + accountList.get(i).getAccountType() + 
							" getIsReadWrite() " + accountList.get(i).getIsReadWrite() + 
							" isSim() " + accountList.get(i).isSim() + 
							" countContact " + accountList.get(i).getContactCount();
				}
				Log.d(CoreConfig.TAG_APP,TAG + tmp);
			}
		}
		else
		{
			// This is logged whenever CoreConfig.DEBUG is set, unlike the per-account details,
			// which need LOCAL_DEBUG.
			if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP,TAG + "getAccounts empty parameter list");
		}
		return accountList;
	}
	public static List<ContactAccount> getContactAccounts(List<Account> a_accountList)
	{		
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP,TAG + "getAccounts ");
		List<ContactAccount> contactsAccountList = null;// null by default to respect old behavior
		// Reverse of getAccounts: builds a fresh ContactAccount for each Account, in order. The
		// Account's contact count is not copied over.
		if(a_accountList != null && a_accountList.size() > 0)
		{
			contactsAccountList = new ArrayList<ContactAccount>(a_accountList.size());
			for(int i = 0; i < a_accountList.size(); i++)
			{
				ContactAccount account = new ContactAccount();
				account.setName(a_accountList.get(i).getAccountName());
				account.setType(a_accountList.get(i).getAccountType());
				account.setSim(a_accountList.get(i).isSim());
				account.mSimVirtualProvider = a_accountList.get(i).isSimVirtualProvider();
				// readOnly takes the inverse of the getIsReadWrite value.
				account.readOnly = !a_accountList.get(i).getIsReadWrite();
				contactsAccountList.add(account);
			}
			if(LOCAL_DEBUG)
			{
				for(int i = 0; i < contactsAccountList.size(); i++)
				{
					// The value logged under the getIsReadWrite label is readOnly, so it prints
					// the inverse of the Account's own flag.
					Log.d(CoreConfig.TAG_APP,TAG + "getAccounts" + 
							" getAccountName " + contactsAccountList.get(i).getName() + 
							" getAccountType() " + contactsAccountList.get(i).getType() + 
							" getIsReadWrite() " + contactsAccountList.get(i).readOnly + 
							" isSim() " + contactsAccountList.get(i).isSim());
				}
			}
		}
		else
		{
			if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP,TAG + "getAccounts empty parameter list");
		}
		return contactsAccountList;
	}
	
	/**
	 * Single-account form of getContactAccounts with the same field mapping, including the
	 * inverted readOnly flag; a null account returns null.
	 */
	public static ContactAccount getContactAccount(Account a_account)
	{		
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactAccount ");
		ContactAccount contactAccount = null;// null by default to respect old behavior
		if(a_account != null)
		{
			contactAccount = new ContactAccount();
			contactAccount.setName(a_account.getAccountName());
			contactAccount.setType(a_account.getAccountType());
			contactAccount.setSim(a_account.isSim());
			contactAccount.mSimVirtualProvider = a_account.isSimVirtualProvider();
			contactAccount.readOnly = !a_account.getIsReadWrite();
		}
		
		return contactAccount;
	}
}
