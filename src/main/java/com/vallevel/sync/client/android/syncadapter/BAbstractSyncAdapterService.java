/*
 * Base Android service that, when created, reads its sync account name and type from the meta-data
 * of the concrete subclass's service declaration, makes sure an Android account of that type
 * exists, and then builds the sync adapter whose binder it hands out. onBind returns the account
 * authenticator's binder for authenticator intents and the sync adapter's binder for any other
 * intent. Saving the account settings also starts the vallevel API and registers this service as
 * its observer. When the API service starts, observation passes to the sync launcher, which is
 * seeded with this account if it holds no contact sync accounts. Subclasses supply the authority.
 */
package com.vallevel.sync.client.android.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a default implementation of the contact data synchronization.
 */
public abstract class BAbstractSyncAdapterService extends Service implements ServiceObserver {

    /**
     * Signals that adding an account is automatic or not
     */
    public static final String ADD_ACCOUNT_AUTO = "addaccountauto";

    private static final String TAG = "BAbstractSyncAdapterService - ";
	
	/**
	 * Local debug variable, used in combination of this classic java idiom :
	 *      if (CoreConfig.DEBUG && LOCAL_DEBUG) { ... }
	 * putting it in the condition as we do will allow the compiler to track dead code and remove logs from prod binaries
	 */
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /**
     * Default true; onCreate replaces it only when the meta-data has the ADD_ACCOUNT_AUTO key.
     * When false, onCreate adds no Android account and only calls saveSyncAdapterAccount with
     * false, which starts the API and writes no contacts setting.
     */
    protected boolean _bAddAccountAuto = true;
    /**
     * Passed to each ABAccountAuthenticator built in onBind.
     */
    protected boolean _syncAccountAllowRemoval  = true;
    /**
     * Used as the contacts display flag only when createAccount adds a new account; an account
     * that already exists is saved with false.
     */
    protected boolean _displayOptionsEnable     = true;
    /**
     * Applied with _iSynccable to the contacts authority only when a new account is added; by the
     * ContentResolver convention a syncable value above 0 means syncable, 0 not syncable and below
     * 0 unknown.
     */
    protected boolean _bSyncAutomatically       = true;
    protected int _iSynccable                   = 1; //should be "1" as true

    /**
     * The Context represent the Service Context
     */
    protected Context _context;

    /**
     * Filled from meta-data in onCreate; the name is also passed as the password to
     * addAccountExplicitly and as both name fields of the seeded SyncAccount.
     */
    protected String _accountName;
    protected String _accountType;

    private ABAccountAuthenticator _ABAccountAuthenticator;

    private ABSyncAdapter _syncAdapter;

    //meta-data keys read from the service declaration
    public static final String SYNC_ACCOUNT_NAME = "syncaccountname";
    public static final String SYNC_ACCOUNT_TYPE = "syncaccounttype";

    /**
     * True only when createAccount added a new account during this creation.
     */
    protected boolean _bHasBeenCreated  = false;

    /**
     * Resource ids passed to ApiLauncherFactory.createInstance; they stay -1 unless a subclass
     * sets them before initApp runs.
     */
    protected int _iresServicefactory   = -1;
    protected int _iresAccount          = -1;
    private ApiInstance _api = null;
    private SyncLauncher _syncLauncher = null;

    /**
     * When false, onCreate skips account creation and therefore also the API start done by
     * saveSyncAdapterAccount.
     */
    protected boolean _bManageAccountDuringOnCreate = true;

    @Override
    public void onCreate() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP , TAG + "onCreate");
        }
        super.onCreate();
        // Kept as the context for every later account, content resolver and API call.
        _context = getBaseContext();
        // Reset so the flag reflects only the createAccount call made during this creation.
        _bHasBeenCreated = false;
        try {
            // Looking up this class's own component lets each subclass declare its own account
            // name and type in its service declaration.
            ServiceInfo serviceInfo = _context.getPackageManager().getServiceInfo(
                    new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            final Bundle metaData = serviceInfo.metaData;

            // getString gives null for a missing key, which the emptiness checks below reject.
            _accountName = metaData.getString(SYNC_ACCOUNT_NAME);
            _accountType = metaData.getString(SYNC_ACCOUNT_TYPE);

            // containsKey keeps the default true when the key is absent, because getBoolean would
            // return false in that case.
            if (metaData.containsKey(ADD_ACCOUNT_AUTO)) {
                _bAddAccountAuto = metaData.getBoolean(ADD_ACCOUNT_AUTO);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(CoreConfig.TAG_APP , TAG + "Failed to load meta-data, NameNotFound: ", e);
            return;
        } catch (NullPointerException e) {
            // A declaration without meta-data leaves metaData null and lands here; this return,
            // like the two below, skips createSyncAdapter, so _syncAdapter stays null and onBind
            // returns null for sync binds.
            Log.e(CoreConfig.TAG_APP , TAG + "Failed to load meta-data, NullPointer: ", e);
            return;
        }

        if (TextUtils.isEmpty(_accountName)) {
            Log.e(CoreConfig.TAG_APP, TAG + "Failed to load meta-data, NameNotFound: ");
            return;
        } else if (TextUtils.isEmpty(_accountType)) {
            Log.e(CoreConfig.TAG_APP, TAG + "Failed to load meta-data, TypeNotFound: ");
            return;
        } else {
            if (!TextUtils.isEmpty(_accountType) && _bManageAccountDuringOnCreate) {
                // Auto mode adds the account only if none of this type exists; otherwise the
                // account is left to other code and only the API is started.
                if (_bAddAccountAuto) {
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG + "onCreate: createAccount.");
                    }
                    createAccount();
                } else {
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG + "onCreate: create account of type " + _accountType);
                    }
                    saveSyncAdapterAccount(_context, _accountName, _accountType, false);
                }
            }
        }

        // instantiate the synchronization object
        _syncAdapter = createSyncAdapter(_context, _accountType);
    }

    /**
     * Can be overidden if you need a customized ABSyncAdapter.
     */
    protected ABSyncAdapter createSyncAdapter(final Context context, final String accountType) {
        // The default adapter is built from the _context and _accountType fields that onCreate set
        // before calling this method.
        return new ABSyncAdapter(_context, _accountType);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP , TAG + "onBind");
        }
        // Stays null when no sync adapter was built, so the bind gets no binder.
        IBinder ret = null;
        String action = intent.getAction();
        // handling of account authenticator
        if (action != null && action.equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP , TAG + "onBind: binding authenticator");
            }
            // A new authenticator is built on each authenticator bind and replaces the one held
            // before.
            _ABAccountAuthenticator = new ABAccountAuthenticator(_context, _syncAccountAllowRemoval);
            ret = _ABAccountAuthenticator.getIBinder();
        } else {
            if (_syncAdapter != null) {
                ret = _syncAdapter.getSyncAdapterBinder();
            } else {
                Log.e(CoreConfig.TAG_APP, TAG + "onBind invalid _syncAdapter");
            }
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");
        }
        // Null when onCreate returned early, so there is nothing to close.
        if (_syncAdapter != null) {
            _syncAdapter.onClose();
        }
        super.onDestroy();
    }


    /**
     * adds the sync account to the android accounts if no account of its type exists yet
     */
    protected void createAccount() {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "createAccount");
        }

        if (!TextUtils.isEmpty(_accountType)) {
            try {
                AccountManager accountManager = AccountManager.get(_context);
                // Built before the lookup because both branches below use the name and type, and
                // the new-account branch registers this exact Account.
                Account account = new Account(_accountName, _accountType);
                Account[] accountTab = accountManager.getAccountsByType(_accountType);
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.TAG_APP, TAG + "createAccount, addAccountExplicitly _iSynccable : " + _iSynccable + "_bSyncAutomatically : " + _bSyncAutomatically);
                }
                // Any existing account of the type, even with another name, means no account is
                // added; for example an account "a" of type T already present stops "b" of type T
                // from being created.
                if (accountTab == null ||  accountTab.length == 0) {

                    // addAccountExplicitly returns false if the account exists or cannot be added;
                    // the sync settings below are applied in either case.
                    _bHasBeenCreated = accountManager.addAccountExplicitly(account, _accountName, null);
                    if (!_bHasBeenCreated) {
                        Log.e(CoreConfig.TAG_APP, TAG + "createAccount, addAccountExplicitly failed for " + _accountName);
                    }
                    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, _bSyncAutomatically);
                    ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, _iSynccable);
                    // A new account gets its contacts display row according to
                    // _displayOptionsEnable.
                    saveSyncAdapterAccount(_context, _accountName, _accountType, _displayOptionsEnable);

                } else {
                    _bHasBeenCreated = false;
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG + "createAccount, addAccountExplicitly account already exists");
                    }
                    saveSyncAdapterAccount(_context, _accountName, _accountType, false);
                }
            } catch (SecurityException e) {
                // AccountManager throws SecurityException when the caller does not share the uid
                // of the authenticator for this account type; the failure is only logged.
                Log.e(CoreConfig.TAG_APP , TAG + "createAccount: SecurityException ", e);
            }
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "createAccount, addAccountExplicitly failed BAppConfig.SYNC_ACCOUNT_TYPE not defined");
        }
    }

    /**
     * register the sync account to display it in the contact's view
     */
    public boolean saveSyncAdapterAccount(final Context context,
            final String accountName, final String accountType, final boolean showAccountInContactsList) {

        // Any null argument returns false with no side effects; past this check the method always
        // returns true.
        if (context == null || accountName == null || accountType == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "saveSyncAdapterAccount, invalid parameter");
            return false;
        }

        // The API is started whatever showAccountInContactsList is, so calls with false serve only
        // to start the API.
        initApp(); //init the app for the Service

        if (showAccountInContactsList) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "saveSyncAdapterAccount, set the display option");
            }
            // Update first, then insert: the update targets the row for this name and type, and
            // only when it changes 0 rows is a new row inserted, so repeated calls keep a single
            // row.
            final ContentValues values = new ContentValues(3);

            values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
            // Inside this branch the flag is always true, so the row can only make ungrouped
            // contacts visible.
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, showAccountInContactsList);

            if (CoreConfig.CALLS_SQL_DEBUG)
                SqlTools.logCall(TAG,
                        "saveSyncAdapterAccount update uri=" + ContactsContract.Settings.CONTENT_URI,
                        StackTools.caller());

            int updated = context.getContentResolver().update(ContactsContract.Settings.CONTENT_URI,
                        values,
                        ContactsContract.Settings.ACCOUNT_NAME + "=?  AND " + ContactsContract.Settings.ACCOUNT_TYPE + "=?",
                        new String[] { accountName, accountType });


            if (updated == 0) {
                if (CoreConfig.CALLS_SQL_DEBUG)
                    SqlTools.logCall(TAG,
                            "saveSyncAdapterAccount insert uri=" + ContactsContract.Settings.CONTENT_URI,
                            StackTools.caller());
                context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
            }
        }
        return true;
    }

    /**
     * Changes only the first account of the given type, and does nothing when none exists; a null
     * authority covers both the contacts and the calendar authority. For example, (ctx, null,
     * type, false) sets both to 0, while (ctx, auth, type, true) sets only auth to 1.
     */
    public static void setSyncAdaptersSyncable(Context context, String authority , String accountType, boolean syncable) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "setSyncAdaptersSyncable: " + syncable);
        }
        if (!TextUtils.isEmpty(accountType)) {
            try {
                AccountManager mgr = AccountManager.get(context);
                Account[] accts = mgr.getAccountsByType(accountType);
                if (accts != null && accts.length > 0) {
                    Account acct = accts[0];
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG + "setSyncAdaptersSyncable: change account "
                                + acct.name);
                    }
                    if (authority == null) {
                        ContentResolver.setIsSyncable(acct, ContactsContract.AUTHORITY, syncable ? 1 : 0);
                        ContentResolver.setIsSyncable(acct, CalendarTools.Calendars.AUTHORITY, syncable ? 1 : 0);
                    } else {
                        ContentResolver.setIsSyncable(acct, authority, syncable ? 1 : 0);
                    }
                }
            } catch (SecurityException e) {
                Log.e(CoreConfig.TAG_APP , TAG + "setSyncAdaptersSyncable: SecurityException ", e);
            }
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "setSyncAdaptersSyncable: failed SYNC_ACCOUNT_TYPE not defined");
        }
    }

    /**
     * inits the application context
     */
    private void initApp() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "initApp");
        }
        try {
            // Runs on every saveSyncAdapterAccount call. Any exception is logged and leaves _api
            // as it was, so while it is null onServiceStarted does nothing.
            ApiLauncherFactory.createInstance(_context, _iresServicefactory, _iresAccount);
            ApiLauncherFactory.enableLogs(_context, CoreConfig.DEBUG);
            _api = ApiLauncherFactory.getSDKInstance();
            if (_api != null) {
                // This service's onServiceStarted is called back once the API service has started.
                _api.registerServiceObserver(this);
            }
        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, TAG + "initApp - Exception: ", e);
        }
    }

    //ServiceObserver impl
    @Override
    public void onServiceStarted() {
        // Unregistering first makes this a one-time step. It then hands observation to the sync
        // launcher, which is only read after the API has started.
        if (_api != null) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "onServiceStarted - stopping observer for api ");
            }
            try {
                _api.unregisterServiceObserver(this);
                _syncLauncher = (SyncLauncher) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
                if (_syncLauncher != null) {
                    _syncLauncher.registerServiceObserver(new MySyncServiceObserver());
                }else{
                    Log.e(CoreConfig.TAG_APP, TAG + "onServiceStarted - _syncLauncher invalid instance ");
                }
            } catch (ApiException e) {
                Log.d(CoreConfig.TAG_APP, TAG + "onServiceStarted - failed ", e);
            }
        }
    }

    @Override
    public void onServiceStopped() {

    }

    /**
     * One-time observer of the sync launcher. When the sync service starts, it reads the contact
     * sync accounts and, only when there are none, sets a single SyncAccount built from this
     * service's name and type, passing the name twice and true for both flags; a non-empty list is
     * left unchanged.
     */
    private class MySyncServiceObserver implements ServiceObserver {
        //ServiceObserver impl
        @Override
        public void onServiceStarted() {
            try {
                if (_syncLauncher != null) {
                    _syncLauncher.unregisterServiceObserver(this);
                    final List<SyncAccount> syncAccountArray = _syncLauncher.getContactSyncAccounts();
                    // A null list and an empty list are handled the same way, both seeding the
                    // single account.
                    if (syncAccountArray == null) {
                        ArrayList<SyncAccount> accounts = new ArrayList<SyncAccount>();
                        accounts.add(new SyncAccount(_accountName, _accountName, _accountType, true, true));
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.TAG_APP, TAG + "MySyncServiceObserver onServiceStarted - setContactSyncAccounts");
                        }
                        _syncLauncher.setContactSyncAccounts(accounts);
                    } else if (syncAccountArray != null && syncAccountArray.size() <= 0) {
                        ArrayList<SyncAccount> accounts = new ArrayList<SyncAccount>();
                        accounts.add(new SyncAccount(_accountName, _accountName, _accountType, true, true));
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.TAG_APP, TAG + "MySyncServiceObserver onServiceStarted - setContactSyncAccounts");
                        }
                        _syncLauncher.setContactSyncAccounts(accounts);
                    }
                }else{
                    Log.e(CoreConfig.TAG_APP, TAG + "MySyncServiceObserver onServiceStarted - _syncLauncher invalid instance ");
                }
            } catch (ApiException e) {
                Log.d(CoreConfig.TAG_APP, TAG + "MySyncServiceObserver onServiceStarted - failed ", e);
            }
        }
        @Override
        public void onServiceStopped() {

        }
    }

    /**
     * returns the authority handled by the service (contacts or calendars)
     */
    protected abstract String getAuthority();
}
