/*
 * Lists saved and nearby Wi-Fi networks, marks each one against a host-supplied black and white
 * list, and connects to the row the user taps or, after a delay, to a reachable whitelisted
 * network. Broadcasts registered in onResume go to handleEvent. It rebuilds the list through
 * updateAccessPoints and constructAccessPoints, or refreshes row state through
 * updateConnectionState, and then retries any configuration passed in the arguments via
 * connectToSavedAccessPoint. The Scanner handler repeats scans while the screen is resumed, and
 * AutoConnectionRunnable is posted on autoConnectHandler only while mUserInteraction is still
 * false. A network without a usable key is handed to the host as a Bundle for a replacement
 * fragment. Next stays disabled until a listed network is connected, unless the always-enabled
 * argument is set.
 */
package com.minonia.mct.ui.fragments;

import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.minonia.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment that provides Wi-Fi rows
 * Provides possibility to connect a device to the network, that is white listed
 */
public class SelectWiFiNetworkFragment extends Fragment implements View.OnClickListener, 
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Argument key; when true, connecting to a whitelisted network may switch mobile data off
	 * through the host's AutoConnectionHandler.
	 */
	public static final String MCT_AUTO_MANAGE_DATA = "mct_auto_manage_data";
	/**
	 * Argument key whose value is passed into every AccessPoint this fragment builds.
	 */
	public static final String MCT_ENABLE_WIFI_CONN_ERROR_TEXT = "mct_enable_wifi_conn_error_text";
	/**
	 * Argument key; when true, changeNextButtonEnableStatus never touches the Next button, so
	 * nothing here disables it.
	 */
	public static final String MCT_WIFI_ALWAYS_ENABLED_NEXT_BUTTON = "mct_wifi_always_enabled_next_button";

	// Static strings for argument passing.
	public static final String ACCESS_POINT_SSID = "AP_SSID";
	/**
	 * Together with the SSID key, these keys fill the Bundle from getBundleForSetupFragment; the
	 * configuration key is the exception and is read from this fragment's own arguments.
	 */
	public static final String ACCESS_POINT_SECURITY = "AP_SECURITY";
	public static final String ACCESS_POINT_NETWORK_ID = "AP_NETWORK_ID";
    /**
     * A WifiConfiguration parcelable in the arguments; connectToSavedAccessPoint saves and
     * connects it after each handled broadcast until a connect attempt returns true.
     */
    public static final String ACCESS_POINT_WIFI_CONFIGURATION = "AP_WIFI_CONFIGURATION";
	public static final String ACCESS_POINT_SECURITY_INT = "AP_SECURITY_INT";
	public static final String ACCESS_POINT_SIGNAL = "AP_SIGNAL";
	/**
	 * When set in the arguments it forces addNetwork in connectToSavedAccessPoint's fallback, and
	 * it is removed after the first pass.
	 */
	public static final String ACCESS_POINT_IS_AUTH_ERROR = "AP_IS_AUTH_ERROR";

	private static final String TAG = "SelectWiFiNetworkFragment";
	/**
	 * Serves both as the gap between scans and as the wait before an automatic connection runs; 10
	 * * 1000 ms is ten seconds.
	 */
	private static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;

	private AccessPointsAdapter mAccessPointsAdapter;

	protected WifiManager mWifiManager;
	protected ListView mListView;
	protected TextView mEmptyView;
	protected Button mNextButton;
	protected TextView mWifiListTitle;

	/**
	 * Mirrors NetworkInfo.isConnected() from the latest network-state broadcast; it gates the Next
	 * button and the blacklist disconnect.
	 */
	private final AtomicBoolean mConnected = new AtomicBoolean(false);
	/**
	 * Set when the user taps a row or a saved configuration is connected, and never reset here;
	 * once set, no automatic connection is scheduled.
	 */
	private final AtomicBoolean mUserInteraction = new AtomicBoolean(false);

	private boolean mAutoManageData = false;
	private boolean mEnableWiFiConnErrorText = false;
	private boolean mAlwaysEnabledNextButton = false;

	/**
	 * Posts mAutoConnectionRunnable on the looper of the thread that built the fragment; onDestroy
	 * clears it.
	 */
	protected final Handler autoConnectHandler = new Handler();
	/**
	 * One reusable runnable; setAccessPoint changes its target before each post.
	 */
	protected final AutoConnectionRunnable mAutoConnectionRunnable = new AutoConnectionRunnable();

	/**
	 * The host activity should implement this interface to provide the {@link RoutersList}, the
	 * {@link AutoConnectionHandler} and the shared preferences. It's up to a client app to
	 * decide how to process mobile Internet
	 * */
	public interface SelectWiFiNetworkFragmentInterface {

		/**
		 * Used by connectToAccessPoint to switch mobile data off for whitelisted networks.
		 */
		AutoConnectionHandler getAutoConnectionHandler();
		/**
		 * Called when Next is clicked, whether or not a network is connected.
		 */
		void onNextButtonClick();
        /**
         * Source of black and white list membership and of the stored password for each SSID.
         */
        RoutersList getRoutersList();
        /**
         * Shown after setMobileData(false) returns true.
         */
        void showMctDisableRadioNetworkDialog();
		/**
		 * Passed into each AccessPoint that is built.
		 */
		SharedPreferences getSharedPreferences();
	}

	// A receiver listens to changes of WiFi's state and network state
	private final IntentFilter mFilter = new IntentFilter();
	/**
	 * Forwards each broadcast matching mFilter to handleEvent; registered in onResume and
	 * unregistered in onPause.
	 */
	private final BroadcastReceiver mReceiver;
	private final Scanner mScanner;

	{
		// Two of the actions below are literal strings, and handleEvent matches the same literals,
		// so both places must change together.
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
		mFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleEvent(context, intent);
			}
		};

		mScanner = new Scanner();
	}

	// This class triggers Wi-Fi scanning every WIFI_RESCAN_INTERVAL_MS milliseconds
	@SuppressLint("HandlerLeak")
	private class Scanner extends Handler {
		/**
		 * Reset to zero after a successful scan, on cancel, and after the failure toast.
		 */
		private int failedScanCount = 0;

		public void scheduleScan() {
			// Enqueues only when no scan message is pending, so repeated events don't start
			// parallel scan loops.
			if (!hasMessages(0)) {
				sendEmptyMessage(0);
			}
		}

		/**
		 * Drops any pending delayed scan and scans at once; the Scan button uses this.
		 */
		public void restartScan() {
			removeMessages(0);
			sendEmptyMessage(0);
		}

		/**
		 * Stops the loop; nothing scans again until scheduleScan or restartScan is called.
		 */
		public void cancelScan() {
			failedScanCount = 0;
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message message) {
			// A null manager, or startScan() returning false, counts as a failure.
			if (mWifiManager == null || !mWifiManager.startScan()) {
				failedScanCount++;
				// The counter was just incremented from at least zero, so the first failure lands
				// here: the toast shows and the method returns without requeuing, which ends the
				// loop.
				if (failedScanCount >= 1) {
					failedScanCount = 0;
					FragmentActivity activity = getActivity();
					if (activity != null) {
						Toast.makeText(activity, R.string.mct_wifi_fail_to_scan, Toast.LENGTH_LONG)
								.show();
					}
					return;
				}
			} else {
				failedScanCount = 0;
			}
			// A successful start requeues itself, so scans repeat every ten seconds until
			// cancelScan.
			sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
		}
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments all three flags stay false; a missing always-enabled key keeps the
		// field's current value as its default.
		if (getArguments() != null) {
			mAutoManageData = getArguments().getBoolean(MCT_AUTO_MANAGE_DATA);
			mEnableWiFiConnErrorText = getArguments().getBoolean(MCT_ENABLE_WIFI_CONN_ERROR_TEXT);
			mAlwaysEnabledNextButton = getArguments().getBoolean(MCT_WIFI_ALWAYS_ENABLED_NEXT_BUTTON,
					mAlwaysEnabledNextButton);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container no view is built, so the list-related fields stay null.
		if (container == null) {
			return null;
		}

		View root = inflater.inflate(R.layout.mct_select_wifi_network, null);

		mWifiListTitle = (TextView) root.findViewById(R.id.wifi_list_title);
		mListView = (ListView) root.findViewById(R.id.wifi_list);
		// The adapter keeps the application context, not the activity.
		mAccessPointsAdapter = new AccessPointsAdapter(getActivity().getApplicationContext(), 
				inflater);
		mListView.setAdapter(mAccessPointsAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mEmptyView = (TextView) root.findViewById(R.id.empty_view);
		// The empty view shows while the adapter has no rows; updateAccessPoints and setOffMessage
		// switch its text between the not-found and Wi-Fi-off messages.
		mListView.setEmptyView(mEmptyView);

		root.findViewById(R.id.add_wifi_network).setOnClickListener(this);

		Button scanButton = (Button) root.findViewById(R.id.scan);
		scanButton.setOnClickListener(this);
		mNextButton = (Button) root.findViewById(R.id.next);
		mNextButton.setOnClickListener(this);
		// Starts disabled; only updateConnectionState turns it on, once a connected row is seen.
		changeNextButtonEnableStatus(false);
		return root;
	}

	protected void changeNextButtonEnableStatus(boolean isEnabled) {
		// Does nothing before the view exists or when the always-enabled flag is set.
		if (mNextButton != null && !mAlwaysEnabledNextButton) {
			mNextButton.setEnabled(isEnabled);
		}
	}

	/**
	 * Handles clicks on the scan, next and add network buttons
	 * */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.scan) {
			// Scans only while Wi-Fi is on; restartScan also restarts the ten-second loop from
			// now.
			if (mWifiManager.isWifiEnabled()) {
				mScanner.restartScan();
			}
		} else if (v.getId() == R.id.next) {
			// The user has clicked Next whether connected or unconnected.
			FragmentActivity activity = getActivity();
			// A host that doesn't implement the interface gets no callback.
			if (activity instanceof SelectWiFiNetworkFragmentInterface) {
				((SelectWiFiNetworkFragmentInterface)activity).onNextButtonClick();
			}
		} else if (v.getId() == R.id.add_wifi_network) {
			// Asks the host activity to replace the current fragment
			replaceFragment(new Bundle());
		}
	}

	/**
	 * Invoked when Wi-Fi row is clicked
	 * */
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAccessPointsAdapter != null) {
			// The adapter returns null for a position past its end.
			AccessPoint accessPoint = (AccessPoint)mAccessPointsAdapter.getItem(position);

			// If the selected AP is whitelisted then apply the auto-connection config
			// (security 1 is WEP, 2 is PSK)
			if (accessPoint.isWhiteListed() && 
					(accessPoint.getConfig() == null || (accessPoint.getSecurity() == 1 && accessPoint.getConfig().wepKeys != null) 
							|| (accessPoint.getSecurity() == 2 && !TextUtils.isEmpty(accessPoint.getConfig().preSharedKey)))) {
				// Runs for a whitelisted row that has no config, or whose config already holds the
				// key for its security; the stored router password, if any, is written into the
				// config before connecting.
				setAutoConnectionConfig(accessPoint);
			}
			// Set even if the connect below fails; from now on connectToWhiteListedAccessPoint
			// schedules no automatic connection.
			mUserInteraction.set(true);

			// Making an attempt to establish a Wi-Fi connection
			connectToAccessPoint(accessPoint);
		}
    }

	/**
	 * {@inheritDoc}
	 * */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Reports the long press as not consumed.
        return false;
    }
    
    /**
     * Connects to the selected access point, if the password entry is necessary then new fragment is initialized and replaced the current one
     * @return a boolean depending whether a connection attempt has succeeded
     * */
    protected boolean connectToAccessPoint(AccessPoint selectedAccess) {
    	if (selectedAccess == null) {
    		return false;
    	}

		// Blacklisted or already connected networks return false without touching Wi-Fi.
		if (selectedAccess.isBlackListed()
    			|| selectedAccess.isConnected()) {
    		// Connection is not possible
    		return false;
    	}

    	// Open networks get a generated configuration
    	if (selectedAccess.getSecurity() == 0) {
    		// Security 0 gets a config from generateOpenNetworkConfig before the key check below.
    		selectedAccess.generateOpenNetworkConfig();
		}
    	// An auth error, no config, WEP without keys, or PSK with an empty key sends this
    	// network's details to the host for a new fragment and returns false. For example, a
    	// whitelisted PSK network with a stored router password got preSharedKey from
    	// setAutoConnectionConfig, so it goes on to connect.
    	if (selectedAccess.isSummaryAuthError() || 
    			selectedAccess.getConfig() == null || 
    			(selectedAccess.getSecurity() == 1 && selectedAccess.getConfig().wepKeys == null) || 
    			(selectedAccess.getSecurity() == 2 && TextUtils.isEmpty(selectedAccess.getConfig().preSharedKey))) {
    		replaceFragment(getBundleForSetupFragment(selectedAccess));
    		return false;
    	}

		log_d(TAG, "connectToAccessPoint(%s)", selectedAccess.getSSID());
		// Drops the current association before joining the new network.
		mWifiManager.disconnect();

		boolean status = true;
		// Looks up WifiManager.connect(WifiConfiguration, ActionListener) by reflection, because
		// it is not in the public SDK; any exception from the lookup or the call falls back to the
		// add, enable and reconnect path below.
		try {
			Method connectMethod = WifiManager.class.getDeclaredMethod(
					"connect",
					new Class[] { WifiConfiguration.class,
							Class.forName("android.net.wifi.WifiManager$ActionListener") });
			connectMethod.setAccessible(true);

			// Only whitelisted networks may turn mobile data off, and only when the auto-manage
			// argument is set.
			if (selectedAccess.isWhiteListed()) {
				AutoConnectionHandler autoConnectionHandler = getAutoConnectionHandler();
				// Mobile data is managed only when mAutoManageData is set;
				// if it has been disabled then the user is notified
				if (autoConnectionHandler != null && mAutoManageData && autoConnectionHandler.setMobileData(false)) {
					FragmentActivity activity = getActivity();
					if (activity instanceof SelectWiFiNetworkFragmentInterface) {
						((SelectWiFiNetworkFragmentInterface) activity).showMctDisableRadioNetworkDialog();
					}
				}
			}

			// The null listener means the outcome isn't reported, so status stays true whenever
			// invoke returns without throwing.
			connectMethod.invoke(mWifiManager, selectedAccess.getConfig(), null);
		}
		catch (Exception ex) {
			log_d(TAG, "Can't find connect() method fall back to normal flow");
			// A networkId of -1 means there is no saved entry yet, so the network is added and the
			// id from addNetwork is stored before enabling.
			if (selectedAccess.getNetworkId() == -1) {
				selectedAccess.setNetworkId(mWifiManager.addNetwork(selectedAccess.getConfig()));
				mWifiManager.saveConfiguration();
			}
			// enableNetwork with true disables the other saved networks so this one is chosen; the
			// result of reconnect() becomes the return value.
			mWifiManager.enableNetwork(selectedAccess.getNetworkId(), true);
			status = mWifiManager.reconnect();
		}

		return status;
    }

	/**
	 * Returns a newly created bundle for setup fragment with parameters for SSID, security string and encryption integer
	 * @see {@link com.minonia.mct.sdk.net.wifi.AccessPoint}
	 * @see {@link AccessPoint#getSecurityString()}
	 * @see {@link AccessPoint#getSecurityInt()}
	 * @return Bundle with passed parameters, related to an AccessPoint entity
	 * */
	protected Bundle getBundleForSetupFragment(AccessPoint selectedAccess) {
		// Every value is read from the AccessPoint at call time, and the WifiConfiguration itself
		// is not included.
		Bundle b = new Bundle();

		b.putString(ACCESS_POINT_SSID, selectedAccess.getSSID());
		b.putString(ACCESS_POINT_SECURITY, selectedAccess.getSecurityString());
		b.putInt(ACCESS_POINT_SECURITY_INT, selectedAccess.getSecurityInt());
		b.putInt(ACCESS_POINT_NETWORK_ID, selectedAccess.getNetworkId());
		b.putInt(ACCESS_POINT_SIGNAL, selectedAccess.getLevel());
		b.putBoolean(ACCESS_POINT_IS_AUTH_ERROR, selectedAccess.isSummaryAuthError());

		return b;
	}

    /**
     * Pick a title for the current list
     *
     * @param numberOfValues the number of values in the list
     */
    protected void changeTitleForList(int numberOfValues) {
        // Zero entries get the no-networks title; any positive count gets the selection prompt.
        if (numberOfValues > 0) {
            mWifiListTitle.setText(R.string.mct_select_wifi_network);
        } else {
            mWifiListTitle.setText(R.string.mct_no_wifi_networks_found);
        }
    }

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Click and broadcast handlers dereference mWifiManager, so they rely on this running
		// first; onResume, which registers the receiver, comes later in the lifecycle.
		mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public void onDestroy() {
		// Removes a pending auto-connect so it can't run after the fragment is destroyed.
		autoConnectHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}


	/**
	 * {@inheritDoc}
	 * */
	@Override
    public void onResume() {
        super.onResume();

        // Registers through MCTBroadcastManager; updateAccessPoints fills the list at once instead
        // of waiting for the next broadcast.
        MCTBroadcastManager.getInstance(getActivity()).registerReceiverGlobal(mReceiver, mFilter);
        updateAccessPoints();
    }

	/**
	 * {@inheritDoc}
	 * */
    @Override
    public void onPause() {
        super.onPause();
        MCTBroadcastManager.getInstance(getActivity()).unregisterReceiverGlobal(mReceiver);
        // Stops the scan loop while paused; a pending auto-connect post is left queued, and only
        // onDestroy removes it.
        mScanner.cancelScan();
    }

	/**
	 * Groups access points by SSID, so every entry sharing one SSID can be offered the same scan
	 * result.
	 */
	protected class Multimap<K, V> {
		private final HashMap<K, List<V>> store = new HashMap<K, List<V>>();

		List<V> getAll(K key) {
			List<V> list = store.get(key);
			// An unknown key yields the immutable empty list, so callers can loop without a null
			// check.
			return list != null ? list : Collections.<V>emptyList();
		}

		void put(K key, V val) {
			List<V> curVals = store.get(key);
			List<V> vals = null;
			if (curVals == null) {
				// The first value for a key creates its list; later values append in insertion
				// order.
				vals = new ArrayList<V>(3);
				store.put(key, vals);
			} else {
				vals = curVals;
			}
			vals.add(val);
		}
	}

	/**
	 * Constructs the access points from the configured networks and the scan results
	 * @see {@link android.net.wifi.WifiConfiguration}
	 * */
	protected List<AccessPoint> constructAccessPoints(Context context) {
		ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
		Multimap<String, AccessPoint> apMap = new Multimap<String, AccessPoint>();

		// Saved networks come first: each becomes an AccessPoint updated with the last connection
		// info and state, is marked against the routers list, and is indexed by SSID.
		final List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				AccessPoint accessPoint = new AccessPoint(context, getLog(), getSharedPreferences(), mEnableWiFiConnErrorText, config);
				accessPoint.update(mLastInfo, mLastState, mAccessPointsAdapter);
				accessPoints.add(accessPoint);
				setSSDBlackWhiteListed(accessPoint);
				apMap.put(accessPoint.getSSID(), accessPoint);
			}
		}

		final List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// Skips scan results with a null or empty SSID, and ad-hoc networks whose
				// capabilities contain [IBSS].
				if (result.SSID == null || result.SSID.length() == 0 || result.capabilities.contains("[IBSS]")) {
					continue;
				}

				// A scan result is offered to every entry with the same SSID, and only when no
				// update() accepts it is a new scan-only entry added and indexed. For example,
				// with two results for one unsaved SSID, the first creates an entry and the second
				// is offered to that entry.
				boolean found = false;
				for (AccessPoint accessPoint : apMap.getAll(result.SSID)) {
					if (accessPoint.update(result, mAccessPointsAdapter)) {
						found = true;
					}
				}
				if (!found) {
					AccessPoint accessPoint = new AccessPoint(context, getLog(), getSharedPreferences(), mEnableWiFiConnErrorText, result);
					accessPoints.add(accessPoint);
					setSSDBlackWhiteListed(accessPoint);
					apMap.put(accessPoint.getSSID(), accessPoint);
				}
			}
		}

		// Uses AccessPoint's natural ordering.
		Collections.sort(accessPoints);
		return accessPoints;
	}

	/**
	 * Applies  a handler to post a runnable if there is a whitelisted AP and the user has not made any action
	 * @param accessPoints the list of Wi-Fi networks
	 * @see {@link #getReachableWhiteListedNetwork}
	 */
	protected void connectToWhiteListedAccessPoint(List<AccessPoint> accessPoints) {
        AccessPoint whiteListAccessPoint = null;

		// Disable a blacklisted network if it's connected
		if (mConnected.get()) {
			for (AccessPoint accessPoint : accessPoints) {
				if (accessPoint.isConnected() && accessPoint.isBlackListed()) {
					mWifiManager.disconnect();
					mWifiManager.disableNetwork(accessPoint.getNetworkId());
					log_d(TAG, "connectToWhiteListedAccessPoint(), disable connected blacklisted network");
					break;
				}
			}
		}

		// Auto-connect only while the user has not picked a network
		if (!mUserInteraction.get()) {
            // Picks a network automatically only while the user hasn't tapped a row.
            whiteListAccessPoint = getReachableWhiteListedNetwork(accessPoints);

			// Schedules only when the chosen network isn't connected and differs from the
			// runnable's current target, so repeated broadcasts for the same SSID don't push its
			// ten-second wait back.
			if (whiteListAccessPoint != null
					&& !whiteListAccessPoint.isConnected()
                    && !mAutoConnectionRunnable.getCurrentSSID().equals(whiteListAccessPoint.getSSID())) {

				// If there are any handlers in the queue, then remove it
				autoConnectHandler.removeCallbacksAndMessages(null);
				// Cancels before posting, so at most one auto-connect is ever pending.
				mAutoConnectionRunnable.setAccessPoint(whiteListAccessPoint);
				autoConnectHandler.postDelayed(mAutoConnectionRunnable, WIFI_RESCAN_INTERVAL_MS);
			}
		}
	}

	/**
	 * Returns the first reachable whitelisted network
	 *
	 * @param accessPoints the list of the Access Points
     * @return the first reachable whitelisted network
     */
	protected AccessPoint getReachableWhiteListedNetwork(List<AccessPoint> accessPoints) {
		// Returns the first whitelisted entry in sort order that is either connected, or reachable
		// with a disable-reason summary other than 3; a connected one is also returned, and the
		// caller then skips it. Returns null when no entry qualifies.
		AccessPoint whiteListedNetwork = null;

		for (AccessPoint accessPoint : accessPoints) {
			if (accessPoint.isConnected() && accessPoint.isWhiteListed()) {
				log_d(TAG, "connectToWhiteListedIfNotConnected(), ignore already connected");
				whiteListedNetwork = accessPoint;
				break;
			} else if (accessPoint.isWhiteListed()
					&& accessPoint.isReachable()
					&& accessPoint.getSummaryByDisableReason() != 3) {
				whiteListedNetwork = accessPoint;
				break;
			}
		}

		return whiteListedNetwork;
	}

	/**
	 * Generates a configuration based on the access point's security
	 *
	 * @param accessPoint {@link AccessPoint}
     * @return the automatic connection configuration {@link WifiConfiguration}
     */
	protected WifiConfiguration setAutoConnectionConfig(AccessPoint accessPoint) {
		// Reuses the access point's config, or creates one and attaches it, so the changes below
		// land on the AccessPoint's config either way.
		WifiConfiguration config = null;

		if (accessPoint.getConfig() != null) {
			config = accessPoint.getConfig();
		} else {
			config = new WifiConfiguration();
			accessPoint.setConfig(config);
		}

		int security = accessPoint.getSecurity();
		// SSID and networkId are copied only for a non-empty SSID.
		if (!TextUtils.isEmpty(accessPoint.getSSID())) {
			config.SSID = AccessPoint.convertToQuotedString(accessPoint.getSSID());
			config.networkId = accessPoint.getNetworkId();
		}

		RoutersList routersList = getRoutersList();
		// Without a routers list the password is empty, so no key is written below.
		final String password = (routersList != null) ? routersList.getPassword(accessPoint.getSSID()) : "";

		switch (security) {
		case 1: // WEP

			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			if (!TextUtils.isEmpty(password)) {
				// Hex keys of 10, 26 or 58 digits are stored raw; anything else, such as the
				// five-character "abcde", is wrapped in double quotes and read as an ASCII key.
				int length = password.length();
				// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
				if ((length == 10 || length == 26 || length == 58) &&
						password.matches("[0-9A-Fa-f]*")) {
					config.wepKeys[0] = password;
				} else {
					config.wepKeys[0] = '"' + password + '"';
				}
			}
			break;
		case 2: // PSK
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (!TextUtils.isEmpty(password)) {
				// Exactly 64 hex digits is a raw PSK and is stored as is; any other password, such
				// as an 8-to-63-character passphrase, is quoted.
				if (password.matches("[0-9A-Fa-f]{64}")) {
					config.preSharedKey = password;
				} else {
					config.preSharedKey = '"' + password + '"';
				}
			}
			break;
		case 0: // open network
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
        // Security 3 gets only the SSID and id, with no key management set.
        case 3:
			break;
		default:
			// Any other security value returns null, although the SSID and id were already written
			// and a new config is already attached to the access point.
			return null;
		}

		return config;
	}

	/**
	 * Handles changes in WiFi's state and network state. Determines must the WiFi list be applied at the moment or not
	 * Connects to the saved network if exists.
	 * @see {@link #connectToSavedAccessPoint()}
	 * */
	protected void handleEvent(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			// WIFI_STATE_UNKNOWN is used when the state extra is missing.
			updateWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			// Scan results and configuration changes each rebuild the whole list.
			updateAccessPoints();
		} else if ("android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(action)) {
			updateAccessPoints();
		} else if ("android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(action)) {
			updateAccessPoints();
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// The supplicant state supplies detail only while not connected; once connected, rows
			// are refreshed with the state already stored.
			SupplicantState state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			if (!mConnected.get()) {
				updateConnectionState(WifiInfo.getDetailedStateOf(state));
			} else {
				updateConnectionState(null);
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Records connectivity before updateAccessPoints, so the blacklist check there sees
			// the new value.
			mConnected.set(networkInfo.isConnected());
			updateAccessPoints();
			updateConnectionState(networkInfo.getDetailedState());
		} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			updateConnectionState(null);
		}

		// Runs after every broadcast that arrives, whichever action it carries; it does nothing
		// unless a configuration sits in the arguments.
		connectToSavedAccessPoint();
	}

	protected void updateWifiState(int state) {
        switch (state) {
		// Enabled starts scanning and returns. Every other state falls through, clearing the
		// stored connection info and stopping scans, and disabled also shows the Wi-Fi-off
		// message.
		case WifiManager.WIFI_STATE_ENABLING:
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			mScanner.scheduleScan();
			return;
		case WifiManager.WIFI_STATE_DISABLING:
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			setOffMessage();
		}

		mLastInfo = null;
		mLastState = null;
		mScanner.cancelScan();
	}
	/**
	 * The last connection info and detailed state, applied to each AccessPoint built or refreshed.
	 */
	private WifiInfo mLastInfo;
	private NetworkInfo.DetailedState mLastState;

	/**
	 * Updates the connection state
	 * @see {@link android.net.wifi.WifiInfo}
	 * */
	protected void updateConnectionState(NetworkInfo.DetailedState state) {
		// With Wi-Fi off, scanning stops and rows are left untouched.
		if (!mWifiManager.isWifiEnabled()) {
			mScanner.cancelScan();
			return;
		}

		// Scanning pauses while an IP address is being obtained, and resumes for any other state,
		// including null.
		if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			mScanner.cancelScan();
		} else {
			mScanner.scheduleScan();
		}

		mLastInfo = mWifiManager.getConnectionInfo();

		// A null state keeps the previous one, so RSSI and supplicant events refresh rows without
		// changing it.
		if (state != null) {
			mLastState = state;
		}

        if (mAccessPointsAdapter != null) {
            boolean connectionExists = false;
            boolean isConnected = false;
            int count = mAccessPointsAdapter.getCount();

            // Every row is refreshed, and Next is enabled only when some row reports connected and
            // mConnected is also true.
            for (int i = count - 1; i >= 0; --i) {
                AccessPoint preference = (AccessPoint) mAccessPointsAdapter.getItem(i);
                if (preference != null) {
                    preference.update(mLastInfo, mLastState, mAccessPointsAdapter);
                    if (preference.isConnected()) {
                        connectionExists = true;
                    }
                }
            }
            isConnected = connectionExists && mConnected.get();
            changeNextButtonEnableStatus(isConnected);
        }
	}

	protected void updateAccessPoints() {
		FragmentActivity activity = getActivity();
		// Does nothing while detached from an activity.
		if (activity == null) {
			return;
		}

		int wifiState = mWifiManager.getWifiState();

		switch (wifiState) {
		// With Wi-Fi on, the list is rebuilt, swapped into the adapter and redrawn, then used to
		// decide on an automatic connection.
		case WifiManager.WIFI_STATE_ENABLED:
			if (mEmptyView != null) {
				mEmptyView.setText(R.string.mct_no_wifi_networks_found_text);
			}

			if (mAccessPointsAdapter != null) {
				final List<AccessPoint> accessPoints = constructAccessPoints(getActivity()
						.getBaseContext());
				changeTitleForList(accessPoints.size());
				mAccessPointsAdapter.update(accessPoints);
				mAccessPointsAdapter.notifyDataSetChanged();
				connectToWhiteListedAccessPoint(accessPoints);
			} else {
				changeTitleForList(0);
			}
			break;

		case WifiManager.WIFI_STATE_ENABLING:
			// While Wi-Fi is enabling, the list is cleared but the empty-view text is left as it
			// was.
			if (mAccessPointsAdapter != null) {
				mAccessPointsAdapter.removeAll();
				mAccessPointsAdapter.notifyDataSetChanged();
			}
			break;

		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_DISABLED:
			setOffMessage();
			break;
		}
	}

	/**
	 * Empties the list, shows the Wi-Fi-off text and disables Next.
	 */
	protected void setOffMessage() {
		if (mAccessPointsAdapter != null) {
			mAccessPointsAdapter.removeAll();
			mAccessPointsAdapter.notifyDataSetChanged();
		}

		if (mEmptyView != null) {
			mEmptyView.setText(R.string.mct_wifi_empty_list_wifi_off);
		}

		changeNextButtonEnableStatus(false);
	}

	/**
	 * Triggers a connection to the access point via {@link #connectToAccessPoint}
	 * @see {@link android.net.wifi.WifiManager}, {@link android.net.wifi.WifiConfiguration}
	 * */
	protected final class AutoConnectionRunnable implements Runnable {
		/**
		 * Read and written only under the runnable's own lock, in all three methods.
		 */
		AccessPoint mAccessPoint;

		protected void setAccessPoint(AccessPoint accessPoint) {
			synchronized (AutoConnectionRunnable.this) {
				mAccessPoint = accessPoint;
			}
		}

		/**
		 * Returns an empty string instead of null, so callers can call equals on the result.
		 */
		public String getCurrentSSID() {
			synchronized (AutoConnectionRunnable.this) {
				String ssid = (mAccessPoint != null) ? mAccessPoint.getSSID() : null;
				return ssid != null ? ssid : "";
			}
		}

		@Override
		public void run() {
			synchronized (AutoConnectionRunnable.this) {
                if (mAccessPoint != null) {
                    log_d(TAG, "autoConnectHandler.run(%s)", mAccessPoint.getSSID());
                    // Checked again at run time, because the entry's state may have changed during
                    // the ten-second wait.
                    if (!mAccessPoint.isConnected() &&
                            mAccessPoint.isWhiteListed() &&
                            mAccessPoint.isReachable()) {

						// Writes the stored router password into the config before deciding.
						setAutoConnectionConfig(mAccessPoint);

						// Skips WEP without wepKeys, PSK with an empty preSharedKey, and any other
						// non-open security such as 3, so no setup screen opens without the user;
						// open networks always go on.
						if (mAccessPoint.getSecurity() != 0
								&& (mAccessPoint.getSecurity() != 1 || mAccessPoint
										.getConfig().wepKeys == null)
								&& (mAccessPoint.getSecurity() != 2 || TextUtils
										.isEmpty(mAccessPoint.getConfig().preSharedKey))) {
							log_d(TAG, "autoConnectHandler.run(%s) skip connectToAccessPoint()",
									mAccessPoint.getSSID());
							return;
						}

						log_d(TAG, "autoConnectHandler.run(%s) connectToAccessPoint()",
								mAccessPoint.getSSID());
						connectToAccessPoint(mAccessPoint);
					} else {
						log_d(TAG,
								"autoConnectHandler.run(%s), fail! isConnected: %b, isWhiteListed: %b, isReachable: %b",
								mAccessPoint.getSSID(), mAccessPoint.isConnected(),
								mAccessPoint.isWhiteListed(), mAccessPoint.isReachable());
					}
				}
			}
		}
	}

	/**
	 * This class determines how to display the Wi-Fi list
	 * @see {@link com.minonia.mct.sdk.net.wifi.AccessPoint}
	 * @see {@link com.minonia.mct.ui.adapters.helpers.ViewHolder}
	 * */
	public class AccessPointsAdapter extends BaseAdapter {

		/**
		 * update replaces every row at once.
		 */
		protected Vector<AccessPoint> mItems = new Vector<AccessPoint>();
		protected Context mContext;
		protected LayoutInflater mInflater;

		public AccessPointsAdapter(Context context, LayoutInflater inflater) {
			super();
			mContext = context;
			mInflater = inflater;
		}

		public void update(List<AccessPoint> accessPoints) {
			removeAll();
			mItems.addAll(accessPoints);
		}

		public void removeAll() {
			mItems.clear();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * {@inheritDoc}
		 * */
		@Override
		public Object getItem(int position) {
			// A position past the end gives null, and getView then returns the row unfilled.
			if (position < getCount()) {
				return mItems.get(position);
			}
			return null;
		}

		/**
		 * {@inheritDoc} In this implementation {@link ViewHolder} is used
		 * */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A recycled row without a tag is inflated anew.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mct_wifi_row, null);

				holder.setIcon((ImageView) convertView.findViewById(R.id.signal));
				holder.setItemBackground(convertView.findViewById(R.id.main_layout));
				holder.setTitle((TextView) convertView.findViewById(R.id.row_title));
				holder.setDescription((TextView) convertView.findViewById(R.id.row_description));
				holder.setAdditional(((TextView) convertView.findViewById(R.id.row_error)));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AccessPoint accessPoint = (AccessPoint) getItem(position);
			if (accessPoint != null) {
				// Blacklisted rows are drawn at alpha 100 of 255 with no selector background;
				// others are drawn fully opaque.
				int alpha = 0xFF;

				if (!accessPoint.isBlackListed()) {
					if (holder.getItemBackground() != null) {
						holder.getItemBackground().setBackgroundResource(R.drawable.mct_list_selector_background);
					}
				} else {
					alpha = 100;
					if (holder.getItemBackground() != null) {
						holder.getItemBackground().setBackgroundDrawable(null);
					}
				}

				if (holder.getTitle() != null) {
					holder.getTitle().setTextColor(holder.getTitle().getTextColors().withAlpha(alpha));
					holder.getTitle().setText(accessPoint.getSSID());
				}

				if (holder.getDescription() != null) {
					holder.getDescription().setTextColor(holder.getDescription().getTextColors().withAlpha(alpha));
					holder.getDescription().setText(accessPoint.getSummary());
				}

				if (holder.getIcon() != null) {
					accessPoint.updateLevelIcon(holder.getIcon());
					holder.getIcon().setAlpha(alpha);
				}

				TextView view = holder.getAdditional();
				if (view != null) {
					String errorText = accessPoint.getErrorText();
					// The error line shows only for a non-empty error text; otherwise it is
					// removed from the layout with GONE.
					if (!TextUtils.isEmpty(errorText)) {
						view.setVisibility(View.VISIBLE);
						view.setText(errorText);
					} else {
						view.setVisibility(View.GONE);
					}
				}

			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}
	}

	protected void replaceFragment(Bundle bundle) {
		FragmentActivity activity = getActivity();
		// The request is dropped when the host doesn't implement FragmentsReplaceableInterface.
		if (activity instanceof FragmentsReplaceableInterface)
			((FragmentsReplaceableInterface) activity).replaceFragment(bundle);
	}

	/**
	 * Marks the access point as black listed or white listed according to the routers list
	 * @see {@link com.minonia.mct.sdk.net.wifi.RoutersList#isInBlackList}
 	 * @see {@link com.minonia.mct.sdk.net.wifi.RoutersList#isInWhiteList}
 	 * */
	protected void setSSDBlackWhiteListed(AccessPoint ap) {
		// Membership is looked up by SSID; without a routers list the AccessPoint's flags are left
		// as they were.
		RoutersList routersList = getRoutersList();
		if (ap != null && routersList != null) {
			ap.setBlackListed(routersList.isInBlackList(ap.getSSID()));
			ap.setWhiteListed(routersList.isInWhiteList(ap.getSSID()));
		}
	}

	private Log getLog() {
		FragmentActivity activity = getActivity();
		// Returns null when the host lacks the interface or the fragment is detached, and log_d
		// then skips logging.
		if (activity instanceof FragmentsReplaceableInterface) {
			return ((FragmentsReplaceableInterface) activity).getLog();
		}
		return null;
	}

	private void log_d(String tag, String msg, Object... args) {
		Log log = getLog();
		if (log != null) {
			log.d(tag, msg, args);
		}
	}

	/**
	 * Same host lookup as the two below: null when the activity is missing or doesn't implement
	 * SelectWiFiNetworkFragmentInterface.
	 */
	private AutoConnectionHandler getAutoConnectionHandler() {
		FragmentActivity activity = getActivity();
		if (activity instanceof SelectWiFiNetworkFragmentInterface) {
			return ((SelectWiFiNetworkFragmentInterface) activity).getAutoConnectionHandler();
		}
		return null;
	}

	private SharedPreferences getSharedPreferences() {
		FragmentActivity activity = getActivity();
		if (activity instanceof SelectWiFiNetworkFragmentInterface) {
			return ((SelectWiFiNetworkFragmentInterface) activity).getSharedPreferences();
		}
		return null;
	}

    private RoutersList getRoutersList() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SelectWiFiNetworkFragmentInterface) {
            return ((SelectWiFiNetworkFragmentInterface) activity).getRoutersList();
        }
        return null;

    }

    /**
     * Attempts to call the SDK hidden method save()
     * Connects to the access point, which is specified in {@link #ACCESS_POINT_WIFI_CONFIGURATION} and
     * {@link #connectToAccessPoint}
     */
    protected void connectToSavedAccessPoint() {
        if (getArguments() != null) {
            WifiConfiguration config = getArguments().getParcelable(ACCESS_POINT_WIFI_CONFIGURATION);
            if (config != null) {
                // Calls WifiManager's save(WifiConfiguration, ActionListener) by reflection. On
                // any exception the config is added only when the arguments flag an auth error or
                // it has no network id, and the id from addNetwork is written back into it.
                try {
                    Method connectMethod =
                            WifiManager.class.getDeclaredMethod(
                                    "save",
                                    new Class[] {
                                            WifiConfiguration.class,
                                            Class.forName("android.net.wifi.WifiManager$ActionListener")
                                    });
                    connectMethod.setAccessible(true);
                    connectMethod.invoke(mWifiManager, config, null);
                } catch (Exception ex) {
                    log_d(TAG, "Can't find save() method");
                    if (getArguments().getBoolean(ACCESS_POINT_IS_AUTH_ERROR) || config.networkId == -1) {
                        config.networkId = mWifiManager.addNetwork(config);
                        mWifiManager.saveConfiguration();
                    }
                }

                // Removed after the first pass, so later broadcasts don't force addNetwork again
                // through this flag.
                getArguments().remove(ACCESS_POINT_IS_AUTH_ERROR);

                Activity activity = getActivity();
                if (activity != null) {
                    AccessPoint accessPoint = new AccessPoint(activity.getApplicationContext(), getLog(),
                            getSharedPreferences(), mEnableWiFiConnErrorText, config);
                    setSSDBlackWhiteListed(accessPoint);
                    // Counts as user interaction, which blocks automatic whitelist connections.
                    mUserInteraction.set(true);

					// The config stays in the arguments until a connect attempt returns true, so
					// each later broadcast saves and retries it.
					if (connectToAccessPoint(accessPoint)) {
						getArguments().remove(ACCESS_POINT_WIFI_CONFIGURATION);
					}
				}
			}
		}
	}
}
