/*
 * Runs one pairing or resume step entirely inside its constructor, on top of the state set up by
 * HeadlessMCTHelperRoot. It first waits for the superclass's connecting flag to clear and sets the
 * destination. For resume_restore it resumes the restore and reports completion. Otherwise it
 * broadcasts readiness and starts pairing: a non-source device pairs over P2P or OTG, and a source
 * device gathers content on a background thread. Any exception, including an interrupted wait,
 * ends in a status broadcast and a log entry.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;

/**
 * Helper class for pairing source and target
 *
 */
public class PairingHelper extends HeadlessMCTHelperRoot {
    protected static String TAG = "PairingHelper";

    public PairingHelper(LauncherIntentService caller, Context context, Application app, String mode, String sourceID, String sourceVersion,
                         String source, String action, String version, String target, String destination, UsbDevice otgDevice) {
        super( caller, context,app, mode, sourceID, sourceVersion, action);

        try {
            // This polls in 100 ms steps until mIsConnecting clears, blocking the thread that
            // calls the constructor the whole time; an interrupt lands in the InterruptedException
            // handler below.
            while (mIsConnecting) {
                Thread.sleep(100);
            }

            setDestination( destination );

            if (action.contentEquals("resume_restore")) {

                // DC_UPLOAD_IN_PROGRESS is static, so it is shared through the superclass. It is
                // true only from resumeRestore through the done broadcast and is cleared before
                // the upload event is broadcast.
                HeadlessMCTHelperRoot.DC_UPLOAD_IN_PROGRESS=true;
                mLog.d(TAG, "Calling resumeRestore");
                mServiceInterface.resumeRestore();
                mLog.d(TAG, "Calling sendBARTDoneBroadcast");
                sendBARTDoneBroadcast();
                mLog.d(TAG, "sending DC_EVENT_UPLOAD_DC_RECORDS");
                HeadlessMCTHelperRoot.DC_UPLOAD_IN_PROGRESS=false;
                Intent dcIntent = new Intent("com.minonia.mct.android.ui.launcher_dc_event");

                dcIntent.putExtra("LAUNCHER_DC_EVENT_ID",LauncherIntentService.DC_EVENT_UPLOAD_DC_RECORDS);
                MCTBroadcastManager.getInstance(mContext).sendBroadcast(dcIntent);
            } else {

                Intent msgIntent = new Intent("com.minonia.mct.android.ui.mct_ready_to_pair");

                if (mtransferMode.contentEquals("source")) {
                    MctUpdateBroadcast.broadcastUpdate(mContext, 4);
                } else if (mtransferMode.contentEquals("target")) {
                    MctUpdateBroadcast.broadcastUpdate(mContext, 3);
                }

                if (!mtransferMode.contentEquals("source")) {

                    // A non-empty source identifier selects P2P pairing; otherwise an attached OTG
                    // device is used, and with neither, no pairing call is made.
                    if (source != null && source.length() > 0)
                        pairP2p(action, source, version, target);
                    else if (otgDevice != null)
                        pairOtg(action ,otgDevice, version, target);

                } else { // if source
                    try {
                        // Content gathering runs on its own thread, so the constructor returns
                        // without waiting for it; the last argument tells gatherContent whether a
                        // source identifier was supplied.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                gatherContent("p2p", "source", source != null);
                            }
                        });
                        t.start();


                    } catch (Exception e) {
                    }
                }
            }
        } catch (InterruptedException caught) {
            MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);
            mLog.e(TAG, "InterruptedException in PairingHelper");
        }
        catch ( Exception e ) {
            MctUpdateBroadcast.broadcastUpdate(mContext, 8, null);
            mLog.e(TAG, "Exception in PairingHelper");
        }


    }

}
