package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity;
import com.minonia.mct.sdk.pairing.qr.QRCode;

/**
 * The new phone's content picker: retrieves the old phone's inventory over the paired link, lists
 * it for the user to choose from and opens the transfer progress with that choice.
 */
public class ClientDynamicInventorySelectionActivity extends AbstractSelectDynamicContentActivity {

    private static final String LOG_TAG = "ClientDynamicInventorySelection";

    private QRCode.Os mSourceOs;
    private Thread mRetrievingThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(SOURCE_PARAMETER_QRCODE_IP_OBJ)) {
            sourceIpAddress = getIntent().getStringExtra(SOURCE_PARAMETER_QRCODE_IP_OBJ);
        }
        mSourceOs = (QRCode.Os) getIntent().getSerializableExtra(SOURCE_PARAMETER_QRCODE_OS_OBJ);
        startContentRetrieving();
    }

    /**
     * Fetches the inventory off the UI thread, then fills the list or reports the failure.
     */
    protected synchronized void startContentRetrieving() {
        if (mRetrievingThread != null && mRetrievingThread.isAlive()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onContentRetrieving();
            }
        });
        mRetrievingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean retrieved = isContentRetrieved();
                mLog.d(LOG_TAG, "content retrieved=%b", retrieved);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (retrieved) {
                            populateSelection(mSourceOs);
                        } else {
                            handleContentRetrievingError("getMedia");
                        }
                    }
                });
            }
        });
        mRetrievingThread.start();
    }

    @Override
    protected void continueContentRetrieving() {
        startContentRetrieving();
    }

    @Override
    protected String getServerSsid() {
        return getConnectedSSid();
    }

    @Override
    protected void onContentRetrieving() {
        showProgressDialog(R.string.mct_client_retrieving_content);
    }

    @Override
    protected void handleContentRetrievingError(String method) {
        mLog.e(LOG_TAG, "content retrieving failed in %s", method);
        mDataCollectionWrapper.getLocalCollection().getErrors().add(202);
        showMctError(getString(R.string.mct_client_pair_cannot_connect_title),
                getString(R.string.mct_client_pair_cannot_connect), true);
    }

    @Override
    protected void startTransferScreen() {
        startActivity(ClientInProgressActivity.class);
        finish();
    }

    @Override
    protected Object getTag() {
        return "MCT_ContentSelectionTarget";
    }
}
