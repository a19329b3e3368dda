/*
 * Static helpers for runtime permissions: a process-wide lock around the permission activity, an
 * API-level test, checks over grant results or the context's own permissions, and constant
 * permission groups. The self-permission checks report granted without asking the system when
 * isMNC is false, or when the lower of the app's target SDK and the device level is below M, since
 * permissions are granted at install time there.
 */
package com.minonia.mct.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantLock;

public abstract class PermissionUtil {

    /** Lock guarding the permission activity */
    private static final ReentrantLock permissinActivityLock = new ReentrantLock();
    /**
     * Callers must pair lock with unlock on the same thread; ReentrantLock throws
     * IllegalMonitorStateException when a thread that does not hold it calls unlock.
     */
    public static void lock()   { permissinActivityLock.lock();     }
    public static void unlock() { permissinActivityLock.unlock();   }

    /** True on builds with codename "MNC" or on API levels above Lollipop MR1 */
    public static boolean isMNC() {
        return  ( ("MNC".equals(Build.VERSION.CODENAME)) ||  (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) );
    }

    /** Check allowed permissions */
    public static boolean verifyPermissions(int... result) {
        // An empty result list gives true; any single non-granted value makes it false, so GRANTED
        // plus DENIED gives false.
        boolean allowed = true;
        for (int approved : result)
            if (approved != PackageManager.PERMISSION_GRANTED)
                allowed = false;
        return allowed;
    }

    /** Check allowed permissions
     *
     *  @return true if no user interaction is required,
     *          false if one or more permissions are not granted
     **/
    public static boolean hasSelfPermission(Context context, String... AccessPermission) {
        boolean hasSelfPermission = true;
        // isTargetSDK_this compares M with the lower of target SDK and device level, so an app
        // targeting 22 on a newer device returns true here without any check.
        if ((isMNC() == false) || (MctUtils.isTargetSDK_this(Build.VERSION_CODES.M, context) == false))
            return hasSelfPermission;
        // Stops at the first denied permission; an empty list stays true.
        for (String access : AccessPermission) {
            if (context.checkSelfPermission(access) != PackageManager.PERMISSION_GRANTED) {
                hasSelfPermission = false;
                break;
            }
        }
        return hasSelfPermission;
    }
    public static boolean hasSelfPermission(Activity activity, String AccessPermission) {
        boolean  hasSelfPermission = true;
        if ((isMNC() == false) || (MctUtils.isTargetSDK_this(Build.VERSION_CODES.M, activity) == false))
            return hasSelfPermission;

        if (activity.checkSelfPermission(AccessPermission) != PackageManager.PERMISSION_GRANTED)
            hasSelfPermission = false;
        return hasSelfPermission;
    }

    private static Method getCheckSelfPermission(Class<?> clazz) {
        try {
            // Looks up a public method named checkSelfPermission that takes no parameters; any
            // lookup failure yields null.
            final Method method = clazz.getMethod("checkSelfPermission");
            return method;
        } catch (Exception ivkCls) {
            return null;
        }
    }

    private static boolean hasSelfPermission(Object invoker, Method method, String AccessPermission) {
        // Starts false, so a failed reflective call or a non-Integer result reports not granted.
        boolean  hasSelfPermission = false;
        try {
            Object result = method.invoke(invoker, AccessPermission);
            if (result instanceof Integer) {
                if (((Integer) result) == PackageManager.PERMISSION_GRANTED)
                    hasSelfPermission = true;
            }
        } catch (Exception ivkEx) {
            // Sorry! Failed via reflection
            hasSelfPermission = false;
        }
        return hasSelfPermission;
    }

    public void grantUriPermission(Context context, Uri uri) {
        // Grants only read access, to this app's own package, for the given uri.
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        context.grantUriPermission(context.getApplicationContext().getPackageName(), uri, flags);
    }

    /**
     * Permission-Constants - groups of permissions used by the app
     */
    public interface PermissionConstants {


        /**
         * Groups are arrays so they can be passed straight to the varargs self-permission check.
         */
        @SuppressLint("InlinedApi")
        String[] PERMISSIONS_CONTACT = {
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
        };

        @SuppressLint("InlinedApi")
        String[] PERMISSIONS_MESSAGE = {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS
        };

        @SuppressLint("InlinedApi")
        String[] PERMISSIONS_CALL_LOG = {
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG
        };
    }

}
