/*
 * Works out whether this app must hold the default SMS role, then enables its messaging components
 * and records which app was default, and later hands the role back and disables them.
 * needToBeDefault must run first, because enableMessagingComponents acts only on the flag that
 * needToBeDefault sets and caches. The previous default package moves through MessagingUtils
 * preferences: it is written on enable, then read and cleared on disable. Logging goes through
 * mLog only when the instance was built with a Log.
 */
package com.minonia.mct.sdk.messaging;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.minonia.mct.sdk.messaging.activities.ComposeSmsActivity;
import com.minonia.mct.sdk.messaging.receivers.PushReceiver;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;
import com.minonia.util.Log;

import java.lang.reflect.Method;
import java.util.Collection;

public class DefaultMessagingAppUtils {


    private static final String TAG = "DefaultMessagingAppUtils";

    private final Context mContext;
    private Log mLog;

    /**
     * Set to true only by the constructor that takes no Log. While it is false, every log call
     * dereferences mLog, so the other constructor needs a non-null Log.
     */
    private boolean turnoffLog = false;

    /**
     * needToBeDefault computes its answer once, and later calls return the cached flag even when
     * noAppOpsTest differs.
     */
    private boolean mInitialized = false;
    private boolean mNeedToBeDefaultMessagingApp = false;

    /**
     * Passed as the op argument of the reflective setMode call below.
     */
    private static final int OP_WRITE_SMS = 15;
    private final PackageManager mPackageManager;

    public DefaultMessagingAppUtils(Context appContext, PackageManager packageManager) {
        mContext = appContext;
        turnoffLog = true;
        mPackageManager = packageManager;
    }

    public DefaultMessagingAppUtils(Context appContext, Log log, PackageManager packageManager) {
        mContext = appContext;
        mLog = log;
        mPackageManager = packageManager;
    }

    /**
     * Below KitKat the flag stays false. With noAppOpsTest set it is forced to true. Otherwise it
     * becomes true only when the reflective setMode lookup or call throws any exception.
     */
    public boolean needToBeDefault(boolean noAppOpsTest) {
        if (!mInitialized) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                if (noAppOpsTest) {
                    if(!turnoffLog) {
                        mLog.d(TAG, "Forcing need to be default Messaging app!");
                    }
                    mNeedToBeDefaultMessagingApp = true;
                }
                else {
                    if(!turnoffLog) {
                        mLog.d(TAG, "Testing if need to be default Messaging app");
                    }

                    try {
                        // Try to allow WRITE_SMS for this app via AppOpsManager.setMode. If the call
                        // fails, this app has to become the default Messaging app instead.
                        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
                        // setMode is looked up by name with the signature (int op, int uid, String
                        // package, int mode), so a missing method lands in the catch as a
                        // NoSuchMethodException.
                        Method setModeM = appOps.getClass().getMethod("setMode", int.class, int.class, String.class, int.class);
                        setModeM.invoke(appOps, OP_WRITE_SMS,
                                mContext.getApplicationInfo().uid, mContext.getPackageName(), AppOpsManager.MODE_ALLOWED);
                    } catch (Exception e) {

                        mNeedToBeDefaultMessagingApp = true;
                    }
                }
            }
            // Set after the whole test, so even a first call below KitKat caches false.
            mInitialized = true;
        }
        if(!turnoffLog) {
            mLog.d(TAG, mNeedToBeDefaultMessagingApp + " Need to be default Messaging app!");
        }
        return mNeedToBeDefaultMessagingApp;
    }

    /**
     * Only logs unless needToBeDefault set the flag; otherwise it enables the four components
     * first, then reads the current default. Returns true only when a different app was default
     * and its name was saved, and false when the default is null, already this app, or the lookup
     * is unavailable. It sends no request to change the default itself.
     */
    public boolean enableMessagingComponents() {
        if(!turnoffLog) {
            mLog.d(TAG, "enableMessagingComponents() (set default messaging app)");
        }
        boolean retVal = false;

        if (mNeedToBeDefaultMessagingApp) {
            enableComponent(SmsReceiver.class);
            enableComponent(PushReceiver.class);
            enableComponent(ComposeSmsActivity.class);
            enableComponent(NoConfirmationSendService.class);


            try {
                String previousDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext.getApplicationContext());

                if(!turnoffLog) {
                    mLog.d(TAG, "enableMessagingComponents() : current messaging app : " + previousDefaultSmsApp);
                }

                // Saving only a foreign package stops a repeat call, made while this app is
                // already default, from overwriting the stored name with this app's own.
                if (previousDefaultSmsApp != null && !previousDefaultSmsApp.equals(mContext.getPackageName())) {
                    MessagingUtils.savePreviousDefaultSmsAppName(mContext.getApplicationContext(), previousDefaultSmsApp);// save the previous default app
                    retVal = true;

                    if(!turnoffLog) {
                        mLog.d(TAG, "enableMessagingComponents() : saved messaging app : " + previousDefaultSmsApp);
                    }
                }
            } catch (NoSuchMethodError e) {
                // default SMS package lookup not supported on this device
            }
        }

        if(!turnoffLog) {
            mLog.d(TAG, "enableMessagingComponents() returning " + retVal);
        }

        return retVal;
    }

    /**
     * Acts only while this app is the default, and only up to Android P. It hands the role to the
     * saved app, or to the first other SMS app found, then disables this app's components and clears
     * the saved name.
     */
    public void disableMessagingComponents() {
        if(!turnoffLog) {
            mLog.d(TAG, "disableMessagingComponents() (restore default messaging app)");
        }

        try {
            final String defaultApp = Telephony.Sms.getDefaultSmsPackage(mContext);


            if(!turnoffLog) {
                mLog.d(TAG, "disableMessagingComponents() : current messaging app : " + defaultApp);
            }

            if(!turnoffLog) {
                mLog.d(TAG, "disableMessagingComponents() : context package app : " + mContext.getPackageName());
            }

            // Acts only while this app is the current default; otherwise the components and the
            // saved name are left as they are.
            if (defaultApp != null && defaultApp.equals(mContext.getPackageName())) {
                String previousDefaultApp = MessagingUtils.getPreviousDefaultSmsAppName(mContext.getApplicationContext());


                if(!turnoffLog) {
                    mLog.d(TAG, "disableMessagingComponents() : previousDefaultApp  : " + previousDefaultApp);
                }



                // A blank saved name, or a package that is no longer installed, drops to the
                // search below.
                if ((TextUtils.isEmpty(previousDefaultApp)) || (!applicationExists(previousDefaultApp))) {
                    // check in applications for the previous default App somehow last active messaging app was not detected
                    previousDefaultApp = null;

                    Collection<SmsApplication.SmsApplicationData> items = SmsApplication.getApplicationCollection(mContext);

                    // pick the first SMS app that is not this app
                    for (SmsApplication.SmsApplicationData info : items) {

                        // The first entry in the collection's iteration order that is not this app
                        // wins. If there is none, previousDefaultApp stays null.
                        if (!mContext.getPackageName().equals(info.mPackageName)) {
                            previousDefaultApp = info.mPackageName;

                            if(!turnoffLog) {
                                mLog.d(TAG, "disableMessagingComponents() : NEW previousDefaultApp  : " + previousDefaultApp);
                            }
                            break;
                        }
                    }

                }

                // If no other SMS app exists, or from Android Q on, where changeDefaultApp sends no
                // request, nothing changes and this app stays default with its components enabled.
                if (previousDefaultApp != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                    // The change request only starts an activity, so the role may not have moved
                    // yet when the components are disabled just after.
                    changeDefaultApp(mContext.getApplicationContext(), previousDefaultApp);
                    disableComponent(SmsReceiver.class);
                    disableComponent(PushReceiver.class);
                    disableComponent(ComposeSmsActivity.class);
                    disableComponent(NoConfirmationSendService.class);

                    if(!turnoffLog) {
                        mLog.d(TAG, "disableMessagingComponents() : restored messaging app : " + previousDefaultApp);
                    }

                    // An empty string reads back as blank through TextUtils.isEmpty, so the next
                    // call falls back to searching.
                    MessagingUtils.savePreviousDefaultSmsAppName(mContext.getApplicationContext(), "");
                }
            }
        }
        catch (NoSuchMethodError e) {
            // default SMS package lookup not supported on this device
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because callers here pass an application context, not an
     * Activity. Above Android P the method does nothing.
     */
    public static void changeDefaultApp(Context context, String defaultApp) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultApp);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }


    /**
     * DONT_KILL_APP keeps the running process alive while the component state changes.
     */
    private void enableComponent(Class componentClass) {

        ComponentName componentName = new ComponentName(mContext.getApplicationContext(), componentClass);

        mPackageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void disableComponent(Class componentClass) {
        ComponentName componentName = new ComponentName(mContext, componentClass);

        mPackageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * A package counts as installed when getPackageInfo finds it; NameNotFoundException means it
     * is absent.
     */
    private boolean applicationExists(String packageName) {
        try {
            mPackageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
