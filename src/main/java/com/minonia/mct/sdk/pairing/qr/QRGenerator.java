/*
 * Draws a QR code for the given text into a new ARGB_8888 bitmap of the requested size, using
 * ZXing's QRCodeWriter for the module matrix.
 */
package com.minonia.mct.sdk.pairing.qr;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRGenerator {

    public static Bitmap generate(final String data, final int width, final int height) {
        Bitmap return_value = null;

        try {
            final QRCodeWriter qrCodeWriter = new QRCodeWriter();
            final BitMatrix bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, width, height);

            return_value = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            for (int i=0; i<width; i++) {
                for (int j=0; j<height; j++) {
                    boolean isSet = bitMatrix.get(i, j);
                    // i is the x column and j the y row; set modules are black and the rest white.
                    return_value.setPixel(i, j, isSet?Color.BLACK:Color.WHITE);
                }
            }
        } catch (WriterException e) {
            // Nothing
        }

        // Null when ZXing cannot encode the data.
        return return_value;
    }

}
