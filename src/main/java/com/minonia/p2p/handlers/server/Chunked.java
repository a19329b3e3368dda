package com.minonia.p2p.handlers.server;

import com.minonia.p2p.utilities.RangeParser;

/**
 * A part of an item's content, given by its byte range.
 */
public abstract class Chunked {
    final RangeParser.Range range;

    Chunked(RangeParser.Range range) {
        this.range = range;
    }

    public RangeParser.Range getRange() {
        return range;
    }
}
