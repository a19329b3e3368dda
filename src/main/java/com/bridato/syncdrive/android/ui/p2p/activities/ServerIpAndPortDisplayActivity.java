/*
 * Screen that shows the connection details a peer needs to join a transfer by hand. onCreate sets
 * the layout and then takes one of two paths. With a wifi-direct SSID and passphrase in the
 * launching intent, it shows those. Otherwise, through onServiceConnected, it shows this device's
 * IP address, server port and network name. Both paths write into the same three text views, so
 * the wifi-direct path relabels them and the IP path returns early when those extras are present.
 * A pin receiver listens only while the activity is resumed.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import javax.inject.Inject;

/**
 * This ServerIpAndPortDisplayActivity class is used to show Ip and port to the users
 * so they can enter those details manually on the other side.
 */
public class ServerIpAndPortDisplayActivity extends ContentTransferBaseActivity {

    private static final String TAG = "MCT_ManualEntrySource";

    @Inject
    protected WifiHotSpotManager mHotSpotManager;

    /**
     * Created with the activity, registered in onResume and unregistered in onPause, so it
     * receives only while the screen is in the foreground.
     */
    private final ServerPinReceiver mPinReceiver = new ServerPinReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Invariably set the title string
        setActionBarTitle(R.string.content_transfer_moreoptions_screen_title);
      
        // The layout must be set before showWifiDirectDetails and setupIpPort, which look up its
        // text views by id.
        setContentView(R.layout.content_transfer_server_ip_port);

        showWifiDirectDetails();
        // The launcher has bound the service before this screen opens.
        onServiceConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPairingType("manual");
        mPinReceiver.register(this);
    }

    @Override
    protected void onPause() {
        mPinReceiver.unregister(this);
        super.onPause();
    }

    private void setupIpPort() {
        // Extras containing ssid and passphrase signal wifi-direct mode,
        // whose details are shown by showWifiDirectDetails instead.
        Intent intent = getIntent();
        if(intent.hasExtra("ssid") && intent.hasExtra("passphrase")) {
            return;
        }

        TextView ipTextView = (TextView) findViewById(R.id.ip_address);
        TextView portTextView = (TextView) findViewById(R.id.port_value);
        TextView ssidTextView = (TextView) findViewById(R.id.wifi_network);

        String ssid = mMobileContentTransferUtils.getWifiShortName(this);
        String ip = mMobileContentTransferUtils.getIPAddress();

        // in case of wifiap mode, get ssid differently
        if (mHotSpotManager.isWifiApEnabled() &&
                mHotSpotManager.getWifiApConfiguration() != null) {
            // When this device runs an enabled access point with a readable configuration, that
            // configuration's SSID replaces the connected-network name.
            ssid = mHotSpotManager.getWifiApConfiguration().SSID;}

        // The default port is shown when the service interface is unset or the remote call throws;
        // for example, a RemoteException is logged and the default is still displayed.
        int port = Constants.DEFAULT_PORT;
        if (mServiceInterface != null) {
            try {
                port = mServiceInterface.getServerPort();
            } catch (RemoteException e) {
                mLog.e(TAG, "ERROR getServerPort()", e);
            }
        }

        ipTextView.setText(ip);
        portTextView.setText(String.valueOf(port));
        ssidTextView.setText(ssid);
    }
    
    @Override
    protected void onServiceConnected() {
        setupIpPort();
    }

    public void showWifiDirectDetails() {
        Intent intent = getIntent();
        if (intent.hasExtra("ssid")
                && intent.hasExtra("passphrase")) {
            String ssid = intent.getStringExtra("ssid");
            String passphrase = intent.getStringExtra("passphrase");
            setupSsidPassphrase(ssid, passphrase);
        }
    }

    private void setupSsidPassphrase(String ssid, String passphrase) {
        TextView title = (TextView) findViewById(R.id.textView);
        TextView ssidLabel = (TextView) findViewById(R.id.ip_label);
        TextView passphraseLabel = (TextView) findViewById(R.id.port_label);

        TextView ipTextView = (TextView) findViewById(R.id.ip_address);
        TextView portTextView = (TextView) findViewById(R.id.port_value);
        TextView ssidTextView = (TextView) findViewById(R.id.wifi_network);

        title.setText(getString(R.string.wifi_direct_more_options_title));

        ssidLabel.setText(getString(R.string.wifi_direct_ssid_label));
        passphraseLabel.setText(getString(R.string.wifi_direct_password_label));

        // The IP field and the network field both receive the SSID and the port field receives the
        // passphrase, matching the relabelled captions set above.
        ipTextView.setText(ssid);
        ssidTextView.setText(ssid);
        portTextView.setText(passphrase);
    }

    @Override
    protected Object getTag() {
        return TAG;
    }

}
