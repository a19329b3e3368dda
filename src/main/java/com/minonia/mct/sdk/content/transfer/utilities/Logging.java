package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.util.Log;

/**
 * Defines the android logging constants.
 */
public class Logging
{
    /**
     * The name for the logging to be shoved under.
     */
    public static final String APP_NAME = "mobileContentTransfer";

    /**
     * The pre-log.
     */
    static final String PRE = APP_NAME + "_";

    /**
     * The Camera log name.
     */
    public static final String CAMERA = PRE + "Camera";

    /**
     * The QR scan log name.
     */
    public static final String QR_SCAN = PRE + "QrScan";

    /**
     * The service log name.
     */
    public static final String SERVICE = PRE + "Service";

    /**
     * The preferences log name.
     */
    public static final String PREFERENCES = PRE + "Preferences";

    /**
     * The transfer log name.
     */
    public static final String TRANSFER = PRE + "Transfer";

    /**
     * The media selection log name.
     */
    public static final String MEDIA_SELECTION = PRE + "MediaSelection";

    /**
     * The wifi connection log.
     */
    public static final String WIFI_CONNECTOR = PRE + "WifiConnector";

    /**
     * The static log variable to be initialized once called.
     */
    public static Log logg;

    /**
     * Initialization method to set the log used by the logging methods.
     * @param logVal The log to use.
     */
    public static void initLog(Log logVal)
    {
        // Replaces the log for all callers at once; passing null turns logging off again.
        logg = logVal;
    }

    /**
     * Logs an info message if the log is initialized.
     * @param tag The log's tag.
     * @param msg The message to be logged.
     */
    public static void logInfo(String tag, String msg)
    {
        // Until initLog is called with a non-null log, every logging method silently drops its
        // message.
        if (logg != null) logg.i(tag, msg);
    }

    /**
     * Logs a debug message if the log is initialized.
     * @param tag The log's tag.
     * @param msg The message to be logged.
     */
    public static void logDebug(String tag, String msg)
    {
        // Debug messages go to the same log as the other levels.
        if (logg != null) logg.d(tag, msg);
    }

    /**
     * Logs an error message if the log is initialized.
     * @param tag The log's tag.
     * @param msg The message to be logged.
     */
    public static void logError(String tag, String msg)
    {
        if (logg != null) logg.e(tag, msg);
    }

    /**
     * Logs an error with an empty message if the log is initialized.
     * @param tag The log's tag.
     * @param t The throwable exception to be logged.
     */
    public static void logError(String tag, Throwable t)
    {
        // Delegates with an empty message so only the throwable carries the detail.
        logError(tag, "", t);
    }

    /**
     * Logs an error message and throwable if the log is initialized.
     * @param tag The log's tag.
     * @param msg The message to be logged.
     * @param t The throwable exception to be logged.
     */
    public static void logError(String tag, String msg, Throwable t)
    {
        // Forwards the throwable to the log's three-argument error call.
        if (logg != null) logg.e(tag, msg, t);
    }
}
