/*
 * Wraps a header map and reads or writes its os entry as an Os value.
 */
package com.minonia.p2p.helpers;

import com.minonia.p2p.HttpConstants;
import com.minonia.p2p.containers.Os;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to extract mapped header elements to specific data conversions
 */
public class HeaderParser implements HttpConstants {

    private final Map<String, String> headers;

    /**
     * Keeps the given map itself, so setOs writes into the caller's map.
     */
    public HeaderParser(Map<String, String> headers) {
        this.headers = headers;
    }

    public HeaderParser() {
        this(new HashMap<String, String>());
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Os getOs() {
        // A missing os header gives Os.unknown; a present one is converted by Os.fromString.
        return headers.containsKey("os") ? Os.fromString(headers.get("os")) : Os.unknown;
    }

    public void setOs(Os os) {
        headers.put("os", os.toString());
    }
}
