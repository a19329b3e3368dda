/*
 * Keeps a single saved ActivityState in a SQLite table so the last screen's state can be read back
 * later. storeState serializes the snapshot to bytes on a background task and writes it as row id
 * 1, replacing whatever was stored. getState and getLatestState read that row back and deserialize
 * it through getItemFromCursor. Every database operation opens the database, works and closes it
 * again while holding the shared mSyncObject lock. Rows are tagged with a hash of the app's
 * version name and code, and reads match only the current hash.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.storage.io.ObjectInputStream;
import com.minonia.storage.io.ObjectOutputStream;
import com.minonia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityStateHandler {

    private static final String LOG_TAG = "ActivityStateHandler";

    private static final String DATABASE_NAME = "state.db";
    /**
     * Raising this number makes onUpgrade drop the table, discarding any stored state.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_NAME = "ActivityState";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ACTION_NAME = "actionName";
    private static final String COLUMN_ACTION_DATA = "actionData";
    private static final String COLUMN_APPLICATION_VERSION_HASH = "appVersionHash";

    /**
     * Only the most recently started save task is kept; starting a new one asks the previous one
     * to cancel.
     */
    private AsyncTask<ActivityState, Void, Void> mSaveTask = null;

    /**
     * Static, so all instances share one lock around open, use and close; without it one thread's
     * closeDatabase could close the connection another thread is still using.
     */
    private static Object mSyncObject = new Object();

    /**
     * Created on first open and never cleared by this class; as an inner class it keeps a
     * reference to the handler that created it, whose mLog onUpgrade uses.
     */
    private static OpenHelper instance;
    private SQLiteDatabase db;
    private final Context mContext;
    private final Log mLog;
    private final ObjectOutputStreamFactory mObjectOutputStreamFactory;
    private final ObjectInputStreamFactory mObjectInputStreamFactory;
    /**
     * Computed once in the constructor, so the tag written and matched stays fixed for this
     * handler.
     */
    private final int mApplicationVersionHash;

    @Inject
    public ActivityStateHandler(Context pContext, Log log,
            ObjectOutputStreamFactory objectOutputStreamFactory,
            ObjectInputStreamFactory objectInputStreamFactory) {
        mContext = pContext;
        mLog = log;
        mObjectOutputStreamFactory = objectOutputStreamFactory;
        mObjectInputStreamFactory = objectInputStreamFactory;
        mApplicationVersionHash = getApplicationVersionHash(mContext);
    }

    /**
     * Returns true only when the database had to be opened and that succeeded; none of the callers
     * here read it. A failure is logged, not thrown, leaving db unusable, so the caller's next db
     * call throws into its own catch block.
     */
    private boolean openDatabase() {
        mLog.d(LOG_TAG, "openDatabase");
        boolean refresh = false;
        if (db == null || !db.isOpen()) {
            mLog.d(LOG_TAG, "openDatabase: Needed to open the database!");
            try {
                doOpenDatabase();
                refresh = true;
            } catch (Exception e) {
                mLog.e(LOG_TAG, "openDatabase()", e);
            }
        } else {
            mLog.d(LOG_TAG, "openDatabase: Database is still open");
        }
        return refresh;
    }

    private void closeDatabase() {
        mLog.d(LOG_TAG, "closeDatabase");
        if (db != null && db.isOpen()) {
            db.close();
            // Clearing the field makes the next openDatabase open a fresh connection.
            db = null;
        } else {
            mLog.d(LOG_TAG, "closeDatabase: Database is already closed.");
        }
    }

    private void doOpenDatabase() {
        if (instance == null) {
            instance = new OpenHelper(mContext);
        }
        // SQLiteOpenHelper runs onCreate or onUpgrade here when the database file is new or older
        // than DATABASE_VERSION.
        db = instance.getWritableDatabase();
    }

    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String create = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s STRING, %s INTEGER, %s BLOB)",
                    TABLE_NAME, COLUMN_ID, COLUMN_ACTION_NAME, COLUMN_APPLICATION_VERSION_HASH, COLUMN_ACTION_DATA);
            db.execSQL(create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade from any older version drops the table, so saved state does not survive a
            // schema change.
            mLog.w(LOG_TAG, "Upgrading database, this will drop tables and recreate.");
            String drop = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);
            db.execSQL(drop);
            onCreate(db);
        }
    }

    public void storeState(final String actionName, final Bundle actionData) {

        // A null or empty action name saves nothing and leaves any pending save running.
        if (TextUtils.isEmpty(actionName)) {
            return;
        }

        if (mSaveTask != null) {
            mSaveTask.cancel(true);
            mSaveTask = null;
        }

        mSaveTask = new AsyncTask<ActivityState, Void, Void>(mLog) {

            @Override
            protected Void doInBackground(ActivityState... params) {
                storeState(params[0]);
                return null;
            }
        };
        // The Bundle is walked here on the calling thread, so the snapshot holds the keys present
        // at this call.
        ActivityState activityState = new ActivityState(actionName, actionData);
        mSaveTask.execute(activityState);
    }

    private void storeState(final ActivityState activityState) {

        synchronized (mSyncObject) {
            try {
                openDatabase();
                // Every save uses id 1, so the table holds at most one row and each new action's
                // state overwrites the previous one.
                int id = 1;
                ContentValues contentVal = new ContentValues();
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    ObjectOutputStream out = mObjectOutputStreamFactory.newObjectOutputStream(bout);
                    out.writeObject(activityState);
                    // Flushing and closing before toByteArray makes sure all buffered serialized
                    // bytes have reached bout.
                    out.flush();
                    out.close();
                    contentVal.put(COLUMN_ID, id);
                    contentVal.put(COLUMN_ACTION_NAME, activityState.getActionName());
                    contentVal.put(COLUMN_APPLICATION_VERSION_HASH, mApplicationVersionHash);
                    contentVal.put(COLUMN_ACTION_DATA, bout.toByteArray());
                    bout.close();

                    String selection = String.format("%s = %d", COLUMN_ID, id);
                    Cursor cur = db.query(TABLE_NAME, new String[] { COLUMN_ID }, selection, null, null, null, null);
                    if (cur.getCount() > 0) {
                        db.update(TABLE_NAME, contentVal, selection, null);
                    } else {
                        db.insert(TABLE_NAME, null, contentVal);
                    }
                    if (!cur.isClosed()) {
                        cur.close();
                    }
                } catch (Exception e) {
                    // Errors are only logged; an exception before the update or insert leaves the
                    // stored row as it was, and the finally block still closes the database.
                    mLog.e(LOG_TAG, "storeState(%s) %s", activityState, e);
                }

            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Returns the stored state only if row 1 was saved under this action name by the current app
     * version, else null; e.g. after storeState("a", …) then storeState("b", …), getState("a")
     * finds nothing. Query errors also give null.
     */
    public ActivityState getState(final String actionName) {

        synchronized (mSyncObject) {
            try {
                openDatabase();
                // the action name is bound as an argument instead of being formatted into the SQL
                String query = String.format("SELECT t1.* FROM %s t1 WHERE %s = ? AND %s = %d", TABLE_NAME,
                        COLUMN_ACTION_NAME, COLUMN_APPLICATION_VERSION_HASH, mApplicationVersionHash);
                // String.valueOf turns a null name into the text "null", which is then matched
                // like any other name.
                Cursor cur = db.rawQuery(query, new String[] { String.valueOf(actionName) });
                if (cur == null) {
                    // Returns from inside try still run the finally block, so the database is
                    // closed on every path.
                    return null;
                }
                if (cur.getCount() <= 0) {
                    cur.close();
                    return null;
                }
                cur.moveToFirst();
                ActivityState item = getItemFromCursor(cur);
                cur.close();
                return item;
            } catch (Exception e) {
                mLog.e(LOG_TAG, "getState(%s), %s", actionName, e);
                return null;
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Reads row 1 whatever its action name, but only when it carries the current version hash;
     * after an app update it returns null until a new save is made.
     */
    public ActivityState getLatestState() {

        synchronized (mSyncObject) {
            try {
                openDatabase();
                int id = 1;
                String selection = String.format("%s = %d AND %s = %d", COLUMN_ID, id,
                        COLUMN_APPLICATION_VERSION_HASH, mApplicationVersionHash);
                Cursor cur = db.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_ACTION_NAME,
                        COLUMN_APPLICATION_VERSION_HASH, COLUMN_ACTION_DATA }, selection, null, null, null, null);
                if (cur == null) {
                    return null;
                }
                if (cur.getCount() <= 0) {
                    cur.close();
                    return null;
                }
                cur.moveToFirst();
                ActivityState item = getItemFromCursor(cur);
                cur.close();
                return item;
            } catch (Exception e) {
                mLog.e(LOG_TAG, "getLatestState()", e);
                return null;
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Reads the actionData blob of the cursor's current row and deserializes it; a
     * non-ActivityState object, a deserialization error or any other exception yields null instead
     * of throwing. Callers must have moved the cursor to a row that includes the actionData
     * column.
     */
    private ActivityState getItemFromCursor(Cursor cur) {
        ActivityState activityState = null;

        try {
            int dataColumnIndex = cur.getColumnIndex(COLUMN_ACTION_DATA);
            ByteArrayInputStream bin = new ByteArrayInputStream(cur.getBlob(dataColumnIndex));

            try {
                ObjectInputStream in = mObjectInputStreamFactory.newObjectInputStream(bin);
                if (in != null) {
                    try {
                        Object opt = in.readObject();
                        if (opt instanceof ActivityState) {
                            activityState = (ActivityState) opt;
                        }
                    } catch (IllegalStateException isex) {
                        // Logged here so in.close() below still runs; other exceptions skip that
                        // close and fall to the outer catch, while bin is still closed by the
                        // finally.
                        mLog.e(LOG_TAG, "deserialize()", isex);
                    }
                    in.close();
                }
            } finally {
                bin.close();
            }

        } catch (Exception e) {
            mLog.e(LOG_TAG, "getItemFromCursor()", e);
        }

        return activityState;
    }

    public void clear() {

        synchronized (mSyncObject) {
            try {
                openDatabase();
                // Deletes every row regardless of action name or version hash; failures are logged
                // at debug level only.
                int res = db.delete(TABLE_NAME, null, null);
                mLog.d(LOG_TAG, "deleted: %d", res);
            } catch (Exception e) {
                mLog.d(LOG_TAG, "Unexpected exception deleting database - " + e.getMessage());
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Hashes the text "versionName:versionCode", e.g. versionName 2.1 and versionCode 5 give the
     * hash of "2.1:5"; if the package lookup fails, the fixed fallback "1.0.0:0" is hashed
     * instead.
     */
    protected int getApplicationVersionHash(final Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "1.0.0:0";
        if (packageInfo != null) {
            version = String.format("%s:%s", packageInfo.versionName, packageInfo.versionCode);
        }
        return version.hashCode();
    }
}
