/*
 * Wraps an Apache DefaultHttpClient behind the IHttpClient interface to run GET, POST, PUT and
 * DELETE requests against a pooled, thread-safe connection manager. Every request first goes
 * through setRequestHeaders, which adds fixed cache and gzip headers, caller headers and, when
 * enabled, a preemptive Basic Authorization header built from the stored credentials. A response
 * interceptor swaps gzip-encoded entities for a decompressing wrapper before the verb method reads
 * them. Each verb method then copies the status, all headers and a fully buffered body into an
 * HttpResponseImpl. Transport failures yield null, while body-read failures yield a response with
 * null content.
 */
package com.vallevel.httpclient.impl;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.tools.Base64;
import com.vallevel.tools.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpClientImpl implements IHttpClient
{
    /**
     * Plain holder of an already-read response; close() releases nothing because the body stream
     * was buffered before construction.
     */
    public class HttpResponseImpl implements IHttpResponse
    {

        private int mStatusCode;
        private InputStream mContent;
        /**
         * Raw header array as received; converted to a map only on demand.
         */
        private Header[] _headers;

        protected HttpResponseImpl(int statusCode, InputStream content, Header[] headers)
        {
            mStatusCode = statusCode;
            mContent = content;
            _headers = headers;
        }

        @Override
        public int getStatusCode()
        {
            return mStatusCode;
        }

        @Override
        public InputStream getContent()
        {
            return mContent;
        }

        @Override
        public Map<String, String> getResponseHeaders()
        {
            // A fresh map is built on each call; repeated header names collapse to the last value
            // seen, so two Set-Cookie headers yield one entry.
            if (_headers != null)
            {
                Map<String, String> headers = new HashMap();
                
                for (Header header : _headers)
                    headers.put(header.getName(), header.getValue());
                
                return headers;
            }
            return null;
        }

        @Override
        public void close()
        {
        }

    }

    private static final String TAG                                   = "HttpClientImpl - ";
    private static final boolean LOCAL_DEBUG                          = CoreConfig.DEBUG && false;
    /**
     * One client per instance, shared by all request methods and shut down by cancel().
     */
    protected DefaultHttpClient                mHttpClient;
    private String                             _username;
    private String                             _password;
    /**
     * Off by default, so no Authorization header is added until sendFirstBasicAuthentication(true)
     * is called.
     */
    private boolean                            _bSendFirstBasicAuthentication;
    protected IoUtils.IStreamCopyListener _progressNotifier;
    private static final String HTTP_HEADER_FIELD_AUTHORIZATION = "Authorization";
    public HttpClientImpl(int maxParallelRequests, int timeout)
    {
        initConnection(maxParallelRequests, timeout);
    }

    private void initConnection(int maxParallelRequests, int timeout)
    {
        HttpParams httpParams = new BasicHttpParams();
        // Non-positive timeouts fall back to the default, e.g. timeout 0 gives 60000 ms, while
        // 5000 stays 5000 ms.
        int timeoutMs = 60 * 1000; //Default timeout of 60 sec
        if ( timeout > 0 )
        {
            timeoutMs = timeout;
        }
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
        // The same value bounds both the connect phase and each wait for socket data.
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        // Disables Expect: 100-continue, so request bodies are sent immediately rather than after
        // a server go-ahead.
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);
        // maxParallelRequests caps both the pool total and each host route, so with 4 a single
        // server can use all 4 connections.
        ConnManagerParams.setMaxTotalConnections(httpParams, maxParallelRequests);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams,
                new ConnPerRouteBean(maxParallelRequests));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(
                httpParams, schemeRegistry);

        mHttpClient = new DefaultHttpClient(threadSafeClientConnManager, httpParams);
        // Zero retries and no resending of already-sent requests, so any I/O failure reaches the
        // caller as a null response.
        mHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

        // Runs on every response before the verb methods see the entity; only the first gzip codec
        // in Content-Encoding triggers wrapping, then processing stops.
        mHttpClient.addResponseInterceptor(new HttpResponseInterceptor()
        {
            public void process(final HttpResponse response, final HttpContext context)
            {
                HttpEntity entity = response.getEntity();
                if (entity != null)
                {
                    Header ceheader = entity.getContentEncoding();
                    if (ceheader != null)
                    {
                        HeaderElement[] codecs = ceheader.getElements();
                        for (HeaderElement codec : codecs)
                        {
                            if (codec.getName().equalsIgnoreCase("gzip"))
                            {
                                if (LOCAL_DEBUG)
                                {
                                    Log.d(CoreConfig.TAG_APP, "HttpClientImpl - gzip response");
                                }
                                response.setEntity(new GzipDecompressingEntity(
                                        response.getEntity()));
                                return;
                            }
                        }
                    }
                }
                else if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "HttpClientImpl - GZIP entity null");
                }
            }
        });

    }

    /**
     * Presents a gzip-compressed entity as its decompressed content.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper
    {
        public GzipDecompressingEntity(final HttpEntity entity)
        {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException
        {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            // Decompression happens lazily as the caller reads; a fresh stream is created on each
            // call over whatever the wrapped entity returns.
            return new GZIPInputStream(wrappedin);
        }

        /**
         * Returning -1 also makes BufferedHttpEntity read the whole decompressed body into memory
         * in the verb methods.
         */
        @Override
        public long getContentLength()
        {
            // length of ungzipped content is not known
            return -1;
        }

    }

    @Override
    public void setCredentials(String username, String password)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "setCredentials");
        }
        _username = username;
        _password = password;
    }

    @Override
    public IHttpResponse doGet(String a_Url)
    {
        return doGet(a_Url, null);
    }

    @Override
    public IHttpResponse doGet(String a_Url, Map<String, String> a_cHeaders)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "doGet - a_Url = " + a_Url);
        }
        // Shared header setup runs before execution, so Basic auth and gzip acceptance apply to
        // every GET.
        HttpGet request = new HttpGet(a_Url);

        setRequestHeaders(request, a_cHeaders);

        HttpResponse response = null;
        try
        {
            response = mHttpClient.execute(request);
        }
        catch (ClientProtocolException e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "doGet", e);
            // Null signals that no HTTP response was obtained at all, as opposed to a response
            // with an unreadable body.
            return null;
        }
        catch (IOException e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "doGet", e);
            return null;
        }

        //get headers
        Header[] headers = response.getAllHeaders();
        int status = response.getStatusLine().getStatusCode();
        InputStream content = null;
        if( response.getEntity() != null )
        {
            try
            {
                // BufferedHttpEntity copies non-repeatable or unknown-length bodies into memory,
                // so the returned stream stays readable after the connection is released back to
                // the pool.
                content = new BufferedHttpEntity(response.getEntity()).getContent();
            }
            catch (IllegalStateException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doGet", e);
                // Status and headers are still returned when only the body could not be read.
                return new HttpResponseImpl(status, null, headers);
            }
            catch (IOException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doGet", e);
                return new HttpResponseImpl(status, null, headers);
            }
        }

        return new HttpResponseImpl(status, content, headers );

    }

    @Override
    public IHttpResponse doPost(String a_Url, String a_sData)
    {
        return doPost(a_Url, null, a_sData);
    }

    @Override
    public IHttpResponse doPost(String a_Url, Map<String, String> a_cHeaders, String a_sData)
    {
        if (a_sData != null)
        {
            // Encodes with the platform default charset; the byte count, not the string length, is
            // sent as the content length.
            byte[] data = a_sData.getBytes();
            return doPost(a_Url, a_cHeaders, new ByteArrayInputStream(data), data.length, null);
        }
        else
            return doPost(a_Url, a_cHeaders, null, 0, null);
    }

    @Override
    public IHttpResponse doPost(String a_Url, Map<String, String> a_cHeaders,
            InputStream a_cInputStream)
    {
        // A length of -1 marks the size as unknown, which HttpClient sends with chunked transfer
        // encoding under HTTP/1.1.
        return doPost(a_Url, a_cHeaders, a_cInputStream, -1, null);
    }

    @Override
    public IHttpResponse doPost(String a_Url, Map<String, String> a_cHeaders,
            InputStream a_cInputStream, long a_lInputDataSize, IoUtils.IStreamCopyListener a_upProgressNotif)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "doPost - a_Url = " + a_Url+ " input size = "+a_lInputDataSize);
        }
        HttpEntityEnclosingRequestBase request = new HttpPost(a_Url);

        setRequestHeaders(request, a_cHeaders);

        HttpResponse response;
        try
        {
            // Without a stream the POST goes out with no entity at all.
            if (a_cInputStream != null)
                request.setEntity(new InputStreamEntity(a_cInputStream, a_lInputDataSize));

            response = mHttpClient.execute(request);
        }
        catch (ClientProtocolException e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "doPost", e);
            return null;
        }
        catch (IOException e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "doPost", e);
            return null;
        }

        //get headers
        Header[] headers = response.getAllHeaders();
        int status = response.getStatusLine().getStatusCode();
        InputStream content = null;
        if ( response.getEntity() != null)
        {
            try
            {
                // Same buffering as doGet: the body is detached from the pooled connection before
                // returning.
                content = new BufferedHttpEntity(response.getEntity()).getContent();
            }
            catch (IllegalStateException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doPost", e);
                return new HttpResponseImpl(status, null, headers);
            }
            catch (IOException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doPost", e);
                return new HttpResponseImpl(status, null, headers);
            }
        }

        return new HttpResponseImpl(status, content, headers);
    }

    /**
     * Order matters: fixed headers first, then caller headers, then optional Basic auth. addHeader
     * is used throughout, so a caller Cache-Control entry produces a second header rather than
     * replacing no-cache.
     */
    protected void setRequestHeaders(HttpRequestBase request, Map<String, String> a_cHeaders)
    {
        request.addHeader("Cache-Control", "no-cache");
        request.addHeader("Accept-Encoding", "gzip");

        if (a_cHeaders != null && a_cHeaders.size() > 0)
        {
            Iterator<Map.Entry<String, String>> iterator = a_cHeaders.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, String> entry = iterator.next();
                String sFieldName = entry.getKey();
                String sFieldValue = entry.getValue();
                // A null value drops that caller header, yet its key still counts for the
                // Authorization check below.
                if (sFieldValue != null)
                {
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "setRequestHeaders - Field: " + sFieldName
                                + "=" + sFieldValue);
                    request.addHeader(sFieldName, sFieldValue);
                }
                else
                {
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP,
                                TAG + "setRequestHeaders - Field cancelled as key " + sFieldName
                                        + " is set to null");
                }

            }
        }

        // Preemptive auth needs the flag, non-empty username and password, and no exact,
        // case-sensitive "Authorization" key in the caller map; a caller entry {"Authorization":
        // null} thus suppresses both headers.
        if (_bSendFirstBasicAuthentication
                && ((a_cHeaders == null) || (!a_cHeaders.containsKey(HTTP_HEADER_FIELD_AUTHORIZATION)))
                && !TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password))
        {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "setRequestHeaders: send Basic authentication for user " + _username);
            // For example, user "a" and password "b" give "a:b", sent as "Basic YTpi".
            String sUserNamePassword = _username + ":" + _password;
            request.addHeader(HTTP_HEADER_FIELD_AUTHORIZATION, "Basic "
                    + new String(Base64.encodeBase64(sUserNamePassword.toString().getBytes())));
        }
    }

    @Override
    public IHttpResponse doDelete(String a_Url)
    {
        return doDelete(a_Url, null);
    }

    @Override
    public IHttpResponse doDelete(String a_Url, Map<String, String> a_cHeaders)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "doDelete - a_Url = " + a_Url);
        }
        HttpDelete request = new HttpDelete(a_Url);

        setRequestHeaders(request, a_cHeaders);

        HttpResponse response = null;
        try
        {
            response = mHttpClient.execute(request);
        }
        catch (ClientProtocolException e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "doDelete", e);
            return null;
        }
        catch (IOException e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "doDelete", e);
            return null;
        }
        catch (Exception e)
        {
            // Unlike doGet, DELETE also turns unchecked exceptions from execution into a null
            // response.
            Log.e(CoreConfig.TAG_APP, TAG + "doDelete", e);
            return null;
        }

        //get headers
        Header[] headers = response.getAllHeaders();
        int status = response.getStatusLine().getStatusCode();

        InputStream content = null;
        if (response.getEntity() != null)
        {
            try
            {
                content = new BufferedHttpEntity(response.getEntity()).getContent();
            }
            catch (IllegalStateException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doDelete", e);
                return new HttpResponseImpl(status, null, headers);
            }
            catch (IOException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doDelete", e);
                return new HttpResponseImpl(status, null, headers);
            }
        }

        return new HttpResponseImpl(status, content, headers);
    }

    @Override
    public IHttpResponse doPut(String a_Url, String a_sData)
    {
        return doPut(a_Url, null, a_sData);
    }

    @Override
    public IHttpResponse doPut(String a_Url, Map<String, String> a_cHeaders, String a_sData)
    {
        // Both branches funnel into the byte-array overload, where null means a PUT without body.
        if (a_sData != null)
            return doMyPut(a_Url, a_cHeaders, a_sData.getBytes());
        else
            return doMyPut(a_Url, a_cHeaders, (byte[]) null);
    }

    public IHttpResponse doMyPut(String a_Url, Map<String, String> a_cHeaders, byte[] a_sData)
    {
        // no data means a request without body
        InputStream inputStream = a_sData != null ? new ByteArrayInputStream(a_sData) : null;
        // The array length is not passed, so even a known-size body goes out as unknown length,
        // -1.
        return doMyPut(a_Url, a_cHeaders, inputStream, -1, null);
    }

    public IHttpResponse doMyPut(String a_Url, Map<String, String> a_cHeaders, InputStream a_cInputStream, long a_lInputDataSize, IoUtils.IStreamCopyListener a_upProgressNotif)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "doPut - a_Url = " + a_Url);
        }
        HttpEntityEnclosingRequestBase request = new HttpPut(a_Url);

        setRequestHeaders(request, a_cHeaders);

        HttpResponse response = null;
        try
        {
            if (a_cInputStream != null)
                request.setEntity(new InputStreamEntity(a_cInputStream, a_lInputDataSize));

            response = mHttpClient.execute(request);
        }
        catch (ClientProtocolException e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "doPut", e);
            return null;
        }
        catch (Exception e)
        {
            // This broad catch covers I/O and unchecked failures alike, all reported as null.
            Log.e(CoreConfig.TAG_APP, TAG + "doPut", e);
            return null;
        }


        //get headers
        Header[] headers = response.getAllHeaders();
        int status = response.getStatusLine().getStatusCode();
        InputStream content = null;
        if ( response.getEntity() != null )
        {
            try
            {
                content = new BufferedHttpEntity(response.getEntity()).getContent();
            }
            catch (IllegalStateException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doPut", e);
                return new HttpResponseImpl(status, null, headers);
            }
            catch (Exception e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "doPut", e);
                return new HttpResponseImpl(status, null, headers);
            }
        }
        return new HttpResponseImpl(status, content, headers );
    }

    @Override
    public void sendFirstBasicAuthentication(boolean bSend)
    {
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "sendFirstBasicAuthentication: " + bSend);
        }
        _bSendFirstBasicAuthentication = bSend;
    }

    /**
     * Shuts down the connection manager created in the constructor, closing its pooled
     * connections; the instance does not rebuild it afterwards.
     */
    @Override
    public void cancel()
    {
        try
        {
            if (mHttpClient != null)
            {
                ClientConnectionManager manager = mHttpClient.getConnectionManager();
                if (manager != null)
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.w(CoreConfig.TAG_APP, TAG + "cancel() shutdown the connection");
                    }
                    // Any request still waiting on a connection from this manager fails, and that
                    // failure surfaces through its verb method as null.
                    manager.shutdown();
                }
                else if (CoreConfig.DEBUG)
                {
                    Log.w(CoreConfig.TAG_APP, TAG + "cancel() ClientConnectionManager is null");
                }
            }
            else if (CoreConfig.DEBUG)
            {
                Log.w(CoreConfig.TAG_APP, TAG + "cancel() DefaultHttpClient is null");
            }
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "cancel DefaultHttpClient: " + e.getMessage(), e);
        }
    }

    @Override
    public IHttpResponse doPut(String a_Url, Map<String, String> a_cHeaders, InputStream a_cInputStream, long a_lInputDataSize, IoUtils.IStreamCopyListener a_upProgressNotif)
    {
        // A null stream routes to the bodiless path instead of wrapping null in an
        // InputStreamEntity.
        if (a_cInputStream != null)
            return doMyPut(a_Url, a_cHeaders, a_cInputStream, a_lInputDataSize, a_upProgressNotif);
        else
            return doMyPut(a_Url, a_cHeaders, (byte[]) null);
    }

    @Override
    public IHttpResponse doPut(String a_Url, Map<String, String> a_cHeaders,
            InputStream a_cInputStream)
    {
        // Delegates with an unknown length of -1 and no progress listener.
        return doPut(a_Url, a_cHeaders, a_cInputStream, -1 , null);
    }

}
