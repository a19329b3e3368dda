package com.bridato.syncdrive.android.ui.p2p.activities;

/**
 * Summary shown on the new phone when the transfer was stopped (by the user, a lost connection
 * or a failure) before it was complete. It lists what came and what did not, like the summary of
 * a finished transfer, under the stopped-transfer title; the stop reason is in the
 * "stop_summary_type" extra and in RESTORE_DETAILS/TRANSFER_STOP_REASON.
 */
public class ClientTransferStoppedSummaryActivity extends ClientTransferSummaryActivity {

    @Override
    protected Object getTag() {
        // AbstractTransferSummaryActivity picks the stopped-transfer title by this tag.
        return "MCT_TransferSummaryStopped";
    }
}
