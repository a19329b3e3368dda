package com.vallevel.service.sync;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.SettingsParameters;
import com.vallevel.service.pushnotification.parameters.SyncParameters;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.BSuspendInfos;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.http.BBasicTransportParams;
import com.vallevel.sync.client.http.BTransportParamsFactory;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.tools.calendar.CalendarTools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class SyncManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener
    , PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener, AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent
    {


    protected static final boolean 	LOCAL_DEBUG;

    private CredentialsManager.CredentialsShareObject _credentialsShareObject;

    protected Context 			_context;  		

    private SyncScheduleController 	_syncScheduleController = null;


    private DataObserversManager.DataObserversManagerShareObject 	_contentChangedShareObject = null;

    private boolean                     _hasExternalCookies = false;
    

    private Map<String, String> _specificHttpHeaders;
    
    private Map<String, String> _httpHeaders;

    
    protected SyncSharedPreferencesController _sharedPreferencesManager = null;

    private AccountController 	_accountController = null;

    
    protected IConnectorFactory     _connectorFactory;    

    		
    protected TSyncServiceParam     _syncServiceParam;
    
    
    private SyncQueueController     _syncQueueController;
    
    protected BASyncLauncher        _remoteSyncManager;
    
    
    /**
     * The headers map is serialized with Java serialization to the private file
     * "specificsyncheaders". A null map is written as an empty HashMap, so a reader always finds a
     * map object.
     */
    private void saveSpecificHeaders()
    {
        FileOutputStream foStream = null;
        ObjectOutputStream ooStream = null;
        
        try 
        {
            
            // A failure to create or open the file is only logged, so a caller cannot tell whether
            // the headers were saved.
            File specificFile = _context.getFileStreamPath("specificsyncheaders");

            if (specificFile != null)
            {
                if(!specificFile.exists())
                {
                    specificFile.createNewFile();
                }
                // openFileOutput in private mode replaces any earlier content of the file.
                foStream = _context.openFileOutput("specificsyncheaders", Context.MODE_PRIVATE);
                ooStream = new ObjectOutputStream(foStream);
                if(_specificHttpHeaders != null)
                {
                    ooStream.writeObject(_specificHttpHeaders);
                }
                else
                {
                    ooStream.writeObject(new HashMap<String, String>());
                }
                // The stream is closed here and again in finally. The second close runs on every
                // path, including after an IOException part-way through writing.
                ooStream.close();
                if(LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS the configured headers map has been successfully saved");
                }
            }
        } 
        catch (FileNotFoundException e) 
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS file specificsyncheaders not found: ", e);
        }
        catch (IOException e) 
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS An IOException occured when saving map: ", e);
        }
        finally
        {
            if (ooStream != null)
            {
                try
                {
                    ooStream.close();
                }
                catch (IOException e)
                {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - onNewCommand", e);
                }
            }
        }
    }
    
    private void enableDefaultAutoSync() {

        if (LOCAL_DEBUG) {
            Log.i(CoreConfig.TAG_APP, "SyncManager - enableDefaultAutoSync - ");
        }

        // Auto-sync is enabled for the user when this preference holds anything other than 1. The
        // default 1, used when it is unset, leaves it untouched.
        int syncAtAnyChange = _sharedPreferencesManager.getInt("SyncAtAnyChange", 1);

        if (syncAtAnyChange != 1) {

            enableAutoSync(true, true);
        }
    }


    private void enableAutoSync(boolean enable, boolean isUserInteraction)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - enableAutoSync - AutoSync = " + enable + " - Syncable = " + isUserInteraction);
        }

        // When preferences give no ids and the account mode is native, the id 2 is used as a
        // fallback. In any other mode, a null result means nothing is enabled or disabled.
        int[] dbIds = _sharedPreferencesManager.getDbIdsForAutoSync(getDeclaredDbIds());

        if(dbIds == null && _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        {
            dbIds = new int[] { 2 };
        }

        if (dbIds != null)
        {
            for(int dbId : dbIds)
            {
                enableAutoSync(enable, isUserInteraction, dbId);
            }
        }
    }

    /**
     * This changes the account's auto-sync flag first and then adds or removes this object as a
     * content-change listener. The listener part is skipped, with an error log, when the database
     * has no notification type or no share object is set.
     */
    private void enableAutoSync(boolean enable, boolean isUserInteraction, int dbId)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - enableAutoSync - AutoSync = " + enable + " - Syncable = " + isUserInteraction);
        }

        _accountController.enableAutoSync(enable, isUserInteraction, dbId);

        DataObserversManager.NotificationContentChanged notificationType = BConnectorFactory.getNotificationContentChanged(dbId);

        if (notificationType != null) {

            if (enable)
            {
                if(_contentChangedShareObject != null) {

                    // Registration and unregistration must mirror each other, including the extra
                    // SYNC_ACCOUNT listener in raw contacts mode. Otherwise a listener could be
                    // left attached after disable.
                    if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS && notificationType == DataObserversManager.NotificationContentChanged.CONTACT) {

                        // In raw contacts mode, contacts also listen to the SYNC_ACCOUNT notification
                        _contentChangedShareObject.registerListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
                    }

                    _contentChangedShareObject.registerListener(notificationType, this);
                }else {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - enableAutoSync -  _contentChangedShareObject NULL");
                }
            }
            else
            {
                if (_contentChangedShareObject != null) {

                    if (_accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS && notificationType == DataObserversManager.NotificationContentChanged.CONTACT) {

                        // In raw contacts mode, contacts also listen to the SYNC_ACCOUNT notification
                        _contentChangedShareObject.unregisterListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
                    }

                    _contentChangedShareObject.unregisterListener(notificationType, this);
                }else {
                    Log.e(CoreConfig.TAG_APP, "SyncManager - enableAutoSync -  _contentChangedShareObject NULL");
                }
            }
        }else{
            Log.e(CoreConfig.TAG_APP, "SyncManager - enableAutoSync -  notificationContentChanged NULL");
        }
    }



	/**
	 * The context argument is not used here. The agent is always built from "SyncClient".
	 */
	protected String getUserAgent(Context context)
    {
        return BBasicTransportParams.getUserAgent("SyncClient");
    }
    
    protected boolean isWifiAuthByToken()
    {
        return _syncServiceParam._wifiAuthByToken;
    }
    
    /**
     * Transport settings are rebuilt from _syncServiceParam and the current headers each time this
     * runs. Login and password are set only when credentials are available. Without a remote sync
     * manager, nothing is applied.
     */
    private void setSyncParameters()
    {

	    if (_remoteSyncManager != null)
	    {
		    // The transport class is chosen by name from the service parameters.
		    BBasicTransportParams basicTransportParams = BTransportParamsFactory.create(_syncServiceParam._transportClassName);
            basicTransportParams.setUserAgent(getUserAgent(_context));
            basicTransportParams.setHeaders(_httpHeaders);
            
        	basicTransportParams.setProxyManagementEnabled(_syncServiceParam._proxyManagementEnabled);
            basicTransportParams.setMaxSize(_syncServiceParam._maxMsgSize);
            basicTransportParams.setMaxSizeWifi(_syncServiceParam._maxMsgSizeWifi);
            basicTransportParams.setMaxSizeMultiMediaWifi(_syncServiceParam._maxMsgSizeMultiMediaWifi);
            basicTransportParams.setConnectionRetries(_syncServiceParam._connectionRetries);
            basicTransportParams.setConnectionTimeout(_syncServiceParam._timeout);
            basicTransportParams.setConnectionTimeoutWifi(_syncServiceParam._timeoutWifi);
            basicTransportParams.setRetryDelay(_syncServiceParam._retryDelay);
            basicTransportParams.setCookiesEnabled(_syncServiceParam._cookiesEnabled);
            basicTransportParams.setHasExternalCookies(_hasExternalCookies);
            basicTransportParams.setCompressionEnabled(_syncServiceParam._compressionEnabled);
            
            if (_credentialsShareObject != null) {
                basicTransportParams.setLogin(_credentialsShareObject.getLogin());
                basicTransportParams.setPassword(_credentialsShareObject.getPsw());
            }

            basicTransportParams.setMaxAuthAttempts(_syncServiceParam._nMaxAuthAttempts);

            _remoteSyncManager.getSyncInfos().setHttpParams(basicTransportParams);
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, "SyncManager - setSyncParameters(): no remote sync manager.");
        }
        
    }

    
    
    private TSyncParam getSyncParam(Intent intent)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - getSyncParam");
        }
        // The intent must carry a TSyncParam under "SYNC_PARAM". The value is dereferenced without
        // a null check.
        TSyncParam syncParam = (TSyncParam) intent.getSerializableExtra("SYNC_PARAM");
        // Suspended database ids are loaded only for a resume request that names no databases, so
        // explicit ids always take precedence.
        if(syncParam.isResume() && syncParam.getDbIds() == null)
        {
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SyncManager - getSyncParam: resume is enabled");
            }
            // This updates the TSyncParam object read from the intent extra. The change reaches
            // the value returned below only if both reads yield the same instance.
            setResumeDbAndSyncMode(intent);
        }
        
        return syncParam;
    }
    
    protected void setResumeDbAndSyncMode(Intent intent)
    {

        ArrayList<Integer> dbIds 	  = new ArrayList<Integer>();
        ArrayList<Integer> syncModes = new ArrayList<Integer>();
        
        // Each stored record is expected to start with two ints: the database id, then its sync
        // mode.
        BSuspendInfos syncResumeInfos = BSuspendInfos.load(_context);
        
        if(syncResumeInfos.alreadyExist())
        {
            ArrayList<byte[]> arrayList = syncResumeInfos.getByteArrays();
            if(arrayList != null)
            {
                if(LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: reading resume info, number of db=" + arrayList.size());
                }
                Iterator<byte[]> iter = arrayList.iterator();
                while (iter.hasNext())
                {
                    byte[] tab = (byte[]) iter.next();
                    DataInputStream inDataStream;
                    
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(tab);
                    
                    inDataStream = new DataInputStream(byteArrayInputStream);
                    try 
                    {
                        // If reading the mode fails after the id was read, the two lists end up
                        // different lengths. The size check below then discards all resume data.
                        dbIds 	    .add(Integer.valueOf(inDataStream.readInt()));
                        syncModes   .add(Integer.valueOf(inDataStream.readInt()));
                    }
                    catch (IOException e) 
                    {
                        Log.e(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: IOException while reading suspended info", e);
                    }
                    finally
                    {
                        try 
                        {
                            inDataStream.close();
                        }
                        catch (IOException e) 
                        {
                            Log.e(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: IOException while closing suspended info", e);
                        }
                    }
                }
                
                // Resume data is applied only when at least one pair was read and the id and mode
                // lists match in length.
                if (dbIds.size() > 0 && dbIds.size() == syncModes.size())
                {
                    int[] intTabDbId = new int[dbIds.size()];
                    int[] intTabSyncMode = new int[intTabDbId.length];
                    
                    for(int i=0; i<intTabDbId.length; i++)
                    {
                        intTabDbId[i] 	= dbIds.get(i);
                        intTabSyncMode[i]  = syncModes.get(i);
                    }
                    
                    if(LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: # of db to resume = " + intTabDbId.length);
                    }
                    
                    if(intTabDbId.length > 0)
                    {
                        TSyncParam syncParam = (TSyncParam)intent.getSerializableExtra("SYNC_PARAM");
                        if(syncParam != null)
                        {
                            syncParam.setDbIds(intTabDbId);
                            syncParam.setSyncModes(intTabSyncMode);
                        }
                        else
                        {
                            Log.w(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: TSyncParam is null.");
                        }
                    }
                }
            }
            else
            {
                Log.w(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: no resume data");
            }
        }
        else if(CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - setResumeDbAndSyncMode: no resume info");
        }
    }
    
    /**
     * Used to check if the Sync must been launched immediately
     * 
     * Conditions are : 
     *      AUTO-SYNC must be enabled
     *      
     * @return boolean  True if the Sync is allowed now, false otherwise
     */
    private boolean autoSyncEnabled()
    {
        boolean autoSync = true;

        // In native account mode, the account controller decides. In any other mode, or with no
        // controller, auto-sync counts as on only when the "SyncAtAnyChange" preference equals 5.
        // The default of 1 means off.
        if(_accountController != null && _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        {
            autoSync = _accountController.autoSyncEnabled();
        }
        else
        {
            int syncAtAnyChange = _sharedPreferencesManager.getInt("SyncAtAnyChange", 1);


            if(syncAtAnyChange != 5)
            {
                autoSync = false;
            }
        }
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand - autoSync = " + autoSync);
        }
        return autoSync;
    }
    
    
    private void onNewPushCommand(Object parameter)
    {

        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand");
        }

        // Push commands are dropped entirely, with only a warning, unless autoSyncEnabled()
        // returns true.
        if(autoSyncEnabled())
        {
            // A parameter that is not SyncParameters, or a missing connector factory, is logged as
            // illegal and nothing is queued.
            if ((parameter instanceof SyncParameters) && _connectorFactory != null)
            {

                SyncParameters syncParams = (SyncParameters) parameter;

                if (syncParams != null)
                {
                    int sync_cmd 				        =  syncParams._syncCmd;
                    int[] dbTab 					    =  syncParams._databases;
                    ArrayList<String> serverUrisList 	=  syncParams._serverUris;
                    int[] syncModesTab 			        =  syncParams._modes;
                    boolean resumeMode 			        =  syncParams._resume;
                    boolean isSyncWhileRoamingEnabled 	=  syncWhileRoamingEx();
                    int syncType 				        =  syncParams._syncType;
                    boolean isRetrySync 			    =  syncParams._retrySync;
                    boolean stopIfNoChange 			    =  syncParams._stopIfNoChange;
                    String syncMainTye 			        =  syncParams._mainType;

                    if(CoreConfig.DEBUG)Log.v(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand : mainType=" + syncMainTye);

                    //If no db ids are provided in the command, then use the server uris values found in the command
                    if ((dbTab == null || dbTab.length == 0) && serverUrisList != null && serverUrisList.size() > 0)
                    {

                        Iterator<String> uriIter = serverUrisList.iterator();

                        int counter = 0;

                        // dbTab is rebuilt only when the command carries no database ids but does
                        // carry server URIs. Otherwise the command's ids are used as given.
                        dbTab 	 = new int[serverUrisList.size()];

                        while (uriIter.hasNext())
                        {
                            String uri = (String) uriIter.next();
                            if (!TextUtils.isEmpty(uri))
                            {
                                int dbId = getDBId(uri);

                                if(dbId != -1)
                                {
                                    dbTab[counter] = dbId;
                                }
                                else
                                {
                                    if(CoreConfig.DEBUG)Log.v(CoreConfig.TAG_APP, "SyncManager - onNewCommand invalid uri and id " + uri);
                                }
                            }
                            // The counter advances even when a URI is empty or has no database id,
                            // so each slot stays at the same position as its URI and skipped slots
                            // keep the default value 0.
                            counter ++;
                        }
                    }

                    // the event database is excluded while the calendar state is not decided
                    boolean excludeEvent = false;
                    if (dbTab != null && dbTab.length > 0)
                    {
                        for (int i=0; i < dbTab.length ; i++)
                        {
                            // Before id 2048 is accepted, the calendar state is checked, and any
                            // state other than 3 marks it for exclusion. The check runs once for
                            // each 2048 entry in the table.
                            if(2048 == dbTab[i])
                            {
                                Map<String, String> xmlParameters = _connectorFactory.getXmlParameters(2048);
                                boolean backupAccountCalendarsAsOne = false;
                                // backupAccountCalendarsAsOne stays false unless the connector's
                                // XML parameters hold that key. Any value other than "true",
                                // ignoring case, also parses as false.
                                if(xmlParameters != null && xmlParameters.containsKey("backupAccountCalendarsAsOne"))
                                {
                                    backupAccountCalendarsAsOne = Boolean.parseBoolean(xmlParameters.get("backupAccountCalendarsAsOne"));
                                }
                                int state = CalendarTools.checkCalendarState(_context, backupAccountCalendarsAsOne, null);
                                if(state != 3)
                                {
                                    excludeEvent = true;
                                    Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand checkCalendarState , state " + state);
                                    Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand state not decided, so exclude the event database for syncing because we can't sync it if calendar has not choosen");
                                }
                            }
                        }
                    }


                    if (dbTab != null && dbTab.length > 0)
                    {
                        int[] tmpTabDb 			= new int[dbTab.length];
                        int[] tmpTabMode		= null;
                        if(syncModesTab != null)
                        {
                            // The mode array gets the length of syncModesTab, not of dbTab, and is
                            // filled at the same index as the kept database. A shorter mode table
                            // than database table would therefore throw on copy.
                            tmpTabMode = new int[syncModesTab.length];
                        }
                        int nbSupportedDb       = 0;
                        for (int i=0; i < tmpTabDb.length ; i++)
                        {
                            if(_connectorFactory.isDatabaseDeclared(dbTab[i]))
                            {
                                // Every non-2048 id passes this test, and 2048 passes only when
                                // excludeEvent is false. For example, with excludeEvent true,
                                // {2048, 4} keeps only 4.
                                if(!(dbTab[i] == 2048 && excludeEvent)
                                    || dbTab[i]!= 2048 )
                                {
                                    tmpTabDb[nbSupportedDb]   = dbTab[i];
                                    if(syncModesTab != null)
                                    {
                                        // Reading syncModesTab[i] assumes the modes table has at
                                        // least as many entries as dbTab.
                                        tmpTabMode[nbSupportedDb] = syncModesTab[i];
                                    }
                                    if(LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, "SyncManager - onNewCommand db supported : " + tmpTabDb[nbSupportedDb] + " mode : " + ((tmpTabMode != null)?tmpTabMode[nbSupportedDb]:""));
                                    nbSupportedDb ++;
                                }
                                else if(dbTab[i] == 2048)
                                {
                                    Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand EVENT excluded");
                                }
                            }
                            else
                            {
                                Log.w(CoreConfig.TAG_APP, "SyncManager - onNewCommand: database not supported so ignored, " + dbTab[i]);
                            }
                        }

                        // This trims the arrays to the number of kept entries. For example, five
                        // ids with three accepted gives arrays of length three. When every id is
                        // kept, the original arrays are used unchanged.
                        if(tmpTabDb.length > 0 && tmpTabDb.length != nbSupportedDb)
                        {
                            // create a reduced version of the TSyncParam database table
                            int[] tabDb 		= new int[nbSupportedDb];
                            int[] tabMode		= null;
                            if(tmpTabMode != null)
                            {
                                tabMode = new int[nbSupportedDb];
                            }
                            System.arraycopy(tmpTabDb, 0, tabDb, 0, nbSupportedDb);
                            if(tmpTabMode != null)
                            {
                                System.arraycopy(tmpTabMode, 0, tabMode, 0, nbSupportedDb);
                            }

                            tmpTabDb = tabDb;
                            tmpTabMode = tabMode;
                        }

                        TSyncParam param = new TSyncParam(_context);
                        param.setDbIds(tmpTabDb);
                        param.setSyncModes(tmpTabMode);
                        param.setSyncCmd(sync_cmd);
                        param.setResume(resumeMode);
                        param.setRoaming(isSyncWhileRoamingEnabled);
                        param.setStopIfNoChange(stopIfNoChange);
                        param.setSyncType(syncType);
                        param.setRetrySync(isRetrySync);
                        param.setSyncMainType(syncMainTye);
                        // Push-started syncs always run in silent error mode.
                        param.setSilentErrorMode(true);

                        // The per-database setup steps run only when database ids are set.
                        // completeSyncDatabases and queuing still run afterwards either way.
                        if(param.getDbIds() != null)
                        {
                            setSyncModes(param);

                            setSyncNotifsUI(param);

                            setTransferModePerConnector(param);
                        }

                        if(LOCAL_DEBUG)
                            Log.v(CoreConfig.TAG_APP,"SyncManager - onNewPushCommand : TSyncParam.SyncModes = " + Arrays.toString(param.getSyncModes()));

                        completeSyncDatabases(param);

                        // The built parameter is handed to the queue controller rather than
                        // started directly.
                        _syncQueueController.startSyncAsap(param);
                    }
                }
            } else {
                Log.e(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand - Error: parameter illegal.");
            }
        }
        else
        {
            Log.w(CoreConfig.TAG_APP, "SyncManager - onNewPushCommand - ignored becasue auto-sync is not enabled");
        }
    }

    private void onSyncSettings(Object parameter)
    {
        if (parameter instanceof SettingsParameters)
        {
            SettingsParameters settingsParams = (SettingsParameters) parameter;

            // Account settings are saved when any of login, password or URL is non-null, or when
            // roaming is not -1. The value -1 marks a field that was not sent.
            if(settingsParams._login != null   || settingsParams._password != null
                    || settingsParams._url != null || settingsParams._roaming != -1)
            {
                saveAccountSettings(settingsParams._login,settingsParams._password
                        ,settingsParams._url, settingsParams._roaming);
            }

            // Schedule settings are saved when any schedule field differs from -1. The fields not
            // sent are passed on as -1.
            if(settingsParams._scheduleType != -1 || settingsParams._scheduleDayOfWeek != -1
                    || settingsParams._scheduleDayOfMonth != -1)
            {
                _syncScheduleController.saveSmsSettingsScheduleSettings(settingsParams._scheduleType,
                        settingsParams._scheduleDayOfWeek, settingsParams._scheduleDayOfMonth);
            }
        } else {
            Log.e(CoreConfig.TAG_APP, "SyncManager - onSyncSettings - Error: parameter illegal.");
        }
    }

	
}
