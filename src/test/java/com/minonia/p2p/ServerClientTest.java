package com.minonia.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.engines.ExtractionEngine;
import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.callbacks.IGetContactsCallback;
import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetItemChunkedCallback;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Progress;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.discovery.Identity;
import com.minonia.p2p.handlers.server.ChunkedRequest;
import com.minonia.p2p.handlers.server.ChunkedResponse;
import com.minonia.p2p.utilities.RangeParser;
import com.minonia.util.LogImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * A real Server and Client talking HTTP over 127.0.0.1, with the content encrypted as the app
 * does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerClientTest {

    static final String KEY = "0123456789abcdef";
    static final int TIMEOUT = 10000;

    /** What the server callback answers, by method name; unset methods answer null. */
    final Map<String, Object> answers = new HashMap<>();
    final Map<String, Object> seen = new HashMap<>();
    Server server;
    Client client;
    int port;

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static IConfiguration configuration() {
        return new IConfiguration() {
            public IInstanceIdentity getIdentity() { return new InstanceIdentity(Os.android, "P2PTest", "test"); }
            public boolean usePinMD5() { return false; }
            public boolean encryptDataCollection() { return false; }
            public boolean encryptMedia() { return true; }
            public String getApiVersion() { return "1.0"; }
            public HashMap<String, String> getCustomHeaders() { return null; }
            public int getEncryptionBufferSize() { return 8192; }
            public boolean useBufferedStreams() { return true; }
        };
    }

    static final ILogging LOGGING = new ILogging() {
        public void logInfo(String message) { }
        public void logDebug(String message) { }
        public void logError(String message) { }
        public void logError(Exception exception) { }
        public void logError(String message, Exception exception) { }
    };

    IServerCallback serverCallback() {
        return (IServerCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IServerCallback.class},
                (proxy, method, args) -> {
                    seen.put(method.getName(), args == null ? null : args[0]);
                    Object answer = answers.get(method.getName());
                    if (answer == null && method.getReturnType() == boolean.class) {
                        return false;
                    }
                    return answer;
                });
    }

    @Before
    public void setUp() throws Exception {
        port = freePort();
        server = new Server(configuration(), LOGGING);
        server.setEncryptionKey(KEY);
        server.start(port, serverCallback());
        client = new Client(configuration(), LOGGING);
        client.setEncryptionKey(KEY);
        client.setServer(new Identity("P2P", "source", "Source", "127.0.0.1", port));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (previousEngine != null) {
            engineField().set(Mct.getInstance(), previousEngine[0]);
        }
    }

    Object[] previousEngine;

    static Field engineField() throws NoSuchFieldException {
        Field engine = Mct.class.getDeclaredField("mExtractionEngine");
        engine.setAccessible(true);
        return engine;
    }

    /** Configures the server side's SDK as the app does before it serves an inventory. */
    void configureSdk() throws Exception {
        previousEngine = new Object[]{engineField().get(Mct.getInstance())};
        engineField().set(Mct.getInstance(), new ExtractionEngine(RuntimeEnvironment.getApplication(), new LogImpl()));
    }

    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    File file(byte[] content) throws IOException {
        File file = File.createTempFile("p2p", ".bin");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    static IGetItemCollectionResult ready(final ItemCollection collection, final int percentage) {
        return new IGetItemCollectionResult() {
            public ItemCollection getCollection() { return collection; }
            public ItemCollection getPartialCollection() { return null; }
            public InputStream getStream() { return null; }
            public Progress getProgress() { return null; }
            public int getProgressPercentage() { return percentage; }
        };
    }

    /** Records what a client call handed to its callback. */
    static class Outcome implements IItemCollectionCallback, IGetItemCallback, IGetItemChunkedCallback,
            IAuthCallback, IGeneratePinCallback, IGetContactsCallback, IGetDataCollectorCallback {
        Object result;
        byte[] bytes;
        P2PException error;
        boolean unauthorized;
        String notReady;
        long from = -1, to = -1;

        public void success(ItemCollection items) { result = items; }
        public void notReady(int retryAfter, Progress progress) { notReady = retryAfter + ":" + progress; }
        public void notReady(int retryAfter, String message) { notReady = retryAfter + ":" + message; }
        public void success(InputStream content, Map<String, List<String>> headers) { bytes = read(content); }
        public void success(InputStream content, long chunkedFrom, long chunkedTo) {
            bytes = read(content);
            from = chunkedFrom;
            to = chunkedTo;
        }
        public void noContent() { result = "noContent"; }
        public void success(String transactionId) { result = "authenticated"; }
        public void unauthorized() { unauthorized = true; }
        public void success() { result = "pin"; }
        public void success(Contact[] contacts) { result = contacts; }
        public void success(DataCollection collection) { result = collection; }
        public void onUnauthorized() { unauthorized = true; }
        public void error(P2PException e) { error = e; }

        static byte[] read(InputStream in) {
            try {
                return readAll(in);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void clientFetchesInventoryAndItemBytesFromServer() throws Exception {
        configureSdk();

        byte[] content = randomBytes(100_000);
        Item item = new Item("42", file(content).getAbsolutePath(), "image/jpeg", "ok", content.length, new Date());
        ItemCollection collection = new ItemCollection();
        collection.addMediaItem(item, "photos.sync");
        answers.put("getItems", ready(collection, 100));
        answers.put("getItem", item);

        Outcome inventory = new Outcome();
        client.getItems(TIMEOUT, null, 0, true, inventory);
        assertNull(inventory.error);
        ItemCollection received = (ItemCollection) inventory.result;
        assertEquals(1, received.getMediaCount());
        assertEquals("photos.sync:1:0;", received.getHeaderInventory());
        Item remote = received.getMediaItem("42");
        assertEquals(content.length, remote.getSizeInBytes());

        Outcome download = new Outcome();
        client.getItem(remote, TIMEOUT, download);
        assertNull(download.error);
        assertEquals("42", seen.get("getItem"));
        assertArrayEquals(content, download.bytes);

        // On the wire the item is encrypted (AES blocks), not sent as it is.
        HttpURLConnection raw = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/getItemContent?id=42").openConnection();
        assertEquals("yes", raw.getHeaderField("x-encrypted"));
        assertEquals(String.valueOf(content.length), raw.getHeaderField("file-length"));
        byte[] wire = readAll(raw.getInputStream());
        assertEquals(0, wire.length % 16);
        assertTrue(wire.length > content.length);
        raw.disconnect();

        // A range of the item: the server answers 206 with the range it serves.
        answers.put("getChunkedItem", new ChunkedResponse(new RangeParser.Range(10, 110), "image/jpeg",
                new ByteArrayInputStream(content, 10, 100)));
        Outcome chunk = new Outcome();
        client.getItemChunked(remote, 10, 110, TIMEOUT, chunk);
        assertNull(chunk.error);
        assertEquals(10, chunk.from);
        assertEquals(109, chunk.to);
        assertEquals("42", ((ChunkedRequest) seen.get("getChunkedItem")).getId());
        assertArrayEquals(java.util.Arrays.copyOfRange(content, 10, 110), chunk.bytes);
    }

    @Test
    public void wrongPinIsRefusedAndRightPinAccepted() {
        answers.put("generatePin", "4711");
        Outcome pin = new Outcome();
        client.generatePin(TIMEOUT, "target", pin);
        assertEquals("pin", pin.result);

        Outcome wrong = new Outcome();
        client.auth(TIMEOUT, "1234", wrong);
        assertTrue(wrong.unauthorized);
        assertNull(wrong.result);
        assertEquals("1234", seen.get("unAuthorizedAccess"));

        Outcome right = new Outcome();
        client.auth(TIMEOUT, "4711", right);
        assertEquals("authenticated", right.result);
    }

    @Test
    public void requestWithoutTheSessionTokenIsUnauthorized() {
        server.setToken("session");
        answers.put("getContacts", new Contact[]{new Contact("1", "a", "t", "g", "Ann")});

        Outcome refused = new Outcome();
        client.getContacts(TIMEOUT, refused);
        assertTrue(refused.unauthorized);
        assertTrue(seen.containsKey("unAuthorizedAccess"));

        client.setToken("session");
        Outcome accepted = new Outcome();
        client.getContacts(TIMEOUT, accepted);
        assertEquals("Ann", ((Contact[]) accepted.result)[0].getDisplayName());
    }

    @Test
    public void missingOrVanishedItemIsGone() throws Exception {
        Outcome unknown = new Outcome();
        client.getItem(new Item("7", "/nowhere", "ok", 1, 1), TIMEOUT, unknown);
        assertEquals(410, ((P2PHttpException) unknown.error).getResponseCode());

        answers.put("getItem", new Item("8", "/nowhere/8.jpg", "ok", 1, 1));
        Outcome vanished = new Outcome();
        client.getItem(new Item("8", "/nowhere/8.jpg", "ok", 1, 1), TIMEOUT, vanished);
        assertEquals(410, ((P2PHttpException) vanished.error).getResponseCode());
    }

    @Test
    public void pingWithoutADestinationFileReportsSuccess() {
        final List<String> outcome = new ArrayList<>();
        client.ping(TIMEOUT, 5000, null, new IRequestCallback() {
            public void success() { outcome.add("success"); }
            public void onUnauthorized() { outcome.add("unauthorized"); }
            public void error(P2PException e) { outcome.add("error"); }
        });
        assertEquals(Arrays.asList("success"), outcome);
    }

    @Test
    public void inventoryNotReadyReportsProgress() {
        answers.put("getItems", ready(null, 40));
        Outcome outcome = new Outcome();
        client.getItems(TIMEOUT, null, 0, true, outcome);
        assertEquals("40:", outcome.notReady);
        assertNull(outcome.result);
    }

    @Test
    public void dripFedInventoryArrivesOnceReady() throws Exception {
        configureSdk();
        final ItemCollection collection = new ItemCollection();
        collection.addMediaItem(new Item("1", "/a.jpg", "image/jpeg", "ok", 3, new Date()), "photos.sync");
        final int[] asked = {0};
        answers.put("getItems", new IGetItemCollectionResult() {
            // The first look finds the inventory still being built.
            public ItemCollection getCollection() { return asked[0]++ == 0 ? null : collection; }
            public ItemCollection getPartialCollection() { return null; }
            public InputStream getStream() { return null; }
            public Progress getProgress() { return null; }
            public int getProgressPercentage() { return 50; }
        });
        server.setEnableDripFeedInventory(true);

        Outcome outcome = new Outcome();
        client.getItems(TIMEOUT, null, 0, true, outcome);
        assertNull(outcome.error);
        assertEquals(1, ((ItemCollection) outcome.result).getMediaCount());
        assertTrue(asked[0] >= 2);
    }

    int status(String path, String header, String value) throws IOException {
        return status("GET", path, header, value);
    }

    int status(String method, String path, String header, String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void malformedRequestsAreBadRequests() throws Exception {
        assertEquals(400, status("/nosuchcall", null, null));
        assertEquals(400, status("/getItemContent", null, null));
        assertEquals(400, status("/getItemContentChunked?id=42", null, null));
        assertEquals(400, status("/getItemContentChunked?id=42", "content-range", "x-y"));
        assertEquals(400, status("/getRawContent", null, null));
        assertEquals(400, status("/getmessages", null, null));
        assertEquals(400, status("POST", "/setglobalstatus", "status", "not json"));
        assertEquals(400, status("POST", "/getitems", null, null));
        assertEquals(200, status("/ping?length=16", null, null));
        assertNotNull(seen.get("ping"));
    }

    @Test
    public void peerErrorsAreMergedForUpload() {
        DataCollection peer = new DataCollection("opco", "session");
        peer.getErrors().add(2002);
        answers.put("getDataCollection", peer);

        Outcome outcome = new Outcome();
        client.getDataCollection(TIMEOUT, outcome);
        assertNull(outcome.error);
        List<Map<String, String>> errors = new MergedCollection(new DataCollection(), (DataCollection) outcome.result)
                .getNps().get("MCTErrors");
        assertEquals(1, errors.size());
        assertEquals("2002", errors.get(0).get("error_code"));
    }

    @Test
    public void stoppedServerRefusesConnections() {
        server.stop();
        Outcome outcome = new Outcome();
        client.getContacts(TIMEOUT, outcome);
        assertNotNull(outcome.error);
    }
}
