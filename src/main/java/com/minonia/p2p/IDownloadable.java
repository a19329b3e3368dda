package com.minonia.p2p;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetItemChunkedCallback;
import com.minonia.p2p.containers.Item;

/**
 * Fetches an item's content from a peer, whole or by byte range.
 */
public interface IDownloadable {

    void getItem(Item item, int requestId, IGetItemCallback itemCallback);

    void getItemChunked(Item item, long start, long length, int requestId, IGetItemChunkedCallback itemChunkedCallback);
}
