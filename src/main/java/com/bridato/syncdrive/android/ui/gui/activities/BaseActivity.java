/*
 * Abstract activity base that adds to RootActivity a log line for each lifecycle step, action bar
 * setup and menu-key handling during action mode. onCreate stops early when getExited() is true;
 * otherwise it reads the stand-alone flag, starts the receiver through mctStartReceiver, sets up
 * the action bar and takes an ActivityStateHandler from the injected provider. onResume stores
 * intent extras under getActionTag() and shows a deferred network-error warning, while onDestroy
 * clears app-mode listeners and stops the receiver. The key handlers consult the action-mode flag
 * that the support callbacks set.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.OnAppModeChangedListener;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

public abstract class BaseActivity extends RootActivity implements ErrorListener {


    private static final String LOG_TAG = "gui.BaseActivity";

    protected boolean mNeedsWaitForConfig = false;

    /**
     * Subclasses register listeners here; onDestroy empties the list.
     */
    protected List<OnAppModeChangedListener> mOnAppModeChangedListeners = new ArrayList<OnAppModeChangedListener>();

    /**
     * Set and cleared by the support action mode callbacks; the three key handlers only intercept
     * the menu key while it is true.
     */
    private boolean mIsActionModeActive = false;

    /**
     * Remembers that the menu key was long-pressed during action mode so the following key-up does
     * not open the overflow menu; every key-up resets it.
     */
    private boolean mMenuKeyIsLongPress = false;

    @Inject
    protected WarningFactory mWarningFactory;

    protected boolean mIsStandAloneVersion = false;

    /**
     * When a subclass sets this, the next onResume clears it and shows the network-error warning
     * once.
     */
    protected boolean mTriggerNetworkErrorWarningActivity = false;

    @Inject
    protected Provider<ActivityStateHandler> mActivityStateHandlerProvider;

    /**
     * Stays null when onCreate returned early, which is why onResume checks it.
     */
    protected ActivityStateHandler mActivityStateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.d(LOG_TAG, "onCreate(), class name: %s", this.getClass().getName());

        // After an exit the rest of setup is skipped: no receiver start, no action bar changes, no
        // state handler.
        if (getExited()) {
            return;
        }
        mIsStandAloneVersion = getIntent().getBooleanExtra("is_stand_alone_version", false);
        mctStartReceiver();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mActivityStateHandler = mActivityStateHandlerProvider.get();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes menu key-down during action mode so the default handling does not act on it;
        // onKeyUp opens the options menu instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && isActionModeActive()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        // Short press: key-down does nothing, key-up calls showNativeOverflowMenu, and if that
        // returns false the event goes on to onKeyUp, which opens the options menu. Long press:
        // key-down sets the flag, key-up skips the overflow call and resets the flag.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && isActionModeActive()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                mMenuKeyIsLongPress = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (!mMenuKeyIsLongPress && isActionModeActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    res = showNativeOverflowMenu();
                }
                mMenuKeyIsLongPress = false;
            }
        }
        return res ? true : super.dispatchKeyEvent(event);
    }

    @SuppressLint("NewApi")
    protected boolean showNativeOverflowMenu() {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && isActionModeActive()) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public boolean isActionModeActive() {
        return mIsActionModeActive;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        mIsActionModeActive = false;
        super.onSupportActionModeFinished(mode);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        mIsActionModeActive = true;
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home/up button finishes this activity instead of navigating to a
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mLog.d(LOG_TAG, "onSaveInstanceState.called");
        super.onSaveInstanceState(outState);
        // Runs after super has saved state and marks the framework fragment manager's state as not
        // saved again.
        invokeFragmentManagerNoteStateNotSaved();
    }

    /**
     * Calls noteStateNotSaved() on the framework Activity's fragment manager via reflection.
     */
    private void invokeFragmentManagerNoteStateNotSaved() {
        mLog.d(LOG_TAG, "invokeFragmentManagerNoteStateNotSaved.called");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        try {
            Class cls = this.getClass();
            // Climbs from the direct superclass until a class with simple name Activity is found;
            // if none exists, getSuperclass ends in null and the resulting NullPointerException
            // lands in the catch.
            do {
                cls = cls.getSuperclass();
            } while (!"Activity".equals(cls.getSimpleName()));
            // Any reflection failure, such as a missing field or method, is only logged.
            Field fragmentMgrField = cls.getDeclaredField("mFragments");
            fragmentMgrField.setAccessible(true);

            Object fragmentMgr = fragmentMgrField.get(this);
            Class fragmentMgrCls = fragmentMgr.getClass();

            // getDeclaredMethod searches only the manager's own runtime class, not its
            // superclasses.
            Method noteStateNotSavedMethod = fragmentMgrCls.getDeclaredMethod("noteStateNotSaved");
            noteStateNotSavedMethod.invoke(fragmentMgr);
            mLog.d(LOG_TAG, "noteStateNotSaved.called");
        } catch (Exception e) {
            mLog.d(LOG_TAG, "Exception of call noteStateNotSaved: %s", e);
        }
    }

    @Override
    protected void onStart() {
        mLog.d(LOG_TAG, "onStart(), class name: %s", this.getClass().getName());
        super.onStart();
    }

    @Override
    protected void onStop() {
        mLog.d(LOG_TAG, "onStop(), class name: %s", this.getClass().getName());
        super.onStop();
    }

    @Override
    protected void onPause() {
        mLog.d(LOG_TAG, "onPause(), class name: %s", this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mLog.d(LOG_TAG, "onDestroy(), class name: %s", this.getClass().getName());
        mOnAppModeChangedListeners.clear();
        mctStopReceiver();
        // An explicit garbage collection is requested only when the app is not exiting.
        if (!getExited()) {
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        mLog.d(LOG_TAG, "onResume(), class name: %s", this.getClass().getName());
        super.onResume();

        //store activity extras
        if(mActivityStateHandler!=null && !"".equals(this.getActionTag()))
        {
            Bundle extras =  this.getIntent().getExtras();
            mActivityStateHandler.storeState(this.getActionTag(), extras);
        }

        // The flag is cleared before the warning starts so a later resume does not show it again.
        if (mTriggerNetworkErrorWarningActivity) {
            mTriggerNetworkErrorWarningActivity = false;
            triggerNetworkErrorWarningActivity();
        }
    }

    @Override
    protected void onRestart() {
        mLog.d(LOG_TAG, "onRestart(), class name: %s", this.getClass().getName());
        super.onRestart();
    }

    /**
     * Elevation is reset with each title change so the bar stays flat.
     */
    public void setActionBarTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
            getSupportActionBar().setElevation(0.0F);
        }
    }

    public void setActionBarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setElevation(0.0F);
        }
    }

    @Override
    public void onError(String s) {
        // Every error string becomes a warning shown with this activity as context.
        mWarningFactory.showWarning(BaseActivity.this, s);
    }

    protected void triggerNetworkErrorWarningActivity() {
        // No warning while another app's activity is on top.
        if (isApplicationBroughtToBackground()) {
            return;
        }
        if (mActivityRuntimeState.isConnectivityWarningAllowed()) {
            Bundle bundle = new Bundle();
            // These extras carry string resource ids, not text.
            bundle.putInt("TITLE", R.string.warning);
            bundle.putInt("HEAD", R.string.warning_list_fail_head);
            bundle.putInt("BODY", R.string.warning_list_fail_body);
            Intent warningIntent = new Intent(BaseActivity.this, WarningActivity.class);
            // setFlags replaces every flag with CLEAR_TOP, then SINGLE_TOP is added; together they
            // make an existing WarningActivity in the task be reused, with the activities above it
            // closed, instead of a second copy being stacked.
            warningIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            warningIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); // ensure one
            warningIntent.putExtras(bundle);
            startActivity(warningIntent);
        }
    }

    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top running task; an empty list counts as foreground, and the app
        // counts as in the background only when that task's top activity belongs to another
        // package.
        List<RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tag under which the intent extras are stored on resume; empty means nothing is stored.
     */
    public String getActionTag()
    {
         return "";   
    }

}
