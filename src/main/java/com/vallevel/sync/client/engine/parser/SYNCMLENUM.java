package com.vallevel.sync.client.engine.parser;

import java.util.HashMap;

/**
 * The WBXML tables of SyncML 1.2: the documents (public identifiers and their first code page)
 * and the tag table between the ids the reader and writer use and the WBXML tokens of each code
 * page (0 SyncML, 1 MetInf, 2 DevInf, 16 sync account).
 */
public class SYNCMLENUM
{
	public static final TWbXmlExtension SyncMlExtension = new TWbXmlExtension(0x1201, 0);
	public static final TWbXmlExtension DevInfExtension = new TWbXmlExtension(0x1203, 2);
	public static final TWbXmlExtension SyncAccountExtension = new TWbXmlExtension(0x1211, 16);

	public static class SyncMLParam
	{
		/** Formal public identifier of a known public id, or null when it is written as a number. */
		public static String getStringIdentifier(int publicIdentifier)
		{
			switch (publicIdentifier)
			{
			case 0x1201:
				return "-//SYNCML//DTD SyncML 1.2//EN";
			case 0x1203:
				return "-//SYNCML//DTD DevInf 1.2//EN";
			default:
				return null;
			}
		}
	}

	public static class TagTable
	{
		// id -> page << 8 | token, and page << 8 | token -> id
		private static final HashMap<Integer, Integer> _toWbxml = new HashMap<Integer, Integer>();
		private static final HashMap<Integer, Integer> _toSyncMl = new HashMap<Integer, Integer>();

		private static void add(int page, int firstToken, int... ids)
		{
			for (int i = 0; i < ids.length; i++)
			{
				if (ids[i] != 0)
				{
					_toWbxml.put(ids[i], (page << 8) | (firstToken + i));
					_toSyncMl.put((page << 8) | (firstToken + i), ids[i]);
				}
			}
		}

		static
		{
			// SyncML: Add .. Atomic, Chal .. Sequence, SessionID .. SyncML, Target .. VerProto
			add(0, 0x05, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
					26, 27, 28, 29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 40, 41, 42, 43, 45, 46, 0, 47, 48);
			// NumberOfChanges, MoreData, Field, Filter, Record, FilterType, SourceParent, TargetParent, Move
			add(0, 0x33, 100, 101, 123, 106, 107, 122, 119, 120, 121);
			// MetInf: Anchor .. Version, MaxObjSize, FieldLevel
			add(1, 0x05, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 102, 108);
			// DevInf: CTCap .. XVal
			for (int id = 65; id <= 99; id++)
				add(2, id - 60, id);
			// UTC, SupportNumberOfChanges, SupportLargeObjs, Property, PropParam, MaxOccur, NoTruncate
			add(2, 0x28, 103, 104, 105, 109, 110, 111, 113);
			// Filter-Rx, FilterCap, FilterKeyword, FieldLevel, SupportHierarchicalSync
			add(2, 0x30, 114, 115, 116, 117, 118);
			// extensions of the data store capabilities: stream hash and sync account support
			add(2, 0x35, 241, 264);
			// sync account: Account, Type, Name, Mode
			add(16, 0x05, 260, 261, 262, 263);
		}

		/** WBXML token of an id (in the code page the caller switched to), or 0 for an unknown id. */
		public static int getWbxmlId(int page, int syncMlId)
		{
			Integer v = _toWbxml.get(syncMlId);
			return v == null ? 0 : (v & 0xff);
		}

		/** Id of a WBXML token of a code page, or 0 for an unknown tag. */
		public static int getSyncMlId(int page, int token)
		{
			Integer v = _toSyncMl.get((page << 8) | token);
			return v == null ? 0 : v;
		}
	}

	private SYNCMLENUM()
	{
	}
}
