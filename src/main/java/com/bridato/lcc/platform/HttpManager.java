package com.bridato.lcc.platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends HTTP requests with HttpURLConnection. A path is taken relative to the base URL unless it
 * is a full URL. Parameters go into the query string, except for a POST or PUT without a body,
 * where they are sent as a form. The expected type is sent as Accept, the etag as If-Match, the
 * content disposition as Content-Disposition, and a String hint as the body's Content-Type.
 * Each handle call returns an operation that sends the request when run.
 */
public class HttpManager {

    private static final String TAG = "HttpManager";
    private static final int TIMEOUT_MS = 30000;
    private static final int CHUNK = 8192;

    private final String _baseUrl;
    private final Log _log;

    public HttpManager(String baseUrl, Log log) {
        _baseUrl = baseUrl;
        _log = log;
    }

    public HttpOperation handleGetRequest(boolean useCache, KeyValuePair[] headers, String path, KeyValuePair[] params,
                                          String expectedType, String contentDispositionValue, Object hints, HttpCallback callback) {
        return new Operation("GET", useCache, headers, path, params, null, expectedType, contentDispositionValue, hints,
                null, -1, callback);
    }

    public HttpOperation handleDeleteRequest(boolean useCache, KeyValuePair[] headers, String path, KeyValuePair[] params,
                                             String expectedType, String contentDispositionValue, Object hints, HttpCallback callback) {
        return new Operation("DELETE", useCache, headers, path, params, null, expectedType, contentDispositionValue, hints,
                null, -1, callback);
    }

    public HttpOperation handleHeadRequest(boolean useCache, KeyValuePair[] headers, String path, KeyValuePair[] params,
                                           String expectedType, String contentDispositionValue, Object hints, HttpCallback callback) {
        return new Operation("HEAD", useCache, headers, path, params, null, expectedType, contentDispositionValue, hints,
                null, -1, callback);
    }

    public HttpOperation handlePostRequest(boolean useCache, KeyValuePair[] headers, String path, KeyValuePair[] params,
                                           String expectedType, String contentDispositionValue, Object hints, HttpCallback callback) {
        return formRequest("POST", useCache, headers, path, params, expectedType, contentDispositionValue, hints, callback);
    }

    public HttpOperation handlePostRequest(boolean useCache, InputStream is, int size, String path, KeyValuePair[] headers,
                                           String etag, KeyValuePair[] params, String expectedType,
                                           String contentDispositionValue, Object hints, HttpCallback callback) {
        return new Operation("POST", useCache, headers, path, params, etag, expectedType, contentDispositionValue, hints,
                is, size, callback);
    }

    public HttpOperation handlePostRequest(boolean useCache, byte[] data, String path, KeyValuePair[] headers,
                                           String etag, KeyValuePair[] params, String expectedType,
                                           String contentDispositionValue, Object hints, HttpCallback callback) {
        return new Operation("POST", useCache, headers, path, params, etag, expectedType, contentDispositionValue, hints,
                new ByteArrayInputStream(data), data.length, callback);
    }

    public HttpOperation handlePutRequest(boolean useCache, KeyValuePair[] headers, String path, KeyValuePair[] params,
                                          String expectedType, String contentDispositionValue, Object hints, HttpCallback callback) {
        return formRequest("PUT", useCache, headers, path, params, expectedType, contentDispositionValue, hints, callback);
    }

    public HttpOperation handlePutRequest(boolean useCache, InputStream is, int size, String path, KeyValuePair[] headers,
                                          String etag, KeyValuePair[] params, String expectedType,
                                          String contentDispositionValue, Object hints, HttpCallback callback) {
        return new Operation("PUT", useCache, headers, path, params, etag, expectedType, contentDispositionValue, hints,
                is, size, callback);
    }

    public HttpOperation handlePutRequest(boolean useCache, byte[] data, String path, KeyValuePair[] headers,
                                          String etag, KeyValuePair[] params, String expectedType,
                                          String contentDispositionValue, Object hints, HttpCallback callback) {
        return new Operation("PUT", useCache, headers, path, params, etag, expectedType, contentDispositionValue, hints,
                new ByteArrayInputStream(data), data.length, callback);
    }

    private HttpOperation formRequest(String method, boolean useCache, KeyValuePair[] headers, String path,
                                      KeyValuePair[] params, String expectedType, String contentDispositionValue,
                                      Object hints, HttpCallback callback) {
        byte[] form;
        try {
            form = encode(params).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new Operation(method, useCache, headers, path, null, null, expectedType, contentDispositionValue,
                hints instanceof String ? hints : "application/x-www-form-urlencoded",
                new ByteArrayInputStream(form), form.length, callback);
    }

    static String encode(KeyValuePair[] params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (KeyValuePair p : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    String buildUrl(String path, KeyValuePair[] params) throws UnsupportedEncodingException {
        String url;
        if (path != null && path.contains("://")) {
            url = path;
        } else if (path == null || path.length() == 0) {
            url = _baseUrl;
        } else {
            boolean baseSlash = _baseUrl.endsWith("/");
            boolean pathSlash = path.startsWith("/");
            url = baseSlash && pathSlash ? _baseUrl + path.substring(1)
                    : (baseSlash || pathSlash ? _baseUrl + path : _baseUrl + '/' + path);
        }
        String query = encode(params);
        if (query.length() > 0) {
            url += (url.indexOf('?') < 0 ? '?' : '&') + query;
        }
        return url;
    }

    private class Operation implements HttpOperation {
        private final String _method;
        private final boolean _useCache;
        private final KeyValuePair[] _headers;
        private final String _path;
        private final KeyValuePair[] _params;
        private final String _etag;
        private final String _expectedType;
        private final String _contentDisposition;
        private final Object _hints;
        private final InputStream _body;
        private final long _size;
        private final HttpCallback _callback;
        private volatile boolean _cancelled;
        private volatile HttpURLConnection _connection;

        Operation(String method, boolean useCache, KeyValuePair[] headers, String path, KeyValuePair[] params,
                  String etag, String expectedType, String contentDisposition, Object hints, InputStream body,
                  long size, HttpCallback callback) {
            _method = method;
            _useCache = useCache;
            _headers = headers;
            _path = path;
            _params = params;
            _etag = etag;
            _expectedType = expectedType;
            _contentDisposition = contentDisposition;
            _hints = hints;
            _body = body;
            _size = size;
            _callback = callback;
        }

        public void cancel() {
            _cancelled = true;
            HttpURLConnection connection = _connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public void run() {
            HttpResponse response;
            try {
                response = execute();
            } catch (Throwable t) {
                _log.e(TAG, _method + " " + _path + " failed: " + t.getMessage());
                _callback.onFailure(_cancelled ? new InterruptedIOException("Request cancelled") : t);
                return;
            }
            _callback.onSuccess(response);
        }

        private HttpResponse execute() throws IOException {
            if (_cancelled) {
                throw new InterruptedIOException("Request cancelled");
            }
            String url = buildUrl(_path, _params);
            _log.v(TAG, _method + " " + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            _connection = connection;
            connection.setRequestMethod(_method);
            connection.setUseCaches(_useCache);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (_expectedType != null) {
                connection.setRequestProperty("Accept", _expectedType);
            }
            if (_etag != null) {
                connection.setRequestProperty("If-Match", _etag);
            }
            if (_contentDisposition != null) {
                connection.setRequestProperty("Content-Disposition", _contentDisposition);
            }
            if (_body != null) {
                connection.setRequestProperty("Content-Type",
                        _hints instanceof String ? (String) _hints : "application/octet-stream");
            }
            if (_headers != null) {
                for (KeyValuePair header : _headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (_body != null) {
                connection.setDoOutput(true);
                if (_size >= 0) {
                    connection.setFixedLengthStreamingMode(_size);
                } else {
                    connection.setChunkedStreamingMode(CHUNK);
                }
                OutputStream out = connection.getOutputStream();
                try {
                    byte[] buffer = new byte[CHUNK];
                    long sent = 0;
                    int n;
                    while ((n = _body.read(buffer)) != -1) {
                        if (_cancelled) {
                            throw new InterruptedIOException("Request cancelled");
                        }
                        out.write(buffer, 0, n);
                        sent += n;
                        _callback.onProgress(sent, _size);
                    }
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            List<KeyValuePair> headers = new ArrayList<KeyValuePair>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    for (String value : entry.getValue()) {
                        headers.add(new KeyValuePair(entry.getKey(), value));
                    }
                }
            }
            InputStream content = null;
            if (!"HEAD".equals(_method)) {
                content = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            }
            return new HttpResponse(status, headers.toArray(new KeyValuePair[0]), content);
        }
    }
}
