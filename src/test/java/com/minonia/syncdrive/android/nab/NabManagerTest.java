package com.minonia.syncdrive.android.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.auth.AuthenticationManager;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.vox.NabServiceFactoryImpl;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Address-book sync requests through NabManager that cannot reach the server: no signed-in
 * session (refused credentials), no service, and a service that refuses to start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NabManagerTest {

    private static class Result implements NabResultHandler {
        final AtomicReference<NabException> failure = new AtomicReference<NabException>();
        final AtomicReference<NabActions> success = new AtomicReference<NabActions>();

        @Override
        public void onNabCallSuccess(NabActions action, Map<String, Object> result) {
            success.set(action);
        }

        @Override
        public void onNabCallFail(NabException nabException) {
            failure.set(nabException);
        }
    }

    @Test
    public void synchronizeWithoutSessionFailsWithoutLoggingIn() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        LogImpl log = new LogImpl();
        NabManager manager = new NabManager(context, log, new NabServiceFactoryImpl(context, log),
                new AuthenticationManager(), null, null);
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("sync-server-url", "http://127.0.0.1:1/");
        Result result = new Result();

        manager.synchronize(options, result);
        // The sync task waits for a login that never comes, then ends with a failure.
        long end = System.currentTimeMillis() + 15000;
        while (result.failure.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertNotNull(result.failure.get());
        assertEquals(3, result.failure.get().getErrorCode());
        assertNull(result.success.get());
        assertEquals(false, manager.isAuthOk());
    }

    @Test
    public void synchronizeWithoutServiceFactoryFailsAtOnce() {
        Context context = ApplicationProvider.getApplicationContext();
        NabManager manager = new NabManager(context, new LogImpl(), null, new AuthenticationManager(), null, null);
        Result result = new Result();

        manager.synchronize(new HashMap<String, Object>(), result);

        assertEquals(3, result.failure.get().getErrorCode());
        assertNull(manager.getSyncManager());
    }

    @Test
    public void connectToAServiceThatThrowsTellsTheObserverItFailed() {
        Context context = ApplicationProvider.getApplicationContext();
        // the service side: every call, connect included, throws
        final NabServiceApi service = (NabServiceApi) Proxy.newProxyInstance(
                NabServiceApi.class.getClassLoader(), new Class<?>[] { NabServiceApi.class },
                (proxy, method, args) -> {
                    throw new NabException("service not started");
                });
        NabManager manager = new NabManager(context, new LogImpl(), () -> service,
                new AuthenticationManager(), null, null);
        final AtomicReference<OperationResult> ended = new AtomicReference<OperationResult>();

        manager.newNabProxy().connect(new IOperationObserver() {
            @Override
            public void onEnd(OperationResult result) {
                ended.set(result);
            }
        });

        assertNotNull(ended.get());
        assertEquals(OperationResult.RESULT_FAILED, ended.get().getCode());
    }
}
