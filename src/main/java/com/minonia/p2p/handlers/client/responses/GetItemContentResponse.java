/*
 * Holds the client-side result of a get-item-content request. Each factory method fixes the HTTP
 * status for one outcome, and only createSuccess supplies a body stream. The constructor parses a
 * "content-range" header, if there is one, into a Range once. createError passes no headers, so
 * its range and its server identity stay null.
 */
package com.minonia.p2p.handlers.client.responses;

import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser;

import java.io.InputStream;
import java.util.Map;

public class GetItemContentResponse extends Response{
    /**
     * Null when the headers are null or have no "content-range" entry.
     */
    final RangeParser.Range range;
    protected GetItemContentResponse(HttpStatus status, Map<String, String> headers, InputStream inputStream, Exception exception) {
        super(status, inputStream, headers, exception);
        // Runs after super has stored the headers, so parseRange can read them.
        this.range = parseRange();
    }

    public static GetItemContentResponse createNotFound(Map<String, String> headers) {
        return new GetItemContentResponse(HttpStatus.NOT_FOUND, headers, null, null);
    }

    public static GetItemContentResponse createError(Exception e) {
        return new GetItemContentResponse(HttpStatus.INTERNAL_ERROR, null, null, e);
    }

    public static GetItemContentResponse createUnAuthorized(Map<String, String> headers) {
        return new GetItemContentResponse(HttpStatus.UNAUTHORIZED, headers, null, null);
    }

    public static GetItemContentResponse createSuccess(Map<String, String> headers, InputStream inputStream) {
        return new GetItemContentResponse(HttpStatus.OK, headers, inputStream, null);
    }

    public static GetItemContentResponse createRangeNotSatisfiable(Map<String, String> headers) {
        return new GetItemContentResponse(HttpStatus.RANGE_NOT_SATISFIABLE, headers, null, null);
    }

    public RangeParser.Range getRange() {
        return range;
    }

    RangeParser.Range parseRange() {
        // The key is matched exactly in lowercase, so a map keyed "Content-Range" yields no range.
        if (headers != null && headers.containsKey("content-range"))
            return RangeParser.parse(headers.get("content-range"));

        return null;
    }

    public boolean success() {
        // Both conditions must hold, so an OK status without a stream still reports failure.
        return status.getRequestStatus() == HttpStatus.OK.getRequestStatus() && inputStream != null;
    }

}
