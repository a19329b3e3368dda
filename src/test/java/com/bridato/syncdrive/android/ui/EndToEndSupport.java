package com.bridato.syncdrive.android.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.util.LogImpl;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two phones in one process, for runs from end to end: the source gathers its content with the
 * settings the launcher helper gives the SDK and serves it; the target pairs by IP, port and the
 * pin the source shows, picks categories and runs the transfer, which its transfer service
 * restores.
 */
final class EndToEndSupport {

    private EndToEndSupport() {
    }

    /** The source: its content gathered and its server started; returns the server. */
    static TransferServiceRemoteInterface startSource(Application app, File out) throws Exception {
        Resources res = app.getResources();
        LogImpl log = new LogImpl();
        Map<String, RemoteStorageManager> storages = new HashMap<>();
        storages.put("p2p", new PeerToPeerRemoteStorageManager(log));
        Mct mct = Mct.getInstance();
        mct.configure(app, log, storages, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                out.getAbsolutePath(), null, res.getBoolean(R.bool.mct_enable_aggregated_contacts),
                res.getBoolean(R.bool.mct_enable_support_legacy_contacts_extraction),
                res.getBoolean(R.bool.mct_is_app_shortcut_enabled), false, false, null);
        TransferServiceRemoteInterface source = bind();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        if (!source.startServer(port, false)) {
            throw new AssertionError("server not started");
        }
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
        return source;
    }

    /** The target: pairs with the source's pin, picks the categories and starts their transfer. */
    static TransferServiceRemoteInterface transfer(Application app, int port, File destination, String... categories) throws Exception {
        final List<String> pins = new ArrayList<>();
        MCTBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { pins.add(intent.getStringExtra("pin")); }
        }, new IntentFilter("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"));
        TransferServiceRemoteInterface target = bind();
        target.prepareTransfer("p2p", "127.0.0.1", port, false);
        target.requestPin(4, "someText", "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT");
        TransferScreensSupport.waitFor(30000, () -> !pins.isEmpty());
        target.auth(10000, pins.get(0));
        target.getMedia(40000, null, 100000, true);
        Mct mct = Mct.getInstance();
        for (TransferableCategory category : mct.getCategoryListFromInventory(0, true)) {
            mct.setCategoryStatusInInventory(category.getName(), false, 0);
        }
        for (String category : categories) {
            mct.setCategoryStatusInInventory(category, true, 0);
        }
        target.startTransfer(destination.getAbsolutePath(), "com.minonia.p2p.TRANSFER_PROGRESS",
                "com.minonia.p2p.CANCEL_RESTORE", 5120, true, false);
        return target;
    }

    private static TransferServiceRemoteInterface bind() throws Exception {
        TransferServiceRemoteInterface service = (TransferServiceRemoteInterface)
                Robolectric.buildService(TransferService.class).create().get().onBind(new Intent());
        service.setLocalVersion("15.2");
        return service;
    }
}
