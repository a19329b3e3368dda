package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.ImageView;

import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.pairing.qr.QRCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pairing over Wi-Fi Direct (wifi_direct_feature_afterpairing_enable on): the intro's buttons open
 * the Wi-Fi Direct QR screens; the old phone becomes discoverable once its code shows, the new
 * phone, after reading the code on a slow network, looks for the old phone's P2P device among its
 * peers, connects, and fetches the content over the group once it forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiDirectPairingTest.AfterPairingFlagOn.class, WifiDirectPairingTest.P2pHost.class})
public class WifiDirectPairingTest {

    @Test
    public void introOpensWifiDirectScreensAndThePhonesPairOverWifiDirect() throws Exception {
        Application app = TransferScreensSupport.startTransferService();
        MctLauncherWrapper launcher = MctLauncherWrapper.getInstance(app);
        assertTrue("the old phone serves", TransferScreensSupport.waitFor(20000, () -> launcher.getServerPort() > 0));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        StartSupport.connectWifi(app);
        // both phones on one network (here this machine), too slow for the transfer
        ShadowWifiInfo wifi = shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo());
        wifi.setInetAddress(InetAddress.getLoopbackAddress());
        wifi.setNetworkId(1);
        wifi.setLinkSpeed(20);
        wifi.setFrequency(2437);

        TransferScreensSupport.open(MobileContentTransferIntro.class).findViewById(R.id.button_to).performClick();
        Intent targetScreen = TransferScreensSupport.nextScreen(app, 1000);
        assertEquals(MCTQRCodeScanningWifiDirect.class.getName(), targetScreen.getComponent().getClassName());

        TransferScreensSupport.open(MobileContentTransferIntro.class).findViewById(R.id.button_from).performClick();
        Intent sourceScreen = TransferScreensSupport.nextScreen(app, 1000);
        assertEquals(QRCodeGeneratorWifiDirect.class.getName(), sourceScreen.getComponent().getClassName());
        QRCodeGeneratorWifiDirect source = TransferScreensSupport.open(QRCodeGeneratorWifiDirect.class, sourceScreen);
        ImageView image = source.findViewById(R.id.qrcode);
        assertTrue("QR code shown", TransferScreensSupport.waitFor(20000,
                () -> image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap() != null));
        assertTrue("old phone discoverable", P2pHost.calls.contains("discoverPeers"));
        // the platform names the old phone's P2P device, which the new phone sees among its peers
        WifiP2pDevice oldPhone = new WifiP2pDevice();
        oldPhone.deviceName = "OldPhone-P2P";
        oldPhone.deviceAddress = "02:00:00:00:00:01";
        Intent named = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        named.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, oldPhone);
        app.sendBroadcast(named);
        assertTrue(TransferScreensSupport.waitFor(2000, () -> "OldPhone-P2P".equals(source.getP2PId())));
        P2pHost.peers.update(oldPhone);

        TargetPairingTest.addBackCamera();
        MCTQRCodeScanningWifiDirect target = TransferScreensSupport.open(MCTQRCodeScanningWifiDirect.class, targetScreen);
        TargetPairingTest.showToCamera(target,
                ((BitmapDrawable) image.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false));
        assertTrue("new phone connects to the old phone's P2P device", TransferScreensSupport.waitFor(20000,
                () -> P2pHost.calls.contains("connect " + oldPhone.deviceAddress)));

        // the platform reports the group formed, the old phone owning it (here on this machine)
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.groupOwnerAddress = InetAddress.getLoopbackAddress();
        Intent connected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        connected.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED));
        connected.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, group);
        app.sendBroadcast(connected);
        Intent next = TransferScreensSupport.nextScreen(app, 20000);
        assertEquals("Wifi-Direct Status: Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(ClientDynamicInventorySelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aGroupOwnerThatDoesNotAnswerHoldsTheNewPhoneBriefly() throws Exception {
        Application app = TransferScreensSupport.startTransferService();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        MCTQRCodeScanningWifiDirect target = TransferScreensSupport.open(MCTQRCodeScanningWifiDirect.class);
        // the group owner's server takes no more connections (its queue is full): a connect gets no answer
        try (ServerSocket owner = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Socket> queued = new ArrayList<>();
            try {
                while (true) {
                    queued.add(new Socket());
                    queued.get(queued.size() - 1).connect(owner.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException full) {
                // the queue is full
            }
            Field code = MctContentRetrievingAbstractActivity.class.getDeclaredField("mQRCode");
            code.setAccessible(true);
            code.set(null, new QRCode("android,127.0.0.2," + owner.getLocalPort()));
            WifiP2pInfo group = new WifiP2pInfo();
            group.groupFormed = true;
            group.groupOwnerAddress = InetAddress.getLoopbackAddress();
            long start = System.currentTimeMillis();
            target.wifiDirectConnectionDetected(true, group, null);
            long held = System.currentTimeMillis() - start;
            code.set(null, null);
            for (Socket socket : queued) {
                socket.close();
            }
            assertTrue("main thread held " + held + " ms", held < 5000);
        }
    }

    /** The app's resources, with the after-pairing Wi-Fi Direct flag on. */
    @Implements(Resources.class)
    public static class AfterPairingFlagOn extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id == R.bool.wifi_direct_feature_afterpairing_enable
                    || reflector(ResourcesReflector.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }

    /**
     * Robolectric's Wi-Fi P2P manager, with what it leaves to the platform: discovery, and the peers
     * this phone sees (set by the test). It records the calls and the addresses connected to.
     */
    @Implements(WifiP2pManager.class)
    public static class P2pHost extends ShadowWifiP2pManager {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static final WifiP2pDeviceList peers = new WifiP2pDeviceList();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            calls.add("discoverPeers");
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(new WifiP2pDeviceList(peers));
        }

        @Override
        @Implementation
        protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config,
                WifiP2pManager.ActionListener listener) {
            calls.add("connect " + config.deviceAddress);
            super.connect(channel, config, listener);
        }
    }
}
