/*
 * Tracks whether a full-inventory request has finished through a one-element done flag shared with
 * the caller. Success, error and onUnauthorized all set done[0]. Both notReady variants instead
 * block the calling thread for contentPairingSleep seconds and leave the flag false, so a caller
 * that loops on done[0] goes round again. The item collection itself is only logged, not stored.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;

class FullInventoryCallback implements IItemCollectionCallback {

    final ServiceWrapperStub outer;
    final boolean[] done;

    FullInventoryCallback( final ServiceWrapperStub outer, final boolean[] done ) {
        this.outer = outer;
        this.done = done;
    }

    @Override
    public void onUnauthorized() {
        done[0] = true;
    }

    @Override
    public void success(final ItemCollection itemCollection) {
        Logging.logDebug("getItemsFromUserInventory", "Got full inventory");
        done[0] = true;
    }

    @Override
    public void error(final P2PException ex) {
        done[0] = true;
    }

    @Override
    public void notReady(final int retryAfter, final Progress progress) {
        Logging.logDebug("getItemsFromUserInventory", "Got retrieval progress of " + progress);
        try {
            // contentPairingSleep is in seconds and the peer's retryAfter is not used; a value of
            // 5 sleeps for 5000 ms.
            Thread.sleep(outer.serviceWrapper.contentPairingSleep * 1000);
        } catch (InterruptedException ex) {
        }
    }

    @Override
    public void notReady(final int retryAfter, final String message) {
        Logging.logDebug("getItemsFromUserInventory", "Got retrieval progress of " + message);
        try {
            Thread.sleep(outer.serviceWrapper.contentPairingSleep * 1000);
        } catch (InterruptedException ex) {
        }
    }
}
