/*
 * Keeps per-item sync metadata (version, hashcode and last-modified time) in the provider's
 * additional-field table, where each row is keyed by an item id together with a dbId. Instances
 * are plain holders filled from a cursor row by load, either through getFirstFieldById or through
 * the batch query accessors. Writes come in two forms: direct ContentResolver calls (update,
 * delete) that act at once and report success, and batch builders that only return a
 * ContentProviderOperation for the caller to apply. Every single-item selection pairs itemid with
 * dbId, so the same item id under different dbIds is kept apart.
 */
package com.vallevel.sync.client.provider;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class TAdditionalField {

    private static final String TAG = "SYNC - TAdditionalField - ";
    /**
     * When this flag is set, reads and writes also log, and getFirstFieldById, update and
     * delete(context, dbId) dump the whole table afterwards.
     */
    private static final boolean LOCAL_DEBUG = SyncProvider.LOCAL_DEBUG;

	/**
	 * The INDEX_ constants below point into this column order, and load reads by position, so
	 * reordering this array means changing those indexes to match.
	 */
	private static final String[] PROJECTION = new String[] {
        "itemid",
        "version",
        "hashcode",
        "lastmodified"
    };
    
    private static final int INDEX_ITEM_ID = 0;
    private static final int INDEX_VERSION = 1;
    private static final int INDEX_HASHCODE = 2;
    private static final int INDEX_LAST_MODIFIED = 3;

    /**
     * Plain value holder; the row's dbId is not kept here, so callers pass it separately to every
     * write.
     */
    public String   _itemId;
    public int      _version;
    public String   _hashcode;
    public long   _lastModified;

    /**
     * Reads the current row by position; the cursor must come from a query using PROJECTION and
     * already be positioned on a row.
     */
    private void load(Cursor cursor) {
        _itemId = cursor.getString(INDEX_ITEM_ID);
        _version = cursor.getInt(INDEX_VERSION);
        _hashcode = cursor.getString(INDEX_HASHCODE);
        _lastModified = cursor.getLong(INDEX_LAST_MODIFIED);
    }
    
    /***********************************************************/
    // BATCH QUERY utility methods
	/***********************************************************/
    
    public static final String batchQueryGetAuthority() { return Sync.AUTHORITY;}
    /**
     * Together these accessors give the authority, URI, columns and base selection, so that one
     * query over many items can be built from them and each row turned into an object.
     */
    public static final Uri batchQueryGetUri() { return Sync.AdditionalField.CONTENT_URI;} 
    public static final String[] batchQueryGetProjection() { return PROJECTION;} 
    /**
     * The selection stops at IN, so it has to be completed with a parenthesised id list; its first
     * placeholder is the dbId that batchQueryGetSelectionArgs supplies.
     */
    public static final String batchQueryGetSelectionIn() { return "dbId=? AND itemid IN ";}
    public static final String[] batchQueryGetSelectionArgs(int dbId) { String[] args = {String.valueOf(dbId)}; return args;}
    /**
     * Each call makes a new object from the cursor's current row; moving the cursor is left to the
     * caller.
     */
    public static final TAdditionalField batchQueryRowToField(Cursor cursor) {
        TAdditionalField additionalField = new TAdditionalField();
        additionalField.load(cursor); 
        return additionalField;
    }
    

    /**
     * Searches the database and loads the TAdditionalField object that matches the
     * given parameters.
     */
    public static TAdditionalField getFirstFieldById(Context context, int dbId, String itemId) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "getFirstFieldById: item id " + itemId);
		}
		
        // Stays null when the cursor is null or empty, which the caller receives as no stored
        // field.
        TAdditionalField additionalField = null;
        String where = "itemid=? AND dbId=?";
        // Argument order follows the where clause: the item id binds itemid, and dbId, as a
        // string, binds dbId.
        String[] selectionArgs = {itemId, String.valueOf(dbId)};

        Cursor cursor = null;
        try {
   	        cursor = context.getContentResolver().query(Sync.AdditionalField.CONTENT_URI,
   			        PROJECTION,
   	                where,
   			        selectionArgs,
   	                null);
            // Only the first matching row is read; any further rows with the same itemid and dbId
            // are ignored.
            if (cursor != null && cursor.moveToFirst()) {
    	        additionalField = new TAdditionalField();
    	        additionalField.load(cursor); 
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.TAG_APP, TAG + "load"
                            + " iPhotoVersion:" + additionalField._version
                            + " mPhotoHashCode:" + additionalField._hashcode);
                }

            }
        } finally {
            // Closing in finally releases the cursor even if load or the log line throws.
            if (cursor != null) {
                cursor.close();
            }
        }

		if (LOCAL_DEBUG) {
			dump(context);
		}

        return additionalField;
    }

    
    /**
     * Builds an insert or update operation for the additional field of the given item.
     */
    public static ContentProviderOperation batchInsertOrUpdate(Context context, int dbId, String itemId, TAdditionalField additionalField, boolean bInsert) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "batchInsertOrUpdate: set new additional field for item id " + itemId + ", with DB id " + dbId + ", insert=" + bInsert);
		}

        // On update the selection filters on itemid and dbId, so rows of the same item id under
        // another dbId are left untouched.
        ContentProviderOperation op = null;
        // additionalField must be non-null; its three fields and the dbId are written on both
        // paths.
        ContentValues values = new ContentValues();
        values.put("dbId", dbId);
        values.put("hashcode", additionalField._hashcode);
        values.put("version", additionalField._version);
        values.put("lastmodified", additionalField._lastModified);
        
        if (bInsert) {
        	// itemid is written only on insert; on update the row is found by the selection, so
        	// its itemid is not rewritten.
        	values.put("itemid", itemId);
        	op = ContentProviderOperation.newInsert(Sync.AdditionalField.CONTENT_URI)
        		.withValues(values)
        		.build();
        } else {
        	op = ContentProviderOperation.newUpdate(Sync.AdditionalField.CONTENT_URI)
        		.withValues(values)
        		.withSelection("itemid=? AND dbId=?", new String[] {itemId, String.valueOf(dbId)})
        		.build();
        }
        
        // Nothing reaches the provider here; the operation takes effect only when the caller
        // applies it, for example with ContentResolver.applyBatch.
        return op;
    }


    
    /**
     * Updates the additional field of the given item, inserting it if it does not exist yet.
     */
    public static boolean update(Context context, int dbId, String itemId, TAdditionalField additionalField) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "update: set new additional field for item id " + itemId + ", with DB id " + dbId);
		}

		// Turns false only when an insert is tried and the provider returns no URI; an update that
		// changes at least one row leaves it true.
		boolean bOk = true;
        ContentValues values = new ContentValues();
        values.put("dbId", dbId);
        values.put("hashcode", additionalField._hashcode);
        values.put("version", additionalField._version);
        values.put("lastmodified", additionalField._lastModified);
        
        // Selection is on itemid and dbId, so only the row of this item under the given dbId is
        // updated.
        int updatedCount = context.getContentResolver().update(Sync.AdditionalField.CONTENT_URI, 
	                values, 
	                "itemid=? AND dbId=?", 
	                new String[] {itemId, String.valueOf(dbId)});
        
        // A zero count means no row with this item id and dbId exists, so a new one is inserted; between
        // the two calls another writer could insert the same item.
        if (updatedCount == 0) {
    		if (LOCAL_DEBUG) {
    			Log.d(CoreConfig.TAG_APP, TAG + "update: insert item id " + itemId);
    		}

        	// Nothing has been updated so insert the new item
        	values.put("itemid", itemId);
            Uri uri = context.getContentResolver().insert(Sync.AdditionalField.CONTENT_URI, values);
            if (uri == null) {
                Log.e(CoreConfig.TAG_APP, TAG + "update: FAILED to insert item_id "+ itemId);
                bOk = false;
            }
        }

		if (LOCAL_DEBUG) {
			dump(context);
		}
		
        return bOk;
    }
    
    
    /**
     * Removes the rows for one item under one dbId; returns false when nothing matched, so
     * deleting an absent item reports false rather than throwing.
     */
    public static boolean delete(Context context, int dbId, String itemId) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "delete() for db_id " + dbId + ", item id = " + itemId);
		}

		int iCount = context.getContentResolver().delete(Sync.AdditionalField.CONTENT_URI, 
        		"itemid=? AND dbId=?", 
        		new String[] {itemId, String.valueOf(dbId)});
        return (iCount != 0);
    }
    
    /**
     * Same selection as delete(context, dbId, itemId) but deferred: the operation is applied later
     * and this method cannot report how many rows it removed.
     */
    public static ContentProviderOperation batchDelete(Context context, int dbId, String itemId) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "batchDelete() for db_id " + dbId + ", item id = " + itemId);
		}

        ContentProviderOperation operation = null;
        operation = ContentProviderOperation.newDelete(Sync.AdditionalField.CONTENT_URI)
        		.withSelection("itemid=? AND dbId=?",
        				new String[] {itemId, String.valueOf(dbId)})
        		.build();
        
        return operation;
    }
    
    
    /**
     * Removes every row for the dbId whatever its item id; returns false when that dbId had no
     * rows.
     */
    public static boolean delete(Context context, int dbId) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "delete() for db_id " + dbId);
		}

		int iCount = context.getContentResolver().delete(Sync.AdditionalField.CONTENT_URI, 
        		"dbId=?", 
        		new String[] {String.valueOf(dbId)});
        
		if (LOCAL_DEBUG) {
			dump(context);
		}
		
		if (iCount == 0) {
			return false;
		}
		
		return true;
    }
    
    /**
     * Debug listing of the whole table; this local PROJECTION shadows the class one and puts dbId
     * first, so the positions read below differ from the INDEX_ constants.
     */
    private static void dump(Context context) {
		final String[] PROJECTION = {
	        "dbId",
	        "itemid",
	        "version",
	        "hashcode",
	        "lastmodified"
	    };
		
		Cursor cur = context.getContentResolver().query(Sync.AdditionalField.CONTENT_URI, 
		        PROJECTION,
		        null,
                null,
                null);

		if (cur != null) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "dump() --------------------------------------- AdditionalField: ");
			}
			// moveToNext from the initial before-first position visits each row once; an empty
			// table logs only the header line.
			while (cur.moveToNext()) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG + "dump() "
							+ "dbid=" + cur.getInt(0)
							+ ", item id=" + cur.getString(1)
							+ ", version=" + cur.getString(2)
							+ ", hashcode=" + cur.getString(3)
							+ ", last-modified=" + cur.getLong(4)
							);
				}
			}
			
			cur.close();
		}			
    }
    
    /**
     * Lists the Sync.Ids table rather than this one; positions follow PROJECTION_IDS, so dbId is
     * read at 2 and the item id at 0.
     */
    public static void dumpSyncId(Context context) {
		final String[] PROJECTION_IDS = {
	        "itemId",
	        "syncId",
            "dbId",
            "status"
	    };
		
		Cursor cur = context.getContentResolver().query(Sync.Ids.CONTENT_URI, 
		        PROJECTION_IDS,
		        null,
                null,
                null);

		if (cur != null) {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "dump() --------------------------------------- Sync.Ids ");
			}
			while (cur.moveToNext()) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG + "dump() "
							+ "dbid=" + cur.getString(2)
							+ ", item id=" + cur.getString(0)
							+ ", sync id =" + cur.getString(1)
							+ ", status=" + cur.getString(3)
							);
				}
			}
			
			cur.close();
		}			
    }

}
