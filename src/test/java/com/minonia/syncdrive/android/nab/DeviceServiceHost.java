package com.minonia.syncdrive.android.nab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.minonia.auth.AuthenticationManager;
import com.minonia.syncdrive.android.nab.vox.NabServiceFactoryImpl;
import com.minonia.util.LogImpl;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

/** The device service of the address-book tests, hosted as Android hosts it, and the NabManager that reaches it. */
final class DeviceServiceHost {

    private DeviceServiceHost() {
    }

    /** Gives the device its id and battery state, then creates the service that bindService reaches. */
    static DeviceService start(Application app) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c0ffee");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                (IBinder) service.onBind(new Intent().putExtra(DeviceServiceApi.PARAM_SERVICE_NAME, DeviceServiceApi.ROOT_SERVICE_NAME)));
        return service;
    }

    /** The app's NabManager, signed in with the access token that the sign-in service gave. */
    static NabManager signedIn(Application app, String token) {
        LogImpl log = new LogImpl();
        AuthenticationManager auth = new AuthenticationManager();
        auth.setAccessToken(token);
        return new NabManager(app, log, new NabServiceFactoryImpl(app, log), auth, null, null);
    }

    /** Delivers the service's commands and main-thread messages until done, for up to timeoutMs. */
    static boolean pump(Application app, DeviceService service, long timeoutMs, BooleanSupplier done)
            throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                service.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
