package com.vallevel.service.pushnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vallevel.service.DeviceService;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.pushnotification.listener.BSanListener;
import com.vallevel.service.pushnotification.parameters.SyncParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A server alerted notification received by the push notification component reaches the
 * components registered for sync pushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushNotificationTest {

    /** An OMA DS notification: header (version 1.2, session 7, server "srv") and the given syncs. */
    private static byte[] san(int[] syncTypes, String[] uris) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[16]);
        out.write(new byte[] {3, 0, 0, 0, 0, 0, 7});
        out.write(3);
        out.write("srv".getBytes("UTF-8"));
        out.write(syncTypes.length << 4);
        for (int i = 0; i < syncTypes.length; i++) {
            out.write(syncTypes[i] << 4);
            out.write(new byte[] {0, 0, 7});
            out.write(uris[i].length());
            out.write(uris[i].getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    private static PushNotificationManager managerWithSanListener() {
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        ServiceParserConfig.TServiceParameters parameters = new ServiceParserConfig.TServiceParameters();
        Map<String, String> san = new HashMap<String, String>();
        san.put("name", "san");
        san.put("value", BSanListener.class.getName());
        san.put("type", "1");
        Map<String, Map<String, String>> listeners = new HashMap<String, Map<String, String>>();
        listeners.put("san", san);
        parameters._parametersList.put("listeners", listeners);
        PushNotificationManager manager = new PushNotificationManager();
        manager.onCreate(service, parameters, new HashMap<String, ShareObject>());
        return manager;
    }

    @Test
    public void serverAlertedSyncReachesTheSyncListener() throws Exception {
        PushNotificationManager manager = managerWithSanListener();
        final CountDownLatch received = new CountDownLatch(1);
        final AtomicReference<Object> data = new AtomicReference<Object>();
        final AtomicReference<PushNotificationManager.PushNotificationTransport> transport =
                new AtomicReference<PushNotificationManager.PushNotificationTransport>();
        ((PushNotificationManager.PushNotificationManagerShareObject) manager.getShareObject()).registerListener(
                PushNotificationManager.PushNotificationCommand.SYNC, new PushNotificationManager.IPushNotificationListener() {
                    @Override
                    public void onPushNotification(PushNotificationManager.PushNotificationCommand cmd,
                            PushNotificationManager.PushNotificationTransport pushTransport, Object pushData) {
                        transport.set(pushTransport);
                        data.set(pushData);
                        received.countDown();
                    }
                });

        manager.onNewCommand(new Intent().putExtra("com.vallevel.service.command", PushNotificationManager.COMMAND_RECEIVE_DATA)
                .putExtra("data", san(new int[] {6, 8}, new String[] {"./contacts", "./calendar"})));

        assertTrue(received.await(5, TimeUnit.SECONDS));
        assertEquals(PushNotificationManager.PushNotificationTransport.OMA_SAN, transport.get());
        SyncParameters sync = (SyncParameters) data.get();
        // two-way and refresh-from-client alerts become the engine's 200 and 203
        assertArrayEquals(new int[] {200, 203}, sync._modes);
        assertEquals(Arrays.asList("./contacts", "./calendar"), sync._serverUris);
    }
}
