/*
 * Shared constants that PermissionManager and PermissionRequestFactory take in by implementing the
 * interface. They cover permission groups, request codes that are handed to requestPermissions and
 * come back in results, screen identifiers, and SharedPreferences and extra keys. PERMISSIONS_ALL
 * is exactly the union of PERMISSIONS_MANDATORY and PERMISSIONS_OPTIONAL. The calendar and camera
 * groups appear only in GROUPED_PERMISSIONS.
 */
package com.bridato.syncdrive.android.model.permission;

import android.Manifest;
import android.annotation.SuppressLint;

public interface PermissionConstant {

    /**
     * InlinedApi is suppressed because these permission names are compile-time string constants
     * copied into the code, so lint's minimum-SDK warning does not apply. This list holds 13
     * entries: the 5 mandatory plus the 8 optional ones.
     */
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_ALL = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Storage, phone state and both location permissions; requestPermissions(Activity, int) uses
     * this list for REQUEST_MANDATORY_PERMISSION.
     */
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_MANDATORY = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION

    };
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_CALENDAR = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA };
    /**
     * Union of the contact, message and call-log groups; it is picked for
     * REQUEST_OPTIONAL_PERMISSION.
     */
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_OPTIONAL = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG };
    /**
     * The contact, message, media, phone and call-log groups share no entry, so a permission maps
     * to at most one CHECKED_*_DENY key in PermissionManager.
     */
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_CONTACT = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
     };
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_MESSAGE = {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS
    };
    @SuppressLint("InlinedApi")
    String[] MEDIA_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
     };
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_PHONE = {
            Manifest.permission.READ_PHONE_STATE
    };
    @SuppressLint("InlinedApi")
    String[] PERMISSIONS_CALL_LOG = {
            Manifest.permission.READ_CALL_LOG
            ,Manifest.permission.WRITE_CALL_LOG
    };
    /**
     * Seven groups; neither location permission appears in any of them.
     */
    @SuppressLint("InlinedApi")
    String[][] GROUPED_PERMISSIONS = {
            PERMISSIONS_CALENDAR,
            PERMISSIONS_CAMERA,
            MEDIA_PERMISSIONS,
            PERMISSIONS_PHONE,
            PERMISSIONS_CALL_LOG,
            PERMISSIONS_CONTACT,
            PERMISSIONS_MESSAGE
    };
    /**
     * Request codes. PermissionManager also reuses the code it receives in a result as the
     * operation id for a pending callable.
     */
    int REQUEST_MANDATORY_PERMISSION = 1;
    int REQUEST_CONTACTS = 2;
    int REQUEST_STORAGE = 3;
    int REQUEST_MESSAGES = 4;
    int REQUEST_ALL_PERMISSION = 5;
    int REQUEST_OPTIONAL_PERMISSION =6;
    int REQUEST_CAMERA = 7;
    int REQUEST_PHONE = 8;
    int RELAUNCH_AFTER_REVOKE = 9;
    /**
     * Screen identifiers are a separate numbering that reuses 1 to 4, so they must not be compared
     * with request codes.
     */
    int PERMISSION_DISCLAIMER_SCREEN = 1;
    int PERMISSION_STATUS_SCREEN = 2;
    int PERMISSION_DISCLAIMER_CAMERA_SCREEN = 3;
    int PERMISSION_FILE_SHARE_SCREEN = 4;
    /**
     * Boolean keys in the "GeneralPref" preferences. PermissionManager sets a key true when a
     * permission of its group is denied with no rationale, and false when a rationale is shown
     * again.
     */
    String CHECKED_CONTACTS_DENY = "checked_contacts_deny";
    String CHECKED_MESSAGES_DENY = "checked_messages_deny";
    String CHECKED_STORAGE_DENY = "checked_storage_deny";
    String CHECKED_PHONE_DENY = "checked_phone_deny";
    String CHECKED_CALLLOGS_DENY = "checked_calllogs_deny";
    String WHICH_PERMISSION_SCREEN = "WHICH_SCREEN";
    String FROM_BACKGROUND = "FROM_BACKGROUND";
    String FROM_ROOTACTIVITY_TO_RELAUNCH = "FROM_ROOTACTIVITY_TO_RELAUNCH";

    /**
     * Used by newSourceALLPermissionRequest with PERMISSIONS_ALL. Passed to
     * requestPermissions(Activity, int), any code other than 1 or 6, this one included, also
     * selects PERMISSIONS_ALL.
     */
    int REQUEST_SOURCE_ALL_PERMISSIONS = 11;

}
