package com.vallevel.service.sync;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.NetworkManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.service.userdirectory.IUserShareObject;
import com.vallevel.sync.client.engine.engineclient.BLastSyncInfos;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.http.BCookiesManager;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.tools.ApnParserConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.calendar.CalendarTools;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public abstract class SyncManager extends BAbstractServiceComponent
        implements CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener,
        PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener,
        PushNotificationManager.IPushNotificationListener, AccountController.IAccountsListener,
        IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent {

    protected static final boolean LOCAL_DEBUG;

    protected TSyncServiceParam _syncServiceParam;
    protected BASyncLauncher _remoteSyncManager;
    protected PhoneStateManager.PhoneStateShareObject _phoneStateShareObject;
    protected NetworkManager.INetworkEventRegister _networkEventRegister;
    private boolean _syncSuspendedBattery;
    private BCookiesManager _cookiesManager;

    private int _journalSize = TSyncServiceParam.DEFAULT_JOURNAL_SIZE;
    private boolean _syncStarted;
    private boolean _syncStopping;
    private boolean _waiting;
    private TSyncParam _syncParam;
    private ApnParserConfig _apnParserConfig;

    private TSyncParam _ongoingSyncParam;
    private BatteryExManager.BatteryExShareObject _batteryShareObject;
    private CredentialsManager.CredentialsShareObject _credentialsShareObject;

    private SyncRetryController _syncRetryController = null;
    private long _lastRetrySyncTime = 0L;

    private long _lastSyncTime = 0L;

    private boolean _switchingApn = false;

    private DataObserversManager.DataObserversManagerShareObject _contentChangedShareObject = null;

    private IUserShareObject _userDirectoryShareObject = null;

    private boolean _hasExternalCookies = false;

    protected Context _context;

    protected SyncSharedPreferencesController _sharedPreferencesManager = null;

    private AccountController _accountController = null;

    private SyncQueueController _syncQueueController;

    /**
     * Stores the calendar account whose hashCode matches the given hash as the sync account.
     * Nothing is done if it is already the stored one, and only an error is logged if no account
     * matches.
     */
    protected void saveCalendarAccount(final int iAccountHash) {
        // Check if this is not the current calendar account sync
        ContactAccount oContactAccount = CalendarTools.loadCalendarAccountForSync(_context);
        if (oContactAccount != null && oContactAccount.hashCode() == iAccountHash) {
            // nothing
            return;
        }

        // retrieve current accounts and search for the given hash
        String sName, sType;
        List<ContactAccount> lAccounts = CalendarTools.listCalendarAccounts(_context);
        if (lAccounts != null) {
            for (ContactAccount oAccount : lAccounts) {
                if (oAccount.hashCode() == iAccountHash) {
                    sName = oAccount.getName();
                    sType = oAccount.getType();
                    // save account
                    Log.d(CoreConfig.TAG_APP,
                            "SyncManager - saveCalendarAccount: saving account id " + iAccountHash + " as " + oAccount);
                    CalendarTools.saveCalendarAccountForSync(_context, _sharedPreferencesManager, sName, sType);
                    return;
                }
            }
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveCalendarAccount: no account id " + iAccountHash + " found.");
        } else {
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveCalendarAccount: no calendar accounts found on device!");
        }
    }

    private void removeStoredCookies() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - removeStoredCookies");
        }

        Map<String, Cookie> lCookies = _cookiesManager.getCookies();

        Iterator<String> oIt = lCookies.keySet().iterator();
        String sKey;
        Cookie oCookie;
        List<String> oCookiesToDelete = new ArrayList<String>();
        while (oIt.hasNext()) {
            sKey = oIt.next();
            oCookie = lCookies.get(sKey);

            // Only cookies whose comment holds the interface-specific marker are removed. Keys are
            // collected first and removed after the loop, so the map is not changed while its key
            // set is iterated.
            if (!TextUtils.isEmpty(oCookie.getComment())
                    && oCookie.getComment().contains("sdk_interface_specific_cookie")) {
                oCookiesToDelete.add(sKey);
            }
        }
        for (int i = 0; i < oCookiesToDelete.size(); i++) {
            lCookies.remove(oCookiesToDelete.get(i));
        }

        _hasExternalCookies = false;
    }

    protected TSyncParam getOngoingSyncParam() {
        return this._ongoingSyncParam;
    }

    protected void resumeLastSync() {
        // resumes the ongoing sync param if any, else rebuilds it from the last sync infos
        resumeLastSync(false);
    }

    protected void resumeLastSync(final boolean pbResumeStoppedSync) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - resumeLastSync");
        }

        TSyncParam oParamToResume = _ongoingSyncParam;

        if (oParamToResume == null) {
            BLastSyncInfos oLastSync = _remoteSyncManager.getSyncInfos().getLastSyncInfos();

            // 8197 is the error code also used when a start is dropped because the sync was
            // stopped; when asked to resume only a stopped sync, any other last error means there
            // is nothing to resume.
            if (pbResumeStoppedSync && (oLastSync.getLastSyncError() != 8197)) {// last sync was not stopped
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.TAG_APP,
                            "SyncManager - resumeLastSync - last sync not stopped");
                }
                return;
            }

            // The arrays are sized from the stored database count; slots with no matching entry,
            // or a null entry, stay 0.
            int iNbDBs = (int) oLastSync.getLastNbDatabases();
            int[] tDbIdList = new int[iNbDBs];
            int[] tSyncModes = new int[iNbDBs];
            TDataBaseParameters oDB;
            ArrayList<TDataBaseParameters> lDbs = oLastSync.getLastDatabases();

            if (lDbs != null) {
                Iterator<TDataBaseParameters> oItDb = lDbs.iterator();
                for (int i = 0; i < iNbDBs && oItDb.hasNext(); i++) {
                    oDB = oItDb.next();
                    if (oDB != null) {
                        tDbIdList[i] = oDB.DbId;
                        tSyncModes[i] = oDB.nSyncTask;
                    }
                }
            }

            // create new sync param from last sync infos
            oParamToResume = new TSyncParam(_context);
            oParamToResume.setDbIds(tDbIdList);
            oParamToResume.setSyncModes(tSyncModes);

            oParamToResume.setRoaming(syncWhileRoamingEx());
        }

        // Resumed syncs are never delayed and are queued to start as soon as possible.
        oParamToResume.setResume(true);
        oParamToResume.setCanBeDelayed(false);
        // start sync as soon as possible
        _syncQueueController.startSyncAsap(oParamToResume);
    }

    private void registerContentObserver() {

        if (_networkEventRegister != null) {
            _networkEventRegister.registerNetworkEvent(_syncQueueController);
        }

        if (_batteryShareObject != null)
            _batteryShareObject.registerBatteryEventListener(this);

        if (_userDirectoryShareObject != null) {
            _userDirectoryShareObject.registerListener("service.user.command.finalizeaccount", this);
            _userDirectoryShareObject.registerListener("service.user.command.login", this);
            _userDirectoryShareObject.registerListener("service.user.command.logout", this);
        }

        if (_phoneStateShareObject != null) {
            _phoneStateShareObject.registerPhoneState(this);
        }

        if (_credentialsShareObject != null) {
            _credentialsShareObject.registerListener(this);
        }
    }

    /**
     * Each share object is set to null after unregistering, so a second call does nothing.
     * registerContentObserver does not refill them, though.
     */
    private void unregisterContentObserver() {
        if (_networkEventRegister != null) {
            _networkEventRegister.unregisterNetworkEvent(_syncQueueController);
            _networkEventRegister = null;
        }

        if (_batteryShareObject != null) {
            _batteryShareObject.unregisterBatteryEventListener(this);
            _batteryShareObject = null;
        }

        if (_userDirectoryShareObject != null) {
            _userDirectoryShareObject.unregisterListener("service.user.command.finalizeaccount",
                    this);
            _userDirectoryShareObject.unregisterListener(
                    "service.user.command.login", this);
            _userDirectoryShareObject.unregisterListener(
                    "service.user.command.logout", this);
            _userDirectoryShareObject = null;
        }

        if (_phoneStateShareObject != null) {
            _phoneStateShareObject.unregisterPhoneState(this);
            _phoneStateShareObject = null;
        }
        if (_credentialsShareObject != null) {
            _credentialsShareObject.unregisterListener(this);
            _credentialsShareObject = null;
        }

    }

    protected void stopSync(boolean pbCallback, int iErrorCode) {
        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, "SyncManager - stopSync errorcode : " + iErrorCode);
        }
        // _syncStopping lets a start request that arrives during the stop wait for it instead of
        // being refused.
        if (_syncStarted) {
            _syncStopping = true;
            _remoteSyncManager.stopSync(pbCallback, iErrorCode);
        } else {
            // Even if sync was already stopped, we still have to warn that sync stopping state has been reached
            event(8, 8244, null, -1L, -1L, -1L, -1L, 8244);
        }
    }

    protected void waitEndSync() {
        if (_syncStarted) {
            _waiting = true;
            if (CoreConfig.DEBUG) {
                Log.v(CoreConfig.TAG_APP,
                        "SyncManager - startSync - sync already started, wait the end");
            }
            // Busy-waits in 100 ms steps until another thread clears _syncStarted, so the calling
            // thread is blocked for the whole of the running sync. An interrupt is swallowed and
            // the wait goes on.
            for (; _syncStarted; ) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            _waiting = false;
        }
    }

    private void startSyncIfPossible(TSyncParam pSyncParam) {
        if (pSyncParam == null) // no sync param, cannot do anything!
        {
            return;
        }

        // In native account mode an internal sync is also asked of the platform sync for the first
        // calendar or contacts database found. If that request is refused the sync still runs, but
        // in silent error mode, so no cannot-start broadcast is sent.
        if (!pSyncParam.isExternal()
                && _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, "SyncManager - startSyncIfPossible - ! not external ");
            }
            // not external sync

            String sAuthority = null;
            for (int dbId : pSyncParam.getDbIds()) {
                if (dbId == 2048) {
                    sAuthority = CalendarTools.Calendars.AUTHORITY;
                    break;
                } else if (dbId == 2) {
                    sAuthority = "com.android.contacts";
                    break;
                }
            }
            if (!TextUtils.isEmpty(sAuthority)) {
                if (!_accountController.requestSync(sAuthority, true)) {
                    // native sync request failed: go on, but without error broadcasts
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.TAG_APP,
                                "SyncManager - startSyncIfPossible - requestSync not launched ");
                    }
                    pSyncParam.setSilentErrorMode(true);
                }
            }
        }

        // complete all data from sync databases
        completeSyncDatabases(pSyncParam);

        // define the sync type per databases:
        setSyncModes(pSyncParam);

        // define sync notifications ui
        setSyncNotifsUI(pSyncParam);

        // define the transfer mode per connector
        setTransferModePerConnector(pSyncParam);

        int[] tDbID = pSyncParam.getDbIds();
        int[] tApiSyncModes = pSyncParam.getSyncModes();

        if (LOCAL_DEBUG) {
            Log.i(CoreConfig.TAG_APP,
                    "SyncManager - startSyncIfPossible - " + Arrays.toString(tDbID)
                            + " - " + Arrays.toString(tApiSyncModes));
        }

        if ((tDbID == null) || (tDbID.length == 0)) {
            Log.e(CoreConfig.TAG_APP, "SyncManager - startSync - invalid databases list.");
            sendSyncCannotStart(pSyncParam, 8194);
            return;
        }

        // A start request is refused while a sync runs, unless that sync is being stopped; in that
        // case the request goes on and waits below for the stopping sync to end.
        if (!_syncStopping) {
            if (_syncStarted) {
                Log.i(CoreConfig.TAG_APP,
                        "SyncManager - startSync - sync already started");
                sendSyncCannotStart(pSyncParam, 8219);
                return;
            }
        }

        _syncStopping = false;
        _syncParam = pSyncParam;

        // Only one caller may wait for the running sync to end; a second waiter is refused with
        // the same code as an already started sync.
        if (_waiting) {
            Log.i(CoreConfig.TAG_APP,
                    "SyncManager - startSync - sync already waiting");
            sendSyncCannotStart(pSyncParam, 8219);
            return;
        }
        waitEndSync();

        // A stop requested while waiting sets _syncStopping again, so this request is dropped
        // rather than started after the stopped sync.
        if (_syncStopping) {
            Log.i(CoreConfig.TAG_APP, "SyncManager - startSync - sync stopped");
            sendSyncCannotStart(pSyncParam, 8197);
            return;
        }
        _syncStarted = true;
        _syncSuspendedBattery = false;

        // check if account exist before auto sync...
        checkAccount();

        // checkAccount() is expected to fill the credentials share object; without it no sync can
        // run, so the started flag set just above is cleared before returning.
        if (_credentialsShareObject == null) {
            Log.i(CoreConfig.TAG_APP,
                    "SyncManager - startSync - no account we do nothing");
            _syncStarted = false;

            sendSyncCannotStart(pSyncParam,
                    8205);
            return;
        }

        // throttle retry syncs
        if (_syncParam.isRetrySync()) {
            // Retry syncs closer together than _retrySyncMinInterval are refused; the first retry
            // (time still 0) always passes. For example, with a 60000 ms minimum, a retry 20000 ms
            // after the last one is refused.
            if (_lastRetrySyncTime > 0) {
                long now = System.currentTimeMillis();
                if ((now - _lastRetrySyncTime) < _syncServiceParam._retrySyncMinInterval) {
                    _syncStarted = false;
                    sendSyncCannotStart(_syncParam,
                            8219);
                    return;
                }
            }
            _lastRetrySyncTime = System.currentTimeMillis();
        }

        // delay auto syncs that come too close to the previous one
        if (pSyncParam.getSyncType() == 2
                && pSyncParam.isCanBeDelayed() && _syncServiceParam._syncMinDelayInterval > 0) {
            String sAuthority = null;
            for (int dbId : tDbID) {
                if (dbId == 2048) {
                    sAuthority = CalendarTools.Calendars.AUTHORITY;
                    break;
                } else if (dbId == 2) {
                    sAuthority = "com.android.contacts";
                    break;
                }
            }
            if (!TextUtils.isEmpty(sAuthority)) {
                long lCurrent = System.currentTimeMillis();
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - startSyncIfPossible currentTime " + lCurrent + " _lastSyncTime "
                            + _lastSyncTime + " diff " + (lCurrent - _lastSyncTime) + " compare to delay "
                            + _syncServiceParam._syncMinDelayInterval);
                }
                if (lCurrent - _lastSyncTime < _syncServiceParam._syncMinDelayInterval) {
                    _syncStarted = false;

                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP,
                                "SyncManager - startSyncIfPossible - after the delay "
                                        + (_syncServiceParam._syncMinDelayInterval
                                        - (lCurrent - _lastSyncTime))
                        );
                    }
                    // don't launch sync immediately, but after a delay...
                    _syncQueueController.startSyncDelayed(pSyncParam,
                            _syncServiceParam._syncMinDelayInterval - (lCurrent - _lastSyncTime));
                    return;
                }
                // The last sync time is only updated when such a sync actually passes the delay
                // check, so other sync types never reset the delay window.
                _lastSyncTime = lCurrent;
            }
        }

        // check max number of syncs per day is reached:
        if (_syncServiceParam._maxNbDailySync > 0 && _syncParam.getSyncType() != 0) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP,
                        "SyncManager - startSync - check for daily sync over quota: "
                                + _syncServiceParam._maxNbDailySync);
            }
            int iCurrentNbSyncDaily = _sharedPreferencesManager.getPrefsNbSyncDaily();
            if (iCurrentNbSyncDaily > _syncServiceParam._maxNbDailySync) {
                Log.e(CoreConfig.TAG_APP, "SyncManager - startSync - sync over quota is reached, can not start sync");
                _syncStarted = false;
                sendSyncCannotStart(_syncParam, 8238);
                return;
            }
            // else increment sync quota counter
            _sharedPreferencesManager.setPrefsNbSyncDaily(iCurrentNbSyncDaily + 1);
        }

        if (_apnParserConfig != null) {
            // try to override APN configuration if needed
            _switchingApn = true;
            _apnParserConfig.checkAndSetValidApn(_context, _phoneStateShareObject);
            _switchingApn = false;
        }

        int iCanSyncRetCode = canLaunchSync(pSyncParam.isRoaming(), _syncParam.getSyncType() != 0);
        if (iCanSyncRetCode == 0) {
            // insert CurrentSyncInf table
            if (tDbID != null && tDbID.length > 0 && (tApiSyncModes != null) && (tApiSyncModes.length > 0)) {
                ContentValues values = new ContentValues(2);
                values.put("dbId", tDbID[0]);
                values.put("syncMode", tApiSyncModes[0]);

                _context.getContentResolver().insert(Sync.CurrentSyncInf.CONTENT_URI, values);

                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP,
                            "SyncManager - insertCurrentSyncInf - dbId = " + tDbID[0] + " syncMode = "
                                    + tApiSyncModes[0]);
                }
            }

            // send syncstarted broadcast
            sendSyncBroadcast(new Intent("send_api_event").putExtra(
                    "ApiLauncherClass", _apiLauncherClass).putExtra(
                    "sync_verb", "service.sync.SyncManager.syncstarted").putExtra(
                    "cookie", pSyncParam.getCookie()).putExtra(
                    "itemluid",
                    pSyncParam.getItemLuid()));

            if (_syncRetryController != null) {
                _syncRetryController.releaseRetry();
            }

            // From here the param is treated as an internal sync, so a resumed or queued copy goes
            // through the native account request again.
            pSyncParam.setExternal(false);

            setSyncParameters();
            int iSyncLauncherRetCode = launchSync(_syncParam);
            // launchSync's return code is passed to the queue so it can handle the end of this
            // request.
            if (_syncQueueController != null)
                _syncQueueController.onSyncEnd(pSyncParam, iSyncLauncherRetCode);
        } else {
            if (CoreConfig.DEBUG) {
                Log.i(CoreConfig.TAG_APP, "SyncManager - startSync - cannot launch the sync");
            }
            sendSyncCannotStart(pSyncParam, iCanSyncRetCode);

            _syncStarted = false;

            // When the sync cannot be launched, the sync types are still pushed to the launcher
            // and a history entry is written with the refusal code, so the failed attempt is
            // recorded.
            setSyncType(_remoteSyncManager, tApiSyncModes, tDbID, _syncParam.getSyncMainType());

            long lNow = System.currentTimeMillis();
            SyncProvider.saveHistory(_context, 0, lNow, 0, _remoteSyncManager.getSyncInfos().getLastSyncInfos()
                    .getLastSyncType(), (_syncParam.getSyncType() != 0), iCanSyncRetCode, 0, null, true, -1, null, _journalSize);
        }

        // non-manual syncs outside native account mode end the action here
        if (pSyncParam != null && pSyncParam.getSyncType() != 0) {
            if (_accountController != null
                    && _accountController.getAccountMode() != AccountController.AccountControllerMode.MODE_NATIVE)
                onActionEnd();
        }
    }

    protected void sendSyncCannotStart(TSyncParam pSyncParam, int iErrorCode) {
        // The param is stored first because sendSyncBroadcast reads the silent mode from
        // _syncParam, not from its argument.
        _syncParam = pSyncParam;

        // Silent error mode only hides the broadcast; the retry controller is still told of the
        // failure.
        if (!pSyncParam.isSilentErrorMode()) {
            sendSyncBroadcast(new Intent("send_api_event").putExtra(
                    "ApiLauncherClass", _apiLauncherClass).putExtra(
                    "sync_verb", "service.sync.SyncManager.synccannotstart").putExtra(
                    "syncretcode", iErrorCode).putExtra(
                    "syncdbs", pSyncParam.getDbIds()).putExtra(
                    "syncmodes", pSyncParam.getSyncModes()).putExtra(
                    "cookie", pSyncParam.getCookie()).putExtra(
                    "synctype", pSyncParam.getSyncType()));
        }

        if (_syncRetryController != null) {
            _syncRetryController.onSyncCannotStart(iErrorCode, pSyncParam.getDbIds(), pSyncParam
                    .getSyncModes());
        }
    }

    private void sendSyncBroadcast(Intent pBroadcast) {
        // A broadcast is dropped when there is no current param or it is in silent mode.
        if (_syncParam == null || _syncParam.isSilentMode()) {
            // should not send unexpected broadcast
            Log.i(CoreConfig.TAG_APP, "SyncManager - sendSyncBroadcast - SilentMode not valid");
            return;
        }
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - sendSyncBroadcast - SilentMode = "
                    + _syncParam.isSilentMode());
        }
        DeviceServiceApi.sendBroadcast(_context, pBroadcast.getAction(), pBroadcast);
    }

    private void unregisterAllContentListeners(int[] dbIds) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - unregisterAllContentListeners, for DBs "
                    + Arrays.toString(dbIds));
        }

        for (int dbId : dbIds) {
            switch (dbId) {
                case 2048: // calendar
                    if (_contentChangedShareObject != null) {
                        _contentChangedShareObject.unregisterListener(
                                DataObserversManager.NotificationContentChanged.EVENT, this);
                    }
                    break;

                case 2: // contacts
                    if (_contentChangedShareObject != null) {
                        if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) {
                            _contentChangedShareObject.unregisterListener(
                                    DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
                        }

                        _contentChangedShareObject.unregisterListener(
                                DataObserversManager.NotificationContentChanged.CONTACT, this);
                    }
                    break;
            }
        }
    }

    private void registerAllContentListeners(int[] dbIds) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SyncManager - registerAllContentListeners, for DBs "
                    + Arrays.toString(dbIds));
        }

        // check possible dbids or restricted list using preferences
        int[] prefDbIds = _sharedPreferencesManager
                .getDbIdsForAutoSync(getDeclaredDbIds());
        // A null preference list means no database may auto-sync, so no listener is registered at
        // all.
        if (prefDbIds == null) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, "SyncManager - registerAllContentListeners: no dbids for auto-sync.");
            }
            return;
        }

        boolean listenerMatch;
        // A database gets a listener only if it is both in the argument and in the preference
        // list. The SYNC_ACCOUNT listener for contacts is used only in raw contacts mode, and
        // unregisterAllContentListeners must check the same mode.
        for (int dbId : dbIds) {
            // only register this database id if contained in the call param and in the
            // preferences list
            listenerMatch = false;
            for (int prefDbId : prefDbIds) {
                if (prefDbId == dbId) {
                    listenerMatch = true;
                    break;
                }
            }
            if (listenerMatch) {
                switch (dbId) {
                    case 2048: // calendar
                        if (_contentChangedShareObject != null) {
                            _contentChangedShareObject.registerListener(
                                    DataObserversManager.NotificationContentChanged.EVENT, this);
                        }
                        break;

                    case 2: // contacts
                        if (_contentChangedShareObject != null) {
                            if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) {
                                _contentChangedShareObject.registerListener(
                                        DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);

                            }

                            _contentChangedShareObject.registerListener(
                                    DataObserversManager.NotificationContentChanged.CONTACT, this);
                        }
                        break;
                }
            }
        }
    }
}
