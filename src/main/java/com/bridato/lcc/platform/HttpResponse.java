package com.bridato.lcc.platform;

import java.io.InputStream;

/**
 * Status, headers and body stream of a finished HTTP request. The body may be null (HEAD, or a
 * response without one).
 */
public class HttpResponse {

    private final int _statusCode;
    private final KeyValuePair[] _headers;
    private final InputStream _content;

    public HttpResponse(int statusCode, KeyValuePair[] headers, InputStream content) {
        _statusCode = statusCode;
        _headers = headers;
        _content = content;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public KeyValuePair[] getHeaders() {
        return _headers;
    }

    public InputStream getContent() {
        return _content;
    }
}
