package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.ui.fragments.SelectWiFiNetworkFragment;
import com.minonia.mct.ui.fragments.SetupWiFiNetworkFragment;
import com.minonia.util.Log;

/**
 * Wi-Fi options: the list of networks to pick the one both phones share, and the form for a
 * network's password or for adding one by hand. Started with "FRAGMENT_ID" = "mct_wifi_setup" and
 * the AP_* extras it opens straight on the form for that access point.
 */
public class MctWiFiOptionsActivity extends ContentTransferBaseActivity implements FragmentsReplaceableInterface,
        SelectWiFiNetworkFragment.SelectWiFiNetworkFragmentInterface {

    public static final String FRAGMENT_ID = "FRAGMENT_ID";
    public static final String FRAGMENT_WIFI_SETUP = "mct_wifi_setup";
    private static final String TAG_SELECT = "mct_wifi_select";
    private static final String STATE_CURRENT_TAG = "mct_wifi_current_tag";
    private static final String STATE_STARTED_ON_SETUP = "mct_wifi_started_on_setup";

    private FrameLayout mContainer;
    private String mCurrentTag;
    private boolean mStartedOnSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new FrameLayout(this);
        mContainer.setId(View.generateViewId());
        setContentView(mContainer);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            mStartedOnSetup = extras != null && FRAGMENT_WIFI_SETUP.equals(extras.getString(FRAGMENT_ID));
            if (mStartedOnSetup) {
                showFragment(FRAGMENT_WIFI_SETUP, new Bundle(extras));
            } else {
                Bundle args = new Bundle();
                args.putBoolean(SelectWiFiNetworkFragment.MCT_AUTO_MANAGE_DATA, true);
                args.putBoolean(SelectWiFiNetworkFragment.MCT_ENABLE_WIFI_CONN_ERROR_TEXT, true);
                showFragment(TAG_SELECT, args);
            }
        } else {
            mCurrentTag = savedInstanceState.getString(STATE_CURRENT_TAG);
            mStartedOnSetup = savedInstanceState.getBoolean(STATE_STARTED_ON_SETUP);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAG, mCurrentTag);
        outState.putBoolean(STATE_STARTED_ON_SETUP, mStartedOnSetup);
    }

    private void showFragment(String tag, Bundle args) {
        Fragment fragment = FRAGMENT_WIFI_SETUP.equals(tag) ? new SetupWiFiNetworkFragment()
                : new SelectWiFiNetworkFragment();
        fragment.setArguments(args);
        mCurrentTag = tag;
        getSupportFragmentManager().beginTransaction().replace(mContainer.getId(), fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * The list hands over an access point (or an empty bundle to add one) and the form opens; the
     * form hands back a configuration to join, or null when cancelled.
     */
    @Override
    public void replaceFragment(Bundle args) {
        if (!FRAGMENT_WIFI_SETUP.equals(mCurrentTag)) {
            showFragment(FRAGMENT_WIFI_SETUP, args != null ? args : new Bundle());
            return;
        }
        WifiConfiguration config = args == null ? null
                : (WifiConfiguration) args.getParcelable(SetupWiFiNetworkFragment.ACCESS_POINT_WIFI_CONFIGURATION);
        if (config != null) {
            connect(config);
            finish();
        } else if (mStartedOnSetup) {
            finish();
        } else {
            showFragment(TAG_SELECT, new Bundle());
        }
    }

    private void connect(WifiConfiguration config) {
        mLog.d(TAG, "connect to %s", config.SSID);
        int networkId = config.networkId;
        if (networkId == -1) {
            networkId = mWifiManager.addNetwork(config);
        } else {
            mWifiManager.updateNetwork(config);
        }
        mWifiManager.enableNetwork(networkId, true);
        mWifiManager.reconnect();
    }

    @Override
    public Log getLog() {
        return mLog;
    }

    @Override
    public AutoConnectionHandler getAutoConnectionHandler() {
        return mAutoConnectionHandler;
    }

    @Override
    public void onNextButtonClick() {
        finish();
    }

    @Override
    public RoutersList getRoutersList() {
        return mRoutersList;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mPreferencesEndPoint.getSharedPreferences();
    }

    @Override
    protected Object getTag() {
        return "MCT_WiFiOptions";
    }
}
