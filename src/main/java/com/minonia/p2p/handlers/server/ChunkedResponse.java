/*
 * Pairs a byte range, kept by the parent Chunked, with the MIME type and the stream of content to
 * be served for that range.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.utilities.RangeParser;

import java.io.InputStream;

public class ChunkedResponse extends Chunked {
    final String mimeType;
    final InputStream stream;

    public ChunkedResponse(RangeParser.Range range, String mimeType, InputStream stream){
        super(range);
        this.mimeType = mimeType;
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }


    public String getMimeType() {
        return mimeType;
    }
}
