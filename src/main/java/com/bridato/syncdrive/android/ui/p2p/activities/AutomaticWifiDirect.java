/*
 * Brings up a Wi-Fi Direct group that other devices can join, and exposes its network name and
 * passphrase once the group is known. The constructor decides whether the feature is wanted: the
 * resource flag must be on, no hotspot may be running, and Wi-Fi must be off or not joined to a
 * network. If it is wanted and supported, a progress dialog is shown, a retry timer starts and the
 * async task runs. The task turns Wi-Fi on and disables saved networks, then on the UI thread
 * opens a channel, registers the receiver, and removes and recreates the group; success requests
 * group info, which arrives in onGroupInfoAvailable. The hosting activity must forward onResume
 * and onPause.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AutomaticWifiDirect implements
		WifiP2pManager.ActionListener, WifiP2pManager.GroupInfoListener {

	static final String TAG = AutomaticWifiDirect.class.getSimpleName();

	public enum WifiDirectStatusCodes {
		NOT_SUPPORT, CONNECTING, ENABLE, DISABLE
	};

	/**
	 * Static, so it is shared by every instance; it starts as CONNECTING and the code below moves
	 * it to NOT_SUPPORT, ENABLE or DISABLE.
	 */
	public static WifiDirectStatusCodes statusCode = WifiDirectStatusCodes.CONNECTING;

	/**
	 * Each constant carries a lowercase key returned by get(), for example HOTSPOT gives
	 * "hotspot".
	 */
	public enum TransferMethods {
		FIXED_AP("fixed_ap"), WIFI_DIRECT("wifi_direct"), HOTSPOT(
				"hotspot"), MCT_PAIRING_TYPE_OTG("otg");

		final String mode;

		TransferMethods(String mode) {
			this.mode = mode;
		}

		public String get() {
			return mode;
		}
	};

	/**
	 * Set only when the given activity implements WifiDirectStatus; otherwise it stays null and no
	 * callbacks are delivered.
	 */
	private WifiDirectStatus mWifiDirectStatusListener;

	private Activity activity;

	private WifiP2pDevice thisDevice;

	private boolean isWifiP2pEnabled = false;

	private ProgressDialog dialog;

	private WifiP2pGroup thisGroup;

	private final WifiHotSpotManager mHotSpotManager;

	private Log mLog;

	/**
	 * Fixed in the constructor; while it is false, isWifiDirectSupported reports false, so no
	 * dialog, timer or task is started there.
	 */
	private boolean wifiDirectSupportRequires;

	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	/**
	 * Filled with the four P2P actions in enableWifiDirect and reused for every receiver
	 * registration.
	 */
	private final IntentFilter intentFilter = new IntentFilter();

	/**
	 * Null until the async task's onPostExecute runs, so onResume and onPause skip registration
	 * before then.
	 */
	private BroadcastReceiver receiver = null;
	private Timer mTimer = null;

	public AutomaticWifiDirect(Activity activity,
			WifiHotSpotManager hotSpotManager, Log log) {
		this.activity = activity;
		this.mLog = log;
		this.mHotSpotManager = hotSpotManager;

		if (activity instanceof WifiDirectStatus) {
			mWifiDirectStatusListener = (WifiDirectStatus) activity;
		}

		// True only when no hotspot is on and connectingWifiDirect agrees; for example hotspot
		// off, flag on and Wi-Fi enabled with network id -1 gives true.
		wifiDirectSupportRequires = (hotSpotManager.isWifiApEnabled() || !connectingWifiDirect()) ? false
				: true;

		if (wifiDirectSupportRequires) {
			enableWifiDirect();
		}
	}

	/**
	 * Each call replaces any pending timer. After 10 seconds it retries group creation on the UI
	 * thread and reschedules itself while the group or device is still unknown, so it keeps firing
	 * every 10 seconds until both are known or killTimer is called.
	 */
	private void startTimer() {
		int timerDelay = 10;
		mLog.d(TAG, "Starting wifi direct countdown timer with delay %d", Integer.valueOf(timerDelay));

		killTimer();
		mTimer = new Timer("Timer_" + TAG);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLog.d(TAG, "wifi direct timed out");

						killTimer();
						mLog.d(TAG, "wifi direct async task calling");
						recreateGroup();

						if (thisGroup == null || thisDevice == null) {
							startTimer();
						}
					}
				});
			}
		}, TimeUnit.SECONDS.toMillis(timerDelay));
	}

	private void killTimer() {
		if (mTimer != null) {
			// The field keeps the cancelled timer; cancelling it again has no effect.
			mTimer.cancel();
		}
	}

	private boolean connectingWifiDirect() {
		boolean wifiDirectRequired = activity.getResources().getBoolean(
				R.bool.wifi_direct_feature_enable);
		if (!wifiDirectRequired) {
			return false;
		}

		WifiManager wifiManager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo apNetworkInfo = wifiManager.getConnectionInfo();
		int networkId = apNetworkInfo.getNetworkId();

		// A network id of -1 means Wi-Fi is on but not associated with any network, so Wi-Fi
		// Direct is wanted in that case as well as when Wi-Fi is off.
		if (!wifiManager.isWifiEnabled() || (networkId == -1)) {
			return true;
		} else {
			return false;
		}
	}

	public static WifiDirectStatusCodes getWifiDirectStatusCode() {
		return statusCode;
	}

	private void setWifiDirectStatusCode(WifiDirectStatusCodes statusCode) {
		mLog.d(TAG, "setWifiDirectStatusCode - " + statusCode);
		// Writes the static field, so every caller of getWifiDirectStatusCode sees the change.
		this.statusCode = statusCode;
	}

	private void enableWifiDirect() {
		if (isWifiDirectSupported(activity)) {
			dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getString(
					R.string.enable_wifi_direct_message));
			dialog.setIndeterminate(true);
			dialog.show();

			setWifiDirectStatusCode(WifiDirectStatusCodes.CONNECTING);

			intentFilter
					.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentFilter
					.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			intentFilter
					.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intentFilter
					.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

			manager = (WifiP2pManager) activity
					.getSystemService(Context.WIFI_P2P_SERVICE);

			// The timer starts before the task so that a stalled group creation gets retried.
			startTimer();
			new WifiDirectAsyncTask(activity).execute(new Void[0]);
		} else {
			setWifiDirectStatusCode(WifiDirectStatusCodes.NOT_SUPPORT);
		}
	}

	public boolean recreateGroup() {
		// Acts only once the receiver has reported the device and no group is known; returns
		// whether a new task was started.
		if (thisDevice != null && thisGroup == null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new WifiDirectAsyncTask(activity).execute(new Void[0]);
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Restarts the retry timer and re-registers the receiver that onPause removed.
	 */
	public void onResume() {
		recreateGroup();
		startTimer();

		if (receiver != null) {
			try {
				MCTBroadcastManager.getInstance(activity).registerReceiverGlobal(receiver, intentFilter);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public void onPause() {
		killTimer();

		try {
			if (receiver != null) {
				// The exception is caught so that a receiver which is not registered does not
				// crash the pause.
				MCTBroadcastManager.getInstance(activity).unregisterReceiverGlobal(receiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public boolean isWifiDirectSupported(Context ctx) {
		if (!wifiDirectSupportRequires) {
			return false;
		}

		boolean supported = false;

		PackageManager pm = ctx.getPackageManager();
		boolean wifiDirectRequired = WifiDirectUtils.isWifiDirectAvailableInSdk(mLog);
		// Both the SDK check and the platform feature flag must hold.
		supported = wifiDirectRequired
				&& pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);

		return supported;
	}

	public WifiP2pDevice getThisDevice() {
		return thisDevice;
	}

	public WifiP2pGroup getThisGroup() {
		return thisGroup;
	}

	public String getSSID() {
		return thisGroup != null ? thisGroup.getNetworkName() : null;
	}

	public String getPassphrase() {
		return thisGroup != null ? thisGroup.getPassphrase() : null;
	}

	public static boolean checkWifiDirectError() {
		if (getWifiDirectStatusCode() == WifiDirectStatusCodes.NOT_SUPPORT
				|| getWifiDirectStatusCode() == WifiDirectStatusCodes.DISABLE) {
			return true;
		} else {
			return false;
		}
	}

	public boolean waitForWifiDirectConnection() {
		if (!isWifiDirectSupported(activity)) {
			return false;
		}

		// True means the caller should keep waiting: support is present, but neither the device
		// nor the group has been reported yet.
		if (thisDevice == null && thisGroup == null
				&& isWifiDirectSupported(activity)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onSuccess() {
		mLog.i(TAG, "successfully group created!");
		if (manager != null) {
			// The createGroup success callback carries no group, so its details are requested and
			// arrive in onGroupInfoAvailable.
			manager.requestGroupInfo(channel, this);
		}
	}

	@Override
	public void onFailure(int errorCode) {
		mLog.i(TAG, "Fail to group creation: " + errorCode);
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		// The dialog is dismissed only for a real group; a null group leaves it showing and
		// restarts the timer below.
		if (dialog != null && group != null) {
			dialog.dismiss();
		}

		this.thisGroup = group;

		if (mWifiDirectStatusListener != null) {
			mWifiDirectStatusListener.groupAvailable(group);
		}

		if (thisGroup == null) {
			startTimer();
		}
	}

	public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
		private WifiDirectStatus mWifiDirectStatus;
		private WifiP2pManager manager;
		private WifiP2pManager.Channel channel;

		public WiFiDirectBroadcastReceiver(WifiP2pManager manager,
				WifiP2pManager.Channel channel,
				WifiDirectStatus wifiDirectStatus) {
			super();
			this.manager = manager;
			this.channel = channel;
			this.mWifiDirectStatus = wifiDirectStatus;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				// Check to see if Wi-Fi is enabled and notify appropriate
				// activity
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
						-1);
				// Any other state counts as disabled, including the -1 default when the extra is
				// missing.
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					isWifiP2pEnabled = true;
				} else {
					isWifiP2pEnabled = false;
				}

				setWifiDirectStatusCode(isWifiP2pEnabled ? WifiDirectStatusCodes.ENABLE
						: WifiDirectStatusCodes.DISABLE);

				if (mWifiDirectStatus != null) {
					mWifiDirectStatus.setIsWifiP2pEnabled(
							isWifiP2pEnabled);
				}

				mLog.d(TAG, "P2P state changed - " + state);
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION
					.equals(action)) {
				mLog.d(TAG, "P2P peers changed");
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
					.equals(action)) {
				// connection changes are ignored
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
					.equals(action)) {
				// Storing the device lets recreateGroup act; the group is then requested so an
				// existing one can be picked up.
				thisDevice = (WifiP2pDevice) intent
						.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

				if (manager != null) {
					manager.requestGroupInfo(channel, AutomaticWifiDirect.this);
				}

			}
		}
	}

	interface WifiDirectStatus {
		void setIsWifiP2pEnabled(boolean isWifiDirect);

		void groupAvailable(WifiP2pGroup wifiP2pGroup);
	}

	// An AsyncTask for Wifi direct
	public class WifiDirectAsyncTask extends
			AsyncTask<Void, Void, String> {
		private WifiManager wifiManager;

		public WifiDirectAsyncTask(Activity activity) {
			this.wifiManager = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;

			// Re-check if we have the Group info
			if (thisGroup != null) {
				// A non-null result makes onPostExecute return early, so an existing group is
				// never replaced.
				result = "Group Available";
				return result;
			}

			wifiManager.setWifiEnabled(true);
			int attemptCount = 0;
			int maxAttempts = 20;
			// Polls up to 20 times at 250 ms, so the wait lasts at most about 5 seconds; the task
			// continues even if Wi-Fi never comes on, and an interrupt only skips the log line.
			while (attemptCount < maxAttempts) {
				attemptCount++;

				if (wifiManager.isWifiEnabled()) {
					break;
				}

				try {
					Thread.sleep(250);
					mLog.i(TAG, "Turning on WiFi pass " + attemptCount);
				} catch (InterruptedException e) {
				}
			}

			// Disable all Wi-Fi configured networks
			List<WifiConfiguration> wifiConfigurations = wifiManager
					.getConfiguredNetworks();
			// getConfiguredNetworks can return null, so it is checked before iterating.
			if (wifiConfigurations != null && !wifiConfigurations.isEmpty()) {
				for (WifiConfiguration conf : wifiConfigurations) {
					wifiManager.disableNetwork(conf.networkId);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				return;
			}
			// Each run creates a new channel and stores it in the outer field, so onSuccess
			// requests group info on the latest one.
			channel = manager.initialize(activity, activity.getMainLooper(),
					null);

			receiver = new WiFiDirectBroadcastReceiver(manager, channel,
					mWifiDirectStatusListener);
			// This is the receiver's first registration; later ones happen in onResume.
			MCTBroadcastManager.getInstance(activity).registerReceiverGlobal(receiver, intentFilter);

			WifiDirectUtils.enableWifiP2p(manager, channel, mLog);

			// Start a group that other devices can join,
			// removing any existing group first
			manager.removeGroup(channel, null);

			// This instance is the listener, so the outcome comes back through onSuccess or
			// onFailure.
			manager.createGroup(channel, AutomaticWifiDirect.this);
		}
	}
}
