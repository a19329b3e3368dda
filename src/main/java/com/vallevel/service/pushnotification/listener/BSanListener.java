package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.PushNotificationManager.PushNotificationCommand;
import com.vallevel.service.pushnotification.PushNotificationManager.PushNotificationTransport;
import com.vallevel.service.pushnotification.parameters.SyncParameters;
import com.vallevel.service.pushnotification.parser.BSanParser;
import com.vallevel.sync.client.engine.parser.PARSERENUM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents the OMA-SAN listener. This class is not abstract and could be used
 * to receive SAN notification event. Each sync command is pushed to the push
 * notification manager.
 */
public class BSanListener implements BAbstractObserversManager.INotificationObserver {

    /** The local trace value. */
    private final static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /** The tag. */
    private final static String TAG = "BSanListener - ";

    /**
     * Represents the type of SAN intent data received from PNS.
     */
    private static final String TYPE = "application/vnd.syncml.ds.notification";

    /** The intent parameter. */
    protected static final String INTENT_SYNC_PARAMETERS = "syncparameters";

    /** The context. */
    protected Context _context;

    /** The push notification manager. */
    private PushNotificationManager _pushNotificationManager;

    /** The flag indicating whether or not the sequence listener is registered. */
    private boolean _registered;

    /**
     * Creates the listener.
     * 
     * @param an_Context
     *            The context.
     */
    public void onCreate(Context an_Context,Map<String,String> a_paramsHM) {
        // Enabling only sets a flag. No receiver is registered here, and delivery arrives through
        // onNewCommand.
        _context = an_Context;
        enable(true);
    }

    public void onStart(Bundle b) {}
    /**
     * Destroys the listener.
     */
    public void onDestroy() {
        close();
    }

    /**
     * Sets the manager for the notification.
     * 
     * @param a_inotificationManager
     *            The notification manager that will receive the notification.
     */
    @Override
    public void setManager(BAbstractObserversManager a_inotificationManager) {
        _pushNotificationManager = (PushNotificationManager) a_inotificationManager;
    }

    /**
     * Enables or disabled the registration of the sequence listener.
     * 
     * @param an_EnabledFlag
     *            Whether or not to enable the sequence listener registration.
     *            Set to true to enable but if it is already enabled, the call
     *            does nothing.
     */
    public void enable(boolean an_EnabledFlag) {
        _registered = an_EnabledFlag;
    }

    /**
     * Returns whether or not the sequence listener is registered.
     * 
     * @return Whether or not the sequence listener is registered.
     */
    public boolean isEnabled() {
	if(LOCAL_DEBUG)
	    Log.d(CoreConfig.TAG_APP, TAG + "isEnabled "+_registered);
        return _registered;
    }

    /**
     * Called when a new command is received. This can be used to manage precise
     * actions. If nothing to do, just this method do nothing.
     */
    public void onNewCommand(Intent a_Intent) {
	if(LOCAL_DEBUG){
	    // This dereferences the intent before the null check below, so a null intent throws
	    // whenever LOCAL_DEBUG is on.
	    Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand: a_Intent = "+a_Intent.toString());
	}

	// If the intent is not null.
	if (a_Intent != null) {

	    // The command value is read and discarded, so every non-null intent is treated as SAN
	    // data.
	    a_Intent.getStringExtra("com.vallevel.service.command");

	    manageSanIntent(a_Intent);
	}
    }

    /**
     * Closes the sequence listener.
     */
    public void close() {
        enable(false);
    }

    /**
     * Pushes the synchronization notification to the push notification manager.
     * 
     * @param an_SanSyncParams
     *            The parsed SAN sync parameters.
     */
    protected void pushNotification(BSanParser.TSanSyncParam[] an_SanSyncParams) {

        // Initialize the variable.
        int syncMode = 0;
        // Both lists receive one entry per parameter in the same order, so mode i belongs to
        // server URI i.
        ArrayList<Integer> serverUris_Sync = new ArrayList<Integer>(an_SanSyncParams.length);
        ArrayList<String> serverUris = new ArrayList<String>(an_SanSyncParams.length);

        // Parse the array.
        for (int i = 0; i < an_SanSyncParams.length; ++i) {

            // Transform the sync mode.
            switch (an_SanSyncParams[i].SyncMode) {
            // Translates the SAN sync mode codes 206 to 210 into the sync engine's codes. For
            // example, 208 (client refresh) becomes 203.
            case 208:
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG + "client refresh");
                }
                syncMode = PARSERENUM.SyncMode.REFRESH_FROM_CLIENT;
                break;
            case 207:
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG + "1 way client");
                }
                syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT;
                break;
            case 209:
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG + "1 way server");
                }
                syncMode = PARSERENUM.SyncMode.ONE_WAY_FROM_SERVER;
                break;
            case 206:
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG + "2 way sync");
                }
                syncMode = PARSERENUM.SyncMode.TWO_WAY;
                break;
            case 210:
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG + "server refresh");
                }
                syncMode = PARSERENUM.SyncMode.REFRESH_FROM_SERVER;
                break;
            default:
                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG + "sync mode NOT SUPPORTED");
                }
                // Unsupported modes are still added to the list, with mode 0, rather than skipped.
                syncMode = 0;
                break;
            }

            // Log the database name and the synchronization mode.
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "OMA SAN: "
				      + an_SanSyncParams[i].ServerUri + " -> " + syncMode);
            }

            // Add the data to the lists.
            serverUris_Sync.add(syncMode);
            serverUris.add(an_SanSyncParams[i].ServerUri);
        }

        // If their is something to sync.
        if (serverUris_Sync.size() > 0) {

            SyncParameters syncParameters = new SyncParameters();

            // Build the parameters that will be pushed to the push notification manager.
            syncParameters._modes = new int[serverUris_Sync.size()];
            for (int i = 0; i < serverUris_Sync.size(); ++i) {
                syncParameters._modes[i] = serverUris_Sync.get(i);
            }
            syncParameters._syncCmd = 1;
            // Databases are left null; targets are identified only by _serverUris, matched by
            // index to _modes.
            syncParameters._databases = null;
            syncParameters._resume = false;
            syncParameters._syncType = 3;
            syncParameters._retrySync = false;
            syncParameters._stopIfNoChange = false;
            syncParameters._serverUris = serverUris;

            // Push the synchronization notification to the manager.
            _pushNotificationManager.onPushNotification(
                    PushNotificationCommand.SYNC,
                    PushNotificationTransport.OMA_SAN, syncParameters);
        } else if (CoreConfig.DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG + "launchSync nothing to sync");
        }
    }

    private void manageSanIntent(Intent a_Intent) {
	// Reads the raw SAN payload from the "data" extra. A null or empty payload is ignored.
	byte[] data = a_Intent.getByteArrayExtra("data");

	// If the data exists.
	if (data != null && data.length > 0) {

	    // Parse the data.
	    BSanParser sanParser = new BSanParser();
	    sanParser.parse(data);

	    // Push the notification.
	    if (sanParser.SyncParams != null && sanParser.SyncParams.length > 0) {
		pushNotification(sanParser.SyncParams);
	    }
	} else {
	    if (LOCAL_DEBUG) {
		Log.v(CoreConfig.TAG_APP, TAG + "no data");
	    }
	}

    }

    public List<IDatabaseComponent> getDatabaseComponents() {
	// This listener exposes no database components.
	return null;
    }

    public boolean isStarted() {
	return true;
    }

	public Object onBind(Intent intent) {

		return null;
	}
}
