package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import com.bridato.syncdrive.android.ui.p2p.activities.MCTFileSharingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTOTGDeviceStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.p2p.containers.FileShareContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The cable transfer's entry screens (a USB device attached starts the app; the source's start
 * screen hands the start on to the transfer) and sharing files into a transfer from another app.
 */
@RunWith(RobolectricTestRunner.class)
public class OtgAndFileSharingTest {

    private Application app;

    @Before
    public void setUp() {
        app = TransferScreensSupport.startTransferService();
    }

    @Test
    public void attachedCableStartsTheAppAndTheStartScreenStartsTheTransfer() {
        Activity attached = TransferScreensSupport.open(MCTOTGDeviceStartupActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MCTOTGDeviceStartupActivity.class));
        Intent next = TransferScreensSupport.nextScreen(app, 2000);
        assertNotNull(next);
        assertEquals(MCTGenericSplashStartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(attached.isFinishing());

        final boolean[] started = new boolean[1];
        MCTBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started[0] = true;
            }
        }, new IntentFilter("com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER"));
        Activity start = TransferScreensSupport.open(StartOTGTransferActivity.class);
        assertTrue("start handed on", TransferScreensSupport.waitFor(2000, () -> started[0]));
        assertTrue(start.isFinishing());
    }

    @Test
    public void sharedSongsGoIntoATransferAndAnEmptyShareIsRefused() {
        FileShareContent.getInstance().setFileShareMode(false);
        TransferScreensSupport.open(MCTFileSharingActivity.class,
                new Intent(Intent.ACTION_SEND).setClass(app, MCTFileSharingActivity.class).setType("audio/mpeg"));
        assertFalse("nothing to share", FileShareContent.getInstance().isFileShareMode());

        ArrayList<Uri> songs = new ArrayList<>();
        songs.add(Uri.parse("file:///sdcard/Music/one.mp3"));
        songs.add(Uri.parse("file:///sdcard/Music/two.mp3"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, MCTFileSharingActivity.class)
                .setType("audio/mpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, songs);
        Activity sharing = TransferScreensSupport.open(MCTFileSharingActivity.class, share);

        assertTrue(FileShareContent.getInstance().isFileShareMode());
        assertEquals(2, FileShareContent.getInstance().getMusicFilesCount());
        assertEquals(2, FileShareContent.getInstance().getTotalFilesSelected());
        assertTrue(sharing.isFinishing());
    }
}
