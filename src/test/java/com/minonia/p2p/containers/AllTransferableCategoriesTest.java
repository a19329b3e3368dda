package com.minonia.p2p.containers;

import static org.junit.Assert.assertEquals;

import com.minonia.mct.sdk.content.transfer.db.ItemInfo;

import org.junit.Test;

/**
 * The tallies a progress report carries: the finished files from the DB, adjusted by the bytes
 * the item in flight has written so far.
 */
public class AllTransferableCategoriesTest {

    @Test
    public void itemInFlightReducesWhatItsCategoryHasLeft() {
        AllTransferableCategories tallies = new AllTransferableCategories();
        // two photos of 500000 bytes, the first (200000 bytes) already received
        tallies.add(new TransferableCategory("photos.sync", 2, 500000L, 300000L));
        ItemInfo second = new ItemInfo(new Item("p2", "/sdcard/DCIM/2.jpg", "pending", 300000L, 1), "photos.sync");
        second.setWrittenThusFar(100000L);

        tallies.adjustTransferred(second);

        assertEquals(200000L, tallies.get(0).getRemaining());
        assertEquals(tallies.getBytesRemaining(), tallies.get(0).getRemaining());
    }
}
