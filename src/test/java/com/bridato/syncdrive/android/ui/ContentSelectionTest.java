package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * The content picker of the new phone, on the inventory that the old phone sent (as the client
 * stores it): categories with counts and sizes, the choice written into the inventory as the
 * filter of the transfer, and the refusals (no room, no link).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSelectionTest {

    private Application app;

    @Before
    public void setUp() {
        app = TransferScreensSupport.startTransferService();
        DB_TARGET_SIDE inventory = new DB_TARGET_SIDE(app);
        inventory.clear();
        inventory.clearStandardItems();
        inventory.insertPendingStandardItem("contacts.sync", new Item("contacts", "/contacts", "pending", 4000L, 12));
        inventory.insertPendingStandardItem("sms.sync", new Item("sms", "/sms", "pending", 3000L, 30));
        inventory.insertPendingStandardItem("mms.sync", new Item("mms", "/mms", "pending", 7000L, 2));
        inventory.insertPendingItem(new Item("p1", "/sdcard/DCIM/1.jpg", "image/jpeg", "pending", 300000L, new Date()), "photos.sync");
        inventory.insertPendingItem(new Item("p2", "/sdcard/DCIM/2.jpg", "image/jpeg", "pending", 200000L, new Date()), "photos.sync");
        inventory.insertPendingItem(new Item("v1", "/sdcard/DCIM/1.mp4", "video/mp4", "pending", 9000000L, new Date()), "videos.sync");
        inventory.close();
        room(1024L * 1024 * 1024);
    }

    /** Free space of this phone's destination folder. */
    private void room(long bytes) {
        int blocks = (int) (bytes / 4096);
        File dest = new File(Environment.getExternalStorageDirectory(), MctUtils.getAppsLabel(app));
        ShadowStatFs.registerStats(dest, blocks, blocks, blocks);
    }

    private ClientDynamicInventorySelectionActivity openPicker() throws Exception {
        Intent intent = new Intent(app, ClientDynamicInventorySelectionActivity.class);
        ClientDynamicInventorySelectionActivity picker = TransferScreensSupport.open(
                ClientDynamicInventorySelectionActivity.class, intent);
        // the inventory is there already: list it as the retrieval does once it has arrived
        Method populate = picker.getClass().getSuperclass().getDeclaredMethod("populateSelection", QRCode.Os.class);
        populate.setAccessible(true);
        populate.invoke(picker, (QRCode.Os) null);
        return picker;
    }

    private static ContentSelectionAdapter rows(ClientDynamicInventorySelectionActivity picker) {
        return (ContentSelectionAdapter) ((ListView) picker.findViewById(R.id.items)).getAdapter();
    }

    @Test
    public void listsTheInventoryByCategoryAndSendsTheChoiceAsTheFilter() throws Exception {
        ClientDynamicInventorySelectionActivity picker = openPicker();
        ContentSelectionAdapter rows = rows(picker);

        MctSelection contacts = rows.getItem("contacts.sync");
        MctSelection messages = rows.getItem("messages.sync");
        MctSelection photos = rows.getItem("photos.sync");
        MctSelection videos = rows.getItem("videos.sync");
        assertEquals(12, contacts.getCount());
        assertEquals("SMS and MMS are one category", 32, messages.getCount());
        assertEquals(10000L, messages.getSize());
        assertEquals(2, photos.getCount());
        assertEquals(500000L, photos.getSize());
        assertEquals(1, videos.getCount());
        assertTrue("everything found starts chosen", contacts.isChecked() && photos.isChecked() && videos.isChecked());

        // leave out the videos and the messages
        videos.setChecked(false);
        picker.OnItemCheckedChanged(videos);
        messages.setChecked(false);
        picker.OnItemCheckedChanged(messages);
        assertEquals(504000L, rows.getSizeInBytes());
        assertTrue(picker.findViewById(R.id.next_btn).isEnabled());

        picker.findViewById(R.id.next_btn).performClick();

        assertEquals("only the chosen content is pending", 504000L,
                Mct.getInstance().getSelectionSizeInBytesFromInventory());
        Intent next = TransferScreensSupport.nextScreen(app, 5000);
        assertNotNull(next);
        assertEquals(ClientInProgressActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusesAChoiceThatDoesNotFitAndAnEmptyOne() throws Exception {
        room(100000L);
        ClientDynamicInventorySelectionActivity picker = openPicker();
        TextView error = picker.findViewById(R.id.contentError);
        assertFalse("9.5 MB do not fit in 100 kB", picker.findViewById(R.id.next_btn).isEnabled());
        assertEquals(app.getString(R.string.snt_label_mobiletransfer_transfer_error_msg_space), error.getText().toString());

        ContentSelectionAdapter rows = rows(picker);
        for (MctSelection row : rows.getItems()) {
            row.setChecked(false);
        }
        picker.OnItemCheckedChanged(rows.getItem("photos.sync"));
        assertEquals(0L, rows.getSizeInBytes());
        assertFalse("nothing chosen", picker.findViewById(R.id.next_btn).isEnabled());
    }

    @Test
    public void aLostLinkStopsTheChoice() throws Exception {
        ClientDynamicInventorySelectionActivity picker = openPicker();
        assertTrue(picker.findViewById(R.id.next_btn).isEnabled());
        picker.onDisconnected();
        assertFalse(picker.findViewById(R.id.next_btn).isEnabled());
    }
}
