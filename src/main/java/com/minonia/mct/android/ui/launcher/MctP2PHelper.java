/*
 * Prepares a peer-to-peer content transfer from a QR code string. The constructor initializes the
 * base helper and, if mServiceInterface is still null, waits for connecting to finish. It then
 * sets the encryption key and source IP address read from the QR code and starts gatherContent on
 * a new background thread.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;

import com.minonia.mct.sdk.pairing.qr.QRCode;

public class MctP2PHelper extends HeadlessMCTHelperRoot {
    /**
     *   Class TAG
     */
    protected static String TAG = MctP2PHelper.class.getSimpleName();

    public MctP2PHelper(LauncherIntentService LisInstance, final Context Con,
                  final Application Applic, final String SrcPlatform, final String DstPlatform,
                  final String Token, final String Qr, final String PreSelectedContent,
                  final String sObjectGraph, final String sClientId, final String sPin) {

        super(LisInstance, Con, Applic, SrcPlatform, DstPlatform,
                Token, PreSelectedContent);

        // Waits 250 ms, then polls mIsConnecting every 50 ms, blocking the constructing thread; an
        // interrupt ends the wait early.
        if(mServiceInterface == null)
        {
            try {
                Thread.sleep(250, 0);
                while(mIsConnecting)
                {
                    Thread.sleep(50, 0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        final QRCode qrcode = new QRCode(Qr);
        setEncryptionKey(qrcode.getEncryptionKey());
        setSourceIpAddress(qrcode.getIp());

        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    gatherContent(Token, PreSelectedContent, true);
                }
            }).start();
        }catch (Exception err)
        {

        }
    }
}
