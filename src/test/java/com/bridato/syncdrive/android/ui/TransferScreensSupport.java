package com.bridato.syncdrive.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerPinReceiver;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.p2p.containers.FileShareContent;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the transfer screens need from the device under Robolectric: granted permissions, the
 * app's transfer service reached through the launcher service, and a way to wait on the main
 * looper for the next screen or a condition.
 */
final class TransferScreensSupport {

    interface Condition {
        boolean met() throws Exception;
    }

    private TransferScreensSupport() {
    }

    /** Grants the permissions and connects the app's own transfer service, as the start does. */
    static Application startTransferService() {
        Application app = (Application) androidx.test.core.app.ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(PermissionConstant.PERMISSIONS_MANDATORY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Each test has its own application: the process-wide broadcasters and the launcher's
        // binding of an earlier test must not be reused.
        resetStatic(MCTBroadcastManager.class, "mInstance");
        resetStatic(LocalBroadcastManager.class, "mInstance");
        // nor the other phone's info that an earlier test's pairing fetched
        resetStatic(ContentTransferBaseActivity.class, "mSourceInfo");
        // nor the files an earlier test shared into a transfer, which would make the launcher's
        // gathering offer only those (file-share mode) instead of the phone's content
        resetStatic(FileShareContent.class, "instance");
        LauncherIntentService.set_mServiceInterface(null);
        // a phone on Wi-Fi without Wi-Fi Direct: pairing goes over the shared network
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // the launcher starts its service with the transfer settings, which binds the transfer service
        MctLauncherWrapper launcherWrapper = MctLauncherWrapper.getInstance(app);
        launcherWrapper.stop();
        launcherWrapper.start();
        StartSupport.runLauncherService(app);
        if (MctLauncherWrapper.get_mServiceInterface() == null) {
            // an activity would restart the app (and exit the process) without it
            throw new AssertionError("transfer service not bound");
        }
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    private static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Points the new phone at the other phone, the app's own transfer server on 127.0.0.1, and
     * has that one make a PIN; returns the PIN, or null if none came within 10 s.
     */
    static String pinFromTheOtherPhone(Application app) throws RemoteException {
        TransferServiceRemoteInterface service = MctLauncherWrapper.get_mServiceInterface();
        final String[] pin = new String[1];
        MCTBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pin[0] = intent.getStringExtra("pin");
            }
        }, new IntentFilter(ServerPinReceiver.ACTION_SERVER_PIN_ACTIVITY));
        service.prepareTransfer("p2p", "127.0.0.1", service.getServerPort(),
                app.getResources().getBoolean(R.bool.mct_enable_pin_md5));
        service.requestPin(4, "someText", "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT");
        waitFor(10000, () -> pin[0] != null);
        return pin[0];
    }

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds or the time is over; returns the last answer. */
    static boolean waitFor(long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.met()) {
                    return true;
                }
            } catch (Exception e) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The next screen the app starts, waiting for it up to timeoutMs; null if none. */
    static Intent nextScreen(Application app, long timeoutMs) {
        final Intent[] next = new Intent[1];
        waitFor(timeoutMs, new Condition() {
            @Override
            public boolean met() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Whether the dialog is showing a text that contains the given one. */
    static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.getWindow() != null && contains(dialog.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
