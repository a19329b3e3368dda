/*
 * Adds the keys and values this UI layer uses for reporting to the model's data-collector
 * constants: page and pairing names, notification keys and ids, SMS and MMS restore counter keys,
 * string flags and small integer codes. It declares no methods, so classes use it by implementing
 * it or by static reference.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

public interface IDataCollectorConstants extends com.bridato.syncdrive.android.model.IDataCollectorConstants {
    final public static String MCT_PAGE_CLOUD_UPLOAD_SUMMARY = "MCT_CloudUploadSummary";
    final public static String MCT_PAIRING_TYPE_OTG = "otg";

    public static final String APP_PUSHED_TO_BACKGROUND_NOTIFICATION = "app_in_background_notification";
    public static final String APP_LAUNCH_REMIND_ME_NOTIFICATION = "remind_me_notification";
    public static final String APP_LAUNCH_FROM = "notification_launch";

    /**
     * Each COUNT key has a matching TOTALCOUNT key for the same data type.
     */
    public static final String REST_SMS_COUNT = "RESTORE_sms.sync_COUNT";
    public static final String REST_SMS_TOTAL = "RESTORE_sms.sync_TOTALCOUNT";

    public static final String REST_MMS_COUNT = "RESTORE_mms.sync_COUNT";
    public static final String REST_MMS_TOTAL = "RESTORE_mms.sync_TOTALCOUNT";

    // DCS constants

    public static final String TRUE = "true";
    public static final String APP_BACK_TO_FG = "app_back_to_fg";
    public static final String APP_BACK_TO_FG_MSG_PERMISSION = "app_back_to_fg_msg_permission";
    public static final String APP_SENT_TO_BG = "app_sent_to_bg";

    public static final String FALSE = "false";
    public static final int HAPTIC_FEEDBACK_DURATION = 50;
    public static final String NOT_APPLICABLE = "na";
    public static final String ENABLE = "enable";
    public static final int ENABLED = 1;
    public static final String DISMISS = "dismiss";
    public static final int DISABLED = 0;
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String REMIND_ME_CLICKED = "remind_me";
    public static final String TRY_LATER_CLICKED = "try_later";
    public static final String TRY_LATER_BACK_CLICKED = "back_button";
    public static final String STOP_SUMMARY_TYPE="stop_summary_type";
    /**
     * The two notification ids, 1234 and 12345, differ, so the notifications can be told apart by
     * id.
     */
    final public static int REMIND_ME_NOTIFICATION_ID=1234;
    public static final int APP_IN_BACKGROUND_NOTIFICATION_ID = 12345;
    public static final int MCT_ABANDONED_TRANSFER=213;
    /**
     * Complete is 0 and incomplete is 1, the reverse of ENABLED 1 and DISABLED 0.
     */
    public static final int DATA_SCANNING_INCOMPLETE=1;
    public static final int DATA_SCANNING_COMPLETE=0;       
    public static final String LOCATION_POPUP = "LocationPopup";
    public static final String LOCATION_SERVICES = "LocationServices";
}
