/*
 * Sets up application-wide services for an Android app, tears them down again, and holds its
 * Dagger object graph. An Application passes itself to onCreate. That method builds the graph from
 * SyncDriveModule, injects this object's fields, configures logging and analytics, and registers
 * network and time-change receivers through MCTBroadcastManager. It also installs a new default
 * uncaught-exception handler and repairs stale backup states left in preferences. Other objects
 * call inject to receive dependencies from the same graph once onCreate has run. onTerminate
 * unregisters the receivers and listeners that onCreate started, while the static exit stops the
 * Mct nearby manager and launcher, tears down OTG state when that feature is enabled, and
 * broadcasts ACTION_APPLICATION_EXIT.
 */
package com.bridato.syncdrive.android.ui.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.bridato.syncdrive.android.model.application.ApplicationUncaughtExceptionHandler;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.instrumentation.DataCollectorImplementation;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.countly.CountlyConfiguration;
import com.minonia.android.instrumentation.countly.CountlyImplementation;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.storage.DataStorage;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import dagger.ObjectGraph;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import ly.count.android.api.Countly;

@Singleton
public class SyncDrive implements ErrorListener, NotificationCreator {

    @SuppressLint("WrongConstant")
    private static final String LOG_TAG = "application.SyncDrive";

    /**
     * exit sends this action through MCTBroadcastManager before it sends the Mct exit update
     * event.
     */
    public static final String ACTION_APPLICATION_EXIT = "com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT";

    @Inject
    DataStorage mDataStorage;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    Log mLog;

    @Inject
    DebugProperties mDebugProperties;

    @Inject
    WifiConnectionStateListener mWifiConnectionStateListener;

    @Inject
    ConnectivityState mConnectivityState;

    @Inject
    TelephonyState mTelephonyState;

    @Inject
    TimeChange mTimeChange;

    @Inject
    WarningFactory mWarningFactory;

    @Inject
    Resources mResources;

    @Inject
    PackageNameHelper mPackageNameHelper;

    @Inject
    UncaughtExceptionHelper mUncaughtExceptionHelper;

    @Inject
    InstrumentationManager mInstrumentationManager;

    /**
     * Holds the Application given to onCreate, which supplies the context, resources, package data
     * and system services used throughout the class.
     */
    private Application mApp;

    private ObjectGraph mObjectGraph;

    /**
     * Static copy of the Application so that the static exit can read resources. exit throws a
     * NullPointerException if it is called before onCreate has set this field.
     */
    private static Application mSavedApp;

    public boolean isUserProvisioned() {
	return false;
    }

    /**
     * Kept so that onTerminate can unregister this same instance. It is null before onCreate and
     * after onTerminate.
     */
    private TimeChangeReceiver mTimeChangeReceiver;

    public void onCreate(final Application application) {
	// mApp must be assigned before getModules passes it into SyncDriveModule. Injection must come
	// before any use of the @Inject fields further down.
	mApp = application;

	mSavedApp = mApp;

	mObjectGraph = ObjectGraph.create(getModules());

	mObjectGraph.inject(this);

	initialiseSelfDefinedAsyncTask();

	// --- DEBUG --
	boolean isDebug = (0 != (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? true
		: mDebugProperties.getBooleanOverrideValue("log.to.logcat", false);
	// Logcat output is on for debuggable builds. Otherwise the log.to.logcat debug property
	// decides, with false as the default, so a release build with that property set to true still
	// logs.
	mLog.logToLogCat(isDebug);

	initInstrumentation();

	disableHardwareMenuKey();

	// All three connectivity listeners receive the same CONNECTIVITY_ACTION broadcast. onTerminate
	// unregisters the objects returned by the same getters, so unregistering depends on those
	// getters returning the same instances each time.
	MCTBroadcastManager.getInstance(mApp.getApplicationContext()).registerReceiverGlobal(
		mWifiConnectionStateListener.getWifiConnectionListener(),
		new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	MCTBroadcastManager.getInstance(mApp.getApplicationContext()).registerReceiverGlobal(
		mWifiConnectionStateListener.getMobileConnectionListener(),
		new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	MCTBroadcastManager.getInstance(mApp.getApplicationContext()).registerReceiverGlobal(
		mWifiConnectionStateListener.getInterfaceStateListener(),
		new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	// A single receiver handles both clock changes and time-zone changes.
	final IntentFilter timeChange = new IntentFilter(Intent.ACTION_TIME_CHANGED);
	timeChange.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	mTimeChangeReceiver = new TimeChangeReceiver();
	MCTBroadcastManager.getInstance(mApp.getApplicationContext()).registerReceiverGlobal(mTimeChangeReceiver,
		timeChange);

	mConnectivityState.listen();

	mTelephonyState.listen();

	mLog.d(LOG_TAG, "onCreate()");

	initializeConfiguration();

	// The new handler receives the previous default handler, with this object as its
	// ErrorListener. It is installed after injection because it needs the preferences endpoint and
	// the config manager.
	Thread.setDefaultUncaughtExceptionHandler(new ApplicationUncaughtExceptionHandler(Thread
		.getDefaultUncaughtExceptionHandler(), this, mPreferencesEndPoint, mApiConfigManager));

	// This runs on each onCreate, so stale states found in preferences are repaired every time the
	// process starts.
	fixPersistedState();

	// OTGManager is created only when the otg_feature_enable resource is true, and exit checks the
	// same flag before tearing it down.
	if (mApp.getResources().getBoolean(R.bool.otg_feature_enable)) {
	    OTGManager.getInstance(mApp.getApplicationContext(), mLog, null);
	}

	mUncaughtExceptionHelper.registerHandler();

    }

    public void inject(final Object _object) {
	mObjectGraph.inject(_object);
    }

    /**
     * Gathers the modules for the object graph.
     */
    private Object[] getModules() {
	return new Object[] { new SyncDriveModule(mApp, this) };
    }

    private void fixPersistedState() {
	// The three backup statuses are read once up front, so every later check acts on the values
	// found at startup.
	final int backupStatus = mPreferencesEndPoint.getIntPreference("backup_status");

	final int mmBackupStatus = mPreferencesEndPoint.getIntPreference("mm_backup_status");

	final int contactsBackupStatus = mPreferencesEndPoint
		.getIntPreference("contacts_backup_status");

	final SharedPreferences prefs = mPreferencesEndPoint.getSharedPreferences();
	// A non-zero backup status with no initial_sync_key stores that key as 0. For example, status
	// 2 with no key writes 0L, while status 0 or an existing key leaves preferences unchanged.
	if (backupStatus != 0
		&& !prefs.contains("initial_sync_key")) {
	    mPreferencesEndPoint.saveLongPreference("initial_sync_key", 0L);
	    mLog.d(LOG_TAG, "update INITIAL_SYNC_KEY, status: %d", backupStatus);
	}
	// fix stuck states: in progress (1) becomes error (3)
	if (backupStatus == 1) {
	    mLog.d(LOG_TAG, "Stuck BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
	    mPreferencesEndPoint.saveIntPreference("backup_status",
		    3);
	} else {
	    mLog.d(LOG_TAG, "Valid BACKUP_STATUS detected: %d", backupStatus);
	}
	// mm_backup_status and contacts_backup_status get the same reset from 1 to 3 as backup_status,
	// but nothing is logged when their values are valid.
	if (mmBackupStatus == 1) {
	    mLog.d(LOG_TAG,
		    "Stuck MM_BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
	    mPreferencesEndPoint.saveIntPreference("mm_backup_status",
		    3);
	}
	if (contactsBackupStatus == 1) {
	    mLog.d(LOG_TAG,
		    "Stuck CONTACT_BACKUP_STATUS detected! Resetting CONTACT_BACKUP_IN_PROGRESS to BACKUP_STATUS_ERROR");
	    mPreferencesEndPoint.saveIntPreference("contacts_backup_status",
		    3);
	}

	try {
	    int currVersionCode = mPackageNameHelper.getAppVersion();
	    // getIntPreference returns -1 when no version has been saved, so a first run counts as a
	    // version change. For example, saved 4 and current 5 clears applicationCrashed and forces
	    // RUNNING, while equal codes change nothing apart from the rewrite below.
	    int savedVersionCode = mPreferencesEndPoint.getIntPreference("app_version_code", -1);
	    // Check for first run or upgrade.
	    if (currVersionCode != savedVersionCode) {
		mPreferencesEndPoint.saveBooleanPreference("applicationCrashed", false);
		mApiConfigManager.forceSetApplicationState(ApplicationState.RUNNING);
	    }
	    // The code is written on every start, so the next start compares against the currently
	    // installed version.
	    mPreferencesEndPoint.saveIntPreference("app_version_code", currVersionCode);
	} catch (Exception ex) {
	    // A failure while reading or saving the version is logged and startup continues. The
	    // status repairs above have already been saved by this point.
	    mLog.e(LOG_TAG, "ex: %s", ex, new Object[0]);
	}
    }

    private void initialiseSelfDefinedAsyncTask() {
	final AsyncTask task = new AsyncTask(mLog) {
	    @Override
	    protected Object doInBackground(final Object[] _params) {
		return runBackgroundWork((Void[]) _params);
	    }

	    protected Void runBackgroundWork(final Void... _params) {
		return null;
	    }
	};
	task.execute(new Void[0]);
    }

    private void disableHardwareMenuKey() {
	try {
	    final ViewConfiguration config = ViewConfiguration.get(mApp);
	    // Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection, so the
	    // platform reports no hardware menu key for this process. If the field cannot be found or
	    // written, the exception is dropped and startup goes on.
	    final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	    if (menuKeyField != null) {
		menuKeyField.setAccessible(true);
		menuKeyField.setBoolean(config, false);
	    }
	} catch (final Exception e) {
	}
    }

    private void initializeConfiguration() {
	// The stored data-change time is brought up to date if needed. The user agent built next is
	// only logged here, because its return value is discarded.
	mTimeChange.updateDataChangeTimeToCurrentSystemTimeIfNeeded();
	generateUserAgent();
    }

    /**
     * Fills the application_user_agent format resource with four arguments in order: version name,
     * default locale, OS text and manufacturer/model. If the package lookup fails, verName stays
     * null and is passed into the format unchanged.
     */
    @SuppressLint("StringFormatMatches")
    public String generateUserAgent() {
	String verName = null;
	int verCode = 0;

	PackageManager pManager = null;

	try {
	    pManager = mApp.getPackageManager();
	    final PackageInfo pInfo = pManager.getPackageInfo(mApp.getPackageName(), 0);
	    verName = pInfo.versionName;
	    verCode = pInfo.versionCode;

	    mLog.v(LOG_TAG, "client=%s, versionCode=%d", mApp.getString(R.string.client), verCode);
	} catch (final PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}

	// Locale.toString gives forms such as en_US.
	final String language = Locale.getDefault().toString();

	final StringBuilder os = new StringBuilder("Android");
	// With user_agent_supports_android_os_version set to true, the OS part becomes for example
	// "Android 12". Otherwise it is just "Android".
	if (mApp.getResources().getBoolean(R.bool.user_agent_supports_android_os_version)) {
	    os.append(" ").append(Build.VERSION.RELEASE);
	}

	String model = Build.MODEL;
	// An empty MODEL falls back to DEVICE, and an empty DEVICE falls back to PRODUCT, so the
	// device part reads maker/name with the first non-empty name.
	if (model.length() == 0) {
	    model = Build.DEVICE;

	    if (model.length() == 0) {
		model = Build.PRODUCT;
	    }
	}
	StringBuilder device = new StringBuilder().append(Build.MANUFACTURER).append("/").append(model);

	final String userAgent = mApp.getString(R.string.application_user_agent, verName, language, os, device);

	mLog.v(LOG_TAG, userAgent);

	return userAgent;
    }

    /**
     * Stops the telephony and connectivity listeners and unregisters the receivers that onCreate
     * registered. It then asks DataStorage to clean the temporary directory for the download
     * folder and cancels the app's notifications.
     */
    public void onTerminate() {
	mLog.d(LOG_TAG, "onTerminate()");
	mTelephonyState.forget();
	mConnectivityState.forget();

	MCTBroadcastManager.getInstance(mApp.getApplicationContext()).unregisterReceiverGlobal(
		mWifiConnectionStateListener.getWifiConnectionListener());
	MCTBroadcastManager.getInstance(mApp.getApplicationContext()).unregisterReceiverGlobal(
		mWifiConnectionStateListener.getMobileConnectionListener());
	MCTBroadcastManager.getInstance(mApp.getApplicationContext()).unregisterReceiverGlobal(
		mWifiConnectionStateListener.getInterfaceStateListener());

	if (mTimeChangeReceiver != null) {
	    MCTBroadcastManager.getInstance(mApp.getApplicationContext())
		    .unregisterReceiverGlobal(mTimeChangeReceiver);
	    // The field is cleared after unregistering, so a second onTerminate skips this step.
	    mTimeChangeReceiver = null;
	}
	mDataStorage.cleanTempDirectory(LOG_TAG, mApiConfigManager.getDownloadFolder());

	cancelAllNotifications();
    }

    /**
     * Static, so it can be called with any Context and without the instance. It reads resources
     * through mSavedApp, so onCreate must already have run in this process.
     */
    public static void exit(Context context) {
	Mct.getInstance().stopNearbyManager();
	if (mSavedApp.getResources().getBoolean(R.bool.otg_feature_enable)) {
	    if (OTGManager.doesInstanceExist()) {
		// getInstance with null arguments is reached only after doesInstanceExist has reported an
		// instance.
		OTGManager otgManager = OTGManager.getInstance(null, null, null);
		if (otgManager != null) {
		    otgManager.done();
		}
	    }
	    Mct.getInstance().stopSourceSideOTG();
	    OTGManager.removeSourceResponderFolders();
	    OTGManager.removeIosOtgBackupFolders(false);
	    SyncDriveApplication.otgDevice = null;
	}
	// Resets file-share mode and the static SyncDriveApplication fields, so a later launch starts
	// with an empty saved activity and no share content or OTG device.
	FileShareContent.getInstance().setFileShareMode(false);
	SyncDriveApplication.savedActivity = "";
	SyncDriveApplication.fileShareContent = null;
	MctLauncherWrapper.getInstance().stop();
	MctLauncherWrapper.setFileShareContent(null);
	Intent intent = new Intent(ACTION_APPLICATION_EXIT);

	MCTBroadcastManager.getInstance(context).sendBroadcast(intent);
	// The exit event update is sent after the exit broadcast.
	MctUpdateBroadcast.broadcastUpdate(context, MctUpdateBroadcast.MCT_EVENT_ID_EXIT, null, null, null);
    }

    @Override
    public void cancelAllNotifications() {
	final NotificationManager notificationManager = (NotificationManager) mApp
		.getSystemService(Context.NOTIFICATION_SERVICE);
	notificationManager.cancelAll();

    }

    @Override
    public void cancelNotification(final int notificationId) {
	final NotificationManager notificationManager = (NotificationManager) mApp
		.getSystemService(Context.NOTIFICATION_SERVICE);
	notificationManager.cancel(notificationId);
    }

    @Override
    public void createAndSendNotification(final int id) {
	final Notification notification = createNotification(id);
	// A null notification is skipped. Posting with an id that is already shown replaces that
	// notification.
	if (notification != null) {
	    final NotificationManager notificationManager = (NotificationManager) mApp
		    .getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(id, notification);
	}
    }

    @Override
    public void onError(final String _text) {
	// Errors reported through ErrorListener are passed to WarningFactory along with the
	// application context.
	mWarningFactory.showWarningNewTask(mApp, _text);
    }

    /**
     * Builds a notification titled with the application label, with an empty ticker and empty
     * text. Tapping it sends a broadcast to ClearNotifsBroadcastReceiver.
     */
    @Override
    public Notification createNotification(final int id) {
	final Intent clearNotifsIntent = new Intent(mApp, ClearNotifsBroadcastReceiver.class);
	final int icon = R.drawable.ic_notification;
	final CharSequence tickerText = null;
	final CharSequence contentTitle = mApp.getText(R.string.application_label);
	// The notification id doubles as the PendingIntent request code, so each id gets its own
	// PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for the same id, and
	// FLAG_IMMUTABLE keeps others from changing the intent.
	final PendingIntent contentIntent = PendingIntent.getBroadcast(mApp, id, clearNotifsIntent,
		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	final Notification.Builder builder = new Notification.Builder(mApp.getApplicationContext());

	builder.setSmallIcon(icon).setWhen(System.currentTimeMillis());
	builder.setTicker(TextUtils.isEmpty(tickerText) ? "" : tickerText);
	builder.setContentTitle(contentTitle);
	builder.setContentText("");
	builder.setContentIntent(contentIntent);
	Notification notification = builder.getNotification();
	return notification;
    }

    /**
     * Marks the application as alive and sets the application state to STARTING.
     */
    public void initAppRuntimeState() {
	// isAppAlive is set only when it is false, but the state is forced to STARTING on every call,
	// even if the app was already alive.
	if (!mDataStorage.isAppAlive) {
	    mDataStorage.isAppAlive = true;
	}
	mApiConfigManager.forceSetApplicationState(ApplicationState.STARTING);
    }

    private void initInstrumentation() {
	// An empty mct_countly_connection resource selects DataCollectorImplementation instead of
	// Countly. Otherwise the Countly implementation is configured first and then initialised with
	// that connection string.
	final String connectionUrl = mResources.getString(R.string.mct_countly_connection);
	if (!TextUtils.isEmpty(connectionUrl)) {
	    final CountlyImplementation countlyImplementation = new CountlyImplementation();
	    mInstrumentationManager.configure(countlyImplementation);
	    try {
		// If reading this boolean resource throws, the error is logged and Countly is still
		// initialised below.
		Countly.sharedInstance().setDisableUpdateSessionRequests(
			mResources.getBoolean(R.bool.mct_countly_disable_update_session_requests));
	    } catch (final Exception error) {
		mLog.d(LOG_TAG, "no boolean value for countly disable update session requests");
	    }
	    mInstrumentationManager.initialise(new CountlyConfiguration(mApp.getApplicationContext(), connectionUrl),
		    mLog);
	} else {
	    mInstrumentationManager.configure(new DataCollectorImplementation());
	}
    }

    /**
     * Returns the content types that are excluded on tablets.
     */
    private List<String> getListOfExcludedContent() {

	// On tablets the list holds the five call-log and messaging sync keys. On other devices a new
	// empty list is returned.
	final List<String> excludedContent = new ArrayList<String>(5);

	if (mApiConfigManager.isTablet()) {
	    excludedContent.add("calllogs.sync");
	    excludedContent.add("sms.sync");
	    excludedContent.add("mms.sync");
	    excludedContent.add("mms.sync.attachments");
	    excludedContent.add("messages.sync");
	}

	if (excludedContent.size() <= 0) {
	    return new ArrayList<String>();
	}

	return excludedContent;
    }

}
