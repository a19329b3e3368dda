package com.minonia.mct.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.transfer.utilities.Logging;

import java.io.Closeable;
import java.io.IOException;

public class MctUtils {

    private static final String TAG = "MctUtils";

    /**
     * Mutable global state with no synchronization. Every caller shares one value.
     */
    public static String current_Opco = "";

    public static String getCurrent_Opco() {
        return current_Opco;
    }

    public static void setCurrent_Opco(String current_Opco) {
        MctUtils.current_Opco = current_Opco;
    }

    /**
     * isStandaloneApp() / @return true unless the package name contains "r2g"
     */
    public static boolean isStandaloneApp(Context context) {
        if (context == null) return true;
        String packageName = context.getPackageName();
        // A null context or a null package name counts as standalone.
        return (packageName == null) || (packageName.contains("r2g") == false);
    }

    /**
     * Compares against the lower of the device API level and the app's target SDK. For example,
     * with device 30 and target 22, a check for 23 fails. If reading the target fails, it stays 0
     * and the check returns false for any positive version.
     */
    public static final boolean isTargetSDK_this(int myTargetVersionSrc, Context mContext) {
        int APILevel_as_of_now = android.os.Build.VERSION.SDK_INT;
        int APILevelUsedByApp = 0;
        try {
            APILevelUsedByApp = mContext.getApplicationContext().getApplicationInfo().targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int APILevelToCompareAgainst = Math.min(APILevelUsedByApp, APILevel_as_of_now);
        return (APILevelToCompareAgainst >= myTargetVersionSrc);
    }

    // Utility method to get App Name
    public static String getAppsLabel(Context context) {
        // Throws ClassCastException if the label is a CharSequence that is not a String.
        return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    public static boolean isMatchingClient(Context context, String strMatch) {
        return getAppsLabel(context).contains(strMatch);
    }

    public static String buildStackTraceString
            (StackTraceElement[] stackTrace) {
        if (stackTrace == null) return "<empty stack>";
        StringBuilder ste = new StringBuilder("");
        for (StackTraceElement stackTraceElement : stackTrace) {
            // Skips frames whose text contains "StackTrace", such as the getStackTrace call
            // itself.
            if (stackTraceElement.toString().contains("StackTrace")) continue;
            ste.append(stackTraceElement.toString()).append("\n");
        }
        return ste.toString();
    }

    public static String getCurrThreadStack() {
        return buildStackTraceString(Thread.currentThread().getStackTrace());
    }

    public static void safeClose(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public static String getDeviceIMEI(Context context) {
        // "0" is returned when there is no TelephonyManager or the permission is missing. Either
        // API call may still return null.
        String deviceId = "0";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // On Android O or higher use getImei(), otherwise getDeviceId()
                deviceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephonyManager.getImei() : telephonyManager.getDeviceId();
            }

        } catch (SecurityException ex) {
            // permission not granted: use a dummy value
            deviceId = "0";
        }
        return deviceId;
    }

    /**
     * isTablet()
     *
     * This method checks if the device can be treated as tablet.
     *
     * @return true if the screen layout size is at least large and the device model is not listed
     *         in do_not_treat_as_tablets, otherwise false
     */
    public static boolean isTablet(final Context context) {
        boolean retVal = false;
        try {
            Resources resources = (context != null ? context.getResources() : null);

            if ((resources != null)) {

                // Check: DO NOT TREAT the listed device models as tablets
                boolean isDeviceUnsupportedTabletType = false;
                String[] unsupportedTabletModelIDs = resources.getStringArray(R.array.do_not_treat_as_tablets);
                if ((unsupportedTabletModelIDs != null) && (unsupportedTabletModelIDs.length > 0)) {
                    for (String modelId : unsupportedTabletModelIDs) {
                        if (Build.MODEL.equalsIgnoreCase(modelId) == true) {

                            isDeviceUnsupportedTabletType = true;
                            Logging.logInfo(TAG, "isTablet(): DO NOT treat device(" + modelId + ") as a tablet.");
                            break;
                        }
                    }
                }

                // DO ONLY if the device model is not excluded: the screen size determines the device-type
                if (isDeviceUnsupportedTabletType == false) {
                    // check if the screen size is at least large
                    int screenSize = (resources.getConfiguration() != null ? resources.getConfiguration().screenLayout : -1) & Configuration.SCREENLAYOUT_SIZE_MASK;
                    // Size constants are ordered small < normal < large < xlarge, so this also
                    // accepts xlarge.
                    retVal = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
                }
            }

            Logging.logInfo(TAG, "isTablet(): " + retVal);
        } catch (Exception e) {
            Logging.logError(TAG, "Exception in isTablet(): " + e.getMessage());
        }
        return retVal;
    }
}
