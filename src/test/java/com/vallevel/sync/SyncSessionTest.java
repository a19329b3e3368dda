package com.vallevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import com.sun.net.httpserver.HttpServer;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.config.AppSyncConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactConnector;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.BSyncInfos;
import com.vallevel.sync.client.engine.engineclient.BSyncManager;
import com.vallevel.sync.client.http.BBasicTransportParams;
import com.vallevel.sync.client.http.BTransportParamsFactory;
import com.vallevel.sync.client.pim.TPimConnectorParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syncml.server.SyncMLServer;

/**
 * A SyncML session of the contacts against the loopback stand-in server, and the session's error
 * paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncSessionTest
{
	private Context _context;
	private SyncMLServer _server;
	private HttpServer _other;

	@Before
	public void setUp()
	{
		_context = RuntimeEnvironment.getApplication();
		BAbstractDatabaseComponent.initProviderAuthorities(_context);
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SyncDbProvider.class, BAbstractDatabaseComponent.getProviderAuthorities());
		DeviceFactory.createInstance(_context);
	}

	@After
	public void tearDown()
	{
		if (_server != null)
			_server.stop();
		if (_other != null)
			_other.stop(0);
	}

	/** A session of the contact database against the server at url, as the launcher sets it up. */
	private BSyncManager session(String url, List<Integer> events) throws Exception
	{
		return session(url, "secret", events);
	}

	private BSyncManager session(String url, String password, List<Integer> events) throws Exception
	{
		Map<String, String> connector = new HashMap<String, String>();
		connector.put("value", BContactConnector.class.getName());
		connector.put("DbName", "card");
		connector.put("includeEmptyAccount", "true");
		Map<String, Map<String, String>> connectors = new HashMap<String, Map<String, String>>();
		connectors.put("contact", connector);
		ServiceParserConfig.TServiceParameters config = new ServiceParserConfig.TServiceParameters();
		config._parametersList.put("connectors", connectors);
		BConnectorFactory factory = new BConnectorFactory(config);
		factory.setAccountController(new AccountController(_context, "accountstoolsmctprefsfile",
				com.bridato.syncdrive.android.ui.R.xml.account, null, false, false, null));

		AppSyncConfig appConfig = new AppSyncConfig();
		appConfig.VERSION = "1.0";
		BSyncInfos infos = BSyncInfos.load(appConfig, _context);
		infos.setServerURLs(url, url);
		infos.setLogin("user");
		infos.setPassword(password);
		infos.setNetworkType("wifi");
		BBasicTransportParams transport = BTransportParamsFactory.create(null);
		transport.setMaxSize(20000);
		transport.setMaxSizeWifi(20000);
		transport.setConnectionTimeoutWifi(10000);
		infos.setHttpParams(transport);
		infos.addDatabase(BConnectorFactory.CONTACT, 201,
				new TPimConnectorParameters(_context, connector, null, true, false), null);
		return new BSyncManager(factory, (state, db, inf) -> events.add(state), infos);
	}

	@Test
	public void sessionSendsLocalContactsAndAppliesTheServersOne() throws Exception
	{
		ContentResolver resolver = _context.getContentResolver();
		ContactVCardTest.addContact(resolver, "Ada", "Lovelace", "+441234567");
		ContactVCardTest.addContact(resolver, "Alan", "Turing", "+442345678");
		_server = new SyncMLServer(0, "user", "secret");
		_server.putItem("card", "text/x-vcard",
				"BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;CELL:+15550100\r\nEND:VCARD\r\n");
		_server.start();

		List<Integer> events = new ArrayList<Integer>();
		int result = session(_server.getUrl(), events).synchronise();

		assertEquals(0, result);
		assertTrue("the 212 header status authenticates the session", events.contains(21));
		Map<String, SyncMLServer.Item> store = _server.store("card");
		assertEquals(3, store.size());
		StringBuilder received = new StringBuilder();
		for (SyncMLServer.Item item : store.values())
		{
			received.append(item.text());
			assertEquals("every item is mapped to a client id", 1, item.clientIds.size());
		}
		assertTrue(received.toString(), received.toString().contains("N:Lovelace;Ada"));
		assertTrue(received.toString(), received.toString().contains("N:Turing;Alan"));
		assertEquals("Grace Hopper", ContactVCardTest.nameOf(resolver, "Hopper"));
		assertEquals("+15550100", ContactVCardTest.phoneOf(resolver, ContactVCardTest.rawContactOf(resolver, "Hopper")));
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingIsSent() throws Exception
	{
		ContactVCardTest.addContact(_context.getContentResolver(), "Ada", "Lovelace", "+441234567");
		_server = new SyncMLServer(0, "user", "secret");
		_server.start();
		assertEquals(8209, session(_server.getUrl(), "wrong", new ArrayList<Integer>()).synchronise());
		assertTrue(_server.store("card").isEmpty());
	}

	private String otherServer(int code, byte[] body) throws Exception
	{
		_other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_other.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(code, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		_other.start();
		return "http://127.0.0.1:" + _other.getAddress().getPort() + "/sync";
	}

	@Test
	public void malformedReplyEndsTheSessionWithAnError() throws Exception
	{
		String url = otherServer(200, "<html>not SyncML</html>".getBytes(StandardCharsets.UTF_8));
		assertEquals(8194, session(url, new ArrayList<Integer>()).synchronise());
	}

	@Test
	public void httpErrorEndsTheSessionWithAConnectionError() throws Exception
	{
		String url = otherServer(404, "gone".getBytes(StandardCharsets.UTF_8));
		BSyncManager manager = session(url, new ArrayList<Integer>());
		assertEquals(8196, manager.synchronise());
		assertEquals(404, manager.getHttpStatusCode());
	}

	@Test
	public void redirectWithAnEmptyLocationEndsTheSessionWithAnError() throws Exception
	{
		_other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_other.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().add("Location", "");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		_other.start();
		String url = "http://127.0.0.1:" + _other.getAddress().getPort() + "/sync";
		assertEquals(8213, session(url, new ArrayList<Integer>()).synchronise());
	}
}
