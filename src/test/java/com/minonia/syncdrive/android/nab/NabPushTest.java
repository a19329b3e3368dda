package com.minonia.syncdrive.android.nab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.minonia.auth.AuthenticationManager;
import com.minonia.syncdrive.android.nab.vox.NabServiceFactoryImpl;
import com.minonia.util.LogImpl;
import com.vallevel.service.DeviceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * A received push (an OMA DS server-alerted notification) handed to NabManager goes through the
 * push notification API, the service's SAN listener and the sync manager, and comes back to
 * NabManager as a SYNC result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NabPushTest {

    private Application mApp;
    private DeviceService mService;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        mService = DeviceServiceHost.start(mApp);
    }

    @After
    public void tearDown() {
        mService.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean pump(BooleanSupplier done) throws InterruptedException {
        return DeviceServiceHost.pump(mApp, mService, 30000, done);
    }

    /** A SAN asking a two-way sync (206) of the address book. */
    private static byte[] san() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[16], 0, 16);
        out.write(new byte[] { 3, 0, 0, 0, 0, 0, 1 }, 0, 7);
        byte[] serverId = "nab".getBytes();
        out.write(serverId.length);
        out.write(serverId, 0, serverId.length);
        out.write(1 << 4);
        out.write(6 << 4);
        out.write(new byte[] { 0, 0, 7 }, 0, 3);
        byte[] uri = "./Address".getBytes();
        out.write(uri.length);
        out.write(uri, 0, uri.length);
        return out.toByteArray();
    }

    @Test
    public void aReceivedSanReachesNabManagerAsASync() throws Exception {
        final AtomicBoolean syncReported = new AtomicBoolean();
        // NabManager asks the sync manager for auto sync only when the push result is a SYNC.
        LogImpl log = new LogImpl() {
            @Override
            public void d(String tag, String msg, Object... args) {
                if ("isAutoSyncEnabled".equals(msg)) {
                    syncReported.set(true);
                }
            }
        };
        final NabManager manager = new NabManager(mApp, log, new NabServiceFactoryImpl(mApp, log),
                new AuthenticationManager(), null, null);
        final Bundle push = new Bundle();
        push.putString("TYPE", "1");
        push.putByteArray("data", san());

        new Thread(() -> manager.onNewGcmPushReceived(push)).start();

        assertTrue(pump(syncReported::get));
    }
}
