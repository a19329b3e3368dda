// Stand-in for the user-directory server (deployment, provisioning, user root and info, device agents, summary): a small HTTP server on 127.0.0.1, pointed at by the ServiceUrl setting or the login url.
package userdirectory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET  /deployment  -> the URLs of the deployment (provisioning, forgot password, DM, SyncML)
 * POST /users       -> creates a user from the form or query (login, password...): 201 with its Location,
 *                      409 when the login exists, 400 without login or password
 * GET  /            -> the user root of the Basic-authenticated user (or of the user a Bearer token
 *                      was issued to by the sign-in service), 401 for refused credentials
 * GET  /users/LOGIN  -> the user's information (its device-agent and summary urls), for that user only
 * GET  /users/LOGIN/summary             -> the summary of the user's data on the servers (its contacts)
 * POST /batch        -> runs the GETs of the form's "batch" JSON list of queries (name, uri) for the
 *                      user and answers each one's status, headers and body in a batch-result
 * GET  /users/LOGIN/addressbook          -> the url of the user's contacts
 * GET  /users/LOGIN/addressbook/contacts -> the contacts modified since the filter's date (newest
 *                      first, within the range), with their total in a Content-Range header
 * GET  /dm           -> the device key (device type) the device-management service gives a device
 * GET  /users/LOGIN/deviceagents        -> the user's device agents
 * POST /users/LOGIN/deviceagents        -> declares a device agent: 201 with its Location
 * PUT  /users/LOGIN/deviceagents/N      -> updates it
 * Every request answers with the forced status instead, when one is set (failed requests).
 */
public class UserDirectoryStandIn {

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
    /** access token -> login, the tokens the sign-in service issued */
    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
    /** login -> its device agents (form fields: deviceId, appId, deviceType...) */
    private final Map<String, List<Map<String, String>>> mDeviceAgents = new ConcurrentHashMap<String, List<Map<String, String>>>();
    private final AtomicInteger mRequestCount = new AtomicInteger();
    private volatile String mSyncMlUrl = "";
    private volatile IntSupplier mContactCount = () -> 0;
    private volatile int mForcedStatus;
    /** login -> its address-book contacts: {modification date (ISO), icon url} */
    private final Map<String, List<String[]>> mContacts = new ConcurrentHashMap<String, List<String[]>>();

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

    /** Where the summary takes the number of contacts the user keeps (the SyncML server's). */
    public void setContactCount(IntSupplier contactCount) {
        mContactCount = contactCount;
    }

    /** Answers every request with this HTTP status (0 to stop). */
    public void forceStatus(int status) {
        mForcedStatus = status;
    }

    public int getRequestCount() {
        return mRequestCount.get();
    }

    /** Accepts an access token of the sign-in service for this user, creating the user if new. */
    public void issueToken(String token, String login, String password) {
        mPasswords.putIfAbsent(login, password);
        mTokens.put(token, login);
    }

    public boolean hasUser(String login) {
        return mPasswords.containsKey(login);
    }

    /** Adds a contact to the user's address book, modified at the given ISO date, with an icon url or null. */
    public void addContact(String login, String modificationDate, String iconUrl) {
        mContacts.computeIfAbsent(login, k -> new ArrayList<String[]>()).add(new String[] {modificationDate, iconUrl});
    }

    /** The form fields of the user's device agents, as declared and updated. */
    public List<Map<String, String>> deviceAgents(String login) {
        List<Map<String, String>> agents = mDeviceAgents.computeIfAbsent(login, k -> new ArrayList<Map<String, String>>());
        synchronized (agents) {
            return new ArrayList<Map<String, String>>(agents);
        }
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
            } else if (path.equals("/batch") || path.equals("/dm") || path.startsWith("/users/")) {
                String login = authenticatedLogin(exchange);
                if (login == null) {
                    send(exchange, 401, "");
                } else {
                    userRequest(exchange, login, method, path);
                }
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

    private void userRequest(HttpExchange exchange, String login, String method, String path) throws IOException {
        String agentsPath = "/users/" + login + "/deviceagents";
        List<Map<String, String>> agents = mDeviceAgents.computeIfAbsent(login, k -> new ArrayList<Map<String, String>>());
        if (path.equals("/batch")) {
            send(exchange, 200, batch(login, parseForm(readBody(exchange.getRequestBody())).get("batch")));
        } else if (path.equals("/dm")) {
            send(exchange, 200, "android-phone");
        } else if ("GET".equals(method) && path.equals("/users/" + login)) {
            send(exchange, 200, "<?xml version=\"1.0\"?><User etag=\"1\"><login>" + login + "</login><userStatus>ACTIVE</userStatus>"
                    + "<deviceAgent>" + mBaseUrl + agentsPath.substring(1) + "</deviceAgent><summary>" + mBaseUrl + "users/" + login
                    + "/summary</summary><services><service data-uri=\"" + mBaseUrl + "users/" + login
                    + "/addressbook\"><serviceType>ADDRESSBOOK</serviceType></service></services></User>");
        } else if ("GET".equals(method) && path.equals("/users/" + login + "/summary")) {
            send(exchange, 200, "<?xml version=\"1.0\"?><dataSummary><contactNb>" + mContactCount.getAsInt() + "</contactNb></dataSummary>");
        } else if ("GET".equals(method) && path.equals(agentsPath)) {
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><deviceAgents>");
            synchronized (agents) {
                for (int i = 0; i < agents.size(); i++) {
                    Map<String, String> agent = agents.get(i);
                    body.append("<deviceAgent uri=\"").append(mBaseUrl).append(agentsPath.substring(1)).append('/').append(i + 1)
                            .append("\" etag=\"1\">");
                    for (String field : new String[] {"label", "deviceId", "appId", "deviceType"}) {
                        if (agent.get(field) != null) {
                            body.append('<').append(field).append('>').append(agent.get(field)).append("</").append(field).append('>');
                        }
                    }
                    body.append("</deviceAgent>");
                }
            }
            send(exchange, 200, body.append("</deviceAgents>").toString());
        } else if ("POST".equals(method) && path.equals(agentsPath)) {
            int number;
            synchronized (agents) {
                agents.add(parseForm(readBody(exchange.getRequestBody())));
                number = agents.size();
            }
            exchange.getResponseHeaders().add("Location", mBaseUrl + agentsPath.substring(1) + "/" + number);
            send(exchange, 201, "");
        } else if ("PUT".equals(method) && path.startsWith(agentsPath + "/")) {
            int index = Integer.parseInt(path.substring(agentsPath.length() + 1)) - 1;
            synchronized (agents) {
                if (index < 0 || index >= agents.size()) {
                    send(exchange, 404, "");
                    return;
                }
                agents.get(index).putAll(parseForm(readBody(exchange.getRequestBody())));
            }
            send(exchange, 200, "");
        } else {
            send(exchange, 404, "");
        }
    }

    private static final Pattern QUERY = Pattern.compile("\\{\"name\":\"([^\"]*)\",\"batchSequenceNumber\":\\d+,\"uri\":\"([^\"]*)\"");
    private static final Pattern SINCE = Pattern.compile("modificationDate GTE (\\S+)");

    private String batch(String login, String queries) throws IOException {
        StringBuilder result = new StringBuilder("<?xml version=\"1.0\"?><batch-result><queries>");
        Matcher query = QUERY.matcher(queries != null ? queries : "");
        while (query.find()) {
            String path = query.group(2).startsWith(mBaseUrl) ? "/" + query.group(2).substring(mBaseUrl.length()) : "";
            String filter = path.indexOf('?') < 0 ? "" : URLDecoder.decode(path.substring(path.indexOf('?') + 1), "UTF-8");
            path = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
            String headers = "";
            String body = null;
            if (path.equals("/users/" + login + "/addressbook")) {
                body = "<addressBook><contacts uri=\"" + mBaseUrl + "users/" + login + "/addressbook/contacts\"/></addressBook>";
            } else if (path.equals("/users/" + login + "/addressbook/contacts")) {
                Matcher since = SINCE.matcher(filter);
                String from = since.find() ? since.group(1) : "";
                boolean withIcon = filter.contains("icon IS NOT NULL");
                List<String[]> matching = new ArrayList<String[]>();
                for (String[] contact : mContacts.getOrDefault(login, new ArrayList<String[]>())) {
                    if (contact[0].compareTo(from) >= 0 && (!withIcon || contact[1] != null)) {
                        matching.add(contact);
                    }
                }
                matching.sort((a, b) -> b[0].compareTo(a[0]));
                headers = "<response-header><name>Content-Range</name><value>0-1/" + matching.size() + "</value></response-header>";
                StringBuilder contacts = new StringBuilder("<contacts>");
                for (int i = 0; i < matching.size() && i < 2; i++) {
                    contacts.append("<contact><modificationDate>").append(matching.get(i)[0]).append("</modificationDate>");
                    if (matching.get(i)[1] != null) {
                        contacts.append("<icon direct-uri=\"").append(matching.get(i)[1]).append("\" etag=\"1\"/>");
                    }
                    contacts.append("</contact>");
                }
                body = contacts.append("</contacts>").toString();
            }
            result.append("<query name=\"").append(query.group(1)).append("\"><status>").append(body != null ? 200 : 404)
                    .append("</status><response-headers>").append(headers).append("</response-headers><body>")
                    .append(body != null ? body : "").append("</body></query>");
        }
        return result.append("</queries></batch-result>").toString();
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
        if (header != null && header.startsWith("Bearer ")) {
            return mTokens.get(header.substring(7).trim());
        }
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
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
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
