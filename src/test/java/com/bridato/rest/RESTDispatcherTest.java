package com.bridato.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.serialization.DataModelSerializer;
import com.bridato.serialization.LCCObjectInputStream;
import com.bridato.serialization.PropertyInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * REST calls through RESTDispatcher and HttpManager to a server on 127.0.0.1, and the message
 * model written and read by the DataModelSerializer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RESTDispatcherTest {

    /** Root of the message model: a "message" element is a Message. */
    static class MessageRoot extends LCCObject {
        MessageRoot() {
            super(Message.NAMESPACE);
            addProperty("message", Message.class.getName(), PropertyInfo.ELEMENT);
        }
    }

    /** A second root of the message namespace, declaring another element. */
    static class NoteRoot extends LCCObject {
        NoteRoot() {
            super(Message.NAMESPACE);
            addProperty("note", PropertyInfo.STRING_CLASS, PropertyInfo.ELEMENT);
        }
    }

    static class Result implements RESTCallback {
        RESTResponse response;
        Throwable failure;

        public void onSuccess(RESTResponse r) {
            response = r;
        }

        public void onFailure(Throwable t) {
            failure = t;
        }
    }

    private HttpServer mServer;
    private RESTDispatcher mDispatcher;
    private XmlPullParserFactory mFactory;
    private String mLastMethod;

    private static Message newMessage() {
        Message message = new Message();
        message.setId("42");
        message.setType("MMS");
        message.setDirection("IN");
        message.setReceived(new Date(1700000000123L));
        message.setSender("+15550100");
        message.setBody("See the photo & call me <now>");
        message.getRecipientList().add("+15550111");
        Attribute read = new Attribute();
        read.setName("read");
        read.setValue("1");
        message.getAttributeList().add(read);
        Attachment photo = new Attachment();
        photo.setContentType("image/jpeg");
        photo.setFilename("photo.jpg");
        photo.setSize(3L);
        photo.setContent("AQID");
        message.getAttachmentList().add(photo);
        return message;
    }

    private static void assertSameMessage(Message m) {
        assertEquals("42", m.getId());
        assertEquals("MMS", m.getType());
        assertEquals(1700000000123L, m.getReceived().getTime());
        assertNull(m.getSent());
        assertEquals("See the photo & call me <now>", m.getBody());
        assertEquals("+15550111", m.getRecipientList().get(0));
        assertEquals("read", m.getAttributeList().get(0).getName());
        assertEquals(1, m.getAttachmentList().size());
        Attachment a = m.getAttachmentList().get(0);
        assertEquals("image/jpeg", a.getContentType());
        assertEquals(3L, a.getSize());
        assertEquals("AQID", a.getContent());
    }

    private void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        mFactory = XmlPullParserFactory.newInstance();
        mFactory.setNamespaceAware(true);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                mLastMethod = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                if (path.equals("/messages/42")) {
                    respond(exchange, 200, "text/xml; charset=UTF-8",
                            new LCCObjectInputStream(mFactory, mDispatcher.getEnvelope(), Message.NAMESPACE, newMessage()).getBytes());
                } else if (path.equals("/echo")) {
                    respond(exchange, 200, "text/xml", body.toByteArray());
                } else if (path.equals("/broken")) {
                    // The connection ends before the announced length.
                    byte[] xml = new LCCObjectInputStream(mFactory, mDispatcher.getEnvelope(), Message.NAMESPACE, newMessage()).getBytes();
                    exchange.getResponseHeaders().add("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(200, xml.length);
                    exchange.getResponseBody().write(xml, 0, xml.length / 2);
                    exchange.getResponseBody().flush();
                    exchange.close();
                } else {
                    respond(exchange, 404, "text/plain", "no such message".getBytes("UTF-8"));
                }
            }
        });
        mServer.start();
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        Log log = new Log();
        mDispatcher = new RESTDispatcher(new HttpManager(base, log), new LCCObject[] {new MessageRoot()}, null,
                mFactory, new String[] {"text/xml"}, Message.NAMESPACE, log);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void getParsesTheMessageWithItsAttachment() {
        Result result = new Result();
        mDispatcher.doGET(false, null, "messages/42", null, "text/xml", null, null, result).run();
        assertNull(result.failure);
        assertEquals("GET", mLastMethod);
        assertEquals(200, result.response.getStatusCode());
        assertSameMessage((Message) result.response.getObject());
    }

    @Test
    public void postedEnvelopeComesBackEqual() {
        Result result = new Result();
        mDispatcher.doPOST(false, newMessage(), "echo", null, null, null, "text/xml", null, "text/xml", result).run();
        assertNull(result.failure);
        assertEquals("POST", mLastMethod);
        assertSameMessage((Message) result.response.getObject());
    }

    @Test
    public void serializerRoundTrip() throws Exception {
        DataModelSerializer serializer = new DataModelSerializer(new LCCObject[] {new MessageRoot()}, new Log());
        byte[] xml = new LCCObjectInputStream(mFactory, serializer, Message.NAMESPACE, newMessage()).getBytes();
        XmlPullParser parser = mFactory.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
        parser.nextTag();
        Object read = serializer.read(parser, null, 0, parser.getNamespace(), parser.getName(), new PropertyInfo(), Message.NAMESPACE);
        assertSameMessage((Message) read);
    }

    @Test
    public void serializerRoundTripWithTwoRootsOfOneNamespace() throws Exception {
        DataModelSerializer serializer = new DataModelSerializer(new LCCObject[] {new NoteRoot(), new MessageRoot()}, new Log());
        byte[] xml = new LCCObjectInputStream(mFactory, serializer, Message.NAMESPACE, newMessage()).getBytes();
        XmlPullParser parser = mFactory.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
        parser.nextTag();
        assertEquals("message", parser.getName());
        Object read = serializer.read(parser, null, 0, parser.getNamespace(), parser.getName(), new PropertyInfo(), Message.NAMESPACE);
        assertSameMessage((Message) read);
    }

    @Test
    public void errorStatusAndBrokenBodyFail() {
        Result missing = new Result();
        mDispatcher.doGET(false, null, "messages/7", null, "text/xml", null, null, missing).run();
        assertNull(missing.response);
        assertEquals(404, ((RESTException) missing.failure).getStatusCode());

        Result broken = new Result();
        mDispatcher.doGET(false, null, "broken", null, "text/xml", null, null, broken).run();
        assertNull(broken.response);
        assertTrue(broken.failure instanceof RESTException);
        assertTrue(broken.failure.getCause() instanceof IOException || broken.failure.getCause() instanceof XmlPullParserException);

        Result refused = new Result();
        mServer.stop(0);
        mDispatcher.doDELETE(false, null, "messages/42", null, "text/xml", null, null, refused).run();
        assertNotNull(refused.failure);
        assertTrue(refused.failure instanceof IOException);
    }
}
