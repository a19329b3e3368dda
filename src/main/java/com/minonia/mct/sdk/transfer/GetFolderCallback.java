package com.minonia.mct.sdk.transfer;

import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.util.Log;

/**
 * Keeps the items the peer lists for one folder; the result stays null when the peer answers
 * with an error, refuses the request or is not ready.
 */
class GetFolderCallback implements IItemCollectionCallback {

    private static final String TAG = "GetFolderCallback";

    private final Log mLog;
    private final Folder mFolder;
    private ItemCollection mResult;

    GetFolderCallback(Log log, Folder folder) {
        mLog = log;
        mFolder = folder;
    }

    ItemCollection getResult() {
        return mResult;
    }

    @Override
    public void success(ItemCollection items) {
        mResult = items;
    }

    @Override
    public void notReady(int retryAfter, Progress progress) {
        mLog.d(TAG, "folder %s not ready, retry after %d", mFolder.getId(), retryAfter);
    }

    @Override
    public void notReady(int retryAfter, String message) {
        mLog.d(TAG, "folder %s not ready (%s), retry after %d", mFolder.getId(), message, retryAfter);
    }

    @Override
    public void onUnauthorized() {
        mLog.w(TAG, "folder %s: unauthorized", mFolder.getId());
    }

    @Override
    public void error(P2PException ex) {
        mLog.w(TAG, "folder " + mFolder.getId(), ex);
    }
}
