/*
 * Backs a SQLite content provider: static helpers build content URIs from the app's package
 * authority, open() registers two UriMatcher codes for each table returned by getTables(), and
 * getType, query, insert, update and delete turn a match code back into a table name plus a
 * whole-table or single-row (_id) operation. Delete, insert and update send change notifications
 * through the content resolver unless the URI says notify=false. initProviderAuthorities must run
 * before open() and before any getContentUri call, because both embed the authority as it is at
 * that moment. onOpen picks onCreate or onUpgrade by comparing getProviderVersion with a version
 * kept in shared preferences. applyBatch and the URI-based bulkInsert run inside one database
 * transaction.
 */
package com.vallevel.service.impl;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.ServiceParserConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Base implementation for databases component as storage component of the
 * service layer.
 */
public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {

  /**
   * Query parameter read by sendNotify: an absent parameter or the exact value "true" notifies,
   * and any other value suppresses the change notification.
   */
  public static final String PARAMETER_NOTIFY = "notify";
  /**
   * Only written by appendModified; no method of this class reads it back.
   */
  public static final String PARAMETER_MODIFIED = "modified";

  /**
   * Shared preferences file where onOpen stores the last applied version, keyed by component alias
   * or class.
   */
  public static final String PREFS_COREDB_NAME = "coredb";

  private static final String TAG = "BAbstractDatabaseComponent - "; //$NON-NLS-1$
  private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
  private static String PROVIDER_AUTHORITIES = ""; //$NON-NLS-1$

  protected Context _context;
  protected SQLiteOpenHelper _openHelper;
  protected UriMatcher _urlMatcher;
  /** Database of db Id for notification */
  protected int[] _databaseId;

  /** data type for bulkInsert data mapping **/
  private static final int TYPE_UNKNOWN = 0;
  /**
   * Column type codes that the three-argument bulkInsert records from the class of each value so
   * it can pick the matching bind call.
   */
  private static final int TYPE_NULL = 1;
  private static final int TYPE_INTEGER = 2;
  private static final int TYPE_STRING = 3;
  private static final int TYPE_LONG = 4;

  /**
   * Must be call once the app package is known, will generate base Uri
   * 
   * @param context
   */
  public static final void initProviderAuthorities(Context context) {
    // A null context leaves any authority set earlier unchanged.
    if (context != null) {
      // For example, package "a.b" gives the authority "a.b.sync.core.provider".
      PROVIDER_AUTHORITIES = context.getPackageName() + ".sync.core.provider";
    }
  }

  public static final String getProviderAuthorities() {
    return PROVIDER_AUTHORITIES;
  }

  /**
   * Called at the subclass level, providerAuthorities must be known at this
   * step
   * 
   * @param providerId
   * @param table
   * @return
   */
  public static Uri getContentUri(String providerId, String table) {
    return Uri.parse("content://" + getProviderAuthorities() + "/" + providerId + "/" + table);
  }

  @Override
  public void open(Context context, SQLiteOpenHelper openHelper) {
    _openHelper = openHelper;
    _context = context;

    // A fresh matcher on each open; URIs that match nothing yield NO_MATCH (-1), which the entry
    // points test as model < 0.
    _urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    initUrlMatcher();
  }

  protected void initUrlMatcher() {
    String[] tables = getTables();
    // With no tables the matcher stays empty, and getTable then throws for every request.
    if (tables == null) {
      return;
    }

    // Table k gets code 2k for its directory path and 2k+1 for its "/#" row path; for tables
    // {"a","b"}, a gets 0 and 1 and b gets 2 and 3.
    _databaseId = new int[tables.length * 2];
    int index = 0;
    for (String table : tables) {
      _urlMatcher.addURI(getProviderAuthorities(), getProviderId() + "/" + table, index++);
      _urlMatcher.addURI(getProviderAuthorities(), getProviderId() + "/" + table + "/#", index++);
    }
  }

  protected String getTable(int model) {
    String[] tables = getTables();
    // Inverse of the code scheme: code 3 gives n = 1, so table "b". Java division truncates toward
    // zero, so the no-match code -1 gives n = 0 and returns the first table; this is why callers
    // also test model < 0.
    int n = model / 2;
    if (tables == null) {
      // Thrown before the code is range-checked, so a subclass that does not override getTables
      // fails on every request.
      throw new IllegalArgumentException("You must implement getTable in your Database provider : " + getClass().getName());
      //$NON-NLS-1$
    }

    if (n >= tables.length) {
      return null;
    }
    return tables[n];
  }

  protected boolean isId(int model) {
    // True for odd codes, which are the "/#" row paths. -1 also counts as odd here, because -1 / 2
    // * 2 is 0.
    return (model / 2 * 2) != model;
  }

  @Override
  public String getType(Uri uri) {
    int model = _urlMatcher.match(uri);
    String table = getTable(model);
    if (model < 0 || table == null) {
      throw new IllegalArgumentException("Unknown URL " + uri); //$NON-NLS-1$
    }
    // For example, code 1 on tables {"a","b"} gives the item type for "a".
    if (isId(model)) {
      return "vnd.onmobile.core.cursor.item/vnd.onmobile.core." + table; //$NON-NLS-1$
    }
    return "vnd.onmobile.core.cursor.dir/vnd.onmobile.core." + table; //$NON-NLS-1$
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int model = _urlMatcher.match(uri);
    String table = getTable(model);
    if (model < 0 || table == null) {
      throw new IllegalArgumentException("Unknown URL " + uri); //$NON-NLS-1$
    }

    SQLiteDatabase db = _openHelper.getWritableDatabase();
    int count;

    if (isId(model)) {
      String id = uri.getLastPathSegment();
      // The row id comes from the last path segment and is placed in the WHERE clause. Any caller
      // selection is ANDed on in parentheses, and selectionArgs bind only the placeholders in that
      // selection.
      count = db.delete(table, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs); //$NON-NLS-1$ //$NON-NLS-2$
      // The rebuilt table URI carries no query parameters, so a single-row delete always notifies,
      // even when the row URI had notify=false.
      uri = getContentUri(getProviderId(), table); // Keep notification at
      // table level
    } else {
      count = db.delete(table, selection, selectionArgs);
    }

    sendNotify(uri);

    return count;
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    int model = _urlMatcher.match(uri);
    String table = getTable(model);
    // Unmatched URIs are rejected here without a model < 0 test, because -1 maps to the first
    // table but also counts as a row code; row URIs cannot be inserted into.
    if (table == null || isId(model)) {
      throw new IllegalArgumentException("Unknown URL " + uri); //$NON-NLS-1$
    }

    ContentValues values;
    if (initialValues != null) {
      // Inserts a copy of the caller's values; null becomes an empty set.
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }

    SQLiteDatabase db = _openHelper.getWritableDatabase();
    long rowId = db.insert(table, table, values);
    Uri rowUri = null;
    // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as success;
    // anything else reaches the SQLException at the end.
    if (rowId > 0) {
      rowUri = getContentUri(getProviderId(), table); // Keep notification at
      // table level

    }
    if (rowId > 0 && rowUri != null) {
      sendNotify(rowUri); // Inform database of changes
      // Appends the new row id to the table URI, giving for example .../p/t/42, which matches that
      // table's row code.
      return Uri.withAppendedPath(rowUri, Long.toString(rowId));
    }

    throw new SQLException("Failed to insert row into " + uri); //$NON-NLS-1$
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    int model = _urlMatcher.match(uri);
    // The match code is tested before getTable, because -1 would otherwise resolve to the first
    // table.
    if (model < 0) {
      if (CoreConfig.DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "query, bad matching, match = " + model); //$NON-NLS-1$
      }
      throw new IllegalArgumentException("Unknown URL " + uri); //$NON-NLS-1$
    }
    String table = getTable(model);
    if (table == null) {
      throw new IllegalArgumentException("Unknown URL " + uri); //$NON-NLS-1$
    }

    if (isId(model)) {
      qb.setTables(table);
      // The row restriction becomes part of the WHERE clause, and the query builder ANDs the
      // caller's selection onto it.
      qb.appendWhere("_id=" + uri.getLastPathSegment()); //$NON-NLS-1$
    } else {
      qb.setTables(table);
    }

    String orderBy;
    if (TextUtils.isEmpty(sortOrder)) {
      // An empty sort order falls back to getDefaultOrder, which by default returns "" and so
      // leaves the rows unordered.
      orderBy = getDefaultOrder(table);
    } else {
      orderBy = sortOrder;
    }

    SQLiteDatabase db = _openHelper.getReadableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
    if (c != null) {
      // The cursor watches the URI it was queried with, including any query parameters.
      c.setNotificationUri(getContext().getContentResolver(), uri);
    }

    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int model = _urlMatcher.match(uri);
    String table = getTable(model);
    if (model < 0 || table == null) {
      throw new IllegalArgumentException("Unknown URL " + uri); //$NON-NLS-1$
    }
    SQLiteDatabase db = _openHelper.getWritableDatabase();
    int count;
    if (isId(model)) {
      String id = uri.getLastPathSegment();
      // A row update notifies only through sendNotify on the row URI, so that URI's notify
      // parameter is honoured.
      count = db.update(table, values, "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      count = db.update(table, values, selection, selectionArgs);
      // Notify regardless of the notify parameter of the uri
      getContext().getContentResolver().notifyChange(uri, null);
    }
    sendNotify(uri);
    return count;
  }

  protected Context getContext() {
    return _context;
  }

  protected String getDefaultOrder(String table) {
    return "";
  }

  /**
   * Subclasses return their tables here. The order of the array fixes the match codes, so
   * reordering it changes which code maps to which table.
   */
  protected String[] getTables() {
    return null;
  }

  protected void sendNotify(Uri uri) {
    if (uri != null) {
      String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
      // equals is case-sensitive, so "TRUE" suppresses the notification just as "false" does.
      if (notify == null || "true".equals(notify)) { //$NON-NLS-1$
        _context.getContentResolver().notifyChange(uri, null);
      }
    }
  }

  public static Uri appendNotification(Uri uri, boolean notify) {
    return appendUriParameter(uri, PARAMETER_NOTIFY, notify);
  }

  public static Uri appendModified(Uri uri, boolean modified) {
    return appendUriParameter(uri, PARAMETER_MODIFIED, modified);
  }

  /**
   * Adds key=true or key=false, and a null uri returns null. Appending to a URI that already has
   * the key adds a second value, and getQueryParameter reads the first one.
   */
  protected static Uri appendUriParameter(Uri uri, String key, boolean value) {
    if (uri != null) {
      Uri.Builder builder = uri.buildUpon();
      if (value) {
        builder.appendQueryParameter(key, "true"); //$NON-NLS-1$
      } else {
        builder.appendQueryParameter(key, "false"); //$NON-NLS-1$
      }
      return builder.build();
    }
    return null;
  }

  /**
   * Insert multiple rows into the database
   * 
   * @param values
   *          list of values
   * @param table
   *          the database table
   * @return the number of rows inserted
   */
  public int bulkInsert(Uri uri, ContentValues[] values, String table) {
    // Takes the table from its argument rather than from the matcher, runs without a transaction
    // and sends no notification.
    DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(_openHelper.getWritableDatabase(), table);

    // The column set comes from values[0], so an empty array throws
    // ArrayIndexOutOfBoundsException. Keys that appear only in later rows are not inserted, and
    // keys missing from a later row are bound as null.
    int keyMapping[] = new int[values[0].size()];
    String keyArray[] = new String[keyMapping.length];
    int typeMapping[] = new int[keyMapping.length];
    int i = 0;
    // Each column's type is guessed from the first row's value; a null or other class leaves
    // TYPE_UNKNOWN, to be settled by the first later non-null value.
    for (Map.Entry<String, Object> n : values[0].valueSet()) {
      keyMapping[i] = helper.getColumnIndex(n.getKey());
      keyArray[i] = n.getKey();
      
      Object object = n.getValue();
      if (object != null) {
       Class<? extends Object> clazz = object.getClass();
       if (clazz == String.class) {
          typeMapping[i] = TYPE_STRING;
        } else if (clazz == Integer.class) {
          typeMapping[i] = TYPE_INTEGER;
        } else if (clazz == Long.class) {
          typeMapping[i] = TYPE_LONG;
        } else {
          typeMapping[i] = TYPE_UNKNOWN;
        }
      } else {
        typeMapping[i] = TYPE_UNKNOWN;
      }
      i++;
    }

    for (i = 0; i < values.length; i++) {
      // Clears the bindings left from the previous row, so each row binds only its own values.
      helper.prepareForInsert();
      ContentValues cv = values[i];
      for (int j = 0; j < keyArray.length; j++) {
        Object j_object = cv.get(keyArray[j]);
        if (j_object == null) {
          helper.bindNull(keyMapping[j]);
        } else {
          // Once a column's type is known it is kept; a later value of a different class in that
          // column fails the cast below with ClassCastException.
          if (typeMapping[j] == TYPE_UNKNOWN) {
            Class<? extends Object> j_class = j_object.getClass();
           
            if (j_class == String.class) {
              typeMapping[j] = TYPE_STRING;
            } else if (j_class == Integer.class) {
              typeMapping[j] = TYPE_INTEGER;
            } else if (j_class == Long.class) {
              typeMapping[j] = TYPE_LONG;
            }
          }
          
          // Values of any other class, such as Double or byte[], are bound in the default case
          // according to their own class.
          switch (typeMapping[j]) {
          case TYPE_STRING:
            helper.bind(keyMapping[j], (String)j_object);
            break;
          case TYPE_LONG:
            helper.bind(keyMapping[j], ((Long)j_object).longValue());
            break;
          case TYPE_INTEGER:
            helper.bind(keyMapping[j], ((Integer)j_object).intValue());
            break;
          default:
            // Double and Float are bound as double and byte[] as a blob. Values of other classes,
            // such as Boolean, are left unbound for that row.
            if (j_object instanceof Double || j_object instanceof Float) {
              helper.bind(keyMapping[j], ((Number)j_object).doubleValue());
            } else if (j_object instanceof byte[]) {
              helper.bind(keyMapping[j], (byte[])j_object);
            }
            break;
          }

        }
      }
      // The row id returned by execute is not checked, and the method reports values.length
      // whatever the outcome.
      helper.execute();
    }
    helper.close();
    return values.length;
  }

  @Override
  public void onOpen(SQLiteDatabase db, ServiceParserConfig.TDatabaseComponentClass component, boolean forceCreation) {
    int version = getProviderVersion();

    if (component != null) {
      String key;
      // The alias, when present, is used as the key, so two components of the same class but with
      // different aliases track their versions separately.
      if (component._alias != null) {
        key = component._alias;
      } else {
        key = component._class;
      }
      int lastVersion = -1;
      // forceCreation skips the stored version, leaving -1 so that onCreate runs.
      if (!forceCreation) {
        lastVersion = getPrefInt(_context, PREFS_COREDB_NAME, key, -1);
      }
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "onCreate, providerId = " + getProviderId() + ", last version = " + lastVersion + ", new version = " + version); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$
      }

      // For example, stored 2 and provider 3 calls onUpgrade(db, 2, 3); a missing key (-1) or a
      // stored 0 calls onCreate; an equal or lower provider version does nothing.
      if (version > lastVersion) {
        if (lastVersion <= 0) {
          onCreate(db);
        } else {
          onUpgrade(db, lastVersion, version);
        }
        // Saved only after onCreate or onUpgrade returns, so an exception there leaves the old
        // value and the step runs again on the next open.
        setPrefInt(_context, PREFS_COREDB_NAME, key, version);
      } else {
        if (LOCAL_DEBUG) {
          Log.i(CoreConfig.TAG_APP, "Same version for the providerid : " + getProviderId()); //$NON-NLS-1$
        }
      }
    } else {
      // With no component nothing is created or upgraded and no version is stored.
      Log.e(CoreConfig.TAG_APP, "No version for the providerid : " + getProviderId()); //$NON-NLS-1$
    }
  }

  public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
  
  private int getPrefInt(Context context, String prefsName, String key, int defaultValue) {
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
  }

  private synchronized void setPrefInt(Context ctx, String prefsName, String key, int value) {
    SharedPreferences.Editor editor = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
    editor.putInt(key, value);
    // apply() writes to disk asynchronously; the in-memory preferences see the new value at once.
    editor.apply();
  }
  
  @Override
  public ContentProviderResult[] applyBatch(ContentProvider contentProvider, ArrayList<ContentProviderOperation> operations) {
    ContentProviderResult[] results = new ContentProviderResult[operations.size()];
    int i = 0;

    SQLiteDatabase db = _openHelper.getWritableDatabase();
    // All operations share one transaction on this helper's database, and it commits only if every
    // operation applies without throwing.
    db.beginTransaction();
    try {
      for (ContentProviderOperation operation : operations) {
        // Each operation receives the results array so it can use back-references to earlier
        // operations' results.
        results[i] = operation.apply(contentProvider, results, i + 1);
        i++;
      }

      db.setTransactionSuccessful();

    } catch (OperationApplicationException ex) {
      Log.e(CoreConfig.TAG_APP, TAG + "batch failed: " + ex.getLocalizedMessage()); //$NON-NLS-1$
      // Rethrown unchecked; the finally block then ends the transaction without it being marked
      // successful, so every write in the batch is rolled back.
      throw new IllegalStateException("batch failed", ex); //$NON-NLS-1$

    } finally {
      db.endTransaction();
    }

    return results;
  }
  
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {

    int match = this._urlMatcher.match(uri);
    String table = getTable(match);
    if (match < 0 || table == null) {
      throw new IllegalArgumentException("Unknown URL " + uri); //$NON-NLS-1$
    }

    int count;
    SQLiteDatabase db = _openHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      for (ContentValues cv : values) {
        // insertOrThrow throws SQLException on failure; any exception skips
        // setTransactionSuccessful, so the whole batch rolls back.
        long rowId = db.insertOrThrow(table, null, cv);
        if (rowId <= 0) {
          throw new SQLException("Failed to insert row into " + uri); //$NON-NLS-1$
        }
      }
      db.setTransactionSuccessful();
      count = values.length;
      // Notifies without checking the notify parameter, and does so before endTransaction commits.
      getContext().getContentResolver().notifyChange(uri, null);
    } finally {
      db.endTransaction();
    }

    return count;
  }
}
