package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.HttpResponse;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.serialization.DataModelSerializer;
import com.bridato.serialization.LCCObjectInputStream;
import com.bridato.serialization.PropertyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RESTDispatcher {
    private static final String TAG = "RESTDispatcher";
    public DataModelSerializer _envelope;
    HttpManager _httpManager;
    XmlPullParserFactory _parserFactory;
    String _namespace;
    private Class _errorsClass;
    private String[] _acceptedMimeTypes;
    private Log _log;

    public RESTDispatcher(HttpManager manager, LCCObject[] objects,
                          Class errorsClass, XmlPullParserFactory parserFactory,
                          String[] acceptedMimeTypes, String namespace, Log log) {
        _errorsClass = errorsClass;
        _envelope = new DataModelSerializer(objects, log);
        _httpManager = manager;
        _parserFactory = parserFactory;
        _acceptedMimeTypes = acceptedMimeTypes;
        _namespace = namespace;
        _log = log;
    }

    public DataModelSerializer getEnvelope() {
        return _envelope;
    }


    public RESTOperation doPOST(boolean useCache, final KeyValuePair[] headers,
                                final String path, final KeyValuePair[] params, final String expectedType,
                                final String contentDispositionValue, final Object hints, final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {
                return _httpManager.handlePostRequest(useCache, headers, path, params, expectedType, contentDispositionValue, hints,
                        new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    public RESTOperation doPOST(boolean useCache, final InputStream is, final int size, final String path, final KeyValuePair[] headers,
                                final String etag, final KeyValuePair[] params, final String expectedType,
                                final String contentDispositionValue, final Object hints,
                                final RESTCallback callback) {

        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {

                // Without an explicit path, the expected type is used as the request path.
                String finalPath = path != null ? path : expectedType;
                return _httpManager.handlePostRequest(useCache, is, size, finalPath, headers, etag, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    public RESTOperation doPOST(boolean useCache, final byte[] data, final String path, final KeyValuePair[] headers,
                                final String etag, final KeyValuePair[] params, final String expectedType,
                                final String contentDispositionValue, final Object hints,
                                final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {
                String finalPath = path != null ? path : expectedType;

                return _httpManager.handlePostRequest(useCache, data, finalPath, headers, etag, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    public RESTOperation doPOST(boolean useCache, final LCCObject envelope, final String path,
                                final KeyValuePair[] headers, final String etag, final KeyValuePair[] params,
                                final String expectedType, final String contentDispositionValue, final Object hints,
                                final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() throws IOException {
                // The envelope is serialized inside createOperation, so an IOException from
                // serialization reaches callback.onFailure through RESTOperationImpl.run.
                LCCObjectInputStream is =
                        new LCCObjectInputStream(_parserFactory, _envelope, _namespace, envelope);
                byte[] data = is.getBytes();
                return _httpManager.handlePostRequest(useCache, data, path != null ? path : expectedType, headers, etag, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    public RESTOperation doGET(boolean useCache, final KeyValuePair[] headers,
                               final String path, final KeyValuePair[] params, final String expectedType,
                               final String contentDispositionValue, final Object hints, final RESTCallback callback) {

        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {
                return _httpManager.handleGetRequest(useCache, headers, path, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "GET"));
            }
        };
    }

    public RESTOperation doPUT(boolean useCache, final KeyValuePair[] headers,
                               final String path, final KeyValuePair[] params, final String expectedType,
                               final String contentDispositionValue, final Object hints, final RESTCallback callback) {

        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {

                return _httpManager.handlePutRequest(useCache, headers, path, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "PUT"));
            }
        };
    }

    public RESTOperation doPUT(boolean useCache, final InputStream is, final int size,
                               final String path, final KeyValuePair[] headers, final String etag,
                               final KeyValuePair[] params, final String expectedType,
                               final String contentDispositionValue, final Object hints,
                               final RESTCallback callback) {

        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {
                String finalPath = path != null ? path : expectedType;

                return _httpManager.handlePutRequest(useCache, is, size, finalPath, headers, etag, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "PUT"));
            }
        };
    }

    public RESTOperation doPUT(boolean useCache, final byte[] data, final String path, final KeyValuePair[] headers,
                               final String etag, final KeyValuePair[] params, final String expectedType,
                               final String contentDispositionValue, final Object hints,
                               final RESTCallback callback) {

        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {
                String finalPath = path != null ? path : expectedType;
                return _httpManager.handlePutRequest(useCache, data, finalPath, headers, etag, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "PUT"));
            }
        };
    }

    public RESTOperation doPUT(boolean useCache, final LCCObject envelope, final String path, final KeyValuePair[] headers,
                               final String etag, final KeyValuePair[] params, final String expectedType,
                               final String contentDispositionValue, final Object hints,
                               final RESTCallback callback) {

        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() throws IOException {
                LCCObjectInputStream is =
                        new LCCObjectInputStream(_parserFactory, _envelope, _namespace, envelope);
                byte[] data = is.getBytes();
                String finalPath = path != null ? path : expectedType;
                return _httpManager.handlePutRequest(useCache, data, finalPath, headers, etag, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "PUT"));
            }
        };
    }

    public RESTOperation doDELETE(boolean useCache, final KeyValuePair[] headers,
                                  final String path, final KeyValuePair[] params, final String expectedType,
                                  final String contentDispositionValue, final Object hints, final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {
                return _httpManager.handleDeleteRequest(useCache, headers, path, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "DELETE"));
            }
        };
    }

    public RESTOperation doHEAD(boolean useCache, final KeyValuePair[] headers,
                                final String path, final KeyValuePair[] params, final String expectedType,
                                final String contentDispositionValue, final Object hints, final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public HttpOperation createOperation() {
                return _httpManager.handleHeadRequest(useCache, headers, path, params, expectedType, contentDispositionValue,
                        hints, new RESTHttpCallback(callback, expectedType, "HEAD"));
            }
        };
    }

    private RESTResponse createRESTResponse(HttpResponse response) {
        return new RESTResponse(response.getStatusCode(), response.getHeaders());
    }

    private boolean hasZeroContentLength(HttpResponse response) {
        String contentLength = getLastHeaderByKey(response.getHeaders(), "Content-Length");
        // A non-numeric Content-Length throws NumberFormatException here, which handleResponse
        // wraps in a RESTException.
        return contentLength != null && Integer.parseInt(contentLength) == 0;
    }

    private boolean hasMimeType(HttpResponse response, String expectedType) {
        if ("*/*".equals(expectedType)) {
            return true;
        }
        String type = getLastHeaderByKey(response.getHeaders(), "Content-Type");
        // Prefix match, so an expected "text/xml" accepts "text/xml; charset=UTF-8".
        return type != null && type.startsWith(expectedType);
    }

    public RESTResponse handleResponse(HttpResponse response, String expectedType) {
        return null;
    }

    public RESTResponse handleResponse(HttpResponse response, String expectedType, String restMethod) throws RESTException {
        _log.v(TAG, "handleResponse");
        // Null is rejected up front because isObjectMimeType and hasMimeType call startsWith on
        // this value.
        if (expectedType == null) {
            throw new IllegalArgumentException("expectedType must not be null");
        }

        RESTResponse restResponse = createRESTResponse(response);
        try {
            InputStream in = response.getContent();

            // Content is parsed only when a body stream exists, the method and status allow it,
            // and the body is not declared empty. A Content-Length of 0 is ignored when
            // Transfer-Encoding is chunked, so for "Content-Length: 0" with "chunked" the body is
            // still read.
            if (in != null && parseContent(response.getStatusCode(), restMethod) && !(hasZeroContentLength(response) && !hasChunkedTransferEncoding(response))) {
                if (isObjectMimeType(expectedType)) {
                    if (_parserFactory != null) {
                        // The mime check comes before parsing, so a body of the wrong type is
                        // never fed to the XML parser.
                        if (!hasMimeType(response, expectedType)) {
                            _log.e(TAG, "Unexpected mime type");
                            throw new RESTException(restResponse, null);
                        }

                        restResponse.setObject(parseObject(in));

                        // now let's read the remaining bytes
                        int b;
                        // The parser may stop at the end of the root element. The remaining bytes
                        // are drained so the stream is fully consumed; they are only logged, never
                        // parsed.
                        while ((b = in.read()) != -1) {
                            _log.d(TAG, "Extra byte read: " + b);
                        }

                    } else {
                        restResponse.setInputStream(in);
                    }
                } else {
                    restResponse.setInputStream(in);
                    // For non-object types the stream is attached before the mime check, so a
                    // RESTException thrown here still carries the stream in its response.
                    if (!hasMimeType(response, expectedType)) {
                        throw new RESTException(restResponse, null);
                    }
                }

            }

        } catch (Throwable t) {
            _log.e(TAG, t.getMessage(), t);
            if (t instanceof RESTException) {
                throw (RESTException) t;
            }
            else throw new RESTException(restResponse, t);
        }

        // A body that deserializes into the configured errors class is a failure even when the
        // status code is below 400.
        if (_errorsClass != null && _errorsClass.isInstance(restResponse.getObject())) {
            throw new RESTException(restResponse, null);
        }

        // Runs after the errors-class check, so a 4xx or 5xx status fails even when no body was
        // parsed.
        if (restResponse.getStatusCode() >= 400) {
            throw new RESTException(restResponse, null);
        }

        return restResponse;
    }

    /**
     * Returns false only for DELETE with a 2xx status, so the body of a successful DELETE is never
     * read. Any other method, or a DELETE error status, is parsed.
     */
    private boolean parseContent(int statusCode, String restMethod) {
        boolean res = true;
        // We don't parse content for 2xx responses on DELETE
        if ("DELETE".equalsIgnoreCase(restMethod) &&
                (200 <= statusCode && statusCode <= 299)) {
            res = false;
        }
        return res;
    }

    /**
     * True when expectedType starts with one of the accepted mime types. Those responses are
     * deserialized into objects, and all others are returned as raw streams. An empty array makes
     * every type a raw stream.
     */
    private boolean isObjectMimeType(String expectedType) {
        for (int i = 0; i < _acceptedMimeTypes.length; ++i) {
            if (expectedType.startsWith(_acceptedMimeTypes[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean hasChunkedTransferEncoding(HttpResponse response) {
        String headerValue = getLastHeaderByKey(response.getHeaders(), "Transfer-Encoding");
        // Only the last Transfer-Encoding header is checked, and only an exact, case-insensitive
        // "chunked" counts.
        return headerValue != null && "chunked".equalsIgnoreCase(headerValue);
    }

    private LCCObject parseObject(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = _parserFactory.newPullParser();

        // Namespace processing must be enabled so getNamespace reports the root element's
        // namespace for the read call below.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
        parser.setInput(in, "UTF-8");

        // read till the start of body
        parser.nextTag();
        PropertyInfo propertyInfo = new PropertyInfo();
        LCCObject res = (LCCObject) _envelope.read(parser, null, 0, parser.getNamespace(), parser.getName(), propertyInfo, _namespace);
        return res;
    }

    /**
     * Header names are compared case-insensitively, as HTTP requires. Matches keep their original
     * order.
     */
    private Vector getHeadersByKey(KeyValuePair[] headers, String key) {

        Vector ret = new Vector();
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].getKey().equalsIgnoreCase(key)) {
                ret.addElement(headers[i]);
            }
        }
        return ret;
    }


    /**
     * When a header repeats, the last occurrence wins. Returns null when the header is absent.
     */
    private String getLastHeaderByKey(KeyValuePair[] headers, String key) {
        Vector entries = getHeadersByKey(headers, key);

        if (!entries.isEmpty()) {
            KeyValuePair last = (KeyValuePair) entries.elementAt(entries.size() - 1);
            return last.getValue();
        }

        return null;
    }

    /**
     * Base for every request. The HTTP operation is only built when run is called, so no request
     * exists until the operation runs.
     */
    abstract class RESTOperationImpl implements RESTOperation {
        private RESTCallback callback;
        private HttpOperation operation;

        protected RESTOperationImpl(RESTCallback callback) {
            this.callback = callback;
        }

        /**
         * A cancel before run, or after createOperation failed, does nothing, because no operation
         * exists yet.
         */
        public void cancel() {
            if (operation != null) {
                operation.cancel();
            }
        }

        /**
         * Any failure in building or starting the request goes to callback.onFailure. It is never
         * thrown to the caller of run.
         */
        public void run() {
            try {
                operation = createOperation();
                operation.run();
            } catch (Throwable t) {
                callback.onFailure(t);
            }
        }

        protected abstract HttpOperation createOperation() throws IOException;
    }

    /**
     * Adapts the HTTP callback to a RESTCallback. It keeps the expected type and method so
     * handleResponse can apply the mime and DELETE rules.
     */
    class RESTHttpCallback implements HttpCallback {

        private RESTCallback callback;
        private String expectedType;
        private String httpMethod;

        public RESTHttpCallback(RESTCallback callback, String expectedType, String httpMethod) {
            this.callback = callback;
            this.expectedType = expectedType;
            this.httpMethod = httpMethod;
        }

        public void onSuccess(HttpResponse response) {
            try {
                // A RESTException from handleResponse is delivered as a failure. On success the
                // callback receives the checked response.
                callback.onSuccess(handleResponse(response, expectedType, httpMethod));
            } catch (RESTException e) {
                callback.onFailure(e);
            }
        }

        public void onFailure(Throwable t) {
            callback.onFailure(t);
        }

        /**
         * Progress updates are not forwarded to the RESTCallback.
         */
        public void onProgress(long current, long total) {
        }
    }
}
