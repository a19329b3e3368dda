package com.minonia.mct.sdk.content.transfer.db;

import static org.junit.Assert.assertEquals;

import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.containers.Item;
import com.minonia.util.LogImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The transfer tallies the database reports once some items have arrived.
 */
@RunWith(RobolectricTestRunner.class)
public class DBProgressTest {

    @Test
    public void progressCountsTheItemsMarkedTransferred() {
        Mct.getInstance().initFileShare(RuntimeEnvironment.getApplication(), new LogImpl());
        DB db = new DB(RuntimeEnvironment.getApplication());
        Item first = new Item("p1", "/sdcard/DCIM/1.jpg", "pending", 200000L, 1);
        Item second = new Item("p2", "/sdcard/DCIM/2.jpg", "pending", 300000L, 1);
        db.insertPendingItem(first, "photos.sync");
        db.insertPendingItem(second, "photos.sync");

        db.setItemTransferred("photos.sync", first);

        DB.Status status = db.getProgress("photos.sync");
        assertEquals(1, status.transferred);
        assertEquals(200000L, status.transferredBytes);
        assertEquals(1, status.pending);
        assertEquals(300000L, status.pendingBytes);
        assertEquals(200000L, db.getProgress().transferredBytes);
        db.close();
    }
}
