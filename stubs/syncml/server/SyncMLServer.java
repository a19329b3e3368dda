// Stand-in for an outside SyncML server (test/dev only): a loopback SyncML 1.2 (WBXML) sync server.
package syncml.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small SyncML server on 127.0.0.1: it keeps, per database, the items clients send (Add,
 * Replace, Delete), and answers each session from what it keeps: Alerts are accepted and returned,
 * the client's Sync is applied item by item, then the server sends in its own Sync the items the
 * client does not have yet (Add), and those changed (Replace) or deleted (Delete) since the
 * client's last sync, by another client or on the server side; it records the client ids each
 * client maps the items to.
 *
 * Clients authenticate with basic credentials (syncml:auth-basic) against the login and password
 * given to the constructor, or with an access token in an HTTP header (acceptToken). The url of the server is getUrl().
 */
public class SyncMLServer
{
	/** An item kept by the server. */
	public static final class Item
	{
		public final String serverId;
		public byte[] data;
		public String type;
		/** Client (device uri) -> id of the item on that client, once the client has it. */
		public final Map<String, String> clientIds = new HashMap<String, String>();
		/** Clients that have the item as it was before its last change. */
		final Set<String> changedFor = new HashSet<String>();

		Item(String serverId, byte[] data, String type)
		{
			this.serverId = serverId;
			this.data = data;
			this.type = type;
		}

		public String text()
		{
			return new String(data, StandardCharsets.UTF_8);
		}

		/** Marks the item changed for every client that has it but the one that changed it. */
		void changedBy(String client)
		{
			changedFor.addAll(clientIds.keySet());
			changedFor.remove(client);
		}
	}

	/** What the server remembers of a session between its messages. */
	private static final class Session
	{
		int msgId;
		boolean authenticated;
		/** server database -> client database, for the databases alerted in this session */
		final Map<String, String> alerted = new LinkedHashMap<String, String>();
		final List<String> synced = new ArrayList<String>();
	}

	private final String _login;
	private final String _password;
	private final HttpServer _server;
	private final Map<String, Map<String, Item>> _stores = new HashMap<String, Map<String, Item>>();
	private final Map<String, Session> _sessions = new HashMap<String, Session>();
	/** client (device uri) + database -> the client ids of the items deleted since the client's last sync */
	private final Map<String, List<String>> _deleted = new HashMap<String, List<String>>();
	private int _nextId = 1;
	/** HTTP header name -> the access tokens (of the sign-in service) it may carry instead of Cred */
	private final Map<String, List<String>> _tokens = new HashMap<String, List<String>>();

	public SyncMLServer(int port, String login, String password) throws IOException
	{
		_login = login;
		_password = password;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
	}

	/** Runs a server: SyncMLServer PORT LOGIN PASSWORD (port 0 picks a free one). */
	public static void main(String[] args) throws IOException
	{
		SyncMLServer server = new SyncMLServer(Integer.parseInt(args[0]), args[1], args[2]);
		server.start();
		System.out.println(server.getUrl());
	}

	public void start()
	{
		_server.start();
	}

	public void stop()
	{
		_server.stop(0);
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/sync";
	}

	/** Authenticates the sessions whose requests carry this token in this HTTP header. */
	public synchronized void acceptToken(String header, String token)
	{
		_tokens.computeIfAbsent(header, k -> new ArrayList<String>()).add(token);
	}

	/** Items of a database, by server id. */
	public synchronized Map<String, Item> store(String database)
	{
		Map<String, Item> store = _stores.get(database);
		if (store == null)
		{
			store = new LinkedHashMap<String, Item>();
			_stores.put(database, store);
		}
		return store;
	}

	/** Adds an item to a database, as if another device had synced it; returns its server id. */
	public synchronized String putItem(String database, String type, String data)
	{
		String id = newId();
		store(database).put(id, new Item(id, data.getBytes(StandardCharsets.UTF_8), type));
		return id;
	}

	/** Changes an item on the server side: its clients get the change at their next sync. */
	public synchronized void replaceItem(String database, String serverId, String data)
	{
		Item item = store(database).get(serverId);
		item.data = data.getBytes(StandardCharsets.UTF_8);
		item.changedBy(null);
	}

	/** Deletes an item on the server side: its clients delete it at their next sync. */
	public synchronized void deleteItem(String database, String serverId)
	{
		deleted(database, store(database).remove(serverId), null);
	}

	/** Keeps, for every client that has the deleted item but the one that deleted it, its id there. */
	private void deleted(String database, Item item, String client)
	{
		for (Map.Entry<String, String> id : item.clientIds.entrySet())
			if (!id.getKey().equals(client))
				_deleted.computeIfAbsent(id.getKey() + database, k -> new ArrayList<String>()).add(id.getValue());
	}

	private String newId()
	{
		return "s" + (_nextId++);
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange exchange) throws IOException
	{
		byte[] reply;
		int code = 200;
		try
		{
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				code = 405;
				reply = new byte[0];
			}
			else
			{
				reply = Wbxml.write(answer(Wbxml.parse(exchange.getRequestBody().readAllBytes()), hasToken(exchange)));
			}
		}
		catch (IOException e)
		{
			code = 400;
			reply = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.syncml+wbxml");
		exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private synchronized boolean hasToken(HttpExchange exchange)
	{
		for (Map.Entry<String, List<String>> tokens : _tokens.entrySet())
		{
			if (tokens.getValue().contains(exchange.getRequestHeaders().getFirst(tokens.getKey())))
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ SyncML

	private synchronized Wbxml.Node answer(Wbxml.Node request, boolean token) throws IOException
	{
		Wbxml.Node hdr = request.child("SyncHdr");
		Wbxml.Node body = request.child("SyncBody");
		if (!"SyncML".equals(request.name) || hdr == null || body == null)
			throw new IOException("not a SyncML message");
		String sessionId = hdr.path("SessionID");
		String msgRef = hdr.path("MsgID");
		String device = hdr.path("Source", "LocURI");
		Session session = _sessions.get(device + "/" + sessionId);
		if (session == null)
		{
			session = new Session();
			_sessions.put(device + "/" + sessionId, session);
		}

		Wbxml.Node replyBody = new Wbxml.Node("SyncBody");
		Cmds cmds = new Cmds(replyBody, msgRef);

		// header: credentials are checked until the session is authenticated
		int hdrCode = 200;
		if (!session.authenticated)
		{
			if (token || checkCredentials(hdr.child("Cred")))
			{
				session.authenticated = true;
				hdrCode = 212;
			}
			else
			{
				hdrCode = 401;
			}
		}
		cmds.status("0", "SyncHdr", hdr.path("Target", "LocURI"), device, hdrCode, null);

		boolean clientFinal = body.child("Final") != null;
		List<String> syncedNow = new ArrayList<String>();
		if (session.authenticated)
		{
			for (Wbxml.Node cmd : body.children)
			{
				String cmdId = cmd.path("CmdID");
				if (cmd.name.equals("Alert"))
				{
					alert(session, cmd, cmds);
				}
				else if (cmd.name.equals("Sync"))
				{
					String db = database(cmd.path("Target", "LocURI"));
					cmds.status(cmdId, "Sync", cmd.path("Target", "LocURI"), cmd.path("Source", "LocURI"),
							session.alerted.containsKey(db) ? 200 : 404, null);
					for (Wbxml.Node change : cmd.children)
						change(device, db, change, cmds);
					syncedNow.add(db);
				}
				else if (cmd.name.equals("Map"))
				{
					String db = database(cmd.path("Target", "LocURI"));
					for (Wbxml.Node mapItem : cmd.all("MapItem"))
					{
						Item item = store(db).get(mapItem.path("Target", "LocURI"));
						if (item != null)
							item.clientIds.put(device, mapItem.path("Source", "LocURI"));
					}
					cmds.status(cmdId, "Map", cmd.path("Target", "LocURI"), cmd.path("Source", "LocURI"), 200, null);
				}
				else if (cmd.name.equals("Put") || cmd.name.equals("Get"))
				{
					cmds.status(cmdId, cmd.name, null, null, 200, null);
				}
			}
			// once the client's changes of a database are all in, the server sends its own
			if (clientFinal)
			{
				for (String db : syncedNow)
				{
					if (!session.synced.contains(db))
					{
						session.synced.add(db);
						serverSync(device, db, session.alerted.get(db), cmds);
					}
				}
			}
		}

		replyBody.add(new Wbxml.Node("Final"));
		Wbxml.Node replyHdr = new Wbxml.Node("SyncHdr").add("VerDTD", "1.2").add("VerProto", "SyncML/1.2")
				.add("SessionID", sessionId).add("MsgID", Integer.toString(++session.msgId))
				.add(new Wbxml.Node("Target").add("LocURI", device))
				.add(new Wbxml.Node("Source").add("LocURI", getUrl()));
		return new Wbxml.Node("SyncML").add(replyHdr).add(replyBody);
	}

	private boolean checkCredentials(Wbxml.Node cred)
	{
		if (cred == null || cred.path("Data") == null)
			return false;
		String type = cred.path("Meta", "Type");
		if (type != null && !type.equals("syncml:auth-basic"))
			return false;
		String expected = _login + ":" + _password;
		try
		{
			return expected.equals(new String(Base64.getDecoder().decode(cred.path("Data").trim()), StandardCharsets.UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	/** A database uri without the parameters the client may append. */
	private static String database(String uri)
	{
		if (uri == null)
			return null;
		int q = uri.indexOf('?');
		return q >= 0 ? uri.substring(0, q) : uri;
	}

	private void alert(Session session, Wbxml.Node alert, Cmds cmds)
	{
		Wbxml.Node item = alert.child("Item");
		String code = alert.path("Data");
		String target = item != null ? item.path("Target", "LocURI") : null;
		String source = item != null ? item.path("Source", "LocURI") : null;
		int mode = code != null ? Integer.parseInt(code) : 0;
		if (mode < 200 || mode > 205 || target == null)
		{
			cmds.status(alert.path("CmdID"), "Alert", target, source, mode == 224 ? 200 : 406, null);
			return;
		}
		String db = database(target);
		session.alerted.put(db, source);
		String next = item.path("Meta", "Anchor", "Next");
		cmds.status(alert.path("CmdID"), "Alert", target, source, 200, next);
		// the server answers with the same sync type for the database
		Wbxml.Node anchor = new Wbxml.Node(1, "Anchor").add("Next", Long.toString(System.currentTimeMillis()));
		cmds.add(new Wbxml.Node("Alert").add("CmdID", cmds.nextId()).add("Data", code)
				.add(new Wbxml.Node("Item").add(new Wbxml.Node("Target").add("LocURI", source))
						.add(new Wbxml.Node("Source").add("LocURI", db))
						.add(new Wbxml.Node("Meta").add(anchor))));
	}

	/** Applies one Add, Replace or Delete of the client. */
	private void change(String device, String db, Wbxml.Node cmd, Cmds cmds)
	{
		if (!cmd.name.equals("Add") && !cmd.name.equals("Replace") && !cmd.name.equals("Delete"))
			return;
		String type = cmd.path("Meta", "Type");
		Map<String, Item> store = store(db);
		for (Wbxml.Node item : cmd.all("Item"))
		{
			String clientId = item.path("Source", "LocURI");
			String serverId = item.path("Target", "LocURI");
			Item kept = serverId != null ? store.get(serverId) : null;
			if (kept == null && clientId != null)
			{
				for (Item i : store.values())
					if (clientId.equals(i.clientIds.get(device)))
						kept = i;
			}
			int code;
			if (cmd.name.equals("Delete"))
			{
				code = kept != null && store.remove(kept.serverId) != null ? 200 : 211;
				if (code == 200)
					deleted(db, kept, device);
			}
			else
			{
				Wbxml.Node data = item.child("Data");
				byte[] bytes = data == null ? null
						: data.opaque != null ? data.opaque : data.text.getBytes(StandardCharsets.UTF_8);
				String itemType = item.path("Meta", "Type") != null ? item.path("Meta", "Type") : type;
				if (bytes == null)
				{
					code = 412;
				}
				else if (kept != null)
				{
					kept.data = bytes;
					kept.type = itemType;
					kept.changedBy(device);
					code = 200;
				}
				else
				{
					kept = new Item(newId(), bytes, itemType);
					kept.clientIds.put(device, clientId);
					store.put(kept.serverId, kept);
					code = 201;
				}
			}
			cmds.status(cmd.path("CmdID"), cmd.name, serverId, clientId, code, null);
		}
	}

	/**
	 * The server's Sync of a database for a client: every item the client does not have yet (Add),
	 * has as it was before a change (Replace, to the client's id), or has and was deleted (Delete).
	 */
	private void serverSync(String device, String db, String clientDb, Cmds cmds)
	{
		List<Item> toSend = new ArrayList<Item>();
		for (Item item : store(db).values())
			if (!item.clientIds.containsKey(device) || item.changedFor.remove(device))
				toSend.add(item);
		List<String> deleted = _deleted.containsKey(device + db) ? _deleted.remove(device + db) : new ArrayList<String>();
		Wbxml.Node sync = new Wbxml.Node("Sync").add("CmdID", cmds.nextId())
				.add(new Wbxml.Node("Target").add("LocURI", clientDb))
				.add(new Wbxml.Node("Source").add("LocURI", db))
				.add("NumberOfChanges", Integer.toString(toSend.size() + deleted.size()));
		for (Item item : toSend)
		{
			Wbxml.Node data = new Wbxml.Node("Data");
			data.opaque = item.data;
			String clientId = item.clientIds.get(device);
			Wbxml.Node add = new Wbxml.Node(clientId == null ? "Add" : "Replace").add("CmdID", cmds.nextId());
			if (item.type != null)
				add.add(new Wbxml.Node("Meta").add("Type", item.type));
			Wbxml.Node sent = new Wbxml.Node("Item");
			if (clientId != null)
				sent.add(new Wbxml.Node("Target").add("LocURI", clientId));
			sync.add(add.add(sent.add(new Wbxml.Node("Source").add("LocURI", item.serverId)).add(data)));
		}
		for (String clientId : deleted)
			sync.add(new Wbxml.Node("Delete").add("CmdID", cmds.nextId())
					.add(new Wbxml.Node("Item").add(new Wbxml.Node("Target").add("LocURI", clientId))));
		cmds.add(sync);
	}

	/** Builds the commands of a reply, numbering them. */
	private static final class Cmds
	{
		private final Wbxml.Node _body;
		private final String _msgRef;
		private int _cmdId;

		Cmds(Wbxml.Node body, String msgRef)
		{
			_body = body;
			_msgRef = msgRef;
		}

		String nextId()
		{
			return Integer.toString(++_cmdId);
		}

		void add(Wbxml.Node cmd)
		{
			_body.add(cmd);
		}

		void status(String cmdRef, String cmd, String targetRef, String sourceRef, int code, String nextAnchor)
		{
			Wbxml.Node status = new Wbxml.Node("Status").add("CmdID", nextId()).add("MsgRef", _msgRef)
					.add("CmdRef", cmdRef != null ? cmdRef : "0").add("Cmd", cmd);
			if (targetRef != null)
				status.add("TargetRef", targetRef);
			if (sourceRef != null)
				status.add("SourceRef", sourceRef);
			status.add("Data", Integer.toString(code));
			if (nextAnchor != null)
				status.add(new Wbxml.Node("Item").add(new Wbxml.Node("Data")
						.add(new Wbxml.Node(1, "Anchor").add("Next", nextAnchor))));
			_body.add(status);
		}
	}
}
