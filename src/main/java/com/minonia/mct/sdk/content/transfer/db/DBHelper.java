/*
 * Opens the SQLite file used by the transfer database classes and defines its schema of four
 * tables: collection (per-item rows keyed by id), standard and standardwl (per-type rows keyed by
 * type), and nearbyrec (keyed by origin). SQLiteOpenHelper calls onCreate when the file is first
 * opened and onUpgrade when its stored version is lower than VERSION. Both callbacks keep the
 * database they are handed in the db field.
 */
package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.utils.MctUtils;

public class DBHelper extends SQLiteOpenHelper {

    static final String TAG = "DBHelper";

    static final String DB_NAME = "collection.db";
    static final String DB_NAME_SOURCE = "my_inventory.db";
    /**
     * Equal to DB_NAME, so the target side and the default constructor share one file, while the
     * source side uses a separate file.
     */
    static final String DB_NAME_TARGET = "collection.db";

    /**
     * Appends the calling thread's stack to the message, so each log line also shows the path of
     * calls that reached it.
     */
    static public void logDBhelper(String us, String s) {
        Mct.getInstance().getLog().d(TAG, us + s + "\n" + MctUtils.getCurrThreadStack());
    }

    /**
     * Raising this value makes the next open run onUpgrade, which discards every stored row.
     */
    private static final int VERSION = 4;

    private SQLiteDatabase db;
    
    static final String TABLE_COLLECTION_NAME = "collection";
    static final String CREATE_COLLECTION_SCHEMA = "CREATE TABLE IF NOT EXISTS " + TABLE_COLLECTION_NAME 
            + " (" 
            + "id VARCHAR PRIMARY KEY, " 
            + "type VARCHAR, " 
            + "status VARCHAR, " 
            + "statcode LONG, " 
            + "mimetype VARCHAR, " 
            + "serverpath VARCHAR, "
            + "localpath VARCHAR, "
            + "length LONG, "
            + "progress LONG, "
            + "modified VARCHAR" 
            + ")";
    
    static final String TABLE_STANDARD_NAME = "standard";
    static final String CREATE_STANDARD_SCHEMA  = "CREATE TABLE IF NOT EXISTS " + TABLE_STANDARD_NAME 
            + " (" 
            + "type VARCHAR PRIMARY KEY, " 
            + "status VARCHAR, " 
            + "statcode LONG, " 
            + "count LONG, " 
            + "serverpath VARCHAR, "
            + "localpath VARCHAR, "
            + "length LONG, "
            + "progress LONG"
            + ")";

    /**
     * Same columns as the standard table; only the table name differs, so the two sets of per-type
     * rows are stored apart.
     */
    static final String TABLE_STANDARD_NAME_WHITELABLE = "standardwl";
    static final String CREATE_STANDARD_WL_SCHEMA  = "CREATE TABLE IF NOT EXISTS " + TABLE_STANDARD_NAME_WHITELABLE
            + " ("
            + "type VARCHAR PRIMARY KEY, "
            + "status VARCHAR, "
            + "statcode LONG, "
            + "count LONG, "
            + "serverpath VARCHAR, "
            + "localpath VARCHAR, "
            + "length LONG, "
            + "progress LONG"
            + ")";
    
    /**
     * SQLiteOpenHelper defers opening the file until a get...Database call, and onCreate or
     * onUpgrade run at that point.
     */
    DBHelper(Context ctx) {
        super(ctx, DBHelper.DB_NAME, null, VERSION);
        Mct.getInstance().getLog().d(TAG, "construct DBHelper(): default="+DBHelper.DB_NAME );
    }
    
    DBHelper(Context ctx, String name) {
        super(ctx, name, null, VERSION);
        Mct.getInstance().getLog().d(TAG, "construct DBHelper(): dbname="+name);
    }

    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate(): " + db.toString());
        this.db = db;

        // Every statement uses IF NOT EXISTS, so running onCreate again on a file that already
        // holds these tables leaves them and their rows untouched.
        db.execSQL(CREATE_COLLECTION_SCHEMA);
        db.execSQL(CREATE_STANDARD_SCHEMA);
        db.execSQL(CREATE_STANDARD_WL_SCHEMA);

        db.execSQL("CREATE TABLE IF NOT EXISTS nearbyrec (origin VARCHAR PRIMARY KEY, CT_MESSAGE_COUNTER INTEGER, CT_INITIAL_SSID VARCHAR, CT_SSID VARCHAR, CT_INITIAL_IP_ADDRESS VARCHAR, CT_IP_ADDRESS VARCHAR, CT_INITIAL_PORT INTEGER, CT_PORT INTEGER, CT_INITIAL_SESSION_ID VARCHAR, CT_SESSION_ID VARCHAR, CT_OTHER_SESSION_ID VARCHAR, CT_TRANSFER_PAUSED_STATE VARCHAR, CT_APPLICATION_STATE VARCHAR, CT_TRANSFER_TYPE VARCHAR)");
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade(): from " + oldVersion + " to " + newVersion + " DB=" + db.toString());
        this.db = db;

        // Tables are dropped rather than migrated, so every upgrade loses all data, and onCreate
        // then rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COLLECTION_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STANDARD_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STANDARD_NAME_WHITELABLE);
        db.execSQL("DROP TABLE IF EXISTS nearbyrec");
 
        onCreate(db);
    }

}
