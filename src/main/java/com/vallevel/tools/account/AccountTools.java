/*
 * Builds the list of contact accounts a sync works on and keeps it in a preferences file.
 * getContactsAccounts asks AccountToolsEx for the system accounts, passing it the account types
 * collected from an XML account list. It then puts a stored local account on top, can add an empty
 * placeholder, and sorts. Last, addAccountFromXml moves the accounts that match the XML rules for
 * this device's manufacturer and model to the front. getSyncContactsAccounts reconciles that
 * result with an indexed list stored per AccountInPrefs kind, removing and compacting stale
 * entries and appending new ones, and returns the accounts not marked excluded. Single accounts
 * per kind are kept under fixed processed, name and type keys by the load and save pair.
 */
package com.vallevel.tools.account;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.account.ContactAccount.AccountInPrefs;
import com.vallevel.tools.account.ContactAccountParserConfig.AccountMode;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;
import com.minonia.syncdrive.android.nab.vox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * All members are static. The methods that touch storage take the preferences file name as an
 * argument, so the same code serves more than one file, such as the two names declared below.
 */
public class AccountTools {

    private static final String TAG = "AccountTools - ";
    /**
     * LOCAL_DEBUG is the constant true, so every block guarded by it logs. CoreConfig.DEBUG and
     * CoreConfig.CALLS_SQL_DEBUG guard the other verbose logs.
     */
    private static final boolean LOCAL_DEBUG = true;

    // Default file name to hold static members
    public final static String SYNC_PREFS_FILE_NAME = "accountstoolsprefsfile";
    public final static String MCT_PREFS_FILE_NAME = "accountstoolsmctprefsfile";

    // Pref keys
    protected final static String PREFS_SUFIX_NAME = "_name";
    /**
     * Indexed list entries are stored under keys built from the AccountInPrefs kind, "_", the
     * entry index and one of these suffixes. A list ends at the first index that has no type
     * stored.
     */
    protected final static String PREFS_SUFIX_TYPE = "_type";
    protected final static String PREFS_SUFIX_SELECTED = "_selected";
    protected final static String PREFS_SUFIX_ISDEFAULT = "_isDefault";
    protected final static String PREFS_SUFIX_FORCE_TO_TARGET = "_forceToTarget";
    protected final static String PREFS_SUFIX_READONLY = "_readOnly";
    protected final static String PREFS_SUFIX_SLAVE = "_slave";
    /**
     * Each single-account kind has its own processed, name and type keys. The processed flag is
     * false when a null account was saved, which tells it apart from a saved real account.
     */
    protected final static String PREFS_NATIVE_ACCOUNT_PROCESSED = "nativeaccountprocessed";
    protected final static String PREFS_NATIVE_ACCOUNT_NAME = "nativeaccountname";
    protected final static String PREFS_NATIVE_ACCOUNT_TYPE = "nativeaccounttype";
    protected final static String PREFS_SINGLE_ACCOUNT_PROCESSED = "singleaccountprocessed";
    protected final static String PREFS_SINGLE_ACCOUNT_NAME = "singleaccountname";
    protected final static String PREFS_SINGLE_ACCOUNT_TYPE = "singleaccounttype";
    /**
     * These keys, with the "def" prefix, belong to the LOCAL_ACCOUNT kind.
     */
    protected final static String PREFS_LOCAL_ACCOUNT_PROCESSED = "defaccountprocessed";
    protected final static String PREFS_LOCAL_ACCOUNT_NAME = "defaccountname";
    protected final static String PREFS_LOCAL_ACCOUNT_TYPE = "defaccounttype";

    /**
     * Passes no XML list. The system lookup therefore gets a null type list and no XML merge runs,
     * and the empty placeholder is included in the returned array.
     */
    public static ContactAccount[] getOrderedAccounts(Context ctx, String prefsfile) {
        List<ContactAccount> cAccounts = getContactsAccounts(ctx,
                prefsfile,
                true,
                null,
                AccountMode.RW_ACCOUNT);
        ContactAccount[] accounts = new ContactAccount[cAccounts.size()];
        cAccounts.toArray(accounts);
        return accounts;
    }

    /**
     * Returns the list of available accounts, merged with the accounts from
     * the contact XML.
     * 
     * @param fillEmptyAccount
     *            : Should we add pseudo empty account at the first element of
     *            the list.
     */
    public static List<ContactAccount> getContactsAccounts(Context ctx, String prefsfile,
            boolean fillEmptyAccount, List<ContactAccount> contactAccountsFromXML, AccountMode mode) {
        // Fixes removeExcluded to true, so an XML entry flagged excluded deletes the available
        // account with the same name and type.
        return getContactsAccounts(ctx, prefsfile, fillEmptyAccount, true, contactAccountsFromXML,
                mode);
    }

    /**
     * Returns the list of available accounts, merged with the accounts from
     * the contact XML.
     * 
     * @param fillEmptyAccount
     *            : Should we add pseudo empty account at the first element of
     *            the list.
     */
    public static List<ContactAccount> getContactsAccounts(Context ctx, String prefsfile,
            boolean fillEmptyAccount, boolean removeExcluded,
            List<ContactAccount> contactAccountsFromXML, AccountMode mode) {
        List<ContactAccount> contactAccountFinal;
        // The type list is lowercased, de-duplicated and filtered by isAccountValid. It is null
        // when the XML list is null or empty.
        List<String> accountTypeList = getAccountTypeListFromXml(ctx, contactAccountsFromXML);
        contactAccountFinal = AccountToolsEx.getContactAccountsFromSystem(ctx, accountTypeList);
        // addLocalAccount runs before the placeholder is inserted and before sorting. The local
        // account therefore stays at the top only if sAccountComparator keeps it there.
        addLocalAccount(ctx, prefsfile, contactAccountFinal);
        // The placeholder has fixed name and type strings and is inserted ahead of the local
        // account. Its final position is decided by the sort that follows.
        if (fillEmptyAccount) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "getContactAccounts: add empty account.");
            }
            // Add empty account
            contactAccountFinal.add(0, new ContactAccount(ctx,
                    "emptyaccountname", "emptyaccounttype", false));
        }
        // The sorted order holds only for the accounts the XML merge leaves unmatched, because the
        // merge moves every matched account to the front.
        Collections.sort(contactAccountFinal, ContactAccount.sAccountComparator);
        // A null or empty XML list skips the merge, so the sorted system list, together with the
        // local account and the placeholder, is returned as it is.
        if (contactAccountsFromXML != null && contactAccountsFromXML.size() > 0) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "getContactAccounts: add accounts from XML.");
            }
            addAccountFromXml(ctx, contactAccountFinal, contactAccountsFromXML, removeExcluded, mode, prefsfile);
        }
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "getContactAccounts: result = "
                    + Arrays.toString(contactAccountFinal.toArray()));
        }

        return contactAccountFinal;
    }

    private static void addLocalAccount(Context ctx, String prefsfile,
            List<ContactAccount> contactAccountFinal) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "addLocalAccount");
        }
        // Null here means nothing was saved for LOCAL_ACCOUNT, or a null account was saved.
        ContactAccount defAccount = AccountTools.loadContactAccountFromPrefs(ctx,
                prefsfile,
                AccountInPrefs.LOCAL_ACCOUNT);

        // An account that ContactAccount.isEmpty reports as empty is handled like a missing one.
        if (defAccount != null && !defAccount.isEmpty()) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "addLocalAccount: add default account "
                        + defAccount);
            }
            // Remove account as SyncAdapter if found
            Iterator<ContactAccount> it = contactAccountFinal.iterator();
            // Iterator.remove lets the list change during the scan. Only the first equal entry is
            // dropped. For example, [A, L, B] with stored L becomes [L, A, B], and the inserted L
            // is the object loaded from prefs, not the removed system entry.
            while (it.hasNext()) {
                ContactAccount ca = it.next();
                if (ca.equals(defAccount)) {
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG
                                + "addLocalAccount: account already found as SyncAdapter. Move to top.");
                    }
                    it.remove();
                    break;
                }
            }
            contactAccountFinal.add(0, defAccount);
            // The default flag is set on the prefs object that now sits at index 0.
            defAccount.isDefault = true;
        } else {
            Log.i(CoreConfig.TAG_APP, TAG + "addLocalAccount: no local account.");
        }
    }

    /**
     * Returns true when any XML entry has this type and manufacturer, both compared ignoring case,
     * and has either no model or the same model ignoring case. For example, an entry {type t,
     * manufacturer m, no model} matches ("t", "M", any model). The list must not be null.
     */
    public static boolean isManufacturerModelExistForType(List<ContactAccount> acountsFromXML,
            String type,
            String manufacturer,
            String model) {

        for (ContactAccount contactAccount : acountsFromXML) {
            if (contactAccount.getType() != null
                    && contactAccount.getType().equalsIgnoreCase(type)) {
                if (contactAccount._manufacturer != null
                        && contactAccount._manufacturer.equalsIgnoreCase(manufacturer)) {
                    if (TextUtils.isEmpty(contactAccount._model)
                            || contactAccount._model.equalsIgnoreCase(model)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first account whose type matches the XML account. The
     * account is removed from the list and bResult[0] is set to true only when
     * the XML account also matches this device.
     */

    private static final ContactAccount getAndRemoveAccount(final List<ContactAccount> accounts,
            final List<ContactAccount> XmlAccounts, final ContactAccount xmlAccount,
            final String manufacturerKey, final String modelKey, boolean[] bResult) {
        // There are three outcomes. Null means no available account has the type. A non-null
        // result with bResult[0] false means the first account of that type was found but this XML
        // entry does not apply, and the account stays in place. A non-null result with true means
        // the account was removed. Only the first account of the type is examined.
        bResult[0] = false;
        ContactAccount result = null;

        if (accounts == null) {
            return null;
        }

        for (int i = 0; i < accounts.size(); i++) {
            ContactAccount acc = accounts.get(i);
            if (acc.type.equalsIgnoreCase(xmlAccount.getType())) {
                // found an account with the same type , now check if the
                // account entry that called this is not ok

                result = acc;

                // An XML entry without a manufacturer is a fallback. When another XML entry of the
                // same type names this device's manufacturer, with a matching model or none, the
                // more specific entry claims the account and this one leaves it in place. For
                // example, with {t} and {t, manufacturer m} on an m device, the first skips and
                // the second takes the account.
                if (TextUtils.isEmpty(xmlAccount._manufacturer)) {
                    if (isManufacturerModelExistForType(XmlAccounts,
                            xmlAccount.type,
                            manufacturerKey,
                            modelKey)) {
                        Log.d(CoreConfig.TAG_APP, TAG
                                + "addAccountFromXml: skip account because"
                                + " there is another account where the manufacturer is the same "
                                + xmlAccount);
                        break;
                    }
                } else if (!TextUtils.isEmpty(xmlAccount._manufacturer)) {
                    // An entry that names another manufacturer never takes the account.
                    if (!xmlAccount._manufacturer.equalsIgnoreCase(manufacturerKey)) {
                        // impossible to add type account without manufacturer
                        Log.d(CoreConfig.TAG_APP, TAG
                                + "addAccountFromXml: skip account because manufacturer is not the same "
                                + xmlAccount);
                        break;
                    }
                }

                // The model is compared with TextUtils.equals here, so case matters.
                // isAccountForThisDevice compares models ignoring case.
                if (!TextUtils.isEmpty(xmlAccount._manufacturer)
                        && xmlAccount._manufacturer.equalsIgnoreCase(manufacturerKey)) {

                    if (!TextUtils.isEmpty(xmlAccount._model)) {
                        if (!TextUtils.equals(xmlAccount._model, modelKey)) {
                            Log.d(CoreConfig.TAG_APP, TAG
                                    + "addAccountFromXml: skip account because model is not the same "
                                    + xmlAccount);
                            break;
                        } // else manufacturer and model are the same
                    }

                } // else no manufacturer, keep it

                // The loop breaks right after removal, so the indices shifted by the removal are
                // never used.
                accounts.remove(i);
                bResult[0] = true;
                break;
            }
        }

        return result;
    }

    /**
     * An entry without a manufacturer matches every device. An entry with a manufacturer needs a
     * manufacturer match ignoring case, plus either no model or a model match ignoring case. For
     * example, {manufacturer "m", model "x"} matches keys ("M", "X") but not ("m", "y").
     */
    public static boolean isAccountForThisDevice(ContactAccount xmlAccount,
            String manufacturerKey, String modelKey) {
        boolean bResult = false;
        if (!TextUtils.isEmpty(xmlAccount._manufacturer)) {
            if (xmlAccount._manufacturer.equalsIgnoreCase(manufacturerKey)) {
                if (TextUtils.isEmpty(xmlAccount._model)
                        || xmlAccount._model.equalsIgnoreCase(modelKey)) {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "isAccountForThisDevice: matches man/mod, " + xmlAccount);
                    bResult = true;
                }
            }

        } else {
            // mean matches any(null) manufacturer
            Log.d(CoreConfig.TAG_APP, TAG
                    + "isAccountForThisDevice: matches no man/mod, " + xmlAccount);
            bResult = true;
        }
        return bResult;
    }

    /**
     * Reads the account name and type pairs from the contacts Settings table and appends each pair
     * whose name and type, ignoring case, are not in the list yet. Any exception during the query
     * or the additions is logged and swallowed, so the list may be only partly extended. The
     * cursor is closed in finally in every case.
     */
    private static void addSettingsAccount(final Context ctx, final List<ContactAccount> contactAccounts) {
        Cursor cursor = null;

        if (CoreConfig.CALLS_SQL_DEBUG) {
            SqlTools.logCall(TAG, "exist query uri=" + Settings.CONTENT_URI, StackTools.caller());
        }

        try {
            cursor = ctx.getContentResolver().query(
                    Settings.CONTENT_URI,
                    new String[] {
                            Settings.ACCOUNT_NAME,
                            Settings.ACCOUNT_TYPE
                    },
                    null,
                    null,
                    null);

            if (cursor != null) {
                Log.d(CoreConfig.TAG_APP, TAG
                        + "addSettingsAccount: Contacts settings --> entries = #"
                        + cursor.getCount());
                // The do-while reads the current row before calling moveToNext, so the cursor must
                // first sit on the first row.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(0);
                        String type = cursor.getString(1);

                        ContactAccount contactAccount = new ContactAccount(ctx, name, type);

                        if (addAccountWithNameAndType(contactAccounts, contactAccount)) {
                            Log.d(CoreConfig.TAG_APP, TAG
                                    + "addSettingsAccount: add new account, " + contactAccount);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.i(CoreConfig.TAG_APP, TAG
                    + "checkAccountIsValid: Exception while querying Contacts settings", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Add accounts from XML to accountAvailable
     */
    public static void addAccountFromXml(Context ctx,
            List<ContactAccount> accountAvailable,
            List<ContactAccount> xmlAccounts, final boolean removeExcluded, AccountMode mode,
            String prefsfile) {

        // list of all matching accounts
        final List<ContactAccount> goodAccounts = new ArrayList<ContactAccount>();

        // Returns before any device lookup, leaving accountAvailable unchanged.
        if (accountAvailable == null || xmlAccounts == null) {
            return;
        }

        // get the device model/manufacturer key ready for the check
        String manufacturerKey = DeviceTools.filter(DeviceTools.getManufacturerKey(ctx));
        // Both keys go through DeviceTools.filter. The XML values are compared to them ignoring
        // case, except for the model check inside getAndRemoveAccount.
        String modelKey = DeviceTools.filter(DeviceTools.getDeviceModel());

        // The default-account check always reads the MULTI_ACCOUNT list, whatever mode is passed.
        // Slave XML entries are forced in only when it returns true.
        boolean hasDefaultAccountInPrefs = AccountToolsEx.hasDefaultAccountInPrefs(ctx, prefsfile, AccountInPrefs.MULTI_ACCOUNT);

        Log.d(CoreConfig.TAG_APP, TAG + "addAccountFromXml: search for manufacturer=" + manufacturerKey
                + ", model=" + modelKey);

        // Settings accounts join the available list only when there are XML entries, so the XML
        // rules below can match them too.
        if (xmlAccounts.size() > 0) {

            // add Account defined for settings with no account configured
            addSettingsAccount(ctx, accountAvailable);

            /*
             * check if any manufacturer check is needed. If not, add it to
             * account list, else check if there are 2 entries of the same
             * account type: with and without manufacturer. If there are 2
             * entries with same type, use the one that matches . If there is a
             * match , duplicate the found one , as to keep both names that match
             * 2 entries
             */

            for (ContactAccount accountFromXml : xmlAccounts) {

                if (accountFromXml == null) {
                    continue;
                }

                // With removeExcluded false, an excluded entry goes through the same rules as any
                // other entry.
                if (removeExcluded && accountFromXml.excluded) {
                    // it is specifically excluded for this platform
                    removeAccountWithNameAndType(accountAvailable, accountFromXml);
                    // not added because excluded
                } else if (!TextUtils.isEmpty(accountFromXml.name)) {
                    // user defined account
                    if (isAccountForThisDevice(accountFromXml,
                            manufacturerKey, modelKey)) {

                        // Forced entries, and slave entries when a default exists, are moved in
                        // even when no available account matches. The XML entry's own data is what
                        // goes into goodAccounts.
                        if (accountFromXml.isForceToTarget()
                                || (accountFromXml.isSlave() && hasDefaultAccountInPrefs)) {
                            removeAccountWithNameAndType(accountAvailable, accountFromXml);
                            addAccountWithNameAndType(goodAccounts, accountFromXml);
                        } else {
                            // Check is account exists in the list
                            boolean found = false;
                            // Otherwise a named entry is taken only when an equal account is
                            // already available, so it cannot bring in an account the system and
                            // Settings do not report.
                            for (ContactAccount ca : accountAvailable) {
                                if (accountFromXml.equals(ca)) {
                                    found = true;
                                    Log.d(CoreConfig.TAG_APP, TAG
                                            + "checkAccountIsValid: account " + ca
                                            + " already exists.");
                                    break;
                                }
                            }
                            // only an account already in the list is moved to the good accounts
                            if (found) {
                                removeAccountWithNameAndType(accountAvailable, accountFromXml);
                                addAccountWithNameAndType(goodAccounts, accountFromXml);
                            }
                        }

                    }
                } else if (TextUtils.isEmpty(accountFromXml.name)) {
                    // no name: take every available account of this type
                    // that matches this device

                    boolean[] bResult = new boolean[1];
                    // A nameless entry expands to every available account of its type that it
                    // claims. For example, XML {type t} with no manufacturer, available [t:a, t:b,
                    // u:c] and no other t entry for this device: good gets t:a and t:b, the third
                    // call returns null, and available is left with [u:c].
                    ContactAccount contactAccount = getAndRemoveAccount(accountAvailable,
                            xmlAccounts, accountFromXml, manufacturerKey, modelKey, bResult);

                    if (contactAccount != null) {
                        // Each pass removes one available account, so the loop ends when no
                        // account of the type is left (null) or the next one is skipped (non-null
                        // with false). Each added entry is the XML entry carrying the system
                        // account's name.
                        while (contactAccount != null && bResult[0]) {
                            ContactAccount nonNameAccount = new ContactAccount(accountFromXml);
                            nonNameAccount.name = contactAccount.name;

                            Log.d(CoreConfig.TAG_APP, TAG
                                    + "addAccountFromXml: add account (type matches) "
                                    + nonNameAccount);
                            addAccountWithNameAndType(goodAccounts, nonNameAccount);

                            contactAccount = getAndRemoveAccount(accountAvailable, xmlAccounts,
                                    accountFromXml, manufacturerKey, modelKey, bResult);
                        }
                        // A non-null result here means the first remaining account of this type
                        // was skipped and stays among the available accounts.
                        if (contactAccount != null) {
                            Log.d(CoreConfig.TAG_APP, TAG
                                    + "addAccountFromXml: skip account " + contactAccount);
                        }
                    } else if (isAccountForThisDevice(accountFromXml,
                            manufacturerKey, modelKey)) {

                        // Reached only when no available account has this type. A forced or slave
                        // entry is then added on its own, still without a name.
                        if (accountFromXml.isForceToTarget()
                                || (accountFromXml.isSlave() && hasDefaultAccountInPrefs)) {
                            removeAccountWithNameAndType(accountAvailable, accountFromXml);
                            addAccountWithNameAndType(goodAccounts, accountFromXml);
                        }

                    }

                }

            }

        } else {
            // list empty..nothing to search
            Log.i(CoreConfig.TAG_APP, TAG + "addAccountFromXml: no accounts found in XML.");
        }

        Log.d(CoreConfig.TAG_APP, TAG
                + "addAccountFromXml: # matches from XML = " + goodAccounts.size());

        // MULTI_ACCOUNT drops every account that was not matched, and non-default matches become
        // read-only. If nothing matched, the list ends up empty.
        if (mode == AccountMode.MULTI_ACCOUNT) {
            accountAvailable.clear();
            setMultiAccountReadOnly(goodAccounts);
        }

        // Good accounts go in front in the order they were collected. For example, available [x,
        // y] and good [g1, g2] give [g1, g2, x, y].
        if (goodAccounts.size() > 0) {
            // add all account that are not in goodaccount list
            List<ContactAccount> nonGoodAccounts = new ArrayList<ContactAccount>();
            // Null entries and entries equal to a good account are left out of the rebuilt tail.
            for (ContactAccount c : accountAvailable) {
                if (c != null) {
                    if (!isAccountExist(goodAccounts, c)) {
                        nonGoodAccounts.add(c);
                    }
                }
            }

            if (!nonGoodAccounts.isEmpty()) {
                accountAvailable.clear();
                accountAvailable.addAll(0, nonGoodAccounts);
            }

            // put Good accounts list first
            accountAvailable.addAll(0, goodAccounts);
        }
    }

    /**
     * Membership is decided by ContactAccount.equals, unlike the two helpers below, which compare
     * name and type ignoring case. A null account gives false.
     */
    private static boolean isAccountExist(List<ContactAccount> listOfAccounts,
            ContactAccount accountToFind) {
        boolean comparator;
        if (null != accountToFind) {
            for (ContactAccount account : listOfAccounts) {
                comparator = accountToFind.equals(account);
                if (comparator) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false and changes nothing when an entry with the same name and type, ignoring case,
     * exists. Otherwise it appends a new ContactAccount built from the argument, so the list holds
     * a separate object. Every listed entry needs a non-null name and type, or the comparison
     * throws.
     */
    private static boolean addAccountWithNameAndType(List<ContactAccount> accountAvailable,
            ContactAccount account) {
        for (ContactAccount ac : accountAvailable) {
            if (ac.name.equalsIgnoreCase(account.name)) {
                if (ac.type.equalsIgnoreCase(account.type)) {
                    // exist
                    return false;
                }
            }
        }

        Log.d(CoreConfig.TAG_APP, TAG + "addAccountWithNameAndType - adding " + account);
        account = new ContactAccount(account);
        accountAvailable.add(account);
        return true;
    }

    /**
     * Only the first match is removed. The break also ends the for-each, because continuing an
     * ArrayList for-each after remove throws ConcurrentModificationException.
     */
    private static void removeAccountWithNameAndType(List<ContactAccount> accountAvailable,
            ContactAccount account) {
        for (ContactAccount ac : accountAvailable) {
            if (ac.name.equalsIgnoreCase(account.name)) {
                if (ac.type.equalsIgnoreCase(account.type)) {
                    // exist
                    Log.d(CoreConfig.TAG_APP, TAG + "removeAccountWithNameAndType - remove "
                            + account);
                    accountAvailable.remove(ac);
                    break;
                }
            }
        }
    }

    /**
     * Returns a locally unique ID for an account, based on its hash code.
     */

    public static int getAccountLocalId(ContactAccount account) {
        // The ID is ContactAccount.hashCode, and getClientIdAccount matches on this same value, so
        // both depend on how that hashCode is computed.
        return account.hashCode();
    }

    public static ContactAccount getClientIdAccount(List<ContactAccount> clientAccounts,
            Long clientId) {

        ContactAccount findAccount = null;

        if (clientAccounts != null && clientAccounts.size() > 0) {
            for (ContactAccount contactAccount : clientAccounts) {

                // The int ID widens to long and clientId is unboxed for ==, so a null clientId
                // throws NullPointerException once the list is non-empty. The first match wins,
                // and no match returns null.
                long id = getAccountLocalId(contactAccount);
                Log.d(CoreConfig.TAG_APP, TAG + "getClientIdAccount: name=" + contactAccount.name
                        + ", type=" + contactAccount.type + ", clientId=" + id
                        + " to be compared with " + clientId);

                if (id == clientId) {
                    return contactAccount;
                }
            }
        } else {
            Log.d(CoreConfig.TAG_APP, TAG + "getClientIdAccount - empty list ");
        }
        Log.d(CoreConfig.TAG_APP, TAG + "getClientIdAccount - client Id not found, " + clientId);
        return findAccount;
    }

    /**
     * Removes, in place, the entries whose type is null or empty, and calls setFullDataDescriptor
     * on the rest. The index advances only when an entry is kept. For example, [x, "", y] keeps x
     * at 0, removes the empty one, then y shifts to 1 and is checked next.
     */
    public static void retrieveAccountsDataDescriptor(List<ContactAccount> accountList) {

        int i = 0;

        while (i < accountList.size()) {

            if (TextUtils.isEmpty(accountList.get(i).type)) {
                accountList.remove(i);
            } else {
                accountList.get(i).setFullDataDescriptor();
                i++;
            }

        }
    }

    /**
     * Loads previously stored contact account
     * 
     * @param paf
     *            type of account
     * @return the loaded account or null if none has been stored previously
     */
    public static ContactAccount loadContactAccountFromPrefs(Context ctx, String prefsfile,
            AccountInPrefs paf) {
        // Only the NATIVE, LOCAL and SINGLE kinds have keys here. Any other kind, such as
        // MULTI_ACCOUNT, logs an error and returns null.
        Log.d(CoreConfig.TAG_APP, TAG + "loadContactAccountFromPrefs, for kind " + paf);
        SharedPreferencesManager prefs = new SharedPreferencesManager(ctx, prefsfile);
        ContactAccount ca = null;
        String keyPrefsProcessed;
        String keyPrefsAccountName;
        String keyPrefsAccountType;

        // set keys according to which pref info is required
        switch (paf) {
            case NATIVE_ACCOUNT:
                keyPrefsProcessed = PREFS_NATIVE_ACCOUNT_PROCESSED;
                keyPrefsAccountName = PREFS_NATIVE_ACCOUNT_NAME;
                keyPrefsAccountType = PREFS_NATIVE_ACCOUNT_TYPE;
                break;

            case LOCAL_ACCOUNT:
                keyPrefsProcessed = PREFS_LOCAL_ACCOUNT_PROCESSED;
                keyPrefsAccountName = PREFS_LOCAL_ACCOUNT_NAME;
                keyPrefsAccountType = PREFS_LOCAL_ACCOUNT_TYPE;
                break;

            case SINGLE_ACCOUNT:
                keyPrefsProcessed = PREFS_SINGLE_ACCOUNT_PROCESSED;
                keyPrefsAccountName = PREFS_SINGLE_ACCOUNT_NAME;
                keyPrefsAccountType = PREFS_SINGLE_ACCOUNT_TYPE;
                break;

            default:
                Log.e(CoreConfig.TAG_APP, TAG + "loadContactAccountFromPrefs: unknown kind " + paf);
                return ca;
        }

        // data processed from file account?
        if (prefs.getBoolean(keyPrefsProcessed, false)) {
            // An account is built only when the processed flag is true. Its name and type read as
            // null when missing.
            ca = new ContactAccount(ctx, prefs.getString(keyPrefsAccountName, null), prefs.getString(
                    keyPrefsAccountType, null), false);
        }

        Log.d(CoreConfig.TAG_APP, TAG
                + "loadFromPrefs, for kind " + paf + " = "
                + ((ca == null) ? "null" : ca.toStringEx()));

        return ca;
    }

    /**
     * Saves a contact account
     * 
     * @param contactAccount
     *            The account to persist
     * @param paf
     *            the corresponding kind
     */
    public static void saveContactAccountToPrefs(Context ctx, String prefsfile,
            ContactAccount contactAccount, AccountInPrefs paf) {
        Log.d(CoreConfig.TAG_APP,
                TAG + "saveContactAccountToPrefs, for kind " + paf
                        + " = " + ((contactAccount == null) ? "null" : contactAccount.toString()));
        SharedPreferencesManager prefs = new SharedPreferencesManager(ctx, prefsfile);
        // The processed flag is false exactly when null is passed, and name and type are then
        // written as null, so the next load returns null.
        boolean accountProcessed = (contactAccount != null); // contactAccount
                                                             // could be null if
                                                             // no account
                                                             // detected/specified
        String contactAccountName = (contactAccount != null) ? contactAccount.name : null;
        String contactAccountType = (contactAccount != null) ? contactAccount.type : null;
        String keyPrefsProcessed;
        String keyPrefsAccountName;
        String keyPrefsAccountType;

        // set keys according to which pref info is about
        switch (paf) {
            case NATIVE_ACCOUNT:
                keyPrefsProcessed = PREFS_NATIVE_ACCOUNT_PROCESSED;
                keyPrefsAccountName = PREFS_NATIVE_ACCOUNT_NAME;
                keyPrefsAccountType = PREFS_NATIVE_ACCOUNT_TYPE;
                break;

            case LOCAL_ACCOUNT:
                keyPrefsProcessed = PREFS_LOCAL_ACCOUNT_PROCESSED;
                keyPrefsAccountName = PREFS_LOCAL_ACCOUNT_NAME;
                keyPrefsAccountType = PREFS_LOCAL_ACCOUNT_TYPE;
                break;

            case SINGLE_ACCOUNT:
                keyPrefsProcessed = PREFS_SINGLE_ACCOUNT_PROCESSED;
                keyPrefsAccountName = PREFS_SINGLE_ACCOUNT_NAME;
                keyPrefsAccountType = PREFS_SINGLE_ACCOUNT_TYPE;
                break;

            default:
                // An unknown kind writes nothing.
                Log.e(CoreConfig.TAG_APP, TAG + "saveContactAccountToPrefs: unknown kind " + paf);
                return;
        }

        // data processed from file account?
        prefs.putBoolean(keyPrefsProcessed, accountProcessed);
        prefs.putString(keyPrefsAccountName, contactAccountName);
        prefs.putString(keyPrefsAccountType, contactAccountType);
        prefs.commit();
    }

    /**
     * To load accountList from prefs
     * 
     * @param paf
     * @return the list of ContactAccount objects
     */
    private static List<ContactAccount> loadListContactAccountFromPrefs(final Context ctx,
            final String prefsfile, final AccountInPrefs paf) {
        // Reads indices 0, 1, 2 and so on, stopping at the first index whose type is missing or
        // empty. Entries after a gap are never read, and each account's position in the returned
        // list equals its stored index, which getSyncContactsAccounts relies on.
        Log.d(CoreConfig.TAG_APP, TAG +
                "loadListContactAccountFromPrefs, for kind " + paf);
        final SharedPreferencesManager prefs = new SharedPreferencesManager(ctx, prefsfile);
        final List<ContactAccount> contactAccountList = new ArrayList<ContactAccount>();
        int index = 0;
        String type = null;
        do {
            type = prefs.getString(paf + "_" + index + PREFS_SUFIX_TYPE, null);
            if (!TextUtils.isEmpty(type)) {
                String name = prefs.getString(paf + "_" + index + PREFS_SUFIX_NAME,
                        null);
                ContactAccount account = new ContactAccount(ctx, name, type, false);
                account.isDefault = prefs.getBoolean(paf + "_" + index + PREFS_SUFIX_ISDEFAULT,
                        false);
                // A missing force-to-target value reads as -1, the same value the save and move
                // code use for "unset".
                account.forcetotarget = prefs.getInt(paf + "_" + index
                        + PREFS_SUFIX_FORCE_TO_TARGET, -1);
                account.readOnly = prefs.getBoolean(paf + "_" + index + PREFS_SUFIX_READONLY, false);
                account.mSlave = prefs.getBoolean(paf + "_" + index + PREFS_SUFIX_SLAVE, false);
                // An account is excluded when it is not selected, including when no selected flag
                // is stored. A slave entry is never excluded, whatever its selection.
                account.excluded = !prefs.getBoolean(paf + "_" + index + PREFS_SUFIX_SELECTED,
                        false);
                if (account.mSlave) {
                    account.excluded = false;
                }

                contactAccountList.add(account);
                Log.d(CoreConfig.TAG_APP, TAG
                        + "loadListContactAccountFromPrefs, for kind " + paf + " = "
                        + prefsfile + ", " + account.toStringEx());
            }
            index++;
        } while (!TextUtils.isEmpty(type));

        return contactAccountList;
    }

    /**
     * To save accountList to prefs
     * 
     * @param contactAccounts
     *            List of account to save
     * @param paf
     *            type of account
     * @param allSelected
     *            true to select only the default account, false to select all
     */
    protected static void saveListContactAccountToPrefsEx(Context ctx, String prefsfile,
            List<ContactAccount> contactAccounts, AccountInPrefs paf,
            boolean allSelected) {
        // Works in two passes. The first resets the flags of every stored entry and counts them.
        // The second writes each listed account either over its existing slot or at the end. For
        // example, stored [A, B] with list [B, C] rewrites B at 1, appends C at 2, and leaves A at
        // 0 unselected.
        SharedPreferencesManager prefs = new SharedPreferencesManager(ctx, prefsfile);
        int count = 0;

        String type;
        if (contactAccounts != null) {
            // Names and types stay in place during the reset. The variable i stops at the first
            // empty index, which equals the number of stored entries.
            int i = -1;
            do {
                i++;
                type = prefs.getString(paf + "_" + i + PREFS_SUFIX_TYPE, null);
                if (!TextUtils.isEmpty(type)) {
                    prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_SELECTED, false);
                    prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_ISDEFAULT, false);
                    prefs.putInt(paf + "_" + i + PREFS_SUFIX_FORCE_TO_TARGET, -1);
                    prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_READONLY, false);
                    prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_SLAVE, false);
                }

            } while (!TextUtils.isEmpty(type));
            count = i;
            prefs.commit();
            for (ContactAccount contactAccount : contactAccounts) {
                if (contactAccount != null) {
                    // Existing entries are matched by exact, case-sensitive name and type. count
                    // grows with each append, so a later duplicate in the same list reuses the new
                    // slot.
                    int index = findIndex(paf, count, contactAccount.name, contactAccount.type, prefs);
                    if (index == -1) {
                        index = count;
                        count++;
                    }
                    prefs.putString(paf + "_" + index + PREFS_SUFIX_NAME, contactAccount.name);
                    prefs.putString(paf + "_" + index + PREFS_SUFIX_TYPE, contactAccount.type);
                    prefs.putBoolean(paf + "_" + index + PREFS_SUFIX_ISDEFAULT,
                            contactAccount.isDefault);
                    prefs.putInt(paf + "_" + index + PREFS_SUFIX_FORCE_TO_TARGET,
                            contactAccount.forcetotarget);
                    prefs.putBoolean(paf + "_" + index + PREFS_SUFIX_READONLY,
                            contactAccount.readOnly);
                    prefs.putBoolean(paf + "_" + index + PREFS_SUFIX_SLAVE, contactAccount.isSlave());

                    // When allSelected is true, only default accounts are selected, and
                    // non-default, non-slave accounts get excluded set to true on the caller's own
                    // objects. When it is false, every listed account is selected. Stored entries
                    // missing from the list keep the false selection set by the first pass.
                    if (allSelected) {
                        if (contactAccount.isDefault) {
                            prefs.putBoolean(paf + "_" + index
                                    + PREFS_SUFIX_SELECTED, true);
                        } else {
                            prefs.putBoolean(paf + "_" + index
                                    + PREFS_SUFIX_SELECTED, false);
                            // exclude non default accounts, except slave ones
                            if (!contactAccount.isSlave()) {
                                contactAccount.excluded = true;
                            }
                        }
                    } else {
                        prefs.putBoolean(paf + "_" + index + PREFS_SUFIX_SELECTED, true);
                    } // else select all

                    Log.d(CoreConfig.TAG_APP, TAG
                            + "saveListContactAccountToPrefsEx, kind = " + paf
                            + " save contactAccount.name " + contactAccount.name
                            + " contactAccount.type " + contactAccount.type + " in index "
                            + index + ", slave = " + contactAccount.isSlave()
                            + ", excluded = " + contactAccount.excluded);
                }
            }
            prefs.commit();
        } else {
            // A null list clears the whole file, including other kinds' lists and the
            // single-account keys.
            prefs.clear();
            prefs.commit();
        }
    }

    /**
     * To save accountList to pref file
     * 
     * @param contactAccounts
     *            List of account to save
     * @param paf
     *            type of account
     */
    public static void saveListContactAccountToPrefs(Context ctx, String prefsfile,
            List<ContactAccount> contactAccounts, AccountInPrefs paf) {
        Log.d(CoreConfig.TAG_APP, TAG + "saveListContactAccountToPrefs, for kind " + paf + " = ");

        // allSelected is false, so every listed account is stored as selected.
        saveListContactAccountToPrefsEx(ctx, prefsfile, contactAccounts, paf, false);
    }

    /**
     * Find the index of the entry for the account name and account type
     * 
     * @param count
     *            number of entries to search
     * @param prefManager
     * @return -1 if not exist or the index of the account in pref
     */
    private static int findIndex(AccountInPrefs paf, int count, String nameAcc, String typeAcc,
            SharedPreferencesManager prefManager) {
        // The do-while checks index 0 even when count is 0. Missing values read as "", so a null
        // name or type never matches them, because TextUtils.equals(null, "") is false.
        if (prefManager != null) {
            int i = 0;
            do {
                String name = prefManager.getString(paf + "_" + i
                        + PREFS_SUFIX_NAME, "");
                String type = prefManager.getString(paf + "_" + i
                        + PREFS_SUFIX_TYPE, "");
                Log.d(CoreConfig.TAG_APP, TAG + "findIndex, nameAcc " + name
                        + " in index " + i);
                if (TextUtils.equals(nameAcc, name) && TextUtils.equals(typeAcc, type)) {
                    Log.d(CoreConfig.TAG_APP, TAG + "findIndex, found return index " + i);
                    return i;
                }
                i++;
            } while (i < count);
        }
        return -1;
    }

    /**
     * clean prefs associated to device
     */
    public static void cleanPrefs(Context ctx, String prefsfile) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "cleanPrefs ");
        }
        // Clears every key in the named file, not just the keys of one kind.
        SharedPreferencesManager prefs = new SharedPreferencesManager(ctx, prefsfile);

        prefs.clear();
        prefs.commit();
    }

    /**
     * RW_ACCOUNT shares the SINGLE_ACCOUNT list, and any other mode falls back to MULTI_ACCOUNT.
     */
    private static AccountInPrefs getAccountInPrefs(AccountMode mode) {
        AccountInPrefs paf;
        switch (mode) {
            case MULTI_ACCOUNT:
                paf = AccountInPrefs.MULTI_ACCOUNT;
                break;
            case SINGLE_ACCOUNT:
                paf = AccountInPrefs.SINGLE_ACCOUNT;
                break;
            case RW_ACCOUNT:
                paf = AccountInPrefs.SINGLE_ACCOUNT;
                break;
            default:
                paf = AccountInPrefs.MULTI_ACCOUNT;
                break;
        }
        return paf;
    }

    private static void setMultiAccountReadOnly(List<ContactAccount> goodAccounts) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "setMultiAccountReadOnly");
        }
        // readOnly becomes the inverse of isDefault on each non-null account, so only default
        // accounts stay writable.
        if (goodAccounts != null && goodAccounts.size() > 0) {
            for (ContactAccount ac : goodAccounts) {
                if (ac != null) {
                    if (!ac.isDefault) {
                        ac.readOnly = true;
                    } else {
                        ac.readOnly = false;
                    }
                    Log.d(CoreConfig.TAG_APP, TAG + "setMultiAccountReadOnly "
                            + " type " + ac.type + " name " + ac.name
                            + " readonly " + ac.readOnly + " default " + ac.isDefault()
                            + " slave " + ac.isSlave()
                            + " excluded " + ac.excluded);
                }
            }
        }
    }

    private static List<String> getAccountTypeListFromXml(Context ctx,
            List<ContactAccount> accountsFromXml) {

        List<String> accountTypeList;
        // Null or empty input returns null, not an empty list. A non-empty input can still give an
        // empty list when every type is empty or invalid.
        if (accountsFromXml != null && accountsFromXml.size() > 0) {
            accountTypeList = new ArrayList<String>(accountsFromXml.size());

            for (ContactAccount contactAccount : accountsFromXml) {
                String accountType = contactAccount.type;
                if (!TextUtils.isEmpty(accountType)) {

                    // Types are lowercased with the default locale before de-duplication, so
                    // "Com.X" and "com.x" collapse into one entry.
                    accountType = accountType.toLowerCase(Locale.getDefault());

                    if (isAccountValid(ctx, accountType)) {
                        if (!accountTypeList.contains(accountType)) {
                            accountTypeList.add(accountType);
                            Log.d(CoreConfig.TAG_APP,
                                    TAG
                                            + "getAccountTypeListFromXml: add account type."
                                            + accountType);
                        } else {
                            Log.i(CoreConfig.TAG_APP, TAG
                                    + "getAccountTypeListFromXml: skip type " + accountType);
                        }
                    } else {
                        Log.i(CoreConfig.TAG_APP, TAG
                                + "getAccountTypeListFromXml: skikAccount type " + accountType);
                    }
                }
            }
        } else {
            accountTypeList = null;
            Log.i(CoreConfig.TAG_APP, TAG
                    + "getAccountTypeListFromXml: empty accountsFromXml.");
        }

        if (CoreConfig.DEBUG) {
            if (accountTypeList != null) {
                Log.d(CoreConfig.TAG_APP,
                        TAG + "getAccountTypeListFromXml: account type list = "
                                + accountTypeList.toString());
                for (String accType : accountTypeList) {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "getAccountTypeListFromXml: account type list = " + accType);
                }
            } else {
                Log.d(CoreConfig.TAG_APP, TAG + "getAccountTypeListFromXml: no account type list");
            }
        }

        return accountTypeList;
    }

    /**
     * An empty type is invalid. The type named by the nab_sync_def_account_type resource, compared
     * ignoring case, is valid only when a contacts sync adapter is registered for it. Any other
     * non-empty type is valid.
     */
    private static boolean isAccountValid(Context ctx, String accountType) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "isAccountValid: accountType " + accountType);
        }
        if (!TextUtils.isEmpty(accountType)) {
            if (accountType.compareToIgnoreCase(ctx.getResources().getString(
                    R.string.nab_sync_def_account_type)) == 0) {
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.TAG_APP, TAG + "isAccountValid: accountType " + accountType
                            + " equals to nab_sync_def_account_type, so check authority");
                }
                return matchAuthorityAccount(accountType, ContactsContract.AUTHORITY);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private static boolean matchAuthorityAccount(String accountType, String authorityToMatch) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "matchAuthorityAccount: accountType "
                    + accountType + " authority " + authorityToMatch);
        }
        try {
            // First keeps the sync adapters for the given authority, then checks their account
            // types ignoring case. Any exception gives false.
            SyncAdapterType[] syncAdaptertypes = ContentResolver.getSyncAdapterTypes();

            ArrayList<SyncAdapterType> sync = new ArrayList<SyncAdapterType>();

            for (SyncAdapterType ad : syncAdaptertypes) {
                if (authorityToMatch.equalsIgnoreCase(ad.authority)) {
                    sync.add(ad);
                }
            }

            for (SyncAdapterType ad : sync) {
                if (ad.accountType.compareToIgnoreCase(accountType) == 0) {
                    if (CoreConfig.DEBUG) {
                        Log.i(CoreConfig.TAG_APP, TAG
                                + "matchAuthorityAccount: return true" + " accountType with "
                                + authorityToMatch);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            Log.i(CoreConfig.TAG_APP, TAG + "matchAuthorityAccount: Exception ",
                    e);
        }
        if (CoreConfig.DEBUG) {
            Log.i(CoreConfig.TAG_APP, TAG + "matchAuthorityAccount: return false ");
        }
        return false;
    }

    /**
     * Copies the preference entry stored at index from to index to, then removes the entry at
     * index from.
     */
    private static void moveAccountInPrefs(SharedPreferencesManager prefs, AccountInPrefs paf,
            int from, int to) {
        // Missing values at the source are carried over as defaults (null, false, -1), and the
        // target's old values are overwritten. Clearing the source keys keeps a later load from
        // reading the entry twice.
        String f = paf + "_" + from;
        String t = paf + "_" + to;
        prefs.putString(t + PREFS_SUFIX_NAME, prefs.getString(f + PREFS_SUFIX_NAME, null));
        prefs.putString(t + PREFS_SUFIX_TYPE, prefs.getString(f + PREFS_SUFIX_TYPE, null));
        prefs.putBoolean(t + PREFS_SUFIX_SELECTED, prefs.getBoolean(f + PREFS_SUFIX_SELECTED, false));
        prefs.putBoolean(t + PREFS_SUFIX_ISDEFAULT, prefs.getBoolean(f + PREFS_SUFIX_ISDEFAULT, false));
        prefs.putBoolean(t + PREFS_SUFIX_READONLY, prefs.getBoolean(f + PREFS_SUFIX_READONLY, false));
        prefs.putBoolean(t + PREFS_SUFIX_SLAVE, prefs.getBoolean(f + PREFS_SUFIX_SLAVE, false));
        prefs.putInt(t + PREFS_SUFIX_FORCE_TO_TARGET,
                prefs.getInt(f + PREFS_SUFIX_FORCE_TO_TARGET, -1));
        prefs.remove(f + PREFS_SUFIX_NAME);
        prefs.remove(f + PREFS_SUFIX_TYPE);
        prefs.remove(f + PREFS_SUFIX_SELECTED);
        prefs.remove(f + PREFS_SUFIX_ISDEFAULT);
        prefs.remove(f + PREFS_SUFIX_READONLY);
        prefs.remove(f + PREFS_SUFIX_SLAVE);
        prefs.remove(f + PREFS_SUFIX_FORCE_TO_TARGET);
        prefs.commit();
    }

    public static List<ContactAccount> getSyncContactsAccounts(Context ctx, String prefsfile,
            boolean fillEmptyAccount, List<ContactAccount> contactAccountsFromXML, AccountMode mode) {

        // The kind comes from the mode, so RW and SINGLE modes reconcile against the same stored
        // list.
        AccountInPrefs paf = getAccountInPrefs(mode);

        List<ContactAccount> prefAccounts = loadListContactAccountFromPrefs(ctx,
                prefsfile,
                paf);
        List<ContactAccount> contactAccounts = getContactsAccounts(ctx,
                prefsfile,
                fillEmptyAccount,
                contactAccountsFromXML,
                mode);

        // For example, stored [A, B, C] with current accounts [A, C, D]: A stays at 0, B's keys
        // are removed, C moves from 2 to 1, and D is appended at 2. The stored list becomes [A, C,
        // D].
        if (prefAccounts != null && prefAccounts.size() != 0) {
            int i = 0;
            int kept = 0;
            SharedPreferencesManager prefs = new SharedPreferencesManager(ctx, prefsfile);
            for (ContactAccount ca : prefAccounts) {
                // keep track of excluded accounts for removal
                if (!contactAccounts.contains(ca)) {
                    ca.excluded = true;
                    prefs.remove(paf + "_" + i + PREFS_SUFIX_NAME);
                    prefs.remove(paf + "_" + i + PREFS_SUFIX_TYPE);
                    prefs.remove(paf + "_" + i + PREFS_SUFIX_SELECTED);
                    prefs.remove(paf + "_" + i + PREFS_SUFIX_ISDEFAULT);
                    prefs.remove(paf + "_" + i + PREFS_SUFIX_READONLY);
                    prefs.remove(paf + "_" + i + PREFS_SUFIX_SLAVE);
                    prefs.remove(paf + "_" + i + PREFS_SUFIX_FORCE_TO_TARGET);
                    prefs.commit();
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "getSyncContactsAccounts, remove from pref contactAccount.name "
                            + ca.toStringEx());
                } else {
                    // A move happens only after an earlier removal has opened a gap, and the
                    // target slot is always below i.
                    if (kept != i) {
                        moveAccountInPrefs(prefs, paf, i, kept);
                    }
                    kept++;
                }

                i++;
            }
            // New entries are written after the last kept index. The kept entries above are
            // moved down over removed slots, so the stored indexes stay without gaps.
            i = kept - 1;
            // add new account to the end of the list
            for (ContactAccount ca : contactAccounts) {
                // A new account's stored selection comes from the sync_all_contacts_bydefault
                // resource. The rebuild below, however, looks at the account object's own excluded
                // field.
                if (!prefAccounts.contains(ca)) {
                    if (prefAccounts.add(ca)) {
                        ++i;
                        prefs.putString(paf + "_" + i + PREFS_SUFIX_NAME, ca.name);
                        prefs.putString(paf + "_" + i + PREFS_SUFIX_TYPE, ca.type);
                        prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_ISDEFAULT, ca.isDefault);
                        prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_READONLY, ca.readOnly);
                        prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_SLAVE, ca.isSlave());
                        prefs.putInt(paf + "_" + i + PREFS_SUFIX_FORCE_TO_TARGET, ca.forcetotarget);
                        prefs.putBoolean(paf + "_" + i + PREFS_SUFIX_SELECTED,
                                ctx.getResources().getBoolean(R.bool.sync_all_contacts_bydefault));
                        if (LOCAL_DEBUG) {
                            Log.d(CoreConfig.TAG_APP, TAG
                                    + "getSyncContactsAccounts, save contactAccount.name "
                                    + ca.name + " contactAccount.type " + ca.type);
                        }
                        prefs.commit();
                    } else {
                        if (LOCAL_DEBUG)
                            Log.e(CoreConfig.TAG_APP,
                                    TAG
                                            + "getSyncContactsAccounts, failed to add contactAccount.name "
                                            + ca.name + " contactAccount.type " + ca.type);
                    }
                }
            }
            // The rebuilt list keeps the stored order followed by the new accounts, and drops
            // stale accounts and stored ones that are not selected and not slaves.
            contactAccounts.clear();
            // the accounts to sync are taken from prefAccounts, skipping the
            // excluded ones
            for (ContactAccount ca : prefAccounts) {
                if (!ca.excluded) {
                    contactAccounts.add(new ContactAccount(ca));
                } else {
                    Log.d(CoreConfig.TAG_APP, TAG
                            + "getSyncContactsAccounts, add to remove contactAccount.name "
                            + ca.toStringEx());
                }
            }
        } else {
            // First run, with nothing stored: allSelected is the inverse of the resource. When it
            // is true, non-default, non-slave accounts are only flagged excluded; in this branch
            // they stay in the returned list.
            saveListContactAccountToPrefsEx(ctx,
                    prefsfile,
                    contactAccounts,
                    paf,
                    !ctx.getResources().getBoolean(R.bool.sync_all_contacts_bydefault));
        }

        // Accounts with an empty type are dropped here, after the preferences have been written.
        retrieveAccountsDataDescriptor(contactAccounts);

        return contactAccounts;
    }
}
