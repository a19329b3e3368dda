/*
 * Holds shared string keys and numbers for content transfer and restore: folder identifiers,
 * settings category names, preference and intent-extra keys, broadcast action names, restore stop
 * codes and timeouts. Every field of an interface is implicitly public static final. The strings
 * and primitives set by constant expressions are inlined into the classes that use them, so a
 * changed value only reaches those classes when they are recompiled. Several count keys are
 * literal strings that must stay equal to RESTORE, a folder identifier and COUNT or TOTAL_COUNT
 * joined together.
 */
package com.minonia.mct.sdk.content.transfer;

import java.util.HashMap;

public interface TransferConstants {

    // Current supported folders
    String MESSAGES = "messages.sync";
    String SMS = "sms.sync";
    String CALL_LOGS = "calllogs.sync";
    String MMS_ATTACHMENTS = "mms.sync.attachments";
    String MMS = "mms.sync";
    String GOOGLE_CONTACTS = "google.contacts.sync";
    String CONTACTS = "contacts.sync";
    /**
     * Each non-transferrable identifier is a base folder identifier plus ".nonTransferrable":
     * CONTACTS "contacts.sync", IMAGES "photos.sync" and VIDEOS "videos.sync".
     */
    String NON_TRANSFERRABLE_CONTACTS = "contacts.sync.nonTransferrable";
    String NON_TRANSFERRABLE_PHOTOS = "photos.sync.nonTransferrable";
    String NON_TRANSFERRABLE_VIDEOS = "videos.sync.nonTransferrable";

    // compatibility modules
    String COMPATIBILITY_SMS = "sms";
    String COMPATIBILITY_CALL_LOGS = "call";
    String COMPATIBILITY_MMS = "mms";



    // settings categories
    String WIFI = "wifi";
    String RINGTONE_SETTINGS = "ringtone_settings";
    String SCREEN_SETTINGS = "screen_settings";
    String NOTIFICATION_SETTINGS = "notification_settings";
    String SOUND_SETTINGS = "sound_settings";
    String WALLPAPERS = "wallpapers";
    String WALLPAPER_SETTINGS = "wallpaper_settings";
    String UNABLE_TO_RESTORE_SETTINGS = "settings_restore_failed";
    /**
     * Keys are compared with case taken into account, so the capital R here makes "Ringer_mode"
     * differ from a lower-case "ringer_mode".
     */
    String RINGER_MODE = "Ringer_mode";
    String MEDIA_VOLUME = "media_volume";
    String NOTIFICATION_VOLUME = "notification_volume";
    String RING_VOLUME = "ring_volume";
    String SYSTEM_VOLUME = "system_volume";
    String VOICE_CALL_VOLUME = "voice_call_volume";
    String ALARM_VOLUME = "alarm_volume";
    String SOUND_RINGER_MODE_SILENT = "sound_profile_mute";
    String SOUND_RINGER_MODE_VIBRATE = "sound_profile_vibrate";
    String SOUND_RINGER_MODE_NORMAL = "sound_profile_on";
    String USER_DICTIONARY = "userdictionary";
    String BOOKMARKS = "bookmarks";
    String CUSTOM_RESTORE_SETTINGS = "custom_restore_settings";
    /**
     * Used as a set: every value is an empty string, so only the keys carry meaning. The
     * double-brace form creates an anonymous HashMap subclass that is filled in its instance
     * initializer when the interface is initialized. The field reference is final, but the map's
     * contents can still be changed at run time by any code that holds it. Settings constants that
     * are left out, such as USER_DICTIONARY and BOOKMARKS, are not keys here.
     */
    HashMap<String, String> IgnoreSettingsCategory = new HashMap<String, String>() {{
        put(WIFI, "");
        put(WALLPAPERS, "");
        put(WALLPAPER_SETTINGS, "");
        put(SOUND_SETTINGS, "");
        put(RINGTONE_SETTINGS, "");
        put(SCREEN_SETTINGS, "");
        put(NOTIFICATION_SETTINGS, "");
        put(UNABLE_TO_RESTORE_SETTINGS, "");
        put(RINGER_MODE, "");
        put(MEDIA_VOLUME, "");
        put(NOTIFICATION_VOLUME, "");
        put(RING_VOLUME, "");
        put(SYSTEM_VOLUME, "");
        put(VOICE_CALL_VOLUME, "");
        put(ALARM_VOLUME, "");
        put(SOUND_RINGER_MODE_NORMAL, "");
        put(SOUND_RINGER_MODE_SILENT, "");
        put(SOUND_RINGER_MODE_VIBRATE, "");
        put(CUSTOM_RESTORE_SETTINGS, "");
    }};

    String CURRENT_MESSAGES_COUNT = "TOTAL_MESSAGES_COUNT";

    String PREVIOUS_CONTACTS_RESTORE_COUNT = "RESTORED_CONTACTS_COUNT";
    String RESUME_RESTORE = "RESUME_RESTORE";
    String PROCESS_ID = "PROCESS_ID";
    String RESTORE_EXCEPTION = "RESTORE_EXCEPTION";

    String CONTACTS_DUPLICATE_COUNT = "Duplicate_Contacts_Count";
    String RESTORE_COMPLETED_TITLE = "Restore_complete_string";
    String RESTORE_COUNTER = "Resume_restore_count";

    /**
     * Equals RESTORE + SMS + COUNT, that is "RESTORE_" + "sms.sync" + "_COUNT"; the three lines
     * below follow the same pattern with CALL_LOGS, CONTACTS and MMS.
     */
    String CURRENT_SMS_COUNT = "RESTORE_sms.sync_COUNT";
    String CURRENT_CALLLOGS_RESTORE_COUNT = "RESTORE_calllogs.sync_COUNT";
    String CURRENT_CONTACTS_RESTORE_COUNT = "RESTORE_contacts.sync_COUNT";
    String CURRENT_MMS_COUNT = "RESTORE_mms.sync_COUNT";
    /**
     * Equals RESTORE + CONTACTS + TOTAL_COUNT, which gives "RESTORE_contacts.sync_TOTALCOUNT".
     */
    String CONTACTS_RESTORE_TOTAL_COUNT = "RESTORE_contacts.sync_TOTALCOUNT";
    String COUNT = "_COUNT";
    String TOTAL_COUNT = "_TOTALCOUNT";
    String MESSAGES_RESTORE_COMPLETED = "MESSAGES_RESTORE_FINISHED";
    // Constants for tracking UI activities server side.
    String ACTION_SERVER_PIN_ACTIVITY = "com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY";
    String ACTION_SERVER_TRANSFERRING_ACTIVITY = "com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY";
    /**
     * Unlike its neighbours, this value is a fully qualified activity class name and not a
     * com.minonia.p2p action string.
     */
    String ACTION_SERVER_TRANSFERRING_ACTIVITY2 = "com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity";
    String ACTION_SERVER_END_ACTIVITY = "com.minonia.p2p.ACTION_SERVER_END_ACTIVITY";
    String ACTION_SERVER_CANCELLED_ACTIVITY = "com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY";
    String ACTION_SERVER_INACTIVITY = "com.minonia.p2p.ACTION_SERVER_INACTIVITY";
    String ACTION_BACKWARD_COMPATIBILITY_SCANNING = "com.minonia.p2p.ACTION_BACKWARD_COMPATIBILITY_SCANNING";

    String ACTION_GLOBAL_PROGRESS = "com.minonia.p2p.ACTION_GLOBAL_PROGRESS";
    // Constants for tracking UI activities on Client side
    String ACTION_GET_CONTENT_PROGRESS = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS";
    String ACTION_GET_CONTENT_PROGRESS_EXTRA = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS.EXTRA";
    String ACTION_GET_CONTENT_PROGRESS_PERCENTAGE_EXTRA = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA";
    String ACTION_GET_CONTENT_PROGRESS_PERCENTAGE_EXTRA2 = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA2";
    String ACTION_GET_CONTENT_PROGRESS_TRUST_NEEDED = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_NEEDED";
    String ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_TRUST_OBTAINED";
    String ACTION_GET_CONTENT_PROGRESS_DB_ENCRYPTED = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_DB_ENCRYPTED";
    String ACTION_GET_CONTENT_PROGRESS_ANALYZING = "com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_ANALYZING";
    String SERVER_TRANSFER_CANCELLED = "com.minonia.mct.android.ui.transfer_cancelled";


    String APPLICATIONS = "applications";
    String APPLICATION_SHORTCUTS = "application_shortcuts.sync";
    String VIDEOS = "videos.sync";
    String MUSIC = "music.sync";
    String DOCS = "document.sync";
    String IMAGES = "photos.sync";
    String SETTINGS = "settings.sync";
    /**
     * SETTINGS "settings.sync", SETTINGS_ST "Settings" and CATEGORY_SETTINGS "settings" are three
     * distinct strings and cannot be swapped for one another.
     */
    String SETTINGS_ST = "Settings";

    String PERMISSION_PHOTOS = "permission_photos";
    String PERMISSION_VIDEOS = "permission_videos";
    String PERMISSION_CONTACTS = "permission_contacts";
    String PERMISSION_CALL_LOGS = "permission_calllogs";
    String PERMISSION_MESSAGES = "permission_messages";
    String PERMISSION_MUSIC = "permission_music";
    String PERMISSION_DOUMENTS = "permission_documents";
    String RING_TONES = "ringtones";

    String IS_SOURCE_IOS = "IOS";
    String IS_SOURCE_IOS13_Above = "IOS_13_ABOVE";

    String MMS_ATTACHMENTS_FILE_PATH = "MMS_ATTACHMENTS_FOLDER";

    // String to update groups
    String GROUP_SETTINGS = "group.settings";
    String GROUP_STANDARD = "group.standard";
    String RESTORE = "RESTORE_";
    String GROUP_CONTENT = "group.content";
    String IS_APP_EXIT = "is_app_exit";
    /**
     * At 600 items per minute, or 10 per second, a set of 3000 items takes 5 minutes.
     */
    int RESTORE_RATE_PER_MIN = 600; //600 items per min
    String CATEGORY_SETTINGS = "settings";
    String STARTED = "started";

    String PROGRESS_KEY_WIRE_STATISTIC = "wireStatistic";
    String PROGRESS_KEY = "progress";
    String PROGRESS_KEY_STATUS = "item_status";
    String PROGRESS_KEY_TALLIES = "tallies";
    String PROGRESS_KEY_ITEM_CATEGORY_NAME = "item_category_name";
    String PROGRESS_KEY_ITEM_ERROR_COUNT = "item_error_count";
    String PROGRESS_KEY_ITEM_EXTENDED_ERROR = "item_extended_error";
    String PROGRESS_KEY_ITEM_LAST_EXCEPTION = "item_last_exception";

    String KEY = "P2P";
    String INACTIVITY_TIMEOUT_EXTRA = "inactive";
    String PIN_EXTRA = "pin";
    String PENDING = "pending";
    String INVALID_KEY = "Invalid_Key";
    String BACKUP_SET_CORRUPTED = "CORRUPTED";
    String UPDATED_SIZE = "updated-size";
    String TRANSFER_STOP_REASON = "TRANSFER_STOP_REASON";
    String RESTORE_PROGRESS = "RESTORE_INPROGRESS";
    String RESTORE_PREF_CATEGORY_STATUS = "RESTORE_PREF_CATEGORY_STATUS";
    String RESTORE_START_CATEGORY = "RESTORE_CATEGORY_NAME_START";
    String RESTORE_END_CATEGORY = "RESTORE_CATEGORY_NAME_END";
    String LAST_CLIENT_CALL_EXTRA = "lastCall";
    String RESULT_EXTRA = "result";
    /**
     * Evaluates to 5120.
     */
    int TRANSFER_PROGRESS_TRIP = 5 * 1024;
    /**
     * The in-progress flag is stored as the strings "YES" or "NO" rather than as a boolean, so
     * checks must compare these exact strings.
     */
    String RESTORE_IS_INPROG = "YES";
    String RESTORE_NOT_INPROG = "NO";
    String RESTORE_SHARED_PREF = "RESTORE_DETAILS";
    String RESTORE_END = "restore_end";
    String RESTORE_ERROR = "RESTORE_ERROR";
    /**
     * Restore stop codes run from 0 to 3; 0 stops every restore, and 1–3 each stop one category.
     */
    int STOP_ALL_RESTORE = 0;
    int STOP_MESSAGES_RESTORE = 1;
    int STOP_CALLLOGS_RESTORE = 2;
    int STOP_CONTACTS_RESTORE = 3;

    /**
     * Each timeout is written as a number of seconds times 1000, giving 60000, 40000, 10000 and
     * 1000.
     */
    int CLIENT_CONTACTS_TIMEOUT = 60 * 1000;
    int CLIENT_MEDIA_TIMEOUT = 40 * 1000;
    int CLIENT_GENERAL_TIMEOUT = 10 * 1000;
    int PAIRING_SOCKET_TIMEOUT = 1 * 1000;
    int REQUEST_DEFAULT_MESSAGING = 440;
    /**
     * These are compile-time constant false, so any branch that tests them is fixed when the using
     * class is compiled.
     */
    boolean is_pretend_to_be_windows = false;
    boolean is_pretend_to_be_ios = false;
}
