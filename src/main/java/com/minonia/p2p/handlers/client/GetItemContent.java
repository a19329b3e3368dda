/*
 * Shared base for handlers that fetch content of a single item, holding that item for their
 * requests to the peer.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;

public abstract class GetItemContent extends CallbackRequestHandler {

    /**
     * May be null: GetItemsAsZip passes null because it works on a list.
     */
    protected final Item item;

    protected GetItemContent(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryption, int timeOut, Item item) {
        super(logging, configuration, peer, authorization, encryption, timeOut);
        this.item = item;
    }
}
