/*
 * Keeps the bookkeeping for synchronization in one SQLite database: per-run history, per-database
 * and per-account history, sync ids, last operations, additional fields and sync info. These
 * tables are served through a URI-based query, insert, update and delete interface, alongside an
 * in-memory "current sync" record held in a static field under a lock. A static UriMatcher turns
 * each URI into an integer code, and every CRUD method switches on that code to pick a table,
 * adding an "_id=" filter for item URIs. Static helpers built on that interface do three jobs:
 * record a finished sync as one batch (history row, then database rows, then account rows linked
 * by back-references), read it back, and trim old history and last-operation rows to a limit.
 * onCreate builds the current schema and onUpgrade walks older databases up to it step by step.
 */
package com.vallevel.sync.client.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.engine.engineclient.TSyncResult;
import com.vallevel.tools.database.BatchModeCollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to manage database operations (access, create,...) on the Sync provider.
 * They are related to synchronization status, alert, history, ...
 *
 */
public class SyncProvider extends BAbstractDatabaseComponent
{
    /**
     * Gates every debug and verbose log call here and in TSyncLastOperation.create; the error logs
     * in cleanHistory are written whatever its value.
     */
    protected static boolean LOCAL_DEBUG = false;
    private static final String TAG = "SYNC - SyncProvider - ";
    protected static final String EQUAL = "=";
    
    /**
     * Returned by getProviderId.
     */
    public static final String PROVIDER_ID = "sync";
    /**
     * Returned by getProviderVersion; the last block of onUpgrade is the step taken from version
     * 40, so a database at any older version is walked up through every block to reach this
     * schema.
     */
    public static final int PROVIDER_VERSION = 41;
    
    /**
     * Codes returned by URL_MATCHER and switched on by query, getType, insert, update and delete.
     * Each table has a directory code and an _ID item code whose URI ends in a numeric row id;
     * only their distinctness matters to the switches.
     */
    private static final int HISTORY = 3; 
    private static final int HISTORY_ID = 4;
    private static final int HISTORY_DATABASE = 5;
    private static final int HISTORY_DATABASE_ID = 6;
    private static final int SYNC_INF = 7;
    private static final int SYNC_INF_ID = 8;
    private static final int SYNC_IDS = 9;
    private static final int SYNC_IDS_ID = 10;
    private static final int SYNC_LAST_OPERATION = 16;
    private static final int SYNC_LAST_OPERATION_ID = 17;
    /**
     * Has no item variant: it addresses the single in-memory record, not a table.
     */
    private static final int CURRENT_SYNC_INF = 15;
    
    /**
     * Directory and item codes for the additionalfield table.
     */
    private static final int ADDITIONAL_FIELD = 20;
    private static final int ADDITIONAL_FIELD_ID = 21;
    
    /**
     * Directory and item codes for the syncaccounthistory table.
     */
    private static final int SYNC_ACCOUNT_HISTORY = 22;
    private static final int SYNC_ACCOUNT_HISTORY_ID = 23;
    
    /**
     * Inclusive range of return codes counted as successful, 200 through 299;
     * saveSyncLastOperations and cleanSyncLastOperations split operations into OK and not-OK
     * groups by it, so 204 is OK while 199 and 300 are not.
     */
    private static final int MIN_OK_RET_CMD_CODE = 200;
    private static final int MAX_OK_RET_CMD_CODE = 299;
    
    /**
     * Filled once in the static block; a URI fitting none of its patterns yields NO_MATCH, which
     * every switch and the insert chain turn into an IllegalArgumentException.
     */
    private static final UriMatcher URL_MATCHER;
    
    /**
     * Shared by all instances because it is static; null means no sync is running. It is read,
     * replaced, updated and cleared only inside synchronized(mLock) and is never written to the
     * database, so it does not outlive the process.
     */
    private static TCurrentSyncInf mCurrentSyncInf;
    /**
     * Monitor guarding every access to mCurrentSyncInf.
     */
    private static Object mLock = new Object();
    
    static
    {
        // Patterns are registered under the authority from getProviderAuthorities with a "sync/"
        // path prefix; "#" matches only a numeric segment, so "sync/history/12" gives HISTORY_ID
        // while "sync/history/abc" matches nothing and is rejected.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/history", HISTORY);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/history/#", HISTORY_ID);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/databasehistory", HISTORY_DATABASE);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/databasehistory/#", HISTORY_DATABASE_ID);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/syncinf", SYNC_INF);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/syncinf/#", SYNC_INF_ID);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/syncids", SYNC_IDS);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/syncids/#", SYNC_IDS_ID);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/synclastoperation", SYNC_LAST_OPERATION);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/synclastoperation/#", SYNC_LAST_OPERATION_ID);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/currentsyncinf", CURRENT_SYNC_INF);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/additionalfield", ADDITIONAL_FIELD);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/additionalfield/#", ADDITIONAL_FIELD_ID);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/syncaccounthistory", SYNC_ACCOUNT_HISTORY);
        URL_MATCHER.addURI(BAbstractDatabaseComponent.getProviderAuthorities(), "sync/syncaccounthistory/#", SYNC_ACCOUNT_HISTORY_ID);
    }
    
    /**
     * Last operation done during a synchronization
     *
     */
    public static class TSyncLastOperation
    {
        private static final String TAG = "TSyncLastOperation - ";
        
        /**
         * Row id; 0 until create stores the id parsed from the insert result.
         */
        public long Id;
        public long DbId;
        public long Cmd;
        public String Info;
        public String LocalId;
        public long OperatorType;
        public String RemoteId;
        /**
         * Command return code; rows with 200 to 299 form the OK group when trimming.
         */
        public long RetCmdCode;
        public long StorageDate;
        public long SyncDate;
        
        /**
         * Leaves every field at zero or null.
         */
        public TSyncLastOperation()
        {
        }
        
        /**
         * Fills all fields in parameter order; retieveSyncLastOperation passes 0 for id, which
         * create later replaces.
         */
        public TSyncLastOperation(long id, long dbId, long cmd, String info, String localId, long operatorType,
                String remoteId, long retCmdCode, long storageDate, long syncDate)
        {
            Id = id;
            DbId = dbId;
            Cmd = cmd;
            Info = info;
            LocalId = localId;
            OperatorType = operatorType;
            RemoteId = remoteId;
            RetCmdCode = retCmdCode;
            StorageDate = storageDate;
            SyncDate = syncDate;
        }
        
        /**
         * Inserts this operation in the last operation table
         * @param context Android context
         * @return true if the row was inserted, false otherwise
         */
        public boolean create(Context context)
        {
            if (SyncProvider.LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "create"); }
            // Capacity 9 matches the nine columns put below; _id is left out so SQLite assigns it.
            ContentValues values = new ContentValues(9);
            values.put("dbId", DbId);
            values.put("cmd", Cmd);
            values.put("info", Info);
            values.put("localID", LocalId);
            values.put("operatorType", OperatorType);
            values.put("remoteID", RemoteId);
            values.put("retCmdCode", RetCmdCode);
            values.put("storageDate", StorageDate);
            values.put("syncDate", SyncDate);
            Uri uri = context.getContentResolver().insert(Sync.SyncLastOperation.CONTENT_URI, values);
            // A null result from the resolver means no row was reported; Id then keeps its
            // previous value.
            if (uri == null)
            {
                return false;
            }
            // The new row id is taken from the last path segment, so a returned URI ending in /42
            // sets Id to 42; a non-numeric segment makes parseLong throw NumberFormatException.
            Id = Long.parseLong(uri.getLastPathSegment());
            return true;
        }
    }
    
    /**
     * Current sync information
     *
     */
    public class TCurrentSyncInf 
    {
        /**
         * Copied from the syncMode and dbId values given to insert or update on the current-sync
         * URI.
         */
        public int SyncMode;
        public int DbId;
        
        /**
         * Builds a new instance field by field instead of calling Object.clone, so query can give
         * its cursor a snapshot that later in-place changes by update do not alter.
         */
        @Override
        public TCurrentSyncInf clone()
        {
            TCurrentSyncInf cur = new TCurrentSyncInf();
            cur.DbId = DbId;
            cur.SyncMode = SyncMode;
            return cur;
        }
    }

    /**
     * History of a alert Information
     *
     */
    public static class TVoxSyncHistory 
    {
        /**
         * Mirrors one history row: Id is _id, Date the date column (the sync end time written by
         * addHistory), Error the status column and SyncAuto the auto column read as a boolean.
         */
        public long Id;
        public long Date;
        public long Duration;
        public int Type;
        public boolean SyncAuto;
        public int Error;
        public int ItemAction;
        public String ItemName;
        public int Size;
        /**
         * Filled only by loadHistory from the databasehistory rows whose syncId equals Id; stays
         * null when there are none or when getDefault builds the object.
         */
        public ArrayList<TDataBaseParameters> Databases;
        
        /**
         * Create a new history table entry
         * @param context Android context
         * @param syncError A eSyncError error value
         */
        private static void create(Context context, int syncError)
        {
            // Writes only status and the current time in milliseconds; the other history columns
            // are left unset.
            ContentValues values = new ContentValues();
            values.put("status", syncError);
            values.put("date", System.currentTimeMillis());
            context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
        }
        
        /**
         * Gets the last inserted history
         * @param context Android context
         * @return last inserted history, null if none
         */
        public static TVoxSyncHistory getDefault(Context context)
        {
            // Picks the newest row by the date column, unlike loadHistory, which orders by _id;
            // only the first row is read and Databases is never filled here.
            Cursor cursor;
            TVoxSyncHistory voxSyncHistory;
            
            // Get main history informations
            cursor = context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, "date DESC");    
            // A null cursor or an empty table both give null.
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    voxSyncHistory = new TVoxSyncHistory();

                    voxSyncHistory.Id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    voxSyncHistory.Date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                    voxSyncHistory.Duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                    voxSyncHistory.Type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    voxSyncHistory.ItemAction = cursor.getInt(cursor.getColumnIndexOrThrow("itemaction"));
                    voxSyncHistory.ItemName = cursor.getString(cursor.getColumnIndexOrThrow("itemname"));
                    
                    // Any non-zero value counts as automatic; addHistory writes 1 or 0.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("auto")) != 0)
                        voxSyncHistory.SyncAuto = true;
                    else
                        voxSyncHistory.SyncAuto = false;
                    voxSyncHistory.Error = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    voxSyncHistory.Size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    
                    // The cursor is closed on both branches once the single row has been read.
                    cursor.close();
                }
                else
                {
                    cursor.close();
                    voxSyncHistory = null;
                }
            }
            else
                voxSyncHistory = null;
            
            return voxSyncHistory;
        }
    }
    
    /**
     * Column names of the key/value rows written by Settings.
     */
    public interface SettingsColumns
    {
        public static final String KEY = "name";
        public static final String VALUE = "value";
    }
    
    /**
     * Writes boolean settings as key/value rows to CONTENT_URI, with values held as the strings
     * "true" or "false".
     */
    public static final class Settings implements BaseColumns, SettingsColumns
    {
        // Constants needed to access the settings as simple value/key format
        public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_provider_";
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://sync/settings");
        
        /**
         * Each call issues one insert of the name and Boolean.toString(value); true becomes the
         * string "true".
         */
        private static void putBoolean(ContentResolver cr,
            String name, boolean value)
        {
            ContentValues values = new ContentValues();
            values.put(SettingsColumns.KEY, name);
            values.put(SettingsColumns.VALUE, Boolean.toString(value));
            cr.insert(CONTENT_URI, values);
        }
        
        public static void setSyncProviderAutomatically(ContentResolver cr,
                String name, boolean state)
        {
            // Prefixes the caller's name, so "contacts" is stored under the key
            // "sync_provider_contacts".
            putBoolean(cr, SETTING_SYNC_PROVIDER_PREFIX+name, state);
        }
    }
    
    /**
     * Constructor of the object
     */
    public SyncProvider()
    {
        super();
    }
    
    /**
     * Builds all seven tables of the current schema. IF NOT EXISTS lets onUpgrade call this after
     * dropping only some tables, leaving the others intact. Each _id is INTEGER PRIMARY KEY, so
     * SQLite assigns it and insert returns it as the row id. syncaccounthistory is created here
     * with syncId already present, a column that older databases receive only at upgrade step 40.
     */
    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase)
    {
        //create the table history
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS history" +
            " (_id INTEGER PRIMARY KEY," +
            "dbId INTEGER," +
            "status INTEGER," +
            "date INTEGER," +
            "duration INTEGER," +
            "size INTEGER," +
            "type INTEGER," +
            "itemaction INTEGER," +
            "itemname TEXT," +
            "auto INTEGER" +
        ");");

        //create the table databasehistory
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS databasehistory" +
            " (_id INTEGER PRIMARY KEY," +
            "syncId INTEGER," +
            "database TEXT," +
            "databaseId INTEGER," +
            "syncMode INTEGER," +
            "status INTEGER," +
            "first INTEGER default '1'," +
            "clientAdded INTEGER," + //clients values - this session
            "clientUpdated INTEGER," +
            "clientDeleted INTEGER," +
            "serverAdded INTEGER," + //server values - this session
            "serverUpdated INTEGER," +
            "serverDeleted INTEGER," +
            "clientAddedTotal INTEGER," + //clients values - total in server
            "clientUpdatedTotal INTEGER," +
            "clientDeletedTotal INTEGER," +
            "serverAddedTotal INTEGER," + //server values - total in server
            "serverUpdatedTotal INTEGER," +
            "serverDeletedTotal INTEGER," +
            "numberItemsInSyncTotal INTEGER default '0'" +
        ");");

        //create the table syncinf
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS syncinf" +
            " (_id INTEGER PRIMARY KEY," +
            "dbId INTEGER," +
            "lastStartSync INTEGER," +
            "lastEndSync INTEGER" +
        ");");
        
        //create the table syncids
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS syncids" +
            " (_id INTEGER PRIMARY KEY," +
            "dbId INTEGER," +
            "syncId TEXT," +
            "itemId TEXT," +
            "hashcode INTEGER," +
            "status INTEGER default '0'," +
            "extraLParam INTEGER," +
            "extraSParam TEXT," +
            "syncDate INTEGER" +
        ");");
        
        //create the table synclastoperation
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS synclastoperation" +
            " (_id INTEGER PRIMARY KEY," +
            "dbId INTEGER," +
            "cmd INTEGER," +
            "info TEXT," +
            "localID TEXT," +
            "operatorType INTEGER," +
            "remoteID TEXT," +
            "retCmdCode INTEGER," +
            "storageDate INTEGER," +
            "syncDate INTEGER" +
        ");");
        
        //create the table additionalfield
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS additionalfield" +
            " (_id INTEGER PRIMARY KEY," +
            "itemid TEXT," +
            "dbId INTEGER," +
            "version INTEGER," +
            "hashcode TEXT, " +
            "lastmodified INTEGER" +
        ");");
        
        //create the table syncaccounthistory
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS syncaccounthistory" +
            " (_id INTEGER PRIMARY KEY," +
            "databaseHistoryId INTEGER,"+
            "accountId INTEGER,"+
            "numberItemsInSource INTEGER default '0', " +
            "syncId INTEGER" +
        ");");
    }
    
    /**
     * Moves a version counter forward from oldVersion; each if block applies the changes for its
     * step and advances the counter, so one call runs every later block in order. Most steps only
     * advance. newVersion is used only for logging. From 29, for example, it drops
     * contactrevision, then at 30 drops and rebuilds four tables, then drops syncaccount, account
     * and storage, and skips the ALTERs at 38 and 40.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (LOCAL_DEBUG) { Log.w(CoreConfig.TAG_APP, TAG + "Upgrading database from version " + oldVersion + " to " + newVersion ); }
        // Holds the version the database is treated as being at while the blocks below run.
        int upgradeTo = oldVersion;
        // Set once onCreate has built the current schema, so later column additions are skipped.
        boolean rebuilt = false;
        
        // Version 1 jumps straight to step 7, so the drop-and-recreate at step 5 is not applied to
        // it.
        if (upgradeTo == 1)
        {
            upgradeTo = 7;
        }   
        if (upgradeTo == 2)
        {
            upgradeTo++;
        }
        if (upgradeTo == 3)
        {
            upgradeTo++;
        }
        if (upgradeTo == 4)
        {
            upgradeTo++;
        }
        // Versions 2 to 5 reach here: four tables are dropped and onCreate rebuilds them with
        // every current column. The counter then jumps to 8, past the step-7 ALTERs, since adding
        // columns that already exist makes SQLite raise a duplicate-column error.
        if (upgradeTo == 5)
        {
            // remove everything and recreate
            if (LOCAL_DEBUG) { Log.w(CoreConfig.TAG_APP, TAG + "Upgrading database from version " + oldVersion + " to " + 6 + " which will destroy all old data" ); }
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS databasehistory");
            db.execSQL("DROP TABLE IF EXISTS syncinf");
            db.execSQL("DROP TABLE IF EXISTS syncids");
            onCreate(db);
            rebuilt = true;
            upgradeTo = 8;
        }
        if (upgradeTo == 6)
        {
            upgradeTo++;
        }
        // Reached only from versions 1, 6 and 7, where syncids still has its old shape.
        if (upgradeTo == 7)
        {
            db.execSQL("ALTER TABLE syncids ADD COLUMN status INTEGER default '0'" );
            db.execSQL("ALTER TABLE syncids ADD COLUMN extraLParam INTEGER" );
            db.execSQL("ALTER TABLE syncids ADD COLUMN extraSParam TEXT" );
            upgradeTo++;
        }
        // Any path standing at 8, after step 7 or after the rebuild, moves on to 9.
        if (upgradeTo < 9)
        {
            upgradeTo++;
        }
        // settingsserviceinfo exists only on the upgrade path; onCreate neither creates nor drops
        // it, so a fresh install never has it.
        if (upgradeTo == 9)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo" +
               " (_id INTEGER PRIMARY KEY," +
               "appstatus TEXT," +
               "appstatuswifi TEXT" +
            ");");
            upgradeTo++;
        }
        if (upgradeTo == 10)
        {
            // rebuilt is true only after a drop-and-recreate, where onCreate already gave syncids
            // its syncDate column; repeating the ALTER would fail.
            if (!rebuilt) db.execSQL("ALTER TABLE syncids ADD COLUMN syncDate INTEGER" );
            upgradeTo++;
        }
        if (upgradeTo == 11)
        {
            upgradeTo++;
        }
        if (upgradeTo == 12)
        {
            // Needs no rebuilt guard because no rebuild touches settingsserviceinfo.
            db.execSQL("ALTER TABLE settingsserviceinfo ADD COLUMN data1 TEXT" );
            upgradeTo++;
        }
        if (upgradeTo == 13)
        {
            upgradeTo++;
        }
        if (upgradeTo == 14)
        {
            // Guarded like step 10: onCreate's history table already has both columns.
            if (!rebuilt) db.execSQL("ALTER TABLE history ADD COLUMN itemaction INTEGER" );
            if (!rebuilt) db.execSQL("ALTER TABLE history ADD COLUMN itemname TEXT" );
            upgradeTo++;
        }
        if (upgradeTo == 15)
        {
            // IF NOT EXISTS makes this a no-op when the step-5 rebuild already created the table.
            db.execSQL("CREATE TABLE IF NOT EXISTS synclastoperation" +
                    " (_id INTEGER PRIMARY KEY," +
                    "dbId INTEGER," +
                    "cmd INTEGER," +
                    "info TEXT," +
                    "localID TEXT," +
                    "operatorType INTEGER," +
                    "remoteID TEXT," +
                    "retCmdCode INTEGER," +
                    "storageDate INTEGER," +
                    "syncDate INTEGER" +
             ");");
            
            upgradeTo++;
        }
        if (upgradeTo == 16)
        {
            upgradeTo = 20; // versions 17 to 19 are skipped
        }
        if (upgradeTo == 20)
        {
            upgradeTo++;
        }
        if (upgradeTo == 21)
        {
            upgradeTo++;
        }
        if (upgradeTo == 22)
        {
            upgradeTo++;
        }
        if (upgradeTo == 23)
        {
            upgradeTo++;
        }
        if (upgradeTo == 24)
        {
            upgradeTo++;
        }
        // Drops contactphoto and creates additionalfield if it is missing.
        if (upgradeTo == 25)
        {
            db.execSQL("DROP TABLE IF EXISTS contactphoto");
            db.execSQL("CREATE TABLE IF NOT EXISTS additionalfield" +
                    " (_id INTEGER PRIMARY KEY," +
                    "itemid TEXT," +
                    "dbId INTEGER," +
                    "version INTEGER," +
                    "hashcode TEXT, " +
                    "lastmodified INTEGER" +
                ");");
            upgradeTo++;
        }
        if (upgradeTo == 26)
        {
            upgradeTo++;
        }
        if (upgradeTo == 27)
        {
            upgradeTo++;
        }
        if (upgradeTo == 28)
        {
            upgradeTo++;
        }
        if (upgradeTo == 29)
        {
        	// Drops a table that onCreate does not define.
        	db.execSQL("DROP TABLE IF EXISTS contactrevision");
        	upgradeTo++;
        }
        if (upgradeTo == 30)
        {
        	// Second drop-and-recreate. Every database older than 31 passes through here and loses
        	// its history, databasehistory, syncinf and syncids rows, even if step 5 already
        	// rebuilt it; rebuilt then tells steps 38 and 40 that their columns exist.
        	db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS databasehistory");
            db.execSQL("DROP TABLE IF EXISTS syncinf");
            db.execSQL("DROP TABLE IF EXISTS syncids");
            onCreate(db);
            rebuilt = true;
        	upgradeTo++;
        }
        if (upgradeTo == 31)
        {
            upgradeTo++;
        }
        if (upgradeTo == 32)
        {
            upgradeTo++;
        }
        if (upgradeTo == 33)
        {
            upgradeTo++;
        }
        if (upgradeTo == 34)
        {
            upgradeTo++;
        }
        // Steps 35 to 37 drop tables that onCreate does not define.
        if (upgradeTo == 35)
        {
            // drop syncaccount
        	db.execSQL("DROP TABLE IF EXISTS " + "syncaccount");
        	upgradeTo++;
        }
        if (upgradeTo == 36)
        {
            // drop account
        	db.execSQL("DROP TABLE IF EXISTS " + "account");
        	upgradeTo++;
        }
        if (upgradeTo == 37)
        {
            // drop storage
        	db.execSQL("DROP TABLE IF EXISTS " + "storage");
        	upgradeTo++;
        }
        if ( upgradeTo == 38)
        {
        	 // onCreate's databasehistory already carries numberItemsInSyncTotal, hence the guard.
        	 if (!rebuilt) db.execSQL("ALTER TABLE databasehistory ADD COLUMN numberItemsInSyncTotal INTEGER default '0'" );
        	 upgradeTo++;
        }
        if ( upgradeTo == 39 )
        {
        	// When missing, the table is created without syncId; step 40 adds that column unless
        	// onCreate built the table with it.
        	db.execSQL("CREATE TABLE IF NOT EXISTS syncaccounthistory" +
                    " (_id INTEGER PRIMARY KEY," +
                    "databaseHistoryId INTEGER,"+
                    "accountId INTEGER,"+
                    "numberItemsInSource INTEGER default '0'" +
                ");");
            upgradeTo++;
        }
        if ( upgradeTo == 40)
        {
            // Last step; the counter is not advanced since no later block reads it.
            if (!rebuilt) db.execSQL("ALTER TABLE syncaccounthistory ADD COLUMN syncId INTEGER");
        }
    }
    
    @Override
    public String getProviderId()
    {
        return PROVIDER_ID;
    }

    /**
     * Tell the database provider version
     */
    @Override
    public int getProviderVersion()
    {
        return PROVIDER_VERSION;
    }
    
    /**
     * Performs a database query.
     *
     * @param uri The URI to query. This will be the full URI sent by the client
     * @param projection The list of columns to put into the cursor
     * @param selection A selection criteria to apply when filtering rows
     * @param selectionArgs You may include ?s in selection, which will be replaced by these values
     * @param sortOrder How the rows in the cursor should be sorted.
     * @return The database cursor
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Each code selects one table. Item codes also add "_id=<last segment>" through
        // appendWhere, which SQLiteQueryBuilder joins to the caller's selection with AND, so
        // .../syncids/7 with selection "dbId=?" reads rows where _id=7 AND dbId=?.
        switch (URL_MATCHER.match(uri))
        {
            case HISTORY:
                qb.setTables("history");
                break;
            case HISTORY_ID:
                qb.setTables("history");
                // "where" clause for query by id
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case HISTORY_DATABASE:
                qb.setTables("databasehistory");
                break;
            case HISTORY_DATABASE_ID:
                qb.setTables("databasehistory");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
            break;
            case SYNC_INF:
                qb.setTables("syncinf");
                break;
            case SYNC_INF_ID:
                qb.setTables("syncinf");
                // "where" clause for query by id
                qb.appendWhere("_id=" + uri.getLastPathSegment());
            break;
            case SYNC_IDS:
                qb.setTables("syncids");
                break;
            case SYNC_IDS_ID:
                qb.setTables("syncids");
                // "where" clause for query by id
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;    
            case SYNC_LAST_OPERATION:
                qb.setTables("synclastoperation");
                break;
            case SYNC_LAST_OPERATION_ID:
                qb.setTables("synclastoperation");
                // "where" clause for query by id
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;            
            case ADDITIONAL_FIELD:
                qb.setTables("additionalfield");
                break;
            case ADDITIONAL_FIELD_ID:
                qb.setTables("additionalfield");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case CURRENT_SYNC_INF:
                // Served from memory without opening the database; projection, selection,
                // arguments and sort order are all ignored.
                synchronized (mLock) 
                {
                    if (mCurrentSyncInf == null) 
                    {
                        return new CurrentSyncInfCursor(null);
                    }
                    // The clone is taken under the lock, so the cursor holds values that a later
                    // update, which changes mCurrentSyncInf in place, cannot change.
                    return new CurrentSyncInfCursor(mCurrentSyncInf.clone()); //provide a copy
                }
            case SYNC_ACCOUNT_HISTORY:
                qb.setTables("syncaccounthistory");
                break;
                
            case SYNC_ACCOUNT_HISTORY_ID:
                qb.setTables("syncaccounthistory");
                // "where" clause for query by id
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;            
                
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // If no sort order is specified use default one
        String orderBy;
        // A null or empty sort order becomes "", for which SQLiteQueryBuilder adds no ORDER BY and
        // rows come in SQLite's own order.
        if (TextUtils.isEmpty(sortOrder))
        {
        	orderBy = "";
        }
        else
        {
            orderBy = sortOrder;
        }

        // Opens the database object in "read" mode
        SQLiteDatabase database = _openHelper.getReadableDatabase();

        /*
         * The SQLiteQueryBuilder method query does the query and returns a Cursor object
         */
        Cursor cursor = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

        
    /**
     * Returns the MIME type of the given URI.
     */
    @Override
    public String getType(Uri uri)
    {
        // Directory codes map to cursor.dir types and single-row codes to cursor.item types; codes
        // outside the matcher throw like query does.
        switch (URL_MATCHER.match(uri))
        {
            case HISTORY:
                return "vnd.voxmobili.cursor.dir/vnd.voxsync.history";
            case HISTORY_ID:
                return "vnd.voxmobili.cursor.item/vnd.voxsync.history";
            case HISTORY_DATABASE:
                return "vnd.voxmobili.cursor.dir/vnd.voxsync.databasehistory";
            case HISTORY_DATABASE_ID:
                return "vnd.voxmobili.cursor.item/vnd.voxsync.databasehistory";
            case SYNC_INF:
                return "vnd.voxmobili.cursor.dir/vnd.voxsync.syncinf";
            case SYNC_INF_ID:
                return "vnd.voxmobili.cursor.item/vnd.voxsync.syncinf";
            case CURRENT_SYNC_INF:
                return "vnd.voxmobili.cursor.item/vnd.voxsync.currentsyncinf";
            case SYNC_IDS:
                return "vnd.voxmobili.cursor.dir/vnd.voxsync.syncids";
            case SYNC_IDS_ID:
                return "vnd.voxmobili.cursor.item/vnd.voxsync.syncids";
            case SYNC_LAST_OPERATION:
            case SYNC_LAST_OPERATION_ID:
                return "vnd.voxmobili.cursor.dir/vnd.voxsync.synclastoperation";
            
            case ADDITIONAL_FIELD:
                return "vnd.voxmobili.cursor.dir/vnd.voxsync.additionalfield";
            case ADDITIONAL_FIELD_ID:
                return "vnd.voxmobili.cursor.item/vnd.voxsync.additionalfield";
            case SYNC_ACCOUNT_HISTORY:
                return "vnd.voxmobili.cursor.dir/vnd.voxsync.syncaccounthistory";
            case SYNC_ACCOUNT_HISTORY_ID:
                return "vnd.voxmobili.cursor.item/vnd.voxsync.syncaccounthistory";
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    
    /**
     * Inserts a new record in the table matching the given URI.
     * 
     * @param uri The uri to insert - DESTINATION
     * @param initialValues Initial values
     * @return The URI of the newly created row.
     */

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        ContentValues values;
        Uri rowUri;
        
        // The caller's values are copied into a new ContentValues; a null argument becomes an
        // empty set.
        if (initialValues != null)
        {
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase database;
        // Holds the id SQLiteDatabase.insert returns, which is -1 on failure; the check after the
        // chain turns that into SQLException.
        long rowId;
        
        // Performs the insert and keeps the ID of the new row.
        if (URL_MATCHER.match(uri) == HISTORY)
        {
            // Only directory URIs are accepted; an item URI such as .../history/3 falls through to
            // the final else and throws. The returned base URI comes from the Sync constants, not
            // from the request.
            database = _openHelper.getWritableDatabase();
            rowId = database.insert("history", "history", values);
            rowUri = Sync.History.CONTENT_URI;
        }
        else if (URL_MATCHER.match(uri) == HISTORY_DATABASE)
        {
            database = _openHelper.getWritableDatabase();
            rowId = database.insert("databasehistory", "databasehistory", values);
            rowUri = Sync.DatabaseHistory.CONTENT_URI;
        }
        else if (URL_MATCHER.match(uri) == SYNC_INF)
        {
            database = _openHelper.getWritableDatabase();
            rowId = database.insert("syncinf", "syncinf", values);
            rowUri = Sync.LastSyncInf.CONTENT_URI;
        }
        else if (URL_MATCHER.match(uri) == SYNC_IDS)
        {
            database = _openHelper.getWritableDatabase();
            rowId = database.insert("syncids", "syncids", values);
            rowUri = Sync.Ids.CONTENT_URI;
        }
        else if (URL_MATCHER.match(uri) == SYNC_LAST_OPERATION)
        {
            database = _openHelper.getWritableDatabase();
            rowId = database.insert("synclastoperation", "synclastoperation", values);
            rowUri = Sync.SyncLastOperation.CONTENT_URI;
        }
        else if (URL_MATCHER.match(uri) == CURRENT_SYNC_INF)
        {
            synchronized (mLock)
            {
                // Replaces any earlier record instead of merging. Both dbId and syncMode must be
                // present, since getAsInteger returns null for a missing key and unboxing that
                // null throws NullPointerException.
                mCurrentSyncInf = new TCurrentSyncInf();
                mCurrentSyncInf.DbId = values.getAsInteger("dbId");
                mCurrentSyncInf.SyncMode = values.getAsInteger("syncMode");
            }
            // No table row exists; the fixed id 1 passes the check below and gives a returned URI
            // ending in /1.
            rowId = 1;
            rowUri = Sync.CurrentSyncInf.CONTENT_URI;
        }
        else if (URL_MATCHER.match(uri) == ADDITIONAL_FIELD)
        {
            database = _openHelper.getWritableDatabase();
            rowId = database.insert("additionalfield", "additionalfield", values);
            rowUri = Sync.AdditionalField.CONTENT_URI;
        }
        else if (URL_MATCHER.match(uri) == SYNC_ACCOUNT_HISTORY)
        {
            database = _openHelper.getWritableDatabase();
            rowId = database.insert("syncaccounthistory", "syncaccounthistory", values);
            rowUri = Sync.SyncAccountHistory.CONTENT_URI;
        }
        else
        {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        if (rowId <= 0) 
        {
            // Reached when SQLite returns -1 for a failed insert; a fixed or generated id is
            // always positive.
            throw new SQLException("Failed to insert row into " + uri);
        }

        // A history insert that SQLite numbers 12 returns Sync.History.CONTENT_URI with "/12"
        // appended; TSyncLastOperation.create reads that segment back as its Id.
        Uri notUri = Uri.withAppendedPath(rowUri, Long.toString(rowId));
        return notUri;
    }
    
    /**
     * Deletes records from the database. A URI for a specific record restricts the deletion to that record.
     * 
     * @param uri A URL. May be a base URI, or a URI for a specific record.
     * @param where An optional restriction to apply to rows when deleting.
     * @param whereArgs You may include ?s in the "where" clause.
     * @return Number of rows deleted.
     */
    @Override
	public int delete(Uri uri, String where, String[] whereArgs)
    {
        int count = 0;
        String finalWhere;
        String id;
        // The writable database is opened up front, even for the in-memory CURRENT_SYNC_INF case.
        SQLiteDatabase database = _openHelper.getWritableDatabase();
        
        // Directory codes pass where and whereArgs straight through, so a null where deletes every
        // row of that table. Item codes put the id before any caller clause, which is wrapped in
        // parentheses.
        switch (URL_MATCHER.match(uri))
        {
            case HISTORY:
                count = database.delete("history", where, whereArgs);
                break;
                
            // if it's a single record, get the record ID
            case HISTORY_ID:
                id = uri.getLastPathSegment();
                // .../history/5 with "status=?" becomes "_id=5 AND (status=?)"; the id is inlined,
                // so whereArgs fill only the caller's own placeholders.
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.delete("history", finalWhere, whereArgs);
                break;
            case HISTORY_DATABASE:
                count = database.delete("databasehistory", where, whereArgs);
            break;
            case HISTORY_DATABASE_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.delete("databasehistory", finalWhere, whereArgs);
            break;
            case SYNC_INF:
                count = database.delete("syncinf", where, whereArgs);
            break;
            case SYNC_INF_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.delete("syncinf", finalWhere, whereArgs);
                break;
            case SYNC_IDS:
                count = database.delete("syncids", where, whereArgs);
            break;
            case SYNC_IDS_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.delete("syncids", finalWhere, whereArgs);
                break;
            case SYNC_LAST_OPERATION:
                count = database.delete("synclastoperation", where, whereArgs);
            break;
            case SYNC_LAST_OPERATION_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.delete("synclastoperation", finalWhere, whereArgs);
                break;            
            case ADDITIONAL_FIELD:
                count = database.delete("additionalfield", where, whereArgs);
                break;
            case ADDITIONAL_FIELD_ID:                
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.delete("additionalfield", finalWhere, whereArgs);
            break;
            case CURRENT_SYNC_INF:
                // Reports 1 only when a record existed and was cleared, otherwise 0.
                synchronized (mLock)
                {
                    if (mCurrentSyncInf != null)
                    {
                        mCurrentSyncInf = null;
                        count = 1;
                    }
                    else
                    {
                        count = 0;
                    }
                }
            break;
            case SYNC_ACCOUNT_HISTORY:
                count = database.delete("syncaccounthistory", where, whereArgs);
                break;
            case SYNC_ACCOUNT_HISTORY_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.delete("syncaccounthistory", finalWhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return count;
    }
    
    /**
     * Updates records in the database. The column names specified by the keys of the values object are updated with new data specified by the values in the value object.
     *
     * @param uri The URI of a row, or a base URI for a set of rows.
     * @param values A Map object containing the new column values.
     * @param where An optional update criteria. This is a String containing a SQL "WHERE" clause
     * @param whereArgs You may include ?s in selection, which will be replaced by values from whereArgs.
     * @return int Number of rows updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int count = 0;
        String finalWhere;
        String id;
        SQLiteDatabase database = _openHelper.getWritableDatabase();

        // Follows the same where rules as delete; a null where updates every row of the table.
        switch (URL_MATCHER.match(uri))
        {
            case HISTORY:
                count = database.update("history", values, where, whereArgs);
                break;
            case HISTORY_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.update("history", values, finalWhere, whereArgs);
                break;
            case HISTORY_DATABASE:
                count = database.update("databasehistory", values, where, whereArgs);
            break;
            case HISTORY_DATABASE_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.update("databasehistory", values, finalWhere, whereArgs);
            break;
            case SYNC_INF:
                count = database.update("syncinf", values, where, whereArgs);
            break;
            case SYNC_INF_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.update("syncinf", values, finalWhere, whereArgs);
            break;
            case SYNC_IDS:
                count = database.update("syncids", values, where, whereArgs);
            break;    
            case SYNC_IDS_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.update("syncids", values, finalWhere, whereArgs);
            break;
            case SYNC_LAST_OPERATION:
                count = database.update("synclastoperation", values, where, whereArgs);
            break;   
            case SYNC_LAST_OPERATION_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.update("synclastoperation", values, finalWhere, whereArgs);
            break;
            case CURRENT_SYNC_INF:
                synchronized (mLock)
                {
                    // Changes the existing record in place and never creates one. With no record
                    // nothing changes and 0 is returned, so an insert on this URI has to come
                    // first. Both keys are required, as in insert.
                    if (mCurrentSyncInf != null)
                    {
                        mCurrentSyncInf.DbId = values.getAsInteger("dbId");
                        mCurrentSyncInf.SyncMode = values.getAsInteger("syncMode");
                        count = 1;
                    }
                    else
                    {
                        count = 0;
                    }
                }
                break;
            case ADDITIONAL_FIELD:
                count = database.update("additionalfield", values, where, whereArgs);
            break;    
            case ADDITIONAL_FIELD_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.update("additionalfield", values, finalWhere, whereArgs);
            break;
            case SYNC_ACCOUNT_HISTORY:
                count = database.update("syncaccounthistory", values, where, whereArgs);
                break;    
            case SYNC_ACCOUNT_HISTORY_ID:
                id = uri.getLastPathSegment();
                finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = database.update("syncaccounthistory", values, finalWhere, whereArgs);
                break;            
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return count;
    }
    
    /**
     * Loads the last history information
     * @param context Android context
     * @return the last history information, null if none
     */
    public static TVoxSyncHistory loadHistory(Context context)
    {
        // -1 fails the historyId > 0 test, so no filter is applied and the row with the highest
        // _id is read.
        return loadHistory(context, -1);
    }
    
    /**
     * Reads one history row and, when found, all databasehistory rows whose syncId equals its _id.
     * A positive historyId selects that row; zero or a negative value picks the row with the
     * highest _id. Returns null when no row matches or the cursor is null.
     */
    public static TVoxSyncHistory loadHistory(Context context, long historyId)
    {
        String queryWhere = null;
        TVoxSyncHistory voxSyncHistory = null;
        Cursor cursor;
        Cursor cursorDb;
        TDataBaseParameters tDB;
        
        // historyId is a long and is inlined, so no selection arguments are needed.
        if (historyId > 0)
        	queryWhere = "_id=" + historyId;
        
        // First read main information
        cursor = context.getContentResolver().query(Sync.History.CONTENT_URI, null,
        			 queryWhere, null, "_id DESC");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                voxSyncHistory = new TVoxSyncHistory();

                voxSyncHistory.Id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                voxSyncHistory.Date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                voxSyncHistory.Duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                voxSyncHistory.Type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                voxSyncHistory.ItemAction = cursor.getInt(cursor.getColumnIndexOrThrow("itemaction"));
                voxSyncHistory.ItemName = cursor.getString(cursor.getColumnIndexOrThrow("itemname"));
                
                
                if (cursor.getInt(cursor.getColumnIndexOrThrow("auto")) != 0)
                    voxSyncHistory.SyncAuto = true;
                else
                    voxSyncHistory.SyncAuto = false;
                voxSyncHistory.Error = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                voxSyncHistory.Size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                
                // The history cursor is closed before the second query, so at most one cursor is
                // open at a time.
                cursor.close();
                
                // Read Databases information of this history
                cursorDb = context.getContentResolver().query(Sync.DatabaseHistory.CONTENT_URI,
                        null, "syncId=?", new String[]{Long.toString(voxSyncHistory.Id)}, null);
                // A null or empty databasehistory cursor leaves Databases null while still
                // returning the history.
                if (cursorDb != null)
                {
                    if (cursorDb.moveToFirst())
                    {
                        // Sized from the row count; the list exists only when at least one
                        // databasehistory row matched.
                        voxSyncHistory.Databases = new ArrayList<TDataBaseParameters>(cursorDb.getCount());
                        do 
                        {
                            tDB = new TDataBaseParameters();
                            tDB.DbId = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("databaseId"));
                            tDB.nSyncTask = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("syncMode"));
                            tDB.LastError = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("status"));
                            tDB.FirstSync = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("first"));
                            tDB.NumberItemsInSyncTotal = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("numberItemsInSyncTotal"));
                            // Layout shared with addDatabasesHistory: row 0 holds server changes
                            // this session, row 1 server totals, row 2 client changes this
                            // session, row 3 client totals; column 0 is added, 1 deleted, 2
                            // updated, so serverDeletedTotal lands in [1][1].
                            tDB.ResultsValues = new int[4][3];
                            tDB.ResultsValues[0][0] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("serverAdded"));
                            tDB.ResultsValues[0][1] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("serverDeleted"));
                            tDB.ResultsValues[0][2] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("serverUpdated"));
                            tDB.ResultsValues[1][0] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("serverAddedTotal"));
                            tDB.ResultsValues[1][1] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("serverDeletedTotal"));
                            tDB.ResultsValues[1][2] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("serverUpdatedTotal"));
                            tDB.ResultsValues[2][0] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("clientAdded"));
                            tDB.ResultsValues[2][1] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("clientDeleted"));
                            tDB.ResultsValues[2][2] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("clientUpdated"));
                            tDB.ResultsValues[3][0] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("clientAddedTotal"));
                            tDB.ResultsValues[3][1] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("clientDeletedTotal"));
                            tDB.ResultsValues[3][2] = cursorDb.getInt(cursorDb.getColumnIndexOrThrow("clientUpdatedTotal"));
                            voxSyncHistory.Databases.add(tDB);
                        }
                        while (cursorDb.moveToNext());
                        cursorDb.close();
                    }
                    else
                    {
                        cursorDb.close();
                    }
                }
            }
            else
            {
                cursor.close();
                voxSyncHistory = null;
            }
        }
        
        return voxSyncHistory;
    }
    
    /**
     * Queues the history insert on the collector instead of writing it. saveHistory queues it
     * right after startSet, whose returned index the later back-references use to fill syncId with
     * this row's id.
     */
    private static void addHistory(
	        Context context,
	        BatchModeCollector batchModeCollector,
	        long dateBegin, long dateEnd, long duration,
	        int type, boolean auto, int error,
	        int size, int itemAction, String itemName)
	 {    
        // A null collector makes the call do nothing.
        if (batchModeCollector == null) 
    	{
			return ;
		}
        	
        ContentValues valuesHistory = new ContentValues(8);
        // The date column receives dateEnd, the sync end time; auto below is stored as 1 or 0.
        valuesHistory.put("date", dateEnd);
        valuesHistory.put("duration", duration);
        valuesHistory.put("type", type);
        valuesHistory.put("status", error);
        valuesHistory.put("size", size);
        valuesHistory.put("itemaction", itemAction);
        valuesHistory.put("itemname", itemName);
        
	    // Writing later inside the table an "auto" field
	    if (auto)
	         valuesHistory.put("auto", Long.valueOf(1));
	    else
	         valuesHistory.put("auto", Long.valueOf(0));
        
	    batchModeCollector.addInsert(ContentProviderOperation.newInsert(Sync.History.CONTENT_URI).withValues(valuesHistory).build());
	} 

    /**
     * Queues one databasehistory insert per entry, plus account-history inserts for entries with
     * per-source counts. A null or empty list, or a null collector, queues nothing. syncId is not
     * a literal: it is a back-reference to the operation at backReferenceSyncId, resolved to that
     * history row's id when the batch is applied.
     */
    private static void addDatabasesHistory(
            Context context,
            BatchModeCollector batchModeCollector,
            int backReferenceSyncId,
            ArrayList<TDataBaseParameters> databases)
    {
        if (databases == null) return;
        if (databases.size() == 0) return;
        if (batchModeCollector == null) 
    	{
			return ;
		}
        
        ContentValues valuesDatabase = null;

        int nServerAdded;    //this msg
        int nServerDeleted;
        int nServerUpdated;
        int nServerTotalAdded; //total in server
        int nServerTotalDeleted;
        int nServerTotalUpdated;
        int nClientAdded;    //this msg
        int nClientDeleted;
        int nClientUpdated;
        int nClientTotalAdded; //total in device
        int nClientTotalDeleted;
        int nClientTotalUpdated;
        
        // One ContentValues is reused for every database and cleared at the start of each pass.
        valuesDatabase = new ContentValues(17);
        for (TDataBaseParameters tVoxSyncDBParams : databases)
        {
            valuesDatabase.clear();
            valuesDatabase.put("databaseId", tVoxSyncDBParams.DbId);
            valuesDatabase.put("database", "");
            valuesDatabase.put("syncMode", tVoxSyncDBParams.nSyncTask);
            valuesDatabase.put("status", tVoxSyncDBParams.LastError);
            valuesDatabase.put("first", tVoxSyncDBParams.FirstSync);
            valuesDatabase.put("numberItemsInSyncTotal", tVoxSyncDBParams.NumberItemsInSyncTotal);
            // Reads the ResultsValues grid by the same row and column layout that loadHistory
            // rebuilds.
            nServerAdded = tVoxSyncDBParams.ResultsValues[0][0];
            nServerUpdated = tVoxSyncDBParams.ResultsValues[0][2];
            nServerDeleted = tVoxSyncDBParams.ResultsValues[0][1];
            nServerTotalAdded = tVoxSyncDBParams.ResultsValues[1][0];
            nServerTotalUpdated = tVoxSyncDBParams.ResultsValues[1][2];
            nServerTotalDeleted = tVoxSyncDBParams.ResultsValues[1][1];
            nClientAdded = tVoxSyncDBParams.ResultsValues[2][0];
            nClientUpdated = tVoxSyncDBParams.ResultsValues[2][2];
            nClientDeleted = tVoxSyncDBParams.ResultsValues[2][1];
            nClientTotalAdded = tVoxSyncDBParams.ResultsValues[3][0];
            nClientTotalUpdated = tVoxSyncDBParams.ResultsValues[3][2];
            nClientTotalDeleted = tVoxSyncDBParams.ResultsValues[3][1];
            valuesDatabase.put("serverAdded", nServerAdded);
            valuesDatabase.put("serverUpdated", nServerUpdated);
            valuesDatabase.put("serverDeleted", nServerDeleted);
            valuesDatabase.put("serverAddedTotal", nServerTotalAdded);
            valuesDatabase.put("serverUpdatedTotal", nServerTotalUpdated);
            valuesDatabase.put("serverDeletedTotal", nServerTotalDeleted);
            valuesDatabase.put("clientAdded", nClientAdded);
            valuesDatabase.put("clientUpdated", nClientUpdated);
            valuesDatabase.put("clientDeleted", nClientDeleted);
            valuesDatabase.put("clientAddedTotal", nClientTotalAdded);
            valuesDatabase.put("clientUpdatedTotal", nClientTotalUpdated);
            valuesDatabase.put("clientDeletedTotal", nClientTotalDeleted);
            // withValueBackReference fills syncId from the result of the operation at that batch
            // index, the history insert.
            batchModeCollector.addInsert(ContentProviderOperation.newInsert(Sync.DatabaseHistory.CONTENT_URI).withValueBackReference("syncId", backReferenceSyncId).withValues(valuesDatabase).build());
        
            // Only entries carrying per-source counts get account rows; getNextOperationPosition()
            // - 1 is the index of the databasehistory insert just queued, so those rows link to
            // this database's history row.
            if( tVoxSyncDBParams.NumberItemInSyncBysource != null )
            {
            	addSyncAccountHistory( context, batchModeCollector, backReferenceSyncId
                					 , batchModeCollector.getNextOperationPosition() - 1
                					 , tVoxSyncDBParams.NumberItemInSyncBysource );
            }
        }
    }
    
    /**
     * Queues one syncaccounthistory insert per map entry, in the map's insertion order, with
     * accountId from the key and numberItemsInSource from the value. A map {5=12, 9=3} queues two
     * rows that both point at the same databasehistory and history rows. A null map or null
     * entries add nothing.
     */
    private static void addSyncAccountHistory( Context context, BatchModeCollector batchModeCollector, int backReferenceSyncId, int backReferenceDatabaseHistoryId, LinkedHashMap<Long, Integer> syncAccountHistory )
    {
    	ContentValues accountAndNumber = new ContentValues(2);
    	
    	if( syncAccountHistory != null )
    	{
    		Set<Map.Entry<Long,Integer>> set = syncAccountHistory.entrySet();
    		for( Map.Entry<Long,Integer> me: set )
    		{
    			// Cleared before each entry so the one ContentValues can serve every row.
    			accountAndNumber.clear();
    			if( me != null )
    			{
    				Long key = me.getKey(); 
    				Integer value = me.getValue();
    				
    				accountAndNumber.put( "accountId", key );
    				accountAndNumber.put( "numberItemsInSource", value );
    				
    				// Both ids are back-references, resolved when the batch is applied:
    				// databaseHistoryId to the databasehistory insert and syncId to the history
    				// insert.
    				batchModeCollector.addInsert( ContentProviderOperation.newInsert( Sync.SyncAccountHistory.CONTENT_URI )
    			                                                          .withValueBackReference( "databaseHistoryId"
    			                                                        		                 , backReferenceDatabaseHistoryId
    			                                                        		                 ).withValueBackReference( "syncId"
    			                                                        		                 		, backReferenceSyncId )
    			                                                        		                 		.withValues( accountAndNumber )
    			                                                        		                 		.build() ); 
    			}
    		}
    	}
    }
    
    /**
     * Registers the synchronization history
     * @param context Android context
     * @param dateBegin synchronization beginning date (ms)
     * @param dateEnd synchronization end date (ms)
     * @param aDuration synchronization duration
     * @param type a SYNCTYPE_* value (sync type)
     * @param auto true if auto sync, false in manual
     * @param error a eSyncError error value, set to 0 (SYNCERROR_NONE) if no error
     * @param size size stored in the history
     * @param databases list of databases synchronized
     * @param defaultAlert true if the alert is a default alert, false either
     * @param itemAction item action stored in the history
     * @param itemName item name stored in the history
     * @param usedHistoryLimit the limit of history to keep
     */
    public static void saveHistory(Context context, long dateBegin, long dateEnd,
    		long aDuration, int type, boolean auto, int error, int size,
    		ArrayList<TDataBaseParameters> databases,
    		boolean defaultAlert, int itemAction, String itemName, int usedHistoryLimit)
    {
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "saveHistory status " + error); }
        // only default alerts whose status is not 8228 are recorded
        if (!defaultAlert || error == 8228)
        {
            return;
        }
        
        // Trims before inserting. Ids are read oldest first, and if the table already holds
        // usedHistoryLimit rows or more, only the single oldest row is removed together with its
        // databasehistory and syncaccounthistory rows. With limit 10, 10 rows become 9 and then 10
        // after the insert; 14 rows become 13 and then 14 again.
        Cursor cursor = context.getContentResolver().query(Sync.History.CONTENT_URI, new String[]{"_id"}, null, null, "_id ASC");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                if (cursor.getCount() >= usedHistoryLimit)
                {
                    // remove the oldest entry
                    long oldestHistoryId = cursor.getLong(0);
                    cursor.close();
                    context.getContentResolver().delete(ContentUris.withAppendedId(Sync.History.CONTENT_URI, oldestHistoryId), null, null);
                    // Child rows are matched by syncId, the history _id they were linked to
                    // through the back-reference.
                    context.getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, "syncId=?", new String[]{Long.toString(oldestHistoryId)});
                    context.getContentResolver().delete(Sync.SyncAccountHistory.CONTENT_URI, "syncId=?", new String[]{Long.toString(oldestHistoryId)});
                }
                else
                {
                    cursor.close();
                }
            }
            else
            {
                cursor.close();
            }
        }

        // The history, database and account inserts are queued on one collector between startSet
        // and endSet and submitted by commit.
        BatchModeCollector batchModeCollector = new BatchModeCollector(context, Sync.AUTHORITY);
        
        // Index both helpers use as the syncId back-reference; addHistory must be the next
        // operation queued so it sits at this index.
        int backReferenceSyncId = batchModeCollector.startSet();
        
        addHistory( context,
                    batchModeCollector,
                    dateBegin, dateEnd, aDuration, type, auto,
                    error, size, itemAction, itemName );
        
        addDatabasesHistory( context,
                    		 batchModeCollector, backReferenceSyncId,
		                     databases);

        batchModeCollector.endSet();
        
        batchModeCollector.commit();
    }
    
    /**
     * Clean synchro history, databases history, last operation and account history tables
     * @param context Android context
     */
    public static void cleanHistory(Context context)
    {
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "cleanHistory"); }
        // Removes every row of these four tables; syncinf, syncids, additionalfield and the
        // in-memory current-sync record are left as they are.
        context.getContentResolver().delete(Sync.History.CONTENT_URI, null, null);
        context.getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, null, null); 
        context.getContentResolver().delete(Sync.SyncLastOperation.CONTENT_URI, null, null);
        context.getContentResolver().delete(Sync.SyncAccountHistory.CONTENT_URI, null, null);
    }

    /**
     * Keeps only the most recent histories, up to the given limit; 0 cleans everything
     * @param context Android context
     * @param historyLimitUsed the number of histories to keep
     */
    public static void cleanHistory(Context context, int historyLimitUsed)
    {
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "cleanHistory, limit=" + historyLimitUsed); }
        // 0 clears everything through cleanHistory(context); a negative limit only logs an error
        // and deletes nothing.
        if (historyLimitUsed == 0) 
        {
            cleanHistory(context);
        }
        else if (historyLimitUsed < 0)
        {
            Log.e(CoreConfig.TAG_APP, TAG + "cleanHistory: invalid history limit " + historyLimitUsed);
        }
        else
        {
            Cursor cursor = null;
            try
            {
                // Newest first by date, so the rows after index limit-1 are the ones dropped;
                // nothing happens unless there are more rows than the limit.
                cursor = context.getContentResolver().query(Sync.History.CONTENT_URI, new String[]{"_id"}, null, null, "date DESC");
                // With 7 rows and a limit of 5 the cursor stops at index 4, and the loop then
                // visits indexes 5 and 6, deleting those two histories and their child rows.
                if (cursor != null && cursor.getCount() > historyLimitUsed && cursor.moveToPosition(historyLimitUsed - 1))
                {
                    if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "cleanHistory: # of history to delete=" + (cursor.getCount() - historyLimitUsed)); }
                    BatchModeCollector collector = new BatchModeCollector(context, Sync.AUTHORITY);
                    // Whenever any history is trimmed, every last-operation row goes too, since
                    // this delete has no selection.
                    collector.addDelete(ContentProviderOperation.newDelete(Sync.SyncLastOperation.CONTENT_URI).build());
                    
                    // Each trimmed history queues three deletes: the row itself and its
                    // databasehistory and syncaccounthistory children matched by syncId.
                    while (cursor.moveToNext())
                    {
                        long historyId = cursor.getLong(0);
                        if (LOCAL_DEBUG) { Log.v(CoreConfig.TAG_APP, TAG + "cleanHistory: delete history ID " + historyId); }
                        collector.addDelete(ContentProviderOperation.newDelete(Sync.History.CONTENT_URI).withSelection("_id=?", new String[]{String.valueOf(historyId)}).build());
                        collector.addDelete(ContentProviderOperation.newDelete(Sync.DatabaseHistory.CONTENT_URI).withSelection("syncId=?", new String[]{String.valueOf(historyId)}).build());
                        collector.addDelete(ContentProviderOperation.newDelete(Sync.SyncAccountHistory.CONTENT_URI).withSelection("syncId=?", new String[]{String.valueOf(historyId)}).build());
                    }
                    
                    collector.commit();
                }
            }
            catch (Exception ep)
            {
                // Any failure is logged and swallowed; the finally block still closes the cursor.
                Log.e(CoreConfig.TAG_APP, TAG + "cleanHistory: exception", ep);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Stores the most recent sync results for one database as last-operation rows, taking at most
     * limit successful and limit failed ones, then trims each group in the table to limit rows.
     * Results are walked from the end of the map's key order, so the entries put into the map last
     * are chosen first.
     */
    public static void saveSyncLastOperations(Context context, long dbid, long syncDate, LinkedHashMap<String, TSyncResult> a_SyncResult, int limit)
    {
    	if( a_SyncResult != null )
    	{
    		if( LOCAL_DEBUG )
    		{
    			Log.d(CoreConfig.TAG_APP, TAG + "saveLastOperations with limit " + limit + "a_SyncResult size = " + a_SyncResult.size() );		
    		}
    	}
    	else
    	{
    		if( LOCAL_DEBUG )
    		{
    			Log.d(CoreConfig.TAG_APP, TAG + "saveLastOperations with limit " + limit);		
    		}
    	}
    	
    	ArrayList<TSyncLastOperation> syncLastOperations = new ArrayList<TSyncLastOperation>();
    	int nbElementOk = 0; 
        int nbElementNOk = 0;
        if( a_SyncResult != null && !a_SyncResult.isEmpty() )
        {
            // Keys are copied to an array so the map can be walked backwards by index.
            Object[] a_lKeys = a_SyncResult.keySet().toArray();
            TSyncResult syncResult;
            // Stops once both quotas are full or the keys run out; a limit of 0 or less fails the
            // test at once, so nothing is saved. With limit 2 and codes 200, 500, 201, 404, 250 in
            // key order, it takes 250 (OK 1), 404 (failed 1), 201 (OK 2), 500 (failed 2) and stops
            // before 200.
            for (int i=a_lKeys.length-1; i > -1 && ( nbElementOk < limit || nbElementNOk < limit) ; i--)
            {
                syncResult = a_SyncResult.get(a_lKeys[i]);
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "syncResult " + syncResult.DisplayName + " " + syncResult.Id + " " + syncResult.nError + " " + syncResult.Type );
                }
                
                // nError is treated as the return code: 200 to 299 inclusive is OK.
                if (syncResult.nError >= MIN_OK_RET_CMD_CODE && syncResult.nError <= MAX_OK_RET_CMD_CODE )
                {
                    if (nbElementOk < limit)
                    {
                        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "syncResult added to OK"); }
                        syncLastOperations.add(retieveSyncLastOperation(syncResult, dbid, syncDate));
                        nbElementOk ++;
                    }
                }
                else
                {
                    if (nbElementNOk < limit)
                    {
                        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "syncResult added to NOK"); }
                        syncLastOperations.add(retieveSyncLastOperation(syncResult, dbid, syncDate));
                        nbElementNOk ++;
                    }
                }
            }
            
            if (syncLastOperations.size() > 0)
            {
                insertSyncLastOperations(context, syncLastOperations);
            }
            // Runs for the OK group, then the failed group, whether or not anything was inserted;
            // each keeps its limit rows with the highest _id.
            cleanSyncLastOperations(context, limit, true);
            cleanSyncLastOperations(context, limit, false);
        }
        else
        {
            if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "saveLastOperations: Nothing to save"); }
        }
    }

    /**
     * Maps one result to a row: Info from DisplayName, LocalId from Id, OperatorType from Type,
     * RetCmdCode from nError. Cmd and StorageDate are 0 and RemoteId is null here; StorageDate is
     * overwritten when the row is inserted.
     */
    private static TSyncLastOperation retieveSyncLastOperation(TSyncResult syncResult, long dbid, long syncDate)
    {
    	TSyncLastOperation syncLastOperation = new TSyncLastOperation(0, //Id is not set, because autoincrement
    																  dbid, // Database I
   																	  0, // Command I
   																	  syncResult.DisplayName, // Info M
   																	  syncResult.Id, // LocalId M
   																	  syncResult.Type, // OperatorType M
   																	  null, // RemoteId M
   																	  syncResult.nError, // RetCmdCode M
   																	  0, // StorageDate I
   																	  syncDate // SyncDate I
    																  );
    	return syncLastOperation;
    }
    
    /**
     * Inserts in reverse list order. The list runs from newest result to oldest, so the newest is
     * inserted last and gets the highest _id, the order cleanSyncLastOperations keeps by. In the
     * example above the rows go in as 500, 201, 404, 250.
     */
    private static int insertSyncLastOperations(Context context, ArrayList<TSyncLastOperation> syncLastOperations)
    {
    	int result = 0;
    	
    	if( syncLastOperations != null && syncLastOperations.size() > 0 )
    	{
    		for( int i=  syncLastOperations.size()-1; i > -1; i-- )
    		{
    			TSyncLastOperation lastOperation = syncLastOperations.get( i );
                // Each row is stamped with the current time just before its own insert.
                lastOperation.StorageDate = System.currentTimeMillis();
                lastOperation.create(context);
    		}
    	}
    	return result;
    }
    
    /**
     * Keeps the limit rows with the highest _id in one group and deletes that group's older rows.
     * ok true selects retCmdCode within 200 to 299, false selects codes outside it; the other
     * group is untouched.
     */
    private static int cleanSyncLastOperations(Context context, int limit, boolean ok)
    {
    	int result = 0;

        // A limit of 0 or less deletes nothing.
        if (limit <= 0) {
            if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "cleanSyncLastOperations no limit defined"); }
            return result;
        }
        
    	String where = "";
    	
    	// Both filters bind the minimum, then the maximum, to their two placeholders; the failed
    	// filter matches codes below 200 or above 299.
    	if (ok)
    	{
    		where = "(? <=retCmdCode AND retCmdCode <= ?)";
    	}
    	else
    	{
    		where = "(? > retCmdCode OR  retCmdCode > ?)";
    	}
        
    	
        // Ids of the group, newest first; SQLite compares the text arguments as numbers because
        // retCmdCode has INTEGER affinity.
        Cursor rs = context.getContentResolver().query(Sync.SyncLastOperation.CONTENT_URI, new String[]{"_id"}
        														, where, new String[]{Integer.toString(MIN_OK_RET_CMD_CODE), Integer.toString(MAX_OK_RET_CMD_CODE)},
        														"_id DESC");
    	
    	if (rs != null)
    	{
    		// From the start position before the first row, move(limit) lands on index limit-1,
    		// the oldest row kept. With limit 3 and ids 10, 8, 7, 5, 2 it stops on 7, and the
    		// delete removes 5 and 2.
    		if(  rs.getCount() > limit && rs.move(limit) )
    		{
    			// This id becomes the third argument of the appended "? > _id" test, restricting
    			// the delete to the same group and to ids below the oldest kept row.
    			int moved = rs.getInt( rs.getColumnIndex( "_id" ) );
    			
    			where += " AND ? > _id";
    			String[] selectionArgs = {Integer.toString(MIN_OK_RET_CMD_CODE), Integer.toString(MAX_OK_RET_CMD_CODE), Integer.toString( moved )};
    			// The brace-wrapped argument list is used only by the debug log below.
    			StringBuilder sb = new StringBuilder( "{" );
    			for (String arg : selectionArgs)
    			{
    				sb.append( arg );
    				sb.append( ' ' );
    			}
    			sb.append( "}" );
    			if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "cleanSyncLastOperations selection:" + 
    			                    where + " | " + sb.toString()); }
    			// Removes the older rows of this group alone, since the group filter is repeated
    			// in the where.
    			context.getContentResolver().delete(Sync.SyncLastOperation.CONTENT_URI, where, selectionArgs);   			   		
    		}
    		else
    		{
                if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "cleanSyncLastOperations nothing to remove"); }
    		}
    		
    		rs.close();
    	}
    	else
    	{
            if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "cleanSyncLastOperations cursor null"); }
    	}
    	return result;
    }
}
