package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.TestProvider;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

    /**
     * Source and target in one process: the source serves its inventory, the target pairs with the
     * server's pin, fetches the selected categories with progress broadcasts, and restores them.
     */
    @Test
    public void targetFetchesSelectedItemsFromSourceAndRestoresThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECEIVE_MMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        TestProvider sms = TestProvider.register(app, "sms", TestProvider.sms());
        sms.db.execSQL("INSERT INTO sms (thread_id, address, date, type, body, read) VALUES (1, '+15550100', 1500000000000, 1, 'Hi', 1)");
        File photo = tmp.newFile("IMG_0001.jpg");
        FileUtils.writeByteArrayToFile(photo, new byte[]{1, 2, 3, 4, 5});
        TestProvider media = TestProvider.register(app, "media", TestProvider.media());
        media.db.execSQL("INSERT INTO images (_data) VALUES (?)", new Object[]{photo.getAbsolutePath()});

        // the source scans its content and starts the server, as the launcher helper does
        LogImpl log = new LogImpl();
        Map<String, RemoteStorageManager> storages = new HashMap<>();
        storages.put("p2p", new PeerToPeerRemoteStorageManager(log));
        Mct mct = Mct.getInstance();
        mct.configure(app, log, storages, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                tmp.newFolder("out").getAbsolutePath(), null, false, false, false, false, false, null);
        TransferServiceRemoteInterface source = (TransferServiceRemoteInterface)
                Robolectric.buildService(TransferService.class).create().get().onBind(new Intent());
        source.setLocalVersion("15.2");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertTrue(source.startServer(port, false));
        mct.populateInventory("p2p", new ContentProgress() {
            public void progress(ProgressInfo info) { }
            public void error(Exception ex) { }
            public void complete() { }
            public void progress(String category, ProgressInfo info) { }
            public void error(String category, Exception ex) { }
            public void complete(String category, long count) { }
            public void cancelled() { }
        });
        mct.setFullInventoryProgress(100);
        // the target phone's message store starts empty
        sms.db.execSQL("DELETE FROM sms");

        final List<String> pins = new ArrayList<>();
        final List<Bundle> progress = new ArrayList<>();
        MCTBroadcastManager broadcasts = MCTBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { pins.add(intent.getStringExtra("pin")); }
        }, new IntentFilter("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"));
        broadcasts.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { progress.add(intent.getBundleExtra("progress")); }
        }, new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));

        // the target pairs with the pin the source shows
        TransferServiceRemoteInterface target = (TransferServiceRemoteInterface)
                Robolectric.buildService(TransferService.class).create().get().onBind(new Intent());
        target.setLocalVersion("15.2");
        target.prepareTransfer("p2p", "127.0.0.1", port, false);
        target.requestPin(4, "someText", "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT");
        waitFor(() -> !pins.isEmpty());
        target.auth(10000, "0000".equals(pins.get(0)) ? "1111" : "0000");
        assertFalse(target.isAuthenticated());
        target.auth(10000, pins.get(0));
        assertTrue(target.isAuthenticated());

        target.getMedia(40000, null, 100000, true);
        assertTrue(target.isMediaRetrieved());
        // messages and photos are selected, the rest is not
        for (TransferableCategory category : mct.getCategoryListFromInventory(0, true)) {
            mct.setCategoryStatusInInventory(category.getName(), false, 0);
        }
        mct.setCategoryStatusInInventory("sms.sync", true, 0);
        mct.setCategoryStatusInInventory("photos.sync", true, 0);

        File destination = tmp.newFolder("received");
        target.startTransfer(destination.getAbsolutePath(), "com.minonia.p2p.TRANSFER_PROGRESS",
                "com.minonia.p2p.CANCEL_RESTORE", 5120, true, false);
        // the download thread restores the message last
        waitFor(() -> DatabaseUtils.queryNumEntries(sms.db, "sms") == 1 && !target.isTransferRunning());

        File received = new File(destination, photo.getAbsolutePath().substring(1));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, FileUtils.readFileToByteArray(received));
        Cursor c = sms.db.rawQuery("SELECT body FROM sms WHERE address='+15550100' AND type=1", null);
        assertTrue(c.moveToFirst());
        assertEquals("Hi", c.getString(0));
        c.close();
        assertFalse(progress.isEmpty());
        AllTransferableCategories tallies = (AllTransferableCategories) progress.get(progress.size() - 1).getSerializable("tallies");
        assertEquals(tallies.getTotalFiles(), tallies.getTransferredFiles());
        source.stopServer();
    }

    private interface Condition { boolean holds() throws Exception; }

    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
