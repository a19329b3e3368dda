/*
 * Records the items found for a content transfer in SQLite and tracks each one's status as it
 * moves between pending, transferred, error and not-applicable. Media files are stored one row per
 * file in the collection table, keyed by id, while whole categories such as contacts or messages
 * are stored one row per type in the standard table; isStandardCategory decides which table a
 * category-level call reads or updates. The populate methods fill both tables from an
 * ItemCollection or from OTG object lists. Callers then pull rows through the getNext, getPending
 * and getFailed queries and report results through setItemTransferred and setItemFailed, while the
 * tally and category queries sum lengths and progress for display. A static ReentrantLock shared
 * by every instance guards the bulk populate paths and getItemCollection, and settings are kept as
 * JSON files in the app cache directory beside the database.
 */
package com.minonia.mct.sdk.content.transfer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.nearby.NearbyMessage;
import com.minonia.mct.sdk.otg.OTGMtpObjectInfo;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.settings.Ringtone;
import com.minonia.p2p.containers.settings.Ringtones;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.helpers.Utils;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that keeps track of Content Transfer.
 * When content is found it is added to the DB as pending.
 * As content is transferred it updates status.
 */
public class DB implements TransferConstants {

	/**
	 * Column names shared by the collection, standard and standardwl tables; every SQL string in
	 * this class is built from these constants, so renaming one changes the schema that DBHelper
	 * must provide.
	 */
	static final String COLUMN_ID = "id";
	static final String COLUMN_LENGTH = "length";
	static final String COLUMN_LOCAL_PATH = "localpath";
	static final String COLUMN_MIME_TYPE = "mimetype";
	static final String COLUMN_MODIFIED = "modified";
	static final String COLUMN_PROGRESS = "progress";
	static final String COLUMN_SERVER_PATH = "serverpath";
	static final String COLUMN_STATUS = "status";
	static final String COLUMN_STATUS_CODE = "statcode";
	static final String COLUMN_TYPE = "type";
	/**
	 * Column in the standard tables holding how many entries a whole category row stands for, for
	 * example 120 contacts in a single contacts.sync row.
	 */
	static final String COUNT_NAME = "count";
	public static final String ERROR = "error";
	/**
	 * Upper bound in seconds that lock() waits before giving up; the callers that check the result
	 * then return without touching the database.
	 */
	static final int LOCK_TIMEOUT_SECONDS = 20;
	/**
	 * Status for rows the user deselected or the date filter excluded; the tally and category
	 * queries skip rows with this status.
	 */
	public static final String NOT_APPLICABLE = "na";
	public static final String PENDING = "pending";
	/**
	 * Numeric and text forms of the same status code; translateStatus compares against the text
	 * form.
	 */
	public static final int PERMISSION_DENIED_AT_SOURCE = 3;
	public static final String PERMISSION_DENIED_AT_SOURCE_STR = "3";
	static final String SEPARATOR = "_";
	public static final String SOURCE_PERMISSION_DENIED = "source_perm_denied";
	static final String TABLE_MEDIA = "media";
	public static final String TRANSFERRED = "transferred";
	public static final String TRANSFERRED_FILES = "transferredFiles";

	// Shared by all instances to serialize database access.
	private static final ReentrantLock lock = new ReentrantLock();

	private static final String TAG = "MctDB";

	/**
	 * Set only by the Context constructors. Nearly every method logs helper's database name or
	 * queries db, so an instance built with the no-argument constructor cannot run them.
	 */
	protected Context context;
	protected DBHelper helper;
	protected SQLiteDatabase db;

	/**
	 * Must be paired with a successful lock() on the same thread, because ReentrantLock.unlock
	 * throws IllegalMonitorStateException when the calling thread does not hold the lock.
	 */
	private static void unlock() {
		lock.unlock();
	}

	/**
	 * Waits up to LOCK_TIMEOUT_SECONDS; false means another thread still held the lock after 20
	 * seconds.
	 */
	private static boolean lock() {
		return lock(LOCK_TIMEOUT_SECONDS);
	}

	/**
	 * Acquires the shared lock, waiting at most the given seconds; 0 waits without limit.
	 */
	private static boolean lock(int seconds) {
		// A non-zero wait uses tryLock, so the caller learns of a timeout instead of blocking
		// forever.
		if (seconds != 0) {
			try {
				return lock.tryLock(seconds, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return true;
			}
		}
		lock.lock();
		return true;
	}

	/**
	 * Empty constructor
	 */
	public DB() {
	}

	public DB(Context context) {
		this(context, true);
	}

	/**
	 * Passing write as false opens the database through getReadableDatabase; the single-argument
	 * constructor always asks for a writable one.
	 */
	public DB(Context context, boolean write) {
		this.context = context;
		helper = new DBHelper(context);
		db = write ? helper.getWritableDatabase() : helper.getReadableDatabase();
		Mct.getInstance().getLog().d(TAG, "DBHelper() DB created, helper DBname=" + helper.getDatabaseName());
	}

	/**
	 * Closes only the SQLiteDatabase handle; any failure is logged and swallowed so that close can
	 * also run from finalize without throwing.
	 */
	public void close() {
		try {
			db.close();
			Mct.getInstance().getLog().d(TAG, "DBHelper() DB closed, helper DBname=" + helper.getDatabaseName());
		} catch (Exception e) {
		    Mct.getInstance().getLog().d(TAG, "closing exception " + e.getMessage());
        }
	}

	/**
	 * Closes the database when the garbage collector reclaims this object, as a fallback for
	 * instances that were never closed explicitly.
	 */
	@Override
	protected void finalize() throws Throwable {
		Mct.getInstance().getLog().d(TAG, "DBHelper() DB finalize helper object=" + helper);
		close();
		super.finalize();
	}

	/**
	 * populate content from OTG server
	 */
	public void otg_populate(List<OTGMtpObjectInfo> photos, List<OTGMtpObjectInfo> audios, List<OTGMtpObjectInfo> videos, List<OTGMtpObjectInfo> documents) {

		// The list sizes are logged before the lock is taken, so all four lists must be non-null
		// or the method throws before touching the database.
		Mct.getInstance().getLog().d(TAG, "otg_populate() (" + helper.getDatabaseName() + ")");
		Mct.getInstance().getLog().d(TAG, "otg_populate() photos=" + photos.size());
		Mct.getInstance().getLog().d(TAG, "otg_populate() videos=" + videos.size());
		Mct.getInstance().getLog().d(TAG, "otg_populate() audios=" + audios.size());
		Mct.getInstance().getLog().d(TAG, "otg_populate() docs=" + documents.size());
		// If the lock cannot be taken within the timeout, nothing is inserted and the caller gets
		// no signal.
		if (!lock()) {
			return;
		}
		try {
			// All four categories are inserted in one transaction: if any insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every row added by
			// this call.
			db.beginTransaction();
			try {

                // A boolean resource decides whether videos are inserted before photos; insertion
                // order affects which rows the unordered getPendingItem query is likely to return
                // first.
                boolean isReorderCategory = context.getResources().getBoolean(R.bool.isResetContentTransferPriority);
                Mct.getInstance().getLog().d(TAG, "OTG : populate Items : isReorderCategory = " + isReorderCategory);

				// Default order is photos, videos, music, documents; with the flag set, videos
				// move to the front and the rest keep their order.
				String[] mediaTypesRef = {"photos.sync", "videos.sync", "music.sync", "document.sync"};
				if (isReorderCategory) {
				    mediaTypesRef = new String[]{"videos.sync", "photos.sync", "music.sync", "document.sync"};
                }

				// The switch maps each category label to its matching list, so each list is
				// inserted exactly once under its label regardless of the order chosen above.
				for (String type : mediaTypesRef) {
					switch (type) {
						case "photos.sync":
							for (OTGMtpObjectInfo item : photos) {
								insertPendingItem(item, "photos.sync");
							}
							break;
						case "videos.sync":
							for (OTGMtpObjectInfo item : videos) {
								insertPendingItem(item, "videos.sync");
							}
							break;
						case "music.sync":
							for (OTGMtpObjectInfo item : audios) {
								insertPendingItem(item, "music.sync");
							}
							break;
						case "document.sync":
							for (OTGMtpObjectInfo item : documents) {
								insertPendingItem(item, "document.sync");
							}
							break;
					}
				}
				// Marking success only after the loop means a partial population is never
				// committed.
				db.setTransactionSuccessful();
			} catch (Exception e) {
			}
			finally {
				// endTransaction commits or rolls back depending on whether
				// setTransactionSuccessful was reached, and it runs before the lock is released in
				// the outer finally.
				db.endTransaction();
			}
		} catch (Exception e) {
		} finally {
			unlock();
		}
	}

	/**
	 * populate standard content from OTG server
	 */
	public void otg_populate_standard(List<OTGMtpObjectInfo> standard) {

		// Replaces every standard row with the supplied OTG objects; the size log needs a non-null
		// list.
		Mct.getInstance().getLog().d(TAG, "otg_populate_standard() (" + helper.getDatabaseName() + ")");
		Mct.getInstance().getLog().d(TAG, "otg_populate_standard() standard=" + standard.size());

		if (!lock()) {
			return;
		}
		try {
			db.beginTransaction();
			try {

				// Clearing runs inside the same transaction as the inserts, so a failed insert
				// also restores the rows that were just deleted.
				clearStandardItems();

				for (OTGMtpObjectInfo item : standard) {
					insertPendingStandardItem(item);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			}
			finally {
				db.endTransaction();
			}
		} catch (Exception e) {
		} finally {
			unlock();
		}
	}

	/**
	 * Populate the DB from the supplied item collection.
	 */
	public void populate(ItemCollection items) {
		// Merges a newly scanned collection into the database: only media items not already stored
		// are inserted, while standard rows are rebuilt from scratch.
		Mct.getInstance().getLog().d(TAG, "populate() (" + helper.getDatabaseName() + ")");
		// The existing rows are read before this method takes the lock; getItemCollection takes
		// and releases the same lock itself, so the two steps are not one atomic section.
		ItemCollection old = getItemCollection(null, null);
		if (!lock()) {
			return;
		}
		try {
			// Returns one past the highest numeric id already stored, or 0 when the table is
			// empty; see getLastItemId.
			int newId = getLastItemId();

            boolean isReorderCategory = context.getResources().getBoolean(R.bool.isResetContentTransferPriority);
            Mct.getInstance().getLog().d(TAG, "populate Items : isReorderCategory = " + isReorderCategory);

			// Category order comes from the collection unless the resource flag asks for videos
			// first.
			String[] mediaTypesRef = items.getMediaTypes();
			if (isReorderCategory) {
				mediaTypesRef = resetContentOrder(mediaTypesRef);
			}

			// The merge, the standard rebuild and the status reset share one transaction, so any
			// exception leaves the database exactly as it was before the call.
			db.beginTransaction();
			try {

				// Adding items not yet in the DB
				for (String type : mediaTypesRef) {
					Map<String, Item> itemList = items.getMediaItems(type);
					for (Map.Entry<String, Item> entry: itemList.entrySet()) {
						Item item = entry.getValue();
						// Items are matched to stored rows by category and original path, so a
						// file already recorded keeps its id, status and progress from the earlier
						// run.
						Item existingItem = old.findMediaItemByPath(type, item.getOriginalPath());
						if (existingItem == null) {
							// When ids already exist, new items are renumbered so they never
							// collide: with a stored maximum of 41, newId starts at 42 and the
							// next two new items get 42 and 43. On an empty table newId is 0 and
							// items keep their own ids.
							if(newId > 0) {
								item.setId(String.valueOf(newId));
								newId++;
							}
							insertPendingItem(item, type);
						}
					}
				}

				// Standard rows are dropped and re-added every time instead of merged, so their
				// status and progress start fresh on each populate.
				clearStandardItems();
				// Adding additional standard items
				Map<String, Item> stdItems = items.getStandardItems();
				for(Map.Entry<String, Item> item : stdItems.entrySet()) {
					insertPendingStandardItem(item.getKey(), item.getValue());
				}
				// Adds a separate standard row for contacts that cannot be transferred, using a
				// count carried in the collection's additional items.
				extractNonTransferableContacts(items);
				// Rows that failed on an earlier run go back to pending in both tables so they are
				// retried.
				setAllStatus(ERROR, PENDING);
				// Reached only if every step above completed without throwing.
				db.setTransactionSuccessful();
			}
			catch (Exception e) {}
			finally {
				db.endTransaction();
			}
		} catch (Exception e) {
		} finally {
			unlock();
		}
	}

    /**
     * Moves every videos.sync entry to the front and keeps the others in their original order; for
     * example photos, videos, music becomes videos, photos, music. The comparison ignores case.
     */
    private String[] resetContentOrder(String[] mediaTypesRef) {
        ArrayList<String> orderedList = new ArrayList<String>();
        for (int i = 0; i < mediaTypesRef.length; i++) {
            if (mediaTypesRef[i].equalsIgnoreCase("videos.sync")) {
                orderedList.add(0, mediaTypesRef[i]);
            } else {
                orderedList.add(mediaTypesRef[i]);
            }
        }
        return orderedList.toArray(new String[orderedList.size()]);
    }

    /**
     * Reads the non-transferable contact count from the additional items map and records it as a
     * pending standard row so it appears in tallies.
     */
    void extractNonTransferableContacts(ItemCollection items) {
		Mct.getInstance().getLog().d(TAG, "extractNonTransferableContacts() (" + helper.getDatabaseName() + ")");
		// Each link is checked for null so a collection without additional items is skipped
		// silently.
		if (items.getAdditional() != null && items.getAdditional().getItems() != null && items.getAdditional().getItems().containsKey("contacts.sync.nonTransferrable")) {
			String contactsCountStr = items.getAdditional().getItems().get("contacts.sync.nonTransferrable");
			try {
				int contactsCount = Integer.parseInt(contactsCountStr);
				Mct.getInstance().getLog().d(TAG, "extractNonTransferableContacts() found %d", contactsCount);
				if (contactsCount > 0) {
					// Only a positive count creates a row; a zero count adds nothing, and a
					// non-numeric value is caught and logged below.
					insertPendingStandardItem("contacts.sync.nonTransferrable", new Item("contacts.sync.nonTransferrable",
						"", PENDING, 0, contactsCount));
				}
			} catch (Exception ex) {
				Mct.getInstance().getLog().e(TAG, "extractNonTransferableContacts()", ex);
			}
		}
	}

	/**
	 * The local file system may have changed, remove any non existing items from the DB.
	 */
	public void removeNonExistingFiles() {
		// Runs without taking the shared lock and inside its own transaction; it reads all rows
		// first and then deletes those whose files are gone.
		Mct.getInstance().getLog().d(TAG, "removeNonExistingFiles() (" + helper.getDatabaseName() + ")");
		ItemCollection items = getItemCollection(null, null);
		String[] mediaTypesRef = items.getMediaTypes();

		db.beginTransaction();
		try {
			// Check existing items, remove any that no longer exist on the file system.
			for (String type : mediaTypesRef) {
				Map<String, Item> itemList = items.getMediaItems(type);
				for (Map.Entry<String, Item> entry : itemList.entrySet()) {
					Item item = entry.getValue();
					boolean exists = false;
					String itemPath = item.getOriginalPath();
					// An empty or null path counts as missing, so its row is deleted along with
					// rows for files that no longer exist.
					if (!TextUtils.isEmpty(itemPath)) {
						File file = new File(item.getOriginalPath());
						// isFile also rejects directories, so a path that now names a folder is
						// treated as missing.
						if (file.isFile() && file.exists()) {
							exists = true;
						}
					}
					if (!exists) {
						// The delete matches on the localpath column, so every row sharing that
						// path is removed, and the log shows how many.
						int rows = db.delete("collection", COLUMN_LOCAL_PATH + "=?", new String[]{itemPath});
						Mct.getInstance().getLog().d(TAG, "removeNonExistingFiles() removed %s (%d)", itemPath, rows);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Maps a source error code to a status string: "3" becomes source_perm_denied, and any other
	 * value, including null, becomes pending.
	 */
	public static String translateStatus(String errorCode) {
		if (PERMISSION_DENIED_AT_SOURCE_STR.equals(errorCode)) {
			return SOURCE_PERMISSION_DENIED;
		}
		return PENDING;
	}

	/**
	 * Ids are stored as text, so the query casts them to integers before taking MAX to avoid text
	 * ordering, where "9" would sort above "10".
	 */
	int getLastItemId() {
		Mct.getInstance().getLog().d(TAG, "getLastItemId() (" + helper.getDatabaseName() + ")");
		int lastId = 0;
		StringBuilder sql = new StringBuilder();
		// On an empty table MAX returns NULL, which getInt reads as 0, so the method returns 0
		// rather than 1.
		sql.append("SELECT MAX ( CAST(").append(COLUMN_ID).append(" AS INTEGER)");
		sql.append(") FROM ").append("collection");
		Cursor cursor = db.rawQuery(sql.toString(), null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				int newId = cursor.getInt(0);
				// A positive maximum is turned into the next free id; a maximum of 41 returns 42,
				// while 0 or a negative maximum is returned unchanged.
				lastId = (newId > 0) ? (newId + 1) : newId;
			}
			cursor.close();
		}
		return lastId;
	}

	/**
	 * Add Item to DB, with stat as pending
	 */
	public boolean insertPendingStandardItem(OTGMtpObjectInfo item) {
		// Creates a pending standard row for an OTG object; the MTP object handle, as text, goes
		// into serverpath so the object can be fetched later by handle.
		Mct.getInstance().getLog().d(TAG, "insertPendingStandardItem() (" + helper.getDatabaseName() + ") id=" + item.getMtpObjectInfo().getObjectHandle() + " type=" + item.getType());
		boolean result = false;
        // The object path and file name are joined and a leading slash is removed, so "/Contacts/"
        // plus "list.vcf" becomes "Contacts/list.vcf".
        String path = item.getMtpObjectPath() + item.getMtpObjectInfo().getName();
        if(path.startsWith("/")){
            path = path.substring(1);
        }
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_TYPE, item.getType());
		initialValues.put(COUNT_NAME, item.getCount());
		initialValues.put(COLUMN_STATUS, PENDING);
		initialValues.put(COLUMN_LOCAL_PATH, path);

		long length;
		// From API 24 the long size getter is used; older releases only offer the int getter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			length = item.getMtpObjectInfo().getCompressedSizeLong();
		} else {
			try {
				length = item.getMtpObjectInfo().getCompressedSize();
			} catch (IllegalStateException error) {
				// If the int size cannot be read, the largest int is stored as the length so the
				// row still has a size.
				length = Integer.MAX_VALUE;
			}
		}

		initialValues.put(COLUMN_LENGTH, Long.valueOf(length));
		initialValues.put(COLUMN_PROGRESS, Integer.valueOf(0));
		initialValues.put(COLUMN_SERVER_PATH, String.valueOf(item.getMtpObjectInfo().getObjectHandle()));
		// SQLiteDatabase.insert returns -1 on failure, which becomes false here.
		result = db.insert("standard", null, initialValues) != -1;
		return result;
	}

	public boolean insertPendingStandardItem(String type, Item item) {
		// Defaults to not copying the item's server path into the row.
		return insertPendingStandardItem(type, item,false);
	}
	
	public boolean insertPendingStandardItem(String type, Item item,boolean isFromWL) {
		boolean result = false;

		// Items whose id contains "wallpapers" or "wifi" are not stored but still report success,
		// so callers count them as inserted.
		if  (item.getId().contains("wallpapers") || item.getId().contains("wifi"))
		 {
			Mct.getInstance().getLog().d(TAG, "insertPendingStandardItem() this is part of the settings hence skipping " + item.getId());
			return true;
		}
		final String status = item.getStatus();
		Mct.getInstance().getLog().d(TAG, "insertPendingStandardItem() (" + helper.getDatabaseName() + ") id=" + item.getId() + " type=" + type + " status="+status);
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_TYPE, type);
		initialValues.put(COUNT_NAME, item.getCount());
		// An item without a status is stored as pending; otherwise its own status, such as
		// transferred, is kept.
		initialValues.put(COLUMN_STATUS, TextUtils.isEmpty(status) ? PENDING : status);
		// Only the isFromWL path writes serverpath; other rows leave that column empty.
		if( isFromWL){
			initialValues.put(COLUMN_SERVER_PATH, item.getServerPath());			
		}
		initialValues.put(COLUMN_LOCAL_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LENGTH, Long.valueOf(item.getSizeInBytes()));
		initialValues.put(COLUMN_PROGRESS, Integer.valueOf(0));
		result = db.insert("standard", null, initialValues) != -1;
		return result;
	}

	public boolean insertPendingSettingsStandardItem(String type, Item item) {
		// Stores a settings category as already transferred, with progress equal to its length, so
		// length minus progress is 0 and it adds nothing to remaining bytes.
		Mct.getInstance().getLog().d(TAG, "insertPendingStandardItem() (" + helper.getDatabaseName() + ") id=" + item.getId() + " type=" + type);
		boolean result = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_TYPE, type);
		initialValues.put(COUNT_NAME, item.getCount());
		initialValues.put(COLUMN_STATUS, TRANSFERRED);
		initialValues.put(COLUMN_LOCAL_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LENGTH, Long.valueOf(item.getSizeInBytes()));
		initialValues.put(COLUMN_PROGRESS, Long.valueOf(item.getSizeInBytes()));
		result = db.insert("standard", null, initialValues) != -1;
		return result;
	}
	
	/**
	 * Same row shape as insertPendingSettingsStandardItem but written to the separate standardwl
	 * table, which getItemCategoriesWL reads.
	 */
	public boolean insertPendingSettingsWL(String type, Item item) {
		Mct.getInstance().getLog().d(TAG, "insertPendingSettingsWL() (" + helper.getDatabaseName() + ") id=" + item.getId() + " type=" + type);
		boolean result = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_TYPE, type);
		initialValues.put(COUNT_NAME, item.getCount());
		initialValues.put(COLUMN_STATUS, TRANSFERRED);
		initialValues.put(COLUMN_LOCAL_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LENGTH, Long.valueOf(item.getSizeInBytes()));
		initialValues.put(COLUMN_PROGRESS, Long.valueOf(item.getSizeInBytes()));
		result = db.insert("standardwl", null, initialValues) != -1;
		return result;
	}

	/**
	 * Returns every media row with the given status; the formatted query exists only for the log
	 * comparison, and the executed SQL binds status as a parameter.
	 */
	public List<Item> getItems(String status) {
		Mct.getInstance().getLog().d(TAG, "getItems() (" + helper.getDatabaseName() + ")");
		List<Item> itemList = new ArrayList<Item>();
		// This formatted text is only logged and compared case-insensitively with the bound SQL;
		// it is never executed.
		String query = String.format("SELECT * FROM collection WHERE status = '%s'", status);
		StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT * FROM ").append("collection");
		sql.append(" WHERE ").append(COLUMN_STATUS).append(" = ?");
		Mct.getInstance().getLog().d(TAG, "getItems() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		// Rows are turned into Items by column name, so extra columns in the table do not break
		// the mapping.
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{status});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Item item = itemFromCursor(cursor);
				itemList.add(item);
			}
			cursor.close();
		}
		return itemList;
	}

	/**
	 * Groups every media row that is pending or in error by its category, creating each list the
	 * first time its category appears.
	 */
	public Map<String, List<Item>> getFailedItems() {
		Mct.getInstance().getLog().d(TAG, "getFailedItems() (" + helper.getDatabaseName() + ")");
		Map<String, List<Item>> failedItems = new HashMap<>();
		String query = String.format("SELECT * FROM collection WHERE status = '%s' OR status = '%s'", ERROR, DB.PENDING);
		StringBuilder sql = new StringBuilder(80);
		sql.append("SELECT * FROM ").append("collection");
		// The two status values are constants, so they are written into the SQL text instead of
		// bound.
		sql.append(" WHERE ").append(COLUMN_STATUS).append(" = '").append(ERROR);
		sql.append("' OR ").append(COLUMN_STATUS).append(" = '").append(DB.PENDING).append("'");
		Mct.getInstance().getLog().d(TAG, "getFailedItems() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Item item = itemFromCursor(cursor);
				// The category is read from the same row, so one pass both builds the Item and
				// files it under the right key.
				String type = cursor.getString(cursor.getColumnIndex("type"));
				if (failedItems.containsKey(type)) {
					failedItems.get(type).add(item);
				} else {
					List<Item> listOfItems = new ArrayList<>();
					listOfItems.add(item);
					failedItems.put(type, listOfItems);
				}
			}
			cursor.close();
		}
		return failedItems;
	}

	public int getFailedItemsCount() {
		return getItemsToTryCount();
	}

	/**
	 * Counts the work still to do: one per standard category that has entries and is pending or in
	 * error, plus one per media row that is pending or in error.
	 */
	public int getItemsToTryCount() {
		Mct.getInstance().getLog().d(TAG, "getItemsToTryCount() (" + helper.getDatabaseName() + ")");

		int totalCount = 0;
		// Only logged for comparison with the built SQL below; the built SQL is the one that runs.
		String imaginaryStandardQuery = String.format("SELECT type, count from standard where status = 'pending' OR status = 'error'");
		StringBuilder sql1 = new StringBuilder(120);
		sql1.append("SELECT ").append(COLUMN_TYPE).append("," + COUNT_NAME).append(" FROM ").append("standard");
		sql1.append(" WHERE ").append(COLUMN_STATUS).append(" = '").append(PENDING).append("' OR ");
		sql1.append(COLUMN_STATUS).append(" = '").append(ERROR).append("'");
		Mct.getInstance().getLog().d(TAG, "getItemsToTryCount() query=%s (%s), identical=%b", imaginaryStandardQuery, sql1.toString(), imaginaryStandardQuery.equalsIgnoreCase(sql1.toString()));
		Cursor cursor1 = db.rawQuery(sql1.toString(), null);
		if (cursor1 != null) {
			while (cursor1.moveToNext()) {
				String category = cursor1.getString(cursor1.getColumnIndex(COLUMN_TYPE));
				// Categories listed by TransferHandler.getImaginaryItemsList are skipped and add
				// nothing to the count.
				if (TransferHandler.getImaginaryItemsList().contains(category)) {
					continue;
				}

				int itemsCount = cursor1.getInt(cursor1.getColumnIndex(COUNT_NAME));
				// A standard row with a count of 0 or less stands for nothing to transfer and is
				// skipped.
				if (itemsCount <= 0) {
					continue;
				}
				// A whole standard category adds 1, not its entry count; for example, contacts
				// with 120 entries pending and sms with count 0 add 1 in total.
				totalCount += 1;
			}
			cursor1.close();
		}

		// Continuing the example, 5 media rows in error and 10 pending add 15, giving 16.
		String query = String.format("SELECT COUNT(*) FROM collection WHERE status = '%s' OR status = '%s'", ERROR, DB.PENDING);
		StringBuilder sql = new StringBuilder(80);
		sql.append("SELECT COUNT(*) FROM ").append("collection");
		sql.append(" WHERE ").append(COLUMN_STATUS).append(" = '").append(ERROR);
		sql.append("' OR ").append(COLUMN_STATUS).append(" = '").append(DB.PENDING).append("'");
		Mct.getInstance().getLog().d(TAG, "getItemsToTryCount() B)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				// COUNT(*) always returns exactly one row, so a single read is enough.
				totalCount += cursor.getInt(0);
			}
			cursor.close();
		}

		Mct.getInstance().getLog().d(TAG, "getItemsToTryCount() count = "+totalCount);

		return totalCount;
	}

	/**
	 * Builds an Item from the current cursor row by looking up columns by name, so it works for
	 * "SELECT *" and for queries that add extra columns such as numsl. The modified text is
	 * converted back to a date through Utils.toDate.
	 */
	Item itemFromCursor(Cursor cursor) {
		Item item = new Item(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
				cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_PATH)),
				cursor.getString(cursor.getColumnIndex(COLUMN_MIME_TYPE)),
				cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
				cursor.getLong(cursor.getColumnIndex(COLUMN_STATUS_CODE)),
				cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)),
				Utils.toDate(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIED)))
		);
		return item;
	}

	/**
	 * Builds the tally for one standard category from its single row, unless that row is
	 * not-applicable.
	 */
	private TransferableCategory getApplicableStandardCategoryStats(String type) {
		Mct.getInstance().getLog().d(TAG, "getApplicableStandardCategoryStats() (" + helper.getDatabaseName() + ")");
		String query = String.format("SELECT * FROM %s WHERE type = '%s' AND status <> '%s'", "standard", type, NOT_APPLICABLE);
		StringBuilder sql = new StringBuilder(80);
		sql.append("SELECT * FROM ").append("standard").append(" WHERE ").append(COLUMN_TYPE).append(" = ?");
		sql.append(" AND ").append(COLUMN_STATUS).append(" <> '").append(NOT_APPLICABLE).append("'");
		Mct.getInstance().getLog().d(TAG, "getApplicableStandardCategoryStats() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		TransferableCategory category = null;
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{type});
		if (cursor != null) {
			// Only the first matching row is read, since standard rows are one per type.
			if (cursor.moveToNext()) {
				long tally = cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH));
				long progress = cursor.getLong(cursor.getColumnIndex(COLUMN_PROGRESS));
				int count = cursor.getInt(cursor.getColumnIndex(COUNT_NAME));
				// The fourth argument is the bytes still to send; for example, length 5000 with
				// progress 2000 gives 3000 remaining.
				category = new TransferableCategory(type, count, tally, tally - progress);
				// When progress has reached the full length, the category's whole count is
				// reported as transferred files; with length and progress both 5000 and count 120,
				// 120 files are marked transferred.
				if (tally == progress) {
					category.setTransferredFiles(count);
				}
			}
			cursor.close();
		}
		Mct.getInstance().getLog().d(TAG, "getApplicableStandardCategoryStats() result=%s", category.toString());
		return category;
	}

	/**
	 * Builds one media category's tally in two steps: totals over all applicable rows, then the
	 * count of transferred rows.
	 */
	private TransferableCategory getApplicableMediaCategoryStats(String type) {
		Mct.getInstance().getLog().d(TAG, "getApplicableMediaCategoryStats() (" + helper.getDatabaseName() + ")");
		String query = String.format("SELECT COUNT(*), SUM(length), SUM(length) - SUM(%s) FROM collection WHERE type = '%s' AND status <> '%s'", COLUMN_PROGRESS, type, NOT_APPLICABLE);
		StringBuilder sql = new StringBuilder(140);
		// One aggregate row gives the number of files, the total bytes and the total bytes minus
		// the total progress, that is, the bytes still outstanding.
		sql.append("SELECT ").append("COUNT(*), SUM(");
		sql.append(COLUMN_LENGTH).append("), SUM(").append(COLUMN_LENGTH).append(") - SUM(").append(COLUMN_PROGRESS).append(") FROM ").append("collection");
		sql.append(" WHERE ").append(COLUMN_TYPE).append(" = ?");
		sql.append(" AND ").append(COLUMN_STATUS).append(" <> '").append(NOT_APPLICABLE).append("'");
		Mct.getInstance().getLog().d(TAG, "getApplicableMediaCategoryStats() A)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		TransferableCategory category = null;
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{type});
		if (cursor != null) {
			if (cursor.moveToNext()) {
				// With two photos of 100 and 300 bytes, one fully transferred, this yields count
				// 2, tally 400 and remaining 300.
				category = new TransferableCategory(type,
						cursor.getInt(0),
						cursor.getLong(1),
						cursor.getLong(2));
			}
			cursor.close();
		}
		if (category != null) {
			// The second count runs only when the first query produced a category to attach it to.
			query = String.format("SELECT COUNT(*) FROM collection WHERE type = '%s' AND (status = '%s' OR status = '%s')", type, TRANSFERRED, ERROR);
			sql = new StringBuilder(140);
			sql.append("SELECT COUNT(*) FROM ").append("collection");
			sql.append(" WHERE ").append(COLUMN_TYPE).append(" = ?");
			sql.append(" AND (").append(COLUMN_STATUS).append(" = '").append(TRANSFERRED).append("'");
			sql.append(")");
			Mct.getInstance().getLog().d(TAG, "getApplicableMediaCategoryStats() B)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			cursor = db.rawQuery(sql.toString(), new String[]{type});
			if (cursor != null) {
				if (cursor.moveToNext()) {
					// Only rows with status transferred are counted here.
					category.setTransferredFiles(cursor.getInt(0));
				}
				cursor.close();
			}
		}
		Mct.getInstance().getLog().d(TAG, "getApplicableMediaCategoryStats() result=%s", category.toString());
		return category;
	}

	/**
	 * Gives all the DB stats in a single call.
	 * The categories we count here are only the ones that have items which are not NOT_APPLICABLE.
	 */
	public AllTransferableCategories getTallyAllCategories() {
		// Builds tallies for every category that has at least one applicable row, routing each one
		// to the standard or media tally query.
		Mct.getInstance().getLog().d(TAG, "getTallyAllCategories() (" + helper.getDatabaseName() + ")");
		AllTransferableCategories tally = new AllTransferableCategories();
		List<String> categories = getCategoriesWithApplicableItems();
		for (String category : categories) {
			Mct.getInstance().getLog().d(TAG, "getTallyAllCategories() (" + category + ")");
			// The same category name is looked up in only one table, chosen by isStandardCategory,
			// so a name in the wrong table would be summed from the other table.
			if (isStandardCategory(category)) {
				tally.add(getApplicableStandardCategoryStats(category));
			} else {
				tally.add(getApplicableMediaCategoryStats(category));
			}
		}
		Mct.getInstance().getLog().d(TAG, "getTallyAllCategories() result=%s", tally.toString());
		return tally;
	}

	/**
	 * Lists distinct categories from the standard table first, then from collection; a name
	 * present in both tables appears twice in the result.
	 */
	List<String> getCategoriesWithApplicableItems() {
		Mct.getInstance().getLog().d(TAG, "getCategoriesWithApplicableItems() (" + helper.getDatabaseName() + ")");
		List<String> categories = new ArrayList<>();
		final String[] tables = new String[]{"standard", "collection"};

		// Each table gets its own query, and results are appended in table order.
		for (int i = 0; i < tables.length; i++) {
			String query = String.format("SELECT distinct type from %s WHERE status <> '%s'", tables[i], NOT_APPLICABLE);
			StringBuilder sql = new StringBuilder(60);
			sql.append("SELECT DISTINCT ").append(COLUMN_TYPE).append(" FROM ").append(tables[i]);
			sql.append(" WHERE ").append(COLUMN_STATUS).append(" <> '").append(NOT_APPLICABLE).append("'");
			Mct.getInstance().getLog().d(TAG, "getCategoriesWithApplicableItems() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			Cursor cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					categories.add(cursor.getString(0));
				}
				cursor.close();
			}
		}
		return categories;
	}

	/**
	 * An empty status string, like null, selects every row.
	 */
	public ItemCollection getItemCollection() {
		return getItemCollection(null, "");
	}

	/**
	 * Returns one folder's items together with its immediate subfolders, across all statuses.
	 */
	public ItemCollection getItemCollection(String path) {
		return getItemCollection(path, null);
	}

	/**
	 * Gets all items available for transfer.
	 * @param path means that the query is for folders. Null selects all entries.
	 * @param status of items to retrieve. Null or empty means return all.
	 * @return an item collection with items.
	 */
	public ItemCollection getItemCollection(String path, String status) {
		// Returns the rows as an ItemCollection, either every row, a single folder's direct
		// children, or every row with a given status; standard rows are added in every case.
		Mct.getInstance().getLog().d(TAG, "getItemCollection() (" + helper.getDatabaseName() + ")");
		ItemCollection items = new ItemCollection();
		// On a lock timeout an empty collection is returned, the same as for an empty database.
		if (!lock()) {
			return items;
		}
		try {
			// See if we are looking for all or a folder
			String whereClause = null;
			String whatToReturn = "*";
			String[] whereArgs = null;
			// A path takes precedence over status; when both are given, the status is ignored for
			// media rows but still filters the standard rows added at the end.
			if (!TextUtils.isEmpty(path)) {
				// Looking for folder items
				path = getPathWithSlashes(path);
				String searchPath = escapeForLike(path) + "%";
				// With "/DCIM/", this gives 2 slashes, which is the slash count of a file directly
				// inside the folder, such as "/DCIM/a.jpg".
				int numSlashes = countSlashes(path);

				// Get folders for display
				getSubfolders(items, searchPath, numSlashes + 1);
				// Counts the slashes in serverpath by comparing its length with and without them,
				// and exposes the result as the alias numsl for the WHERE clause.
				String numSlHack = "(length(" + COLUMN_SERVER_PATH + ") - length(replace(" + COLUMN_SERVER_PATH + ", '/', ''))) as numsl";
				whatToReturn = "*," + numSlHack;
				// LIKE on the escaped prefix keeps only rows under the folder, and numsl limits
				// them to direct children rather than files in deeper folders.
				whereClause = COLUMN_SERVER_PATH + " LIKE ? escape '\\'" + " AND numsl=" + String.valueOf(numSlashes);
				whereArgs = new String[]{searchPath};
			}
			else if (!TextUtils.isEmpty(status)) {
				// Looking for all items that have a certain status
				whereClause = COLUMN_STATUS + "=?";
				whereArgs = new String[]{status};
			}

			String query;
			// The table name and clause are formatted into the text, while path and status values
			// are passed as bound arguments.
			if (whereClause == null) {
				query = String.format("select %s from %s", whatToReturn, "collection");
			} else {
				query = String.format("select %s from %s where %s", whatToReturn, "collection", whereClause);
			}
			Mct.getInstance().getLog().d(TAG, "getItemCollection() query=%s", query);
			Cursor cursor = db.rawQuery(query, whereArgs);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Item item = itemFromCursor(cursor);
					// The type column decides which media category each Item is filed under in the
					// collection.
					String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
					items.addMediaItem(item, type);
				}
				cursor.close();
			}

			// Get additional items
			items.getStandardItems().putAll(getStandardItems(status));

		} catch (Exception e) {
		} finally {
			unlock();
		}
		return items;
	}

	/**
	 * Return item with specified ID.
	 */
	public Item getItem(String id) {
		// Looks up one media row by id; the first match wins and null means none was found.
		Mct.getInstance().getLog().d(TAG, "getItem() (" + helper.getDatabaseName() + ")");
		Item item = null;
		String query = String.format("SELECT * FROM collection WHERE %s = '%s'", COLUMN_ID, id);
		StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT * FROM ").append("collection");
		sql.append(" WHERE ").append(COLUMN_ID).append(" = ?");
		Mct.getInstance().getLog().d(TAG, "getItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{id});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				item = itemFromCursor(cursor);
			}
			cursor.close();
		}
		return item;
	}

	/**
	 * Returns the standard row for a category, or null if none exists. Attachments for mms are
	 * built with an extra server-path argument; other types use the shorter constructor.
	 */
	public Item getStandardItem(String type) {
		Mct.getInstance().getLog().d(TAG, "getStandardItem() (" + helper.getDatabaseName() + ")");
		Item item = null;
		String query = String.format("SELECT * FROM standard WHERE %s = '%s'", COLUMN_TYPE, type);
		StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT * FROM ").append("standard");
		sql.append(" WHERE ").append(COLUMN_TYPE).append(" = ?");
		Mct.getInstance().getLog().d(TAG, "getStandardItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{type});
		if (cursor != null) {
			// moveToFirst is called without checking its result; the count check below guards the
			// reads.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// Only mms.sync.attachments rows carry a server path into the Item.
				item = (type.equals("mms.sync.attachments"))?
						new Item(type,
								cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)),
								cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_PATH)),
								cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
								cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)),
								cursor.getInt(cursor.getColumnIndex(COUNT_NAME)))
						:
						new Item(type,
								cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_PATH)),
								cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
								cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)),
								cursor.getInt(cursor.getColumnIndex(COUNT_NAME))
								);
			}
			cursor.close();
		}
		return item;
	}

	/**
	 * Returns standard rows keyed by type, optionally limited to one status; an empty or null
	 * status returns every row.
	 */
	public Map<String, Item> getStandardItems(String status) {
		Mct.getInstance().getLog().d(TAG, "getStandardItems() (" + helper.getDatabaseName() + ")");
		Map<String, Item> items = new HashMap<>();
		String query;
		if (!TextUtils.isEmpty(status)) {
			query = String.format("SELECT * FROM standard WHERE status = '%s'", status);
		} else {
			query = "SELECT * FROM standard";
		}
		StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT * FROM ").append("standard");
		if (!TextUtils.isEmpty(status)) {
			sql.append(" WHERE ").append(COLUMN_STATUS).append(" = ?");
		}
		Mct.getInstance().getLog().d(TAG, "getStandardItems() query=%s (%s), identical=%b", query, sql.toString(),
				query.equalsIgnoreCase(sql.toString()));
		// The bound argument is supplied only when the SQL contains a placeholder, so the argument
		// count always matches.
		Cursor cursor = db.rawQuery(sql.toString(), TextUtils.isEmpty(status) ? null : new String[]{status});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
				// Because the map is keyed by type, a later row with the same type replaces the
				// earlier one.
				items.put(type, new Item(type,
						cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)),
						cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_PATH)),
						cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
						cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)),
						cursor.getInt(cursor.getColumnIndex(COUNT_NAME))));

			}
			cursor.close();
		}

		// This loop only writes each entry's count and status to the log.
		for (Map.Entry<String, Item> entry : items.entrySet()) {
			String type = entry.getKey();
			Item item = entry.getValue();
			ItemInfo itemInfo = new ItemInfo(item, type);
			Mct.getInstance().getLog().d(TAG, "getStandardItems() type=%s  num=%d  status=%s", type, itemInfo.getItem().getCount(), itemInfo.getItem().getStatus());
		}
		return items;
	}

	/**
	 * This escapes SQL wildcards so they are "escaped" as string literals.
	 * It assumes that the caller will add the escape(\) string as is the convention.
	 * @param term The search term
	 * @return wildcards escaped as string literals
	 */
	private String escapeForLike(String term) {
		// Backslashes are doubled first so that the escapes added for underscore and percent are
		// not escaped again; "my_pics" becomes "my\_pics", which LIKE with escape '\' then matches
		// literally.
		String newTerm = term.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
		if (!term.equals(newTerm)) {
			Mct.getInstance().getLog().d(TAG, "escapeForLike: %s => %s", term, newTerm);
		}
		return newTerm;
	}

	/**
	 * add map entries for files in sub folders to items.getAdditional().getItems()
	 * @param items
	 * @param searchPath - within folder to search with SQL LIKE. Also uses numSlashes.
	 * @param numSlashes - how many slashes in between results and searchPath
	 */
	private void getSubfolders(ItemCollection items, String searchPath, int numSlashes) {
		Mct.getInstance().getLog().d(TAG, "getSubfolders() (" + helper.getDatabaseName() + ")");
		Map<String, String> folders = items.getAdditional().getItems();
		// rtrim removes trailing characters found in the path with its slashes removed, which
		// strips the file name back to the last slash: "/DCIM/Camera/b.jpg" becomes
		// "/DCIM/Camera/".
		String folderHack = "rtrim(" + COLUMN_SERVER_PATH + ", replace(" + COLUMN_SERVER_PATH + ", '/', '' ) ) as subfolder";
		// Same slash-count expression as in getItemCollection, so the numslashes argument can be
		// compared against it.
		String numSlHack = "(length(" + COLUMN_SERVER_PATH + ") - length(replace(" + COLUMN_SERVER_PATH + ", '/', ''))) as numsl";
		// The slash count is formatted into the SQL as a number, while only the search prefix is
		// bound.
		String condition = COLUMN_SERVER_PATH + " LIKE ? escape '\\'" + " AND numsl=" + String.valueOf(numSlashes);
		String[] whereArgs = new String[]{searchPath};
		String query = String.format("select %s from %s where %s", "distinct " + folderHack + ", " + numSlHack, "collection", condition);
		StringBuilder sql = new StringBuilder(220);
		sql.append("SELECT ").append("distinct ").append(folderHack).append(", ").append(numSlHack);
		sql.append(" FROM ").append("collection").append(" WHERE ").append(condition);
		Mct.getInstance().getLog().d(TAG, "getSubfolders() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), whereArgs);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Folder names become keys of the collection's additional items with empty
					// values; DISTINCT keeps a folder holding many files to a single row.
					String folder = cursor.getString(0);
					folders.put(folder, "");
				}
			}
			finally {
				try {
					cursor.close();
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * count slashes in a path
	 * @param path with slashes
	 * @return should equal number of slashes
	 */
	private int countSlashes(String path) {
		// Counts slashes by comparing the length before and after removing them; "/DCIM/" gives 6
		// − 4 = 2.
		int numSlashes = path.length() - path.replace("/", "").length();
		return numSlashes;
	}

	/**
	 * make sure path starts and ends with slashes
	 * @param path with or without slash
	 * @return path with slashes
	 */
	private String getPathWithSlashes(String path) {
		// Adds a slash at either end only when missing, so "DCIM", "/DCIM" and "/DCIM/" all become
		// "/DCIM/".
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	/**
	 * Takes the file extension through MimeTypeMap and maps it to a MIME type, so "a.jpg" gives
	 * "image/jpeg"; an unknown extension yields null, which is stored as-is.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Creates a pending media row for an OTG object, using the MTP object handle as the row id and
	 * the trimmed path for both server and local paths.
	 */
	public boolean insertPendingItem(OTGMtpObjectInfo item, String category) {
		Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + item.getMtpObjectInfo().getName() + ") id=" + item.getMtpObjectInfo().getObjectHandle() + " type=" + category);
		boolean result = false;

        // The leading slash is removed so "/DCIM/" plus "a.jpg" is stored as "DCIM/a.jpg".
        String path = item.getMtpObjectPath() + item.getMtpObjectInfo().getName();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
		ContentValues initialValues = new ContentValues();
		// The handle, stored as text, becomes the row id; a row with a duplicate id may make
		// insert return -1 if the schema enforces uniqueness.
		initialValues.put(COLUMN_ID, String.valueOf(item.getMtpObjectInfo().getObjectHandle()));
		initialValues.put(COLUMN_TYPE, category);
		initialValues.put(COLUMN_STATUS, PENDING);
		initialValues.put(COLUMN_MIME_TYPE, getMimeType(item.getMtpObjectInfo().getName()));
		initialValues.put(COLUMN_SERVER_PATH, path);
		initialValues.put(COLUMN_LOCAL_PATH, path);

		long length;
		// From API 24 the long size getter is used; below that, the int getter can report a
		// negative value or throw.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			length = item.getMtpObjectInfo().getCompressedSizeLong();
			Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + item.getMtpObjectInfo().getName() + ") ANDROID-N size returned=" + length);
		} else {
			try {
				length = item.getMtpObjectInfo().getCompressedSize();
				Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + item.getMtpObjectInfo().getName() + ") size returned=" + length);
				// A negative size from the int getter is replaced by Integer.MAX_VALUE so the
				// length is never stored as negative.
				if (length < 0) {
					length = Integer.MAX_VALUE;
					Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + item.getMtpObjectInfo().getName() + ") size adjusted=" + length);
				}
			} catch (IllegalStateException error) {
				length = Integer.MAX_VALUE;
				Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + item.getMtpObjectInfo().getName() + ") failed size=" + length);
			}
		}

		Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + item.getMtpObjectInfo().getName() + ") id=" + item.getMtpObjectInfo().getObjectHandle() + " type=" + category + " size=" + length);

		initialValues.put(COLUMN_LENGTH, Long.valueOf(length));
		initialValues.put(COLUMN_PROGRESS, Integer.valueOf(0));
		// The modified date is stored as text through Utils.fromDate, the format later compared
		// against the cutoff in filterCategories.
		initialValues.put(COLUMN_MODIFIED, Utils.fromDate(item.getMtpObjectInfo().getDateModified()));
		result = db.insert("collection", null, initialValues) != -1;
		return result;
	}

	/**
	 * Add Item to DB, with stat as pending
	 */
	public boolean insertPendingItem(Item item, String category) {
		// Inserts an Item as pending regardless of its own status; the same original path goes
		// into both serverpath and localpath.
		Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + helper.getDatabaseName() + ") id=" + item.getId() + " type=" + category);
		boolean result = false;
		// getContentValues fills every column first, and the puts below then override some of
		// them, mainly forcing the status to pending.
		ContentValues initialValues = getContentValues(item, category);
		initialValues.put(COLUMN_ID, item.getId());
		initialValues.put(COLUMN_TYPE, category);
		initialValues.put(COLUMN_STATUS, PENDING);
		initialValues.put(COLUMN_MIME_TYPE, item.getMimeType());
		// serverpath is taken from the original path here; the three-argument overload uses the
		// item's server path instead.
		initialValues.put(COLUMN_SERVER_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LOCAL_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LENGTH, Long.valueOf(item.getSizeInBytes()));
		initialValues.put(COLUMN_PROGRESS, Integer.valueOf(0));
		initialValues.put(COLUMN_MODIFIED, Utils.fromDate(item.getModified()));
		result = db.insert("collection", null, initialValues) != -1;
		return result;
	}

	/**
	 * Add Item to DB, with stat as pending
	 */
	public boolean insertPendingItem(Item item, String category, boolean putSrvPath) {
		// Same as the two-argument form except that serverpath comes from item.getServerPath; the
		// boolean argument itself is never read.
		Mct.getInstance().getLog().d(TAG, "insertPendingItem() (" + helper.getDatabaseName() + ") id=" + item.getId() + " type=" + category);
		boolean result = false;
		ContentValues initialValues = getContentValues(item, category);
		initialValues.put(COLUMN_ID, item.getId());
		initialValues.put(COLUMN_TYPE, category);
		initialValues.put(COLUMN_STATUS, PENDING);
		initialValues.put(COLUMN_MIME_TYPE, item.getMimeType());
		initialValues.put(COLUMN_SERVER_PATH, item.getServerPath());
		initialValues.put(COLUMN_LOCAL_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LENGTH, Long.valueOf(item.getSizeInBytes()));
		initialValues.put(COLUMN_PROGRESS, Integer.valueOf(0));
		initialValues.put(COLUMN_MODIFIED, Utils.fromDate(item.getModified()));
		result = db.insert("collection", null, initialValues) != -1;
		return result;
	}

	/**
	 * Create ContentValues instance from Item
	 */
	ContentValues getContentValues(Item item, String category) {
		// Copies an Item into row values and keeps the item's own status, unlike
		// insertPendingItem, which forces pending; progress always starts at 0.
		Mct.getInstance().getLog().d(TAG, "getContentValues() (" + helper.getDatabaseName() + ")");
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_ID, item.getId());
		initialValues.put(COLUMN_TYPE, category);
		initialValues.put(COLUMN_STATUS, item.getStatus());
		initialValues.put(COLUMN_MIME_TYPE, item.getMimeType());
		initialValues.put(COLUMN_SERVER_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LOCAL_PATH, item.getOriginalPath());
		initialValues.put(COLUMN_LENGTH, Long.valueOf(item.getSizeInBytes()));
		initialValues.put(COLUMN_PROGRESS, Integer.valueOf(0));
		initialValues.put(COLUMN_MODIFIED, Utils.fromDate(item.getModified()));
		return initialValues;
	}

	/**
	 * Insert items of the supplied category.
	 */
	public void insert(List<Item> items, String category) {
		// Inserts a batch of items with their existing statuses in one transaction; insert
		// failures return -1 and are not checked.
		Mct.getInstance().getLog().d(TAG, "insert() (" + helper.getDatabaseName() + ")");
		// An empty list skips the transaction entirely.
		if (items.size() > 0) {
			db.beginTransaction();
			try {
				for (Item item : items) {
					ContentValues initialValues = getContentValues(item, category);
					db.insert("collection", null, initialValues);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			}
			finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * clear all additional items from all categories.
	 */
	public void clearStandardItems() {
		// The standard table is cleared first; an error deleting it is not caught and reaches the
		// caller.
		Mct.getInstance().getLog().d(TAG, "clearStandardItems() (" + helper.getDatabaseName() + ")");
		db.execSQL("DELETE from standard");
        // Failures clearing standardwl are logged and ignored, so the standard table stays cleared
        // even if standardwl is unavailable.
        try {
            db.execSQL("DELETE from standardwl");
        } catch (Exception ex) {
            Mct.getInstance().getLog().d(TAG, "clearStandardItems() ("+helper.getDatabaseName()+") : standardwl does not exits.");
        }
	}
	
	/**
	 * clear collection of Items from all categories.
	 */
	public void clear() {
		// Removes every media row, then every standard row; nothing is locked or wrapped in a
		// transaction here.
		Mct.getInstance().getLog().d(TAG, "clear() ("+helper.getDatabaseName()+")");
		db.execSQL("DELETE from collection");
		clearStandardItems();
	}

	/**
	 * Return category summary for items with supplied status
	 */
	public List<TransferableCategory> getCategories(String status) {
		// Per media category with the given status, returns the file count, total bytes and bytes
		// not yet sent, one TransferableCategory per type.
		Mct.getInstance().getLog().d(TAG, "getCategories() (" + helper.getDatabaseName() + ")");
		List<TransferableCategory> categories = new ArrayList<>();
		String query = String.format("SELECT type, COUNT(*), SUM(length),  SUM(length) - SUM (progress) FROM collection WHERE status = '%s' GROUP BY type", status);
		StringBuilder sql = new StringBuilder(130);
		sql.append("SELECT ").append(COLUMN_TYPE).append(", COUNT(*), SUM(");
		sql.append(COLUMN_LENGTH).append("), SUM(").append(COLUMN_LENGTH);
		sql.append(") - SUM(").append(COLUMN_PROGRESS).append(") FROM ").append("collection");
		sql.append(" WHERE ").append(COLUMN_STATUS).append(" = ?");
		sql.append(" GROUP BY ").append(COLUMN_TYPE);
		Mct.getInstance().getLog().d(TAG, "getCategories() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		// Two pending photos of 100 and 300 bytes with no progress give ("photos.sync", 2, 400,
		// 400).
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{status});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TransferableCategory category = new TransferableCategory(cursor.getString(0),
						cursor.getInt(1),
						cursor.getLong(2),
						cursor.getLong(3)
				);
				categories.add(category);
			}
			cursor.close();
		}
		return categories;
	}

	/**
	 * Return category summary for all items
	 */
	public List<ItemCategory> getItemCategories() {
		// Lists per-category summaries for every applicable row, first one entry per standard row,
		// then one entry per media category.
		Mct.getInstance().getLog().d(TAG, "getItemCategories() (" + helper.getDatabaseName() + ")");
		List<ItemCategory> categories = new ArrayList<>();

		String query = String.format("SELECT * FROM standard WHERE status != '%s'", NOT_APPLICABLE);
		StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT * FROM ").append("standard");
		sql.append(" WHERE ").append(COLUMN_STATUS).append(" != '").append(NOT_APPLICABLE).append("'");

		Mct.getInstance().getLog().d(TAG, "getItemCategories() A)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ItemCategory itemCategory;
				String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
				int count = cursor.getInt(cursor.getColumnIndex(COUNT_NAME));
				long length = cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH));
				String status = cursor.getString(cursor.getColumnIndex(COLUMN_STATUS));
				// A standard row is treated as all-or-nothing: either its whole count and length
				// are transferred, or none of it is.
				boolean isTransferred = status.equalsIgnoreCase(TRANSFERRED);

				Mct.getInstance().getLog().d(TAG, "type=%s, files=%d, length=%d, status=%s", type, count, length, status);

				// A transferred contacts row with count 120 and length 5000 gives (contacts, 120,
				// 120, 0, 5000, 5000); a pending one gives (contacts, 120, 0, 120, 5000, 0).
				itemCategory = new ItemCategory(type,
						count,
						isTransferred ? count : 0,
						isTransferred ? 0 : count,
						length,
						isTransferred ? length : 0
				);

				categories.add(itemCategory);
			}
			cursor.close();
		}

		// Media rows are grouped by type and summed for count, length and progress.
		query = String.format("SELECT type, COUNT(*), SUM(length), SUM(progress) FROM collection WHERE status != '%s' GROUP BY type", NOT_APPLICABLE);
		sql = new StringBuilder(120);
		sql.append("SELECT ").append(COLUMN_TYPE).append(", COUNT(*), SUM(");
		sql.append(COLUMN_LENGTH).append("), SUM(").append(COLUMN_PROGRESS).append(") FROM ").append("collection");
		sql.append(" WHERE ").append(COLUMN_STATUS).append(" != '").append(NOT_APPLICABLE).append("'");
		sql.append(" GROUP BY ").append(COLUMN_TYPE);

		Mct.getInstance().getLog().d(TAG, "getItemCategories() B)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String type = cursor.getString(0);
				// Transferred and error counts come from two extra queries per category, so the
				// cost grows with the number of categories.
				ItemCategory itemCategory = new ItemCategory(type,
						cursor.getInt(1),
						getItemCategoryCount(type, TRANSFERRED),
						getItemCategoryCount(type, ERROR),
						cursor.getLong(2),
						cursor.getLong(3)
				);
				categories.add(itemCategory);
			}
			cursor.close();
		}
		return categories;
	}
	
	/**
	 * Return category summary for all items in the standardwl table
	 */
	public List<ItemCategory> getItemCategoriesWL() {
		// Same standard-row summary as the first half of getItemCategories, read from the
		// standardwl table.
		Mct.getInstance().getLog().d(TAG, "getItemCategoriesWL() (" + helper.getDatabaseName() + ")");
		List<ItemCategory> categories = new ArrayList<>();

		String query = String.format("SELECT * FROM standardwl WHERE status != '%s'", NOT_APPLICABLE);
		StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT * FROM ").append("standardwl");
		sql.append(" WHERE ").append(COLUMN_STATUS).append(" != '").append(NOT_APPLICABLE).append("'");
		
		// Any failure, including a missing standardwl table, is logged and whatever was collected
		// so far is returned.
		try
		{
			Mct.getInstance().getLog().d(TAG, "getItemCategoriesWL() A)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			Cursor cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ItemCategory itemCategory;
					String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
					int count = cursor.getInt(cursor.getColumnIndex(COUNT_NAME));
					long length = cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH));
					String status = cursor.getString(cursor.getColumnIndex(COLUMN_STATUS));
					boolean isTransferred = status.equalsIgnoreCase(TRANSFERRED);
	
					Mct.getInstance().getLog().d(TAG, "type=%s, files=%d, length=%d, status=%s", type, count, length, status);
	
					itemCategory = new ItemCategory(type,
							count,
							isTransferred ? count : 0,
							isTransferred ? 0 : count,
							length,
							isTransferred ? length : 0
					);
	
					categories.add(itemCategory);
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Mct.getInstance().getLog().e(TAG, "getItemCategoriesWL()", e);
		}
		return categories;
	}

	/**
	 * Counts media rows of one category with one status; 0 is returned if the cursor is null or
	 * empty.
	 */
	private int getItemCategoryCount(String type, String status) {
		Mct.getInstance().getLog().d(TAG, "getItemCategoryCount() (" + helper.getDatabaseName() + ")");
		int result = 0;
		String query = String.format("SELECT Count(*) FROM collection WHERE type = '%s' AND status = '%s'", type, status);
		StringBuilder sql = new StringBuilder(60);
		sql.append("SELECT Count(*) FROM ").append("collection");
		sql.append(" WHERE ").append(COLUMN_TYPE).append(" = ?");
		sql.append(" AND ").append(COLUMN_STATUS).append(" = ?");
		Mct.getInstance().getLog().d(TAG, "getItemCategoryCount() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{type, status});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Rewrites one status to another in both tables; the status strings are formatted straight
	 * into the SQL text.
	 */
	private void setAllStatus(String prevStatus, String newStatus) {
		Mct.getInstance().getLog().d(TAG, "setAllStatus() (" + helper.getDatabaseName() + ")");
		String[] tables = new String[]{"standard", "collection"};
		for (int i = 0; i < tables.length; i++) {
			String sql = String.format("UPDATE %s set %s = '%s' WHERE %s = '%s'", tables[i], COLUMN_STATUS, newStatus, COLUMN_STATUS, prevStatus);
			db.execSQL(sql);
		}
	}

	/**
	 * Marks an item as transferred in the table matching its category: standard rows are matched
	 * by type, media rows by id.
	 */
	public void setItemTransferred(String category, Item item) {
		Mct.getInstance().getLog().d(TAG, "setItemTransferred() ("+helper.getDatabaseName()+") category = "+category);
		if(isStandardCategory(category)) {
			setStandardItemTransferred(item, true);
		} else {
			setItemTransferred(item, true);
		}
	}

	/**
	 * When the item was already transferred, the row gets status error with full progress;
	 * otherwise it is marked error for retry with its progress unchanged.
	 */
	public void setItemFailed(String category, Item item, boolean isItemTransferred) {
		Mct.getInstance().getLog().d(TAG, "setItemFailed() ("+helper.getDatabaseName()+") category = "+category);
		if(isStandardCategory(category)) {
			if(isItemTransferred) {
				setStandardItemTransferred(item, false);
			} else {
				setStandardItemFailedForRetry(item);
			}
		} else {
			if(isItemTransferred) {
				setItemTransferred(item, false);
			} else {
				setItemFailedForRetry(item);
			}
		}
	}

	private void setStandardItemFailedForRetry(Item item) {
		Mct.getInstance().getLog().d(TAG, "setStandardItemFailedForRetry() ("+helper.getDatabaseName()+")");
		setFailedItemForRetry(item, "standard", COLUMN_TYPE);
	}

	private void setItemFailedForRetry(Item item) {
		Mct.getInstance().getLog().d(TAG, "setItemFailedForRetry() ("+helper.getDatabaseName()+")");
		setFailedItemForRetry(item, "collection", COLUMN_ID);
	}

	/**
	 * Sets status error and records the item's status code, leaving progress untouched so the row
	 * still counts toward remaining bytes.
	 */
	private void setFailedItemForRetry(Item item, String table, String key) {
		String query = String.format("UPDATE %s set statcode = %d, status = '%s' WHERE %s = '%s'",
				table, item.getStatusCode(), ERROR, key, item.getId());
		StringBuilder sql = new StringBuilder(100);
		sql.append("UPDATE ").append(table).append(" SET ").append(COLUMN_STATUS_CODE);
		sql.append(" = ").append(item.getStatusCode()).append(", ").append(COLUMN_STATUS);
		sql.append(" = '").append(ERROR).append("' WHERE ").append(key);
		sql.append(" = ?");
		Mct.getInstance().getLog().d(TAG, "setFailedItemForRetry() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		// For the standard table the key column is type, so the item's id must equal its category
		// name for this update to match any row.
		db.execSQL(sql.toString(), new Object[]{item.getId()});
	}

	private void setItemTransferred(Item item, boolean success) {
		Mct.getInstance().getLog().d(TAG, "setItemTransferred() (" + helper.getDatabaseName() + ")");
		setItemTransValues(item, success, "collection", COLUMN_ID);
	}

	private void setStandardItemTransferred(Item item, boolean success) {
		Mct.getInstance().getLog().d(TAG, "setStandardItemTransferred() ("+helper.getDatabaseName()+")");
		setItemTransValues(item, success, "standard", COLUMN_TYPE);
	}

	/**
	 * Writes the final status after a transfer attempt: success gives transferred with status code
	 * 0, failure gives error with the item's status code.
	 */
	private void setItemTransValues(Item item, boolean success, String table, String key) {
		String query = String.format("UPDATE %s set status = '%s', statcode = %d, progress = %d WHERE %s = '%s'",
				table,
				success ? TRANSFERRED : ERROR,
				item.getStatusCode(),
				item.getSizeInBytes(),
				key, item.getId()
		);
		StringBuilder sql = new StringBuilder(100);
		sql.append("UPDATE ").append(table).append(" SET ").append(COLUMN_STATUS);
		sql.append(" = '").append(success ? TRANSFERRED : ERROR).append("', ").append(COLUMN_STATUS_CODE);
		// On success the status code is cleared to 0 whatever the item carries, so earlier failure
		// codes are dropped.
		sql.append(" = ").append(success ? 0 : item.getStatusCode()).append(", ").append(COLUMN_PROGRESS);
		// Progress is set to the item's full size on both outcomes, so the row no longer adds to
		// remaining bytes in the tally queries.
		sql.append(" = ").append(item.getSizeInBytes()).append(" WHERE ").append(key);
		sql.append(" = ?");
		Mct.getInstance().getLog().d(TAG, "setItemValues() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		db.execSQL(sql.toString(), new Object[]{item.getId()});
	}

	/**
	 * Picks one pending media row, first by category name and then by smallest length:
	 * "music.sync" sorts before "photos.sync", and within it the shortest file comes first.
	 */
	public ItemInfo getNextPendingItem() {
		Mct.getInstance().getLog().d(TAG, "getNextPendingItem() (" + helper.getDatabaseName() + ")");
		ItemInfo info = null;
		String query = String.format("SELECT * from collection where status = 'pending' ORDER by type, length LIMIT 1");
		StringBuilder sql = new StringBuilder(90);
		sql.append("SELECT * FROM ").append("collection").append(" WHERE ").append(COLUMN_STATUS);
		// Ordering by length ascending means small files in a category are sent before large ones.
		sql.append(" = '").append(PENDING).append("' ORDER by ").append(COLUMN_TYPE).append(", length LIMIT 1");
		Mct.getInstance().getLog().d(TAG, "getNextPendingItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				// The returned Item carries only id, server path and length, with empty strings
				// and null for the other fields.
				info = new ItemInfo(new Item(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
						cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)), "", "",
						cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)), null),
						cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
			}
			cursor.close();
		}
		return info;
	}

	/**
	 * Returns any one pending media row with no ordering, so which row comes back depends on
	 * SQLite's scan order.
	 */
	public ItemInfo getPendingItem() {
		Mct.getInstance().getLog().d(TAG, "getPendingItem() (" + helper.getDatabaseName() + ")");
		ItemInfo info = null;
		String query = String.format("SELECT * from collection where status = 'pending' LIMIT 1");
		StringBuilder sql = new StringBuilder(90);
		sql.append("SELECT * FROM ").append("collection").append(" WHERE ").append(COLUMN_STATUS);
		sql.append(" = '").append(PENDING).append("' LIMIT 1");
		Mct.getInstance().getLog().d(TAG, "getPendingItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				info = new ItemInfo(new Item(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
						cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)), "", "",
						cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)), null),
						cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
			}
			cursor.close();
		}
		return info;
	}

	/**
	 * Looks only in the collection table and turns any exception into a null result, the same as
	 * when no failed row exists.
	 */
	public ItemInfo getFailedItem() {
		try {
			ItemInfo info = getFailedItem("collection");
			if(info != null) {
				return info;
			}
		}
		catch (Exception ex) {
			Mct.getInstance().getLog().d(TAG, "Exception in getFailedItem() : DB", ex);
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first row with status error from the named table; the table name is concatenated
	 * into the SQL.
	 */
	public ItemInfo getFailedItem(String table) {
		Mct.getInstance().getLog().d(TAG, "getFailedItem() (" + helper.getDatabaseName() + ")");
		ItemInfo info = null;
		String query = String.format("SELECT * from " + table + " where status = 'error' LIMIT 1");
		StringBuilder sql = new StringBuilder(90);
		sql.append("SELECT * FROM ").append(table).append(" WHERE ").append(COLUMN_STATUS);
		sql.append(" = '").append(ERROR).append("' LIMIT 1");
		Mct.getInstance().getLog().d(TAG, "getPendingItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				// Unlike the pending lookups, this Item also carries the stored status code, so
				// callers can see why the transfer failed.
				info = new ItemInfo(new Item(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
						cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)), "", "",
						cursor.getLong(cursor.getColumnIndex(COLUMN_STATUS_CODE)),
						cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)), null),
						cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
			}
			cursor.close();
		}
		return info;
	}

    /**
     * Like getPendingItem(), but the Item also carries the local path and a 0 in place of null;
     * the boolean argument is never read.
     */
    public ItemInfo getPendingItem(boolean isAllContent) {
        Mct.getInstance().getLog().d(TAG, "getPendingItem() (" + helper.getDatabaseName() + ")");
        ItemInfo itemInfo = null;
        String query = String.format("SELECT * from collection where status = 'pending' LIMIT 1");
        StringBuilder sql = new StringBuilder(90);
        sql.append("SELECT * FROM ").append("collection").append(" WHERE ").append(COLUMN_STATUS);
        sql.append(" = '").append(PENDING).append("' LIMIT 1");
        Mct.getInstance().getLog().d(TAG, "getPendingItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                itemInfo = new ItemInfo(new Item(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_PATH)), "",
                        cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)), 0),
                        cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
            }
            cursor.close();
        }
        return itemInfo;
    }

    /**
     * Same ordering as getNextPendingItem(), with the local path included in the returned Item;
     * the boolean argument is never read.
     */
    public ItemInfo getNextPendingItem(boolean isAllContent) {
        Mct.getInstance().getLog().d(TAG, "getNextPendingItem() (" + helper.getDatabaseName() + ")");
        ItemInfo itemInfo = null;
        String query = String.format("SELECT * from collection where status = 'pending' ORDER by type, length LIMIT 1");
        StringBuilder sql = new StringBuilder(90);
        sql.append("SELECT * FROM ").append("collection").append(" WHERE ").append(COLUMN_STATUS);
        sql.append(" = '").append(PENDING).append("' ORDER by ").append(COLUMN_TYPE).append(", length LIMIT 1");
        Mct.getInstance().getLog().d(TAG, "getNextPendingItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                itemInfo = new ItemInfo(new Item(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_PATH)), "",
                        cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)), 0),
                        cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
            }
            cursor.close();
        }
        return itemInfo;
    }

    /**
     * Picks the next media row that is either pending or in error, ordered by category and then
     * length, so retries mix with first attempts.
     */
    public ItemInfo getNextFailedItem() {
		Mct.getInstance().getLog().d(TAG, "getNextFailedItem() (" + helper.getDatabaseName() + ")");
		ItemInfo info = null;
		String query = String.format("SELECT * from collection where status = 'pending' OR status = 'error' ORDER by type, length LIMIT 1");
		StringBuilder sql = new StringBuilder(120);
		sql.append("SELECT * FROM ").append("collection").append(" WHERE ").append(COLUMN_STATUS);
		sql.append(" = '").append(PENDING).append("' OR ").append(COLUMN_STATUS);
		sql.append(" = '").append(ERROR).append("' ORDER by ").append(COLUMN_TYPE).append(", length LIMIT 1");
		Mct.getInstance().getLog().d(TAG, "getNextFailedItem() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				info = new ItemInfo(new Item(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
						cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_PATH)), "", "",
						cursor.getLong(cursor.getColumnIndex(COLUMN_STATUS_CODE)),
						cursor.getLong(cursor.getColumnIndex(COLUMN_LENGTH)), null),
						cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
			}
			cursor.close();
		}
		return info;
	}

	/**
	 * Resets every non-transferred media row to pending, then, when days is positive, marks rows
	 * modified before the cutoff as not-applicable.
	 */
	void filterCategories(int days) {
		Mct.getInstance().getLog().d(TAG, "filterCategories() ("+helper.getDatabaseName()+")");
		StringBuilder sql = new StringBuilder(80);
		sql.append("UPDATE ").append("collection").append(" SET ").append(COLUMN_STATUS).append(" = '");
		sql.append(PENDING).append("' WHERE ").append(COLUMN_STATUS).append(" <> '").append(TRANSFERRED).append("'");
		String query = "UPDATE collection SET status = 'pending' where status <> 'transferred'";
		Mct.getInstance().getLog().d(TAG, "filterCategories() A)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		// The reset runs first so rows excluded by an earlier, shorter filter become pending again
		// before the new cutoff is applied.
		db.execSQL(sql.toString());
		// Zero or a negative value keeps every row selected.
		if (days > 0) {
			// Filter out files beyond a certain time span.
			Calendar c = GregorianCalendar.getInstance();
			// With days 30 the cutoff is 30 days before now; the comparison is on text, so the
			// Utils.fromDate format must sort in time order.
			c.add(Calendar.DAY_OF_YEAR, days * -1);
			String stringDate = Utils.fromDate(c.getTime());
			query = String.format("UPDATE collection SET status = 'na' WHERE status <> 'transferred' AND modified < '%s'", stringDate);
			sql = new StringBuilder(120);
			sql.append("UPDATE ").append("collection").append(" SET ").append(COLUMN_STATUS).append(" = '");
			sql.append(NOT_APPLICABLE).append("' WHERE ").append(COLUMN_STATUS).append(" <> '");
			sql.append(TRANSFERRED).append("' AND ").append(COLUMN_MODIFIED).append(" < '").append(stringDate).append("'");
			Mct.getInstance().getLog().d(TAG, "filterCategories() B)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			db.execSQL(sql.toString());
		}
	}

	/**
	 * Return transferable category summary for all items
	 * @param days - any files beyond this number of days will be filtered out
	 * @param includeTransferredOnly - true to include categories that are completed even if all items are transferred
	 */
	public List<TransferableCategory> getCategories(int days, boolean includeTransferredOnly) {
		// Recomputes the date filter, then returns one entry per category with pending media rows,
		// plus categories that are fully transferred when asked.
		Mct.getInstance().getLog().d(TAG, "getCategories() (" + helper.getDatabaseName() + ")");
		// Side effect: media statuses are rewritten before counting, so this call also changes
		// which rows are pending.
		filterCategories(days);
		StringBuilder sql = new StringBuilder(120);
		sql.append("SELECT ").append(COLUMN_TYPE).append(", COUNT(*), SUM(");
		sql.append(COLUMN_LENGTH).append("), SUM(").append(COLUMN_LENGTH).append(") - SUM(").append(COLUMN_PROGRESS);
		sql.append(") FROM ").append("collection").append(" WHERE ").append(COLUMN_STATUS);
		sql.append(" = '").append(PENDING).append("' GROUP BY ").append(COLUMN_TYPE);
		String query = "SELECT type, COUNT(*), SUM(length), SUM(length) - SUM(progress) FROM collection WHERE status = 'pending' GROUP BY type";
		Mct.getInstance().getLog().d(TAG, "getCategories() A)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Map<String, TransferableCategory> categories = new HashMap<>();
		// Pending totals come first and are keyed by category name, so the transferred counts
		// below can be attached to them.
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TransferableCategory category = new TransferableCategory(cursor.getString(0),
						cursor.getInt(1),
						cursor.getLong(2),
						cursor.getLong(3)
				);
				categories.put(category.getName(), category);
			}
			cursor.close();
		}
		// Second pass: per category, the number and size of transferred rows.
		sql = new StringBuilder(100);
		sql.append("SELECT ").append(COLUMN_TYPE).append(", COUNT(*), SUM(").append(COLUMN_LENGTH).append(") FROM ");
		sql.append("collection").append(" WHERE ").append(COLUMN_STATUS);
		sql.append(" = '").append(TRANSFERRED).append("' GROUP BY ").append(COLUMN_TYPE);
		query = "SELECT type, COUNT(*), SUM(length) FROM collection WHERE status = 'transferred' GROUP BY type";
		Mct.getInstance().getLog().d(TAG, "getCategories() B)query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String categoryName = cursor.getString(0);
				if (categories.containsKey(categoryName)) {
					TransferableCategory category = categories.get(categoryName);
					category.setTransferredFiles(cursor.getInt(1));
				}
				else if (includeTransferredOnly) {
					TransferableCategory cat = new TransferableCategory(categoryName, 0, cursor.getLong(2), 0);
					cat.setTransferredFiles(cursor.getInt(1));
					categories.put(cat.getName(), cat);
				}
			}
			cursor.close();
		}
		return new ArrayList<>(categories.values());
	}

	/**
	 * Sums every media row regardless of status into one unnamed tally; the type column in the
	 * SELECT is ignored.
	 */
	public TransferableCategory getTally() {
		Mct.getInstance().getLog().d(TAG, "getTally() (" + helper.getDatabaseName() + ")");
		TransferableCategory transferable = null;
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT ").append(COLUMN_TYPE).append(", COUNT(*), SUM(");
		sql.append(COLUMN_LENGTH).append("), SUM(").append(COLUMN_LENGTH).append(") - SUM(").append(COLUMN_PROGRESS);
		sql.append(") FROM ").append("collection");
		String query = "SELECT type, COUNT(*), SUM(length), SUM(length) - SUM(progress) FROM collection";
		Mct.getInstance().getLog().d(TAG, "getTally() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				// Field order is count, total bytes, bytes not yet sent.
				transferable = new TransferableCategory(null,
						cursor.getInt(1),
						cursor.getLong(2),
						cursor.getLong(3));
			}
			cursor.close();
		}
		return transferable;
	}

	/**
	 * Adds the standard and media totals for one status; the third value is total length minus
	 * total progress, that is, the bytes not yet sent.
	 */
	public TransferableCategory getTally(String status) {
		Mct.getInstance().getLog().d(TAG, "getTally() (" + helper.getDatabaseName() + ")");
		String[] tables = new String[]{"standard", "collection"};
		int count = 0;
		long tally = 0;
		long progress = 0;
		// With 1 standard row of 5000 bytes and 3 media rows of 100 bytes each, all pending with
		// no progress, the result is count 4, tally 5300, remaining 5300.
		for (int i = 0; i < tables.length; i++) {
			String query = String.format("SELECT COUNT(*), SUM(length), SUM(length) - SUM(progress) FROM %s WHERE status = '%s'", tables[i], status);
			StringBuilder sql = new StringBuilder(120);
			sql.append("SELECT ").append("COUNT(*), SUM(");
			sql.append(COLUMN_LENGTH).append("), SUM(").append(COLUMN_LENGTH).append(") - SUM(").append(COLUMN_PROGRESS).append(") FROM ").append(tables[i]);
			sql.append(" WHERE ").append(COLUMN_STATUS).append(" = ?");
			Mct.getInstance().getLog().d(TAG, "getTally(%s) query=%s (%s), identical=%b", status, query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			Cursor cursor = db.rawQuery(sql.toString(), new String[]{status});
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count += cursor.getInt(0);
					tally += cursor.getLong(1);
					progress += cursor.getLong(2);
				}
				cursor.close();
			}
		}
		// The category name is null because this tally spans all categories.
		TransferableCategory transferable = new TransferableCategory(null, count, tally, progress);
		return transferable;
	}

	/**
	 * Set all items in supplied category to supplied status (only if not TRANSFERRED)
	 */
	public void setCategoryStatus(String category, String status) {
		// Sets every row of a category to the given status except rows already transferred, in
		// whichever table the category belongs to.
		Mct.getInstance().getLog().d(TAG, "setCategoryStatus() (" + helper.getDatabaseName() + ")");
		final String table = isStandardCategory(category) ? "standard" : "collection";
		String query = String.format("UPDATE %s set status = '%s' WHERE type = '%s' AND status <> '%s'", table, status, category, TRANSFERRED);
		StringBuilder sql = new StringBuilder(100);
		sql.append("UPDATE ").append(table).append(" SET ").append(COLUMN_STATUS);
		sql.append(" = ? WHERE ").append(COLUMN_TYPE).append(" = ?");
		sql.append(" AND ").append(COLUMN_STATUS).append(" <> '").append(TRANSFERRED).append("'");
		Mct.getInstance().getLog().d(TAG, "setCategoryStatus() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		db.execSQL(sql.toString(), new Object[]{status, category});
	}

	/**
	 * Resets every row in both tables to pending with progress 0, including rows already
	 * transferred.
	 */
	public void countPending() {
		Mct.getInstance().getLog().d(TAG, "countPending() (" + helper.getDatabaseName() + ")");
		String[] tables = new String[]{"standard", "collection"};
		for (int i = 0; i < tables.length; i++) {
			String query = String.format("UPDATE %s set status = '%s', %s = 0",
					tables[i], PENDING, COLUMN_PROGRESS);
			StringBuilder sql = new StringBuilder(60);
			sql.append("UPDATE ").append(tables[i]).append(" SET ").append(COLUMN_STATUS);
			sql.append(" = '").append(PENDING).append("', ").append(COLUMN_PROGRESS).append(" = 0");
			Mct.getInstance().getLog().d(TAG, "setPending() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			db.execSQL(sql.toString());
		}
	}

	/**
	 * Same update as countPending: every row in both tables becomes pending with progress 0.
	 */
	public void setPending() {
		Mct.getInstance().getLog().d(TAG, "setPending() (" + helper.getDatabaseName() + ")");
		String[] tables = new String[]{"standard", "collection"};
		for (int i = 0; i < tables.length; i++) {
			String query = String.format("UPDATE %s set status = '%s', %s = 0", tables[i], PENDING, COLUMN_PROGRESS);
			StringBuilder sql = new StringBuilder(60);
			sql.append("UPDATE ").append(tables[i]).append(" SET ").append(COLUMN_STATUS);
			sql.append(" = '").append(PENDING).append("', ").append(COLUMN_PROGRESS).append(" = 0");
			Mct.getInstance().getLog().d(TAG, "setPending() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			db.execSQL(sql.toString());
		}
	}

	/**
	 * Only rows in error become pending with progress 0; transferred and not-applicable rows keep
	 * their status.
	 */
	public void resetPending() {
		Mct.getInstance().getLog().d(TAG, "resetPending() (" + helper.getDatabaseName() + ")");
		String[] tables = new String[]{"standard", "collection"};
		for (int i = 0; i < tables.length; i++) {
			String query = String.format("UPDATE %s set status = '%s', %s = 0 where status = '%s'", tables[i], PENDING, COLUMN_PROGRESS, ERROR);
			StringBuilder sql = new StringBuilder(60);
			sql.append("UPDATE ").append(tables[i]).append(" SET ").append(COLUMN_STATUS);
			sql.append(" = '").append(PENDING).append("', ").append(COLUMN_PROGRESS).append(" = 0");
			sql.append(" WHERE ").append(COLUMN_STATUS).append(" = '").append(ERROR).append("'");
			Mct.getInstance().getLog().d(TAG, "resetPending() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			db.execSQL(sql.toString());
		}
	}

	/**
	 * Holds counts and byte totals per status; fields stay 0 when no row of that status exists.
	 */
	public class Status {
		public int pending;
		public long pendingBytes;
		public int transferred;
		public long transferredBytes;
	}

	/**
	 * Returns transferred and pending tallies for a single category
	 */
	public Status getProgress(String category) {
		// Groups one category's media rows by status and fills the transferred and pending fields
		// from the matching groups; other statuses are not counted.
		Mct.getInstance().getLog().d(TAG, "getProgress() (" + helper.getDatabaseName() + ")");
		Status status = new Status();
		String query = String.format("SELECT status, COUNT(*), sum(length) FROM collection where status in ('transferred', 'pending') AND type = '%s' GROUP by status", category);
		StringBuilder sql = new StringBuilder(150);
		sql.append("SELECT ").append(COLUMN_STATUS).append(", COUNT(*), SUM(");
		sql.append(COLUMN_LENGTH).append(") FROM ").append("collection").append(" WHERE ");
		sql.append(COLUMN_STATUS).append(" IN ('").append(TRANSFERRED).append("', '");
		sql.append(PENDING).append("') AND ").append(COLUMN_TYPE).append(" = ?");
		sql.append(" GROUP BY ").append(COLUMN_STATUS);
		Mct.getInstance().getLog().d(TAG, "getProgress(%s) query=%s (%s), identical=%b", category, query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{category});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Status text is compared ignoring case, matching the stored constant values.
				if (cursor.getString(0).compareToIgnoreCase(TRANSFERRED) == 0) {
					status.transferred = cursor.getInt(1);
					status.transferredBytes = cursor.getLong(2);
				}
				else if (cursor.getString(0).compareToIgnoreCase("pending") == 0) {
					status.pending = cursor.getInt(1);
					status.pendingBytes = cursor.getLong(2);
				}
			}
			cursor.close();
		}
		return status;
	}

	/**
	 * Returns transferred and pending tallies
	 */
	public Status getProgress() {
		// Same as getProgress(category) but over every media category at once.
		Mct.getInstance().getLog().d(TAG, "getProgress() (" + helper.getDatabaseName() + ")");
		Status status = new Status();
		String query = String.format("SELECT status, COUNT(*), sum(length) FROM collection where status in ('transferred', 'pending') GROUP by status");
		StringBuilder sql = new StringBuilder(120);
		sql.append("SELECT ").append(COLUMN_STATUS).append(", COUNT(*), SUM(");
		sql.append(COLUMN_LENGTH).append(") FROM ").append("collection").append(" WHERE ");
		sql.append(COLUMN_STATUS).append(" IN ('").append(TRANSFERRED).append("', '");
		sql.append(PENDING).append("') GROUP BY ").append(COLUMN_STATUS);
		Mct.getInstance().getLog().d(TAG, "getProgress() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getString(0).compareToIgnoreCase(TRANSFERRED) == 0) {
					status.transferred = cursor.getInt(1);
					status.transferredBytes = cursor.getLong(2);
				}
				else if (cursor.getString(0).compareToIgnoreCase("pending") == 0) {
					status.pending = cursor.getInt(1);
					status.pendingBytes = cursor.getLong(2);
				}
			}
			cursor.close();
		}
		return status;
	}

	/**
	 * The fixed list of type names whose data lives one row per category in the standard table;
	 * any other name is treated as a media category in collection.
	 */
	public boolean isStandardCategory(String type) {
		Mct.getInstance().getLog().d(TAG, "isStandardCategory() ("+helper.getDatabaseName()+") type = "+type);
		return "contacts.sync".equals(type) ||
				"contacts.sync.nonTransferrable".equals(type) ||
                "videos.sync.nonTransferrable".equals(type) ||
                "photos.sync.nonTransferrable".equals(type) ||
				"calllogs.sync".equals(type) ||
				"sms.sync".equals(type) ||
				"mms.sync".equals(type) ||
				"messages.sync".equals(type) ||
				"mms.sync.attachments".equals(type) ||
				"settings.sync".equals(type)||
                "application_shortcuts.sync".equals(type);
	}

	/**
	 * Deletes every row of a category from the table matching it; on a lock timeout nothing is
	 * deleted.
	 */
	public void removeCategory(String type) {
		Mct.getInstance().getLog().d(TAG, "removeCategory() ("+helper.getDatabaseName()+")");
		final String table = isStandardCategory(type) ? "standard" : "collection";
		String query = String.format("DELETE FROM %s WHERE type = '%s'", table, type);
		StringBuilder sql = new StringBuilder(100);
		sql.append("DELETE FROM ").append(table).append(" WHERE ").append(COLUMN_TYPE);
		sql.append(" = ?");
		Mct.getInstance().getLog().d(TAG, "removeCategory query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		// The lock is taken only around the delete; the SQL is built and logged before it.
		if (!lock()) {
			return;
		}
		db.execSQL(sql.toString(), new Object[]{type});
		unlock();
	}

	/**
	 * Set all items in supplied category to PENDING or NOT_APPLICABE.
	 * Runs filter to exclude OLD items from selection.
	 * @param category Name of category.
	 * @param selected True for PENDING items, false for NOT_APPLICABLE
	 * @param timeSpan Days to filter so only recent items selected.
	 */
	public void setCategoryStatus(String category, boolean selected, int timeSpan) {
		// Selecting sets non-transferred rows to pending and reapplies the date filter;
		// deselecting sets them to not-applicable.
		Mct.getInstance().getLog().d(TAG, "setCategoryStatus() ("+helper.getDatabaseName()+")");
		String status = selected ? PENDING : NOT_APPLICABLE;
		final String table = isStandardCategory(category) ? "standard" : "collection";
		String query = String.format("UPDATE %s set status = '%s' WHERE type = '%s' AND status <> '%s'", table, status, category, TRANSFERRED);
		StringBuilder sql = new StringBuilder(100);
		sql.append("UPDATE ").append(table).append(" SET ").append(COLUMN_STATUS);
		sql.append(" = '").append(status).append("' WHERE ").append(COLUMN_TYPE);
		sql.append(" = ? AND ").append(COLUMN_STATUS).append(" <> '");
		sql.append(TRANSFERRED).append("'");
		Mct.getInstance().getLog().d(TAG, "setCategoryStatus(timespan=%d) query=%s (%s), identical=%b", timeSpan, query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
		db.execSQL(sql.toString(), new Object[]{category});
		// The date filter runs only on selection, since deselected rows are already excluded.
		if (selected) {
			postFilterCategory(category, timeSpan);
		}
	}

	/**
	 * Run time based filter so any OLD items are excluded from transfer selection.
	 * @param category Name of category.
	 * @param days Days to filter so only recent items selected.
	 */
	void postFilterCategory(String category, int days) {
		// Only media categories with a positive day count are filtered; standard categories have
		// no per-file modified date.
		if (days > 0 && !isStandardCategory(category)) {
			// Filter out files beyond a certain time span for media type only.
			Mct.getInstance().getLog().d(TAG, "postFilterCategory() ("+helper.getDatabaseName()+")");
			Calendar c = GregorianCalendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, days * -1);
			String stringDate = Utils.fromDate(c.getTime());
			String query = String.format("UPDATE collection SET status = 'na' WHERE type = '%s' AND status <> 'transferred' AND modified < '%s'", category, stringDate);
			StringBuilder sql = new StringBuilder(120);
			sql.append("UPDATE ").append("collection").append(" SET ").append(COLUMN_STATUS).append(" = '");
			sql.append(NOT_APPLICABLE).append("' WHERE ").append(COLUMN_TYPE).append(" = ? AND ");
			sql.append(COLUMN_STATUS).append(" <> '").append(TRANSFERRED).append("' AND ");
			sql.append(COLUMN_MODIFIED).append(" < ?");
			Mct.getInstance().getLog().d(TAG, "postFilterCategory() query=%s (%s), identical=%b", query, sql.toString(), query.equalsIgnoreCase(sql.toString()));
			db.execSQL(sql.toString(), new Object[]{category, stringDate});
		}
	}

	// ===============================  Settings files  ===================================

	/**
	 * Does nothing.
	 * @param basename
	 * @param content
	 */
	void saveText(String basename, String content) {
	}

	/**
	 * Load text content of the settings file with the given base name from the cache directory.
	 * @param basename
	 * @return the content, or null if the file doesn't exist
	 * @throws IOException
	 */
	String loadFileSettingString(String basename) throws IOException {
		// Reads the file named "<basename>_settings.txt" from the app cache directory; a missing
		// file yields null rather than an exception.
		File file = new File(context.getCacheDir(), basename + "_settings.txt");
		String result = null;
		if (file.exists()) {
			FileInputStream stream = new FileInputStream(file);
			result = MinoniaIOUtils.toString(stream);
			MinoniaIOUtils.closeQuietly(stream);
		}
		return result;
	}

	/**
	 * Load object from a settings file.
	 * Any file IO or JSON exceptions will simply cause this to return null.
	 * @param name
	 * @return Object that can be null if there was any issue loading.
	 */
	JSONObject loadFileSettingObject(String name) {
		// A missing file and unreadable or invalid JSON all give null, so callers cannot tell
		// these cases apart.
		JSONObject result = null;
		try {
			String content = loadFileSettingString(name);
			if (content != null) {
				result = new JSONObject(content);
			}
		} catch (IOException | JSONException ignore) {
		}
		return result;
	}

	/**
	 * Load array from a settings file.
	 * Any file IO or JSON exceptions will simply cause this to return null.
	 * @param name
	 * @return Array that can be null if there was any issue loading.
	 */
	JSONArray loadFileSettingArray(String name) {
		// Same as loadFileSettingObject but parses a JSON array.
		JSONArray result = null;
		try {
			String content = loadFileSettingString(name);
			if (content != null) {
				result = new JSONArray(content);
			}
		} catch (IOException | JSONException ignore) {
		}
		return result;
	}

	/**
	 * Pass the array text to saveText.
	 * @param name
	 * @param array
	 */
	void saveJSONOArray(String name, JSONArray array) {
		// A null array is skipped; saveText itself writes nothing.
		if (array != null) {
			saveText(name, array.toString());
		}
	}

	/**
	 * Get settings from JSON file.
	 * @param context
	 * @return settings, or null if they couldn't be loaded
	 */
	public static Settings getSettings(Context context) {
		// Reads settings.txt from the cache directory, the same file populate(Settings) writes; a
		// missing file or invalid JSON returns null.
		Settings settings = null;
		String setting_file = "settings.txt";
		try {
			FileInputStream stream = new FileInputStream(new File(context.getCacheDir(), setting_file));
			JSONObject obj = new JSONObject(MinoniaIOUtils.toString(stream));
			settings = new Settings(obj);
			stream.close();
		} catch (JSONException | IOException ignore) {
		}
		return settings;
	}

	/**
	 * Get settings from JSON file.
	 * @return settings, or null if they couldn't be loaded
	 */
	public Settings getSettings() {
		return getSettings(context);

	}

	// ============================================ CONTENT methods ============================================

	/**
	 * Set if we want to apply settings to the device.
	 * NOTE: This just updates DB status, doesn't actually change any settings.
	 */
	public void applySettingsMediaFiles() {
		// Only ringtones are handled; missing settings or a missing ringtone list do nothing.
		Settings settings = getSettings();
		if (settings != null && settings.getRingtones() != null) {
			applyRingtoneFiles(settings.getRingtones());
		}
	}

	/**
	 * Mark the ringtone files as pending.
	 * @param ringtones
	 */
	public void applyRingtoneFiles(Ringtones ringtones) {
		// All ringtone updates run in one transaction under the shared lock; any exception rolls
		// back every update, and a lock timeout skips the work.
		Mct.getInstance().getLog().d(TAG, "applyRingtoneFiles() ("+helper.getDatabaseName()+")");
		if (lock()) {
			db.beginTransaction();
			try {
				for (Ringtone ringTone : ringtones.getRingtones()) {
					// Each ringtone's path is matched against the localpath column and its row set
					// to pending.
					setItemStatusByPath(new String(ringTone.getPath()), PENDING);
				}
				db.setTransactionSuccessful();
			}
			catch (Exception e){}
			finally {
				db.endTransaction();
				unlock();
			}
		}
	}

	/**
	 * Matches rows by local path in the table named by TABLE_MEDIA; values are bound, not
	 * formatted into the SQL.
	 */
	private void setItemStatusByPath(String path, String status) {
		Mct.getInstance().getLog().d(TAG, "setItemStatusByPath() ("+helper.getDatabaseName()+")");
		db.execSQL("UPDATE " + TABLE_MEDIA + " SET status = ? WHERE localpath = ?", new Object[]{status, path});
	}

	/**
	 * Save settings to JSON file and add standard items for them.
	 * @param settings
	 */
	public void populate(Settings settings) {
		// Writes the settings JSON to cache and adds a pending standard row per non-empty settings
		// list. populate(ItemCollection) clears the standard tables, so these rows persist only if
		// it runs before this call.
		Mct.getInstance().getLog().d(TAG, "populate(settings) ("+helper.getDatabaseName()+")");
		if (settings != null) {
			try {
				// Overwrites any earlier settings.txt; a write or JSON failure skips adding the
				// standard rows.
				FileOutputStream outputStream = new FileOutputStream(new File(context.getCacheDir(), "settings.txt"));
				outputStream.write(settings.asJson().toString().getBytes());
				outputStream.flush();
				outputStream.close();

				// Each settings list gets its own standard row named by its type, with the list
				// size as the count.
				addStandardItemFor("ringtones", settings.getRingtones());
				addStandardItemFor("bookmarks", settings.getBookmarks());
				addStandardItemFor("userdictionary", settings.getUserDictionary());
				addStandardItemFor("applications", settings.getApplications());
				addStandardItemFor("wallpapers", settings.getWallpapers());
				addStandardItemFor("wifi", settings.getWifis());

			} catch (JSONException | IOException ignore) {
			}
		}
	}

	/**
	 * Adds a pending standard row counting the list's entries, only when the list is non-empty and
	 * no row of that type exists yet, so repeated calls do not duplicate it.
	 */
	private void addStandardItemFor(String type, Settings.Listable<?> thing) {
		Mct.getInstance().getLog().d(TAG, "addStandardItemFor() ("+helper.getDatabaseName()+")");
		// getStandardItem returning null is the duplicate check; for example, five bookmarks with
		// no existing row add ("bookmarks", count 5).
		if (thing != null && !thing.getList().isEmpty() && getStandardItem(type) == null) {
			insertPendingStandardItem(type, new Item(type, "", PENDING, 0, thing.getList().size()));
		}
	}

	/**
	 * True only for the six settings type names used by populate(Settings); a null type throws.
	 */
	public static  boolean isSetting(String type){
		return type.equals("wallpapers") ||
			   type.equals("bookmarks") ||
			   type.equals("userdictionary") ||
			   type.equals("applications") ||
			   type.equals("wifi") ||
			   type.equals("ringtones");
	}

	// ======================================== NEARBY methods ===============================================


    public void putMessageRecord(NearbyMessage msg) {
        // Stores a nearby message using the column values it provides; replace inserts, or swaps a
        // row that conflicts on a unique key.
        Mct.getInstance().getLog().d(TAG, "putMessageRecord() (" + helper.getDatabaseName() + ")");
        ContentValues cv = msg.getMsgAsContentValues();
        // The result is the new row id, or -1 on failure, not a count of updated rows.
        long updatedCount = db.replace("nearbyrec", null, cv);
        Mct.getInstance().getLog().d(TAG, "db.replace(%s) returned %d", msg.toString(), updatedCount);
    }

    /**
     * Returns a live cursor over messages from one origin; the caller owns it and must close it.
     */
    public Cursor getMessageCursor(String whichId) {
        String query = "SELECT * FROM nearbyrec WHERE origin = ?";
        Mct.getInstance().getLog().d(TAG, "getMessageCursor() dbName=%s, sql=%s", helper.getDatabaseName(), query);
        return db.rawQuery(query, new String[]{String.valueOf(whichId)});
    }

}
