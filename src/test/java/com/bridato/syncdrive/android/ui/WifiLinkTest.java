package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.EditText;

import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.util.LogImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Wi-Fi link that pairing uses: joining the old phone's network from the Wi-Fi options, and
 * the Wi-Fi Direct name of the old phone that its QR screen hands to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

    private Application app;

    @Before
    public void setUp() {
        app = TransferScreensSupport.startTransferService();
    }

    @Test
    public void wifiOptionsJoinTheNetworkWithAPasswordLongEnough() {
        Intent intent = new Intent(app, MctWiFiOptionsActivity.class);
        intent.putExtra("FRAGMENT_ID", "mct_wifi_setup");
        intent.putExtra("AP_SSID", "OldPhoneNet");
        intent.putExtra("AP_SECURITY", "WPA2");
        intent.putExtra("AP_SECURITY_INT", 2);
        intent.putExtra("AP_NETWORK_ID", -1);
        intent.putExtra("AP_SIGNAL", 2);
        MctWiFiOptionsActivity options = TransferScreensSupport.open(MctWiFiOptionsActivity.class, intent);

        EditText password = options.findViewById(R.id.mct_wifi_password);
        password.setText("seven77");
        assertFalse("WPA needs 8 characters", options.findViewById(R.id.save).isEnabled());
        password.setText("eight888");
        assertTrue(options.findViewById(R.id.save).isEnabled());
        options.findViewById(R.id.save).performClick();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration joined = null;
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if ("\"OldPhoneNet\"".equals(config.SSID)) {
                joined = config;
            }
        }
        assertEquals("\"eight888\"", joined.preSharedKey);
        assertTrue(options.isFinishing());
    }

    @Test
    public void wifiDirectQrScreenTakesThisPhonesP2pName() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        QRCodeGeneratorWifiDirect screen = TransferScreensSupport.open(QRCodeGeneratorWifiDirect.class);
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "OldPhone-P2P";
        Intent changed = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        changed.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device);
        app.sendBroadcast(changed);
        TransferScreensSupport.waitFor(2000, () -> "OldPhone-P2P".equals(screen.getP2PId()));
        assertEquals("OldPhone-P2P", screen.getP2PId());
    }

    @Test
    public void storedRouterPasswordGoesOnlyToTheListedNetwork() {
        RoutersList routers = new RoutersList(null, new CharSequence[]{"HomeNet"}, new CharSequence[]{"secret99"});
        AutoConnectionHandler handler = new AutoConnectionHandler(app, new LogImpl(), routers, null, null);
        assertEquals("\"secret99\"", handler.setAutoConnectionConfig(pskAccessPoint("HomeNet")).preSharedKey);
        assertNull(handler.setAutoConnectionConfig(pskAccessPoint("MyHomeNet2")).preSharedKey);
    }

    private AccessPoint pskAccessPoint(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = '"' + ssid + '"';
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return new AccessPoint(app, new LogImpl(), null, false, config);
    }
}
