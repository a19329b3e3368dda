package com.vallevel.service.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.sync.client.connector.TConnectorParameters;
import com.vallevel.sync.client.engine.engineclient.BLastSyncInfos;
import com.vallevel.sync.client.engine.engineclient.CLIENTENUM;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.SyncLauncher;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.network.Network3GTools;
import java.util.ArrayList;
import java.util.Arrays;

abstract public class SyncManager extends BAbstractServiceComponent implements
    CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener,
    PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener,
    PushNotificationManager.IPushNotificationListener, AccountController.IAccountsListener,
    IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent
{
    // Logging
    protected final static boolean LOCAL_DEBUG;

    // services core
    protected Context _context;

    // Api
    protected TSyncServiceParam            _syncServiceParam;

    // Preferences manager
    protected SyncSharedPreferencesController _sharedPreferencesManager = null;

    private String _serverUrl = null;
    private int _journalSize = TSyncServiceParam.DEFAULT_JOURNAL_SIZE;
    private SyncRetryController _syncRetryController = null;
    private SyncScheduleController _syncScheduleController = null;

    // Current phone information
    protected PhoneStateManager.PhoneStateShareObject        _phoneStateShareObject;

    private boolean _forceNextSyncToSlowSync = false;

    private Network3GTools _network3GTools;

    // Multi Registration Account
    private AccountController _accountController = null;
    private String _login = null;
    private String _psw = null;

    private boolean _syncStarted;

    private TSyncParam _ongoingSyncParam;

    private boolean _syncStopping;

    private PowerManager.WakeLock   _wakeLock;
    private WifiManager.WifiLock   _wifiLock;


    // sync manager
    protected IConnectorFactory _connectorFactory;
    protected BASyncLauncher    _remoteSyncManager;


    /**
     * Launches sync
     *
     * @param iSyncParam TSyncParam
     * @return Error code, or 0 if the sync is successful
     */
    @SuppressLint("Wakelock")
    protected int launchSync(TSyncParam iSyncParam)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - launchSync() - [HISTORY]");
        }
        // -1 is returned only if an exception happens before startSync returns.
        int retCode = -1;
        try
        {
            setHttpHeader(iSyncParam);

            if (CoreConfig.DEBUG)
            {
                Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Acquire WakeLock " + _wakeLock.toString());
            }
            // Acquired before the sync and released in the finally block.
            _wakeLock.acquire();

            if (LOCAL_DEBUG)
            {
                Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Acquire WifiLock " + _wifiLock.toString());
            }
            _wifiLock.acquire();

            // unregister data/sms observers during the sync
            if (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
            {
                this.unregisterAllContentListeners(iSyncParam.getDbIds());
            }

            if(LOCAL_DEBUG)
            {
                Log.v(CoreConfig.TAG_APP, "SyncManager - startSync - multi databases");
            }
            // Stored before startSync so the parameters stay reachable while the sync runs; they
            // are kept only when the sync was interrupted or is stopping, and cleared otherwise.
            _ongoingSyncParam = iSyncParam;
            retCode = this.startSync(iSyncParam);
            // 8196, 8233, 8243 or a pending stop keep _ongoingSyncParam set; any other result,
            // including success, clears it at 132.
            if (retCode == 8196
                    || retCode == 8233
                    || retCode == 8243
                    || _syncStopping)
            {
                // Sync interrupted or stopping: keep the ongoing sync parameters
            }
            else
            {
                _ongoingSyncParam = null;
            }

            // Only taken when authentication is not by MSISDN; the two preferences are committed
            // only if one of them actually changed.
            if (retCode == 8209 && !_syncServiceParam._authMsisdn)
            {
                boolean needUpdateAccount = false;
                if(_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
                {
                    _sharedPreferencesManager.putInt("SyncAtAnyChange", 1);
                    needUpdateAccount = true;
                }

                if(_sharedPreferencesManager.getInt("SyncSchedule", 1) != 1)
                {
                    _sharedPreferencesManager.putInt("SyncSchedule", 1);
                    needUpdateAccount = true;
                }

                if (needUpdateAccount)
                {
                    _sharedPreferencesManager.commit();
                }

                enableAutoSync(false, true);
            }
            else if (retCode == 8223)
            {
                // Notify the account controller
                if (_accountController != null)
                {
                    _accountController.enableAutoSync(false, false, 2);
                }

                _sharedPreferencesManager.putInt("SyncAtAnyChange", 1);
                _sharedPreferencesManager.putInt("SyncSchedule", 1);
                _sharedPreferencesManager.commit();
            }


            // Re-register the observers after the sync
            if (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
            {
                this.registerAllContentListeners(iSyncParam.getDbIds());
            }

            //Launch new schedule
            _syncScheduleController.restartSchedule();

            // A 0 from startSync is replaced by the last sync error recorded by the launcher, so
            // the checks below see a warning code rather than plain success.
            if (retCode == 0)
            {
                // get the error to check if it's a warning or not
                retCode = _remoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncError();
            }

            // DeleteOnExport
            if ( (retCode == 0 || retCode == 8225)
                    && iSyncParam.isDeleteOnExport())
            {
                _syncServiceParam._deleteOnExport = false;
                _sharedPreferencesManager.putBoolean("prefdeleteOnExport", false);
                _sharedPreferencesManager.commit();
            }

            // Disable automatic sync if retCode is bad
            if (retCode == 8206)
            {
                enableAutoSync(false, false);
            }
            else if  (retCode == 8221)
            {
                enableAutoSync(false, false);
            }
            else if(retCode == 8210)
            {
                if(LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync - UNKNOWN_DEVICE disable auto sync");
                }
                enableAutoSync(false, true);
            }
            else if (retCode == 8215)
            {
                enableAutoSync(false, true);
            }
            else if  (retCode == 8220)
            {
            }
            else if (retCode == 8208)
            {
                enableAutoSync(false, true);
            }
            // Normal sync errors
            else if (retCode == 8212
                    || retCode == 8224
                    || retCode == 8237
                    || retCode == 8236
                    || retCode == 0
                    || retCode == 8214)
            {
            }
            else
            {
                Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync - retcode is " + CLIENTENUM.RetCode.toString(retCode));
            }


            if(LOCAL_DEBUG)
            {
                String syncStatus;
                switch (retCode)
                {
                case 8197:
                    syncStatus = "failure (sync stopped)";
                    break;
                case 8214:
                    syncStatus = "success (no change)";
                    break;
                case 8225:
                    syncStatus = "failure (partial sync)";
                    break;
                case 0:
                    syncStatus = "success";
                    break;
                default:
                    syncStatus = "failure";
                    break;
                }
                Log.i(CoreConfig.TAG_APP, "SyncManager - SYNC - sync finished with " + syncStatus + " - retCode : " + retCode);
            }


            // The broadcast is sent only for 8230 on Wi-Fi or with SiteMinder auth enabled; in
            // that case the retry controller is not told that the sync ended.
            if (retCode == 8230
                    && (_phoneStateShareObject.getWifi() || _syncServiceParam._siteMinderAuthEnabled))
            {
                DeviceServiceApi.sendBroadcast(
                        _context,
                        "service.sync.SyncManager.wifiauthrequested",
                        new Intent().putExtra("source", 0).putExtra("cookie", iSyncParam.getCookie()));
            }
            else
            {
                // 8214 is skipped because, as the status log above shows, it means no change.
                if(CoreConfig.DEBUG && retCode != 8214)
                {
                    BLastSyncInfos lastSyncInfos = _remoteSyncManager.getSyncInfos().getLastSyncInfos();

                    // The array length comes from the launcher's database count; entries that are
                    // null are left as 0.
                    int[] dbIds = new int[(int) lastSyncInfos.getLastNbDatabases()];

                    for(int dbIndex = 0; dbIndex < dbIds.length; dbIndex++)
                    {
                        if(lastSyncInfos.getLastDatabases().get(dbIndex) != null)
                        {
                            dbIds[dbIndex] = ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).DbId;
                            Log.d(CoreConfig.TAG_APP, "SyncManager - SYNC - sync infos" + " DBid : "
                                    + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).DbId
                                    + " last error : "
                                    + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).LastError);
                            if(((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues != null)
                            {
                                // ResultsValues rows 0 and 1 are printed as the server pair and
                                // rows 2 and 3 as the client pair; column 0 is Added, 2 is Updated
                                // and 1 is Deleted. Row 0 column 2 and row 1 column 2, for
                                // example, are logged as "Updated:x/y" for the server.
                                Log.d(CoreConfig.TAG_APP, "SyncManager - SYNC - sync infos" + " DBid : "
                                        + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).DbId
                                        + " server[Added:" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[0][0]
                                        + "/" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[1][0]
                                        + " Updated:" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[0][2]
                                        + "/" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[1][2]
                                        + " Deleted:" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[0][1]
                                        + "/" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[1][1]);
                                Log.d(CoreConfig.TAG_APP, "SyncManager - SYNC - sync infos" + " DBid : "
                                        + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).DbId
                                        + " client[Added:" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[2][0]
                                        + "/" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[3][0]
                                        + " Updated:" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[2][2]
                                        + "/" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[3][2]
                                        + " Deleted:" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[2][1]
                                        + "/" + ((TDataBaseParameters) lastSyncInfos.getLastDatabases().get(dbIndex)).ResultsValues[3][1]);
                            }
                        }
                    }
                }

                // The retry controller may be null; when present it receives the final retCode
                // together with the requested databases and modes.
                if(_syncRetryController != null)
                {
                    _syncRetryController.onSyncEnd(retCode, iSyncParam.getDbIds(), iSyncParam.getSyncModes(), true);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync failed exception", e);
        }
        finally
        {
            // Runs on every path, exceptions included, so the locks taken at 103 and 109 are
            // released; each release has its own try so one failure does not skip the other.
            if (_wakeLock != null)
            {
                if (CoreConfig.DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Release WakeLock " + _wakeLock.toString());
                }

                try
                {
                    _wakeLock.release();
                }
                catch (Exception e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync Exception during release of wakeLock: ", e);
                }
            }

            if (_wifiLock != null)
            {
                if (LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync Release WifiLock " + _wifiLock.toString());
                }

                try
                {
                    _wifiLock.release();
                }
                catch (Exception e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync Exception during release of wifilock: ", e);
                }
            }

            if (_context != null)
            {
                try
                {
                    // Clear current sync infos
                    _context.getContentResolver().delete(Sync.CurrentSyncInf.CONTENT_URI, null, null);
                }
                catch (Exception e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - launchSync Exception during delete of CurrentSyncInf: ", e);
                }

                if(LOCAL_DEBUG)
                {
                    Log.v(CoreConfig.TAG_APP, "SyncManager - launchSync delete CurrentSyncInf");
                }
            }

            // Reset last so the started flag stays true until both locks are released and the
            // current sync info is cleared.
            _syncStarted = false;
        }

        return retCode;
    }

    /**
     * Counts pending changes for one database, using first-sync state so the connector parameters
     * match what a real sync would use.
     */
    protected int getModificationNb(int iDbId)
    {
        boolean firstSyncFlag = _remoteSyncManager.getSyncInfos().isDatabaseFirstSync(iDbId);
        TConnectorParameters params = _connectorFactory.newConnectorParameter(iDbId, _context,
                null, firstSyncFlag, _connectorFactory.getXmlParameters(iDbId));
       return SyncLauncher.getNumberOfChanges(_context, _connectorFactory, params, iDbId);
    }

    /**
     *
     * @param iSyncParam TSyncParam
     * @return error code
     */
    protected int startSync(TSyncParam iSyncParam)
    {
        int returnCode;
        int[] dbIds = iSyncParam.getDbIds();
        int[] syncModes = iSyncParam.getSyncModes();

        // Null or empty database ids or sync modes return 8194 before the launcher is configured.
        if ( (dbIds == null || dbIds.length == 0) || (syncModes == null || syncModes.length == 0))
        {
            return 8194;
        }

        // The sync type must be set on the launcher before startSync is called on it.
        setSyncType(_remoteSyncManager, syncModes, dbIds, iSyncParam.getSyncMainType());

        Object[] connectorParameters = getConnectorParams(iSyncParam);

        String[][] inOutData = null;
        // Reads the pending force-slow-sync decision before starting; the flag is persisted by
        // myForceSlowSync.
        boolean isforceSlowSyncNeeded = checkForForceSlowSync();

        if(isforceSlowSyncNeeded)
        {
            Log.i(CoreConfig.TAG_APP, "SyncManager - startSync - force slow sync");
        }

        String netWorkType = _phoneStateShareObject.getNetWorkType();
        // When a mobile connection is forced, its network type replaces the one from the phone
        // state.
        if(_network3GTools.isForceMobileConnection())
        {
            netWorkType = _network3GTools.getNetWorkType();
        }

        // inOutData is always null here; a new sync is requested exactly when the parameters are
        // not a resume.
        returnCode = _remoteSyncManager.startSync(_accountController, iSyncParam.getDbIds(),
                iSyncParam.getSyncModes(), connectorParameters, inOutData, isforceSlowSyncNeeded,
                iSyncParam.isStopIfNoChange(), _syncServiceParam._light,
                !iSyncParam.isResume(),
                false, netWorkType, isWifiAuthByToken(),
                _syncServiceParam._lastOperationsListSize, _syncServiceParam._authMsisdn,
                _context.getPackageName(), _serverUrl, _login, _psw, _journalSize);

        // The default connection is restored only in transfer mode 1 and only when no restart at
        // end is requested, so a chained sync keeps the forced mobile connection.
        if(_network3GTools != null && _network3GTools.isForceMobileConnection()
                && iSyncParam.getTransferMode() == 1
                && iSyncParam.isRestartSyncAtEnd() == false)
        {
            if (_network3GTools.restoreDefaultConnection() == false)
            {
                Log.e(CoreConfig.TAG_APP, "SyncManager - startSync restoreDefaultConnection failed");
            }
        }

        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - startSync - return "
                    + returnCode);
        }

        // The UNKNOWN_DEVICE and BAD_AUTHENTICATION results are logged here; launchSync handles
        // them.
        if(returnCode == 8210)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - startSync failed - UNKNOWN_DEVICE");
        }
        else if(returnCode == 8209)
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - startSync failed - BAD_AUTHENTICATION");
        }

        return returnCode;
    }

    // ############################################## //
    // ################ Force Slow Sync ############# //
    // ############################################## //
    private void myForceSlowSync(boolean iForce)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync, force = "
                    + iForce);
        }

        // Stored and committed before the mapping is cleaned, so the request remains set even if
        // cleaning fails.
        _forceNextSyncToSlowSync = iForce;
        _sharedPreferencesManager.putBoolean("prefforceslowsync", _forceNextSyncToSlowSync);
        _sharedPreferencesManager.commit();

        // Passing false only clears the persisted flag; no mapping is touched.
        if(_forceNextSyncToSlowSync)
        {
            cleanMapping();
        }
    }

    /**
     * Keeps only received ids that are also declared. For example, received {3, 7} with declared
     * {1, 3} cleans the mapping for {3} only. A null or empty input forces a slow sync for all
     * databases instead.
     */
    private void myForceSlowSync(int[] iAlwaysSlowSyncDbIds)
    {
        if(iAlwaysSlowSyncDbIds != null && iAlwaysSlowSyncDbIds.length > 0)
        {
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync - COMMAND_FORCE_SLOW_SYNC - receive databases = " + Arrays.toString(iAlwaysSlowSyncDbIds));
            }
            ArrayList<Integer> dbIds = new ArrayList<Integer>();
            // declared database ids
            int[] declaredDbIds = getDeclaredDbIds();

            // With no declared databases nothing is cleaned, and the global flag is not set
            // either.
            if(declaredDbIds != null && declaredDbIds.length > 0)
            {
                for(int declaredDbId : declaredDbIds)
                {
                    // keep the received database ids that are declared
                    for(int dbId : iAlwaysSlowSyncDbIds)
                    {
                        if(declaredDbId == dbId)
                        {
                            dbIds.add(declaredDbId);
                        }
                    }
                }

                String msg = "";
                for (int i = 0; i < dbIds.size(); i++)
                {
                    msg += "myForceSlowSync - add database = " + dbIds.get(i);
                }

                if(LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - " + msg);
                }

                // Clean mapping only if the list is not empty
                if(dbIds.size() > 0)
                {
                    int[] ids = new int[dbIds.size()];
                    for (int i = 0; i < dbIds.size(); i++)
                    {
                        ids[i] = dbIds.get(i);
                    }

                    if(LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync - Clean mapping for database = " + Arrays.toString(ids));
                    }
                    cleanMapping(ids);
                }
            }
        }
        else
        {
            // No database given: force slow sync for all databases
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - myForceSlowSync - COMMAND_FORCE_SLOW_SYNC - clean mapping for all databases.");
            }
            // Sets and persists the global force flag and cleans all mappings.
            myForceSlowSync(true);
        }
    }
}
