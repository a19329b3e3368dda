package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Content;

import java.io.InputStream;

/**
 * Raw content of one type that the server callback hands out, with its MIME type.
 */
public class RawContentResult extends Content {

    public RawContentResult(InputStream stream, String mimeType) {
        super(stream, mimeType);
    }
}
