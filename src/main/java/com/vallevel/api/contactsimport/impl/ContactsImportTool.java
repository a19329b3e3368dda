package com.vallevel.api.contactsimport.impl;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.vallevel.api.contactsimport.Account;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.minonia.syncdrive.android.nab.vox.imports.BContactsImportController;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportController;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportControllerSim;

import java.util.ArrayList;
import java.util.List;

public class ContactsImportTool 
{
/////////////////////////////////////////////////////////////////////////////////////////////////
//   								MEMBER DATA								   				   	   //
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Log tag
	 */
	private static final String TAG = "ContactsImportTool - "; 
	
	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;
	
	private Context mContext;
	
	/**
	 * -1 means no account resource was given; getAccounts then returns null.
	 */
	private int mAccountResId = -1;
	
	// whether the device supports telephony
	private boolean mIsTelephonyActivated = false;
	
	// contants option
	public static final int OPTION_NONE = 0;
	public static final int OPTION_DUPLICATE = 1;
	public static final int OPTION_MERGE = 2;

	/**
	 *  Constant value for account filter<br>
	 *  All accounts
	 */
	public static final int ACCOUNT_TYPE_ALL = 0;
	/**
	 *  Constant value for account filter<br>
	 *  SIM only
	 */
	public static final int ACCOUNT_TYPE_SIM = 1;
	/**
	 *  Constant value for account filter<br>
	 *  All accounts including the phone account
	 */
	public static final int ACCOUNT_TYPE_CONTACT = 1<<1;

	/**
	 *  Constant value for account filter<br>
	 *  All non READ ONLY account(phone, sim based...)
	 */
	public static final int ACCOUNT_TYPE_READABLE_WRITABLE = 1<<2;
	
	// preferences for this tool
	private static final String PREFS_FILE_NAME = "contactsimportprefsfile";
	
	// plugin parameters
	private static final String PREFS_ACCOUNT_FILE_PATH = "prefaccountfilepath";
	
	private SharedPreferencesManager mSharedPreferencesManager = null;

	private static final String SIM_ACCOUNT = "SIM";

/////////////////////////////////////////////////////////////////////////////////////////////////
//   											FUNCTIONS								   	   	   //
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * <p>Titre : ContactsImportTool</p>
	 * <p>Description: constructor.</p>
	 * @param a_context of the application
	 * @param a_accountResId resources id to define file path
	 */
	public ContactsImportTool(Context a_context, int a_accountResId)
	{
		mContext = a_context;
		mAccountResId = a_accountResId;
		// Assumed true until the telephony check below proves otherwise; an exception in the check
		// leaves it true.
		mIsTelephonyActivated = true;
		mIsTelephonyActivated = true;
		// check whether the device has telephony
		TelephonyManager telephonyMgr = (TelephonyManager)(mContext.getSystemService(Context.TELEPHONY_SERVICE));
		try {
			if(telephonyMgr == null || telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "init: the phone does not support sim card.");
				mIsTelephonyActivated = false;
			}
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, TAG + "init: exception ", e);
		}
		
		// get application preferences
		mSharedPreferencesManager = new SharedPreferencesManager(mContext, PREFS_FILE_NAME ); 
	}
	
	/**
	 * Description<br>
	 * Get the accounts matching a filter
	 * @param a_Type filter based on {@link #ACCOUNT_TYPE_SIM} or {@link #ACCOUNT_TYPE_CONTACT}
	 * @param a_bIncludedContactsCount include number of contact for each a_Type account
	 * @return a new list of {@link Account}
	 */
	public List<Account> getAccounts(final int a_Type, final boolean a_bIncludedContactsCount)
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getAccounts a_Type " + a_Type + " a_bIncludedContactsCount " + a_bIncludedContactsCount);
		if(mAccountResId != -1)
		{
			// use contact app Account preference methods to retrieve account list
			ContactAccountParserConfig accountParserConfig = new ContactAccountParserConfig();
	        // The stored file path defaults to an empty string when none was saved.
	        accountParserConfig.loadAndParse(mContext, mAccountResId, mSharedPreferencesManager.getString(PREFS_ACCOUNT_FILE_PATH, ""));
	        //we don't want to unify sim account from kernel list with virtual if filter on SIM
	        List<ContactAccount> accounts = AccountTools.getContactsAccounts(
	        		mContext, "accountstoolsprefsfile",
	        		false,
	        		a_Type != ACCOUNT_TYPE_SIM,
	        		accountParserConfig.getContactAccountComponents(),
	        		accountParserConfig.getMode());
	        //get the account count trough contact count for each account
	        if(accounts != null && accounts.size() > 0)
	        {
	        	if(a_bIncludedContactsCount)// get contacts count
	        	{
	        		// Fills contact counts into the ContactAccount objects before they are copied,
	        		// so the copies carry the counts.
	        		new ContactsImportController(mContext).setContactsCount(accounts);
	        	}
	        	List<Account> accountList = new ArrayList<Account>();
	        	// ACCOUNT_TYPE_ALL is 0, so the bit tests below would match nothing; it is handled
	        	// apart and returns all accounts.
	        	if(a_Type == ACCOUNT_TYPE_ALL)
	        	{
	    			accountList = ContactsImportApiTools.getAccounts(accounts);
	    			boolean simAccountFound = false;
					for (int i = 0; i < accounts.size(); i++) {
						ContactAccount account = accounts.get(i);
						if (account != null && account.isSim()) {
							simAccountFound = true;
						}
					}
					if(simAccountFound == false && mIsTelephonyActivated)// add this Account only if no SIM account has been found and Telephony feature available
					{
						if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getAccounts add SIM account virtually");
						// A virtual SIM entry is added only when telephony exists and no real SIM
						// account was listed, so at most one SIM account is returned.
						accountList.add(new DefaultAccount(SIM_ACCOUNT, SIM_ACCOUNT, SIM_ACCOUNT, 1, false, true, true, false, true));
					}
					return accountList;
	        	}
	        	//convert list
    			boolean simAccountFound = false;
    			for(int i = 0; i < accounts.size(); i++)
    			{
					ContactAccount account = accounts.get(i);
    				if(account != null)
    				{
						// The checks are exclusive in this order: a SIM account is added once even
						// if it also matches readable or contact bits.
						if((a_Type&ACCOUNT_TYPE_SIM)>0
							&& account.isSim())
						{
							accountList.add(new DefaultAccount(accounts.get(i)));
							simAccountFound = true;
						}
						else if((a_Type&ACCOUNT_TYPE_READABLE_WRITABLE)>0
								&& !account.readOnly)
						{
							accountList.add(new DefaultAccount(accounts.get(i)));
						}
						else if((a_Type&ACCOUNT_TYPE_CONTACT)>0
								&& !accounts.get(i).isSlave()/* also exclude slave account type */)
						{
							accountList.add(new DefaultAccount(accounts.get(i)));
						}
		    		}
		    	}

				// Same virtual SIM rule as for ALL, but only when the SIM bit is requested.
				if(simAccountFound == false && (a_Type&ACCOUNT_TYPE_SIM)>0 && mIsTelephonyActivated)// add this Account only if no SIM account has been found and Telephony feature available
				{
					if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getAccounts add SIM account virtually");
					accountList.add(new DefaultAccount(SIM_ACCOUNT, SIM_ACCOUNT, SIM_ACCOUNT, 1, false, true, true, false, true));
				}

	        	if(LOCAL_DEBUG)
				{
					String tmp = "";
					for(int i = 0; i < accountList.size(); i++)
					{
						tmp += " getAccounts" + 
								" getAccountName " + accountList.get(i).getAccountName() + 
								" getAccountType() " + accountList.get(i).getAccountType() + 
								" getIsReadWrite() " + accountList.get(i).getIsReadWrite()+ 
								" isSim() " + accountList.get(i).isSim();
					}
					Log.d(CoreConfig.TAG_APP, TAG + tmp);
				}
	        	return accountList;// return list
	        }
	        else
	        {
        		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getAccounts getContactAccounts empty list!");
	        }
		}
		else
		{
			// no accountResID given
			Log.w(CoreConfig.TAG_APP, TAG + "getAccounts _accountResId not defined");
		}
        return null;		
	}

	public Cursor getContacts(final List<Account> a_Accounts, final int a_Filter)
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContacts a_Filter " + a_Filter);
		BContactsImportController.IContactsImportController cic = new ContactsImportController(mContext);
		// if filter contains only one sim account
		if(a_Accounts!=null && a_Accounts.size() == 1){
			for (int i = 0; i < a_Accounts.size(); i++) {
				if(a_Accounts.get(i).isSim())
					cic = new ContactsImportControllerSim(mContext);
			}
		}	
		// A null or empty list reaches the controller as null.
		return cic.getContacts(ContactsImportApiTools.getContactAccounts(a_Accounts), a_Filter);
	}
	
    /**
     * description
     * <br> 
     * Save the path of the account xml file in the preferences.
     * @param a_AccountFilePath of the account xml file
     */
    public void setAccountFilePath(String a_AccountFilePath)
    {
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP,TAG + "setAccountFilePath accountFilePath " + a_AccountFilePath);

		// save the file path in preferences
		mSharedPreferencesManager.putString(PREFS_ACCOUNT_FILE_PATH, a_AccountFilePath);
		// Commit so the path is saved before the next getAccounts reads it.
		mSharedPreferencesManager.commit();
    }
}
