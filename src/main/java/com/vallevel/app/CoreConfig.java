/*
 * Holds process-wide static settings: debug and HTTP-packet logging switches, the log tag and
 * which sync product variant is active. The setters simply overwrite the public static fields,
 * which any thread may also read or assign directly.
 */
package com.vallevel.app;

public class CoreConfig
{
    public enum SyncProductName
    {
        sync,
        sdk,
        dav
    }

    //Public debug flag
    public static boolean DEBUG = true;
    public static boolean LOG_HTTP_PACKETS = false;
    public static boolean CALLS_SQL_DEBUG = false;
    public static String TAG_APP = "NabCoreServices";
    public static SyncProductName SYNC_PRODUCT_NAME = SyncProductName.sync;

    public static void enableLogs(boolean enabled)
    {
        DEBUG = enabled;
    }

    public static void enableHttpPacketsLogs(boolean enabled)
    {
        LOG_HTTP_PACKETS = enabled;
    }

    public static void setSyncProductName(SyncProductName productName)
    {
        SYNC_PRODUCT_NAME = productName;
    }

}
