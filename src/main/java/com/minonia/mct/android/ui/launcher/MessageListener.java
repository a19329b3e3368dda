/*
 * Answers version queries sent by client apps. When the version-query action arrives, it builds a
 * reply addressed to the sending package and sends it through the MCT broadcast manager. That
 * reply carries this app's package name, a fixed version string and the requirement flags. Any
 * other action is ignored.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minonia.mct.sdk.MCTBroadcastManager;

public class MessageListener extends BroadcastReceiver {

    private final String TAG = "MessageListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String clientPackage = null;
        // Only the version-query action is handled, and the sender identifies itself through the
        // launchSource and launchVersion extras.
        if (action.contentEquals("com.minonia.mct.getVersion")) {
            clientPackage = intent.getStringExtra("launchSource");
            String clientVersion = intent.getStringExtra("launchVersion");
            Log.d(TAG, "Received broadcast " + action + " from " + clientPackage + " Version: " + clientVersion);

            Intent versionReplyIntent = new Intent();
            // The reply action is derived from the sender's package, so a sender package p gets an
            // action of p.getVersion and only receivers registered for that action see it.
            versionReplyIntent.setAction(clientPackage + ".getVersion");
            // The reply reuses the launchSource key but fills it with this app's own package name,
            // so the receiver can tell who answered.
            String launchSource = context.getApplicationContext().getPackageName();
            versionReplyIntent.putExtra("launchSource", launchSource);

            String launchVersion = "20.1.0.3-2";
            versionReplyIntent.putExtra("launchVersion", launchVersion);
            versionReplyIntent.putExtra("internalVersion", 1);
            // Supported client API versions are sent as one comma-separated string rather than as
            // an array.
            versionReplyIntent.putExtra("mctClientApiVersion", "1.0,1.1");
            versionReplyIntent.putExtra("cellConnectionRequired", true);
            versionReplyIntent.putExtra("internetConnectionRequired", true);
            versionReplyIntent.putExtra("\u201cwifiConnectionRequired", true);
            versionReplyIntent.putExtra("wifiConnectionRequired", true);

            Log.d(TAG, "Sending broadcast " + clientPackage + ".getVersion" + " launchSource: " + launchSource
                    + " launchVersion: " + launchVersion
                    + " internalVersion: " + 1);

            MCTBroadcastManager.getInstance(context).sendBroadcast(versionReplyIntent);
        }
    }
}
