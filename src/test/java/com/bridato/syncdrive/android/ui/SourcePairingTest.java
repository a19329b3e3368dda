package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPinActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerPinReceiver;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.pairing.qr.QRCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;

/**
 * The old phone's pairing: its transfer server listens, the QR code carries this phone's address,
 * the server's port and the key; the manual screen shows address and port, and the PIN the new
 * phone asks for opens on its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcePairingTest {

    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = TransferScreensSupport.startTransferService();
        TransferServiceRemoteInterface service = MctLauncherWrapper.get_mServiceInterface();
        assertNotNull("transfer service bound", service);
        // the launcher service starts the transfer server and announces its port
        MctLauncherWrapper launcher = MctLauncherWrapper.getInstance(app);
        assertTrue("server started", TransferScreensSupport.waitFor(20000,
                () -> launcher.getServerPort() > 0 && launcher.getServerPort() == service.getServerPort()));
        port = service.getServerPort();
    }

    @Test
    public void qrCodeCarriesAddressPortAndKeyOfTheServingPhone() throws Exception {
        assertTrue(port > 0);
        new Socket("127.0.0.1", port).close();

        QRCodeGenerator screen = TransferScreensSupport.open(QRCodeGenerator.class);
        ImageView image = screen.findViewById(R.id.qrcode);
        assertTrue("QR code shown", TransferScreensSupport.waitFor(20000,
                () -> image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap() != null));

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        QRCode code = new QRCode(screen.decodeQRCode(shown));
        assertEquals(port, code.getPort());
        assertEquals(((TextView) screen.findViewById(R.id.textView_ip)).getText().toString(), code.getIp());
        assertEquals(String.valueOf(port), ((TextView) screen.findViewById(R.id.textView_port)).getText().toString());
        assertEquals(MctLauncherWrapper.getInstance(app).getEncryptionKey(), code.getEncryptionKey());
    }

    @Test
    public void manualPairingShowsPortThenThePinTheOtherPhoneAskedFor() {
        ActivityController<ServerIpAndPortDisplayActivity> manual =
                Robolectric.buildActivity(ServerIpAndPortDisplayActivity.class).setup();
        assertEquals(String.valueOf(port),
                ((TextView) manual.get().findViewById(R.id.port_value)).getText().toString());

        Intent pin = new Intent(ServerPinReceiver.ACTION_SERVER_PIN_ACTIVITY);
        pin.putExtra("pin", "0427");
        MCTBroadcastManager.getInstance(app).sendBroadcast(pin);
        Intent next = TransferScreensSupport.nextScreen(app, 5000);
        assertNotNull("PIN screen opened", next);
        assertEquals(ContentTransferServerPinActivity.class.getName(), next.getComponent().getClassName());

        ContentTransferServerPinActivity pinScreen = TransferScreensSupport.open(ContentTransferServerPinActivity.class, next);
        assertEquals("0427", ((TextView) pinScreen.findViewById(R.id.pin)).getText().toString());
    }
}
