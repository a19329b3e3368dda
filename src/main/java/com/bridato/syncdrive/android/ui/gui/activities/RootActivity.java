/*
 * Base class for the app's activities. On creation it injects its dependencies, then checks the
 * stored application state. Unless the subclass accepts that state (by default only RUNNING), it
 * cancels notifications and finishes, and after a crash it relaunches the app at most once per
 * process. Lifecycle callbacks keep shared state in step: onStart and onStop subscribe to and
 * unsubscribe from Mct messages, onResume pushes the connectivity-warning and MCT flags into
 * ActivityRuntimeState, and onPause closes the screen opened with visitScreen. Subclasses can
 * start an exit-broadcast receiver that finishes the activity and marks the application EXITING,
 * and can use helpers for warning screens, a non-primary-user dialog and permission requests.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper;
import com.bridato.syncdrive.android.ui.util.MenuInflaterWrapper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.containers.Os;

import java.util.ArrayList;

import javax.inject.Inject;

public abstract class RootActivity extends ActivityTracer {

    public static boolean target;
    public static boolean source;

    private static final String LOG_TAG = "RootActivity";

    /**
     * Static, so it is shared by all RootActivity subclasses in the process: once one activity has
     * triggered a relaunch after a crash, later ones only log instead of relaunching again.
     */
    private static boolean mRelauched = false;

    /**
     * Read and written under the instance lock through setExited and getExited; set when the
     * activity closes because of an exit broadcast or an invalid application state.
     */
    protected boolean mExited = false;
    /**
     * When a subclass has set this to true, onCreate switches the application state back to
     * RUNNING and clears the flag, but only after the state check in onCreate has passed.
     */
    protected boolean mResetAppStateToRunning = false;

    @Inject
    protected ApiConfigManager mApiConfigManager;

    @Inject
    protected NotificationCreator mNotificationCreator;

    @Inject
    protected ActivityRuntimeState mActivityRuntimeState;

    @Inject
    protected InstrumentationManager mInstrumentationManager;

    @Inject
    protected PermissionManager mPermissionManager;

    @Inject
    protected ActivityLauncher mActivityLauncher;

    @Inject
    protected MarshmallowPermissionHelper mPermissionHelper;

    @Inject
    protected SpanTokensHelper mSpanTokensHelper;

    /**
     * Non-null only between mctStartReceiver and mctStopReceiver, which set and clear it under the
     * instance lock.
     */
    private ApplicationExitEventReceiver mReceiver = null;

    /**
     * Listens for the application-exit action on the MCTBroadcastManager; it registers itself on
     * construction and stays registered until unregister is called.
     */
    private class ApplicationExitEventReceiver extends BroadcastReceiver {

        Context context;

        public ApplicationExitEventReceiver(Context context) {
            this.context = context;
            IntentFilter intentFilter = new IntentFilter("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT");
            // Registration errors are caught and ignored, so creating the receiver never throws.
            try {
                MCTBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
                mLog.d(LOG_TAG, "ApplicationExitEventReceiver registered");
            } catch(Exception e) {
            }
        }

        public void unregister() {
            try {
                MCTBroadcastManager.getInstance(context).unregisterReceiver(this);
                mLog.d(LOG_TAG, "ApplicationExitEventReceiver unregistered");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            // Locking on the class object makes exit handling run one activity at a time when
            // several RootActivity instances receive the same broadcast.
            synchronized(RootActivity.class) {
                onApplicationExitBroadcastReceived();
            }
        }
    }

    private String visitedScreenName;

    public synchronized void setExited(boolean exited) {
        mExited = exited;
    }

    public synchronized boolean getExited() {
        return mExited;
    }

    /**
     * Pairs with mctStopReceiver; a receiver created here stays registered until that method runs.
     */
    protected void mctStartReceiver() {
        synchronized(this) {
            mReceiver = new ApplicationExitEventReceiver(this);
        }
    }

    protected void mctStopReceiver() {
        synchronized(this) {
            if (mReceiver != null) {
                mReceiver.unregister();
                mReceiver = null;
            }
        }
    }

    /**
     * Subclasses may override this to add cleanup; the default marks this activity exited, records
     * EXITING as the application state and finishes.
     */
    protected void onApplicationExitBroadcastReceived() {
        setExited(true);
        mApiConfigManager.setApplicationState(ApplicationState.EXITING);
        finish();
    }

    /**
     * Starts the package's launcher activity again; it is used after a crash so the user lands
     * back on the main screen.
     */
    protected void relaunchApp() {
        PackageManager pm = getPackageManager();
        String packageName = getApplicationContext().getPackageName();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        mLog.d(LOG_TAG, "init app main activity, relaunch called");
        startActivity(intent);
    }

    /**
     * Returns true when onCreate must stop. Worked case: the state is CRASHED and no relaunch has
     * happened yet in this process, so notifications are cancelled, this activity finishes,
     * mRelauched becomes true and, with all mandatory permissions granted on API 14 or later, the
     * app is relaunched at once. A second activity that finds CRASHED only logs. Any other state
     * that isn't valid finishes without relaunching; a valid state returns false and changes
     * nothing.
     */
    private boolean checkIfAppForceCloseOrCrashed() {
        ApplicationState appState = mApiConfigManager.getApplicationState();

        if (!isApplicationStateValidForActivity(appState)) {
            mLog.d(
                    LOG_TAG,
                    "Exiting due to application crash or relaunch, state: %s, this: 0x%h",
                    appState, this);
            mNotificationCreator.cancelAllNotifications();
            setExited(true);

            // Skips finish when the activity is already finishing, so it is not called a second
            // time.
            if (!isFinishing()) {
                finish();
            }

            if (appState == ApplicationState.CRASHED) {
                if (!mRelauched) {
                    mRelauched = true;
                    // Without the mandatory permissions the permission screen is opened instead of
                    // the launcher activity; it starts the app once they are granted.
                    if (mPermissionManager.checkSelfPermissions(this, PermissionConstant.PERMISSIONS_MANDATORY)) {
                        if (mApiConfigManager.getAndroidAPILevel() < 14) {
                            // Below API level 14 the relaunch is posted 200 ms later on a Handler
                            // of the calling thread instead of running immediately.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    relaunchApp();
                                }
                            }, 200);
                        } else {
                            relaunchApp();
                        }
                    } else {
                        mActivityLauncher.launchPermissionActivity(this, 3, PermissionConstant.PERMISSION_STATUS_SCREEN, true);
                    }
                } else {
                    mLog.d(LOG_TAG, "already relaunched!");
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Override this method in activities that need to serve an application
     * state different than RUNNING, for example, the activity that shows the
     * application crash to the user will need to check if the application
     * state is CRASHED or other states. By default, application's state that
     * requires application restart will redirect to the appropriate activity
     * @param appState the current application state
     * @return true if the application state is valid for this activity, false
     *         otherwise
     */
    protected boolean isApplicationStateValidForActivity(
            ApplicationState appState) {
        return appState == ApplicationState.RUNNING;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((InjectedApplication) getApplication()).inject(this);
        // Injection happens just above, before this call, so the injected fields, including those
        // filled in ActivityTracer, are already set when the superclass's onCreate runs.
        super.onCreate(savedInstanceState);

        // An invalid application state ends onCreate here, so the state reset and the
        // keep-screen-on flag below are skipped.
        if (checkIfAppForceCloseOrCrashed()) {
            return;
        }

        if (mResetAppStateToRunning) {
            mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
            mResetAppStateToRunning = false;
        }

        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        ((MenuInflaterWrapper) getMenuInflater()).adjustOptionMenuTextColor(
                this, menu);
        // Returning true shows the menu; the cast above only holds because getMenuInflater is
        // overridden to return a MenuInflaterWrapper.
        return true;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new wrapper around the platform inflater is built on every call, and that wrapper is
        // what onPrepareOptionsMenu casts to.
        return new MenuInflaterWrapper(getApplicationContext(), super.getMenuInflater());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription lasts from onStart until the matching unsubscribe in onStop.
        Mct.getInstance().subscribeForMessages(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mLog.w(LOG_TAG, "onLowMemory is called while in %s", getLocalClassName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume so ActivityRuntimeState reflects the activity now in front,
        // using the overridable getters below.
        setAllowConnectivityWarnings();
        setInMctActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Mct.getInstance().unsubscribeFromMessages(this);
    }
    
    @Override
    protected void onPause() {
        // Reports leaving the instrumented screen before the superclass pause runs.
        leaveScreen();
        super.onPause();
    }


    protected void setAllowConnectivityWarnings() {
        mActivityRuntimeState.setAllowConnectivityWarnings(this, getAllowConnectivityWarnings());
    }

    protected void setInMctActivity() {
        mActivityRuntimeState.setInMctActivity(this, getInMctActivity());
    }

    protected void showWarningActivity(String messageBody) {
        // Uses the warning string resource as the title.
        showWarningActivity(getString(R.string.warning), messageBody);
    }

    protected void showWarningActivity(String title, String messageBody) {
        Intent warningIntent = new Intent(getApplicationContext(),
                WarningActivity.class);
        warningIntent.putExtra("TITLE_FULL", title);
        warningIntent.putExtra("BODY_FULL", messageBody);
        // NO_HISTORY keeps the warning out of the back stack once the user leaves it; CLEAR_TOP
        // reuses an existing WarningActivity in the task by removing the activities above it.
        warningIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(warningIntent);
    }

    @SuppressLint("NewApi")
    protected void showErrorIfUserNotPrimary(DialogFactory dialogFactory, final boolean exitApp) {
        try {
            // Before Lollipop no check is made and no dialog appears.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            UserManager manager = (UserManager) getSystemService(Context.USER_SERVICE);
            long userSerial = manager.getSerialNumberForUser(android.os.Process.myUserHandle());
            mLog.d(LOG_TAG, "userSerialNumber: %d", Long.valueOf(userSerial));
            // A serial number other than 0 is treated as a non-primary user; the primary user gets
            // no dialog.
            if(userSerial != 0) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With exitApp the whole application is shut down through SyncDrive.exit;
                        // otherwise only this activity closes.
                        if (exitApp) {
                            SyncDrive.exit(getApplicationContext());
                        } else {
                            finish();
                        }
                    }
                };
                AlertDialog dialog = dialogFactory.createAlertDialog(new DialogDetails(this, DialogDetails.MessageType.WARNING,
                        getString(R.string.mct_not_primary_user_error_title), getString(R.string.mct_not_primary_user_error_text),
                        exitApp ? getString(R.string.exit) : getString(R.string.close), onClickListener));
                dialog.setOwnerActivity(RootActivity.this);
                // Not cancelable, so Back or a tap outside cannot dismiss it; the button is the
                // only way out.
                dialog.setCancelable(false);
                dialog.show();
            }
        } catch (Exception e) {
            // Any failure is logged at debug level and swallowed, so the activity carries on
            // without the dialog.
            mLog.d(LOG_TAG, "Error", e);
       }
    }

    /**
     * Default for subclasses to override; onResume passes the value to ActivityRuntimeState each
     * time.
     */
    protected boolean getAllowConnectivityWarnings() {
        return true;
    }

    protected boolean getInMctActivity() {
        return false;
    }

    /**
     * Only one screen name is tracked at a time; leaveScreen reports this name when the activity
     * pauses.
     */
    protected void visitScreen(String screenName) {
        mInstrumentationManager.visitScreen(screenName);
        visitedScreenName = screenName;
    }

    protected void leaveScreen() {
        // Clearing the name after reporting it makes repeated calls do nothing until visitScreen
        // is called again.
        if (visitedScreenName != null) {
            mInstrumentationManager.leaveScreen(visitedScreenName);
            visitedScreenName = null;
        }
    }

    protected boolean isLGDevice() {
        // Manufacturer names are compared ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("LGE");
    }

    protected boolean isRimDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("RIM");
    }

    protected String getDevOs() {
        return isRimDevice() ? Os.blackberry.toString() : Os.android.toString();
    }

    protected String getDevOsVersion() {
        // On RIM devices a fixed version string is returned instead of the platform release.
        return isRimDevice() ? "10.3.2" : Build.VERSION.RELEASE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Back key-down is reported as not handled and bypasses the superclass handling; every
        // other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
     * Requests those permissions from {@code PERMISSIONS_ALL} that are not yet granted.
     * @param activity the activity requesting the permissions
     * @param requestCode the request code passed to the permission request
     * @return true if a permission request was made, false if all are granted
     */
    public boolean requestSourcePermissions(Activity activity, int requestCode) {
        String[] sourcePermissions = PermissionConstant.PERMISSIONS_ALL;
        ArrayList<String> permissionsMissing = new ArrayList<>();
        // Example: if PERMISSIONS_ALL lists three permissions and one is granted, the other two
        // are collected here and requested in a single call, and the method returns true; the
        // answer arrives later through the activity's permission result callback with the same
        // requestCode.
        for (String sourcePermission : sourcePermissions) {
            if (ActivityCompat.checkSelfPermission(activity, sourcePermission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsMissing.add(sourcePermission);
            }
        }
        // request missing permissions
        if (permissionsMissing.size() > 0) {
            // The list is copied into an array because requestPermissions takes a String array.
            String[] array = new String[permissionsMissing.size()];
            permissionsMissing.toArray(array);
            ActivityCompat.requestPermissions(activity, array, requestCode);
            return true;
        } else {
            return false;
        }
    }


}
