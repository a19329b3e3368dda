package com.vallevel.sync.client.engine.parser;

/**
 * Codes of the SyncML parser: the commands a Status refers to and the Alert sync modes.
 */
public class PARSERENUM
{
	public static class SyncCmd
	{
		public static final int ALERT = 1;
		public static final int SYNC = 2;
		public static final int DELETE = 3;
		public static final int REPLACE = 4;
		public static final int MAP = 5;
		public static final int PUT = 6;
		public static final int GET = 7;
		public static final int ADD = 8;
		public static final int RESULTS = 9;
		public static final int SYNCHDR = 10;
		public static final int SEARCH = 11;
		public static final int COPY = 12;
		public static final int EXEC = 13;
		public static final int MOVE = 14;

		private static final String[] NAMES = { null, "Alert", "Sync", "Delete", "Replace", "Map", "Put", "Get",
				"Add", "Results", "SyncHdr", "Search", "Copy", "Exec", "Move" };

		/** Element name of a command code, or null for an unknown code. */
		public static String toString(int cmd)
		{
			return (cmd > 0 && cmd < NAMES.length) ? NAMES[cmd] : null;
		}

		/** Command code of an element name, or 0 for an unknown name. */
		public static int parseInt(String name)
		{
			for (int i = 1; i < NAMES.length; i++)
			{
				if (NAMES[i].equalsIgnoreCase(name))
					return i;
			}
			return 0;
		}
	}

	/**
	 * SyncML sync types: 200 two-way, 201 slow, 202 one-way from client, 203 refresh from client,
	 * 204 one-way from server, 205 refresh from server.
	 */
	public static class SyncMode
	{
		public static final int TWO_WAY = 200;
		public static final int SLOW = 201;
		public static final int ONE_WAY_FROM_CLIENT = 202;
		public static final int REFRESH_FROM_CLIENT = 203;
		public static final int ONE_WAY_FROM_SERVER = 204;
		public static final int REFRESH_FROM_SERVER = 205;

		/** The modes that send every item: slow sync and the two refreshes. */
		public static boolean isSlowMode(int mode)
		{
			return mode == SLOW || mode == REFRESH_FROM_CLIENT || mode == REFRESH_FROM_SERVER;
		}

		/** Slow form of a mode: two-way becomes slow, a one-way becomes the refresh of its side. */
		public static int toSlowSync(int mode)
		{
			switch (mode)
			{
			case TWO_WAY:
				return SLOW;
			case ONE_WAY_FROM_CLIENT:
				return REFRESH_FROM_CLIENT;
			case ONE_WAY_FROM_SERVER:
				return REFRESH_FROM_SERVER;
			default:
				return mode;
			}
		}

		/** The client sends its items. */
		public static boolean isExportMode(int mode)
		{
			return mode == TWO_WAY || mode == SLOW || mode == ONE_WAY_FROM_CLIENT || mode == REFRESH_FROM_CLIENT;
		}

		/** The client receives the server's items. */
		public static boolean isImportMode(int mode)
		{
			return mode == TWO_WAY || mode == SLOW || mode == ONE_WAY_FROM_SERVER || mode == REFRESH_FROM_SERVER;
		}
	}
}
