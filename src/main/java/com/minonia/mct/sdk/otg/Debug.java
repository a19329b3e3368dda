package com.minonia.mct.sdk.otg;

import android.util.Log;

/**
 * Logging of the shell sessions: the lines the shells print and the commands sent to them.
 * Output logging can be switched off for chatty sessions.
 */
public class Debug {

    private static final String TAG = "OTGShell";

    private static volatile boolean logOutput = true;

    public static void setDebug(boolean enabled) {
        logOutput = enabled;
    }

    public static void logOutput(String message) {
        if (logOutput) {
            Log.d(TAG, message);
        }
    }

    public static void logCommand(String message) {
        Log.d(TAG, message);
    }
}
