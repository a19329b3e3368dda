package com.vallevel.httpclient;

import java.io.InputStream;
import java.util.Map;

/**
 * Answer of an HTTP request: status, headers and body; close() releases the connection.
 */
public interface IHttpResponse
{
    int getStatusCode();

    InputStream getContent();

    Map<String, String> getResponseHeaders();

    void close();
}
