/*
 * Serves two SQLite tables, request and filecache, through content URIs. Each table has a
 * collection URI and a row URI ending in a number, and one static UriMatcher maps all four. Query,
 * insert, update and delete pick the table from the matched code. For row URIs they add a where
 * clause on _operation_id for request or on _id for filecache, combined with any selection from
 * the caller. onCreate builds the current schema and onUpgrade steps older databases forward,
 * while the database helper _openHelper and _context come from the base class. A static dump
 * writes request rows to the log when its debug flag is set.
 */
package com.vallevel.service.request;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;

public class RequestProvider extends BAbstractDatabaseComponent {

    private static final String TAG = "RequestProvider - ";

    private static boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;
    /** Dump request provider once requests are notified */
    private static boolean LOCAL_DUMP_DEBUG = false;

    /** Request data matcher URL, requests all requests */
    public static final int REQUEST_DATA = 1;

    /** Request data matcher URL, requests a request by operation id */
    public static final int REQUEST_DATA_OPERATION_ID = 2;

    /** File cache matcher URL, requests all file cache entries */
    private static final int FILECACHE = 3;

    /** File cache matcher URL, requests a file cache entry by id */
    private static final int FILECACHE_ID = 4;
    
    /** The URL matcher */
    public static UriMatcher URL_MATCHER;

    /** ProviderId */
    public final static String PROVIDER_ID = "request";
    
    /** Database version */
  	public final static int PROVIDER_VERSION = 6; 
  	
    static {
        // Both tables share the authority from getProviderAuthorities(). The # wildcard matches a
        // numeric segment only, so request/request_data/12 maps to REQUEST_DATA_OPERATION_ID,
        // while a non-numeric last segment matches nothing.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URL_MATCHER.addURI(getProviderAuthorities(), "request/request_data", REQUEST_DATA);
        URL_MATCHER.addURI(getProviderAuthorities(), "request/request_data/#", REQUEST_DATA_OPERATION_ID);
        URL_MATCHER.addURI(getProviderAuthorities(), "request/filecache", FILECACHE);
        URL_MATCHER.addURI(getProviderAuthorities(), "request/filecache/#", FILECACHE_ID);
    }

    private static final String EQUAL = "=";

    /**
     * Queries one of the tables; a request row URI adds a where clause on _operation_id, a
     * filecache row URI one on _id, and a sort order from the caller replaces the default.
     */
    @Override
    public Cursor query(Uri a_URI, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder) {
        SQLiteQueryBuilder l_QueryBuilder = new SQLiteQueryBuilder();

        StringBuilder l_SelectionBuilder = null;
        
        // If no sort order is specified use the default
        String l_OrderBy = null;

        switch (URL_MATCHER.match(a_URI)) {
        case REQUEST_DATA:
            l_QueryBuilder.setTables("request");
            l_OrderBy = RequestTables.RequestData.DEFAULT_SORT_ORDER;
            break;

        // The row key for request is the operation id, not the table's _id, so
        // request/request_data/12 selects rows whose _operation_id is 12.
        case REQUEST_DATA_OPERATION_ID:
            l_SelectionBuilder = new StringBuilder(
                    "_operation_id" + EQUAL + a_URI.getLastPathSegment());

            l_QueryBuilder.appendWhere(l_SelectionBuilder.toString());
            l_QueryBuilder.setTables("request");
            l_OrderBy = RequestTables.RequestData.DEFAULT_SORT_ORDER;
            break;
            
        case FILECACHE:
            l_QueryBuilder.setTables("filecache");
            // An empty order adds no ORDER BY clause, so filecache rows come back in storage order
            // unless the caller gives a sort order.
            l_OrderBy = "";
            break;

        case FILECACHE_ID:
            l_QueryBuilder.appendWhere("_id" + EQUAL + a_URI.getLastPathSegment());
            l_QueryBuilder.setTables("filecache");
            l_OrderBy = "";
            break;

        default:
            break;
        }

        if (!TextUtils.isEmpty(a_SortOrder)) {
            l_OrderBy = a_SortOrder;
        }

        // The builder ANDs the caller's selection with any where clause appended above, so a row
        // URI plus a selection narrows the result further.
        Cursor l_Cursor = l_QueryBuilder.query(_openHelper.getReadableDatabase(), a_Projection, 
                a_Selection, a_SelectionArgs, null, null, l_OrderBy);

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "query() URI=" + a_URI + ": number of rows = " + l_Cursor.getCount());
        }
        
        return l_Cursor;
    }

    /**
     * Stamps _created for request rows, inserts into the table the URI names, and returns that
     * table's collection content URI with the new row's id appended. The appended number is the
     * SQLite row id, that is, the _id column.
     */
    @Override
    public Uri insert(Uri a_URI, ContentValues a_Values) {
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "insert() URI=" + a_URI); }

        Uri l_Result = null;
        SQLiteDatabase l_SqlDb = _openHelper.getWritableDatabase();
        ContentValues l_ContentValues = null;
        
        if( a_Values != null ) {
            // The values are copied, so the _created stamp below never ends up in the caller's
            // ContentValues.
            l_ContentValues = new ContentValues(a_Values);
        } else {
            l_ContentValues = new ContentValues();
        }

        switch (URL_MATCHER.match(a_URI)) {
        case REQUEST_DATA:
            if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "insert() URL matching"); }

            // Creation time in milliseconds; it overwrites any _created value the caller supplied.
            l_ContentValues.put("_created", (Long) System.currentTimeMillis());

            long l_RowId = l_SqlDb.insert("request", "request", l_ContentValues);

            if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "insert() rowID       = " + l_RowId); }

            // SQLiteDatabase.insert returns -1 on failure, which leaves l_Result null and raises
            // SQLException on the next line.
            if (l_RowId > 0)
                l_Result = getContentUri(a_URI);

            if (l_Result == null) throw new SQLException("Failed to insert row into " + a_URI);

            l_Result = Uri.withAppendedPath(l_Result, Long.toString(l_RowId));
            break;

        // Filecache URIs and request row URIs land here, with no _created stamp added.
        // getTableName throws IllegalArgumentException for an unmatched URI before anything is
        // written.
        default:
        	// getTableName() rejects unknown URLs
        	l_RowId = l_SqlDb.insert(getTableName(a_URI), getTableName(a_URI), l_ContentValues);
        	
        	if (l_RowId > 0)
        		l_Result = getContentUri(a_URI);

        	if (l_Result == null) throw new SQLException("Failed to insert row into " + a_URI);

        	l_Result = Uri.withAppendedPath(l_Result, Long.toString(l_RowId));
        	break;
        }

        return l_Result;
    }


    /**
     * Returns the number of deleted rows. A row URI limits the delete to the id in its last
     * segment, and any caller where clause is wrapped in parentheses and ANDed with it. For
     * example, request_data/12 with _status=1 gives _operation_id=12 AND (_status=1). An unmatched
     * URI throws, and no change notification is sent.
     */
    @Override
    public int delete(Uri a_URI, String a_Where, String[] a_WhereArgs) {
        SQLiteDatabase l_DB = _openHelper.getWritableDatabase();
        int l_Count = 0;

        switch (URL_MATCHER.match(a_URI)) {
            case REQUEST_DATA:
                l_Count = l_DB.delete("request", a_Where, a_WhereArgs);
                break;

            case REQUEST_DATA_OPERATION_ID:
            	String l_OperationIdAsString = a_URI.getLastPathSegment();
            	StringBuilder l_Selection = new StringBuilder("_operation_id" + EQUAL + l_OperationIdAsString+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""));

            	l_Count = l_DB.delete("request", l_Selection.toString(), a_WhereArgs);
            	break;

            case FILECACHE:
            	l_Count = l_DB.delete("filecache", a_Where, a_WhereArgs);
            	break;

            case FILECACHE_ID:
            	String l_LinkIdAsString = a_URI.getLastPathSegment();
            	StringBuilder l_SelectionFileCache = new StringBuilder("_id" + EQUAL + l_LinkIdAsString + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""));

            	l_Count = l_DB.delete("filecache", l_SelectionFileCache.toString(), a_WhereArgs);
            	break;

            default:
                throw new IllegalArgumentException("delete() Unknown URL " + a_URI);
        }

        return l_Count;
    }

    /**
     * Uses the same table and id selection rules as delete, but an unmatched URI updates nothing
     * and returns 0 instead of throwing.
     */
    @Override
    public int update(Uri a_URI, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		// dump logs only when LOCAL_DUMP_DEBUG is true. It queries through the content resolver
		// before the update runs, so it shows the rows as they were.
		dump(_context);
        SQLiteDatabase l_SqlDB = _openHelper.getWritableDatabase();
        int l_NbRecords = 0;
        StringBuilder l_Selection;

        String l_OperationIdAsString;

        switch (URL_MATCHER.match(a_URI)) {
            case REQUEST_DATA:
                l_NbRecords = l_SqlDB.update("request", a_Values, a_Where, a_WhereArgs);
                break;

            case REQUEST_DATA_OPERATION_ID:
                l_OperationIdAsString = a_URI.getLastPathSegment();
                l_Selection = new StringBuilder("_operation_id" + EQUAL + l_OperationIdAsString);

                if (!TextUtils.isEmpty(a_Where)) {
                    l_Selection.append(" AND (" + a_Where + ')');
                }

                l_NbRecords = l_SqlDB.update("request", a_Values, l_Selection.toString(), a_WhereArgs);
                break;

            case FILECACHE:
            	l_NbRecords = l_SqlDB.update("filecache", a_Values, a_Where, a_WhereArgs);
            	break;
            	
	        case FILECACHE_ID:
	        	l_OperationIdAsString = a_URI.getLastPathSegment();
	        	l_Selection = new StringBuilder("_id" + EQUAL + l_OperationIdAsString + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""));
	        	l_NbRecords = l_SqlDB.update("filecache", a_Values, l_Selection.toString(), a_WhereArgs);
	        	break;
	        	
	        default:
                break;
		}
		
		if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "update() count = " + l_NbRecords); }

        // Notify the changes to the uri (to udpate cursor)
        if (l_NbRecords > 0) {
            if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "update() notifyChange on Uri = " + a_URI); }
            // Observers are notified on the URI the caller passed, and only when at least one row
            // changed.
            getContext().getContentResolver().notifyChange(a_URI, null);
        }

        return l_NbRecords;
    }

    @Override
    public String getType(Uri a_URI) {
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "getType() URI=" + a_URI); }
        
	switch (URL_MATCHER.match(a_URI)) {
		case REQUEST_DATA:
			return "vnd.voxmobili.cursor.dir/vnd.voxsync.request";

		case REQUEST_DATA_OPERATION_ID:
			return "vnd.voxmobili.cursor.item/vnd.voxsync.request_id";

		case FILECACHE:
			return "vnd.voxmobili.cursor.dir/vnd.voxsync.filecache";

		case FILECACHE_ID:
			return "vnd.voxmobili.cursor.item/vnd.voxsync.filecache";

        default:
            throw new IllegalArgumentException("Unknown URL " + a_URI);
        }
    }

    /**
     * Builds the tables for version 6 directly, so a new database needs no upgrade steps. The
     * filecache indexes on _url and _guid back lookups by either column.
     */
    @Override
    public void onCreate(SQLiteDatabase a_DB) {
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "onCreate() request table"); }

        a_DB.execSQL("create table IF NOT EXISTS request (_id INTEGER PRIMARY KEY AUTOINCREMENT, _operation_id INTEGER, _request_type INTEGER, _request_mode INTEGER, _string_param1 TEXT, _string_param2 TEXT, _string_param3 TEXT, _string_param4 TEXT, _string_param5 TEXT, _integer_param1 INTEGER, _integer_param2 INTEGER, _integer_param3 INTEGER, _long_param1 INTEGER, _long_param2 INTEGER, _bundle_param BLOB, _status INTEGER, _response_value TEXT, _error_type INTEGER, _created INTEGER, _uploaded_size INTEGER, _request_factory TEXT, _retry_policy INTEGER, _retried INTEGER);");
        
        // _type defaults to -1 for filecache rows inserted without a type.
        a_DB.execSQL("create table IF NOT EXISTS filecache (_id INTEGER PRIMARY KEY, _url TEXT, _guid TEXT, _status INTEGER, _type INTEGER default '-1', _typeSize INTEGER, _data TEXT, _last_access_date INTEGER);");
        a_DB.execSQL("CREATE INDEX urlCacheIdx ON filecache (_url);");
        a_DB.execSQL("CREATE INDEX guidCacheIdx ON filecache (_guid);");
    }

    /**
     * Steps run in sequence, each raising oldVersion to the version it produces, so a version 1
     * database goes through every later step it needs in turn.
     */
    @Override
    public void onUpgrade(SQLiteDatabase a_DB, int oldVersion, int newVersion) {
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "onUpgrade() oldVersion " + oldVersion + " newVersion " + newVersion); }

        if (oldVersion == 1) {
            // Upgrade from database version 1 to 2
            a_DB.execSQL("ALTER TABLE request ADD COLUMN _created INTEGER");
            a_DB.execSQL("ALTER TABLE filecache ADD COLUMN _type INTEGER");

            oldVersion++;
        }
        
        if (oldVersion == 2) {
                // Upgrade from database version 2 to 3
                a_DB.execSQL("ALTER TABLE request ADD COLUMN _uploaded_size INTEGER");

                oldVersion++;
        }

        // Versions 3 and 4 rebuild filecache from scratch with the version 6 columns, and all
        // cached entries are lost.
        if (oldVersion == 3 || oldVersion == 4) {
            a_DB.execSQL("DROP TABLE IF EXISTS filecache");
            a_DB.execSQL("create table IF NOT EXISTS filecache (_id INTEGER PRIMARY KEY, _url TEXT, _guid TEXT, _status INTEGER, _type INTEGER default '-1', _typeSize INTEGER, _data TEXT, _last_access_date INTEGER);");
            a_DB.execSQL("CREATE INDEX urlCacheIdx ON filecache (_url);");
            a_DB.execSQL("CREATE INDEX guidCacheIdx ON filecache (_guid);");

            oldVersion = 6;
        }
                
        if (oldVersion == 5) {
            // Upgrade from database version 5 to 6
            a_DB.execSQL("ALTER TABLE filecache ADD COLUMN _typeSize INTEGER default '-1'");
            oldVersion++;
        }
        
        // Reached from every older version. Version 5 gets here through the step above, and
        // versions 3 and 4 through the rebuild that sets 6. Starting from 2, the steps add
        // _uploaded_size, rebuild filecache, then add _request_factory.
        if (oldVersion == 6) {
                a_DB.execSQL("ALTER TABLE request ADD COLUMN _request_factory TEXT");
        }
    }

	/**
	 * Dump the request data table of the provider.
	 */
	public static void dump(Context a_Context) {
		// Logs nothing unless LOCAL_DUMP_DEBUG is true. Columns are read by fixed position from a
		// query with no projection, so each label is right only if the table's columns come in the
		// order these indexes expect.
		if (LOCAL_DUMP_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "dump() ====================================================="); 
			if (a_Context != null) {
				Cursor l_Cursor = a_Context.getContentResolver().query(RequestTables.RequestData.CONTENT_URI, null, null, null, null);

				if (l_Cursor != null) {
					while (l_Cursor.moveToNext()) {
						int l_ID = l_Cursor.getInt(0);
						int l_OperationID = l_Cursor.getInt(1);
						int l_RequestType = l_Cursor.getInt(2);
						int l_RequestMode = l_Cursor.getInt(3);
						String l_StringParam1 = l_Cursor.getString(4);
						String l_StringParam2 = l_Cursor.getString(5);
						String l_StringParam3 = l_Cursor.getString(6);
						String l_StringParam4 = l_Cursor.getString(7);
						String l_StringParam5 = l_Cursor.getString(8);
						int l_IntegerParam1 = l_Cursor.getInt(9);
						int l_IntegerParam2 = l_Cursor.getInt(10);
						int l_IntegerParam3 = l_Cursor.getInt(11);
						long l_LongParam1 = l_Cursor.getLong(12);
						long l_LongParam2 = l_Cursor.getLong(13);
						l_Cursor.getBlob(14);
						int l_Status = l_Cursor.getInt(15);
						String l_ResponseValue = l_Cursor.getString(16);
						int l_ErrorType = l_Cursor.getInt(17);
						int l_RetryPolicy = l_Cursor.getInt(18);
						int l_Retried = l_Cursor.getInt(19);
						int l_Created = l_Cursor.getInt(20);
						int l_UploadedSize = l_Cursor.getInt(21);

						Log.d(CoreConfig.TAG_APP, TAG + "DUMP: ID             = " + l_ID
								+ "DUMP: OPERATION_ID   = " + l_OperationID
								+ "DUMP: REQUEST_TYPE   = " + l_RequestType 
								+ "DUMP: REQUEST_MODE   = " + l_RequestMode 
								+ "DUMP: STRING_PARAM1  = " + l_StringParam1
								+ "DUMP: STRING_PARAM2  = " + l_StringParam2
								+ "DUMP: STRING_PARAM3  = " + l_StringParam3
								+ "DUMP: STRING_PARAM4  = " + l_StringParam4
								+ "DUMP: STRING_PARAM5  = " + l_StringParam5
								+ "DUMP: INTEGER_PARAM1 = " + l_IntegerParam1
								+ "DUMP: INTEGER_PARAM2 = " + l_IntegerParam2
								+ "DUMP: INTEGER_PARAM3 = " + l_IntegerParam3
								+ "DUMP: LONG_PARAM1    = " + l_LongParam1
								+ "DUMP: LONG_PARAM2    = " + l_LongParam2
								+ "DUMP: STATUS         = " + l_Status
								+ "DUMP: RESPONSE_VALUE = " + l_ResponseValue
								+ "DUMP: ERROR_TYPE     = " + l_ErrorType
								+ "DUMP: RETRY_POLICY   = " + l_RetryPolicy
								+ "DUMP: RETRIED        = " + l_Retried
								+ "DUMP: CREATED        = " + l_Created
								+ "DUMP: UPLOADED_SIZE  = " + l_UploadedSize
						);
						
						Log.d(CoreConfig.TAG_APP, TAG + "dump() =====================================================");
					}
					
					// The count is read after the loop. The cursor is closed only on this branch,
					// where it is known to be non-null.
					int l_NbRequest = l_Cursor.getCount();
					Log.d(CoreConfig.TAG_APP, TAG + "dump() number of requests = " + l_NbRequest);
					Log.d(CoreConfig.TAG_APP, TAG + "dump() =====================================================");
					l_Cursor.close();
				} else {
					Log.d(CoreConfig.TAG_APP, "dump() cursor is null");
					Log.d(CoreConfig.TAG_APP, TAG + "dump() =====================================================");
				}
			} else {
				Log.d(CoreConfig.TAG_APP, "dump() context is null");
				Log.d(CoreConfig.TAG_APP, TAG + "dump() =====================================================");
			}
		}
	}
	
	/**
	 * Maps both URIs of a table to that table's collection content URI, which insert uses as the
	 * base of the URI it returns. An unmatched URI throws IllegalArgumentException.
	 */
	public Uri getContentUri(Uri a_Uri) {
	    Uri l_ContentUri = null;
		switch (URL_MATCHER.match(a_Uri)) {
			case REQUEST_DATA:
			case REQUEST_DATA_OPERATION_ID:
				l_ContentUri = RequestTables.RequestData.CONTENT_URI;
				break;
			case FILECACHE:
			case FILECACHE_ID:
				l_ContentUri = RequestTables.FileCache.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		return l_ContentUri;
	}
	
	/**
	 * Used by insert's default branch to name the target table. An unmatched URI throws
	 * IllegalArgumentException, so nothing is inserted.
	 */
	public String getTableName(Uri a_Uri) {
	    String l_TableName = null;
		switch (URL_MATCHER.match(a_Uri)) {
			case REQUEST_DATA:
			case REQUEST_DATA_OPERATION_ID:
				l_TableName = "request";
				break;
			case FILECACHE:
			case FILECACHE_ID:
				l_TableName = "filecache";
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		return l_TableName;
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	/**
	 * Stays at 6, the schema version that onCreate builds and that onUpgrade brings older
	 * databases up to.
	 */
	@Override
	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}
}
