/*
 * Turns incoming push message bodies into commands for a PushNotificationManager. onCreate fills a
 * table from sync-mode keys to numeric mode codes, using fixed defaults that the creation
 * parameters can override. handleMessage parses a body with BSmsParser and then does one of three
 * things: it forwards settings or command data directly, hands connector sync alerts to onAlert,
 * or forwards the raw text. onAlert expands each connector into database numbers paired with a
 * mode from that table and sends one SYNC request. onCreate has to run before alerts are handled,
 * and _pushNotificationManager has to be set before handleMessage, since it is used without a null
 * check.
 */
package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.CommandParameters;
import com.vallevel.service.pushnotification.parameters.SettingsParameters;
import com.vallevel.service.pushnotification.parameters.SmsParameters;
import com.vallevel.service.pushnotification.parameters.SyncParameters;
import com.vallevel.service.pushnotification.parser.BSmsParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BAbstractDataListener {
    private final static String TAG = "BAbstractDataListener - ";
    private final static boolean LOCAL_DEBUG = false;
    protected Context _context;
    /**
     * Receives every notification built by handleMessage and onAlert; it is dereferenced without a
     * null check, so it has to be assigned before the first message arrives.
     */
    protected PushNotificationManager _pushNotificationManager;
    /**
     * Maps a sync-mode key to the mode code sent with each database; the key is the decimal string
     * of a small number, such as "1" for the TWO_WAY_SYNC parameter. onAlert reads keys "1" to
     * "6".
     */
    protected Map<String, Integer> _syncModes;

    /**
     * Starts with an empty table, so onAlert refuses to build a sync until onCreate has filled it.
     */
    public BAbstractDataListener() {
        _syncModes = new HashMap<String, Integer>();
    }

    /**
     * Fills the table in two passes: first the fixed defaults, then each non-empty parameter
     * replaces the code of its key. For example, SLOW_SYNC="310" sets key "2" to 310 instead of
     * 201. A value that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException, which leaves the later parameters unapplied. Calling it again
     * restores the defaults before reapplying the overrides.
     */
    public void onCreate(Context context, Map<String, String> parameters) {

        if (LOCAL_DEBUG)
            Log.v(CoreConfig.TAG_APP, TAG + "onCreate");
        _context = context;

        // default mapping
        _syncModes.put(String.valueOf(1), 200);
        _syncModes.put(String.valueOf(2), 201);
        _syncModes.put(String.valueOf(3), 202);
        _syncModes.put(String.valueOf(4), 203);
        _syncModes.put(String.valueOf(5), 204);
        _syncModes.put(String.valueOf(6), 205);
        // BACKUP and RESTORE keys default to the same codes as ONE_WAY_CLIENT and REFRESH_SERVER.
        _syncModes.put(String.valueOf(100), 202);
        _syncModes.put(String.valueOf(101), 205);

        String newSyncMode = parameters.get("TWO_WAY_SYNC");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_TWO_WAY_SYNC=" + newSyncMode);
            _syncModes.put(String.valueOf(1), Integer.valueOf(newSyncMode).intValue());
        }
        newSyncMode = parameters.get("SLOW_SYNC");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_SLOW_SYNC=" + newSyncMode);
            _syncModes.put(String.valueOf(2), Integer.valueOf(newSyncMode).intValue());
        }
        newSyncMode = parameters.get("ONE_WAY_CLIENT");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_ONE_WAY_CLIENT=" + newSyncMode);
            _syncModes.put(String.valueOf(3), Integer.valueOf(newSyncMode).intValue());
        }
        newSyncMode = parameters.get("REFRESH_CLIENT");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_REFRESH_CLIENT=" + newSyncMode);
            _syncModes.put(String.valueOf(4), Integer.valueOf(newSyncMode).intValue());
        }
        newSyncMode = parameters.get("ONE_WAY_SERVER");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_ONE_WAY_SERVER=" + newSyncMode);
            _syncModes.put(String.valueOf(5), Integer.valueOf(newSyncMode).intValue());
        }
        newSyncMode = parameters.get("REFRESH_SERVER");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_REFRESH_SERVER=" + newSyncMode);
            _syncModes.put(String.valueOf(6), Integer.valueOf(newSyncMode).intValue());
        }
        // BACKUP and RESTORE parameters
        newSyncMode = parameters.get("BACKUP");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_BACKUP=" + newSyncMode);
            _syncModes.put(String.valueOf(100), Integer.valueOf(newSyncMode).intValue());
        }
        newSyncMode = parameters.get("RESTORE");
        if (!TextUtils.isEmpty(newSyncMode)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "onCreate - SyncModes_RESTORE=" + newSyncMode);
            _syncModes.put(String.valueOf(101), Integer.valueOf(newSyncMode).intValue());
        }

    }

    /**
     * Returns true whenever the parser recognised the body as a Vox SMS, whatever its type and
     * even if nothing was forwarded. Any other body is forwarded as plain text over the VOX_SAN
     * transport and yields false. A null argument is logged and yields false, with nothing
     * forwarded.
     */
    public boolean handleMessage(SmsParameters smsParameters) {
        if (smsParameters == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "handleMessage - invalid paramater: ");
            return false;
        }

        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "handleMessage - messageBody: " + smsParameters._body);

        // A fresh parser for each message, so no parse state carries over between messages. An
        // index error during parsing is only logged, and the parser's fields are read below as
        // they stand after the failure.
        BSmsParser smsParser = new BSmsParser();
        try {
            smsParser.parse(smsParameters._body);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(CoreConfig.TAG_APP, TAG + "parse exception " + e);
        }

        // Only Vox SMS bodies are dispatched by type. SYNC_SETTINGS and COMMAND_UNKNOWN go
        // straight to the manager over the OMA_SAN transport, and any other type is ignored.
        if (smsParser.mIsVoxSms) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "handleMessage - the message received is a Vox SMS");

            switch (smsParser.mMessageType) {
            case SYNC:
                // An alert with no connectors sends nothing, but the method still returns true.
                if (smsParser.mConnectorSyncSize > 0) {
                    onAlert(smsParser.mConnectorSync);
                }
                break;
            case SYNC_SETTINGS:
                SettingsParameters settingsParameters = new SettingsParameters();
                settingsParameters._login = smsParser.mLogin;
                settingsParameters._password = smsParser.mPassword;
                settingsParameters._url = smsParser.mUrl;
                settingsParameters._roaming = smsParser.mRoaming;
                settingsParameters._scheduleType = smsParser.mScheduleType;
                settingsParameters._scheduleDayOfWeek = smsParser.mScheduleDayOfWeek;
                settingsParameters._scheduleDayOfMonth = smsParser.mScheduleDayOfMonth;
                settingsParameters._autoSyncAddDbs = smsParser.mAutoSyncAddDbs;
                settingsParameters._autoSyncRemoveDbs = smsParser.mAutoSyncRemoveDbs;
                _pushNotificationManager.onPushNotification(PushNotificationManager.PushNotificationCommand.SYNC_SETTINGS,
                        PushNotificationManager.PushNotificationTransport.OMA_SAN, settingsParameters);
                break;
            case COMMAND_UNKNOWN:
                CommandParameters commandParameters = new CommandParameters();
                commandParameters._commandId = smsParser.mCommandId;
                commandParameters._itemId = smsParser.mItemId;
                // Command notifications from this path always carry source type 1.
                commandParameters._sourceTypeId = 1;
                commandParameters._itemsParams = smsParser.mArrrayItemParams;
                _pushNotificationManager.onPushNotification(PushNotificationManager.PushNotificationCommand.COMMAND,
                        PushNotificationManager.PushNotificationTransport.OMA_SAN, commandParameters);
                break;
            default:
                break;
            }

            return true;
        }

        // This is just a text...
        _pushNotificationManager.onPushNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT,
                PushNotificationManager.PushNotificationTransport.VOX_SAN, smsParameters);

        return false;
    }

    /**
     * Builds one SyncParameters from all connectors. Each connector's sync type picks a mode code
     * from _syncModes, and each connector id expands into one or more database numbers that all
     * get that mode. Example with default codes: a single connector with TWO_WAY_SYNC and ALL
     * gives databases [2, 2048] and modes [200, 200].
     */
    protected void onAlert(BSmsParser.BConnectorSync[] connectorSync) {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "onAlert");

        if (_syncModes == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "onAlert: syncMode is null.");
            return;
        }

        if (_syncModes.isEmpty()) {
            Log.e(CoreConfig.TAG_APP, TAG + "onAlert: syncMode is empty.");
            return;
        }

        // Every request built here uses sync type 3.
        int syncType = 3;

        List<Integer> lListDatabases = new ArrayList<Integer>(connectorSync.length);
        List<Integer> lListModes = new ArrayList<Integer>(connectorSync.length);
        int[] databases;
        int[] modes;
        // Declared outside the loop, so a mode found for one connector stays in force for later
        // connectors whose sync type sets no mode, such as BACKUP. Before any mode is found the
        // code sent is 0.
        Integer defaultMode = null;
        // Overwritten by each BACKUP, RESTORE or SYNC connector, so the last such connector
        // decides the main type.
        String mainTypeSync = null;
        // keeps the last known mode when no mapping is found
        int currentMode = 0;
        for (int i = 0; i < connectorSync.length; i++) {
            if (LOCAL_DEBUG)
                Log.v(CoreConfig.TAG_APP, TAG + "onAlert : connector[" + i + "] syncMainType="
                        + connectorSync[i].syncMainType);
            switch (connectorSync[i].syncMainType) {
            case BSmsParser.SmsAlertSyncModes.TWO_WAY_SYNC:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert 2 way sync");
                defaultMode = _syncModes.get(String.valueOf(1));
                break;
            case BSmsParser.SmsAlertSyncModes.SLOW_SYNC:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert slow sync");
                defaultMode = _syncModes.get(String.valueOf(2));
                break;
            case BSmsParser.SmsAlertSyncModes.ONE_WAY_CLIENT:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert client 1 way");
                defaultMode = _syncModes.get(String.valueOf(3));
                break;
            case BSmsParser.SmsAlertSyncModes.ONE_WAY_SERVER:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert 1 way server");
                defaultMode = _syncModes.get(String.valueOf(5));
                break;
            case BSmsParser.SmsAlertSyncModes.REFRESH_CLIENT:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert refresh client");
                defaultMode = _syncModes.get(String.valueOf(4));
                break;
            case BSmsParser.SmsAlertSyncModes.REFRESH_SERVER:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert refresh server");
                defaultMode = _syncModes.get(String.valueOf(6));
                break;
            case BSmsParser.SmsAlertSyncModes.BACKUP:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert : connector[" + i + "] = BACKUP");
                mainTypeSync = "backup";
                break;
            case BSmsParser.SmsAlertSyncModes.RESTORE:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert : connector[" + i + "] = RESTORE");
                mainTypeSync = "restore";
                break;
            case BSmsParser.SmsAlertSyncModes.SYNC:
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert : connector[" + i + "] = SYNC");
                mainTypeSync = "sync";
                break;
            default:
                // Do nothing
                if (LOCAL_DEBUG)
                    Log.v(CoreConfig.TAG_APP, TAG + "onAlert sync mode NOT SUPPORTED");
            }
            // A lookup that finds no key returns null, which leaves currentMode unchanged.
            if (defaultMode != null)
                currentMode = defaultMode;

            switch (connectorSync[i].connectorId) {
            case BSmsParser.SmsAlertConnectorsIds.CONTACT:
                // expands into each database of the list
                int[] listOfDatabase = { 2 };
                for (int j = 0; j < listOfDatabase.length; j++) {
                    lListDatabases.add(listOfDatabase[j]);
                    lListModes.add(currentMode);
                }
                break;
            case BSmsParser.SmsAlertConnectorsIds.EVENT:
            case BSmsParser.SmsAlertConnectorsIds.TASK:
            case BSmsParser.SmsAlertConnectorsIds.AGENDA:
            case BSmsParser.SmsAlertConnectorsIds.CALLLOGS:
            case BSmsParser.SmsAlertConnectorsIds.SMS:
            case BSmsParser.SmsAlertConnectorsIds.PHOTO:
            case BSmsParser.SmsAlertConnectorsIds.VIDEO:
            case BSmsParser.SmsAlertConnectorsIds.MUSIC:
                // getConnectorId gives 2048 for EVENT and 0 for the other ids in this group.
                lListDatabases.add(getConnectorId(connectorSync[i].connectorId));
                lListModes.add(currentMode);
                break;
            // ALL expands into two entries, databases 2 and 2048, both paired with the current
            // mode.
            case BSmsParser.SmsAlertConnectorsIds.ALL:
                lListDatabases.add(Integer.valueOf(2));
                lListModes.add(currentMode);
                lListDatabases.add(Integer.valueOf(2048));
                lListModes.add(currentMode);
                break;
            // An unknown connector id adds no database, but its sync type has already updated the
            // mode and main type that later connectors inherit.
            default:
                Log.e(CoreConfig.TAG_APP, TAG + "onAlert: database not supported");
                break;
            }
        }

        // The two lists grow in step, one mode per database, so index i lines up in both arrays.
        if (lListDatabases.size() > 0) {
            databases = new int[lListDatabases.size()];
            modes = new int[lListModes.size()];
            int n = 0;
            for (int i = 0; i < lListDatabases.size(); i++) {
                databases[n] = lListDatabases.get(i);
                modes[n] = lListModes.get(i);
                if (CoreConfig.DEBUG)
                    Log.d(CoreConfig.TAG_APP, TAG + "onAlert db : " + databases[n] + " mode : " + modes[n]);
                n++;
            }

            if (databases.length > 0 && databases.length != n) {
                int[] tempDatabases = new int[n];
                int[] tempModes = new int[n];
                System.arraycopy(databases, 0, tempDatabases, 0, n);
                System.arraycopy(modes, 0, tempModes, 0, n);
                databases = tempDatabases;
                modes = tempModes;
            }

            // The command, resume, retry and stop-if-no-change values are the same for every
            // push-triggered sync.
            SyncParameters syncParameters = new SyncParameters();
            syncParameters._syncCmd = 1;
            syncParameters._databases = databases;

            // When any connector set a main type, the per-database modes are dropped and only the
            // main type is sent; otherwise the modes travel with the databases.
            syncParameters._mainType = mainTypeSync;
            if (mainTypeSync != null)
                syncParameters._modes = null;
            else
                syncParameters._modes = modes;

            syncParameters._resume = false;
            syncParameters._syncType = syncType;
            syncParameters._retrySync = false;
            syncParameters._stopIfNoChange = false;
            _pushNotificationManager.onPushNotification(PushNotificationManager.PushNotificationCommand.SYNC,
                    PushNotificationManager.PushNotificationTransport.OMA_SAN, syncParameters);
        } else {
            // Reached when the connector array is empty or every connector id was unsupported.
            Log.w(CoreConfig.TAG_APP, TAG + "onAlert: nothing to sync");
        }
    }

    /**
     * Converts a connector id to a database number: CONTACT and ALL both give 2, EVENT gives 2048,
     * and any other id gives 0.
     */
    private int getConnectorId(int connectorId) {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "getConnectorId for db " + connectorId);
        int database;
        switch (connectorId) {
        case BSmsParser.SmsAlertConnectorsIds.CONTACT:
            database = 2;
            break;
        case BSmsParser.SmsAlertConnectorsIds.EVENT:
            database = 2048;
            break;
        case BSmsParser.SmsAlertConnectorsIds.ALL:
            database = 2;
            break;
        default:
            database = 0;
            break;
        }
        return database;
    }

}
