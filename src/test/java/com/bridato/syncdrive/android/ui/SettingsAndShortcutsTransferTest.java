package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientAppShortcutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperManagerShadow;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.p2p.containers.ItemCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Settings and app shortcuts go from the old phone to the new one in a whole transfer (the app
 * plays both phones), and the run ends on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndShortcutsTransferTest {

    private final List<Intent> sourceScreens = new ArrayList<>();

    @Test
    public void settingsOfTheOldPhoneArriveOnTheNewOne() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : new String[] {"HomeNet", "OfficeNet"}) {
            WifiConfiguration network = new WifiConfiguration();
            network.SSID = "\"" + ssid + "\"";
            network.preSharedKey = "\"secret\"";
            wifi.addNetwork(network);
        }
        Bitmap wallpaper = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLUE);
        WallpaperManager.getInstance(app).setBitmap(wallpaper);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int mediaMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, mediaMax, 0);
        EndToEndSupport.startSource();
        // the new phone starts with its own wallpaper and volume
        WallpaperManagerShadow.reset();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        ClientDynamicInventorySelectionActivity picker = EndToEndSupport.pair(app);
        ContentSelectionAdapter rows = (ContentSelectionAdapter) ((ListView) picker.findViewById(R.id.items)).getAdapter();
        MctSelection settings = rows.getItem("settings.sync");
        // two parts: the Wi-Fi networks (the first one carries the sound settings) and the wallpaper
        assertEquals(2, settings.getCount());
        assertTrue(settings.isChecked());

        Intent next = EndToEndSupport.transfer(app, picker, sourceScreens);
        assertNotNull("the transfer ends", next);
        assertEquals(ClientTransferSummaryActivity.class.getName(), next.getComponent().getClassName());
        ClientTransferSummaryActivity summary = TransferScreensSupport.open(ClientTransferSummaryActivity.class, next);
        ExpandableListView list = summary.findViewById(R.id.expandlist_view);
        assertTrue("summary computed", TransferScreensSupport.waitFor(5000, () -> list.getExpandableListAdapter() != null));
        List<String> restored = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            ItemCategory row = (ItemCategory) list.getExpandableListAdapter().getGroup(i);
            if (row.getCompletedFiles() == 1) {
                restored.add(row.getName());
            }
        }
        assertTrue(restored.toString(), restored.containsAll(Arrays.asList("wallpaper_settings", "media_volume")));
        Bitmap arrived = ((BitmapDrawable) WallpaperManager.getInstance(app).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, arrived.getPixel(0, 0));
        assertEquals(mediaMax, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void appsAreOfferedAsShortcutsAndTheRunEndsOnBothPhones() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PackageManager packages = app.getPackageManager();
        for (String name : new String[] {"Notes", "Maps"}) {
            String packageName = "com.example." + name.toLowerCase();
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.nonLocalizedLabel = name;
            shadowOf(packages).installPackage(info);
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(packages).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(packages).addIntentFilterForActivity(main, launcher);
            // installed from a store: app shortcuts are made only of apps with a recorded installer
            packages.setInstallerPackageName(packageName, "com.android.vending");
        }
        EndToEndSupport.startSource();
        // the new phone lacks both apps
        shadowOf(packages).removePackage("com.example.notes");
        shadowOf(packages).removePackage("com.example.maps");

        ClientDynamicInventorySelectionActivity picker = EndToEndSupport.pair(app);
        ContentSelectionAdapter rows = (ContentSelectionAdapter) ((ListView) picker.findViewById(R.id.items)).getAdapter();
        assertEquals(2, rows.getItem("application_shortcuts.sync").getCount());

        Intent next = EndToEndSupport.transfer(app, picker, sourceScreens);
        assertNotNull("the transfer ends", next);
        assertEquals(ClientAppShortcutActivity.class.getName(), next.getComponent().getClassName());
        ClientAppShortcutActivity shortcuts = TransferScreensSupport.open(ClientAppShortcutActivity.class, next);
        ListView offered = shortcuts.findViewById(R.id.appShortcut_List);
        assertTrue("the apps are offered", TransferScreensSupport.waitFor(10000,
                () -> offered.getAdapter() != null && offered.getAdapter().getCount() == 2));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < offered.getAdapter().getCount(); i++) {
            labels.add(((ApplicationShortcut) offered.getAdapter().getItem(i)).getShortLabel());
        }
        assertEquals("[Maps, Notes]", new TreeSet<>(labels).toString());

        shortcuts.findViewById(R.id.appShortcutContinueButton).performClick();
        next = EndToEndSupport.nextScreen(app, 5000, sourceScreens);
        assertEquals(ClientTransferSummaryActivity.class.getName(), next.getComponent().getClassName());
        TransferScreensSupport.open(ClientTransferSummaryActivity.class, next).findViewById(R.id.next_btn).performClick();
        next = EndToEndSupport.nextScreen(app, 10000, sourceScreens);
        assertEquals(InAppFeedbackActivity.class.getName(), next.getComponent().getClassName());
        // no feedback given
        TransferScreensSupport.open(InAppFeedbackActivity.class, next).onBackPressed();
        next = EndToEndSupport.nextScreen(app, 5000, sourceScreens);
        assertEquals(ClientExitActivity.class.getName(), next.getComponent().getClassName());
        TransferScreensSupport.open(ClientExitActivity.class, next).findViewById(R.id.exit_btn).performClick();

        // the old phone shows its end screen
        Intent end = EndToEndSupport.sourceScreen(app, TransferConstants.ACTION_SERVER_END_ACTIVITY, 10000, sourceScreens);
        assertNotNull("the old phone's end screen opens", end);
        assertEquals(ContentTransferServerEnd.class.getName(), packages.resolveActivity(end, 0).activityInfo.name);
        ContentTransferServerEnd source = TransferScreensSupport.open(ContentTransferServerEnd.class, end);
        assertEquals(app.getString(R.string.mct_content_end_message),
                ((TextView) source.findViewById(R.id.content_end_text)).getText().toString());
    }
}
