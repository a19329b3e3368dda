/*
 * Adapts the contact synchronization calls of SynchronizationApi onto the sync launcher and user
 * directory reached through mSdkAccess, and turns their asynchronous callbacks into a single
 * OperationResult per request. Starting a sync or fetching sync informations stores the caller's
 * observer and installs a fresh SyncListener, which registers itself on both the launcher and the
 * user directory. Its onSyncState and onUserState callbacks decide when endObserver is called and
 * with which result code. The subclass SyncInformationsListener waits for two halves, a pending
 * count and a storage report, and counts them in endCount. mSyncInformations is shared state:
 * readContactInformations fills it from sync history and storage, and the listeners hand it back
 * in the result extras under "nab_sync_informations", while the remaining methods read or write
 * launcher settings synchronously.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.NabErrors;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.vallevel.api.contactsimport.Account;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncAccount;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncHistory;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;
import com.vallevel.api.userdirectory.Storage;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.ISyncProgressListener;
import com.minonia.syncdrive.android.nab.api.NabAccount;
import com.minonia.syncdrive.android.nab.api.NabSyncInformations;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the {@link SynchronizationApi} interface.
 * To know when the Sync will be ended, {@link SyncListener} listens from SyncObserver and UserDirectoryObserver.
 */
public class SynchronizationImpl extends BSDKAccessImpl implements SynchronizationApi,
        SdkAccess.SdkListener {

    private static final String TAG = "Nab" + SynchronizationImpl.class.getSimpleName();

    /**
     * Informations object handed back to observers. It stays null until retrieveSyncInformations
     * or a successful END_SYNC creates it, and onUserState ignores storage reports while it is
     * null. Each retrieval replaces it with a new instance rather than updating the old one.
     */
    private NabSyncInformations mSyncInformations;

    /**
     * SynchronizationImpl constructor.
     * 
     * @param context the parent {@link android.content.Context}.
     * @param logger a {@link Log} instance.
     * @param sdkAccess the sdk access instance.
     */
    public SynchronizationImpl(final Context context, final Log logger,
            final SdkAccess sdkAccess) {
        super(context, logger, sdkAccess);
    }

    /**
     * Start the Synchronization.
     * 
     */
    @Override
    public OperationResult initiateSyncNow(Map<String, Object> extras,
            ISyncProgressListener listener, IOperationObserver operationObserver) {
        // The outcome is asynchronous: null is returned once the sync has been asked to start, and
        // the result later goes to endObserver through SyncListener. Only an exception while
        // reading extras or starting the sync yields an immediate RESULT_FAILED.
        mLog.d(TAG, "initiateSyncNow");
        // These defaults apply when extras is null or a key is absent: a plain SYNC profile with
        // every flag false.
        SyncProfile syncProfile = SyncProfile.SYNC;
        boolean syncStartedFromAlarm = false;
        boolean syncManualStartConfirmed = false;
        boolean syncForceResumeLastSync = false;
        boolean syncForceNewSync = false;

        try {
            if (extras != null) {
                Boolean tmpStartedFromAlarm;
                // Each flag key is optional and a null value counts as false. A value of another
                // type fails the cast and lands in the catch below, so a malformed extras map
                // returns RESULT_FAILED without starting a sync.
                if (extras.containsKey("sync-from-alarm")) {
                    tmpStartedFromAlarm = (Boolean) extras.get("sync-from-alarm");
                    syncStartedFromAlarm = (tmpStartedFromAlarm != null) ? tmpStartedFromAlarm : false;
                }
                Boolean tmpSyncManualStartConfirmed;
                if (extras.containsKey("sync-manual-start-confirmed")) {
                    tmpSyncManualStartConfirmed = (Boolean) extras
                            .get("sync-manual-start-confirmed");
                    syncManualStartConfirmed = (tmpSyncManualStartConfirmed != null) ?
                            tmpSyncManualStartConfirmed :
                            false;
                }
                Boolean tmpSyncForceResumeLastSync;
                if (extras.containsKey("sync-force-resume-last-sync")) {
                    tmpSyncForceResumeLastSync = (Boolean) extras
                            .get("sync-force-resume-last-sync");
                    syncForceResumeLastSync = (tmpSyncForceResumeLastSync != null) ?
                            tmpSyncForceResumeLastSync :
                            false;
                }
                Boolean tmpSyncForceNewSync;
                if (extras.containsKey("sync-force-new-sync")) {
                    tmpSyncForceNewSync = (Boolean) extras
                            .get("sync-force-new-sync");
                    syncForceNewSync = (tmpSyncForceNewSync != null) ? tmpSyncForceNewSync : false;
                }
                Boolean forceRestore;
                // Only a true value switches the profile to RESTORE; false or null keeps SYNC.
                if (extras.containsKey("sync-force-restore")) {
                    forceRestore = (Boolean) extras.get("sync-force-restore");
                    if (forceRestore != null && forceRestore) {
                        syncProfile = SyncProfile.RESTORE;
                    }
                }
                // Headers must be a HashMap of strings; setHttpHeaders is not called at all for a
                // null or empty map.
                if (extras.containsKey("sync-headers")) {
                    HashMap<String, String> args = (HashMap<String, String>) extras
                            .get("sync-headers");
                    if (args != null && !args.isEmpty()) {
                        mSdkAccess.getSynclauncher().setHttpHeaders(args);
                    }
                }
            }
            // The observer is stored and the listener registered before startSync, so a state
            // reported during or right after the start call already finds both in place.
            mObserver = operationObserver;
            mListener = new SyncListener();
            mSdkAccess.startSync(syncProfile, syncStartedFromAlarm, syncManualStartConfirmed,
                    syncForceResumeLastSync,
                    syncForceNewSync);
        } catch (Exception ex) {
            // The observer is dropped because the caller already receives RESULT_FAILED through
            // the return value.
            this.mObserver = null;
            mLog.e(TAG, "initiateSyncNow", ex);
            OperationResult toReturn = new OperationResult();
            toReturn.setCode(OperationResult.RESULT_FAILED);
            return toReturn;
        }
        return null;
    }

    /**
     * Send a request to the underlying Sync library to cancel any ongoing Synchronization
     * operation.
     */
    @Override
    public void cancelOngoingSyncOp() {
        // No result is returned and a SyncException is only logged. A missing launcher is logged
        // too, so the caller cannot tell either failure from a successful stop request.
        mLog.d(TAG, "cancelOngoingSyncOp");
        try {
            if (mSdkAccess.getSynclauncher() != null) {
                mSdkAccess.getSynclauncher().stopSync(false);
            } else {
                mLog.e(TAG, "cancelOngoingSyncOp invalid getSynclauncher");
            }
        } catch (SyncException e) {
            mLog.e(TAG, "cancelOngoingSyncOp", e);
        }
    }

    /**
     * Read the list of Synchronizable accounts.
     */
    @Override
    public List<NabAccount> getSyncAccounts() {
        // Returns null when the device account list is null or when any step throws, including a
        // missing launcher. An empty device list yields an empty list.
        List<NabAccount> lNabAccount = null;
        try {
            // The launcher's configured contact sync accounts are used only to flag which device
            // accounts are already synchronized.
            List<SyncAccount> lAccounts = mSdkAccess.getSynclauncher().getContactSyncAccounts();
            List<Account> lAspAccount = new ContactsImportTool(mContext, R.xml.nab_account)
                    .getAccounts(2, false);
            if (lAspAccount != null) {
                lNabAccount = new ArrayList<NabAccount>(lAspAccount.size());
                NabAccount account;
                Iterator<Account> lIterator = lAspAccount.iterator();
                while (lIterator.hasNext()) {
                    Account aspAccount = lIterator.next();
                    // Each device account keeps its display name, name, type, default and
                    // read-write flags. The last argument is true when isPresentIn finds a
                    // launcher account with the same name and type.
                    account = new NabAccount(aspAccount.getAccountDisplayName(),
                            aspAccount.getAccountName(), aspAccount.getAccountType(),
                            aspAccount.isDefault(), aspAccount.getIsReadWrite(),
                            isPresentIn(aspAccount, lAccounts));
                    mLog.v(TAG, "getSyncAccounts - account = " + account.toString());
                    lNabAccount.add(account);
                }
            }
        } catch (Exception e) {
            mLog.e(TAG, "getSyncAccounts An exception occurred", e);
        }
        return lNabAccount;
    }

    /**
     * Write the list of Synchronizable accounts.
     */
    @Override
    public OperationResult setSyncAccounts(List<NabAccount> listAccount,
            IOperationObserver operationObserver) {
        // A null or empty list leaves the launcher untouched. A non-empty list in which no account
        // is synchronizable sends an empty list.
        if (listAccount != null && !listAccount.isEmpty()) {
            List<SyncAccount> lSyncAccounts = new ArrayList<SyncAccount>(listAccount.size());
            for (NabAccount account : listAccount) {
                // Accounts not marked synchronizable are dropped, so the launcher receives only
                // the ones to sync.
                if (account.isSynchronizable()) {
                    lSyncAccounts.add(new SyncAccount(account.getAccountDisplayName(),
                            account.getAccountName(), account.getAccountType(), account
                                    .isDefault(),
                            account.isReadWrite()));
                }
            }
            try {
                if (mSdkAccess.getSynclauncher() != null) {
                    // The cast holds because lSyncAccounts was created as an ArrayList above.
                    mSdkAccess.getSynclauncher().setContactSyncAccounts(
                            (ArrayList<SyncAccount>)lSyncAccounts);
                } else {
                    mLog.e(TAG, "setSyncAccounts invalid getSynclauncher");
                }
            } catch (SyncException sex) {
                mLog.e(TAG, "setSyncAccount failed ", sex);
            }
        }
        // Always null: no outcome is reported, and failures are only logged.
        return null;
    }

    /**
     * Start the operation that will collect informations about last sync and device online data.
     * The collected informations is the last {@link NabSyncInformations} instance.
     * To know when the operation ends, {@link SyncInformationsListener} listens from
     * SyncObserver and UserDirectoryObserver
     *
     * @param operationObserver  {@inheritDoc}
     * @param isPendingCountRead true to also request the pending count
     */
    @Override
    public void retrieveSyncInformations(IOperationObserver operationObserver,
            boolean isPendingCountRead) throws NabException {
        // Two halves must complete before endObserver is called: the pending count, closed by
        // finishSyncInformations, and the storage report, closed by finishOperation when
        // onUserState sees RETRIEVE_STORAGE. Both raise the listener's endCount, and the half that
        // brings it to 2 supplies the result.
        mLog.d(TAG, "retrieveSyncInformations");
        mObserver = operationObserver;
        // The fresh informations object is created before the listener. onUserState ignores
        // reports while mSyncInformations is null, so this order lets it accept the storage report
        // of this request.
        mSyncInformations = new NabSyncInformations();
        SyncInformationsListener informationsListener = new SyncInformationsListener();
        mListener = informationsListener;
        // Example without pending count: finishSyncInformations(null) raises endCount to 1 and
        // unregisters the sync observer. The later RETRIEVE_STORAGE raises it to 2, and the
        // storage result goes to endObserver.
        if (!isPendingCountRead) {
            informationsListener.finishSyncInformations(null);
        }
        // History and storage are read synchronously into mSyncInformations. A failure here
        // propagates as NabException after the listener is already registered.
        readContactInformations(mSyncInformations, true);
        if (isPendingCountRead) {
            // The count itself arrives later as a GET_PENDING_COUNT state, handled by
            // SyncInformationsListener.onSyncState.
            mSdkAccess.getPendingCount();
        }
    }

    @Override
    public void setNetWork(boolean wifiOnly) throws NabException {
        // Reads the whole parameter map, changes the two transfer-mode keys and writes the map
        // back, so other parameters keep their current values. Without a launcher the call only
        // logs and returns normally.
        try {
            if (mSdkAccess.getSynclauncher() != null) {
                Map<SyncConfigKey, Object> lSyncParameters
                        = mSdkAccess.getSynclauncher().getSyncParameters();
                // Manual and automatic transfer modes are always set together: WIFI when wifiOnly
                // is true, ALL otherwise.
                if (wifiOnly) {
                    lSyncParameters.put(
                            SyncConfigKey.SYNC_TRANSFER_MODE,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI);
                    lSyncParameters.put(
                            SyncConfigKey.SYNC_TRANSFER_MODE_AUTO,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI);
                } else {
                    lSyncParameters.put(
                            SyncConfigKey.SYNC_TRANSFER_MODE,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL);
                    lSyncParameters.put(
                            SyncConfigKey.SYNC_TRANSFER_MODE_AUTO,
                            SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL);
                }
                mSdkAccess.getSynclauncher().setSyncParameters(lSyncParameters);
            } else {
                mLog.e(TAG, "setNetWork invalid getSynclauncher");
            }
        } catch (SyncException sex) {
            mLog.e(TAG, "setNetWork failed ", sex);
            throw new NabException(sex);
        }
    }

    /**
     * Enables/disables auto sync status.
     * 
     * @param autoSync true to enable auto sync, false otherwise.
     * @param mergePolicy not used.
     */
    @Override
    public void setAutoSync(boolean autoSync, IOperationObserver mergePolicy) throws NabException {
        // Only ENABLE_AUTO_SYNC is changed in the contact database configuration, which is then
        // passed to registerDatabase again; mergePolicy is never read. Without a launcher the call
        // only logs.
        try {
            if (mSdkAccess.getSynclauncher() != null) {
                Map<SyncDatabaseConfigKey, Object> lDBConfiguration = mSdkAccess.getSynclauncher()
                        .getDataBaseConfiguration(SyncDatabase.CONTACT);
                // With no existing configuration, a new map carrying only the auto-sync flag is
                // registered.
                if (lDBConfiguration == null) {
                    lDBConfiguration = new HashMap<SyncDatabaseConfigKey, Object>();
                }
                lDBConfiguration.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, autoSync);
                mSdkAccess.getSynclauncher().registerDatabase(SyncDatabase.CONTACT,
                        lDBConfiguration);
            } else {
                mLog.e(TAG, "setAutoSync invalid getSynclauncher");
            }
        } catch (SyncException e) {
            mLog.e(TAG, "setAutoSync", e);
            throw new NabException(e);
        }
    }

    /**
     * Retrieves auto sync status.
     * @return return TRUE if the auto sync is enabled, otherwise return FALSE.
     * @throws NabException if the sync launcher or the contact database configuration is
     *         unavailable, or reading it fails.
     */
    @Override
    public boolean isAutoSyncEnabled() throws NabException {
        // A configuration without ENABLE_AUTO_SYNC, or with a null value there, reads as false.
        boolean isEnabled = false;
        Boolean isEnabledTmp;
        try {
            if (mSdkAccess.getSynclauncher() != null) {
                Map<SyncDatabaseConfigKey, Object> dbConfiguration = mSdkAccess.getSynclauncher()
                        .getDataBaseConfiguration(SyncDatabase.CONTACT);
                if (dbConfiguration != null) {
                    isEnabledTmp = (Boolean) dbConfiguration
                            .get(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);
                    isEnabled = (isEnabledTmp != null) ? isEnabledTmp : false;
                } else {
                    mLog.d(TAG, "isAutoSyncEnabled dbConfiguration null");
                    // This coded exception, like the one for a missing launcher, is caught by the
                    // catch below and reaches the caller wrapped inside a new NabException.
                    throw new NabException(106);
                }
            } else {
                mLog.d(TAG, "isAutoSyncEnabled mSdkAccess.getSynclauncher() invalid");
                throw new NabException(101);
            }
        } catch( Exception ex) {
            mLog.e(TAG, "isAutoSyncEnabled", ex);
            throw new NabException(ex);
        }
        return isEnabled;
    }

    @Override
    public boolean isSyncing() {
        // A missing launcher gives false, the same answer as an idle launcher.
        if (mSdkAccess.getSynclauncher() != null) {
            return mSdkAccess.getSynclauncher().isSyncing();
        } else {
            mLog.e(TAG, "isAutoSyncEnabled invalid getSynclauncher");
        }
        return false;
    }

    /**
     * Listener used by retrieveSyncInformations that waits for both the pending count and the
     * storage report before ending. Each half removes its own observer as it finishes.
     */
    private class SyncInformationsListener extends SyncListener {

        @Override
        protected void finishOperation(OperationResult result) {
            // Storage half. endCount is shared with finishSyncInformations, and whichever half
            // arrives second calls endObserver with its own result; the first half's result is not
            // passed on.
            endCount++;
            mLog.d(TAG, "endUserStateObserver mResult: " + endCount);
            if (endCount >= 2) {
                mLog.d(TAG, "endUserStateObserver calling endObserver: ");
                endObserver(result);
            }
            try {
                mLog.d(TAG, "endUserStateObserver getUserDirectory: " + this);
                // Only the user directory observer is removed here; the sync observer is removed
                // by finishSyncInformations.
                if (mSdkAccess.getUserDirectory() != null) {
                    mSdkAccess.getUserDirectory().unregisterObserver(this);
                } else {
                    mLog.e(TAG, "endUserStateObserver invalid getUserDirectory");
                }
            } catch (UserDirectoryException e) {
                mLog.e(TAG, "endUserStateObserver", e);
            }
        }

        @Override
        public void unregister() {
            // Does nothing: each observer is unregistered when its own result arrives.
        }

        protected void finishSyncInformations(OperationResult result) {
            // Shares endCount with finishOperation; when isPendingCountRead is false no
            // GET_PENDING_COUNT arrives from this request, so retrieveSyncInformations completes
            // this half itself before reading the storage.
            endCount++;
            mLog.d(TAG, "endSyncObserver mResult: " + endCount);
            if (endCount >= 2) {
                mLog.d(TAG, "endUserStateObserver calling endObserver: ");
                endObserver(result);
            }
            try {
                mLog.d(TAG, "endSyncObserver SyncListener: " + this);
                if (mSdkAccess.getSynclauncher() != null) {
                    mSdkAccess.getSynclauncher().unregisterSyncObserver(this);
                } else {
                    mLog.e(TAG, "endSyncObserver invalid getSynclauncher");
                }
            } catch (SyncException e) {
                mLog.e(TAG, "endSyncObserver", e);
            }
        }

        /**
         * Replaces the base state machine. While informations are being fetched only
         * GET_PENDING_COUNT is acted on, and START_SYNC, END_SYNC or SUSPENDED do nothing.
         */
        @Override
        public void onSyncState(SyncState syncState, Map<SyncStateKey, Object> argsMap) {
            if (syncState == SyncState.GET_PENDING_COUNT) {
                Long pendingCount;
                // The result starts as RESULT_FAILED and becomes RESULT_SUCCEEDED only when a
                // non-null count is found. A missing argument map, key, value or informations
                // object still completes this half, with a failure.
                OperationResult toFinish = new OperationResult();
                toFinish.setCode(OperationResult.RESULT_FAILED);
                // To set Pending count.
                if (argsMap != null && argsMap.containsKey(SyncStateKey.PENDING_COUNT)
                        && mSyncInformations != null) {
                    pendingCount = (Long) argsMap.get(SyncStateKey.PENDING_COUNT);
                    if (pendingCount != null) {
                        // intValue narrows the Long to int. The extras carry the same
                        // mSyncInformations instance that the storage half fills.
                        mSyncInformations.setPendingCount(pendingCount.intValue());
                        toFinish.setCode(OperationResult.RESULT_SUCCEEDED);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("nab_sync_informations", mSyncInformations);
                        toFinish.setExtras(map);
                        mLog.d(TAG, "onSyncState - GET_PENDING_COUNT : " + pendingCount.intValue());
                    } else {
                        mLog.e(TAG, "onSyncState - GET_PENDING_COUNT, no result");
                    }
                }
                // Called whatever the outcome, so endCount still advances and the sync observer is
                // still unregistered.
                finishSyncInformations(toFinish);
            }
        }
    }

    /**
     * A basic implementation of {@link SyncObserver}, {@link SyncState}, {@link SyncStateKey},
     * {@link UserDirectoryObserver}, {@link UserState} and {@link UserStateKey} related to the
     * {@link SynchronizationImpl}
     *
     * @see SynchronizationImpl
     * @see SyncObserver
     * @see SyncState
     * @see SyncStateKey
     * @see UserDirectoryObserver
     * @see UserState
     * @see UserStateKey
     */
    private class SyncListener extends BSDKAccessImpl.CoreServiceListener
            implements SyncObserver, UserDirectoryObserver {

        /**
         * Number of completed halves. Only SyncInformationsListener counts it; the base listener
         * ends on its first terminal state.
         */
        protected int endCount = 0;

        /**
         * Registers on both sources at construction, so a new listener receives callbacks as soon
         * as it exists. A missing launcher or directory is only logged, and the listener then
         * hears from the other source alone.
         */
        public SyncListener() {
            try {
                mLog.d(TAG, "register SyncListener: " + this);
                endCount = 0;
                if (mSdkAccess.getSynclauncher() != null) {
                    mSdkAccess.getSynclauncher().registerSyncObserver(this);
                } else {
                    mLog.e(TAG, "register invalid getSynclauncher");
                }
                if (mSdkAccess.getUserDirectory() != null) {
                    mSdkAccess.getUserDirectory().registerObserver(this);
                } else {
                    mLog.e(TAG, "register invalid getUserDirectory");
                }
            } catch (SyncException e) {
                mLog.e(TAG, "SyncListener", e);
            } catch (UserDirectoryException e) {
                mLog.e(TAG, "SyncListener", e);
            }
        }

        /**
         * Mirrors the constructor by removing the listener from both sources; errors are logged,
         * not thrown.
         */
        @Override
        public void unregister() {
            try {
                mLog.d(TAG, "unregister SyncListener: " + this);
                if (mSdkAccess.getSynclauncher() != null) {
                    mSdkAccess.getSynclauncher().unregisterSyncObserver(this);
                } else {
                    mLog.e(TAG, "unregister invalid getSynclauncher");
                }
                if (mSdkAccess.getUserDirectory() != null) {
                    mSdkAccess.getUserDirectory().unregisterObserver(this);
                } else {
                    mLog.e(TAG, "unregister invalid getUserDirectory");
                }
            } catch (SyncException e) {
                mLog.e(TAG, "unregister", e);
            } catch (UserDirectoryException e) {
                mLog.e(TAG, "unregister", e);
            }
        }

        /**
         * Inform the callback of the current Sync State. This methods relies on the
         * {@link SyncObserver} interface to update its internal state machine.
         */
        @Override
        public void onSyncState(SyncState syncState, Map<SyncStateKey, Object> argsMap) {
            // Maps launcher states to one terminal OperationResult. A refused START_SYNC, a failed
            // END_SYNC or SUSPENDED ends the operation, while a successful END_SYNC defers the end
            // to the storage report.
            mLog.d(TAG, "onSyncState, state = " + syncState);
            if (syncState == SyncState.START_SYNC) {
                SyncRetCode error;
                // A START_SYNC without ERROR_CODE, or with OK, is ignored, and the operation
                // continues until a later state.
                if (argsMap != null && argsMap.containsKey(SyncStateKey.ERROR_CODE)) {
                    error = (SyncRetCode) argsMap.get(SyncStateKey.ERROR_CODE);
                    if (!error.equals(SyncRetCode.OK)) {
                        // SYNC_ALREADY_STARTED does not end anything. The listener stays
                        // registered and waits for a later END_SYNC or SUSPENDED.
                        if (!error.equals(SyncRetCode.SYNC_ALREADY_STARTED)) {
                            OperationResult toFinish = new OperationResult();
                            // TRANSFER_MODE_MISMATCH becomes RESULT_CANCELLED_WIFI_ONLY,
                            // INVALID_URL and ROAMING_NOT_ALLOWED keep their own codes, and any
                            // other refusal becomes RESULT_CANCELLED.
                            if (error.equals(SyncRetCode.TRANSFER_MODE_MISMATCH)) {
                                mLog.d(TAG, "Wifi only, error = " + error);
                                toFinish.setCode(OperationResult.RESULT_CANCELLED_WIFI_ONLY);
                            } else if (error.equals(SyncRetCode.INVALID_URL)) {
                                mLog.d(TAG, "INVALID_URL, error = " + error);
                                toFinish.setCode(OperationResult.RESULT_INVALID_URL);
                            } else if (error.equals(SyncRetCode.ROAMING_NOT_ALLOWED)) {
                                mLog.d(TAG, "ROAMING_NOT_ALLOWED, error = " + error);
                                toFinish.setCode(OperationResult.RESULT_ROAMING_NOT_ALLOWED);
                            } else {
                                mLog.d(TAG, "Network cannot start, error = " + error);
                                toFinish.setCode(OperationResult.RESULT_CANCELLED);
                            }
                            endObserver(toFinish);
                        } else {
                            mLog.d(TAG, "Sync already started");
                        }
                    }
                }
            } else if (syncState == SyncState.END_SYNC) {
                mLog.d(TAG, "sync terminated");
                OperationResult toFinish = null;
                if (argsMap != null && argsMap.containsKey(SyncStateKey.ERROR_CODE)) {
                    SyncRetCode error = (SyncRetCode) argsMap.get(SyncStateKey.ERROR_CODE);
                    // A successful or partial sync does not end the operation here. Informations
                    // are re-read with refresh, and the end comes from onUserState when
                    // RETRIEVE_STORAGE arrives, carrying the informations in its extras.
                    if (error.equals(SyncRetCode.OK) || error.equals(SyncRetCode.PARTIAL_OK)) {
                        try {
                            mSyncInformations = new NabSyncInformations();
                            readContactInformations(mSyncInformations, true);
                            return;
                        } catch (Throwable tr) {
                            mLog.e(TAG, "onSyncState - readContactInformations Throwable ", tr);
                        }
                    } else if (error.equals(SyncRetCode.SERVER_OVER_QUOTA)) {
                        toFinish = new OperationResult();
                        toFinish.setCode(OperationResult.RESULT_SERVER_OVER_QUOTA);
                    } else if (error.equals(SyncRetCode.TOKEN_EXPIRED)
                            || error.equals(SyncRetCode.BAD_AUTHENTICATION)) {
                        // An expired token and a bad authentication are both reported as
                        // RESULT_TOKEN_EXPIRED.
                        toFinish = new OperationResult();
                        toFinish.setCode(OperationResult.RESULT_TOKEN_EXPIRED);
                    }
                }
                // Any other error code, or an END_SYNC without ERROR_CODE, ends with
                // RESULT_FAILED.
                if (toFinish == null) {
                    toFinish = new OperationResult();
                    toFinish.setCode(OperationResult.RESULT_FAILED);
                }
                endObserver(toFinish);
            } else if (syncState == SyncState.SUSPENDED) {
                // A suspended sync ends the operation with RESULT_NOT_COMPLETED.
                mLog.d(TAG, "sync suspended");
                OperationResult toFinish = null;
                toFinish = new OperationResult();
                toFinish.setCode(OperationResult.RESULT_NOT_COMPLETED);
                endObserver(toFinish);
            }
        }

        /**
         * Inform the callback of the end of the major operations.
         */
        protected void finishOperation(OperationResult result) {
            // The base listener ends at once on the storage report; SyncInformationsListener
            // overrides this to wait for its second half.
            endObserver(result);
        }

        /**
         * Inform the callback of the end of the major operations. This method call the protected
         * {@link SyncListener#finishOperation(OperationResult)} method to finish the operation.
         * 
         * @see SyncListener#finishOperation(OperationResult) 
         */
        @Override
        public void onUserState(UserState state,
                Map<UserStateKey, Object> argsMap) {
            // Storage reports are ignored until mSyncInformations exists, that is before the first
            // retrieveSyncInformations or successful END_SYNC of this instance.
            if (mSyncInformations == null) {
                return;
            }
            mLog.d(TAG, "onUserState, state = " + state);
            // Only RETRIEVE_STORAGE is handled. NO_ERROR copies the storage counts into
            // mSyncInformations, ERROR_AUTHENTICATION becomes RESULT_TOKEN_EXPIRED, and any other
            // or missing code becomes RESULT_NOT_COMPLETED.
            if (state == UserState.RETRIEVE_STORAGE) {
                OperationResult operationResult = new OperationResult();
                if (argsMap != null && argsMap.containsKey(UserStateKey.ERROR_CODE)) {
                    UserDirectoryRetCode retCode = (UserDirectoryRetCode) argsMap
                            .get(UserStateKey.ERROR_CODE);
                    if (retCode == UserDirectoryRetCode.NO_ERROR) {
                        Storage storage = (Storage) argsMap.get(UserStateKey.STORAGE);
                        operationResult = updateStorage(storage);
                        // updateStorage returns null only when mSyncInformations is null, which
                        // the check at entry has already excluded.
                        if (operationResult != null) {
                            finishOperation(operationResult);
                        }
                        return;
                    } else if (retCode == UserDirectoryRetCode.ERROR_AUTHENTICATION) {
                        operationResult.setCode(OperationResult.RESULT_TOKEN_EXPIRED);
                    } else {
                        operationResult.setCode(OperationResult.RESULT_NOT_COMPLETED);
                    }
                } else {
                    operationResult.setCode(OperationResult.RESULT_NOT_COMPLETED);
                }
                finishOperation(operationResult);
            }
        }
    }

    /**
     * Builds the success result for a storage report: the counts are written into
     * mSyncInformations and that same object is placed in the extras. A null storage still yields
     * RESULT_SUCCEEDED with unchanged counts; null is returned only when there is no informations
     * object.
     */
    private OperationResult updateStorage(Storage storage) {
        if (mSyncInformations != null) {
            OperationResult result = new OperationResult();
            result.setCode(OperationResult.RESULT_SUCCEEDED);
            setStorageInformations(mSyncInformations, storage);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("nab_sync_informations", mSyncInformations);
            result.setExtras(map);
            return result;
        }
        return null;
    }

    /**
     * Fills informations from the launcher's sync history, then from the user directory storage.
     * The launcher is used without a null check, so its absence surfaces as NabException through
     * the generic catch, like any other failure.
     */
    private void readContactInformations(final NabSyncInformations informations, boolean refresh)
            throws NabException {
        mLog.d(TAG, "readContactInformations");
        try {
            SyncHistoryList list = mSdkAccess.getSynclauncher().getHistory();
            if (list != null) {
                // Walks the history in the order getAll returns it and stops at the first OK or
                // PARTIAL_OK entry. lastSyncSuccess stays true only when that entry was the first
                // one examined.
                SyncHistory historyToDisplay = null;
                Iterator<SyncHistory> iterator = list.getAll();
                boolean found = false;
                boolean lastSyncSuccess = true;
                while (list != null && iterator.hasNext()) {
                    historyToDisplay = iterator.next();
                    if (historyToDisplay.Status == SyncRetCode.OK
                            || historyToDisplay.Status == SyncRetCode.PARTIAL_OK) {
                        found = true;
                        break;
                    }
                    lastSyncSuccess = false;
                }
                // Example: entries FAILED then OK give found true and lastSyncSuccess false. The
                // success time comes from the OK entry, but the per-database counts are left
                // unset.
                if (found) {
                    informations.setLastSyncSuccessTime(historyToDisplay.Date);
                    if (lastSyncSuccess && historyToDisplay.Databases != null &&
                            historyToDisplay.Databases.length > 0) {
                        for (int i = 0; i < historyToDisplay.Databases.length; i++) {
                            // Only the CONTACT database entry provides counts.
                            if (historyToDisplay.Databases[i].DatabaseName
                                    .equals(SyncDatabase.CONTACT)) {
                                // New contacts count both added and replaced items on the client
                                // side; for example, 3 added and 2 replaced give 5.
                                informations.setLastSyncNewContacts(historyToDisplay.Databases[i].ClientHistory.NumberAdded
                                        + historyToDisplay.Databases[i].ClientHistory.NumberReplaced);
                                informations.setTotalSyncedCount(historyToDisplay.Databases[i].NumberItemsInSyncTotal);
                                if (historyToDisplay.Databases[i].NumberItemsInSyncBySource != null &&
                                        !historyToDisplay.Databases[i].NumberItemsInSyncBySource.isEmpty()) {
                                    // Per-source counts become NabAccount entries marked
                                    // synchronizable and carrying their item count, and null
                                    // entries or keys are skipped. The account list is set only
                                    // when the map is non-empty.
                                    List<NabAccount> list_nabaccount = new ArrayList<NabAccount>(historyToDisplay.Databases[i].NumberItemsInSyncBySource.size());
                                    for (Map.Entry<SyncAccount, Integer> entry : historyToDisplay.Databases[i].NumberItemsInSyncBySource.entrySet()) {
                                        if (entry != null) {
                                            SyncAccount account = entry.getKey();
                                            if (account != null) {
                                                list_nabaccount.add(new NabAccount(account.getAccountDisplayName(), account.getAccountName(), account.getAccountType(),
                                                        account.isDefault(), account.isReadWrite(), true /*isSynchronizable*/, entry.getValue().intValue()));
                                            }
                                        }
                                    }
                                    informations.setListNabAccount(list_nabaccount);
                                }
                            }
                        }
                    }
                }
                // The status comes from getLast, separately from the search above, so it can
                // describe a different entry than the one that supplied the success time.
                if (list.getLast() != null) {
                    informations.setLastSyncStatus(toNabErrors(list.getLast().Status));
                }
            }
            // Storage is fetched with the caller's refresh flag and applied at once;
            // setStorageInformations skips a null storage.
            Storage storage = mSdkAccess.getUserDirectory().retrieveStorage(refresh);
            setStorageInformations(informations, storage);
        } catch (UserDirectoryException e) {
            mLog.e(TAG, "readContactInformations UserDirectoryException failed ", e);
            throw new NabException(e);
        } catch (Exception sex) {
            mLog.e(TAG, "readContactInformations failed ", sex);
            throw new NabException(sex);
        }
        mLog.d(TAG, "readContactInformations = " + informations);
    }

    /**
     * Looks for the CONTACT and CONTACT_NO_ACCOUNT entries among the storage data and stops once
     * both are found. A count whose entry is missing is left as it was.
     */
    private void setStorageInformations(NabSyncInformations informations, Storage storage) {
        if (storage != null) {
            Storage.Data contactStorage = null;
            Storage.Data contactStorageNoAccount = null;
            if (storage._datas != null) {
                // If a type repeats before the other type is seen, the later entry wins; for
                // example, CONTACT(10), CONTACT(12), CONTACT_NO_ACCOUNT(3) gives 12 and 3.
                for (Storage.Data data : storage._datas) {
                    if (data._type == Storage.Type.CONTACT) {
                        contactStorage = data;
                    }
                    if (data._type == Storage.Type.CONTACT_NO_ACCOUNT) {
                        contactStorageNoAccount = data;
                    }
                    if (contactStorage != null && contactStorageNoAccount != null) {
                        break;
                    }
                }
            }
            if (contactStorage != null) {
                mLog.d(TAG, "setStorageInformations : " + (int) contactStorage._number);
                // The cast narrows the number to int. CONTACT sets the server total and
                // CONTACT_NO_ACCOUNT sets the count to restore.
                informations.setTotalServerCount((int) contactStorage._number);
            }
            if (contactStorageNoAccount != null) {
                mLog.d(TAG, "contactStorageNoAccount : " + (int) contactStorageNoAccount._number);
                informations.setTotalContactCountToRestore((int) contactStorageNoAccount._number);
            }
        }
    }
    
    /**
     * Matches on account name and type only, ignoring display name and flags. A null account, a
     * null list or an empty list gives false.
     */
    private boolean isPresentIn(Account targetedAccount, List<SyncAccount> listTargetedAccount) {
        if (listTargetedAccount == null || targetedAccount == null || listTargetedAccount.isEmpty()) {
            return false;
        }
        for (SyncAccount account : listTargetedAccount) {
            if (targetedAccount.getAccountName().equals(account.getAccountName()) &&
                    targetedAccount.getAccountType().equals(account.getAccountType())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * OK and PARTIAL_OK both count as success and CANCELLED keeps its own status. Every other
     * code, including quota and authentication failures, becomes CONTACT_SYNC_STATUS_FAILED.
     */
    private NabErrors toNabErrors(SyncRetCode status) {
        NabErrors result;
        switch (status) {
            case OK:
            case PARTIAL_OK:
                result = NabErrors.CONTACT_SYNC_STATUS_SUCCEEDED;
                break;
            case CANCELLED:
                result = NabErrors.CONTACT_SYNC_STATUS_CANCELLED;
                break;
            default:
                result = NabErrors.CONTACT_SYNC_STATUS_FAILED;
                break;
        }
        return result;
    }
    
    /**
     * Try to connect to the sync process. Waits up to 60 seconds for the service to report
     * that it started or stopped.
     * 
     * @return true if the connection is successfully established, false otherwise.
     */
    @Override
    public boolean tryToConnect() {
        // Blocks the calling thread until the service reports started or stopped, or for at most
        // 60000 ms, then returns whether it is started. The flag is reset first so a previous
        // call's answer is not reused.
        mServiceStarted = false;
        try {
            // A new ServiceObserver is registered on each call. Any exception while reaching the
            // launcher, including a missing one, makes the method return false.
            mSdkAccess.getSynclauncher().registerServiceObserver(
                    new ServiceObserver() {
                        @Override
                        public void onServiceStarted() {
                            // The flag is written under the same monitor the waiter holds, so the
                            // waiter resumes only after the flag is set, even though notify comes
                            // first.
                            synchronized (mWaitServiceStarted) {
                                mWaitServiceStarted.notify();
                                mServiceStarted = true;
                            }
                        }

                        @Override
                        public void onServiceStopped() {
                            synchronized (mWaitServiceStarted) {
                                mWaitServiceStarted.notify();
                                mServiceStarted = false;
                            }
                        }
                    });
                    // A callback that fires before this block runs (a service already started
                    // answers at once) has set the flag, so there is nothing to wait for then.
                    synchronized (mWaitServiceStarted) {
                        while (true) {
                            try {
                                // A timeout or a stop leaves the flag false, so the method returns
                                // false. An interrupt clears the flag and the loop waits again for
                                // up to another 60000 ms.
                                if (!mServiceStarted) {
                                    mWaitServiceStarted.wait(60000L);
                                }
                                break;
                            } catch (InterruptedException e) {
                                mLog.e(TAG, "tryToConnect An InterruptedException occurred", e);
                                mServiceStarted = false;
                            }
                        }
                    }
        } catch (Exception sex) {
            mLog.e(TAG, "tryToConnect A SyncException occurred", sex);
            mServiceStarted = false;
        }
        return mServiceStarted;
    }

    @Override
    public void setAllowRoaming(boolean allowRoaming) throws NabException {
        // Same read-modify-write of the parameter map as setNetWork, changing only
        // SYNC_WHILE_ROAMING. A missing launcher is logged and the call returns normally.
        try {
            if (mSdkAccess.getSynclauncher() != null) {
                Map<SyncConfigKey, Object> params =
                        mSdkAccess.getSynclauncher().getSyncParameters();
                params.put(SyncConfigKey.SYNC_WHILE_ROAMING, allowRoaming);
                mSdkAccess.getSynclauncher().setSyncParameters(params);
            } else {
                mLog.e(TAG, "setAutoSync invalid getSynclauncher");
            }
        } catch (SyncException e) {
            mLog.e(TAG, "setAllowRoaming failed ", e);
            throw new NabException(e);
        }
    }
}
