package com.bridato.syncdrive.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What the tests of the start need from the device: granted permissions, the transfer service
 * that the launcher service binds to, and the screens the app starts.
 */
final class StartSupport {

    private StartSupport() {
    }

    static void grant(Application app, String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    static void grantMandatory(Application app) {
        grant(app, PermissionConstant.PERMISSIONS_MANDATORY);
    }

    static void denyMandatory(Application app) {
        shadowOf(app).denyPermissions(PermissionConstant.PERMISSIONS_MANDATORY);
    }

    /**
     * Puts the phone on a Wi-Fi network with an address and DHCP info, as the target side's network
     * check and the launcher's content gathering want.
     */
    static void connectWifi(Application app) throws java.net.UnknownHostException {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = (ShadowWifiInfo) Shadow.extract(info);
        shadowInfo.setSSID("HomeNetwork");
        shadowInfo.setBSSID("00:11:22:33:44:55");
        shadowInfo.setInetAddress(java.net.InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 1}));
        shadowOf(wifiManager).setConnectionInfo(info);
        // the network's gateway, which the launcher pings, is this machine
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * Makes bindService reach the app's own TransferService, then runs the launcher service that
     * the splash started, and waits until it has connected.
     */
    static void runLauncherService(Application app) {
        TransferService transferService = Robolectric.buildService(TransferService.class).create().get();
        IBinder binder = transferService.onBind(new Intent(app, TransferService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class), binder);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && LauncherIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(LauncherIntentService.class, started).create().startCommand(0, 1);
            }
        }
        long end = System.currentTimeMillis() + 20000;
        while (MctLauncherWrapper.get_mServiceInterface() == null && System.currentTimeMillis() < end) {
            idle(100);
        }
    }

    /**
     * Runs the main looper and waits until the app starts another screen.
     * @return the intent of the started screen, or null after timeoutMs
     */
    static Intent nextStartedActivity(Application app, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Intent intent = nextScreen(app);
        while (intent == null && System.currentTimeMillis() < end) {
            idle(100);
            intent = nextScreen(app);
        }
        return intent;
    }

    /**
     * The next started screen of the app, skipping the system's permission requests.
     */
    private static Intent nextScreen(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && intent.getComponent() == null) {
            // a permission request or another system screen
        }
        return intent;
    }

    static void skipStartedActivities(Application app) {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the screens started so far
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
