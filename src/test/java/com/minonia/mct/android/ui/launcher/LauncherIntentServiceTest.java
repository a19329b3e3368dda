package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.TestProvider;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another app runs this app's transfer through intents: the launcher service starts the source
 * side, which reports its steps to a StatusUpdateReceiver; a version query is answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LauncherIntentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sourceStartedByIntentReportsStatusAndAnswersVersionQuery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // binding to the transfer service reaches the service's own binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class),
                Robolectric.buildService(TransferService.class).create().get().onBind(new Intent()));

        // the source is on a network whose gateway is this machine
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        final List<Integer> events = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        StatusUpdateReceiver receiver = new StatusUpdateReceiver();
        receiver.setObserversLog(new LogImpl());
        receiver.setObserver(new StatusObserver() {
            public void statusUpdate(int statusCode, String description, String message, String details) {
                events.add(statusCode);
                messages.add(details);
            }
            public String getListenerTag() { return "test"; }
        });
        MCTBroadcastManager broadcasts = MCTBroadcastManager.getInstance(app);
        broadcasts.registerReceiverLocal(receiver, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));

        Intent start = new Intent(app, LauncherIntentService.class);
        start.putExtra(LauncherIntentService.UI_MODE_EXTRA, LauncherIntentService.UI_MODE_HIDE);
        start.putExtra(LauncherIntentService.TRANSFER_MODE_EXTRA, LauncherIntentService.TRANSFER_MODE_SOURCE);
        start.putExtra(LauncherIntentService.TRANSFER_TYPE_EXTRA, LauncherIntentService.TRANSFER_TYPE_P2P);
        start.putExtra(LauncherIntentService.PAIR_STRING_EXTRA, "a,,0,,,,|key");
        Robolectric.buildService(LauncherIntentService.class, start).create().startCommand(0, 1);

        // launched (1), source flow (4), listening port (26), scanning started (34) and complete (6)
        for (int i = 0; i < 300 && !events.contains(6); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList(1, 4, 26, 34, 6)));
        int port = -1;
        for (String details : messages) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("MCT_EVENT_ID = 26\n(?s).*MCT_EVENT_LISTENING_PORT = (\\d+)").matcher(details);
            if (m.find()) {
                port = Integer.parseInt(m.group(1));
            }
        }
        assertTrue(port > 0);
        // the source's server is listening on the reported port
        new Socket("127.0.0.1", port).close();

        // a version query from another app is answered on "<its package>.getVersion"
        final List<Intent> replies = new ArrayList<>();
        broadcasts.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { replies.add(intent); }
        }, new IntentFilter("com.example.caller.getVersion"));
        Intent query = new Intent("com.minonia.mct.getVersion");
        query.putExtra("launchSource", "com.example.caller");
        new MessageListener().onReceive(app, query);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertEquals(app.getPackageName(), replies.get(0).getStringExtra("launchSource"));

        LauncherIntentService.get_mServiceInterface().stopServer();
        broadcasts.sendBroadcastLocal(new Intent("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A hosting app has this app send a photo to a paired phone: sending takes none of this
     * phone's storage, so the transfer starts even though the download folder has less room
     * than the photo, instead of being refused for lack of space (30).
     */
    @Test
    public void senderStartsWithLessRoomInItsDownloadFolderThanItSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class),
                Robolectric.buildService(TransferService.class).create().get().onBind(new Intent()));
        // a 300 kB photo to send, 100 kB free in the download folder
        File photo = tmp.newFile("IMG_0002.jpg");
        FileUtils.writeByteArrayToFile(photo, new byte[300000]);
        TestProvider media = TestProvider.register(app, "media", TestProvider.media());
        media.db.execSQL("INSERT INTO images (_data) VALUES (?)", new Object[]{photo.getAbsolutePath()});
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 1000, 25, 25);
        // the photo is the phone's content, not files an earlier test shared into a transfer
        FileShareContent.getInstance().setFileShareMode(false);
        // the paired phone, whose QR code the host passes on, listens on this machine
        TransferServiceRemoteInterface peer = (TransferServiceRemoteInterface)
                Robolectric.buildService(TransferService.class).create().get().onBind(new Intent());
        assertTrue(peer.startServer(0, false));

        final List<Integer> events = new CopyOnWriteArrayList<>();
        StatusUpdateReceiver receiver = new StatusUpdateReceiver();
        receiver.setObserversLog(new LogImpl());
        receiver.setObserver(new StatusObserver() {
            public void statusUpdate(int statusCode, String description, String message, String details) {
                events.add(statusCode);
            }
            public String getListenerTag() { return "test"; }
        });
        MCTBroadcastManager broadcasts = MCTBroadcastManager.getInstance(app);
        broadcasts.registerReceiverLocal(receiver, new IntentFilter("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"));
        final List<Long> started = new CopyOnWriteArrayList<>();
        broadcasts.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("selected_bytes")) {
                    started.add(intent.getLongExtra("selected_bytes", -1));
                }
            }
        }, new IntentFilter(LauncherIntentService.LAUNCHER_DC_EVENT));

        Intent start = new Intent(app, LauncherIntentService.class);
        start.putExtra(LauncherIntentService.UI_MODE_EXTRA, LauncherIntentService.UI_MODE_HIDE);
        start.putExtra(LauncherIntentService.TRANSFER_TYPE_EXTRA, LauncherIntentService.TRANSFER_MODE_FILE_SHARE);
        start.putExtra(LauncherIntentService.TRANSFER_MODE_EXTRA, LauncherIntentService.TRANSFER_MODE_FILE_SHARE);
        start.putExtra(LauncherIntentService.CATEGORY_SELECTION_EXTRA, LauncherIntentService.CATEGORY_SELECTION_ALL);
        start.putExtra(LauncherIntentService.PAIR_STRING_EXTRA,
                new QRCode(QRCode.Os.android, "127.0.0.1", peer.getServerPort(), "HomeNet", "", "k3yK3yk3yK3yk3yK", "").toString());
        Robolectric.buildService(LauncherIntentService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 300 && started.isEmpty() && !events.contains(30); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse("refused for lack of space: " + events, events.contains(30));
        assertEquals("the photo's transfer started", Collections.singletonList(300000L), started);

        peer.stopServer();
        broadcasts.sendBroadcastLocal(new Intent("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A hosting app's target: the source's partial inventory, as the transfer service broadcasts
     * it while polling, fills the inventory rows the content screen shows.
     */
    @Test
    public void partialInventoryBroadcastFillsTheClientInventory() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        final int[] updates = new int[1];
        ClientInventoryDataSet.registerCallback(new ClientInventoryCallback() {
            public void onClientInventoryUpdated() { updates[0]++; }
            public void onItemsSizeExceededDuringPartialTransfer(String size) { }
            public void onInventoryScanCompleted() { }
        });
        ClientInventoryReceiver.getInstance(app).registerSntInventoryReceivers();

        Intent intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
        intent.putExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", 40);
        intent.putExtra("partial-inventory", "photos.sync:3:0;sms.sync:2:0;mms.sync:1:1;bogus;");
        MCTBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        ClientInventoryReceiver.getInstance(app).unregisterSntInventoryReceivers();

        // seeded rows, then one update
        assertEquals(2, updates[0]);
        com.minonia.mct.ui.adapters.MctSelection photos = ClientInventoryDataSet.getInventoryDataSet().get("photos.sync");
        assertEquals(3, photos.getCount());
        assertEquals(com.minonia.mct.ui.adapters.MctSelection.SelectionType.PENDING, photos.getSelectionType());
        // sms and mms add up to one messages row, still scanning while mms is
        com.minonia.mct.ui.adapters.MctSelection messages = ClientInventoryDataSet.getInventoryDataSet().get("messages.sync");
        assertEquals(3, messages.getCount());
        assertTrue(messages.isScanning());
    }
}
