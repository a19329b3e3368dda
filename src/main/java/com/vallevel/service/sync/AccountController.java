package com.vallevel.service.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.sync.client.engine.engineclient.BMapping;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.vallevel.tools.device.DeviceTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Account controller to handle all account dependencies. */
public class AccountController {
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG;
	private static final String TAG = "AccountController - ";
	
	////////////// Specific Account mode ////////////////
	/** Account controller specified modes */
	public enum AccountControllerMode  {
		MODE_NATIVE,			// New mode using native AccountManager
		MODE_RAWCONTACTS,		// New mode using CPIM RawContact mode
		MODE_DEFAULT			// Default mode (using a specific sync account to sync with server)
	};

	/** Listener interface. */
	public interface IAccountsListener {
		/** called when single account has changed */ 
		void onSingleAccountChanged();
    }
	
	// Contact application context.
	private Context _context;
	// Mode for this account controller
	private AccountControllerMode _accountMode;
	// List of contact accounts
	private List<ContactAccount> _accounts;
	// Default account
	private ContactAccount _defaultAccount;
	// Pref file name
	private String _prefFileName;
	
	//////////////// Contact account list from xml ///////////
	// List of contact accounts from XML
	private List<ContactAccount> _accountsFromXml;
	
	//////////////// Native Mode Management ////////////
	// Selected Sync Contact Account
	private ContactAccount _syncAdapterContactAccount = null;
	
	//////////////// XML mode
	private ContactAccountParserConfig.AccountMode _modeFromXml = ContactAccountParserConfig.AccountMode.RW_ACCOUNT;
	
	private IAccountsListener _IAccountsListener;
	

	////// Main default accounts (key is serverId, or type for slave accounts, value is account) ///////////
	private Map<String, ContactAccount> _serverIdAccounts;
	private Map<String, ContactAccount> _slaveAccounts;; 
	

	/**
	 * AccountController contructor
	 * @param i_Context
	 * @param i_PrefFileName pref file name used to store accounts.
	 * @param i_XmlResource xml resource name to parse to get accounts from xml 
	 * @param i_XmlTagName xml tag name to parse associated with the xml resource. 
	 * @param i_IsRawContactsAccount rawContact account mode.
	 * @param i_IsNativeAccount native account mode.
	 * @param i_IAccountsListener accouns listener impl.
	 */
	public AccountController(Context i_Context, String i_PrefFileName, int i_XmlResource, String i_XmlTagName,
			boolean i_IsRawContactsAccount,	boolean i_IsNativeAccount, IAccountsListener i_IAccountsListener) {
		//////// Init member ///////////
		_context = i_Context;
		_IAccountsListener = i_IAccountsListener;
		// set pref file name
		_prefFileName = i_PrefFileName;
		
		///////// set account controller mode according to input param ////////////
		if (i_IsRawContactsAccount) {
			_accountMode = AccountControllerMode.MODE_RAWCONTACTS;
		} else if (i_IsNativeAccount) {
			_accountMode = AccountControllerMode.MODE_NATIVE;
		} else {
			_accountMode = AccountControllerMode.MODE_DEFAULT;
		}
		
		// Only the raw contacts and default modes read the XML; in native mode _accountsFromXml
		// stays null, so the XML based getters below fail if called in that mode.
		switch(_accountMode) {
		case MODE_NATIVE:
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "AccountControllerImpl, mode=" + _accountMode);
			break;
		case MODE_RAWCONTACTS:
		case MODE_DEFAULT:
			//////////// parse contact accounts from xml /////////////////
			ContactAccountParserConfig contactAccountParserConfig = new ContactAccountParserConfig();
			contactAccountParserConfig.loadAndParse(_context, i_XmlResource, i_XmlTagName);
			// get accounts from parser
			_modeFromXml =  contactAccountParserConfig.getMode();
			_accountsFromXml = contactAccountParserConfig.getContactAccountComponents();
			if ( _accountMode == AccountControllerMode.MODE_DEFAULT) {
				// for SingleAccount debug
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "AccountControllerImpl, mode=" + _accountMode + 
						" version " + contactAccountParserConfig.getVersion() 
						+ ", single account = " + contactAccountParserConfig.isSingleAccount());
			}
			else {
				if (LOCAL_DEBUG) 
					Log.d(CoreConfig.TAG_APP, TAG + "AccountControllerImpl, mode=" + _accountMode + " version " 
						+ contactAccountParserConfig.getVersion());
			}
			
		    break;
		default:
			// Do nothing
			break;
		}
		
		/////////// get contact accounts from prefs ////////////
		getContactAccounts();
	}

	/* Clean everything */
	public void onClose() {
		_IAccountsListener = null;
	}
	
	/** Get Account mode. */
	public AccountControllerMode getAccountMode(){
		return _accountMode;
	}
	
	/**
	 * Check the contact synchronization state (only for native account).</br>
	 * @return true if the sync adapter account is present (always true when not in native mode).
	 */
	public boolean checkSyncAdapterAccount(){
		boolean bRet = true;
		
		if (_accountMode == AccountControllerMode.MODE_NATIVE) {
			// force account list refresh
			getContactAccounts();
			// In native mode this refresh also re-reads AccountManager, so a deleted account makes
			// the check fail.
			if (_syncAdapterContactAccount == null) {
				bRet = false;
			}
		}
		if (bRet == false) Log.w(CoreConfig.TAG_APP, TAG + "checkSyncAdapterAccount: contact sync account check failed.");
		return bRet;		
	}
	
	/**
	 * get Raw contact uri
	 * @throws PIMException
	 */
	public Uri getRawContactUri () throws PIMException {
		Uri resp = null;
		
		if (_accountMode == AccountControllerMode.MODE_NATIVE) {
			// force account list refresh
			getContactAccounts();
			if (_syncAdapterContactAccount == null) {
				Log.e(CoreConfig.TAG_APP, TAG + "getRawContactUri: invalid contact sync adapter.");
				throw new PIMException("Invalid contact sync adapter", 12);
			} else {
				// The account name and type are added as query parameters, so the URI covers only
				// raw contacts of the sync adapter account.
				Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
						RawContacts.ACCOUNT_NAME, _syncAdapterContactAccount.name).appendQueryParameter(
						RawContacts.ACCOUNT_TYPE, _syncAdapterContactAccount.type).build();
				resp = rawContactUri;
			}
		} else {
			resp = ContactsContract.RawContacts.CONTENT_URI;
		}
		return resp;
	}
	
	/**
	 * Return list of all accounts set in preferences.
	 * @return list of ContactAccount if find else an empty list.
	 */
	public List<ContactAccount> getContactAccounts(){
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactAccounts, mode=" + _accountMode);
		switch (_accountMode) {
		case MODE_NATIVE: 
			_accounts = getSyncAdapterAccount();
			break;
		case MODE_RAWCONTACTS:
			_accounts = AccountTools.getSyncContactsAccounts(_context, _prefFileName, false, _accountsFromXml, _modeFromXml);
			ensureNoAccountsAreDefault();
			break;
		case MODE_DEFAULT:
			_accounts = AccountTools.getSyncContactsAccounts(_context, _prefFileName, false, _accountsFromXml, _modeFromXml);
			ensureOneAccountIsDefault();
			
			//SINGLE ACCOUNT CASE
			if (_modeFromXml == ContactAccountParserConfig.AccountMode.SINGLE_ACCOUNT) {
				boolean bIsAccountChanged = setSingleAccount();
				// notify listener if any and if required
				if (bIsAccountChanged == true && _IAccountsListener != null) {
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactAccounts: single account has changed. Notify listener.");
					_IAccountsListener.onSingleAccountChanged();
				}
			}
			break;
		}
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactAccounts: found accounts #" + 
				(_accounts == null ? -1 : _accounts.size()));
		if (CoreConfig.DEBUG) {
			if (_accounts != null) {
				for (ContactAccount account : _accounts) {
					Log.v(CoreConfig.TAG_APP, TAG  + "getContactAccounts: account = " + account.toStringEx());
				}
			}
		}
		return _accounts;
	}
	
	
	/**
	 * get specific contact account from xml file.
	 * @param i_AccountType
	 * @param i_Manufacturer
	 * @param i_Model
	 */
	public ContactAccount getContactAccountFromXml(String i_AccountType, String i_Manufacturer, String i_Model) {
		ArrayList<ContactAccount> matchingTypeAccounts = new ArrayList<ContactAccount>();
		for (ContactAccount account : _accountsFromXml) {
			// match type
			if (account.getType() != null && account.getType().equalsIgnoreCase(i_AccountType)) {
				matchingTypeAccounts.add(account);
			}
		}

		ContactAccount selectedAccount = null;
		if (matchingTypeAccounts.size() > 0) {
			for (ContactAccount account : matchingTypeAccounts) {
				// A generic entry (no manufacturer) is taken only when no entry of this type names
				// the current manufacturer and model, and the first generic entry wins. A later
				// entry for the same manufacturer with an empty or equal model still replaces it
				// and ends the search.
				if (selectedAccount == null && (TextUtils.isEmpty(account._manufacturer))
										&& !AccountTools.isManufacturerModelExistForType(_accountsFromXml, account.type, i_Manufacturer, i_Model)) {
					// a generic account for this type
					selectedAccount = account;
				}
				else if (account._manufacturer != null && account._manufacturer.equalsIgnoreCase(i_Manufacturer)) {
					// found specific manufacturer and model is not set in XML, or it matches current device model
					if (TextUtils.isEmpty(account._model) || TextUtils.equals(account._model, i_Model)) {
						selectedAccount = account;
						break;
					}
				}
			}
		}
		if (LOCAL_DEBUG && selectedAccount != null) Log.d(CoreConfig.TAG_APP, TAG + "getContactAccountFromXml: selected account = " 
				+ selectedAccount.toStringEx());
		return selectedAccount;
	}
	
	/**
	 * get list of slave contact accounts contained in XML.
	 */
	public List<ContactAccount> getSlaveContactAccounts() {
		List<ContactAccount> accounts = new ArrayList<ContactAccount>();
		String currentManufacturer = DeviceTools.filter(DeviceTools.getManufacturerKey(_context));
		String currentModel = DeviceTools.filter(DeviceTools.getDeviceModel());
		for (ContactAccount account : _accountsFromXml) {
			if (AccountTools.isAccountForThisDevice(account, currentManufacturer, currentModel) && account.isSlave()) {
				// A generic slave entry is dropped when a manufacturer specific entry of the same
				// type exists for this device, so each type is listed once.
				if (TextUtils.isEmpty(account._manufacturer) 
						&& AccountTools.isManufacturerModelExistForType(_accountsFromXml, account.type, currentManufacturer, currentModel)) {
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getSlaveContactAccounts: skip account because there is another account where the manufacturer is the same " + account);
				} else {
					accounts.add(account);
				}
			}
		}
		return accounts;
	}
	
    /** 
     * get ContactAccount from AccountManager. This call needs permission GET_ACCOUNTS.
     */
	private List<ContactAccount> getSyncAdapterAccount () {
		ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>(1);
		try {		
			String sContactAccountType = null;
			String sContactAccountName = null;
			
			// get sync adapter contact account from prefs
			ContactAccount prefSyncContactAccount = AccountTools.loadContactAccountFromPrefs(
					_context, _prefFileName, ContactAccount.AccountInPrefs.NATIVE_ACCOUNT);
			
			// Only the account type is taken from prefs; the name is looked up again in
			// AccountManager below, so a renamed account of the same type is still found.
			if (prefSyncContactAccount != null) {
				sContactAccountType = prefSyncContactAccount.type;
				_syncAdapterContactAccount = prefSyncContactAccount;
			}
	
			if (sContactAccountType != null) {
				// Without GET_ACCOUNTS an empty list is returned while _syncAdapterContactAccount
				// keeps the prefs value, so checkSyncAdapterAccount can still report true.
				if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED){
					Log.e(CoreConfig.TAG_APP, TAG + "getSyncAdapterAccount: GET_ACCOUNTS not PERMISSION_GRANTED ");
					return accounts;
				}
				
				// retrieve account list with accountManager
				Account accountsList[] = AccountManager.get(_context).getAccountsByType(sContactAccountType);
				
				// When several accounts share the type, the first one returned by AccountManager
				// is used.
				if (accountsList.length > 0) {				
					// get account name
					sContactAccountName = accountsList[0].name;
				}
				else {					
					// no accounts of this type in account list. Check if there is at least one account.
					Account allAccountsList[] = AccountManager.get(_context).getAccounts();
					for (Account account : allAccountsList) {
						if (account.type.equals(sContactAccountType)) {
							sContactAccountName = account.name;
							break;
						}
					}
				}

				// This branch is reached only when prefs held no account, since a prefs account
				// was assigned above; the deletion branch below then clears it and tells
				// SyncManager to drop sync info.
				if (_syncAdapterContactAccount == null) {
					// account has been added
					if (sContactAccountName != null) {
						// create the new one
						_syncAdapterContactAccount = new ContactAccount(_context, sContactAccountName, sContactAccountType);
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getSyncAdapterAccount: account newly created: " +_syncAdapterContactAccount);
					} else {
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getSyncAdapterAccount: still no accounts found.");
					}
				} else {
					// last found account
					if (sContactAccountName == null) {
						// account has been deleted
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getSyncAdapterAccount: account has been deleted");
						_syncAdapterContactAccount = null;

						// Notify SyncManager, contact sync accounts have been updated.
						Log.w(CoreConfig.TAG_APP, TAG + "onAccountsUpdated: account deleted, clear sync infos.");
						DeviceServiceApi.sendCommand(_context, "SyncManager", "service.sync.SyncManager.accountupdated");
					}
					else {
						// account still exists
						_syncAdapterContactAccount = new ContactAccount(_context, sContactAccountName, sContactAccountType);
						if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getSyncAdapterAccount: no change, account still exist: "+_syncAdapterContactAccount);
					}
				}

				if (_syncAdapterContactAccount != null) {
					accounts.add(_syncAdapterContactAccount);
				}
			} else {
				if (CoreConfig.DEBUG){ Log.w(CoreConfig.TAG_APP, TAG + "getSyncAdapterAccount: account NOT yet defined.");}
			}
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, TAG + "getSyncAdapterAccount: Exception ", e);
		}
		return accounts;
	}
	
	/**
	 * Set "single account" in prefs in case of SingleAccount switch or account has changed.
	 * @return false if the "SingleAccount" in prefs is still in the current account list
	 * (means that contacts to be synced haven't changed), true if there is a new "SingleAccount" 
	 * (so old contacts must be deleted and new ones must be added). 
	 */
	private boolean setSingleAccount() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setSingleAccount");
		boolean bRet = false;
		// get Single Account from prefs if any
		ContactAccount prefSingleAccount = AccountTools.loadContactAccountFromPrefs(_context, _prefFileName, ContactAccount.AccountInPrefs.SINGLE_ACCOUNT);
		ContactAccount newSingleAccount = null;
		
		// first, look for old account in current account list
		if (prefSingleAccount != null) {
		  for (ContactAccount account : _accounts) {
			if (account.equals(prefSingleAccount)) {
				Log.i(CoreConfig.TAG_APP, TAG + "setSingleAccount: account still exist = " + prefSingleAccount);
				newSingleAccount = account;
				// The kept account is forced to default even if the prefs reload did not flag it,
				// so later default lookups pick it.
				newSingleAccount.isDefault = true;
				bRet = true;
				break;
			}
		  }
		  if (newSingleAccount == null) {
			  Log.w(CoreConfig.TAG_APP, TAG + "setSingleAccount: single account in prefs isn't valid anymore = " + prefSingleAccount);
			  // remove old account from prefs
			  AccountTools.saveContactAccountToPrefs(_context, _prefFileName, 
						null, ContactAccount.AccountInPrefs.SINGLE_ACCOUNT); 
			  bRet = false;
		  }
		}
		// then flag all accounts according to single account value
		for (ContactAccount account : _accounts) {
			if (account.equals(newSingleAccount))
				continue;
			if (newSingleAccount == null && account.isDefault) {
				Log.i(CoreConfig.TAG_APP, TAG + "setSingleAccount: found new single contact account - " + account);
				// save it to prefs
				AccountTools.saveContactAccountToPrefs(_context, _prefFileName, 
						account, ContactAccount.AccountInPrefs.SINGLE_ACCOUNT); 
				newSingleAccount = account;
			}
			else if (newSingleAccount == null && _accounts.size() == 1) {
				Log.i(CoreConfig.TAG_APP, TAG + "setSingleAccount: only 1 account - set as new single contact account - " + account);
				// save it to prefs
				AccountTools.saveContactAccountToPrefs(_context, _prefFileName, 
						account, ContactAccount.AccountInPrefs.SINGLE_ACCOUNT); 
				newSingleAccount = account;
			}
			else
				// no longer used
				account.excluded = true;
		}
		// After this the list holds at most one account; callers of getContactAccounts in single
		// account mode never see the excluded ones.
		_accounts.clear();
		if (newSingleAccount != null)
			_accounts.add(newSingleAccount);
		else
			Log.e(CoreConfig.TAG_APP, TAG + "setSingleAccount: no default account found whereas SingleAccount is set");
		// The flag is inverted on return: bRet is true when the account stored in prefs was found
		// again, so true is returned only when the single account is new, changed or absent.
		return !bRet;
	}

	/**
	 * In case of raw contacts mode, all accounts are flagged as non-default.
	 */
	private void ensureNoAccountsAreDefault() {
		if (_accounts != null && _accounts.size() > 0) {
			for (ContactAccount account : _accounts){
				account.isDefault = false;
			}
		}
	}
	
	/**
	 * Ensures that at least one non excluded account is flagged as default:
	 * if none is, the first non excluded account becomes the default one.
	 */
	private void ensureOneAccountIsDefault() {
		// Only the first non excluded account is promoted; if all are excluded, none becomes
		// default.
		boolean bFound = false;
		if (_accounts != null && _accounts.size() > 0) {
			for (ContactAccount account : _accounts){
				if (account.isDefault && !account.excluded) {
					bFound |= true;
					break;
				}
			}
			if (!bFound) {
				for (ContactAccount account : _accounts){
					if (!account.excluded) {
						account.isDefault = true;
						break;
					}
				}
			}
		}
	}
		
	/** 
	 * When account list changed. 
	 */
	private final void preloadAccountServerIds() {    	
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "preloadAccountServerIds");
		}

		// Regenerate the serverId map.
		List<ContactAccount> contactAccounts = getContactAccounts();
		int nbContactAccount = contactAccounts.size();
		_serverIdAccounts = new HashMap<String, ContactAccount>(nbContactAccount);
		_slaveAccounts = new HashMap<String, ContactAccount>(nbContactAccount);

		// The map is keyed by the account local id as a decimal string, which is why the long id
		// is converted with String.valueOf before lookup.
		Map<String, String> mapServerIdByAccountIds = BMapping.getServerIds(_context, 1);
		for (ContactAccount contactAccount : contactAccounts) {
			String accountName = (contactAccount.name);
			String accountType  = (contactAccount.type);
            // ids are stored as long, so must get it as long
			long accountId = AccountTools.getAccountLocalId(contactAccount);
			String serverId = mapServerIdByAccountIds.get(String.valueOf(accountId));
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "preloadAccountServerIds: name=" +  accountName + ", type=" + accountType + ", serverId=" + serverId);
			// An account with a server id is never put in the slave map; slave accounts are keyed
			// by type, so a later slave of the same type replaces an earlier one.
			if (serverId != null) {
				_serverIdAccounts.put(serverId, contactAccount);
			}
			else if (contactAccount.isSlave()) {
				_slaveAccounts.put(contactAccount.getType(), contactAccount);
			}
		}
	}
	
	/** reset account map. */
	public void resetAccountServerIds() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "resetAccountServerIds");
		// Only the server id map is cleared; _slaveAccounts stays until the next preload, which
		// rebuilds both.
		_serverIdAccounts = null;
	}
	
	/**
	 * get Server id.
	 * @param accountName
	 * @param accountType
	 * @return the page ID of PIM on the server.
	 */
	public String getAccountServerId(String accountName, String accountType) {
		// Regenerate the serverId map.
		if (_serverIdAccounts == null) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getAccountServerId: regenerate the list.");
			preloadAccountServerIds();
		}

		// Look for the given account in revert map of Device Account TupleID <-> PageID
		if (_serverIdAccounts != null) {
			 Iterator<Map.Entry<String, ContactAccount>> it = _serverIdAccounts.entrySet().iterator();
			 Map.Entry<String, ContactAccount> pairs;
			 while (it.hasNext()) {
				 pairs = it.next();
				 if (pairs != null) {
					 String serverId = pairs.getKey();
					 ContactAccount account = pairs.getValue();
					 // Name and type match exactly here, unlike getContactAccount, which ignores
					 // case.
					 if (account.name != null 
							 && account.type != null 
							 && account.name.equals(accountName)
							 && account.type.equals(accountType)) {
						// found
						 return serverId;
					 }
				 }
			 }
		}
		//if general account and not found in previous list, pageID = 0 
		// (a contact with no account has the type "(null)", as in RawContactsIdEnumeration)
		if (_slaveAccounts != null 
				&& _slaveAccounts.get(accountType == null ? "(null)" : accountType) != null ) {
		    return "0";
		}
        
		// else return null
		return null;
	}
	
	/**
	 * get Contact Account from Server Id.
	 * @param serverId
	 */
	private ContactAccount getServerIdAccount(String serverId) {    
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getServerIdAccount" + " - Server Id = " + serverId);

		// Check map.
		if (_serverIdAccounts == null) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getServerIdAccount - Preloading Map of AccountServerId...");

			// Generate map.
			preloadAccountServerIds();
		}

		// Look for the account matching the server id.
		if (_serverIdAccounts != null) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getServerIdAccount - Mapof AccountServerId loaded.");

			return _serverIdAccounts.get(serverId);
		}

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getServerIdAccount - Map of AccountServerId is null.");

		return null;
	}
	
	/**
	 * get Writable Account for insertion in local device.
	 * @param serverId
	 * @throws PIMException (not declared) if the server id doesn't match a writable account
	 */
	public ContactAccount getWritableAccount(String serverId) {
		ContactAccount	writableContactAccount = null;
		
		try {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getWritableAccount, mode=" + _accountMode);
			switch(_accountMode) {
			case MODE_NATIVE:
					writableContactAccount = _syncAdapterContactAccount;
					break;
			case MODE_RAWCONTACTS: 
				if (serverId != null) {
					String pageId = serverId;
					ContactAccount contactAccount = getServerIdAccount(pageId);
					if (contactAccount == null && "0".equals(pageId)) {
						// page 0 is the slave accounts' (getAccountServerId): written to the
						// force-to-target account, as in default mode, or with no account
						writableContactAccount = getDefaultAccount();
					} else if (contactAccount == null) {
						// Server ids come from the cached map, so after the account list changes
						// resetAccountServerIds must be called for a new id to be found.
						throw new PIMException("Contact has unknown sync account server ID", 12);
					} else if (contactAccount.readOnly) {
						throw new PIMException("Contact Account is read only, so Contact has incorrect sync account server ID", 12);
					} else {
						writableContactAccount = contactAccount;
					}
				} else {
					throw new PIMException("Contact has no sync account server ID", 12);
				}
				break;
			case MODE_DEFAULT : 
				writableContactAccount = getDefaultAccount();
				break;
			}
		} catch (PIMException e) {
			// propagate the checked exception without declaring it
			throw sneakyThrow(e);
		}
		return writableContactAccount;
	}
	
	/**
	 * get sync adapter account (only for native mode).
	 */
	public ContactAccount getAdapterSyncAccount() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getAdapterSyncAccount");
		ContactAccount contactAccount = null;
		
		switch(_accountMode) {
		case MODE_NATIVE:
			contactAccount = _syncAdapterContactAccount;
			break;
		case MODE_RAWCONTACTS: 
			// no account
			break;
		case MODE_DEFAULT : 
			// no account
			break;
		}
		return contactAccount;
	}
	
	/**
	 * get default account. It means the one that we have to sync with server.
	 */
	public ContactAccount getDefaultAccount() {
		// The result is looked up again on each call, so list refreshes and default flag changes
		// are seen.
		if (_accounts != null) {
			_defaultAccount  = null;
			for (ContactAccount account : _accounts) {
				// A force-to-target account qualifies even when not flagged default, as long as it
				// is not excluded; the first qualifying account in list order wins.
				if ((account.isDefault && !account.excluded)
						|| account.isForceToTarget() && !account.excluded) {
					// found !
					_defaultAccount = account;
					break;
				}
			}
		}
		return _defaultAccount;
	}
	
	/**
	 * get the list of excluded contact accounts from xml config.
	 */
	public List<ContactAccount> getExcludedContactAccounts(){
		List <ContactAccount> accounts = new ArrayList<ContactAccount>();
		for (ContactAccount account : _accountsFromXml) {
			if (account.excluded) {
				accounts.add(account);
			}
		}
		return accounts;
	}
	
	/**
	 * Set auto-sync mode and syncable value (only for native).</br>
	 * 
	 * @param i_AutoSyncState Enable / disable auto sync mode.</br>
	 * @param i_Syncable Enable / disable account syncable mode.
	 * @param i_SdkVersion Version of engine.</br>
	 * 						Only version 2 is handled.
	 */
	public void enableAutoSync(boolean i_AutoSyncState, boolean i_Syncable, int i_SdkVersion){
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "enableAutoSync, mode=" + _accountMode);
		
		//Native SDK
		if (i_SdkVersion == 2 && _accountMode == AccountControllerMode.MODE_NATIVE) {
			// force account list refresh
			getContactAccounts();
			ContactAccount contactAccount = _syncAdapterContactAccount;
			if (contactAccount == null) {
				Log.w(CoreConfig.TAG_APP, TAG + "enableAutoSync: no sync adapter account.");
			}
			else {
				contactAccount.enableAutoSync(i_AutoSyncState);		
				contactAccount.enableSyncable(i_Syncable);
			}
		}
	}
	
	/**
	 * get the flag auto sync state (only for native).
	 */
	public boolean autoSyncEnabled() {
		boolean bRet = false;
		
		ContactAccount contactAccount = _syncAdapterContactAccount;
		if (contactAccount != null) {
			bRet = contactAccount.autoSyncEnabled();
		}
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "autoSyncEnabled bRet " + bRet);
		return bRet;
	}
	
	/**
	 * defines ContactAccounts based on mode.
	 * @param i_ContactAccounts list
	 * @return success.
	 */
	public boolean setContactAccounts(List<ContactAccount> i_ContactAccounts){
		boolean bRet = true;
		
		// An empty or null list returns false and leaves prefs unchanged in every mode.
		if( i_ContactAccounts != null && i_ContactAccounts.size() > 0 )
		{
			switch (_accountMode) {
			case MODE_NATIVE:
				// Native mode stores exactly one account; a longer list or a null first item is
				// rejected with no prefs change.
				if (i_ContactAccounts.size() == 1 && i_ContactAccounts.get(0) != null) {
					AccountTools.saveContactAccountToPrefs(_context, _prefFileName, 
							i_ContactAccounts.get(0), ContactAccount.AccountInPrefs.NATIVE_ACCOUNT); 
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setContactAccounts: " + i_ContactAccounts.get(0));
				}
				else {
					Log.e(CoreConfig.TAG_APP, TAG + "setContactAccounts MODE_NATIVE invalid parameters ");
					bRet = false;
				}
				break;
			case MODE_RAWCONTACTS: 
				// save account also to prefs
				AccountTools.saveListContactAccountToPrefs(_context, _prefFileName, 
						i_ContactAccounts, ContactAccount.AccountInPrefs.MULTI_ACCOUNT); 
				if (LOCAL_DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "setContactAccounts MODE_RAWCONTACTS");
				break;
			case MODE_DEFAULT : 
				// save account also to prefs
				AccountTools.saveListContactAccountToPrefs(_context, _prefFileName, 
						i_ContactAccounts, ContactAccount.AccountInPrefs.MULTI_ACCOUNT); 
				if (LOCAL_DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "setContactAccounts MODE_DEFAULT");
				break;
			}
		}
		else
		{
			bRet = false;
		}
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setContactAccounts bRet " + bRet);
		
		return bRet;
	}
	
	/**
	 * Clean the prefs used to store accounts.
	 */
	public void cleanService() {
		AccountTools.cleanPrefs(_context, _prefFileName);
	}
	
	/**
	 * Request a synchronization on the given authority
	 * @param i_Authority
	 * @param i_WaitRequestSync
	 */
	public boolean requestSync(String i_Authority, boolean i_WaitRequestSync){
		boolean bRet = false;

		Bundle bundle = new Bundle();
		// The expedited flag is set on every request; the two extra flags are added only when an
		// adapter account exists, which is only in native mode.
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		ContactAccount contactAccount = getAdapterSyncAccount();
		if (contactAccount != null) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "requestSync - sAuthority " + i_Authority + "start requestSync PARAM_EMPTY_SYNC");

			Account account = new Account( //
					contactAccount.name, //
					contactAccount.type);

			bundle.putBoolean("exmpty_sync", true);
			bundle.putBoolean("force", true);        	
			
			// No request is made while a sync is already running, and false is returned.
			boolean isSyncActive =ContentResolver.isSyncActive(account, i_Authority);

			if(!isSyncActive) {
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "requestSync - requestSync for " + i_Authority);
				ContentResolver.requestSync(account, i_Authority, bundle);
				bRet = true;
				
				// Free Work
				Thread.yield();
				
				// Waiting only until the sync starts; this blocks the calling thread without a
				// timeout, so it must not run on the main thread.
				if (i_WaitRequestSync) bRet = waitRequestSync(account, i_Authority, true);
			}
		} else {
			Log.e(CoreConfig.TAG_APP, TAG + "requestSync - invalid syncContactAccount.");
		}
		
		return bRet;
	}
	
	/**
	 * wait until the request sync is started, or until it is done if checkStarted is false.
	 */
	private boolean waitRequestSync(Account account, String authority, boolean checkStarted) {
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "waitRequestSync - a_CheckStarted " + checkStarted);
		// Polls every 250 ms; an interrupted sleep is logged, the interrupt is kept and false is
		// returned. Waiting for start also ends when the sync is no longer pending.
		while (true) {
			if (checkStarted) {
				if (ContentResolver.isSyncActive(account, authority)
						|| !ContentResolver.isSyncPending(account, authority)) {
					break;
				}
			} else {
				if (!ContentResolver.isSyncActive(account, authority)) {
					break;
				}
			}				

			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				Log.e(CoreConfig.TAG_APP, TAG + "waitRequestSync ", e);
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Search ContactAccount from a_LocalAccountName and a_LocalAccountType 
	 * @param i_LocalAccountName
	 * @param i_LocalAccountType
	 * @return contact account.
	 */
	public ContactAccount getContactAccount(String i_LocalAccountName, String i_LocalAccountType){
		//check if account exists as expected
		ContactAccount bestAccount = null;
		ContactAccount perfectAccount = null;
		String currentAccountLocalType = null;
		String targetAccountLocalType = null;
		String currentAccountLocalName = null;
		String targetAccountLocalName = null;

		if (_accounts == null) {
			Log.w(CoreConfig.TAG_APP, TAG + "getContactAccount: account list is empty, we reload it");
			_accounts = getContactAccounts();
		}
		
		if (_accounts != null) {
			targetAccountLocalType = null == i_LocalAccountType ? "" : i_LocalAccountType.toLowerCase();
			targetAccountLocalName = null == i_LocalAccountName ? "" : i_LocalAccountName.toLowerCase();
			ContactAccount currentAccount = null;
			// The scan stops at the first exact name and type match, compared case-insensitively
			// with null taken as empty; otherwise the first account of the same type is returned.
			for (int cpt = 0; cpt < _accounts.size() && perfectAccount == null ; cpt++) {
				currentAccount = _accounts.get(cpt);
				currentAccountLocalType = currentAccount.type == null ? "" : currentAccount.type.toLowerCase();
				currentAccountLocalName = currentAccount.name == null ? "" : currentAccount.name.toLowerCase();
				// test name and type both
				if (TextUtils.equals(targetAccountLocalType, currentAccountLocalType)) {
					if (TextUtils.equals(targetAccountLocalName, currentAccountLocalName)) {
						perfectAccount = currentAccount;
					} else if (bestAccount == null) {
						bestAccount = currentAccount;
					}
				}
			}
			if (perfectAccount != null)
				return perfectAccount;
			else if (bestAccount != null)
				return bestAccount;
			else
				Log.e(CoreConfig.TAG_APP, TAG + "getContactAccount: account with name = " + i_LocalAccountName +
					" and type = " + i_LocalAccountType + " not found !!!");
		} else {
			Log.e(CoreConfig.TAG_APP, TAG + "getContactAccount: account list is still empty !!!");
		}
		// When nothing matches, a new ContactAccount is built from the given values, so this
		// method never returns null.
		return new ContactAccount(_context, i_LocalAccountName, i_LocalAccountType);
	}

	/** Throws the given throwable without the compiler requiring it to be declared. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the checked exception is rethrown as is; the
		// declared RuntimeException return value is never produced and only lets callers write
		// "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
