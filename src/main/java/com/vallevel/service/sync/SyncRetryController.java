/*
 * Retries failed synchronizations automatically. onCreate reads the retry delays and the retryable
 * end states from the component parameters, then restores any retry saved in shared preferences.
 * onSyncEnd and onSyncCannotStart store the database IDs and sync modes to retry, then register
 * this object with the schedule register. When the schedule fires, manageAction counts the attempt
 * and restarts the sync through the SyncManager. The retry count, time, IDs and modes are
 * committed to preferences so a pending retry survives a restart, _alarmSet stops a second
 * schedule from being registered while one is pending, and a partial wake lock is held from the
 * firing until the sync reports back.
 */
package com.vallevel.service.sync;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.impl.ScheduleController;
import com.vallevel.service.impl.ScheduleManager;

import java.util.Map;

public class SyncRetryController implements ScheduleController.IScheduleListener {

	private static final String TAG = "SyncRetryController - ";

	private static boolean LOCAL_DEBUG = SyncManager.LOCAL_DEBUG;

	/**
	 * Cutoff in milliseconds used by setRetry: a restored retry due sooner than this is
	 * rescheduled from now instead of at its saved time.
	 */
	private static final int INTERVAL_FIFTEEN_MINUTES = 15 * 60 * 1000;

	/**
	 * Separates the values in the "RetriesDelays" and "RetriesErrors" parameters and in the stored
	 * database-ID and mode lists.
	 */
	private static final String SEPARATOR = ";";

	private static final int REQUEST_CODE_INTENT = 1;

	private static final String PREFS_SRV_RETRY_COUNT = "retrycount";

	private static final String PREFS_SRV_RETRY_TIME = "retrytime";

	private static final String PREFS_SRV_RETRY_DBS = "retrydbs";

	private static final String PREFS_SRV_RETRY_MODES = "retrymodes";

	/**
	 * Retry delays in minutes, indexed by _retryCount; attempts past the end reuse the last entry.
	 */
	private int[] _retryDelays;

	/** Synchronization manager */
	private SyncManager _syncManager;

	/**
	 * True while a schedule listener is registered; it is cleared by cancelAlarm or when
	 * manageAction fires.
	 */
	private boolean _alarmSet;

	/**
	 * Number of retries already fired since the last successful sync, mirrored in preferences
	 * under PREFS_SRV_RETRY_COUNT.
	 */
	private int _retryCount;

	protected Context _context;

	private PowerManager.WakeLock _wakeLock;

	/** The m schedule listener register. */
	private ScheduleManager.IScheduleListenerRegister _iScheduleListenerRegister = null;

	/** Set when a retry must be launched once the network is activated. */
	private boolean _bStartSyncWhen3GActivated = false;

	/** The _array sync retry error code. */
	private int[] _arraySyncRetryErrorCode = { 8231, 8226 };

	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters componentParameters,
			Map<String, ShareObject> plugInsObjects, SyncManager syncManager,
			ScheduleManager.IScheduleListenerRegister scheduleListenerRegister) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
		}

		_context = serviceManager.getContext();
		this._syncManager = syncManager;
		// The count is restored before anything else so that a retry restored by setRetry picks
		// the right delay.
		_retryCount = getRetryCount();

		try {
			String strRetryDelays = componentParameters
					.get("RetriesDelays");
			if (strRetryDelays != null) {
				String[] strDelays = strRetryDelays.split(SEPARATOR);
				if (strDelays != null && strDelays.length > 0) {
					_retryDelays = new int[strDelays.length];
					for (int i = 0; i < strDelays.length; i++) {
						// One bad entry throws, and the catch below replaces the whole array,
						// including entries already parsed, with the defaults.
						_retryDelays[i] = Integer.parseInt(strDelays[i]);
					}
				}
			}
		} catch (NumberFormatException nfe) {
			Log.e(CoreConfig.TAG_APP, TAG
					+ "error parsing sync retries delays");
			_retryDelays = new int[] { 15, 30, 60, 24 * 60 };
		} finally {
			// Covers a missing "RetriesDelays" parameter, where neither the loop nor the catch
			// assigns the array.
			if (_retryDelays == null) {
				_retryDelays = new int[] { 15, 30, 60, 24 * 60 };
			}
		}

		try {
			String strRetryErrors = componentParameters
					.get("RetriesErrors");

			if (strRetryErrors != null) {
				String[] strErrors = strRetryErrors.split(SEPARATOR);
				if (strErrors != null && strErrors.length > 0) {
					// A supplied list replaces the default codes entirely rather than adding to
					// them.
					_arraySyncRetryErrorCode = new int[strErrors.length];
					for (int i = 0; i < strErrors.length; i++) {
						_arraySyncRetryErrorCode[i] = Integer
								.parseInt(strErrors[i]);
					}
				}
			}
		} catch (NumberFormatException nfe) {
			Log.e(CoreConfig.TAG_APP, TAG
					+ "error parsing sync retries delays");

			_arraySyncRetryErrorCode = new int[] { 8231, 8226 };

		} finally {
			if (_arraySyncRetryErrorCode == null) {
				_arraySyncRetryErrorCode = new int[] { 8231, 8226 };
			}

		}

		// Acquiring a lock to prevent phone to sleep in the reminder alarm
		PowerManager pManager = (PowerManager) _context
				.getSystemService(Context.POWER_SERVICE);
		_wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"ReminderWakeLock");
		// Without reference counting, one release() frees the lock however many times manageAction
		// acquired it.
		_wakeLock.setReferenceCounted(false);

		_iScheduleListenerRegister = scheduleListenerRegister;
		// Runs last because it needs the schedule register, the preferences and the parsed delays
		// set above.
		setRetry();
	}

	public void onDestroy() {
		close();
	}

	/**
	 * Releases the wake lock taken in manageAction once the triggered sync has reported its
	 * outcome.
	 */
	public void releaseRetry() {
		if (_wakeLock.isHeld()) {
			if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "manageRetry Release WakeLock "
			+ _wakeLock.toString());
			_wakeLock.release();
		}
	}

	public void onSyncCannotStart(int a_SyncState, int[] a_iDbIds,
			int[] a_iSyncModes) {

		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onSyncCannotStart ");

		// Only one retry may be pending, so a second refusal while a schedule exists changes
		// nothing.
		if (!_alarmSet) {
			// Five states are excluded from an immediate retry. Of these, only 8217 gets special
			// handling below, and the other four are dropped.
			if (a_SyncState != 8242
					&& a_SyncState != 8228
					&& a_SyncState != 8221
					&& a_SyncState != 8217
					&& a_SyncState != 8216) {

				boolean retval1 = saveRetryDbs(a_iDbIds);
				boolean retval2 = saveRetryModes(a_iSyncModes);

				// Both lists must be stored, so that launchRetryAction can rebuild the request
				// when the schedule fires.
				if (retval1 && retval2) {
					scheduleRetry(); // if params saved
				} else {
					Log.e(CoreConfig.TAG_APP, TAG + "manageRetry" +
							" cannot start: wrong sync params, schedule aborted.");
				}

			} else if (a_SyncState == 8217) {
				if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "manageRetry" +
						" will be done when 3g will be activated");
				saveRetryDbs(a_iDbIds);
				saveRetryModes(a_iSyncModes);
				// No schedule is registered here: onNetworkActivated checks this flag and launches
				// the retry directly.
				_bStartSyncWhen3GActivated  = true;
			}

		} else if (CoreConfig.DEBUG)
		{
			Log.v(CoreConfig.TAG_APP, TAG +
			"retry yet set : dont set another one");
		}
		// Runs on every path, so the wake lock of a fired retry is freed even when nothing new is
		// scheduled.
		releaseRetry();

	}

	public void onSyncEnd(int a_SyncState, int[] a_iDbIds, int[] a_iSyncModes,
								boolean bRetryAllowed) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onSyncEnd a_SyncState");
		}
		// State 0 ends the whole retry cycle. The count returns to zero, any pending schedule is
		// removed, and the stored time becomes -1 so setRetry restores nothing after a restart.
		if (a_SyncState == 0) {
			if (LOCAL_DEBUG) {
				Log.v(CoreConfig.TAG_APP, TAG
							+ "onSyncEnd stop retry due to successfull sync");
			}
			_retryCount = 0;
			cancelAlarm();
			saveRetryTime(-1);
			saveRetryCount(_retryCount);
		} else if (errorFound(a_SyncState)) {
			if (!_alarmSet && bRetryAllowed) {
				saveRetryDbs(a_iDbIds);
				saveRetryModes(a_iSyncModes);
				scheduleRetry();
			} else if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG
							+ "onSyncEnd already set, or retry not allowed.");
			}
		}

		releaseRetry();
	}

	public void onNetworkActivated() {
		if (CoreConfig.DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "onNetworkActivated ");

		// Set by onSyncCannotStart for state 8217. Clearing it before launching means the deferred
		// retry runs once per refusal.
		if (_bStartSyncWhen3GActivated) {
			if (LOCAL_DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "onNetworkActivated" +
					" mbStartSyncWhen3GActivated");
			_bStartSyncWhen3GActivated = false;
			launchRetryAction();
		}
		if (_wakeLock.isHeld()) {
			if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "onReceive Release WakeLock "
				+ _wakeLock.toString());
			_wakeLock.release();
		}

	}

	/**
	 * Restores a retry saved in the preferences, if any.
	 */
	private void setRetry() {
		// Called from onCreate to re-create a retry persisted before a restart; a stored time of
		// -1 or 0 means none is pending.
		long now = System.currentTimeMillis();

		if (_alarmSet) {
			if (LOCAL_DEBUG) {

				Log.d(CoreConfig.TAG_APP, TAG
						+ "retry already set: dont set another one");
			}
		} else {
			long nextRetryTime = getRetryTime();

			if (nextRetryTime > 0) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG
							+ "setRetry: schedule new retry.");
				}

				long delay = nextRetryTime - now;

				// Due within 15 minutes or already overdue: for example, a time saved 10 minutes
				// ahead gives 600000 < 900000, so a fresh delay from getRetryDelay is used instead
				// of the saved time.
				if (delay < INTERVAL_FIFTEEN_MINUTES) {
					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setRetry: short retry.");
					scheduleRetry();
				} else {
					if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setRetry: schedule retry in "
							+ ((delay / 1000) / 60) + " minutes");

					if (_iScheduleListenerRegister != null) {
						_iScheduleListenerRegister.registerScheduleListener(
								this, nextRetryTime, 0);
					}
					// The saved time is reused as is, so the retry count and time in preferences
					// stay unchanged.
					_alarmSet = true;
				}
			} else if (LOCAL_DEBUG) {

				Log.d(CoreConfig.TAG_APP, TAG
						+ "setRetry: schedule not needed.");
			}
		}
	}

	private void scheduleRetry() {

		if (_alarmSet) {

			if (LOCAL_DEBUG) {

				Log.d(CoreConfig.TAG_APP, TAG
						+ "scheduleRetry: alarmm already set.");
			}
		} else {
			if (LOCAL_DEBUG) {

				Log.d(CoreConfig.TAG_APP, TAG + "scheduleRetry: new schedule.");
			}
			// getRetryDelay returns seconds. With the default delays and _retryCount 1, that is 30
			// minutes, so 1800 s becomes 1800000 ms.
			long delay = getRetryDelay() * 1000L;
			long retryTime = System.currentTimeMillis() + delay;

			// The absolute time is persisted so that setRetry can restore this schedule if the
			// controller is recreated.
			saveRetryTime(retryTime);
			saveRetryCount(_retryCount);
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "scheduleRetry in "
					+ ((delay / 1000) / 60) + " minutes");

			if (_iScheduleListenerRegister != null) {
				_iScheduleListenerRegister.registerScheduleListener(this,
						retryTime, 0);
			}
			_alarmSet = true;
		}

	}

	private void close() {

		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "close");

		if (_wakeLock.isHeld()) {
			if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "onReceive Release WakeLock "
				+ _wakeLock.toString());
			_wakeLock.release();
		}

	}

	/**
	 * close alarm.
	 */
	private void cancelAlarm() {

		if (_alarmSet) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "cancelAlarm");
			}
			if (_iScheduleListenerRegister != null) {
				// The register is asked to drop this listener, so a retry scheduled earlier does
				// not fire after a successful sync.
				_iScheduleListenerRegister.unregisterScheduleListener(this);
			}
			_alarmSet = false;
		} else if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG
					+ "cancelAlarm: already cancelled.");
		}

	}

	// Check in ComponentParamteter delay
	private int getRetryDelay() {
		int minutes = 0;

		// Clamps to the last delay. With the defaults {15, 30, 60, 1440}, a count of 5 gives 1440
		// minutes, and 1440 * 60 = 86400 seconds.
		minutes = (_retryCount >= _retryDelays.length) ? _retryDelays[_retryDelays.length - 1]
				: _retryDelays[_retryCount];
		minutes *= 60;

		return minutes;
	}

	/**
	 * Save dbs.
	 *
	 * @param a_iDbIds
	 *            the a_i db ids
	 *
	 * @return true, if successful
	 */
	private boolean saveRetryDbs(int[] a_iDbIds) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveRetryDbs");

		if (a_iDbIds == null) {
			Log.e(CoreConfig.TAG_APP, TAG
					+ "saveRetryDbs: Database IDs null.");
			return false;
		}

		// Stores the IDs as text joined by SEPARATOR, for example {3, 7} becomes "3;7".
		// getRetryDbs splits it back the same way. An empty array stores "", which reads back as
		// null.
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < a_iDbIds.length; i++) {
			if (i > 0) {
				strBuilder.append(SEPARATOR);
			}
			strBuilder.append(String.valueOf(a_iDbIds[i]));
		}

		_syncManager._sharedPreferencesManager.putString(
				PREFS_SRV_RETRY_DBS, strBuilder.toString());
		// Committed at once, so a process restart still sees the IDs to retry.
		_syncManager._sharedPreferencesManager.commit();

		return true;
	}

	/**
	 * Gets the dbs.
	 *
	 * @return the dbs
	 */
	private int[] getRetryDbs() {

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getRetryDbs");

		int[] iDbIds = null;
		String strDbIds = _syncManager._sharedPreferencesManager.getString(
				PREFS_SRV_RETRY_DBS, null);
		// Returns null when nothing or an empty string is stored; the null is passed on to
		// TSyncParam.setDbIds as is.
		if (strDbIds != null && strDbIds.length() > 0) {

			String[] strDbIdAr = strDbIds.split(SEPARATOR);
			if (strDbIdAr != null && strDbIdAr.length > 0) {

				iDbIds = new int[strDbIdAr.length];
				for (int i = 0; i < iDbIds.length; i++) {
					iDbIds[i] = Integer.parseInt(strDbIdAr[i]);
				}
			}
		}
		return iDbIds;
	}

	/**
	 * Save modes.
	 *
	 * @param iSyncModes
	 *            the a_i sync modes
	 *
	 * @return true, if successful
	 */
	protected boolean saveRetryModes(int[] iSyncModes) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "saveRetryModes");
		if (iSyncModes == null) {
			Log.e(CoreConfig.TAG_APP, TAG
					+ "saveRetryModes : Modes null.");
			return false;
		}

		// Same encoding as saveRetryDbs, so that getRetryModes can split the stored string on
		// SEPARATOR.
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < iSyncModes.length; i++) {
			if (i > 0) {
				strBuilder.append(SEPARATOR);
			}
			strBuilder.append(String.valueOf(iSyncModes[i]));
		}

		_syncManager._sharedPreferencesManager.putString(
				PREFS_SRV_RETRY_MODES, strBuilder.toString());
		_syncManager._sharedPreferencesManager.commit();

		return true;
	}

	/**
	 * Gets the modes.
	 *
	 * @return the modes
	 */
	private int[] getRetryModes() {

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getRetryModes");

		int[] iSyncModes = null;
		String strSyncModes = _syncManager._sharedPreferencesManager
				.getString(PREFS_SRV_RETRY_MODES, null);
		// A missing or empty stored value yields null, in the same way as getRetryDbs.
		if (strSyncModes != null && strSyncModes.length() > 0) {

			String[] strModeAr = strSyncModes.split(SEPARATOR);
			if (strModeAr != null && strModeAr.length > 0) {

				iSyncModes = new int[strModeAr.length];
				for (int i = 0; i < iSyncModes.length; i++) {
					iSyncModes[i] = Integer.parseInt(strModeAr[i]);
				}
			}
		}
		return iSyncModes;
	}

	/**
	 * Save time.
	 *
	 * @param nextAlarmTime
	 *            the next alarm time
	 */
	protected void saveRetryTime(long nextAlarmTime) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG
					+ "saveRetryTime: " + nextAlarmTime);
		}
		// A value of -1 marks that no retry is pending, which setRetry and getRetryTime treat as
		// nothing to restore.
		_syncManager._sharedPreferencesManager.putLong(
				PREFS_SRV_RETRY_TIME, nextAlarmTime);
		_syncManager._sharedPreferencesManager.commit();
	}

	/**
	 * Gets the time.
	 *
	 * @return the time
	 */
	private long getRetryTime() {
		long nextAlarmTime = -1;
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "getRetryTime");
		}
		try {
			nextAlarmTime = _syncManager._sharedPreferencesManager.getLong(
					PREFS_SRV_RETRY_TIME, -1);
		} catch (ClassCastException cce) {
			Log.e(CoreConfig.TAG_APP, TAG
					+ "getRetryTime: error retrieving retry time", cce);
			saveRetryTime(-1);
		}

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG
					+ "getRetryTime: return " + nextAlarmTime);
		}

		return nextAlarmTime;
	}

	private void saveRetryCount(int number) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG
					+ "saveRetryCount: " + number);
		}
		_syncManager._sharedPreferencesManager.putInt(
				PREFS_SRV_RETRY_COUNT, number);
		_syncManager._sharedPreferencesManager.commit();
	}

	/**
	 * Gets the retry count.
	 *
	 * @return the retry count
	 */
	private int getRetryCount() {

		// Defaults to 0 when no count has been stored yet, which selects the first delay.
		int nCount = _syncManager._sharedPreferencesManager.getInt(
				PREFS_SRV_RETRY_COUNT, 0);

		if (LOCAL_DEBUG) {

			Log.d(CoreConfig.TAG_APP, TAG
					+ "getRetryCount: return " + nCount);
		}

		return nCount;
	}

	/**
	 * Launch retry action.
	 */
	protected void launchRetryAction() {

		if (LOCAL_DEBUG) {

			Log.d(CoreConfig.TAG_APP, TAG + "launchRetryAction");
		}

		// Rebuilds the sync request from the persisted IDs and modes. It is marked as a scheduled
		// retry that resumes and runs even without changes, and the roaming setting is taken from
		// the SyncManager.
		TSyncParam startSyncParam = new TSyncParam(
				_context);
		startSyncParam
				.setSyncCmd(SyncCoreServices.SYNC_CMD_MULTI_DBS);
		startSyncParam.setDbIds(getRetryDbs());
		startSyncParam.setSyncModes(getRetryModes());
		startSyncParam.setResume(true);
		startSyncParam.setSyncType(SyncCoreServices.SYNC_TYPE_SCHEDULED);
		startSyncParam.setRetrySync(true);
		startSyncParam.setStopIfNoChange(false);
		startSyncParam.setRoaming(_syncManager.syncWhileRoamingEx());
		_syncManager.startSyncAsap(startSyncParam);
	}

	/**
	 * Error found.
	 *
	 * @param a_iRetCode
	 *            the a_i ret code
	 *
	 * @return true, if successful
	 */
	private boolean errorFound(int a_iRetCode) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG
					+ "errorFound a_iRetCode " + a_iRetCode);
		}

		boolean bErrorFound = false;

		// Linear search over the configured codes; the first match ends the loop.
		for (int iErrCode : _arraySyncRetryErrorCode) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG
						+ "bErrorFound mArraySyncRetryErrorCode " + iErrCode);
			}
			if (a_iRetCode == iErrCode) {
				bErrorFound = true;
				break;
			}
		}

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG
					+ "errorFound found=" + bErrorFound);
		}

		return bErrorFound;

	}

	/** {@inheritDoc} */
	@Override
	public void manageAction(Context context, Intent intent) {

		// The fired schedule is no longer pending, so the result of this sync may register a new
		// one.
		_alarmSet = false;

		if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "manageAction acquire Wakelock  "
				+ _wakeLock.toString());

		// Held until onSyncEnd, onSyncCannotStart, onNetworkActivated or close releases it.
		_wakeLock.acquire();

		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "manageAction start sync, retry number "
					+ _retryCount);
		}

		// The count is raised and saved before launching, so a failure of this attempt schedules
		// with the next, longer delay.
		_retryCount++;
		// Clears the saved time so that a restart during this attempt does not restore the
		// schedule that just fired.
		saveRetryTime(-1);
		saveRetryCount(_retryCount);
		launchRetryAction();

	}

	public boolean backGroundRequired() {
		return false;
	}

}
