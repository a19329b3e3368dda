// Stand-in for an outside SyncML server (test/dev only): a small WBXML codec for SyncML 1.2 messages.
package syncml.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes SyncML 1.2 WBXML documents as element trees. Code page 0 holds the SyncML
 * elements, code page 1 the MetInf elements (Meta children); tokens are those of the SyncML
 * WBXML representation.
 */
public final class Wbxml
{
	static final String[] PAGE0 = { "Add", "Alert", "Archive", "Atomic", "Chal", "Cmd", "CmdID", "CmdRef", "Copy",
			"Cred", "Data", "Delete", "Exec", "Final", "Get", "Item", "Lang", "LocName", "LocURI", "Map", "MapItem",
			"Meta", "MsgID", "MsgRef", "NoResp", "NoResults", "Put", "Replace", "RespURI", "Results", "Search",
			"Sequence", "SessionID", "SftDel", "Source", "SourceRef", "Status", "Sync", "SyncBody", "SyncHdr",
			"SyncML", "Target", "TargetRef", null, "VerDTD", "VerProto", "NumberOfChanges", "MoreData", "Field",
			"Filter", "Record", "FilterType", "SourceParent", "TargetParent", "Move", "Correlator" };
	static final String[] PAGE1 = { "Anchor", "EMI", "Format", "FreeID", "FreeMem", "Last", "Mark", "MaxMsgSize",
			"Mem", "MetInf", "Next", "NextNonce", "SharedMem", "Size", "Type", "Version", "MaxObjSize",
			"FieldLevel" };

	/** An element: its code page, name, children, and text or opaque content. */
	public static final class Node
	{
		public final int page;
		public final String name;
		public final List<Node> children = new ArrayList<Node>();
		public String text;
		public byte[] opaque;

		public Node(String name)
		{
			this(0, name);
		}

		public Node(int page, String name)
		{
			this.page = page;
			this.name = name;
		}

		public Node add(Node child)
		{
			children.add(child);
			return this;
		}

		/** Adds a child holding text and returns this node. */
		public Node add(String name, String text)
		{
			Node n = new Node(indexOf(PAGE0, name) >= 0 ? 0 : 1, name);
			n.text = text;
			return add(n);
		}

		public Node child(String name)
		{
			for (Node c : children)
				if (c.name.equals(name))
					return c;
			return null;
		}

		public List<Node> all(String name)
		{
			List<Node> list = new ArrayList<Node>();
			for (Node c : children)
				if (c.name.equals(name))
					list.add(c);
			return list;
		}

		/** Text of the element at a path of child names, or null. */
		public String path(String... names)
		{
			Node n = this;
			for (String name : names)
			{
				n = n.child(name);
				if (n == null)
					return null;
			}
			return n.text != null ? n.text : (n.opaque != null ? new String(n.opaque, StandardCharsets.UTF_8) : null);
		}
	}

	private static int indexOf(String[] table, String name)
	{
		for (int i = 0; i < table.length; i++)
			if (name.equals(table[i]))
				return i;
		return -1;
	}

	// ------------------------------------------------------------------ reading

	private final byte[] _in;
	private int _pos;

	private Wbxml(byte[] in)
	{
		_in = in;
	}

	public static Node parse(byte[] data) throws IOException
	{
		return new Wbxml(data).document();
	}

	private int next() throws IOException
	{
		if (_pos >= _in.length)
			throw new IOException("truncated WBXML");
		return _in[_pos++] & 0xff;
	}

	private int mbInt() throws IOException
	{
		int v = 0, b;
		do
		{
			b = next();
			v = (v << 7) | (b & 0x7f);
		}
		while ((b & 0x80) != 0);
		return v;
	}

	private Node document() throws IOException
	{
		next(); // version
		if (mbInt() == 0)
			mbInt(); // public id given in the string table
		mbInt(); // charset
		int table = mbInt();
		_pos += table; // string table
		int[] page = { 0 };
		int token = next();
		if (token == 0)
		{
			page[0] = next();
			token = next();
		}
		return element(token, page);
	}

	private Node element(int token, int[] page) throws IOException
	{
		String[] table = page[0] == 0 ? PAGE0 : page[0] == 1 ? PAGE1 : null;
		int id = (token & 0x3f) - 5;
		if (table == null || id < 0 || id >= table.length || table[id] == null || (token & 0x80) != 0)
			throw new IOException("unknown WBXML tag " + token + " on page " + page[0]);
		Node node = new Node(page[0], table[id]);
		if ((token & 0x40) == 0)
			return node;
		while (true)
		{
			int t = next();
			switch (t)
			{
			case 0x00:
				page[0] = next();
				break;
			case 0x01:
				return node;
			case 0x03:
			{
				int start = _pos;
				while (next() != 0)
				{
				}
				node.text = new String(_in, start, _pos - start - 1, StandardCharsets.UTF_8);
				break;
			}
			case 0xC3:
			{
				int len = mbInt();
				if (len < 0 || _pos + len > _in.length)
					throw new IOException("truncated opaque data");
				node.opaque = new byte[len];
				System.arraycopy(_in, _pos, node.opaque, 0, len);
				_pos += len;
				break;
			}
			default:
				node.children.add(element(t, page));
			}
		}
	}

	// ------------------------------------------------------------------ writing

	public static byte[] write(Node root)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02); // WBXML 1.2
		writeInt(out, 0x1201); // -//SYNCML//DTD SyncML 1.2//EN
		writeInt(out, 0x6A); // UTF-8
		writeInt(out, 0); // no string table
		int[] page = { 0 };
		write(out, root, page);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, Node node, int[] page)
	{
		if (node.page != page[0])
		{
			out.write(0x00);
			out.write(node.page);
			page[0] = node.page;
		}
		int token = indexOf(node.page == 0 ? PAGE0 : PAGE1, node.name) + 5;
		boolean content = node.text != null || node.opaque != null || !node.children.isEmpty();
		out.write(content ? token | 0x40 : token);
		if (!content)
			return;
		if (node.text != null)
		{
			out.write(0x03);
			byte[] b = node.text.getBytes(StandardCharsets.UTF_8);
			out.write(b, 0, b.length);
			out.write(0x00);
		}
		if (node.opaque != null)
		{
			out.write(0xC3);
			writeInt(out, node.opaque.length);
			out.write(node.opaque, 0, node.opaque.length);
		}
		for (Node c : node.children)
			write(out, c, page);
		out.write(0x01);
	}

	private static void writeInt(ByteArrayOutputStream out, int v)
	{
		byte[] b = new byte[5];
		int i = 0;
		do
		{
			b[i++] = (byte) (v & 0x7f);
			v >>>= 7;
		}
		while (v != 0);
		while (i > 1)
			out.write(b[--i] | 0x80);
		out.write(b[0]);
	}
}
