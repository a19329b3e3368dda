/*
 * Drives a transfer-in-progress screen. When the service connects, it registers a progress
 * broadcast receiver, creates a handler, and starts the transfer in OTG or network mode. Each
 * broadcast is reposted as a handler message so that updateProgress runs on the handler's looper.
 * updateProgress merges speed samples into mWireStatistic, tracks consecutive item errors, and
 * either passes totals and an ETA to the subclass or shows a lost-connection dialog. Pause,
 * resume, stop and resume-restore calls to the service each run on a new background thread.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.utils.MctUtils;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.Utilities;
import com.minonia.p2p.utilities.WireStatistic;

public abstract class AbstractTransferInProgressActivity extends ContentTransferBaseActivity {

    /**
     * Message code that separates progress messages from any other message sent to mHandler.
     */
    private static final int PROGRESS_RECEIVED = 245;
    /**
     * Once the running error total reaches this value, progress is no longer shown and the
     * lost-connection path is taken.
     */
    private final int MAX_CONSECUTIVE_ERRORS = 10;

    /**
     * Adds up item_error_count from consecutive progress bundles. A bundle with no item errors resets it.
     */
    private int consecutiveErrorsReported;

    private Handler mHandler;

    private BroadcastReceiver mProgressBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView();
        setActionBarTitle(R.string.mct_title_client_transferring);
        setControls();
        try {
            // Seeds the speed statistic with the service's current rate as a one-second sample, so
            // an ETA can be computed before the first progress broadcast carries wire statistics.
            if (mServiceInterface != null && mServiceInterface.getBytesPerSecond() > 0) {
                mWireStatistic.add(1000, mServiceInterface.getBytesPerSecond());
                mLog.d(TAG, "accumulate perceived service speed=%d (bytes/sec)",
                        mServiceInterface.getBytesPerSecond());
            }
        } catch (RemoteException e) {
            // ignored: no initial speed sample
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is only created once the service connects, so it may still be null here.
        if (mProgressBroadcastReceiver != null) {
            MCTBroadcastManager.getInstance(this).unregisterReceiver(mProgressBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onServiceConnected() {
        try {
            // The receiver is registered before the handler exists. handleProgress relies on
            // mHandler, so both must be set up before any broadcast is delivered.
            setupProgressReceiver(getProgressIntentFilter());
            setupHandler();
            // OTG mode skips the network availability check that startTransfer performs. Otherwise
            // the two start calls pass identical arguments.
            if (isOTGModeActive()) {
                startOTGTransfer();
            } else {
                startTransfer();
            }
        } catch (RemoteException e) {
            mLog.e(TAG, "ERROR, onServiceConnected()", e);
        }
    }

    protected IntentFilter getProgressIntentFilter() {
        return new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS");
    }

    protected void startOTGTransfer() throws RemoteException {
        if (mServiceInterface != null) {
            mServiceInterface.startTransfer(mMobileContentTransferUtils.getDestination().getAbsolutePath(),
                    "com.minonia.p2p.TRANSFER_PROGRESS",
                    "com.minonia.p2p.CANCEL_RESTORE", 5120,
                    getIsDownloadTransfer(), getAutoWifiForget());
        }
    }

    protected abstract boolean getIsDownloadTransfer();

    protected abstract boolean getAutoWifiForget();

    protected void startTransfer() throws RemoteException {
        if (mServiceInterface != null) {
            if (!mWifiStatusProvider.isAnyNetworkAvailable()) {
                showConnectionLostDialog();
            } else {
                mServiceInterface.startTransfer(mMobileContentTransferUtils.getDestination().getAbsolutePath(),
                        "com.minonia.p2p.TRANSFER_PROGRESS",
                        "com.minonia.p2p.CANCEL_RESTORE", 5120,
                        getIsDownloadTransfer(), getAutoWifiForget());
            }
        }
    }

    protected void launchResumeRestore() {

        if (mServiceInterface != null) {
            mLog.d(TAG, "prepare and start resumeRestore=%s", MctUtils.getCurrThreadStack());
            // The remote call runs off the calling thread. A RemoteException is only logged, so
            // the caller gets no failure signal.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mServiceInterface.resumeRestore();
                    } catch (RemoteException e) {
                        mLog.e(TAG, "Exception in resumeRestore");
                    }
                }
            }).start();
        }
    }

    private void setupProgressReceiver(final IntentFilter progressIntentFilter) {
        if (mProgressBroadcastReceiver == null) {
            mProgressBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleProgress(intent);
                }
            };
            MCTBroadcastManager.getInstance(this).registerReceiver(mProgressBroadcastReceiver, progressIntentFilter);
        }
    }

    private void setupHandler() {
        if (mHandler == null) {
            // Handler(Callback) binds to the looper of the thread running onServiceConnected.
            // Returning false for other message codes lets them fall through to default handling.
            mHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what != PROGRESS_RECEIVED) {
                        return false;
                    }
                    updateProgress(msg.getData());
                    return true;
                }
            });
        }
    }

    private void handleProgress(Intent intent) {
        Message handlerMessage = mHandler.obtainMessage(PROGRESS_RECEIVED);
        // The bundle is copied into the message unchanged. A broadcast without a "progress" extra
        // gives updateProgress a null bundle.
        handlerMessage.setData(intent.getBundleExtra("progress"));
        mHandler.sendMessage(handlerMessage);
    }

    protected void pauseTransfer() {

        // The service call runs on a fresh thread so the caller is not blocked. Errors are logged
        // and swallowed.
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != mServiceInterface) mServiceInterface.pauseTransfer();
                } catch (Exception e) {
                    mLog.e(TAG, "ERROR pauseTransfer()");
                }
            }
        });
        trd.start();
    }

    protected void resumeTransfer() {

        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != mServiceInterface) mServiceInterface.resumeTransfer();
                } catch (Exception e) {
                    mLog.e(TAG, "ERROR pauseTransfer()");
                }
            }
        });
        trd.start();
    }

    protected void stopTransfer() {

        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != mServiceInterface) {
                        mServiceInterface.stopTransfer();
                        mLog.d(TAG, "stopTransfer() was executed");
                    }
                } catch (Exception e) {
                    mLog.e(TAG, "ERROR stopTransfer()", e);
                }
            }
        });
        trd.start();
    }

    /**
     * Reads a progress bundle from the transfer service and updates the UI, or reports a lost connection.
     *
     * @param progressIntentExtra the progress bundle
     */
    private void updateProgress(Bundle progressIntentExtra) {
        String errDesc = progressIntentExtra.getString("item_last_exception", "");
        // A corrupted transfer ends processing before any other field is read. The error counter
        // and speed statistics stay unchanged for this bundle.
        if (errDesc != null && errDesc.contentEquals("CORRUPTED")) {
            showCorruptedTransferDialog();
            return;
        }

        Status tStatus = (Status) progressIntentExtra.getSerializable("item_status");

        AllTransferableCategories allTransfCats = (AllTransferableCategories) progressIntentExtra
                .getSerializable("tallies");

        String currCategory = progressIntentExtra.getString("item_category_name");

        WireStatistic wireStats = (WireStatistic) progressIntentExtra.getSerializable("wireStatistic");
        if (wireStats != null) {
            mWireStatistic.add(wireStats);
        }

        int lastItemErrors = progressIntentExtra.getInt("item_error_count");
        // Running total of item errors. For example, bundles reporting 3, then 4, give 7, and a
        // following bundle with 0 resets it to 0. Three bundles of 3, 4 and 3 reach 10, which
        // fails the check below.
        consecutiveErrorsReported = lastItemErrors > 0 ? consecutiveErrorsReported + lastItemErrors : 0;

        int extendedError = progressIntentExtra.getInt("item_extended_error", 0);
        if (extendedError > 0) { // actually has an error outcome to map
            int statusCode = Utilities.getProperStatusCode(extendedError, 0);
            mLog.d(TAG, "item error #%d reported, extended err=%d/mappedTo=%d, last exception=%s",
                    consecutiveErrorsReported, extendedError, statusCode, errDesc);
            // Stores the mapped status code when the mapping yields a nonzero value, otherwise the
            // raw extended error.
            mDataCollectionWrapper.getLocalCollection().getErrors().add(statusCode != 0 ? statusCode : extendedError);

        }
        // Without tallies in the bundle, they are rebuilt from the status's item categories.
        if (tStatus != null && allTransfCats == null) {
            allTransfCats = mMobileContentTransferUtils.getAllTransferableCategoriesFromItemCategories(tStatus
                    .getCategories());
        }
        if ((allTransfCats != null)
                && consecutiveErrorsReported < MAX_CONSECUTIVE_ERRORS) {

            long allCatSizeInBytes = allTransfCats.getSizeInBytes();
            long bytesTransferred = allTransfCats.getBytesTransferred();
            long bytesRemaining = allTransfCats.getBytesRemaining();

            long eta = mWireStatistic.calculateMilliseconds(bytesRemaining);

            // The local estimate from accumulated wire statistics is replaced by the service's own
            // ETA only when this bundle carried no wire statistics.
            if (wireStats == null && tStatus != null) {
                eta = tStatus.getEta();
            }

            // For example, an estimate of 4500 ms with bytes still remaining becomes 5500 ms. When
            // nothing remains, the estimate is left as is.
            eta += bytesRemaining > 0 ? 1000 : 0; // add a second while bytes remain

            TransferableCategory transferableCategory = mMobileContentTransferUtils.getCurrentTransferableCategory(
                    allTransfCats, currCategory);
            updateProgress(allTransfCats, eta, transferableCategory, bytesTransferred, allCatSizeInBytes);

            mLog.d(TAG, "updateProgress(UI): wirestats bytes remaining=%d, eta=%d, formatted=%s", bytesRemaining, eta,
                    mMobileContentTransferUtils.formatEta(eta));

        } else if (!isOTGModeActive()) { // too many errors or no progress data
            String statusName;
            if (tStatus == null) {
                statusName = "Unavail";
            } else if (tStatus.getStatus() == null) {
                statusName = "Undef";
            } else {
                statusName = tStatus.getStatus().toString();
            }
            mLog.d(TAG, "updateProgress(LOST CONNECTION): status=%s, countedErrors=%d", statusName,
                    consecutiveErrorsReported);
            showConnectionLostDialog();
        }
    }

    protected abstract void setupContentView();

    protected abstract void setControls();

    protected abstract void updateProgress(AllTransferableCategories allTransfCats, long eta,
            TransferableCategory transferableCategory, long bytesTransferred, long allCatSizeInBytes);

    protected abstract void showConnectionLostDialog();

    protected abstract void showCorruptedTransferDialog();
}
