/*
 * Groups public static constants used across content transfer: string keys and broadcast action
 * names, limits and wait times for media retrieval, MMS attachment path segments and a default
 * server port. The class has no methods or state, so every value is a compile-time constant that
 * callers read directly.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

public class MctConstants {
    public static final String ROUTER_SSID = "ssid";
    public static final String INFO_COMPLETED = "mct.info.completed";
    public static final String INFO_ERROR = "mct.info.error";

    public static final String MCT_BROADCAST_SSID_TO_ACTIVITY = "com.minonia.p2p.ssid";
    public static final String MCT_BROADCAST_NETWORK_CONNECTED = "com.minonia.p2p.network";
    public static final String SERVER_SCREEN = "server.screen";
    public static final String CLIENT_SCREEN = "client.screen";
    public static final String ACTION_WHITELIST_ROUTER_FOUND = "com.minonia.android.p2p.WHITE_LIST_ROUTER_FOUND";
    public static final String ACTION_CHANGE_NETWORKS = "com.minonia.android.p2p.CHANGE_NETWORKS_ACTION";

    // Constant for progress listener
    public static final String TRANSFER_PROGRESS_KEY = "com.minonia.p2p.TRANSFER_PROGRESS";
    /**
     * Written as products so the factors stay visible: the timeout evaluates to 300000 and the
     * sleep time below to 10000.
     */
    public static final int MEDIA_RETRIEVAL_TIMEOUT = 5 * 60 * 1000;
    public static final int MEDIA_RETRIEVAL_ATTEMPTS = 100;
    public static final int MEDIA_RETRIEVAL_SLEEP_TIME = 10 * 1000;
    public static final int MEDIA_RETRIEVAL_MAX_ITEMS_LIMIT = 100000;
    public static final String IS_TRANSFER_CANCELLED = "transfer_cancelled";
    public static final int ATT_QRCODE_MEDIA_RETRIVAL_ATTEMPTS = 12;
    public static final String CANCEL_RESTORE_KEY = "com.minonia.p2p.CANCEL_RESTORE";
    public static final String ACTION_EXTRACTION_PROGRESS = "com.minonia.p2p.ACTION_EXTRACTION_PROGRESS";
    public static final String KEY_EXTRACTION_PROGRESS = "progress";
    public static final String CONTACT = "contact";

    /**
     * Both segments start with a slash, so joining one to a directory path needs no extra
     * separator.
     */
    public static final String FOLDER_FOR_MMS_EXPORT_IMPORT = "/mms_attachments";
    public static final String ZIP_FILE_FOR_MMS_EXPORT_IMPORT = "/attachments.zip";
    public static final int DEFAULT_P2P_SERVER_PORT = 9999;
}
