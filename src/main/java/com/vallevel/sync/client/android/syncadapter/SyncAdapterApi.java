/*
 * Starts the app's sync service with an intent whose action is the package name plus SERVICE_NAME,
 * kept within this package; for example, package com.example gives the action
 * com.example.SyncAdapterService.
 */
package com.vallevel.sync.client.android.syncadapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class SyncAdapterApi {

    public static final String SERVICE_NAME = ".SyncAdapterService";
    private static final String TAG = "SyncAdapterApi - ";

    /**
     * Follows the debug flag of ABSyncAdapter, so the two classes log together.
     */
    protected static final boolean LOCAL_DEBUG = ABSyncAdapter.LOCAL_DEBUG;


    /**
     * Called to start the android sync service.
     */
    public static void startService(Context context) {
        // The returned component only decides which debug line is logged; nothing else depends on
        // it.
        ComponentName service = context.startService(new Intent(context.getPackageName() + SERVICE_NAME)
                                        .setPackage(context.getPackageName()));
        if (service == null) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP , TAG + "startService: starting service.");
            }
        } else {
            if (LOCAL_DEBUG) {
                Log.w(CoreConfig.TAG_APP , TAG + "startService: service already starting or already started by " + service.flattenToString());
            }
        }
    }
}
