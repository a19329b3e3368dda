package com.vallevel.httpclient;

import com.vallevel.httpclient.impl.UrlConnectionImpl;

/**
 * Makes the HTTP client of the request manager. A service config may name another factory class
 * (IHttpClientFactory) to replace the default one.
 */
public class BHttpClientFactory
{
    public interface IHttpClientFactory
    {
        IHttpClient create(int maxConnections, int connectionTimeout);
    }

    public static IHttpClient create(int maxConnections, int connectionTimeout)
    {
        return new UrlConnectionImpl(maxConnections, connectionTimeout);
    }
}
