package com.minonia.syncdrive.android.nab.api;

/**
 * Listener of a sync's progress, given to initiateSyncNow.
 */
public interface ISyncProgressListener {
}
