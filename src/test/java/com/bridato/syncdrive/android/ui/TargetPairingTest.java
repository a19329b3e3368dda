package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.controls.QRSurfaceView;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.sdk.pairing.qr.QRGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The new phone's pairing: the QR code read by the camera gives the old phone's address, port and
 * key; typed by hand, the address and port are refused while empty or malformed.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetPairingTest {

    private Application app;

    @Before
    public void setUp() {
        app = TransferScreensSupport.startTransferService();
    }

    /**
     * The other phone is this app's own transfer server on 127.0.0.1: asked by address and port,
     * it makes a PIN; a wrong PIN is refused, the right one lets the new phone fetch the content.
     */
    @Test
    public void pinFromTheOtherPhoneAuthenticatesAndAWrongOneIsRefused() throws Exception {
        TransferServiceRemoteInterface service = MctLauncherWrapper.get_mServiceInterface();
        MctLauncherWrapper launcher = MctLauncherWrapper.getInstance(app);
        assertTrue("the other phone serves", TransferScreensSupport.waitFor(20000,
                () -> launcher.getServerPort() > 0 && launcher.getServerPort() == service.getServerPort()));
        String pin = TransferScreensSupport.pinFromTheOtherPhone(app);
        assertNotNull("the other phone made a PIN", pin);

        ClientPinEntryActivity screen = TransferScreensSupport.open(ClientPinEntryActivity.class);
        EditText entry = screen.findViewById(R.id.pin);
        String wrong = "0000".equals(pin) ? "1111" : "0000";
        entry.setText(wrong);
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        String refusal = app.getString(R.string.mct_client_pin_error);
        assertTrue("wrong PIN refused", TransferScreensSupport.waitFor(15000,
                () -> TransferScreensSupport.shows(ShadowDialog.getLatestDialog(), refusal)));

        entry.setText(pin);
        entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent next = TransferScreensSupport.nextScreen(app, 30000);
        assertNotNull("authenticated: content picker opens", next);
        assertEquals(ClientDynamicInventorySelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void manualEntryRefusesEmptyOrMalformedAddressAndPort() {
        ClientIpAndPortEntryActivity screen = TransferScreensSupport.open(ClientIpAndPortEntryActivity.class);
        EditText ip = screen.findViewById(R.id.ip_address);
        EditText port = screen.findViewById(R.id.port_value);
        View next = screen.findViewById(R.id.next);

        assertFalse("empty form", next.isEnabled());
        ip.setText("127.0.0.1");
        assertFalse("empty port", next.isEnabled());
        port.setText("65536");
        assertFalse("port out of range", next.isEnabled());
        port.setText("8080");
        assertTrue(next.isEnabled());
        ip.setText("127.0.0");
        assertFalse("three parts", next.isEnabled());
        ip.setText("127.0.0.256");
        assertFalse("part over 255", next.isEnabled());
        ip.setText("a.b.c.d");
        assertFalse("not numbers", next.isEnabled());
    }

    @Test
    public void scannedQrImageGivesAddressPortAndKey() throws Exception {
        addBackCamera();
        QRCode sent = new QRCode(QRCode.Os.android, "127.0.0.1", 4567, "HomeNet", "", "k3yK3yk3yK3yk3yK", "7.1");

        MCTQRCodeScanning screen = TransferScreensSupport.open(MCTQRCodeScanning.class);
        showToCamera(screen, QRGenerator.generate(sent.toString(), 220, 220));

        QRCode read = (QRCode) field(MctContentRetrievingAbstractActivity.class, "mQRCode").get(null);
        assertNotNull("QR code decoded", read);
        assertEquals("127.0.0.1", read.getIp());
        assertEquals(4567, read.getPort());
        assertEquals("k3yK3yk3yK3yk3yK", read.getEncryptionKey());
        assertEquals(QRCode.Os.android, read.getOs());
    }

    /** A back camera for the scanner; added before the scanning screen opens. */
    static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Shows the QR code to the scanning screen's camera, as one preview frame. */
    static void showToCamera(MCTQRCodeScanning screen, Bitmap qr) throws Exception {
        if (screen.tabHost != null) {
            // the QR code is read on the Wi-Fi tab (the cable tab ignores scans)
            screen.tabHost.setCurrentTab(0);
        }
        QRSurfaceView scanner = screen.findViewById(R.id.qrscanner);
        scanner.surfaceChanged(scanner.getHolder(), 0, 640, 480);
        Camera.Size size = (Camera.Size) field(QRSurfaceView.class, "lastSize").get(scanner);
        Camera camera = (Camera) field(QRSurfaceView.class, "camera").get(scanner);
        assertNotNull("camera preview started", size);
        scanner.onPreviewFrame(frameOf(qr, size.width, size.height), camera);
    }

    /** A camera frame (NV21: luminance, then chroma) showing the bitmap on white. */
    private static byte[] frameOf(Bitmap qr, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight() && top + y < height; y++) {
            for (int x = 0; x < qr.getWidth() && left + x < width; x++) {
                int c = qr.getPixel(x, y);
                int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                frame[(top + y) * width + left + x] = (byte) lum;
            }
        }
        for (int i = width * height; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
