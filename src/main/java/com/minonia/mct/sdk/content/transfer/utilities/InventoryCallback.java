/*
 * Handles replies to a media inventory poll and signals the polling caller through a shared
 * one-element done flag. On success it rebuilds the local DB from the collection, saves the header
 * inventory as a preference, extracts the standard items, marks done, then sets mediaRetrieved and
 * the file-share mode. onUnauthorized and error only mark done. The two notReady variants
 * broadcast progress on ACTION_GET_CONTENT_PROGRESS, record the percentage on the wrapper, and
 * sleep for retryDelaySeconds before they return with done still false, so the caller polls again.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;
import android.os.Bundle;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.utilities.Utilities;

class InventoryCallback implements IItemCollectionCallback {

    final ServiceWrapperStub outer;
    final boolean[] done;
    /**
     * Delay in seconds applied after each not-ready reply; a value of 3 gives a 3000 ms sleep.
     */
    final int retryDelaySeconds;

    InventoryCallback( final ServiceWrapperStub outer, final boolean[] done, final int retryDelaySeconds ) {
        this.outer = outer;
        this.done = done;
        this.retryDelaySeconds = retryDelaySeconds;
    }

    @Override
    public void onUnauthorized() {
        Logging.logDebug("getInventoryLoop", "http request for getItems : unAuthorized");
        done[0] = true;
    }

    @Override
    public void success(final ItemCollection itemCollection) {
        Logging.logDebug("getInventoryLoop", "http request for getItems : SUCCESS");
        final DB db = new DB(outer.serviceWrapper.context);
        // The DB is cleared before it is populated, so items from an earlier poll do not remain
        // alongside the new collection.
        db.clear();
        Utilities.saveStringPreference("inventory", itemCollection.getHeaderInventory());
        outer.serviceWrapper.extractStandardItems(itemCollection);
        db.populate(itemCollection);
        db.close();
        // done[0] becomes true before mediaRetrieved and the file-share mode are set, so a caller
        // watching done[0] can resume before those two updates are made.
        done[0] = true;
        outer.serviceWrapper.mediaRetrieved = true;
        FileShareContent.getInstance().setFileShareMode(itemCollection.isSharedMode());
        Logging.logDebug("getInventoryLoop", "populated final inventory; fileShare=" + FileShareContent.getInstance().isFileShareMode());
    }

    @Override
    public void error(final P2PException ex) {
        Logging.logDebug("getInventoryLoop", "http request for getItems : P2PException " + ex.toString());
        done[0] = true;
    }

    @Override
    public void notReady(final int mediaProgressPercentage, final Progress mediaProgress) {
        Logging.logDebug("getInventoryLoop", "http request for getItems : NOTREADY");
        Logging.logDebug("getInventoryLoop", "Got retrieval progress of " + mediaProgress);
        final Bundle bundle = new Bundle();
        // The progress extra is added only when progress is present, so receivers must handle it
        // being absent; the percentage extra is added on every call.
        if (mediaProgress != null) {
            bundle.putSerializable("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS.EXTRA", mediaProgress);
        }
        bundle.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", mediaProgressPercentage);
        final Intent intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
        intent.putExtras(bundle);
        MCTBroadcastManager.getInstance(outer.serviceWrapper.context).sendBroadcast(intent);
        // Kept on the wrapper as the latest reported percentage.
        outer.serviceWrapper.mediaProgressPercentage = mediaProgressPercentage;
        // wait before the inventory is polled again
        try {
            Thread.sleep(retryDelaySeconds * 1000);
        } catch (InterruptedException ex) {
        }
    }

    @Override
    public void notReady(final int mediaProgressPercentage, final String partialInventory) {
        Logging.logDebug("getInventoryLoop", "http request for getItems : NOTREADY2");
        Logging.logDebug("getInventoryLoop", "Got retrieval progress of " + partialInventory);
        final Bundle bundle = new Bundle();
        // A null partial inventory goes out as an empty string in both extras and resets the
        // wrapper's percentage to 0. The assignment after the broadcast then replaces that 0 with
        // the reported value.
        String partialInventoryOrEmpty = partialInventory;
        if (partialInventory == null) {
            outer.serviceWrapper.mediaProgressPercentage = 0;
            partialInventoryOrEmpty = "";
        }
        bundle.putSerializable("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS.EXTRA", partialInventoryOrEmpty);
        bundle.putInt("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", mediaProgressPercentage);
        // The same text is also sent as a String under a second key, partial-inventory.
        bundle.putString("partial-inventory", partialInventoryOrEmpty);
        final Intent intent = new Intent("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS");
        intent.putExtras(bundle);
        MCTBroadcastManager.getInstance(outer.serviceWrapper.context).sendBroadcast(intent);
        outer.serviceWrapper.mediaProgressPercentage = mediaProgressPercentage;
        try {
            Thread.sleep(retryDelaySeconds * 1000);
        } catch (InterruptedException ex) {
        }
    }
}
