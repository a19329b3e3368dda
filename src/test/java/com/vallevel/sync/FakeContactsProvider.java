package com.vallevel.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The contacts provider for tests (Robolectric has none): raw contacts and their data rows in an
 * in-memory database, with data rows read through a view that adds their raw contact's columns.
 * Every change of a raw contact's data raises its version, as on a device.
 */
public class FakeContactsProvider extends ContentProvider
{
	private SQLiteDatabase _db;

	@Override
	public boolean onCreate()
	{
		_db = SQLiteDatabase.create(null);
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 14; i++)
			data.append(", data").append(i).append(" TEXT");
		_db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, starred INTEGER DEFAULT 0, version INTEGER DEFAULT 1,"
				+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, sourceid TEXT, dirty INTEGER DEFAULT 1,"
				+ " deleted INTEGER DEFAULT 0, display_name TEXT)");
		_db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0"
				+ data + ", data15 BLOB)");
		_db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
				+ " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
				+ " raw_contacts.deleted AS deleted, raw_contacts.version AS version, raw_contacts.starred AS starred"
				+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		return true;
	}

	private static String table(Uri uri, boolean read)
	{
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		switch (first)
		{
		case "raw_contacts":
		case "contacts":
			return "raw_contacts";
		case "data":
			return read ? "view_data" : "data";
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	static String where(Uri uri, String selection)
	{
		List<String> path = uri.getPathSegments();
		if (path.size() > 1)
		{
			String byId = "_id=?";
			return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
		}
		return selection;
	}

	// the id of an item uri goes first, as the bind value of "_id=?"
	static String[] args(Uri uri, String[] args)
	{
		List<String> path = uri.getPathSegments();
		if (path.size() < 2)
			return args;
		String[] all = new String[(args == null ? 0 : args.length) + 1];
		all[0] = String.valueOf(Long.parseLong(path.get(1)));
		if (args != null)
			System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		return _db.query(table(uri, true), projection, where(uri, selection), args(uri, args), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri, false);
		long id = _db.insertOrThrow(table, table.equals("raw_contacts") ? "account_name" : "mimetype", values);
		if (table.equals("raw_contacts"))
			_db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		else
			touch(id);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		String table = table(uri, false);
		if (table.equals("data"))
			touchData(uri, selection, args);
		return _db.update(table, values, where(uri, selection), args(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		String table = table(uri, false);
		if (table.equals("raw_contacts"))
		{
			_db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
					+ (where(uri, selection) == null ? "1" : where(uri, selection)) + ")", args(uri, args) == null ? new Object[0] : args(uri, args));
		}
		else
		{
			touchData(uri, selection, args);
		}
		return _db.delete(table, where(uri, selection), args(uri, args));
	}

	private void touchData(Uri uri, String selection, String[] args)
	{
		String w = where(uri, selection);
		_db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE "
				+ (w == null ? "1" : w) + ")", args(uri, args) == null ? new Object[0] : args(uri, args));
	}

	private void touch(long dataId)
	{
		_db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE _id = ?)",
				new Object[] { dataId });
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
