/*
 * Front end of the NAB SDK. It opens an SdkAccess on connect and hands that same instance to
 * lazily built remote-access, synchronization and push-notification helpers. Login, logout and SIM
 * contact import are asynchronous. Each stores the caller's observer in one shared field,
 * registers a listener on the SDK, and starts the SDK call. The listener later maps the SDK's
 * state and return code to an OperationResult, ends the observer and clears it. Only one operation
 * can be pending at a time, because a new call overwrites the stored observer.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.ContactsImportObserver;
import com.vallevel.api.contactsimport.ContactsImportRetCode;
import com.vallevel.api.contactsimport.ContactsImportState;
import com.vallevel.api.contactsimport.ContactsImportStateKey;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.IContactsImportProgressListener;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.syncdrive.android.nab.vox.imports.ContactsImportManager;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NabServiceImpl implements NabServiceApi {
    private static final String TAG = NabServiceImpl.class.getSimpleName();
    
    private Context mContext;

    private RemoteAccessImpl mRemoteAccess;

    private SynchronizationImpl mSynchronization;
    
    private PushNotificationImpl mPushNotification;

    private Log mLog;
    
    private SdkAccess mSdkAccess;

    /**
     * The most recent login or logout listener. disconnect unregisters it; a new login or logout
     * replaces it.
     */
    private CoreServiceListener mListener;
    
    /**
     * Observer of the operation in progress. Callbacks end it at most once and then set it to
     * null, so later states are ignored.
     */
    private IOperationObserver mObserver;

    public NabServiceImpl(Context aContext, Log aLog) {
        mContext = aContext;
        mLog = aLog;
    }

    @Override
    public void connect(IOperationObserver observer) {
        mLog.d(TAG, "connect");
        // A new SdkAccess is made on every connect. Helpers built before it keep the old instance,
        // because the getters below create a helper only once.
        mSdkAccess = new SdkAccess(mContext, mLog);
        mSdkAccess.connect(observer);
    }

    @Override
    public void disconnect() {
        mLog.d(TAG, "disconnect");
        // Cleared first, so no result reaches the caller from callbacks that arrive during
        // teardown.
        mObserver = null;
        if (mListener != null) {
            mListener.unregister((UserDirectoryObserver) mListener);
            mListener = null;
        }
        if (mSynchronization != null) {
            mSynchronization.disconnect();
            mSynchronization = null;
        }
        if (mRemoteAccess != null) {
            mRemoteAccess.disconnect();
            mRemoteAccess = null;
        }
        if (mPushNotification != null) {
            mPushNotification.disconnect();
            mPushNotification = null;
        }
        // The SdkAccess is disconnected but the reference is kept; getters called afterwards still
        // hand it to new helpers.
        if (mSdkAccess != null) {
            mSdkAccess.disconnect();
        }
    }

    @Override
    public RemoteAccessApi getRemoteAccess() {
        // connect must have run first; otherwise the helper is built with a null SdkAccess.
        if (mRemoteAccess == null) {
            mRemoteAccess = new RemoteAccessImpl(mLog, mSdkAccess);
        }
        return mRemoteAccess;
    }

    @Override
    public SynchronizationApi getSynchronization() {
        if (mSynchronization == null) {
            mSynchronization = new SynchronizationImpl(mContext, mLog, mSdkAccess);
        }
        return mSynchronization;
    }

    @Override
    public PushNotificationApi getPushNotification() {
        if (mPushNotification == null) {
            mPushNotification = new PushNotificationImpl(mContext, mLog, mSdkAccess);
        }
        return mPushNotification;
    }

    /**
     * Handles the two-step login. A successful SET_AUTHENTICATION triggers login(), and the LOGIN
     * state then ends the observer.
     */
    private class LoginListener extends CoreServiceListener implements UserDirectoryObserver {
        public LoginListener() {
            super(NabServiceImpl.this.mLog, NabServiceImpl.this.mSdkAccess);
            register(this);
        }

        @Override
        public void onUserState(UserState state, Map<UserStateKey, Object> dataMap) {
            mLog.d(TAG, "onUserState, state = " + state);
            if (state == UserState.SET_AUTHENTICATION) {
                // Only an explicit NO_ERROR continues. A missing code, a null map or a failing
                // login() call falls through to the failure branch below.
                if (dataMap != null && dataMap.containsKey(UserStateKey.ERROR_CODE)
                        && ((UserDirectoryRetCode) dataMap.get(UserStateKey.ERROR_CODE))
                                .equals(UserDirectoryRetCode.NO_ERROR)) {
                    try {
                        mSdkAccess.getUserDirectory().login();
                        // Returns without ending the observer, because completion is reported by
                        // the later LOGIN state.
                        return;
                    } catch (UserDirectoryException ude) {
                        mLog.e(TAG, "setAuthentication", ude);
                    }
                }
                if (mObserver != null) {
                    mLog.e(TAG, "setAuthentication failed");
                    OperationResult error = new OperationResult();
                    error.setCode(OperationResult.RESULT_FAILED);
                    mObserver.onEnd(error);
                    mObserver = null;
                }
            } else if (state == UserState.LOGIN) {
                // Starts as failed, so a LOGIN state without an error code is reported as a
                // failure.
                OperationResult error = new OperationResult();
                error.setCode(OperationResult.RESULT_FAILED);

                if (dataMap != null && dataMap.containsKey(UserStateKey.ERROR_CODE)) {
                    UserDirectoryRetCode rc = (UserDirectoryRetCode) dataMap
                            .get(UserStateKey.ERROR_CODE);
                    // An account that already exists counts as a successful login; any other code
                    // is mapped to a numeric result.
                    if (rc.equals(UserDirectoryRetCode.NO_ERROR)
                            || rc.equals(UserDirectoryRetCode.ERROR_USER_ALREADY_EXIST)) {
                        error.setCode(OperationResult.RESULT_SUCCEEDED);
                    } else {
                        mLog.d(TAG, "login cannot start, error = " + rc.toString());
                        error.setCode(toOperationResultError(rc));
                    }
                }
                if (mObserver != null) {
                    mObserver.onEnd(error);
                    mObserver = null;
                }
            }
        }
    }

    /**
     * Maps a directory return code to a result code. NO_ERROR gives 0, ERROR_TOO_MANY_DEVICES
     * gives 4, and every other code keeps the default 3.
     */
    private int toOperationResultError(UserDirectoryRetCode aError) {
        int result = 3;
        switch (aError) {
            case NO_ERROR:
                result = 0;
                break;
            case ERROR_TOO_MANY_DEVICES:
                result = 4;
                break;
        }
        return result;
    }

    @Override
    public OperationResult login(Map<String, Object> dataMap, IOperationObserver observer) {
        try {
            HashMap<AccountParameterKey, Object> data = new HashMap<AccountParameterKey, Object>();
            if (dataMap != null) {
                // Missing keys are copied as null values rather than skipped. HTTP headers are
                // added only when the key is present.
                data.put(AccountParameterKey.AUTH_TOKEN, dataMap.get("nab_auth_token"));
                data.put(AccountParameterKey.URL, dataMap.get("nab_url"));
                data.put(AccountParameterKey.PUSH_TOKEN, dataMap.get("nab_push_token"));
                if (dataMap.containsKey("nab_http_headers")) {
                    data.put(AccountParameterKey.HTTP_HEADERS,
                            dataMap.get("nab_http_headers"));
                }
                mLog.d(TAG, "login, server url=" + dataMap.get("nab_url"));
                try {
                    mObserver = observer;
                    mListener = new LoginListener();
                    // An empty or missing auth token skips setAuthentication and logs in directly;
                    // otherwise login follows from the SET_AUTHENTICATION callback.
                    if (dataMap != null && TextUtils.isEmpty((String)dataMap.get("nab_auth_token"))) {
                        mSdkAccess.getUserDirectory().login();
                    } else {
                        mSdkAccess.getUserDirectory().setAuthentication(data);
                    }
                } catch (Exception ude) {
                    mObserver = null;
                    mLog.e(TAG, "login", ude);
                    throw new NabException(ude);
                }
            } else {
                mLog.d(TAG, "login, invalid parameter");
            }
            return null;
        } catch (Throwable t) {
            // Rethrows whatever was caught, including the NabException above, without wrapping it
            // again.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave a method that does not declare it; the
        // method never actually returns.
        throw (T) thrown;
    }

    private class LogoutListener extends CoreServiceListener implements UserDirectoryObserver {
        public LogoutListener() {
            super(NabServiceImpl.this.mLog, NabServiceImpl.this.mSdkAccess);
            register(this);
        }

        @Override
        public void onUserState(UserState state, Map<UserStateKey, Object> dataMap) {
            mLog.d(TAG, "onUserState, state = " + state);
            // Every state other than LOGOUT is ignored. The SDK code is reduced to success only
            // for NO_ERROR.
            if (state == UserState.LOGOUT) {
                if (mObserver != null) {
                    UserDirectoryRetCode error = (UserDirectoryRetCode) dataMap
                            .get(UserStateKey.ERROR_CODE);
                    OperationResult result = new OperationResult();
                    if (error.equals(UserDirectoryRetCode.NO_ERROR)) {
                        result.setCode(OperationResult.RESULT_SUCCEEDED);
                    } else {
                        mLog.d(TAG, "Logout, error = " + error.toString());
                        result.setCode(OperationResult.RESULT_FAILED);
                    }
                    mObserver.onEnd(result);
                    mObserver = null;
                }
            }
        }
    }

    @Override
    public void logout(Map<String, Object> data, IOperationObserver observer) throws NabException {
        try {
            // The observer and listener are set before logout() so that a synchronous LOGOUT
            // callback still finds them.
            mObserver = observer;
            mListener = new LogoutListener();
            mSdkAccess.getUserDirectory().logout();
        } catch (UserDirectoryException e) {
            mLog.e(TAG, "logout", e);
            mObserver = null;
            throw new NabException(e);
        }
    }

    @Override
    public void setAccountFilePath(String accountFilePath) throws NabException {        
        mSdkAccess.setAccountFilePath(accountFilePath);
    }

    /**
     * Observer of one import run. It keeps the total from START_IMPORT so that SENDING_ITEMS
     * progress can be reported against it.
     */
    private class ContactImportListener implements ContactsImportObserver {

        IContactsImportProgressListener progressListener;
        /**
         * Stays 0 until START_IMPORT delivers a count, so progress sent before that reports a
         * total of 0.
         */
        long itemsCount = 0l;
        ContactsImportManager manager;

        public ContactImportListener(IContactsImportProgressListener listener,
                ContactsImportManager importManager) {
            progressListener = listener;
            manager = importManager;
        }

        @Override
        public void onImportState(ContactsImportState aState,
                Map<ContactsImportStateKey, Object> aData) {
            mLog.d(TAG, "onImportState, state = " + aState);
            switch (aState) {
                case START_IMPORT:
                    if (aData != null) {
                        itemsCount = (Long) aData.get(ContactsImportStateKey.ITEMS_COUNT);
                    }
                    break;
                case SENDING_ITEMS:
                    if (aData != null) {
                        progressListener.onContactsImportProgress(itemsCount,
                                (Long) aData.get(ContactsImportStateKey.ITEM_POSITION),
                                (String) aData.get(ContactsImportStateKey.ITEM_DISPLAY_NAME));
                        mLog.d(TAG, "onImportState SENDING_ITEMS : Total: "+itemsCount+" position: "+(Long) aData.get(ContactsImportStateKey.ITEM_POSITION)+ " display name: "+(String) aData.get(ContactsImportStateKey.ITEM_DISPLAY_NAME));
                    }
                    break;
                case END_IMPORT:
                    // Unregisters itself first, so a finished run stops receiving states from the
                    // manager.
                    if (manager != null) {
                        manager.unregisterObserver(this);
                    }
                    if (aData != null) {
                        OperationResult result = new OperationResult();
                        // Only ContactsImportRetCode.OK counts as success. The four counters below
                        // are copied into the result extras whatever the outcome.
                        if ((ContactsImportRetCode) aData.get(ContactsImportStateKey.ERROR_CODE) == ContactsImportRetCode.OK) {
                            result.setCode(OperationResult.RESULT_SUCCEEDED);
                        } else {
                            result.setCode(OperationResult.RESULT_FAILED);
                        }
                        HashMap<String, Object> extraData = new HashMap<String, Object>();
                        extraData.put("nab_contacts_to_import",
                                aData.get(ContactsImportStateKey.ITEMS_COUNT));
                        extraData.put("nab_contacts_imported",
                                aData.get(ContactsImportStateKey.ITEMS_IMPORTED));
                        extraData.put("nab_contacts_partially_imported",
                                aData.get(ContactsImportStateKey.ITEMS_PARTIALLY_IMPORTED));
                        extraData.put("nab_contacts_not_imported",
                                aData.get(ContactsImportStateKey.ITEMS_NOT_IMPORTED));
                        result.setExtras(extraData);
                        if (mObserver != null) {
                            mObserver.onEnd(result);
                            mObserver = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void importSim(Map<String, Object> data,
            IContactsImportProgressListener importProgrssListener, IOperationObserver observer) {
        // Stores the observer before checking the tool; when the tool is null the method only
        // logs.
        ContactsImportTool contactsImport = mSdkAccess.getContactImport();
        ContactsImportManager importManager = new ContactsImportManager(mContext);
        mObserver = observer;
        if (contactsImport != null) {
            // Only the first account is checked; with no account at all the import goes on with null.
            Account account = null;
            for (Account acntList : contactsImport.getAccounts(0, false)) {
                account = acntList;
                break;
            }
            // Aborts only when a first account exists and is not the default. No account at all
            // still starts the import.
            if (account != null && !account.isDefault()) {
                mLog.e(TAG, "No default account");
                OperationResult result = new OperationResult();
                result.setCode(OperationResult.RESULT_FAILED);
                if (mObserver != null) {
                    mObserver.onEnd(result);
                    mObserver = null;
                }
                return;
            }

            // The listener is registered before start so that the first START_IMPORT state is not
            // missed.
            importManager.registerObserver(new ContactImportListener(
                    importProgrssListener, importManager));
            importManager.start(contactsImport.getAccounts(1, false), account, 2);
        } else {
            mLog.e(TAG, "Instance of contactsImport is null ");
        }
    }
}
