package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.minonia.mct.sdk.Mct;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

/**
 * The transfer service the app binds to runs the P2P server of the source device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransferServiceTest {

    @Test
    public void boundServiceStartsAndStopsTheServer() throws Exception {
        Mct.getInstance().initFileShare(RuntimeEnvironment.getApplication(), new LogImpl());
        ServiceController<TransferService> controller = Robolectric.buildService(TransferService.class).create();
        TransferServiceRemoteInterface source = (TransferServiceRemoteInterface) controller.get().onBind(new Intent());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        source.setLocalVersion("1.0");

        assertTrue(source.startServer(port, false));
        assertEquals(port, source.getServerPort());
        // a second start keeps the running server
        assertTrue(source.startServer(port, false));
        assertTrue(source.getServerIP().contains(String.valueOf(port)));

        // no client was prepared: authentication cannot succeed
        source.auth(1, "1234");
        assertFalse(source.isAuthenticated());

        controller.destroy();
        try (ServerSocket socket = new ServerSocket(port)) {
            assertEquals(port, socket.getLocalPort());
        }
    }
}
