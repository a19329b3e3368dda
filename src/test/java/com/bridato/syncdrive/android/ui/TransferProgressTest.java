package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.storage.preferences.PreferencesEndPointImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The new phone's progress screen: the apps recommended meanwhile, the end of the transfer leading
 * to the summary, and a progress report without data taken as a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferProgressTest {

    private Application app;

    @Before
    public void setUp() {
        app = TransferScreensSupport.startTransferService();
    }

    private void progress(Bundle report) {
        Intent intent = new Intent("com.minonia.p2p.TRANSFER_PROGRESS");
        intent.putExtra("progress", report);
        MCTBroadcastManager.getInstance(app).sendBroadcast(intent);
        TransferScreensSupport.waitFor(500, () -> false);
    }

    @Test
    public void finishedTransferLeadsToTheSummaryAfterTheAppsPicked() {
        // offered once, and again after a stopped transfer
        PreferencesEndPoint prefs = new PreferencesEndPointImpl(app, app.getString(R.string.application_label));
        prefs.saveBooleanPreference("download_app_stop", true);
        TransferScreensSupport.open(ClientInProgressActivity.class);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("recommended apps offered", sheet);
        ListView apps = sheet.findViewById(R.id.appRecommendationListView);
        assertTrue(apps.getAdapter().getCount() > 0);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        assertEquals(apps.getAdapter().getItem(0), prefs.getStringPreference("download_app_bundle"));

        AllTransferableCategories all = new AllTransferableCategories();
        TransferableCategory photos = new TransferableCategory("photos.sync", 2, 500000L, 0L);
        photos.setTransferredFiles(2);
        all.add(photos);
        Bundle done = new Bundle();
        done.putSerializable("tallies", all);
        done.putString("item_category_name", "photos.sync");
        progress(done);
        sheet.dismiss();

        Intent next = TransferScreensSupport.nextScreen(app, 5000);
        assertNotNull(next);
        assertEquals(ClientTransferSummaryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void itemErrorsWithProgressBetweenAreNoLostConnection() {
        TransferScreensSupport.open(ClientInProgressActivity.class);
        AllTransferableCategories all = new AllTransferableCategories();
        TransferableCategory photos = new TransferableCategory("photos.sync", 20, 500000L, 400000L);
        all.add(photos);
        for (int errors : new int[] {5, 0, 5}) {
            photos.setTransferredFiles(photos.getTransferredFiles() + 1);
            Bundle report = new Bundle();
            report.putSerializable("tallies", all);
            report.putString("item_category_name", "photos.sync");
            report.putInt("item_error_count", errors);
            progress(report);
        }
        String lost = app.getString(R.string.mct_target_connection_lost_header_msg);
        assertFalse("no lost connection while the transfer runs",
                TransferScreensSupport.shows(ShadowDialog.getLatestDialog(), lost));
    }

    @Test
    public void progressWithoutDataIsALostConnection() {
        TransferScreensSupport.open(ClientInProgressActivity.class);
        progress(new Bundle());
        String lost = app.getString(R.string.mct_target_connection_lost_header_msg);
        assertTrue("lost connection told", TransferScreensSupport.waitFor(3000,
                () -> TransferScreensSupport.shows(ShadowDialog.getLatestDialog(), lost)));
    }
}
