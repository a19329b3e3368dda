/*
 * Reads the device accounts from AccountManager and turns them into ContactAccount entries, either
 * every account (optionally kept only if its type is in a filter) or only accounts whose type has
 * a calendar sync adapter; it also scans stored preferences for an account marked as default. Both
 * list methods check GET_ACCOUNTS first and return an empty list when it is not granted. They log
 * and swallow any Throwable, then log each collected account before returning the list.
 */
package com.vallevel.tools.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountToolsEx {

	/*----------------------------------------------
	 *
	 * Attributes
	 *
	 * -------------------------------------------*/
	private static final String TAG = "AccountToolsEx - ";
	private static final boolean LOCAL_DEBUG = false;


	/**
	 * A null or empty filter keeps every account; each entry is built with readOnly set to false.
	 */
	public static List<ContactAccount> getContactAccountsFromSystem(final Context a_Context, List<String> filterValues) {
		List<ContactAccount> contactAccounts = new ArrayList<>();
		AccountManager manager;

		try {
			if (ActivityCompat.checkSelfPermission(a_Context, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				Log.e(CoreConfig.TAG_APP, TAG + "getContactAccountsFromSystem: GET_ACCOUNTS not PERMISSION_GRANTED ");
				return contactAccounts;
			}

			//get all accounts from accountManager
			manager = AccountManager.get(a_Context);
			Account[] allAccounts = manager.getAccounts();

			for (Account aAccount : allAccounts) {
				if (filterValues != null && filterValues.size() > 0) {
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "account Type = " + aAccount.type);
					// The account type is lowercased with the default locale before the lookup, so
					// only lowercase filter values can match.
					if (filterValues.contains(aAccount.type.toLowerCase(Locale.getDefault()))) {
						contactAccounts.add(new ContactAccount(a_Context, aAccount.name, aAccount.type, false));
					} else {
						Log.d(CoreConfig.TAG_APP, TAG + "getContactAccountsFromSystem: type not found " + aAccount.type);
					}
				} else {
					contactAccounts.add(new ContactAccount(a_Context, aAccount.name, aAccount.type, false));
				}
			}

		} catch (Throwable tr) {
			// Any failure, a SecurityException included, is logged at info level and the accounts
			// added before it are still returned.
			Log.i(CoreConfig.TAG_APP, TAG + "getContactAccountsFromSystem: Exception ", tr);
		}


		for (ContactAccount contactAccount : contactAccounts) {
			Log.d(CoreConfig.TAG_APP, TAG + "getContactAccountsFromSystem: system account = " + contactAccount.toString());
		}

		return contactAccounts;
	}

	/**
	 * Return all the calendar account from system
	 *
	 * @param a_Context a valid context
	 * @return list of accounts, can be empty
	 */
	@SuppressLint("MissingPermission")
	public static List<ContactAccount> getCalendarAccountsFromSystem(final Context a_Context) {
		// The same list is returned on every path, so callers get an empty list rather than null
		// when permission is missing or an error occurs.
		final List<ContactAccount> contactAccounts = new ArrayList<>();
		final AccountManager manager;

		try {
			if (ActivityCompat.checkSelfPermission(a_Context, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				Log.e(CoreConfig.TAG_APP, TAG + "getCalendarAccountsFromSystem: GET_ACCOUNTS not PERMISSION_GRANTED ");
				return contactAccounts;
			}
			//get all accounts from accountManager
			manager = AccountManager.get(a_Context);
			final Account[] allAccounts = manager.getAccounts();

			//Current adapter which is supported calendar
			final SyncAdapterType[] adapterTypes = ContentResolver.getSyncAdapterTypes();
			final ArrayList<SyncAdapterType> currentAdapterTypes = new ArrayList<SyncAdapterType>();

			// Only sync adapters whose authority equals CalendarTools.AUTHORITY, ignoring case,
			// are kept for the account check below.
			for (final SyncAdapterType adapterType : adapterTypes) {
				if (CalendarTools.AUTHORITY.equalsIgnoreCase(adapterType.authority)) {
					currentAdapterTypes.add(adapterType);
				}
			}

			//Now check that account are also supported as a provider.
			for (final Account aAccount : allAccounts) {
				// The first calendar adapter with the same account type decides; an account with
				// no such adapter is left out, and the break keeps an account from being added
				// twice when several adapters share its type.
				for (final SyncAdapterType syncAt : currentAdapterTypes) {
					boolean readOnly = false;
					if (syncAt.accountType.equals(aAccount.type)) {
						// The account is read-only when its adapter cannot upload changes.
						readOnly = !syncAt.supportsUploading();
						contactAccounts.add(new ContactAccount(a_Context, aAccount.name, aAccount.type, readOnly));
						break;
					}
				}
			}
		} catch (Throwable tr) {
			Log.i(CoreConfig.TAG_APP, TAG + "getCalendarAccountsFromSystem: Exception ", tr);
		}

		for (ContactAccount contactAccount : contactAccounts) {
			Log.d(CoreConfig.TAG_APP, TAG + "getCalendarAccountsFromSystem: system account = " + contactAccount.toString());
		}

		return contactAccounts;
	}

	/**
	 * Find if there is a default Account is the user entry
	 *
	 * @param a_Context     can not be null
	 * @param a_UserName    can not be null
	 * @param a_AccountType can not be null
	 * @return true if a default entry is in preferences
	 */
	public static boolean hasDefaultAccountInPrefs(final Context a_Context, final String a_UserName, final ContactAccount.AccountInPrefs a_AccountType) {
		final SharedPreferencesManager sharedPrefMgr = new SharedPreferencesManager(a_Context, a_UserName);
		boolean have_default = false;
		String accountNameKey;
		String name = null;
		String type = null;
		int loop = 0;
		// Entries are scanned by index from 0 with keys such as "<kind>_0_name", "<kind>_0_type"
		// and "<kind>_0_isDefault", where <kind> is the string form of a_AccountType. The scan
		// stops at the first entry flagged default or at the first entry missing its name or type.
		// For example, if entry 0 has a name and type but isDefault is false and entry 1 has no
		// name, the loop runs twice and returns false.
		do {
			accountNameKey = a_AccountType + "_" + loop + "_name";
			name = sharedPrefMgr.getString(accountNameKey, null);
			if (!TextUtils.isEmpty(name)) {
				final String accountTypeKey = a_AccountType + "_" + loop + "_type";
				type = sharedPrefMgr.getString(accountTypeKey, null);
				if (!TextUtils.isEmpty(type)) {
					final String accountIsDefaultKey = a_AccountType + "_" + loop + "_isDefault";
					have_default = sharedPrefMgr.getBoolean(accountIsDefaultKey, false);
					if (have_default) {
						if (LOCAL_DEBUG)
							Log.d(CoreConfig.TAG_APP, TAG + "hasDefaultAccountInPrefs: have default entry returns " + have_default + " found default account in prefs " + name + "/" + type);
					} else {
						if (LOCAL_DEBUG)
							Log.d(CoreConfig.TAG_APP, TAG + "hasDefaultAccountInPrefs: default entry returns " + have_default);
					}
				} else {
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + "hasDefaultAccountInPrefs: account type is empty " + loop);
				}
			}
			loop++;
		} while ((have_default == false) && (!TextUtils.isEmpty(name)) && (!TextUtils.isEmpty(type)));


		// True only when some entry with a non-empty name and type has its isDefault key set to
		// true.
		return have_default;
	}
}
