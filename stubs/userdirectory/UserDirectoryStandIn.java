// Stand-in for the user-directory server (deployment, user provisioning, user root): a small HTTP server on 127.0.0.1, pointed at by the ServiceUrl setting.
package userdirectory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GET  /deployment  -> the URLs of the deployment (provisioning, forgot password, DM, SyncML)
 * POST /users       -> creates a user from the form or query (login, password...): 201 with its Location,
 *                      409 when the login exists, 400 without login or password
 * GET  /            -> the user root of the Basic-authenticated user, 401 for refused credentials
 * Every request answers with the forced status instead, when one is set (failed requests).
 */
public class UserDirectoryStandIn {

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
    private final AtomicInteger mRequestCount = new AtomicInteger();
    private volatile String mSyncMlUrl = "";
    private volatile int mForcedStatus;

    public UserDirectoryStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setSyncMlUrl(String url) {
        mSyncMlUrl = url;
    }

    /** Answers every request with this HTTP status (0 to stop). */
    public void forceStatus(int status) {
        mForcedStatus = status;
    }

    public int getRequestCount() {
        return mRequestCount.get();
    }

    public boolean hasUser(String login) {
        return mPasswords.containsKey(login);
    }

    private void handle(HttpExchange exchange) throws IOException {
        mRequestCount.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (mForcedStatus != 0) {
                send(exchange, mForcedStatus, "");
            } else if ("GET".equals(method) && path.equals("/deployment")) {
                send(exchange, 200, "<?xml version=\"1.0\"?><deployment><provisionningUrl>" + mBaseUrl + "users</provisionningUrl>"
                        + "<forgotPasswordUrl>" + mBaseUrl + "password</forgotPasswordUrl><dmService>" + mBaseUrl + "dm</dmService>"
                        + "<syncMlService>" + mSyncMlUrl + "</syncMlService></deployment>");
            } else if ("POST".equals(method) && path.equals("/users")) {
                createUser(exchange);
            } else if ("GET".equals(method) && path.equals("/")) {
                String login = authenticatedLogin(exchange);
                if (login == null) {
                    send(exchange, 401, "");
                } else {
                    send(exchange, 200, "<?xml version=\"1.0\"?><userResponse><user uri=\"" + mBaseUrl + "users/" + login + "\"/></userResponse>");
                }
            } else {
                send(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private void createUser(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form.putAll(parseForm(query));
        }
        String login = form.get("login") != null ? form.get("login") : form.get("msisdn");
        String password = form.get("password");
        if (login == null || password == null) {
            send(exchange, 400, "");
        } else if (mPasswords.putIfAbsent(login, password) != null) {
            send(exchange, 409, "");
        } else {
            exchange.getResponseHeaders().add("Location", mBaseUrl + "users/" + login);
            send(exchange, 201, "<?xml version=\"1.0\"?><userResponse><result>0</result><object>" + mBaseUrl + "users/" + login
                    + "</object></userResponse>");
        }
    }

    private String authenticatedLogin(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String login = decoded.substring(0, colon);
        String password = decoded.substring(colon + 1);
        return password.equals(mPasswords.get(login)) ? login : null;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
