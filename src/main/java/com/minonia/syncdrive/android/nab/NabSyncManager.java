/*
 * Drives address-book synchronization by turning most requests into an asynchronous task that
 * works through a NabProxy and reports back through a NabResultHandler. Public methods pack their
 * arguments into a string-keyed map and call makeServiceCall. That method runs open() to register
 * a raw-contacts observer and a battery listener, then starts a SyncWsgServiceAsyncTask, whose
 * doInBackground performs the action and whose onEnd reads the result, retries expired-token and
 * invalid-URL results a bounded number of times and caches sync information. The manager, its
 * inner task and the battery callbacks share the auto-sync, syncing, battery-suspension and
 * forced-new-sync flags, which let a sync stopped by low battery resume and let auto-sync come
 * back once the battery is OK.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.NabAccount;
import com.minonia.syncdrive.android.nab.api.NabBatteryState;
import com.minonia.syncdrive.android.nab.api.NabExternalBattery;
import com.minonia.syncdrive.android.nab.api.NabSyncInformations;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the WS-G synchronization operations.
 */
public class NabSyncManager implements NabBatteryState {

    /**
     * Upper bound on retries in onEnd, used for both the expired-token counter and the invalid-URL
     * counter: with 3, the fourth consecutive failure of one kind is reported to the handler
     * instead of retried.
     */
    private static final int NB_RETRY_AUTH_INVALID_URL = 3;

    /**
     * TAG for debug
     */
    private static final String TAG = "NabSyncManager";


    /**
     * Age limit in milliseconds for cached sync information: once this much time has passed since
     * the last markFresh, a GET_SYNC_INFORMATIONS request goes to the service again even if no
     * contact changed.
     */
    private static final int DELAY_FOR_QUERY = 5000;

    private final Context mContext;

    private final Log mLog;
    /**
     * The Nab manager used by the WS-G tasks.
     */
    private NabManager mNabManager;

    /**
     * Optional battery source; when null, open() adds no listener and SYNCHRONIZE skips the
     * low-battery check.
     */
    private NabExternalBattery mINabExternalBattery;

    /**
     * Optional; when set, synchronize adds client identifier and platform headers to the request
     * parameters.
     */
    private INabParameter mINabParameter;

    /**
     * The Current nb of retry for authentication failures.
     */
    private int mRefreshTokenRetryCount = 0;

    /**
     * Consecutive RESULT_INVALID_URL results for SYNCHRONIZE, bounded by NB_RETRY_AUTH_INVALID_URL
     * and reset on success or final failure.
     */
    private int mRefreshAuthCount = 0;

    /**
     * Last known auto-sync state, refreshed from the proxy in refreshState and the battery actions
     * and set locally by setAutoSync and wsgSetAutoSync.
     */
    private boolean mAutoSync;

    /**
     * Last known syncing state; while true, GET_SYNC_INFORMATIONS is answered from the cache and
     * onBatteryLow proceeds even without a login.
     */
    private boolean mSyncing;

    /**
     * Cached sync information, stored when a SYNCHRONIZE or GET_SYNC_INFORMATIONS result succeeds
     * with extras; null until then.
     */
    private NabSyncInformations mNabSyncInformations;

    /**
     * Volatile guard so open() adds this object as battery listener only once; close() clears it
     * after removing the listener.
     */
    private volatile boolean mIsListening = false;

    /**
     * Set by BATTERY_LOW when it turned auto-sync off, so BATTERY_OK knows to turn it back on;
     * BATTERY_OK clears it afterwards.
     */
    private boolean mRestoreAutoSync = false;
    /**
     * True while a sync is held back by low battery, either refused up front in SYNCHRONIZE or
     * cancelled in BATTERY_LOW; drives the resume in BATTERY_OK and the "resume last sync"
     * parameter in synchronize.
     */
    private boolean mSyncSuspendedBattery = false;

    /**
     * Set when a cancel arrives while the sync is suspended by battery; the next synchronize then
     * asks for a new sync instead of resuming. BATTERY_OK clears it before its automatic resume.
     */
    private boolean mSyncForceNewSync = false;

    /**
     * Tracks whether the cached sync information may be outdated, using raw-contact change
     * notifications plus the DELAY_FOR_QUERY age limit.
     */
    private static class ContactCountContentObserver extends ContentObserver {
        private long lastRefreshTime;
        /**
         * Starts true so the first GET_SYNC_INFORMATIONS after open() always queries the service.
         */
        private boolean stale = true;

        ContactCountContentObserver() {
            // No Handler is given, so change notifications are not posted to a looper.
            super(null);
            lastRefreshTime = System.currentTimeMillis();
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            stale = true;
        }

        /**
         * Example: markFresh at t=0 and no contact change gives false at t=3000 ms and true at
         * t=6000 ms; any onChange in between makes it true at once.
         */
        public boolean shouldRefresh() {
            return stale || (System.currentTimeMillis() - lastRefreshTime > DELAY_FOR_QUERY);
        }

        /**
         * Called by onEnd when a successful result carries extras, restarting the age limit.
         */
        public void markFresh() {
            stale = false;
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    /**
     * Null until open() succeeds and again after close() or a failed registration;
     * GET_SYNC_INFORMATIONS treats null as "always query the service".
     */
    private ContactCountContentObserver mContactCountContentObserver;

    /**
     * Single listener slot; notifySyncListener uses it to obtain the handler for a sync resumed
     * after the battery recovers.
     */
    private NabSyncListener mSyncListener;

    /**
     * The returned handler receives the outcome of the sync that was started; auto-sync is passed
     * as true when the sync is a battery-recovery resume.
     */
    public interface NabSyncListener {
        NabResultHandler onNabSyncStarted(boolean bAutoSync);
    }

    /**
     * Constructor.
     */
    public NabSyncManager(Context context, Log log, final NabManager nabManager, NabExternalBattery batteryState,
            INabParameter iNabParameter) {
        mContext = context;
        mLog = log;
        mNabManager = nabManager;
        mINabExternalBattery = batteryState;
        mINabParameter = iNabParameter;
    }

    public void registerSyncListener(NabSyncListener listener) {
        mSyncListener = listener;
    }

    public void unregisterSyncListener(NabSyncListener listener) {
        mSyncListener = null;
    }

    /**
     * Idempotent and run before every service call: the observer is created only when absent and
     * the battery listener is added only when not yet listening.
     */
    public void open() {
        if (mContactCountContentObserver == null) {
            mContactCountContentObserver = new ContactCountContentObserver();
            try {
                // Watches only the raw-contacts URI itself, because notifyForDescendants is false.
                mContext.getContentResolver().registerContentObserver(
                    ContactsContract.RawContacts.CONTENT_URI, false, mContactCountContentObserver);
            } catch (Exception ex) {
                mLog.e(TAG, "open exception : ", ex);
                // Resetting to null lets a later open() retry registration; until then sync
                // information is never served from the cache.
                mContactCountContentObserver = null;
            }
        }
        if (mINabExternalBattery != null && !mIsListening) {
            mINabExternalBattery.addListener(this);
            mIsListening = true;
        }
    }

    public void close() {
        if (mContactCountContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactCountContentObserver);
            mContactCountContentObserver = null;
        }
        // Removes the listener and clears the guard so a later open() can add it again.
        if (mINabExternalBattery != null) {
            mINabExternalBattery.removeListener(this);
            mIsListening = false;
        }
    }

    @Override
    public void onBatteryLow() {
        mLog.d(TAG, "onBatteryLow[0x%h]", this);
        // Acts when a login happened or a sync is known to be running; the BATTERY_LOW action then
        // cancels any running sync and turns auto-sync off.
        if (mNabManager.isLoginCalled() || mSyncing) {
            makeServiceCall(true, NabActions.BATTERY_LOW, null, null);
        } else {
            mLog.d(TAG, "onBatteryLow, no login called");
        }
    }

    @Override
    public void onBatteryOk() {
        mLog.d(TAG, "onBatteryOk[0x%h]", this);
        if (mNabManager.isLoginCalled()) {
            // Only posts BATTERY_OK when there is something to undo: a suspended sync to resume or
            // an auto-sync to restore.
            if (mSyncSuspendedBattery || mRestoreAutoSync)
                makeServiceCall(true, NabActions.BATTERY_OK, null, null);
        } else {
            mLog.d(TAG, "onBatteryOk, no login called");
        }
    }

    /**
     * Each call builds a fresh task; open() runs first so the cache observer and battery listener
     * exist before the task reads them.
     */
    private void makeServiceCall(boolean bCheckAuth, NabActions action, Map<String, Object> params,
        final NabResultHandler handler) {
        mLog.d(TAG, "makeServiceCall : bCheckAuth " + bCheckAuth + " action " + action);
        open();
        new SyncWsgServiceAsyncTask(bCheckAuth, action, params, handler).execute();
    }

    /**
     * A null params map is replaced by an empty one, so callers may pass null; otherwise the
     * caller's map is modified in place.
     */
    public void synchronize(Map<String, Object> params, final NabResultHandler handler) {
        mLog.d(TAG, "synchronize");
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // Asks the service to continue the sync that low battery interrupted.
        if (mSyncSuspendedBattery) {
            params.put("sync-force-resume-last-sync", true);
            params.put("sync-force-new-sync", false);
        }
        // Checked after the suspension case so it wins when both flags are set: both keys are
        // overwritten with resume=false, new-sync=true.
        if (mSyncForceNewSync) {
            params.put("sync-force-resume-last-sync", false);
            params.put("sync-force-new-sync", true);
        }
        // The headers map uses the names returned by the parameter object as keys, so the service
        // receives the client identifier and the platform.
        if (mINabParameter != null) {
            final Map<String, String> extraHearder = new HashMap<String, String>();
            extraHearder.put(mINabParameter.getHeaderClientIdentifier(), mINabParameter.getIdentifier());
            extraHearder.put(mINabParameter.getHeaderClientPlatform(), mINabParameter.getPlatform());
            params.put("sync-headers", extraHearder);
        }
        // Cleared before the task runs so the resume request is sent once; if the battery is still
        // low, SYNCHRONIZE in the task sets it again.
        mSyncSuspendedBattery = false;
        makeServiceCall(true, NabActions.SYNCHRONIZE, params, handler);
    }

    public void cancel() {
        mLog.d(TAG, "cancel");
        myCancel(null);
    }

    /**
     * With a null proxy the cancel goes through a new CANCEL_SYNC task; a task already holding a
     * proxy, as in BATTERY_LOW, passes it so the cancel happens directly on that connection.
     */
    protected void myCancel(final NabProxy proxy) {
        mLog.d(TAG, "myCancel");
        if (mNabManager.isLoginCalled()) {
            // A battery-suspended sync is not running, so nothing is cancelled; the next
            // synchronize instead starts a new sync rather than resuming.
            if (mSyncSuspendedBattery) {
                mSyncForceNewSync = true;
                mSyncSuspendedBattery = false;
            } else {
                if (proxy == null)
                    makeServiceCall(true, NabActions.CANCEL_SYNC, null, null);
                else
                    proxy.getSynchronization().cancelOngoingSyncOp();
            }
        } else {
            mLog.d(TAG, "cancel, no sync processing");
        }
    }

    /**
     * Runs without an authentication check, unlike the sync and settings requests.
     */
    public void retrieveAccounts(final NabResultHandler handler) {
        mLog.d(TAG, "retrieveAccounts");
        makeServiceCall(false, NabActions.GET_SYNC_ACCOUNT, null, handler);
    }

    /**
     * Fire-and-forget: no handler is given, so the result is not reported.
     */
    public void setAccounts(final List<NabAccount> nabAccounts) {
        mLog.d(TAG, "setAccounts");
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("nab_accounts", nabAccounts);
        makeServiceCall(false, NabActions.SET_SYNC_ACCOUNT, params, null);
    }

    /**
     * The full flag is always put in the map because the task unboxes it without a null check.
     */
    public void retrieveSyncInformations(final NabResultHandler handler, boolean full) {
        mLog.d(TAG, "retrieveSyncInformations");
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("nab_sync_informations_full", full);
        makeServiceCall(true, NabActions.GET_SYNC_INFORMATIONS, params, handler);
    }

    /**
     * Returns only the cache and never calls the service; use retrieveSyncInformations to update
     * it.
     */
    public NabSyncInformations getSyncInformations() {
        mLog.d(TAG, "getSyncInformations");
        return mNabSyncInformations;
    }

    /**
     * Runs synchronously on the given proxy; on NabException both flags keep their previous
     * values.
     */
    public void refreshState(final NabProxy proxy) {
        try {
            mAutoSync = proxy.getSynchronization().isAutoSyncEnabled();
            mSyncing = proxy.getSynchronization().isSyncing();
            setSyncState(mSyncing);
        } catch (NabException e) {
            mLog.e(TAG, "setAutoSync", e);
        }
    }

    public boolean isAutoSyncEnabled() {
        mLog.d(TAG, "isAutoSyncEnabled");
        return mAutoSync;
    }

    public boolean isSyncing() {
        mLog.d(TAG, "isSyncing");
        return mSyncing;
    }

    public void setAutoSync(final boolean autoSync, final NabResultHandler handler) {
        mLog.d(TAG, "setAutoSync");
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("nab_auto_sync", autoSync);
        makeServiceCall(true, NabActions.SET_AUTO_SYNC, params, handler);
        // The local flag changes at once, before the task has run; the task sets it again when the
        // service call succeeds.
        mAutoSync = autoSync;

    }

    public void setNetWork(final boolean onlyWifi, final NabResultHandler handler) {
        mLog.d(TAG, "setNetWork");
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("nab_only_wifi", onlyWifi);
        makeServiceCall(true, NabActions.SET_NETWORK, params, handler);

    }

    public void setAllowRoaming(final boolean allowRoaming, final NabResultHandler handler) {
        mLog.d(TAG, "setAllowRoaming");
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("nab_allow_roaming", allowRoaming);
        makeServiceCall(true, NabActions.SET_ALLOW_ROAMING, params, handler);
    }

    /**
     * Only records the value; no listener is notified here.
     */
    public void setSyncState(final boolean syncing) {
        if (mSyncing == syncing) {
            return;
        }

        mSyncing = syncing;
    }

    /**
     * Notifies the listener that a sync was started.
     * @return the listener's result handler, or null if no listener is registered
     */
    private NabResultHandler notifySyncListener(final boolean autometic) {
        // Used when BATTERY_OK resumes a sync on its own, so the resumed sync reports to the
        // listener's handler.
        mLog.d(TAG, "notifySyncListener : send syncing");
        if (mSyncListener != null) {
            return mSyncListener.onNabSyncStarted(autometic);
        } else {
            mLog.e(TAG, "notifySyncListener : mSyncListener null!");
        }
        return null;
    }

    /**
     * Non-static inner class, so every task reads and writes the enclosing manager's flags,
     * counters and cache directly.
     */
    public class SyncWsgServiceAsyncTask extends WsgServiceAsyncTask {

        /**
         * Passed to initTaskInBackground to decide whether authentication is checked before the
         * action runs.
         */
        private boolean mbCheckAuth = true;

        /**
         * Constructor.
         */
        public SyncWsgServiceAsyncTask(boolean bCheckAuth, NabActions action, Map<String, Object> params, final NabResultHandler handler) {
            super(mLog, action, params, handler, mNabManager);
            mbCheckAuth = bCheckAuth;
        }

        /**
         * Every caller in this class passes false, so the service call gets no completion listener
         * and the local flag is updated right after it returns.
         */
        private void wsgSetAutoSync(final boolean autoSync, boolean bHasListener) throws NabException {
            mNabProxy.getSynchronization().setAutoSync(autoSync, bHasListener ? this : null);
            mAutoSync = autoSync;
        }
        
        @Override
        protected OperationResult doInBackground() {
            try {
                // A non-null result here ends the task early and goes straight to onEnd; only a
                // null result lets the action below run.
                OperationResult result = initTaskInBackground(mbCheckAuth);
                
                if (result == null) {
                    switch (mAction) {
    
                        // Refuses to start on low battery or when the service already reports a
                        // running sync; otherwise starts the sync with this task as callback and
                        // marks it running.
                        case SYNCHRONIZE:
                            // Check battery state
                            if (mINabExternalBattery != null && !mINabExternalBattery.isOk()) {
                                result = new OperationResult();
                                result.setCode(OperationResult.RESULT_LOW_BATTERY);
                                // Marks the sync as suspended so BATTERY_OK starts it
                                // automatically later.
                                mSyncSuspendedBattery = true;
                            } else if (mNabProxy.getSynchronization().isSyncing()) {
                                // Check first whether a sync is already running
                                mLog.d(TAG, "SYNCHRONIZE sync already in progress");
                                result = new OperationResult();
                                result.setCode(OperationResult.RESULT_ALREADY_IN_PROGRESS);
                            } else {
                                // Then call the WS-G synchronize operation
                                result = mNabProxy.getSynchronization().initiateSyncNow(mParams, null, this);
                                setSyncState(true);
                            }
                            break;
    
                        // Cancels directly on the proxy; this is the path used when myCancel has
                        // no proxy of its own.
                        case CANCEL_SYNC:
                            mNabProxy.getSynchronization().cancelOngoingSyncOp();
                            result = new OperationResult();
                            break;
    
                        case GET_SYNC_ACCOUNT:
                            final List<NabAccount> accounts = mNabProxy.getSynchronization().getSyncAccounts();
                            // When the service returns null, result stays null and onEnd reports
                            // nothing to the handler.
                            if (accounts != null) {
                                final Map<String, Object> params = new HashMap<String, Object>();
                                params.put("nab_accounts", accounts);
                                result = new OperationResult();
                                result.setExtras(params);
                            }
                            break;
    
                        case SET_SYNC_ACCOUNT:
                            final List<NabAccount> nabAccounts = (List<NabAccount>) mParams.get("nab_accounts");
                            mNabProxy.getSynchronization().setSyncAccounts(nabAccounts, null);
                            result = new OperationResult();
                            break;
    
                        case GET_SYNC_INFORMATIONS:
                            // Served from the cache while a sync runs, or when the observer saw no
                            // change and the cache is younger than DELAY_FOR_QUERY; otherwise the
                            // service is asked.
                            if (mSyncing || (mContactCountContentObserver != null
                                && !mContactCountContentObserver.shouldRefresh())) {
                                mLog.d(TAG, "GET_SYNC_INFORMATIONS taken in the cache");
                                final Map<String, Object> extras = new HashMap<String, Object>();
                                extras.put("nab_sync_informations", mNabSyncInformations);
                                result = new OperationResult();
                                result.setExtras(extras);
                            } else {
                                // The service is called with this task as callback; for a full
                                // request result stays null here, and for a partial request the
                                // cached value is returned at once.
                                mNabProxy.getSynchronization().retrieveSyncInformations(this,
                                    (Boolean) mParams.get("nab_sync_informations_full"));
                                if (!(Boolean) mParams.get("nab_sync_informations_full")) {
                                    mLog.d(TAG, "GET_SYNC_INFORMATIONS partially taken in the cache");
                                    final Map<String, Object> extras = new HashMap<String, Object>();
                                    extras.put("nab_sync_informations", mNabSyncInformations);
                                    result = new OperationResult();
                                    result.setExtras(extras);
                                }
                            }
                            break;
    
                        case SET_AUTO_SYNC:
                            final Boolean autoSync = (Boolean) mParams.get("nab_auto_sync");
                            wsgSetAutoSync(autoSync, false);
                            result = new OperationResult();
                            break;
    
                        case SET_NETWORK:
                            final Boolean onlyWifi = (Boolean) mParams.get("nab_only_wifi");
                            mNabProxy.getSynchronization().setNetWork(onlyWifi);
                            result = new OperationResult();
                            break;
    
                        case SET_ALLOW_ROAMING:
                            final Boolean allowRoaming = (Boolean) mParams.get("nab_allow_roaming");
                            mNabProxy.getSynchronization().setAllowRoaming(allowRoaming);
                            result = new OperationResult();
                            break;
    
                        // Reads fresh flags from the service before deciding, since the local
                        // copies may be out of date.
                        case BATTERY_LOW:
                            mAutoSync = mNabProxy.getSynchronization().isAutoSyncEnabled();
                            mSyncing = mNabProxy.getSynchronization().isSyncing();
                            mLog.d(TAG, "BATTERY_LOW " + "mAutoSync" + mAutoSync + " mSyncing " + mSyncing);
                            if (mSyncing) {
                                // Runs before mSyncSuspendedBattery is set: with the flag still
                                // false, myCancel cancels on this proxy instead of taking its
                                // "already suspended" branch. myCancel does nothing when no login
                                // was called.
                                myCancel(mNabProxy);
                                mSyncSuspendedBattery = true;
                            }
                            // Remembers that auto sync was on before it is switched off, so
                            // BATTERY_OK can restore it. BATTERY_OK clears the flag so an older
                            // value cannot cause a wrong restore.
                            if (mAutoSync) {
                                mRestoreAutoSync = true;
                                wsgSetAutoSync(false, false);
                            }                    
                            result = new OperationResult();
                            break;
                            
                        // Resumes a battery-suspended sync and restores auto-sync, using fresh
                        // flags from the service.
                        case BATTERY_OK:
                            mAutoSync = mNabProxy.getSynchronization().isAutoSyncEnabled();
                            mSyncing = mNabProxy.getSynchronization().isSyncing();
                            mLog.d(TAG, "BATTERY_OK " + "mAutoSync" + mAutoSync + " mSyncing " + mSyncing + " _syncSuspendedBattery " + mSyncSuspendedBattery);
                            // Skips the resume when the service already reports a running sync.
                            if (mSyncSuspendedBattery && !mSyncing) {
                                // Cleared so synchronize asks to resume the interrupted sync
                                // instead of starting a new one.
                                mSyncForceNewSync = false;
                                setSyncState(true);
                                // synchronize posts a separate SYNCHRONIZE task; the listener's
                                // handler, or null when no listener is registered, receives its
                                // outcome.
                                synchronize(null, notifySyncListener(true));
                            }
                            // Cleared whether or not a resume happened, so an old suspension
                            // cannot trigger a later resume.
                            mSyncSuspendedBattery = false;
                            // Auto-sync is turned back on only if BATTERY_LOW switched it off and
                            // it is still off now.
                            if (mRestoreAutoSync && !mAutoSync) {
                                wsgSetAutoSync(true, false);
                            }
                            mRestoreAutoSync = false;
                            result = new OperationResult();
                            break;
                    }
                }
                return result;
            } catch (NabException e) {
                // Any NabException from init or an action becomes a RESULT_FAILED result for
                // onEnd.
                mLog.e(TAG, "Operation Result Code " + e.getErrorCode(), e);
                
                OperationResult result = new OperationResult();
                result.setCode(OperationResult.RESULT_FAILED);
                return result;
                
             }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEnd(final OperationResult result) {
            mLog.d(TAG, "onEnd : " + mAction);
            // The syncing flag is cleared for any non-null sync result, even when no handler is
            // attached.
            if (mAction == NabActions.SYNCHRONIZE && result != null) {
                setSyncState(false);
            }
            
            // Without a handler, results are not interpreted and the task only disconnects.
            if (hasResultHandler()) {
                
                try {
                    switch (mAction) {
    
                        case SYNCHRONIZE:
                            if (result != null) {
                                mLog.d(TAG, "Sync Operation Result Code " + result.getCode());
                                setSyncState(false);
                                if (result.getCode() == OperationResult.RESULT_SUCCEEDED) {
                                    // cache the sync information
                                    if (result.getExtras() != null) {
                                        // A successful sync makes the cache fresh again,
                                        // restarting the DELAY_FOR_QUERY window.
                                        if (mContactCountContentObserver != null)
                                            mContactCountContentObserver.markFresh();
                                        mNabSyncInformations = (NabSyncInformations) result.getExtras().get("nab_sync_informations");
                                    }
                                    // Both retry counters are reset after success, and the remote
                                    // access activity time is refreshed.
                                    onNabCallSuccess(mAction, result.getExtras());
                                    
                                    // reset counter
                                    mRefreshTokenRetryCount = 0;
                                    mRefreshAuthCount = 0;
                                    
                                    // sync done and auth valid, set the activity time to now
                                    mNabManager.getRemoteAccess().refreshActivity();
                                    break;
    
                                } else if (result.getCode() == OperationResult.RESULT_TOKEN_EXPIRED) {
                                    mLog.d(TAG, "Sync Operation RESULT_TOKEN_EXPIRED " + mRefreshTokenRetryCount);
                                    mRefreshTokenRetryCount ++;
                                    // Example: counter 0 becomes 1, 2 and 3 with three new-token
                                    // requests; at 4 it exceeds 3 and falls through to the counter
                                    // reset and failure report.
                                    if (mRefreshTokenRetryCount <= NB_RETRY_AUTH_INVALID_URL) {
                                        mNabManager.getNewAuthenticationToken(mParams, getResultHandler(), true);
                                        // Exits the switch, so the handler is not told of a
                                        // failure while a new token is being requested.
                                        break;
                                    } else {
                                        mLog.d(TAG, "Sync Operation nb of token retries reached");
                                    }
                                } else if (result.getCode() == OperationResult.RESULT_INVALID_URL) {
                                    mLog.d(TAG, "Sync Operation RESULT_INVALID_URL " + mRefreshAuthCount);
                                    mRefreshAuthCount ++;
                                    // Same bound as the token retries but with its own counter;
                                    // the fourth consecutive invalid URL is reported as a failure.
                                    if (mRefreshAuthCount <= NB_RETRY_AUTH_INVALID_URL) {
                                        mLog.d(TAG, "Sync Operation RESULT_INVALID_URL, getNewAuthenticationToken");
                                        mNabManager.getNewAuthenticationToken(mParams, getResultHandler(), true);
                                        break;
                                    }
                                } else if (result.getCode() == OperationResult.RESULT_CANCELLED || result.getCode() == OperationResult.RESULT_NOT_COMPLETED) {
                                    // A sync cancelled or left incomplete because of low battery
                                    // is reported to the handler as RESULT_LOW_BATTERY, not as a
                                    // plain cancel.
                                    if (mSyncSuspendedBattery) {
                                        result.setCode(OperationResult.RESULT_LOW_BATTERY);
                                    }
                                }
                                // reset counter
                                mRefreshTokenRetryCount = 0;
                                // Both counters are reset before reporting so the next sync starts
                                // with a full retry budget.
                                mRefreshAuthCount = 0;
                                onNabCallFail(new NabException(result.getCode()));
                            }
    
                            break;
    
                        case GET_SYNC_INFORMATIONS:
                            // Same success handling as SYNCHRONIZE, but only the token counter is
                            // used and the invalid-URL counter is left alone.
                            if (result != null) {
    
                                if (result.getCode() == OperationResult.RESULT_SUCCEEDED) {
                                    if (result.getExtras() != null) {
                                        if (mContactCountContentObserver != null)
                                            mContactCountContentObserver.markFresh();
                                        mNabSyncInformations = (NabSyncInformations) result.getExtras().get("nab_sync_informations");
                                    }
                                    onNabCallSuccess(mAction, result.getExtras());
                                    break;
    
                                } else if (result.getCode() == OperationResult.RESULT_TOKEN_EXPIRED) {
                                    mLog.d(TAG, "GET_SYNC_INFORMATIONS Operation RESULT_TOKEN_EXPIRED " + mRefreshTokenRetryCount);
                                    mRefreshTokenRetryCount ++;
                                    if (mRefreshTokenRetryCount <= NB_RETRY_AUTH_INVALID_URL) {
                                        // A new token is requested without waiting, and the
                                        // handler is told of success at once with the cached
                                        // information, or with an empty map when nothing is
                                        // cached.
                                        mNabManager.getNewAuthenticationToken(mParams, getResultHandler(), false);
                                        final Map<String, Object> params = new HashMap<String, Object>();
                                        if (mNabSyncInformations != null)
                                            params.put("nab_sync_informations", mNabSyncInformations);
                                        result.setExtras(params);
                                        onNabCallSuccess(mAction, result.getExtras());
                                        break;
                                    } else {
                                        mLog.d(TAG, "GET_SYNC_INFORMATIONS Operation nb of token retries reached");
                                    }
                                }
                                // reset counter
                                mRefreshTokenRetryCount = 0;
                                // Reached for any other code or once token retries run out; the
                                // counter is reset before reporting.
                                onNabCallFail(new NabException(result.getCode()));
                            }
                            break;
    
                        // All other actions map RESULT_SUCCEEDED to success and any other code to
                        // failure; a null result reports nothing.
                        default:
                            if (result != null) {
                                mLog.d(TAG, "Operation Result Code " + result.getCode());
                                mLog.d(TAG, "Operation Result Extra : " + result.getExtras());
                                if (result.getCode() == OperationResult.RESULT_SUCCEEDED) {
                                    onNabCallSuccess(mAction, result.getExtras());
                                } else {
                                    onNabCallFail(new NabException(result.getCode()));
                                }
                            }
                            break;
                    }
    
                } catch (Exception ex) {
                    // An exception while dispatching to the handler is logged so that disconnect
                    // below still runs.
                    mLog.e(TAG, "onEnd", ex);
                }
            }
            // Runs on every path through onEnd, with or without a handler.
            disconnect();
        }
    }
}
