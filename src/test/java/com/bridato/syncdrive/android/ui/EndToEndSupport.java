package com.bridato.syncdrive.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A whole transfer inside one app, which plays both phones: its launcher service gathers this
 * phone's content as the old phone, then the app as the new phone pairs by PIN with its own server
 * on 127.0.0.1, picks the content and fetches it. Screens that the old phone's side opens (by
 * their action, with no component) are kept apart from the new phone's.
 */
final class EndToEndSupport {

    private EndToEndSupport() {
    }

    /**
     * Starts the app and waits until its launcher service has gathered the old phone's content and
     * its server listens.
     */
    static Application startSource() throws ReflectiveOperationException {
        // the SDK is process-wide and its progress stays at 100 once there: a gathering of an
        // earlier test does not count
        Field progress = Mct.class.getDeclaredField("inventoryExtractionProgress");
        progress.setAccessible(true);
        progress.setInt(Mct.getInstance(), 0);
        Application app = TransferScreensSupport.startTransferService();
        TransferServiceRemoteInterface service = MctLauncherWrapper.get_mServiceInterface();
        if (!TransferScreensSupport.waitFor(30000, () -> Mct.getInstance().getInventoryExtractionProgress() == 100
                && MctLauncherWrapper.getInstance(app).getServerPort() == service.getServerPort())) {
            throw new AssertionError("the old phone's content was not gathered");
        }
        return app;
    }

    /**
     * The new phone pairs with the PIN that the old phone makes, and its content picker opens on
     * what the old phone offers.
     */
    static ClientDynamicInventorySelectionActivity pair(Application app) throws Exception {
        String pin = TransferScreensSupport.pinFromTheOtherPhone(app);
        if (pin == null) {
            throw new AssertionError("no PIN from the old phone");
        }
        EditText entry = TransferScreensSupport.open(ClientPinEntryActivity.class).findViewById(R.id.pin);
        entry.setText(pin);
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ClientDynamicInventorySelectionActivity picker = TransferScreensSupport.open(
                ClientDynamicInventorySelectionActivity.class, TransferScreensSupport.nextScreen(app, 30000));
        ListView rows = picker.findViewById(R.id.items);
        if (!TransferScreensSupport.waitFor(30000, () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0)) {
            throw new AssertionError("the picker lists nothing");
        }
        return picker;
    }

    /**
     * Transfers what the picker has chosen and returns the screen that the new phone opens when
     * the progress is done.
     */
    static Intent transfer(Application app, ClientDynamicInventorySelectionActivity picker, List<Intent> sourceScreens) {
        picker.findViewById(R.id.next_btn).performClick();
        TransferScreensSupport.open(ClientInProgressActivity.class, nextScreen(app, 5000, sourceScreens));
        return nextScreen(app, 60000, sourceScreens);
    }

    /**
     * The next screen of the new phone, waiting up to timeoutMs; the old phone's screens met on
     * the way are added to sourceScreens.
     */
    static Intent nextScreen(Application app, long timeoutMs, List<Intent> sourceScreens) {
        final Intent[] next = new Intent[1];
        TransferScreensSupport.waitFor(timeoutMs, () -> (next[0] = started(app, sourceScreens)) != null);
        return next[0];
    }

    /** The screen that the old phone's side opens by the given action, waiting up to timeoutMs. */
    static Intent sourceScreen(Application app, String action, long timeoutMs, List<Intent> sourceScreens) {
        final Intent[] screen = new Intent[1];
        TransferScreensSupport.waitFor(timeoutMs, () -> {
            started(app, sourceScreens);
            for (Intent source : sourceScreens) {
                if (action.equals(source.getAction())) {
                    screen[0] = source;
                }
            }
            return screen[0] != null;
        });
        return screen[0];
    }

    /** The new phone's next started screen, if any; the old phone's go to sourceScreens. */
    private static Intent started(Application app, List<Intent> sourceScreens) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null) {
                return started;
            }
            sourceScreens.add(started);
        }
        return null;
    }
}
