package com.vallevel.service.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.impl.NetworkManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class allowing to control the activation or not of a sync.
 * This class maintains a queue of pending sync requests.
 *
 */
public class SyncQueueController implements NetworkManager.NetworkEventListener {

	/** The name of the class: used when logging */
	private final static String TAG = "SyncQueueController - ";
	
	/** Local flag for debugging purpose. */
	private static boolean LOCAL_DEBUG = SyncManager.LOCAL_DEBUG;
	
	/** Name of the serialized TSyncParam store. */
	static public final String FILENAME_TSYNCPARAM_STORE = "onmobile_sync_param_store_29052013";
	
	/** Mode indicating that 3G is accepted for transfer. */
	static public final int TRANSFER_MODE_3G 				= 0x01;
	/** Mode indicating that WiFi is accepted for transfer. */
	static public final int TRANSFER_MODE_WIFI 				= 0x02;
	/** Mode indicating that 4G is accepted for transfer. */
	static public final int TRANSFER_MODE_4G 				= 0x04;
	/** Mode indicating that the mobile network is accepted for transfer. */
	static public final int TRANSFER_MODE_MOBILE_NETWORK 	= 0x08;
	/** Mode indicating that all connection types are accepted for transfer. */
	static public final int TRANSFER_MODE_ALL 				= -1;
	
	
	/** Reference on upper class SyncManager. */
	private SyncManager _syncManager;
	
	/** Reference to the application context. */
	private Context _context;
	
	/** Syncs waiting to be launched. */
	private List<TSyncParam> _queue;
	
	/** Whether the sync has been suspended. */
	private boolean _syncSuspended;
	
	/** Starting of sync has been requested. */
	private boolean _syncStarting = false;

	/** Timer allowing to delay the start of sync. */
	private MyCountDownTimer _countDownTimer = null;
	
	/* *********************************************************************************************
	 * Methods
	 * ********************************************************************************************/
	/**
	 * SyncController constructor.
	 *
	 * @param a_Context application context
	 * @param a_SyncManager of the calling application
	 * @param a_Delay delay
	 */
	public SyncQueueController(Context a_Context, SyncManager a_SyncManager, long a_Delay)
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "SyncQueueController");
		
		_context = a_Context;
		_syncManager = a_SyncManager;
		
		_queue = new ArrayList<TSyncParam>();
		// The constructor reloads requests persisted before a restart. deserializeQueue may
		// replace the list created just above.
		deserializeQueue(_context);

		_syncSuspended = false;
		_syncStarting = false;
		// initialize countdown timer
		_countDownTimer = new MyCountDownTimer(a_Delay + 1000);
	}
	
	/**
	 * Clean all the object managed.
	 */
	public void onDestroy() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");
		// Cancelling stops a pending delayed start, so no fetch happens after destroy.
		resetCountDownTimer();
	}
	
	/**
	 * Return if service should be started in background.
	 * @return if service should be started in background
	 */
	public boolean backGroundRequired()
	{
		// The service must stay alive while requests are queued, while a start is pending, or
		// while a sync is suspended and waiting to be resumed.
		boolean l_Result = (_queue != null && !_queue.isEmpty());
		
		if(! l_Result) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "backGroundRequired _syncStarting " + _syncStarting);
			l_Result = _syncStarting;
		}
		
		if(! l_Result) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "backGroundRequired _syncSuspended " + _syncSuspended);
			l_Result = _syncSuspended;
		}
		
		if(l_Result) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "backGroundRequired " + l_Result);
		}
		
		return l_Result;
	}
	
	/**
	 * Launch the synchronization process as soon as possible.
	 *
	 * @param a_SyncParam Synchronization options
	 */
	public void startSyncAsap(TSyncParam a_SyncParam)
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "startSyncAsap");
		if(a_SyncParam == null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "startSyncAsap - TSyncParam is null.");
			return;
		}
		
		// A request without database ids is rejected outright, because queue matching compares
		// requests by their id arrays.
		if (a_SyncParam.getDbIds() == null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "startSyncAsap - no DbIds defined, abort.");
			// send back callback
			_syncManager.sendSyncCannotStart(a_SyncParam, 8194);
			return;
		}
		
		if (LOCAL_DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "startSyncAsap - " 
				+ Arrays.toString(a_SyncParam.getDbIds()) + " - " + Arrays.toString(a_SyncParam.getSyncModes()));
		
		// check if a sync is already in progress
		boolean l_SyncInProgress = _syncManager.isSyncing();
		
		if (l_SyncInProgress) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "startSyncAsap - another sync is already in progress");
			
			// When the sync cannot run now, it is queued only if it asked to be, or if its sync
			// type is not 0. A type-0 request without the enqueue flag is refused with a callback.
			if (a_SyncParam.isEnqueue()
					|| a_SyncParam.getSyncType() != SyncCoreServices.SYNC_TYPE_MANUAL) {
				enqueue(a_SyncParam);
			} else {
				if (LOCAL_DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "startSyncAsap - sync cannot start");
				_syncManager.sendSyncCannotStart(a_SyncParam, 8219);
			}
		}
		else
		{
			if (!isSyncableOverCurrentNetwork(a_SyncParam))
			{
				if (a_SyncParam.isEnqueue()
						|| a_SyncParam.getSyncType() != SyncCoreServices.SYNC_TYPE_MANUAL) {
					// we enqueue the request
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "startSyncAsap - no relevant network: enqueue request");
					enqueue(a_SyncParam);
				} else {
					Log.i(CoreConfig.TAG_APP, TAG + "startSyncAsap - sync cannot start");
					_syncManager.sendSyncCannotStart(a_SyncParam, 8241);
				}
			}
			else // a relevant network was found - we start the sync
			{
				startSyncIfPossible(a_SyncParam, true);
			}
		}
	}
	
	/**
	 * Launch the synchronization process after a delay.
	 *
	 * @param a_SyncParam Synchronization options
	 * @param a_Delay delay
	 */
	public void startSyncDelayed(TSyncParam a_SyncParam, long a_Delay)
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "startSyncDelayed");
		if(a_Delay > 0)
		{
			// Only one delayed request per set of database ids is queued. The timer and the
			// callback still run even when the request is not added.
			if(!similarSyncInQueue(a_SyncParam))
			{
				// indicate that the sync is to be *delayed*
				a_SyncParam.setExternal(false);
				// add the request to the queue
				enqueue(a_SyncParam);
			}

			// program Timer
			if(_countDownTimer != null)
			{
				// A running timer is not restarted, so a second delayed request does not push back
				// the pending start.
				if(!_countDownTimer.isRunning())
				{
					_countDownTimer.startTimer(a_Delay);
				}
				else if(CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "startSyncDelayed timer already in progress");
				// send back callback
				_syncManager.sendSyncCannotStart(a_SyncParam, 8242);
			}
			else if(CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "startSyncDelayed timer _countDownTimer invalid");
		}
		else
		{
			String lErrorMessage = "startSyncDelayed a_Delay" + " invalid parameter: " + a_Delay;
			Log.e(CoreConfig.TAG_APP, TAG + lErrorMessage);
			// send back callback
			_syncManager.sendSyncCannotStart(a_SyncParam, 8194);
		}
	}
	
	/**
	 * Add a new synchronization request in the queue.
	 * So we add a new sync request into the list this request is a TSyncParam and
	 * we send broadcast that inform UI (almost) that that a new sync is enqueue
	 *
	 * @param a_SyncParam Synchronization options
	 */
	private void enqueue(TSyncParam a_SyncParam)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "enqueue");
		
		boolean l_Add = true;

		// if the a_SyncParam contains the flag EnqueueIfNotExist and
		// if a similar sync is already in the queue => don't enqueue the sync
		if(a_SyncParam.isEnqueueIfNotExist() && similarSyncInQueue(a_SyncParam))
		{
			l_Add = false;
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "enqueue - sync is not enqueued because a similar sync has been found");
		}

		if (l_Add)
		{
			// enqueue the sync params
			synchronized (_queue)
			{
				_queue.add(a_SyncParam);
				// persist the queue each time a TSyncParam is added or removed
				serializeQueue(_context);
			}

			if (!a_SyncParam.isSilentErrorMode())
			{
				// we don't send a callback here but a broadcast
				Intent lIntent = new Intent();
				lIntent.putExtra("ApiLauncherClass", _syncManager.getApiLauncherClass());
				lIntent.putExtra("sync_verb", "service.sync.SyncManager.syncenqueued");

				DeviceServiceApi.sendBroadcast(_context, "send_api_event", lIntent);
			}
		}
	}

	/**
	 * Return true if a similar sync has been found in the queue.
	 * This private function is called by enqueue and startSyncDelayed
	 * 
	 * @param a_SyncParam sync to look for
	 * @return true if a queued sync targets the same DBs
	 */
	private boolean similarSyncInQueue(TSyncParam a_SyncParam)
	{
		// SyncParam is considered as similar when it targets the same DB.
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "similarSyncInQueue");
		
		synchronized (_queue)
		{
			for(TSyncParam l_SyncListParam : _queue)
			{
				// Two requests count as similar when their id arrays are element-wise equal. Two
				// null arrays also count as equal.
				if (Arrays.equals(a_SyncParam.getDbIds(), l_SyncListParam.getDbIds()))
				{
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Return true if the given sync is allowed over the current network.
	 * 
	 * @param a_SyncParam sync to check
	 * @return true if the sync may run over the current network
	 */
	private boolean isSyncableOverCurrentNetwork(TSyncParam a_SyncParam)
	{
		// get the current transfer modes
		int lTransferModeAuto = _syncManager._sharedPreferencesManager.getInt(
				"preftransfermodeauto",
				_syncManager._syncServiceParam._transferModeAuto);
		int lTransferModeManual = _syncManager._sharedPreferencesManager.getInt(
				"preftransfermodemanual",
				_syncManager._syncServiceParam._transferMode);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isSyncableOverCurrentNetwork: TransferMode = "
				+ a_SyncParam.getTransferMode() + " transferModeAuto = " + lTransferModeAuto
				+ " transferModeManual = " + lTransferModeManual
				+ " SyncType = " + a_SyncParam.getSyncType());
		
		// check for network connectivity
		if (!_syncManager._phoneStateShareObject.isNetworkConnected())
		{
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isSyncableOverCurrentNetwork: network not connected => return false");
			return false;
		}
		else
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isSyncableOverCurrentNetwork: network connected.");
		}
		
		// WiFi is required by the transfer mode of the sync or by the mode matching its sync type
		if ((lTransferModeAuto == TRANSFER_MODE_WIFI
				&& a_SyncParam.getSyncType() == SyncCoreServices.SYNC_TYPE_CLIENT_ALERT)
		|| 	(lTransferModeManual == TRANSFER_MODE_WIFI 
		&& a_SyncParam.getSyncType() == SyncCoreServices.SYNC_TYPE_SCHEDULED)
		|| a_SyncParam.getTransferMode() == TRANSFER_MODE_WIFI
		|| (lTransferModeManual == TRANSFER_MODE_WIFI 
		&& a_SyncParam.getSyncType() == SyncCoreServices.SYNC_TYPE_MANUAL)) {
			if (!_syncManager._phoneStateShareObject.getWifi()) {
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isSyncableOverCurrentNetwork: TRANSFER_MODE_WIFI and not in Wifi => return false");
				return false;
			} else {
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isSyncableOverCurrentNetwork: WiFi required and WiFi connected => return true.");
			}
		} else {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "isSyncableOverCurrentNetwork"
					+ " - no particular network required, and netword connected"
					+ " => return true.");
		}
		
		return true;
	}
	
	/**
	 * Called when a Sync has ended.
	 *
	 * @param a_TerminateBundle Parameters of the ended sync
	 * @param a_RetCode Error code returned by the Sync.
	 */
	public void onSyncEnd(TSyncParam a_TerminateBundle, int a_RetCode)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onSyncEnd - RetCode = " + a_RetCode);
		
		_syncStarting = false;
		
		switch(a_RetCode)
		{
		// These codes, the one sent when the network is lost and the unreachable-network code
		// among them, leave the sync suspended, so a later networkConnected resumes it instead of
		// taking the next entry from the queue.
		case 8196:
		case 8233:
		case 8243:
			_syncSuspended = true;
			break;
		// With this code, the suspended flag keeps whatever value it had before the sync ended.
		case 8197:
			// suspended state left unchanged
			break;
		default:
			_syncSuspended = false;
			break;
		}

		// If the sync has been successful and if the application RestartSyncAtEnd must be reset
		// then we reset the application RestartSyncAtEnd, and we start a sync at the application level.
		if (a_RetCode == 0
		&& a_TerminateBundle.isRestartSyncAtEnd())
		{
			if (LOCAL_DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "onSyncEnd - RestartSyncAtEnd");
			
			// prepare the sync parameters for the restart
			a_TerminateBundle.prepareForRestartSyncAtTheEnd();
			
			// init the sync flags (sync modes)
			_syncManager.setSyncModes(a_TerminateBundle);
			// init the sync notifications UI
			_syncManager.setSyncNotifsUI(a_TerminateBundle);

			// start a sync
			startSyncIfPossible(a_TerminateBundle, false);
		}
		else if (a_RetCode == 8243)
		{
			// nothing to do
			if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "onSyncEnd - Unreachable network.");
		}
		else
		{
			fetchSync();
		}
	}

	/**
	 * Launch a sync when the service starts in background.
	 *
	 * @param a_bundle Parameters sent by the application
	 */
	public void onStart(Bundle a_bundle)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onStart");
		
		// start the first queued sync matching the current network
		fetchSync();
	}
	
	/**
	 * Fetches the First matching TSyncParam in queue.
	 */
	private void fetchSync() {
		TSyncParam l_SyncParam = fetchSyncMatchingCurrentNetwork();
		if (l_SyncParam != null) {
			if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "fetchSync - Starting sync...");
			
			// A sync taken from the queue is a fresh start, not a resume of the suspended one.
			l_SyncParam.setResume(false);
			startSyncIfPossible(l_SyncParam, true);
		} else {
			if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "fetchSync - Not found a sync to start.");
		}
	}

	/**
	 * Browse the queue and find the first entry matching the current network type.
	 * @return TSyncParam or null whenever there is no queued sync for the current network.
	 */
	private TSyncParam fetchSyncMatchingCurrentNetwork()
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "fetchSyncMatchingCurrentNetwork");
		
		TSyncParam l_Ret = null;
		// check connectivity
		if (_syncManager._phoneStateShareObject.isNetworkConnected())
		{
			// Every non-WiFi connection is treated as TRANSFER_MODE_3G here. The 4G and
			// mobile-network bits only match through TRANSFER_MODE_ALL or through an entry that
			// also carries the WiFi or 3G bit.
			int l_NetworkType = _syncManager._phoneStateShareObject.getWifi() ? TRANSFER_MODE_WIFI
					: TRANSFER_MODE_3G;
			
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "fetchSyncMatchingCurrentNetwork - networkType = " + l_NetworkType);
			
			synchronized (_queue)
			{
				for(TSyncParam l_SyncParam : _queue)
				{
					if(l_SyncParam != null)
					{
						// A queued entry matches when its mode bits overlap the current network.
						// TRANSFER_MODE_ALL is -1, which has every bit set, so it matches both
						// WiFi and 3G. An entry whose mode is exactly TRANSFER_MODE_3G is always
						// taken, even on WiFi.
						if (((l_SyncParam.getTransferMode() & l_NetworkType) > 0) 
								|| l_SyncParam.getTransferMode() == TRANSFER_MODE_3G)
						{
							if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "fetchSyncMatchingCurrentNetwork - sync found!");
							
							l_Ret = l_SyncParam;
							// Removing inside the for-each is acceptable only because the loop
							// breaks right after. Continuing the loop would throw
							// ConcurrentModificationException.
							_queue.remove(l_SyncParam);
							// persist the queue each time a TSyncParam is added or removed
							serializeQueue(_context);
							break;
						}
					}
				}
			}
		}

		return l_Ret;
	}

	@Override
	public void networkSwitch(int a_CurrentNetworkType, int a_NewNetworkType)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "networkSwitch a_CurrentNetworkType " + a_CurrentNetworkType + " a_NewNetworkType " + a_NewNetworkType);
		// just use the networkConnected logic:
		networkConnected(a_NewNetworkType);
	}

	@Override
	public void networkDisConnected(int a_NetworkType)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "networkDisConnected ");
		
		// if a sync is running
		if (_syncManager.isSyncing()
			&& !_syncManager.isSwitchingApn()) {
			// we suspend the last sync
			_syncSuspended = true;
			_syncManager.stopSync(true /* resume */, 8196);
		}
	}

	@Override
	public void networkConnected(int a_NetworkType)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "networkConnected a_NetworkType " + a_NetworkType);
		
		_syncManager.updateNetworkType();
		// check if the connectivity is acceptable
		boolean l_IsWifiConnectivityAccepted = true;
		// if we are in Wifi
		if(_syncManager._phoneStateShareObject.getWifi())
		{
			// if the sync over wifi is not allowed
			if(!_syncManager.syncOverWifiEx())
			{
				if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "networkConnected - WIFI network => stop the sync");
				_syncManager.stopSync(true /* resume */, 8217);
				l_IsWifiConnectivityAccepted = false;
			}
		}
				
		// 1.Check if a part of the current sync is to be played over wifi & do the check.
		// get the sync param related to the ongoing sync
		TSyncParam l_TSyncParamOngoingSync = _syncManager.getOngoingSyncParam();
		// Check connectivity if possible
		if ( (l_TSyncParamOngoingSync != null)
		&& !isSyncableOverCurrentNetwork(l_TSyncParamOngoingSync) )
		{
			if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "networkConnected - no WIFI network whereas db selected requires WIFI => stop the sync");
			_syncManager.stopSync(true /* resume */, 8241);
			l_IsWifiConnectivityAccepted = false;
		}

		// 2. check if the roaming is ACCEPTED or NOT.
		// get the current network & check if the current network is WIFI.
		boolean l_IsCurrentSyncRoaming = false;
		// A sync started while roaming carries its own roaming flag and is not stopped by the
		// roaming check below.
		if (l_TSyncParamOngoingSync != null)
		{
			l_IsCurrentSyncRoaming = l_TSyncParamOngoingSync.isRoaming();
		}

		if (!_syncManager._phoneStateShareObject.getWifi()
		&& _syncManager._phoneStateShareObject.getRoaming()
		&& !l_IsCurrentSyncRoaming
		&& !_syncManager.syncWhileRoamingEx())
		{
			if (CoreConfig.DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "networkConnected - Roaming network => stop the sync");
			_syncManager.stopSync(true /* resume */, 8220);
			l_IsWifiConnectivityAccepted = false;
		}

		// A sync that was stopped in this same call leaves acceptance false, so it is not resumed.
		// A queued request may still be started instead.
		if (_syncSuspended && l_IsWifiConnectivityAccepted)
		{
			if (CoreConfig.DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "networkConnected - sync suspended due to network disconnection => resume");
			_syncSuspended = false;
			_syncManager.resumeLastSync();
		}
		else
		{
			TSyncParam l_SyncParam = fetchSyncMatchingCurrentNetwork();
			if (l_SyncParam != null)
			{
				if (CoreConfig.DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "networkConnected - start resume");
				l_SyncParam.setResume(false);
				// A request taken from the queue on reconnect starts immediately rather than being
				// delayed again.
				l_SyncParam.setCanBeDelayed(false);
				startSyncIfPossible(l_SyncParam, true);
			}
		}
	}

	/**
	 * Serialize the queue of TSyncParam on filesystem.
	 * Extra informations concerning the exception are logged if available and
	 * intercepted properly.
	 *
	 * @param a_Context Application's  context
	 */
	public void serializeQueue(Context a_Context)
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "serializeQueue");
		
		if (a_Context != null)
		{
			ObjectOutputStream l_ObjectOut = null;
			try
			{
				l_ObjectOut = new ObjectOutputStream(
					a_Context.openFileOutput(
							FILENAME_TSYNCPARAM_STORE,
							Context.MODE_PRIVATE));
				// The whole list is written at once, so every queued TSyncParam must be
				// serializable.
				l_ObjectOut.writeObject(_queue);
				l_ObjectOut.flush();
			}
			catch (Exception l_E)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "serializeQueue", l_E);
			}
			finally
			{
				if (l_ObjectOut != null)
				{
					try
					{
						l_ObjectOut.close();
					}
					catch (IOException l_E)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "serializeQueue", l_E);
					}
				}
			}
		}
		else
		{
			if (LOCAL_DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "serializeQueue - The context is null.");
		}
	}
	
	/**
	 * Deserialize the queue of TSyncParam from filesystem.
	 * Extra informations concerning the exception are logged if available and
	 * intercepted properly.
	 *
	 * @param a_Context Application's  context
	 */
	public void deserializeQueue(Context a_Context)
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, TAG + "deserializeQueue");
		
		if (a_Context != null)
		{
			ObjectInputStream l_ObjectIn = null;
			try
			{
				l_ObjectIn = new ObjectInputStream(
					a_Context.openFileInput(FILENAME_TSYNCPARAM_STORE));
				@SuppressWarnings("unchecked")
				ArrayList<TSyncParam> l_SerializableArrayList = (ArrayList<TSyncParam>) l_ObjectIn.readObject();
				// A null object read from the file is replaced by an empty list, so _queue is
				// never null after this method runs.
				_queue = l_SerializableArrayList;

				if (_queue == null) {
					_queue = new ArrayList<TSyncParam>();
				}
				if (LOCAL_DEBUG && _queue != null) Log.v(CoreConfig.TAG_APP, TAG + "deserializeQueue - Deserialized " + _queue.size() + " TSyncParam.");
			}
			catch (FileNotFoundException l_E)
			{
				Log.i(CoreConfig.TAG_APP, TAG + "deserializeQueue - file " + FILENAME_TSYNCPARAM_STORE + " not found");
				if (_queue == null) {
					_queue = new ArrayList<TSyncParam>();
				}
			}
			catch (Exception l_E)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "deserializeQueue", l_E);
				if (_queue == null) {
					_queue = new ArrayList<TSyncParam>();
				}
			}
			finally
			{
				if (l_ObjectIn != null)
				{
					try
					{
						l_ObjectIn.close();
					}
					catch (IOException l_E)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "deserializeQueue", l_E);
					}
				}
			}
		}
		else
		{
			if (LOCAL_DEBUG) Log.w(CoreConfig.TAG_APP, TAG + "deserializeQueue - The context is null.");
		}
	}

	/**
	 * Startup the sync if the conditions required to start the sync are met.
	 * 
	 * @param a_SyncParam is the sync options
	 * @param a_IsToDeleteLastSyncParam is a boolean indicating if the last sync param in a memory trace object should be reset.
	 */
	void startSyncIfPossible(TSyncParam a_SyncParam, boolean a_IsToDeleteLastSyncParam)
	{
		// The flag keeps backGroundRequired true until onSyncEnd clears it, even if the manager
		// does not actually start the sync.
		_syncStarting = true;
		_syncManager.startSyncIfPossible(a_SyncParam, a_IsToDeleteLastSyncParam);
	}
	
	/* *********************************************************************************************
	 * Inner Class
	 * ********************************************************************************************/

	/**
	 * Countdown timer used to start a delayed sync.
	 */
	private class MyCountDownTimer extends CountDownTimer
	{
		/** Sync is delayed. */
		private boolean running = false;
		/** Time to avoid other tick take into account. */
		private long endTime = -1;
		/** Total ticking time. */
		private long totalMillis;
		
		/**
		 * Constructor.
		 * @param a_MillisInFuture ms
		 */
		public MyCountDownTimer(long a_MillisInFuture) {
			super(a_MillisInFuture, 1000);
			
			totalMillis = a_MillisInFuture;
			running = false;
			endTime = a_MillisInFuture;
		}
		
		/** @return whether a delayed start is pending */
		public boolean isRunning()
		{
			return running;
		}
		
		@Override
		public void onFinish()
		{
			if (LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP, TAG + "MyCountDownTimer onFinish down");
			
			// running guards against a second fetch when onTick has already finished early, and
			// against a timer that was cancelled.
			if(running) {
				running = false;
				
				fetchSync();
			}
		}
		
		@Override
		public void onTick(long millisUntilFinished)
		{
			if (LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP, TAG + "MyCountDownTimer onTick millisUntilFinished " + millisUntilFinished);
			
			long l_elpased = totalMillis - millisUntilFinished;
			// Compare elapsed time with endTime
			if ((l_elpased >= endTime) && running) {
				// onFinish clears running before cancelTimer stops the countdown, so the later
				// real onFinish call does not fetch a second sync.
				onFinish();
				cancelTimer(); // Cancel timer if remaining sync done
			}
		}

		/** Stop counting time. */
		public void cancelTimer()
		{
			if (LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP, TAG + "MyCountDownTimer myCancel");
			
			running = false;
			
			super.cancel();
		}
		
		/**
		 * Reset counting down time.
		 * @param a_Millis ms
		 */
		public void startTimer(long a_Millis)
		{
			running = true;
			// Update endTime
			if(a_Millis > 0 && a_Millis < totalMillis){
				endTime = a_Millis;
			}
			else{
				endTime = totalMillis;
			}
			if (LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP, TAG + "MyCountDownTimer myStart with _endTime " + endTime);
			super.start();
		}
	}

	/**
	 * Cancells actual timer.
	 */
	private void resetCountDownTimer()
	{
		if(_countDownTimer != null)
		{
			_countDownTimer.cancelTimer();
		}
	}
}
