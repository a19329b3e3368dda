package com.minonia.mct.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * Test helper: an in-memory SQLite content provider registered under an authority. The table of a
 * URI is named by its first path segment or first two (through the alias list), the authority's own table when
 * the URI has no path; a trailing number selects the row with that _id, "n/addr" or "n/part" the
 * rows of message n.
 */
public class TestProvider extends ContentProvider {

    public final SQLiteDatabase db = SQLiteDatabase.create(null);
    private final String defaultTable;
    private final String[] aliases;

    /**
     * @param aliases pairs of path segment and table name, e.g. "inbox", "sms"
     */
    public TestProvider(String defaultTable, String[] ddl, String... aliases) {
        this.defaultTable = defaultTable;
        this.aliases = aliases;
        for (String sql : ddl) {
            db.execSQL(sql);
        }
    }

    public static TestProvider register(Context context, String authority, TestProvider provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        for (String segment : segments) {
            if (segment.equals("addr") || segment.equals("part")) {
                return segment;
            }
        }
        if (segments.isEmpty() || TextUtils.isDigitsOnly(segments.get(0))) {
            return defaultTable;
        }
        String two = segments.size() > 1 ? segments.get(0) + "/" + segments.get(1) : null;
        for (int i = 0; i + 1 < aliases.length; i += 2) {
            if (aliases[i].equals(segments.get(0)) || aliases[i].equals(two)) {
                return aliases[i + 1];
            }
        }
        return segments.get(0);
    }

    private String[] where(Uri uri, String selection, String[] args, StringBuilder out) {
        out.append(selection == null ? "" : selection);
        String last = uri.getLastPathSegment();
        List<String> segments = uri.getPathSegments();
        String column = null;
        String value = null;
        if (segments.size() >= 2 && (segments.get(segments.size() - 1).equals("addr")
                || segments.get(segments.size() - 1).equals("part")) && TextUtils.isDigitsOnly(segments.get(segments.size() - 2))) {
            column = segments.get(segments.size() - 1).equals("addr") ? "msg_id" : "mid";
            value = segments.get(segments.size() - 2);
        } else if (last != null && TextUtils.isDigitsOnly(last)) {
            column = "_id";
            value = last;
        }
        if (column == null) {
            return args;
        }
        if (out.length() > 0) {
            out.insert(0, "(").append(") AND ");
        }
        out.append(column).append("=?");
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        if (args != null) {
            System.arraycopy(args, 0, all, 0, args.length);
        }
        all[all.length - 1] = value;
        return all;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        StringBuilder sb = new StringBuilder();
        String[] all = where(uri, selection, args, sb);
        return db.query(table(uri), projection, sb.length() == 0 ? null : sb.toString(), all, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && TextUtils.isDigitsOnly(segments.get(segments.size() - 2))) {
            if (segments.get(segments.size() - 1).equals("addr")) {
                v.put("msg_id", segments.get(segments.size() - 2));
            }
        }
        long id = db.insertOrThrow(table(uri), null, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        StringBuilder sb = new StringBuilder();
        String[] all = where(uri, selection, args, sb);
        return db.delete(table(uri), sb.length() == 0 ? null : sb.toString(), all);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        StringBuilder sb = new StringBuilder();
        String[] all = where(uri, selection, args, sb);
        return db.update(table(uri), values, sb.length() == 0 ? null : sb.toString(), all);
    }

    /** The sms provider's table with every column the message stores read. */
    public static TestProvider sms() {
        return new TestProvider("sms", new String[]{"CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER,"
                + " address TEXT, date INTEGER, date_sent INTEGER, protocol INTEGER, read INTEGER, status INTEGER,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER, error_code INTEGER, seen INTEGER)"},
                "inbox", "sms", "sent", "sms");
    }

    /** The media provider's image, video and audio tables, with the file path of each row. */
    public static TestProvider media() {
        return new TestProvider("files", new String[]{
                "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)",
                "CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT)",
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT)"},
                "external/images", "images", "external/video", "video", "external/audio", "audio");
    }

    /** The contacts provider's contacts, raw contacts and data tables. */
    public static TestProvider contacts() {
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER, is_super_primary INTEGER, data_version INTEGER");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        data.append(")");
        return new TestProvider("contacts", new String[]{
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                        + " account_type TEXT, deleted INTEGER)",
                data.toString()});
    }
}
