/*
 * Central permission service: it checks grant state through ContextCompat, issues requests through
 * ActivityCompat and handles their results. On a result with any denial, it uses
 * shouldShowRequestPermissionRationale to keep per-group deny flags in the "GeneralPref"
 * preferences, and calls a dialog hook for a group already flagged. If the operations map holds
 * any entry, the outcome is then sent as a handler message carrying the request code as id; the
 * handler callback removes the matching entry and runs its PermissionCallable. The
 * updateSharedPref field, shared by the record and reset helpers, allows only one recorded denial
 * until a rationale reopens recording.
 */
package com.bridato.syncdrive.android.model.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bridato.syncdrive.android.model.R;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Class that abstracts common permissions operations such as request permission,
 * Check permissions.
 */
@Singleton
public class PermissionManager implements PermissionConstant {


    static final String LOG_TAG = "PermissionManager";

    static final int FIRST_OPERATION_ID = 100;

    static final int MAX_OPERATION_COUNT = 10000;

    public static final String ACTION_REQUEST_PERMISSION
            = "com.minonia.syncdrive.action.REQUEST_PERMISSION";

    public static final String ACTION_NOTIFICATION_CANCELLED
            = "com.minonia.syncdrive.action.NOTIFICATION_CANCELLED";

    public static final String EXTRA_PERMISSION_REQUEST =
            "com.minonia.syncdrive.extra.PERMISSION_REQUEST";

    public static final String EXTRA_PERMISSION_CALLBACK =
            "com.minonia.syncdrive.extra.PERMISSION_CALLBACK";

    public static final String EXTRA_REQUEST_CODE =
            "com.bridato.syncdrive.android.permission.extra.REQUEST_CODE";

    public static final String EXTRA_PERMISSIONS =
            "com.bridato.syncdrive.android.permission.extra.PERMISSIONS";

    public static final String EXTRA_GRANT_RESULTS =
            "com.bridato.syncdrive.android.permission.extra.GRANT_RESULTS";

    private final PermissionRequestFactory mPermissionRequestFactory;

    public static int MAX_PERMISSION_REQUEST_COUNT = 2;

    private final ContextCompat mContextCompat;
    private final ActivityCompat mActivityCompat;

    private final android.app.NotificationManager mNotificationManager;

    private final Log mLog;

    private final Handler mHandler;

    private Context mContext;

    /**
     * Pending callables keyed by operation id; an entry is removed when its WHAT_EXECUTE_OPERATION
     * message is handled.
     */
    private final HashMap<Integer, OperationEntry> operations = new HashMap<>();
    /**
     * True once a denial has been recorded; while true, checkRationalPermission records nothing
     * further until resetPermissionPreference clears it.
     */
    private boolean updateSharedPref;

    @Inject
    public PermissionManager(PermissionRequestFactory permissionRequestFactory,
                             ContextCompat contextCompat,
                             ActivityCompat activityCompat,
                             HandlerFactory handlerFactory,
                             Log log, Context context,
                             android.app.NotificationManager notificationManager) {
        mPermissionRequestFactory = permissionRequestFactory;
        mContextCompat = contextCompat;
        mActivityCompat = activityCompat;
        mLog = log;
        mContext = context;
        mNotificationManager = notificationManager;
        // mHandlerCallback is already set here, because instance field initializers run before the
        // constructor body even when declared below it.
        mHandler = handlerFactory.create(mHandlerCallback);
    }

    /**
     * Writes the deny flag for the group that contains the permission; the groups are disjoint, so
     * at most one key is written. updateSharedPref turns true even for a permission in no group,
     * such as a location permission.
     */
    private void updatePermissionDenyPreference(Activity activity, String permission) {
        SharedPreferences generalPrefs = activity.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = generalPrefs.edit();
        updateSharedPref = true;
        if (Arrays.asList(PERMISSIONS_CONTACT).contains(permission)) {
            myEdit.putBoolean(CHECKED_CONTACTS_DENY, true).apply();
        }
            if (Arrays.asList(PERMISSIONS_MESSAGE).contains(permission)) {
            myEdit.putBoolean(CHECKED_MESSAGES_DENY, true).apply();
        }
            if (Arrays.asList(MEDIA_PERMISSIONS).contains(permission)) {
            myEdit.putBoolean(CHECKED_STORAGE_DENY, true).apply();
        }
            if (Arrays.asList(PERMISSIONS_PHONE).contains(permission)) {
            myEdit.putBoolean(CHECKED_PHONE_DENY, true).apply();
        }
            if (Arrays.asList(PERMISSIONS_CALL_LOG).contains(permission)) {
            myEdit.putBoolean(CHECKED_CALLLOGS_DENY, true).apply();
        }


    }

    /**
     * Clears the flag of every group touched by any permission in the array and reopens recording
     * by setting updateSharedPref false.
     */
    private void resetPermissionPreference(Activity activity, String[] permissions) {
        SharedPreferences generalPrefs = activity.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = generalPrefs.edit();
        updateSharedPref = false;
        for (String permission : permissions) {
            if (Arrays.asList(PERMISSIONS_CONTACT).contains(permission)) {
                myEdit.putBoolean(CHECKED_CONTACTS_DENY, false).apply();
            }
                if (Arrays.asList(PERMISSIONS_MESSAGE).contains(permission)) {
                myEdit.putBoolean(CHECKED_MESSAGES_DENY, false).apply();
            }
                if (Arrays.asList(MEDIA_PERMISSIONS).contains(permission)) {
                myEdit.putBoolean(CHECKED_STORAGE_DENY, false).apply();
            }
                if (Arrays.asList(PERMISSIONS_PHONE).contains(permission)) {
                myEdit.putBoolean(CHECKED_PHONE_DENY, false).apply();
            }
                if (Arrays.asList(PERMISSIONS_CALL_LOG).contains(permission)) {
                myEdit.putBoolean(CHECKED_CALLLOGS_DENY, false).apply();
            }
        }
    }

    /**
     * A key that was never written reads as false.
     */
    private boolean getPermissionDenyPreference(Activity activity, String whichpermissionkey) {
        SharedPreferences returnprefs = activity.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        return returnprefs.getBoolean(whichpermissionkey, false);
    }


    /**
     * Runs only when MctUtils.isTargetSDK_this(M, mContext) holds, and otherwise returns false. It
     * walks permissions in order: a permission with a rationale clears the flags for the whole
     * array, and the first permission without one, while updateSharedPref is false, is recorded
     * and ends the loop with true. Example: with updateSharedPref true, [READ_SMS (rationale),
     * RECEIVE_MMS (none)] first resets, then records the message flag and returns true.
     */
    private  boolean checkRationalPermission(Activity activity,String[] permission) {
        boolean returnvalue = false;
        if (MctUtils.isTargetSDK_this(Build.VERSION_CODES.M, mContext)) {
            for (String value : permission) {
                if (!activity.shouldShowRequestPermissionRationale(value) && !updateSharedPref) {
                    updatePermissionDenyPreference(activity, value);
                    returnvalue = true;
                    break;
                } else if(activity.shouldShowRequestPermissionRationale(value)){
                    resetPermissionPreference(activity, permission);
                }
            }
        }
        return returnvalue;
    }

    /**
     * Only permission[0] chooses the group, so an empty array throws
     * ArrayIndexOutOfBoundsException. The dialog hook is reached only when this call recorded
     * nothing. Example: a first denial records the flag and returns true, so no dialog is shown; a
     * second denial finds updateSharedPref still true, gets false back, reads the flag as true and
     * calls the hook.
     */
    private void checkUserDenyForEver(Activity activity, String[] permission) {
        String whichpermissionKey = permission[0];
        if (!checkRationalPermission(activity, permission)) {
            if (Arrays.asList(PERMISSIONS_CONTACT).contains(whichpermissionKey)) {
                if (getPermissionDenyPreference(activity, CHECKED_CONTACTS_DENY)) {
                    showPermissionNeededDialog(mContext.getString(R.string.permission_text_address_book),
                            mContext.getString(R.string.permission_request_address_book));
                }
            } else if (Arrays.asList(PERMISSIONS_MESSAGE).contains(whichpermissionKey)) {
                if (getPermissionDenyPreference(activity, CHECKED_MESSAGES_DENY)) {
                    showPermissionNeededDialog(mContext.getString(R.string.permission_text_message),
                            mContext.getString(R.string.permission_request_messages));
                }
            } else if (Arrays.asList(MEDIA_PERMISSIONS).contains(whichpermissionKey)) {
                if (getPermissionDenyPreference(activity, CHECKED_STORAGE_DENY)) {
                    showPermissionNeededDialog(mContext.getString(R.string.permission_text_storage),
                            mContext.getString(R.string.permission_request_storage));
                }
            } else if (Arrays.asList(PERMISSIONS_PHONE).contains(whichpermissionKey)) {
                if (getPermissionDenyPreference(activity, CHECKED_PHONE_DENY)) {
                    showPermissionNeededDialog(mContext.getString(R.string.permission_text_phone),
                            mContext.getString(R.string.permission_request_phone));
                }
            } else if (Arrays.asList(PERMISSIONS_CALL_LOG).contains(whichpermissionKey)) {
                if (getPermissionDenyPreference(activity, CHECKED_CALLLOGS_DENY)) {
                    showPermissionNeededDialog(mContext.getString(R.string.permission_text_calllogs),
                            mContext.getString(R.string.permission_request_calllogs));
                }
            }
        }
    }

    private void showPermissionNeededDialog(String permissionText, String alertmessage) {
    }

    /**
     * Delivers through the handler rather than calling directly, so the callable runs in
     * mHandlerCallback; arg1 is the id and arg2 the grant state, and obj is not read there.
     */
    private void completePermissionCallable(int operationId, int granted) {
        Handler handler = mHandler;

        Message msg = handler.obtainMessage(
                WHAT_EXECUTE_OPERATION, operationId, granted, operationId);

        msg.sendToTarget();
    }

    /**
     * perType selects the list: REQUEST_OPTIONAL_PERMISSION gives optional,
     * REQUEST_MANDATORY_PERMISSION gives mandatory, and any other code gives all. Only permissions
     * not yet granted are requested, with perType as the request code. Example: mandatory with
     * both storage permissions granted requests the 3 others and returns true; false means nothing
     * needed asking.
     */
    public boolean requestPermissions(Activity activity, int perType) {
        String[] permissions = PERMISSIONS_ALL;
        if (perType == REQUEST_OPTIONAL_PERMISSION) {
            permissions = PERMISSIONS_OPTIONAL;
        } else if (perType == REQUEST_MANDATORY_PERMISSION) {
            permissions = PERMISSIONS_MANDATORY;
        }
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            int permissionState = mContextCompat.checkSelfPermission(activity, permission);
            if(permissionState != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        if (list.size() > 0) {
            mActivityCompat.requestPermissions(activity,
                    list.toArray(new String[list.size()]), perType);
            return true;
        }
        return false;
    }

    public boolean checkSelfPermission(Context context, String permission) {
        int permissionState = mContextCompat.checkSelfPermission(context, permission);
        boolean result = permissionState == PackageManager.PERMISSION_GRANTED;
        mLog.d(LOG_TAG, "checkSelfPermission(): %s granted=%b", permission, result);
        return result;
    }

    /**
     * Stops at the first permission that is not granted; an empty array returns true.
     */
    public boolean checkSelfPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            int permissionState = mContextCompat.checkSelfPermission(context, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                mLog.d(LOG_TAG, "permission %s was NOT granted!!", permission);
                return false;
            }
            mLog.d(LOG_TAG, "permission %s IS granted!!", permission);
        }

        return true;
    }

    /**
     * True when no permission is granted; an empty array also gives true, since 0 equals a length
     * of 0.
     */
    public boolean checkAllPermissionsDenied(Context context, String[] permissions) {
        int counter = 0;
        for (String permission : permissions) {
            int permissionState = mContextCompat.checkSelfPermission(context, permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                counter++;
            }
        }
        return counter == permissions.length;
    }

    /** Requests the permissions of the given request, using its request code. */
    public void requestPermission(Activity activity, PermissionRequest permissionRequest) {
        mActivityCompat.requestPermissions(activity,
                permissionRequest.getPermissions(),
                permissionRequest.getRequestCode());
    }

    /**
     * Gates completion, so results are forwarded only while some callable is pending.
     */
    private boolean isOperationId() {
        return operations.size() > 0;
    }

    /**
     * The request code doubles as the operation id. An empty grantResults counts as all granted,
     * so the deny bookkeeping is skipped for it.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (!allGranted(grantResults)) {
            checkUserDenyForEver(activity, permissions);
        }
            if (isOperationId()) {
            completePermissionCallable(requestCode, allGranted(grantResults)
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        }
    }

    /**
     * An empty array returns true.
     */
    public boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one permission should show a rationale.
     */
    public boolean isShowReseletButton(Activity activity, String[] permissions) {
        for(String permission: permissions) {
            if(activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks against the injected mContext, not an activity.
     */
    public boolean isContactsPermissionGranted() {
        return checkSelfPermissions(mContext, PERMISSIONS_CONTACT);

    }

    public boolean isMessagePermissionGranted() {
        return checkSelfPermissions(mContext,PERMISSIONS_MESSAGE);
    }

    public boolean isCallLogsPermissionGranted() {
        return checkSelfPermissions(mContext,PERMISSIONS_CALL_LOG);
    }

    /**
     * Pairs a callable with the argument passed back to onPermissionHandle.
     */
    static class OperationEntry {

        PermissionCallable callable;

        Object argument;
    }

    static final int WHAT_EXECUTE_OPERATION = 1;

    private int mNextOperationId;

    /**
     * The entry is removed before the callable runs, so each id fires at most once; an unknown id
     * is still reported as handled. Any other what returns false, leaving the message to the
     * Handler's own handleMessage.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            boolean handled = false;
            switch (msg.what) {

                case WHAT_EXECUTE_OPERATION:
                    OperationEntry entry = operations.remove(msg.arg1);
                    if (null != entry) {
                        entry.callable.onPermissionHandle(msg.arg2, entry.argument);
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
            return handled;
        }
    };
}
