package com.minonia.p2p.server;

import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A small embedded HTTP/1.1 server. It listens on a ServerSocket, serves each connection on a
 * thread of its own (keeping it open between requests), parses the request line, the headers
 * (names in lower case), the query and a form-encoded body, and hands them to
 * {@link #serve(String, Method, Map, Map)}. The answer is sent with a Content-Length when its size
 * is known and with chunked transfer encoding when it is a stream.
 */
public abstract class HttpEngine {

    /** Read timeout of an idle connection between two requests. */
    static final int SOCKET_READ_TIMEOUT = 30000;

    static final int BUFFER_SIZE = 64 * 1024;

    static final int MAX_HEADER_SIZE = 64 * 1024;

    public enum Method {
        GET, PUT, POST, DELETE, HEAD, OPTIONS;

        static Method lookup(String method) {
            for (Method m : values()) {
                if (m.toString().equalsIgnoreCase(method)) {
                    return m;
                }
            }
            return null;
        }
    }

    protected final ILogging logging;

    private int myPort;

    protected volatile ServerSocket myServerSocket;

    private Thread myThread;

    private final Set<Socket> openConnections = new HashSet<Socket>();

    /** Told of the bytes written for each response body; may be null. */
    protected MinoniaIOUtils.IProgressCallback streamCallback;

    private TempFileManagerFactory tempFileManagerFactory = new DefaultTempFileManagerFactory();

    protected HttpEngine(int port, ILogging logging) {
        this.myPort = port;
        this.logging = logging;
    }

    /**
     * Answers one request.
     *
     * @param uri     the decoded path, without the query
     * @param method  the request method
     * @param headers the request headers, names in lower case
     * @param parms   the query parameters and the form-encoded body parameters
     */
    protected abstract Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms);

    public void setPort(int port) {
        this.myPort = port;
    }

    public int getListeningPort() {
        ServerSocket socket = myServerSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    public void setTempFileManagerFactory(TempFileManagerFactory tempFileManagerFactory) {
        this.tempFileManagerFactory = tempFileManagerFactory;
    }

    /**
     * The socket factory for HTTPS connections to a peer.
     */
    public static SSLSocketFactory getSSLfactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * Binds the port set by the constructor or {@link #setPort(int)} and starts accepting
     * connections.
     */
    public synchronized void start() throws IOException {
        final ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        try {
            serverSocket.bind(new InetSocketAddress(myPort));
        } catch (IOException e) {
            MinoniaIOUtils.closeQuietly(serverSocket);
            throw e;
        }
        myServerSocket = serverSocket;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        register(socket);
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handleConnection(socket);
                                } finally {
                                    unregister(socket);
                                    MinoniaIOUtils.closeQuietly(socket);
                                }
                            }
                        }, "HttpEngine connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        if (!serverSocket.isClosed()) {
                            logError("HttpEngine: accept failed", e);
                        }
                    }
                }
            }
        }, "HttpEngine listener");
        myThread.setDaemon(true);
        myThread.start();
    }

    /**
     * Closes the listening socket and every open connection.
     */
    public void stop() {
        Thread thread;
        synchronized (this) {
            MinoniaIOUtils.closeQuietly(myServerSocket);
            myServerSocket = null;
            thread = myThread;
            myThread = null;
        }
        synchronized (openConnections) {
            for (Socket socket : openConnections) {
                MinoniaIOUtils.closeQuietly(socket);
            }
            openConnections.clear();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized boolean isAlive() {
        return myServerSocket != null && !myServerSocket.isClosed() && myThread != null && myThread.isAlive();
    }

    private void register(Socket socket) {
        synchronized (openConnections) {
            openConnections.add(socket);
        }
    }

    private void unregister(Socket socket) {
        synchronized (openConnections) {
            openConnections.remove(socket);
        }
    }

    /**
     * Serves requests on one connection until the peer closes it, asks to close it or a request
     * cannot be read.
     */
    void handleConnection(Socket socket) {
        try {
            socket.setSoTimeout(SOCKET_READ_TIMEOUT);
            InputStream in = new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE);
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE);
            boolean keepAlive = true;
            while (keepAlive && !socket.isClosed()) {
                keepAlive = handleRequest(in, out);
            }
        } catch (IOException e) {
            // the peer went away or the connection timed out between requests
        }
    }

    /**
     * Reads one request and sends its answer.
     *
     * @return true when the connection stays open for another request
     */
    boolean handleRequest(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return false;
        }
        if (requestLine.isEmpty()) {
            return true;
        }
        String[] tokens = requestLine.split(" ");
        if (tokens.length < 2) {
            sendResponse(out, new Response(HttpStatus.BAD_REQUEST, "text/plain", "BAD REQUEST: Syntax error"), false, false);
            return false;
        }
        String protocol = tokens.length > 2 ? tokens[2] : "HTTP/1.0";

        Map<String, String> headers = new LinkedHashMap<String, String>();
        int headerSize = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            headerSize += line.length();
            if (headerSize > MAX_HEADER_SIZE) {
                sendResponse(out, new Response(HttpStatus.BAD_REQUEST, "text/plain", "BAD REQUEST: Headers too large"), false, false);
                return false;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        if (line == null) {
            return false;
        }

        boolean keepAlive = !"HTTP/1.0".equalsIgnoreCase(protocol)
                && !"close".equalsIgnoreCase(headers.get("connection"));
        boolean chunkedAllowed = !"HTTP/1.0".equalsIgnoreCase(protocol);

        Map<String, String> parms = new HashMap<String, String>();
        String target = tokens[1];
        int query = target.indexOf('?');
        if (query >= 0) {
            decodeParms(target.substring(query + 1), parms);
            target = target.substring(0, query);
        }
        String uri = decodePercent(target);

        TempFileManager tempFileManager = tempFileManagerFactory.create();
        try {
            readBody(in, headers, parms, tempFileManager);

            Method method = Method.lookup(tokens[0]);
            Response response;
            if (method == null) {
                response = new Response(HttpStatus.BAD_REQUEST, "text/plain", "BAD REQUEST: Unknown method " + tokens[0]);
            } else {
                try {
                    response = serve(uri, method, headers, parms);
                } catch (RuntimeException e) {
                    logError("HttpEngine: serve failed", e);
                    response = null;
                }
                if (response == null) {
                    response = new Response(HttpStatus.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: Serve() returned a null response.");
                }
            }
            return sendResponse(out, response, keepAlive, chunkedAllowed && method != Method.HEAD, method == Method.HEAD)
                    && keepAlive;
        } finally {
            tempFileManager.clear();
        }
    }

    /**
     * Reads the body given by Content-Length (or a chunked body) into a temp file; a form-encoded
     * body is added to the parameters.
     */
    void readBody(InputStream in, Map<String, String> headers, Map<String, String> parms, TempFileManager tempFileManager) throws IOException {
        boolean chunked = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"));
        long length = 0;
        if (!chunked && headers.containsKey("content-length")) {
            try {
                length = Long.parseLong(headers.get("content-length"));
            } catch (NumberFormatException e) {
                length = 0;
            }
        }
        if (!chunked && length <= 0) {
            return;
        }
        TempFile tempFile;
        try {
            tempFile = tempFileManager.createTempFile();
        } catch (Exception e) {
            throw new IOException(e);
        }
        OutputStream body = tempFile.open();
        try {
            if (chunked) {
                copyChunkedBody(in, body);
            } else {
                copyBytes(in, body, length);
            }
        } finally {
            body.close();
        }
        String contentType = headers.get("content-type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            InputStream stored = new FileInputStream(tempFile.getName());
            try {
                decodeParms(MinoniaIOUtils.toString(stored, "UTF-8").trim(), parms);
            } finally {
                stored.close();
            }
        }
    }

    private static void copyBytes(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[(int) Math.min(BUFFER_SIZE, Math.max(length, 1))];
        long left = length;
        while (left > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new IOException("Request body ended early");
            }
            out.write(buffer, 0, read);
            left -= read;
        }
    }

    private static void copyChunkedBody(InputStream in, OutputStream out) throws IOException {
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) {
                throw new IOException("Request body ended early");
            }
            int semicolon = sizeLine.indexOf(';');
            long size;
            try {
                size = Long.parseLong((semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Bad chunk size " + sizeLine);
            }
            if (size == 0) {
                String trailer;
                while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                    // trailers are not used
                }
                return;
            }
            copyBytes(in, out, size);
            readLine(in);
        }
    }

    /**
     * Sends the response; the body of a HEAD request and of 204/304 answers is left out.
     *
     * @return false when the connection must be closed afterwards
     */
    boolean sendResponse(OutputStream out, Response response, boolean keepAlive, boolean chunkedAllowed) throws IOException {
        return sendResponse(out, response, keepAlive, chunkedAllowed, false);
    }

    boolean sendResponse(OutputStream out, Response response, boolean keepAlive, boolean chunkedAllowed, boolean headOnly) throws IOException {
        try {
            int code = response.getStatus().getRequestStatus();
            boolean noBody = headOnly || code == 204 || code == 304 || code < 200;
            boolean useChunked = !noBody && response.contentLength < 0 && chunkedAllowed;
            boolean closeAfter = !keepAlive || (!noBody && response.contentLength < 0 && !chunkedAllowed);

            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(code).append(' ').append(response.getStatus().getDescription()).append("\r\n");
            if (response.getMimeType() != null && !response.getMimeType().isEmpty()) {
                head.append("Content-Type: ").append(response.getMimeType()).append("\r\n");
            }
            head.append("Date: ").append(httpDate()).append("\r\n");
            for (Map.Entry<String, String> header : response.header.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            if (useChunked) {
                head.append("Transfer-Encoding: chunked\r\n");
            } else if (!noBody && response.contentLength >= 0) {
                head.append("Content-Length: ").append(response.contentLength).append("\r\n");
            } else if (noBody && !headOnly) {
                head.append("Content-Length: 0\r\n");
            }
            head.append("Connection: ").append(closeAfter ? "close" : "keep-alive").append("\r\n");
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));

            if (!noBody && response.getData() != null) {
                if (useChunked) {
                    ChunkedOutputStream chunked = new ChunkedOutputStream(out);
                    MinoniaIOUtils.copyLarge(response.getData(), chunked, BUFFER_SIZE, streamCallback);
                    chunked.finish();
                } else {
                    MinoniaIOUtils.copyLarge(response.getData(), out, BUFFER_SIZE, streamCallback);
                }
            }
            out.flush();
            return !closeAfter;
        } finally {
            response.close();
        }
    }

    private static String httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * Reads a line ending in CRLF or LF, as ISO-8859-1; null at the end of the stream.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (line.size() > MAX_HEADER_SIZE) {
                throw new IOException("Line too long");
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Adds the parameters of a query string (a=1&b=2) to the map, decoded.
     */
    static void decodeParms(String parms, Map<String, String> map) {
        if (parms == null) {
            return;
        }
        for (String pair : parms.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            if (equals >= 0) {
                map.put(decodePercent(pair.substring(0, equals)).trim(), decodePercent(pair.substring(equals + 1)));
            } else {
                map.put(decodePercent(pair).trim(), "");
            }
        }
    }

    static String decodePercent(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private void logError(String message, Exception e) {
        if (logging != null) {
            logging.logError(message, e);
        }
    }

    /**
     * Writes HTTP/1.1 chunks; finish() writes the last, empty chunk.
     */
    static class ChunkedOutputStream extends FilterOutputStream {

        ChunkedOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return;
            }
            out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b, off, len);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }

        void finish() throws IOException {
            out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * An HTTP answer: a status, a MIME type, headers and a body that is either a text (sent with
     * its length) or a stream (sent chunked). The stream is closed and onClose is run once the
     * answer has been sent.
     */
    public static class Response {
        private final HttpStatus status;
        private final String mimeType;
        private final InputStream data;
        final long contentLength;
        private final Runnable onClose;
        final Map<String, String> header = new LinkedHashMap<String, String>();

        public Response(HttpStatus status, String mimeType, String txt) {
            this.status = status;
            this.mimeType = mimeType;
            byte[] bytes = txt == null ? new byte[0] : txt.getBytes(StandardCharsets.UTF_8);
            this.data = new ByteArrayInputStream(bytes);
            this.contentLength = bytes.length;
            this.onClose = null;
        }

        public Response(HttpStatus status, String mimeType, InputStream data) {
            this(status, mimeType, data, null);
        }

        public Response(HttpStatus status, String mimeType, InputStream data, Runnable onClose) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.contentLength = -1;
            this.onClose = onClose;
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }

        public String getHeader(String name) {
            return header.get(name);
        }

        public HttpStatus getStatus() {
            return status;
        }

        public String getMimeType() {
            return mimeType;
        }

        public InputStream getData() {
            return data;
        }

        void close() {
            try {
                if (data != null) {
                    data.close();
                }
            } catch (IOException e) {
                // nothing more to send
            } finally {
                if (onClose != null) {
                    onClose.run();
                }
            }
        }
    }

    /**
     * A temporary file holding a request body.
     */
    public interface TempFile {
        OutputStream open() throws IOException;

        void delete() throws Exception;

        String getName();
    }

    /**
     * Creates the temporary files of one request and deletes them once it is answered.
     */
    public interface TempFileManager {
        TempFile createTempFile() throws IOException;

        void clear();
    }

    public interface TempFileManagerFactory {
        TempFileManager create();
    }

    /**
     * A temporary file in the given directory.
     */
    public static class DefaultTempFile implements TempFile {
        private final File file;
        private OutputStream stream;

        public DefaultTempFile(String tempdir) throws IOException {
            file = File.createTempFile("HttpEngine-", "", new File(tempdir));
        }

        @Override
        public OutputStream open() throws IOException {
            stream = new FileOutputStream(file);
            return stream;
        }

        @Override
        public void delete() throws Exception {
            if (stream != null) {
                stream.close();
            }
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot delete " + file.getAbsolutePath());
            }
        }

        @Override
        public String getName() {
            return file.getAbsolutePath();
        }
    }

    /**
     * Keeps the temp files of a request in java.io.tmpdir.
     */
    static class DefaultTempFileManager implements TempFileManager {
        private final String tmpdir = System.getProperty("java.io.tmpdir");
        private final List<TempFile> tempFiles = new ArrayList<TempFile>();

        @Override
        public TempFile createTempFile() throws IOException {
            DefaultTempFile tempFile = new DefaultTempFile(tmpdir);
            tempFiles.add(tempFile);
            return tempFile;
        }

        @Override
        public void clear() {
            for (TempFile file : tempFiles) {
                try {
                    file.delete();
                } catch (Exception e) {
                    // left for the system to clean
                }
            }
            tempFiles.clear();
        }
    }

    static class DefaultTempFileManagerFactory implements TempFileManagerFactory {
        @Override
        public TempFileManager create() {
            return new DefaultTempFileManager();
        }
    }
}
