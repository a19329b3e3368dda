package com.minonia.p2p.handlers.server;

import com.minonia.p2p.utilities.RangeParser;

/**
 * The range of an item's content that a peer asked for; the server callback answers it with a
 * ChunkedResponse.
 */
public class ChunkedRequest extends Chunked {
    final String id;

    public ChunkedRequest(RangeParser.Range range, String id) {
        super(range);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
