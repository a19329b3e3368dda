package com.vallevel.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.vallevel.tools.calendar.CalendarTools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.TreeSet;

/**
 * The calendar provider for tests (Robolectric has none): calendars, events, reminders and
 * attendees in an in-memory database. Every table has all the column names CalendarTools knows,
 * so any of its projections and selections can be served.
 */
public class FakeCalendarProvider extends ContentProvider
{
	private static final String[] TABLES = { "calendars", "events", "reminders", "attendees" };
	private SQLiteDatabase _db;

	@Override
	public boolean onCreate()
	{
		TreeSet<String> columns = new TreeSet<String>();
		for (Class<?> table : new Class<?>[] { CalendarTools.Calendars.class, CalendarTools.Events.class,
				CalendarTools.Reminders.class, CalendarTools.Attendees.class })
		{
			for (Field f : table.getFields())
			{
				try
				{
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class)
					{
						String name = (String) f.get(null);
						if (name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*"))
							columns.add(name.toLowerCase());
					}
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		columns.remove("_id");
		columns.add("deleted");
		columns.add("original_id");
		StringBuilder defs = new StringBuilder();
		for (String c : columns)
			defs.append(", ").append(c).append(c.equals("deleted") ? " INTEGER DEFAULT 0" : "");
		_db = SQLiteDatabase.create(null);
		for (String table : TABLES)
			_db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT" + defs + ")");
		return true;
	}

	private static String table(Uri uri)
	{
		List<String> path = uri.getPathSegments();
		if (!path.isEmpty())
		{
			for (String table : TABLES)
				if (table.equals(path.get(0)))
					return table;
		}
		throw new IllegalArgumentException("unknown uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		return _db.query(table(uri), projection, FakeContactsProvider.where(uri, selection), FakeContactsProvider.args(uri, args), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = _db.insertOrThrow(table(uri), "deleted", values);
		if (table(uri).equals("events"))
		{
			// events are read with their calendar's owner and account, as through the device's view
			_db.execSQL("UPDATE events SET ownerAccount = (SELECT ownerAccount FROM calendars WHERE calendars._id = events.calendar_id),"
					+ " account_name = (SELECT account_name FROM calendars WHERE calendars._id = events.calendar_id),"
					+ " account_type = (SELECT account_type FROM calendars WHERE calendars._id = events.calendar_id),"
					+ " calendar_access_level = (SELECT calendar_access_level FROM calendars WHERE calendars._id = events.calendar_id)"
					+ " WHERE _id = ?", new Object[] { id });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return _db.update(table(uri), values, FakeContactsProvider.where(uri, selection), FakeContactsProvider.args(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return _db.delete(table(uri), FakeContactsProvider.where(uri, selection), FakeContactsProvider.args(uri, args));
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
