package com.bridato.syncdrive.android.model.transport;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * State of the upload queue. This app keeps no upload queue of its own, so the pause reasons that
 * only apply to it (such as roaming) are not enabled.
 */
@Singleton
public class UploadQueueState {

    private final boolean mSyncDriveSpecificPauseReasonsEnabled;

    @Inject
    public UploadQueueState() {
        mSyncDriveSpecificPauseReasonsEnabled = false;
    }

    public boolean isSyncDriveSpecificPauseReasonsEnabled() {
        return mSyncDriveSpecificPauseReasonsEnabled;
    }
}
