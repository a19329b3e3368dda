/*
 * Base for client handlers that send HTTP(S) requests to a peer and read its replies.
 * getBaseConnection decides once whether the peer answers HTTPS on the port one above its HTTP
 * port and caches that in static state shared by all handlers until resetHttpsState. getBaseConn
 * then builds the URL and sets the headers: compatibility, identity, encryption mode, token and
 * custom headers. After the request, getAuthResponse records the peer's version and its
 * x-encrypted header. encrypt, decrypt and getInputStream wrap streams only when the header values
 * chosen during those steps say "yes", so setHeaders must run before encrypt and getAuthResponse
 * before decrypt.
 */
package com.minonia.p2p.handlers;

import android.os.Build;
import android.text.TextUtils;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.SNCRCipherInputStreamMgr;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Compatibility;
import com.minonia.p2p.utilities.RangeParser;
import com.minonia.p2p.utilities.Version;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public abstract class BaseHandler {
    private static final String HTTPS_PROTO = "https://";
    private static final String HTTP_PROTO = "http://";
    /**
     * Static and shared by every handler, and each constructor sets it back to 0.
     */
    public static int osVersion = 0;
    /**
     * Compared with the iOS name in specialCaseToUseHTTPOnly; while it is empty that special case
     * never applies.
     */
    public static String osUsedBySource = "";
    protected final IPeer server;
    protected final ILogging logging;
    protected final int timeOut;

    private enum HTTPS_STATE {UNKNOWN, AVAILABLE, DISABLED}
    /**
     * UNKNOWN makes the next getBaseConnection probe HTTPS; AVAILABLE or DISABLED is then reused
     * by every handler instance until resetHttpsState sets UNKNOWN again.
     */
    private static HTTPS_STATE httpsState = HTTPS_STATE.UNKNOWN;

    protected IConfiguration configuration;
    protected final String token;
    protected final Encryption encryption;
    protected HttpURLConnection connection = null;
    /**
     * Both default to "yes". setHeaders overwrites the request value, and getAuthResponse
     * overwrites the response value with the peer's x-encrypted header, which may be null.
     */
    protected String encryptionHeaderValueForRequest = "yes";
    protected String encryptionHeaderValueFromResponse = "yes";
    /**
     * "no" turns request encryption off, "yes" forces it on, and any other value encrypts only
     * over plain HTTP; see getSetEncryptionModeForRequest.
     */
    public static String smartEncr = "yes";
    /**
     * Passed to Encryption on every encrypt and decrypt call, so setActivityTripCallback has to
     * run before the streams are wrapped for these values to take effect.
     */
    long callBackTripSize;
    SNCRCipherInputStreamMgr.Callback callback;

    protected BaseHandler(ILogging logging, IConfiguration configuration, String token, Encryption encryption, IPeer server, int timeOut) {
        this.logging = logging;
        this.configuration = configuration;
        this.token = token;
        this.encryption = encryption;
        this.server = server;
        this.timeOut = timeOut;
        // Writes the static field, so creating any handler resets osVersion for all of them.
        osVersion = 0;
    }

    protected BaseHandler(ILogging logging, IConfiguration configuration, String authToken, Encryption encryption) {
        // The peer is null and timeOut is 0 here. getBaseConnection, getBaseConn and the hostname
        // verifier all read server, so those need the six-argument constructor.
        this(logging, configuration, authToken, encryption, null, 0);
    }


    protected InputStream encrypt(InputStream inputStream) {
        // Wraps only when the request header decided "yes" and an Encryption exists; otherwise the
        // same stream comes back unchanged.
        if("yes".equalsIgnoreCase(encryptionHeaderValueForRequest)) {
            if (encryption != null) {
                inputStream = encryption.encrypt(inputStream, configuration.getEncryptionBufferSize(),
                        callBackTripSize, logging, callback);
            }
        }

        return inputStream;
    }

    protected InputStream decrypt(InputStream inStream) {
        // Reads the header value stored by getAuthResponse; if the peer sent no x-encrypted header
        // it is null, equalsIgnoreCase returns false, and the stream is returned undecrypted.
        if("yes".equalsIgnoreCase(encryptionHeaderValueFromResponse)) {
            if (encryption != null) {
                inStream = encryption.decrypt(inStream, configuration.getEncryptionBufferSize(),
                        callBackTripSize, logging, callback);
            }
        }

        return inStream;
    }

    public void setActivityTripCallback(long callBackTripSize, SNCRCipherInputStreamMgr.Callback callback) {
        this.callBackTripSize = callBackTripSize;
        this.callback = callback;
    }

    /**
     * The input stream is closed in its own try because getInputStream can throw, for example on
     * an error status; catching it there still lets disconnect run.
     */
    protected void safeClose(HttpURLConnection connection) {
        if (null != connection) {
            try {
                try {
                    connection.getInputStream().close();
                } catch (Exception e) {
                    logging.logDebug("P2P-STREAM CONNECTION GET/CLOSE InputStream: exception=" + e.getMessage());
                }
                connection.disconnect();
                logging.logDebug("P2P-STREAM CONNECTION DISCONNECTED " + connection.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extracts the application version of the remote, if available in the HTTP
     * Headers, and set it into the compatibility instance
     *
     * @param headers
     *        The HTTP headers container. You can get it from the HTTP connection
     *        by the {@link HttpURLConnection#getHeaderFields()} method.
     */
    protected void extractRemoteVersion(final Map<String, String> headers) {

        if (compatibilityCallback != null
            && compatibilityCallback.getCompatibility() != null) {

            Version remote;

            // Only fills an empty remote version, so the first version found is the one kept.
            if((remote = extractVersion(headers)) != null &&
                compatibilityCallback.getCompatibility().getRemoteVersion().isEmpty()) {
                compatibilityCallback.getCompatibility().setRemoteVersion(remote);
            }
        }
    }

    protected void extractRemoteVersionFromServerResponse(final Map<String, List<String>> headers) {
        if (compatibilityCallback != null
                && compatibilityCallback.getCompatibility() != null) {

            Version remote;

            if((remote = extractVersionFromServerResponse(headers)) != null &&
                    compatibilityCallback.getCompatibility().getRemoteVersion().isEmpty()) {
                compatibilityCallback.getCompatibility().setRemoteVersion(remote);
            }
        }
    }

    /**
     * Extract remote server version from response header
     * @param headers response header
     * @return verson object
     */
    Version extractVersionFromServerResponse(final Map<String, List<String>> headers) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> headerEntry : headers.entrySet()) {
                if(headerEntry.getKey() != null) {
                    String header = headerEntry.getKey().toLowerCase();
                    if(header.compareToIgnoreCase("X-Application-Version") == 0)  {
                        return new Version(headerEntry.getValue().size() > 0
                                ? headerEntry.getValue().get(0) : "");
                    } else if (header.compareToIgnoreCase("ADDRESS-BOOK-COMPATIBLITY") == 0) {
                        return (headerEntry.getValue().size() > 0 &&
                                headerEntry.getValue().get(0).equals("1"))? new Version("14.3.0.0")
                                : new Version("");
                    }
                }
            }
        }
        return null;
    }


    Version extractVersion(final Map<String, String> headers) {
        Version remote;
        // Same mapping as extractVersionFromServerResponse, but for single-valued maps; here the
        // map and its keys must be non-null, since neither is checked.
        for(Map.Entry<String, String> header : headers.entrySet()) {
            if(header.getKey().compareToIgnoreCase("X-Application-Version") == 0) {
                remote = new Version(header.getValue());
                return remote;

            } else if(header.getKey().compareToIgnoreCase("ADDRESS-BOOK-COMPATIBLITY") == 0) {
                String headerVal=null;
                headerVal = header.getValue();
                if(headerVal != null && headerVal.equals("1")) {
                    remote = new Version("14.3.0.0");
                }
                else {
                    remote = new Version("");
                }
                return remote;
            }
        }

        return null;
    }

    /**
     * Builds a new verifier on each call. It accepts a host only when the SSL session is valid and
     * the requested host string equals server.getAddress() exactly.
     */
    private synchronized HostnameVerifier getHv() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String src, SSLSession sess) {
                logging.logDebug("HV: Sure we want to verify src=" + src +
                                 " vs server.getAddress()=" + server.getAddress() +
                                 " and valid sslSession=" + sess.isValid());
                return (sess.isValid() && src.equals(server.getAddress()));

            }
        };
    }

    private boolean specialCaseToUseHTTPOnly() {
        // A RIM device talking to an iOS source always gets plain HTTP, even when httpsState is
        // AVAILABLE.
        if (Build.MANUFACTURER.equalsIgnoreCase("RIM")) {
            if (SourceInfo.Os.ios.toString().equalsIgnoreCase(osUsedBySource)) {
                logging.logDebug("specialCaseToUseHTTPOnly: true, source==iOS and target==BB10");
                return(true);
            }
        }

        return(false );
    }

    public static synchronized void resetHttpsState() {

        httpsState = HTTPS_STATE.UNKNOWN;
    }



    public static synchronized boolean isHttpsAvail() {

        return(HTTPS_STATE.AVAILABLE == httpsState);
    }


    /**
     * Logging only. getPeerPrincipal throws SSLPeerUnverifiedException when the peer is
     * unverified, and the probe's IOException handler then decides the state.
     */
    private void logSSLconnInfo(HttpsURLConnection conn) throws SSLPeerUnverifiedException {
        Principal principal;

        principal = conn.getLocalPrincipal();
        logging.logDebug("SSL: " + (principal == null ? "no local principal?!" : "local principal=" + principal.getName()));
        principal = conn.getPeerPrincipal();
        logging.logDebug("SSL: " + (principal == null ? "no remote principal!!" : "remote principal=" + principal.getName()));
        Certificate localCerts[];
        localCerts = conn.getLocalCertificates();
        logging.logDebug("SSL: " + (localCerts == null ? "no local certs?!" : "#local certs=" + localCerts.length));
        Certificate serverCerts[];
        serverCerts = conn.getServerCertificates();
        logging.logDebug("SSL: " + (serverCerts == null ? "no server certs?!" : "#server certs=" + serverCerts.length));
    }

    protected synchronized HttpURLConnection getBaseConnection(String uri) throws IOException {
        // safe default is to use HTTP
        int port = server.getPort();

        // define HTTPS_STATE (first time through)
        if (httpsState == HTTPS_STATE.UNKNOWN) {
            String https_addr = server.getAddress() + ":" + (port + 1);

            try {
                logging.logDebug("HTTPS PROBE on " + https_addr);
                URL httpsURL = new URL(HTTPS_PROTO + https_addr);
                HttpsURLConnection conn = (HttpsURLConnection) httpsURL.openConnection();

                conn.setSSLSocketFactory(HttpEngine.getSSLfactory());
                conn.setHostnameVerifier(getHv());
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(2000);
                logging.logDebug("HTTPS PROBE connect()");
                conn.connect();
                logging.logDebug("HTTPS PROBE after connect() - success...");
                logSSLconnInfo(conn);
                int response = conn.getResponseCode();
                logging.logDebug("HTTPS PROBE after getResponseCode()!, got responseCode=" + response);
                // A finished connect counts as AVAILABLE whatever response code comes back.
                httpsState = HTTPS_STATE.AVAILABLE;
            }
            catch(EOFException e){
                logging.logDebug("Problem reading response, no biggie..." + e);
                httpsState = HTTPS_STATE.AVAILABLE;
            }
            catch(IOException  e) {
                logging.logDebug("IO problem: " + e);
                // A reply that ends early (EOF, or a message containing "unexpected end") still
                // shows that something answered on the HTTPS port, so it is marked AVAILABLE; any
                // other failure marks it DISABLED.
                if(e.getMessage() != null && e.getMessage().contains("unexpected end")) {
                    httpsState = HTTPS_STATE.AVAILABLE;
                    logging.logDebug("was a problem reading response, BUT https_state_available!");
                }
                else {
                    httpsState = HTTPS_STATE.DISABLED;
                    logging.logDebug("No luck, https_state_disabled...");
                }
            }
            catch(Exception e) {
                logging.logDebug("Exception, no HTTPS client... " + e);
                httpsState = HTTPS_STATE.DISABLED;
            }
        }
        // With no special case and HTTPS available, the HTTPS connection is built on port + 1. If
        // that throws, the shared state drops to DISABLED for all later calls, and this call falls
        // through to HTTP on the base port.
        if (!specialCaseToUseHTTPOnly())
            if (httpsState == HTTPS_STATE.AVAILABLE) {
                try {
                    HttpsURLConnection conn = (HttpsURLConnection) getBaseConn(HTTPS_PROTO, port + 1, uri);
                    conn.setSSLSocketFactory(HttpEngine.getSSLfactory());
                    conn.setHostnameVerifier(getHv());

                    return (conn);
                } catch (IOException e) {
                    httpsState = HTTPS_STATE.DISABLED;
                    logging.logInfo("UNABLE to getBaseConnection for HTTPS. Trying HTTP...");
                }
            }
        HttpURLConnection conn = getBaseConn(HTTP_PROTO, port, uri);
        return conn;
    }

    protected HttpURLConnection getBaseConn(String protocol, int port, String uri) throws IOException {
        StringBuilder requestUri = new StringBuilder(protocol);
        requestUri.append(server.getAddress());
        requestUri.append(":");
        requestUri.append(port);

        if (null != uri) {
            requestUri.append(uri);
        }

        URL url = new URL(requestUri.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        setHeaders(connection);
        logging.logDebug("P2P-STREAM CONNECTION " + connection.toString() + ", TIMEOUT=" + timeOut);

        if (null != token) {
            connection.setRequestProperty("token", token);
        }

        // Custom headers are applied after setHeaders and the token, so an entry with the same
        // name replaces those values.
        if (configuration.getCustomHeaders() != null) {
            Iterator<Map.Entry<String, String>> customHeaders = configuration.getCustomHeaders().entrySet()
                    .iterator();

            while (customHeaders.hasNext()) {
                Map.Entry<String, String> header = customHeaders.next();
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        // Both timeouts use timeOut in milliseconds; 0 means HttpURLConnection waits without
        // limit.
        connection.setConnectTimeout(timeOut);
        connection.setReadTimeout(timeOut);

        return(connection);
    }

    public interface ICompatibilityCallback {
        public Compatibility getCompatibility();
    }

    protected ICompatibilityCallback compatibilityCallback;

    /**
     * Set the header information related to the application compatibility
     * version. To get this header information, use the {@link Compatibility}
     *
     */
    void setCompatibilityHeader(HttpURLConnection connection) {
        Compatibility compatibility = null;
        if (compatibilityCallback != null) {
            compatibility = compatibilityCallback.getCompatibility();
        }
        // Sends headers only when the callback supplies a Compatibility, and then always pairs the
        // local version with ADDRESS-BOOK-COMPATIBLITY "1".
        if (null != compatibility) {
            connection.setRequestProperty("X-Application-Version", compatibility.getLocalVersion().toString());
            connection.setRequestProperty("ADDRESS-BOOK-COMPATIBLITY", "1");
        }
    }

    private String getSetEncryptionModeForRequest(HttpURLConnection connection) {
        boolean isHttpS = (connection instanceof HttpsURLConnection);

        // A missing Encryption always gives "no". Otherwise, for a smartEncr value other than
        // "yes" or "no", an HttpsURLConnection gets "no" and plain HTTP gets "yes". The result is
        // also stored in the field that encrypt reads later.
        if("no".equalsIgnoreCase(smartEncr) || encryption == null)
            encryptionHeaderValueForRequest = "no";
        else
        if("yes".equalsIgnoreCase(smartEncr))
            encryptionHeaderValueForRequest = "yes";
        else
        // otherwise encrypt only over plain HTTP
        encryptionHeaderValueForRequest = (isHttpS ? "no" : "yes");

        logging.logDebug("isHttpS=" + isHttpS + ", request encrypt header=" + encryptionHeaderValueForRequest);
        return(encryptionHeaderValueForRequest);
    }

    /**
     * Set the headers for the connection.
     *
     * @param connection
     *        The HTTP connection, on which that headers should be set.
     */
    void setHeaders(HttpURLConnection connection) {

        // x-encrypt is set last, from the actual connection type. The os header is left out when
        // the identity's Os is unknown.
        setCompatibilityHeader(connection);
        connection.setRequestProperty("ApiVersion", configuration.getApiVersion());

        if (null != configuration.getIdentity()) {
            if (Os.unknown != configuration.getIdentity().getOs()) {
                connection.setRequestProperty("os", configuration.getIdentity().getOs().toString());
            }

            if (null != configuration.getIdentity().getIdentifier()) {
                connection.setRequestProperty("client-identifier", configuration.getIdentity()
                        .getIdentifier());
            }

            if (null != configuration.getIdentity().getUserAgent()) {
                connection.setRequestProperty("user-agent", configuration.getIdentity().getUserAgent());
            }
        }

        connection.setRequestProperty("x-encrypt", getSetEncryptionModeForRequest(connection));
    }

    /**
     * Hook for small enhancements of parsing 'Range' requests (HTTP 206).
     *
     * @param start
     *        offset, start byte
     * @param end
     *        last byte number
     *
     * @return String range in the right format
     */
    protected String getRange(long start, long end) {
        // -1 for both means no range and returns null. A start below 0, or an end that is set but
        // not after start, throws: (0, -1) passes as open-ended, while (5, 5), (10, 5) and (-1,
        // 10) all throw.
        if (start == -1 && end == -1) {
            return null;
        } else if (start <= -1 || (end > -1 && end <= start)) {
            throw new IllegalArgumentException("Ranges are incorrect");
        }

        RangeParser.Range range = new RangeParser.Range(start, end);

        return range.toString();
    }

    protected int getAuthResponse(HttpURLConnection connection) throws P2PAuthException, IOException {
        if (null != token) {
            connection.setRequestProperty("token", token);
        }

        // getResponseCode sends the request, so the token is set again just before it. The remote
        // version is recorded before the 401 check, so it is kept even when authorization fails.
        int responseCode = connection.getResponseCode();
        logging.logDebug("P2P-STREAM HTTP-REQUEST responseCode= " + responseCode);
        extractRemoteVersionFromServerResponse(connection.getHeaderFields());

        if (responseCode == HttpStatus.UNAUTHORIZED.getRequestStatus()) {
            throw new P2PAuthException();
        }

        // get back the encryption header response;
        encryptionHeaderValueFromResponse = connection.getHeaderField("x-encrypted");
        logging.logDebug("P2P-STREAM HTTP-REQUEST responseEncryptHeader= " +
                (TextUtils.isEmpty(encryptionHeaderValueFromResponse) ?
                 "empty" :
                 encryptionHeaderValueFromResponse));

        return(responseCode);
    }

    protected InputStream getInputStream(HttpURLConnection connection) throws IOException {

        // Decryption depends on the header recorded by getAuthResponse, so that method must run
        // first; the DataInputStream wrapper is added only when the configuration asks for it.
        return (configuration.useBufferedStreams() ? new DataInputStream(decrypt(connection.getInputStream())) :
                decrypt(connection.getInputStream()));
    }
}
