package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The summary of a transfer the user stopped: each category with what came, and a category with a
 * failed item shown as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferSummaryTest {

    @Test
    public void stoppedSummaryListsWhatCameAndTheCategoryThatFailed() {
        Application app = TransferScreensSupport.startTransferService();
        DB_TARGET_SIDE inventory = new DB_TARGET_SIDE(app);
        inventory.clear();
        inventory.clearStandardItems();
        Item came = new Item("p1", "/sdcard/DCIM/1.jpg", "image/jpeg", "pending", 300000L, new Date());
        Item failed = new Item("p2", "/sdcard/DCIM/2.jpg", "image/jpeg", "pending", 200000L, new Date());
        Item video = new Item("v1", "/sdcard/DCIM/1.mp4", "video/mp4", "pending", 900000L, new Date());
        inventory.insertPendingItem(came, "photos.sync");
        inventory.insertPendingItem(failed, "photos.sync");
        inventory.insertPendingItem(video, "videos.sync");
        inventory.setItemTransferred("photos.sync", came);
        inventory.setItemFailed("photos.sync", failed, false);
        inventory.setItemTransferred("videos.sync", video);
        inventory.close();
        app.getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE).edit().putInt("TRANSFER_STOP_REASON", 205).commit();

        Intent intent = new Intent(app, ClientTransferStoppedSummaryActivity.class).putExtra("stop_summary_type", 205);
        ClientTransferStoppedSummaryActivity summary = TransferScreensSupport.open(ClientTransferStoppedSummaryActivity.class, intent);
        ExpandableListView list = find(summary.getWindow().getDecorView());
        assertNotNull(list);
        assertTrue("summary computed", TransferScreensSupport.waitFor(5000,
                () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() >= 2));

        ExpandableListAdapter rows = list.getExpandableListAdapter();
        ItemCategory photos = null;
        ItemCategory videos = null;
        for (int i = 0; i < rows.getGroupCount(); i++) {
            ItemCategory category = (ItemCategory) rows.getGroup(i);
            if ("photos.sync".equals(category.getName())) {
                photos = category;
            } else if ("videos.sync".equals(category.getName())) {
                videos = category;
            }
        }
        assertEquals(1, photos.getCompletedFiles());
        assertEquals(2, photos.getTotalFiles());
        assertTrue("the failed photo is told", rows.getChildrenCount(indexOf(rows, photos)) > 0);
        assertEquals(1, videos.getCompletedFiles());
        assertEquals(1, videos.getTotalFiles());
    }

    private static int indexOf(ExpandableListAdapter rows, Object group) {
        for (int i = 0; i < rows.getGroupCount(); i++) {
            if (rows.getGroup(i) == group) {
                return i;
            }
        }
        return -1;
    }

    private static ExpandableListView find(View view) {
        if (view instanceof ExpandableListView) {
            return (ExpandableListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ExpandableListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
