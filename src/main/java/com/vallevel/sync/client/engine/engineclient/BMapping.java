/*
 * Keeps, for one local database id, the mapping between local item ids and their server ids,
 * hashcodes, statuses, etags and account ids. These are stored through the content provider as
 * Sync.Ids rows, plus one Sync.LastSyncInf row holding the sync start and end dates. load() reads
 * the dates and stored rows into _syncIdsMap, which the sync drains with getAndRemove() and
 * getLastEntries() and queries through the server id and etag lookups. Changes are either buffered
 * in _syncIds and turned into provider operations by commit(), or written through batchAdd(),
 * batchUpdate() and batchDelete(), which act at once or queue in a BatchModeCollector that only
 * batchApply() sends. Those write methods also keep _entriesIds, seeded by prepareExistingIds(),
 * in step; with writing disabled the provider is left alone but the maps still change.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.database.BatchModeCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BMapping
{
    // ------------------------------------------------------------ Constants

    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    private static final String TAG = "SYNC- BMapping - ";

    /**
     * Column order is relied on by index: load() and prepareExistingIds() read 0 as item id, 1
     * hashcode, 2 status, 3 server id and 4 the account id kept in extraLParam.
     */
    private static final String[] PROJECTION = new String[] { "itemId",
            "hashcode", "status", "syncId",
            "extraLParam" };

    /**
     * Same first five columns as PROJECTION, so index-based reads stay valid; index 5 adds the
     * etag stored in extraSParam, read only when _bAllData is set.
     */
    private static final String[] PROJECTION_ALL = new String[] {
            "itemId", "hashcode", "status",
            "syncId", "extraLParam",
            "extraSParam" };

    // ------------------------------------------------------------ Members

    private BatchModeCollector _bmcollector;

    /**
     * Whether we want to have all data in the map
     */
    private boolean _bAllData = false;

    /**
     * Held in memory and only written back by save() or revert(); load() fills them from the
     * LastSyncInf row and removeAll() resets them to 0.
     */
    protected long          _lastStartSyncDate;
    protected long          _lastEndSyncDate;
    /**
     * Stays true until load() finds at least one mapping row; removeAll() sets it back to true but
     * does not clear the maps.
     */
    protected boolean       _empty  = true;
    protected Context       _context;
    /**
     * Kept as a string because every query passes it as the selection argument for "dbId=?".
     */
    protected String        mDbId;
    /**
     * Buffer of pending changes keyed by item id, filled by the buffered add/delete/update calls
     * and emptied entry by entry in commit(); a second buffered call for the same id replaces the
     * first.
     */
    protected HashMap<String, TSyncId> _syncIds = new HashMap<String, TSyncId>();

    // This structure is only used during synchronisation in order to compare the local keys with the ones in the server
    private HashMap<String, TSyncId> _entriesIds;

    /**
     * Snapshot of stored rows built by load(); null before load() has found rows and again after
     * getLastEntries(), in which case every lookup below returns null, false or empty.
     */
    protected HashMap<String, TSyncId> _syncIdsMap;

    /**
     * When false, no instance method writes to the provider; in-memory maps are still updated so
     * exist() and the counts keep working.
     */
    private boolean _bWriteMapping;

    // ------------------------------------------------------------ Public

    public BMapping(Context p_Context, int p_iDBID, boolean a_bWriteMapping)
    {
        // Same setup as the four-argument constructor with _bAllData left false, so load() reads
        // no etags.
        mDbId = Integer.toString(p_iDBID);
        _context = p_Context;
        _entriesIds = new HashMap<String, TSyncId>();
        _bAllData = false;
        _bWriteMapping = a_bWriteMapping;
    }

    public BMapping(Context p_Context, int p_iDBID, boolean p_allData,
            boolean a_bWriteMapping)
    {
        mDbId = Integer.toString(p_iDBID);
        _context = p_Context;
        _entriesIds = new HashMap<String, TSyncId>();
        _bAllData = p_allData;
        _bWriteMapping = a_bWriteMapping;
    }

    /**
     * Removing the entry lets the caller mark each local item as seen; whatever is still in the
     * map afterwards is handed out by getLastEntries().
     */
    public TSyncId getAndRemove(String p_iId)
    {
        if (_syncIdsMap == null)
            return null;

        return _syncIdsMap.remove(p_iId);
    }

    public Iterator<TSyncId> getLastEntries()
    {
        // Returns null rather than an empty iterator when nothing is left, so callers must check
        // for null.
        if (_syncIdsMap == null || _syncIdsMap.size() == 0)
            return null;

        Iterator<TSyncId> it = _syncIdsMap.values().iterator();
        // The iterator stays backed by the old map's values, but the field is cleared so later
        // lookups and getAndRemove() see no mapping.
        _syncIdsMap = null;
        return it;
    }

    public long getLastStartSyncDate()
    {
        return _lastStartSyncDate;
    }

    public long getLastEndSyncDate()
    {
        return _lastEndSyncDate;
    }

    public void setLastStartSyncDate(long lastStartSyncDate)
    {
        _lastStartSyncDate = lastStartSyncDate;
    }

    public void setLastEndSyncDate(long lastEndSyncDate)
    {
        _lastEndSyncDate = lastEndSyncDate;
    }

    public boolean isEmpty()
    {
        return _empty;
    }

    public void add(TSyncId p_TSyncId, boolean p_BufferMode)
    {
        // The three buffered paths (add, delete, update) store the object the same way; commit()
        // later picks the provider operation from the object's own _state, not from which method
        // buffered it.
        if (p_BufferMode)
        {
            _syncIds.put(p_TSyncId._id, p_TSyncId);
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "SYNC - addSyncInf() - Buffered, Add Id = " + p_TSyncId.getId()
                        + " Hash code = " + p_TSyncId.getHashcode());
        }
        else
        {
            // local save at once
            add(p_TSyncId);
        }
    }

    public TSyncId get(String id)
    {
        if (_syncIds == null)
            return null;

        return _syncIds.get(id);
    }

    public void delete(TSyncId p_TSyncId, boolean p_BufferMode)
    {
        if (p_BufferMode)
        {
            _syncIds.put(p_TSyncId._id, p_TSyncId);
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, "SYNC - BMapping - delete() - Buffered, Delete Id = " + p_TSyncId.getId()
                        + " Hash code = " + p_TSyncId.getHashcode());
        }
        else
        {
            // local save at once
            delete(p_TSyncId);
        }
    }

    public void update(TSyncId p_TSyncId, boolean p_BufferMode)
    {
        if (p_BufferMode)
        {
            _syncIds.put(p_TSyncId._id, p_TSyncId);
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, "SYNC - BMapping - update() - Buffered, Update Id = " + p_TSyncId.getId()
                        + " Hash code = " + p_TSyncId.getHashcode());
        }
        else
        {
            // local save at once
            update(p_TSyncId);
        }
    }

    public void update(TSyncId p_TSyncId)
    {
        // Writes at once (last argument false); the hashcode passes through an int cast before
        // batchUpdate() widens it back to long, so only the int range is stored.
        batchUpdate(p_TSyncId.getId(), p_TSyncId.mServerId,
                (int) p_TSyncId.getHashcode(), p_TSyncId.getStatus(),
                p_TSyncId.getSyncDate(), p_TSyncId.getServerEtag(), false);
    }

    public void batchUpdate(TSyncId p_TSyncId)
    {
        // Same values as update(TSyncId) but queued in the collector, so nothing reaches the
        // provider until batchApply().
        batchUpdate(p_TSyncId.getId(), p_TSyncId.mServerId,
                (int) p_TSyncId.getHashcode(), p_TSyncId.getStatus(),
                p_TSyncId.getSyncDate(), p_TSyncId.getServerEtag(), true);
    }

    public void commit(String p_iId, String p_iServerSyncId)
    {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - BMapping, commit() - Id = " + p_iId);

        // Null or empty ids are ignored without touching the buffer.
        if (p_iId == null || p_iId.length() == 0)
            return;

        // Removing before acting means a second commit() for the same id finds nothing and returns
        // early.
        TSyncId p_TSyncId = _syncIds.remove(p_iId);
        if (p_TSyncId == null)
        {
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.TAG_APP, "SYNC - BMapping, commit() - Id = " + p_iId + " doesn't exist");
            return;
        }

        // The sync date and server id are set on the object before the operation is queued, so
        // batchAdd() and batchUpdate() write the new values.
        p_TSyncId.setSyncDate(System.currentTimeMillis());

        p_TSyncId.setServerId(p_iServerSyncId);
        // buffered state: 1 = added, 2 = modified, 3 and 5 = deleted
        switch (p_TSyncId._state)
        {
            case TSyncId.STATE_DELETED:
            case TSyncId.STATE_SOFT_DELETED:
                // Queued with saveInDB true, like the other branches, so a commit only becomes
                // visible in the provider after batchApply(); the delete also drops the id from
                // _entriesIds.
                batchDelete(p_TSyncId.getId(), true);
                break;
            case TSyncId.STATE_NEW:
                batchAdd(p_TSyncId, true);
                break;
            case TSyncId.STATE_UPDATED:
                batchUpdate(p_TSyncId);
                break;
            default:
                if (CoreConfig.DEBUG)
                    Log.d(CoreConfig.TAG_APP, "SYNC - BMapping, commit() - unknown state");
                break;
        }
    }

    public void load()
    {
        Cursor cursor = _context.getContentResolver().query(
                Sync.LastSyncInf.CONTENT_URI,
                new String[] { "lastStartSync",
                        "lastEndSync" }, "dbId=?",
                new String[] { mDbId }, null);
        // Without a LastSyncInf row for this database the method returns before reading any
        // mapping rows, leaving _syncIdsMap untouched and _empty true.
        if (cursor != null && cursor.moveToFirst())
        {
            _lastStartSyncDate = cursor.getLong(0);
            _lastEndSyncDate = cursor.getLong(1);
            cursor.close();
        }
        else
        {
            if (cursor != null)
            {
                cursor.close();
            }
            return;
        }

        cursor = _context.getContentResolver().query(Sync.Ids.CONTENT_URI,
                getProjection(), "dbId=?", new String[] { mDbId }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            // Only an empty result is skipped here; any returned row marks the mapping as
            // non-empty.
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return;
            }
            _empty = false;
            // A fresh map replaces any earlier snapshot, sized to the row count.
            _syncIdsMap = new HashMap<String, TSyncId>(cursor.getCount());
            String iServerEtag = null;
            do
            {
                String iId = cursor.getString(0);
                int iHashcode = cursor.getInt(1);
                int iStatus = cursor.getInt(2);
                String iSyncId = cursor.getString(3);
                long accountId = cursor.getLong(4);
                if (!_bAllData)
                {
                    if (LOCAL_DEBUG)
                        Log
                                .d(CoreConfig.TAG_APP, "SYNC - loadSyncInf() - Read Id = " + iId + " syncId = " + iSyncId
                                        + " Hash code = " + iHashcode + " status = " + iStatus);
                    // The status comes straight from the stored row; the account id is attached so
                    // getItemsInSyncCountBySource() can group by it later.
                    TSyncId syncId = new TSyncId(iId, iSyncId, iHashcode, false,
                            true, iStatus);
                    syncId.setAccountId(accountId);
                    _syncIdsMap.put(iId, syncId);
                }
                else
                {
                    if (LOCAL_DEBUG)
                        Log
                                .d(CoreConfig.TAG_APP, "SYNC - loadSyncInf() - Read Id = " + iId + " syncId = " + iSyncId
                                        + " Hash code = " + iHashcode + " status = " + iStatus + " serverEtag = "
                                        + iServerEtag);
                    // Index 5 exists only in PROJECTION_ALL, which getProjection() returns exactly
                    // when _bAllData is true.
                    iServerEtag = cursor.getString(5);
                    TSyncId syncId = new TSyncId(iId, iSyncId, iHashcode, false,
                            true, iStatus);
                    syncId.setServerEtag(iServerEtag);
                    syncId.setAccountId(accountId);
                    _syncIdsMap.put(iId, syncId);
                }
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        else
        {
            if (cursor != null)
            {
                cursor.close();
            }
            return;
        }
    }

    /**
     * Persists the last sync dates
     */
    public void save()
    {
        // save() and revert() both write the dates currently held in memory; revert() restores
        // nothing by itself unless the caller has reset those fields first.
        restoreLastSyncInf();
    }

    public void revert()
    {
        restoreLastSyncInf();
    }

    // ------------------------------------------------------------ Private

    private void restoreLastSyncInf()
    {
        // Skipping here keeps the stored dates unchanged when the instance was built with writing
        // disabled.
        if (!_bWriteMapping) {
            return;
        }
        ContentValues value = new ContentValues();
        value.put("lastStartSync", _lastStartSyncDate);
        value.put("lastEndSync", _lastEndSyncDate);

        // Update-then-insert: an update that touches no row means this database has no LastSyncInf
        // row yet, so one is inserted.
        if (_context.getContentResolver().update(Sync.LastSyncInf.CONTENT_URI,
                value, "dbId=?", new String[] { mDbId }) == 0)
        {
            // The dbId column is added only for the insert, since the update's selection already
            // fixes it.
            value.put("dbId", mDbId);
            _context.getContentResolver().insert(Sync.LastSyncInf.CONTENT_URI,
                    value);
        }
    }

    public void removeAll()
    {
        if (_bWriteMapping)
        {
            _context.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI,
                    "dbId=?", new String[] { mDbId });
            _context.getContentResolver().delete(Sync.Ids.CONTENT_URI, "dbId=?",
                    new String[] { mDbId });
        }

        // Runs whether or not the provider rows were deleted; the three id maps are left as they
        // are.
        _lastStartSyncDate = 0;
        _lastEndSyncDate = 0;
        _empty = true;
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - BMapping, removeAll()");
    }

    public static void removeAll(Context aContext, int a_DbId, long a_ExtraLParam)
    {
        // Removes only the Ids rows of one account within the database, since batchAdd() stores
        // the account id in extraLParam; the LastSyncInf row stays. Being static, it ignores any
        // instance's write flag.
        aContext.getContentResolver().delete(Sync.Ids.CONTENT_URI,
                "dbId=? AND extraLParam=?",
                new String[] { String.valueOf(a_DbId),
                        String.valueOf(a_ExtraLParam) });
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - BMapping, removeAll() with a_DbId " + a_DbId + " a_ExtraLParam = " + a_ExtraLParam);
    }

    /**
     * Removes where column dbid in values.
     * @param context the application context
     * @param databaseIds values for the dbid param.
     */
    public static void removeAll(Context context, int[] databaseIds) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SYNC - BMapping, removeAll() with dbIds = " + Arrays.toString(databaseIds));
        }

        // Precondition
        if (databaseIds == null) {
            return;
        }

        // Build selection sql clause params
        final String[] params = new String[databaseIds.length];

        // Builds one placeholder per id; for {3, 7} the loop gives query "?,?," and params {"3",
        // "7"}, and the clause below becomes " IN (?,?)".
        String query = "";
        int index = 0;
        for (int id : databaseIds) {
            query += "?,";
            params[index++] = String.valueOf(id);
        }

        // More precondition
        if (query.length() == 0) {
            Log.w(CoreConfig.TAG_APP, "SYNC - BMapping, removeAll() with invalid databases.");
            return;
        }

        final String clause = " IN (" + query.substring(0, query.length() - 1) + ")";

        // Both tables are cleared for every listed database with the same clause and arguments.
        final int lastsyncinfRn = context.getContentResolver().delete(Sync.LastSyncInf.CONTENT_URI, "dbId" + clause,
                params);

        final int accountsRn = context.getContentResolver().delete(Sync.Ids.CONTENT_URI, "dbId" + clause, params);

        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, "SYNC - BMapping, removeAll() - deleted entries: lastsyncinf=" + lastsyncinfRn
                    + ", mapping=" + accountsRn);
        }
    }

    public void add(TSyncId p_TSyncId)
    {
        // Immediate write: saveInDB false inserts at once instead of queuing.
        batchAdd(p_TSyncId, false);
    }

    public void batchAdd(TSyncId p_TSyncId, boolean saveInDB)
    {
        if (_bWriteMapping)
        {
            ContentValues aVal = new ContentValues();
            // dbId ties the row to this mapping; the account id goes into extraLParam and the etag
            // into extraSParam, the columns the projections read back.
            aVal.put("dbId", mDbId);
            aVal.put("itemId", p_TSyncId.getId());
            aVal.put("hashcode", p_TSyncId.getHashcode());
            aVal.put("status", p_TSyncId.getStatus());
            aVal.put("syncId", p_TSyncId.mServerId);
            aVal.put("extraLParam", p_TSyncId.getAccountId());
            aVal.put("extraSParam", p_TSyncId.getServerEtag());

            // A zero or negative sync date is left out, so such rows are written without a
            // syncDate value.
            if (p_TSyncId.getSyncDate() > 0)
                aVal.put("syncDate", p_TSyncId.getSyncDate());
            if (saveInDB)
            {
                // The collector is created lazily and discarded by batchApply(), so each batch
                // starts a fresh one.
                if (_bmcollector == null)
                {
                    _bmcollector = new BatchModeCollector(_context,
                            Sync.AUTHORITY);
                }
                _bmcollector.addInsert(ContentProviderOperation.newInsert(
                        Sync.Ids.CONTENT_URI).withValues(aVal).build());
            }
            else
            {
                // The insert is sent whether or not a row for this item already exists.
                _context.getContentResolver().insert(Sync.Ids.CONTENT_URI,
                        aVal);
            }
        }
        // The first object stored for an id is kept; a later add of the same id does not replace
        // it in memory.
        if (!_entriesIds.containsKey(p_TSyncId.getId()))
            _entriesIds.put(p_TSyncId.getId(), p_TSyncId);

        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - addSyncInf() - Add Id = " + p_TSyncId.getId() + " Hash code = "
                    + p_TSyncId.getHashcode());
    }

    public void batchUpdate(String p_iId, String p_iServerSyncId,
            long p_iHashcode, int p_iStatus, long p_iSyncDate,
            String a_sExtraStringParam, boolean saveInDB)
    {
        if (_bWriteMapping)
        {
            ContentValues aVal = new ContentValues();
            // itemId, dbId and extraLParam are not in the values, so an update never moves a row
            // to another item, database or account.
            aVal.put("hashcode", p_iHashcode);
            aVal.put("status", p_iStatus);
            aVal.put("syncId", p_iServerSyncId);
            aVal.put("extraSParam", a_sExtraStringParam);
            if (p_iSyncDate > 0)
                aVal.put("syncDate", p_iSyncDate);

            if (saveInDB)
            {
                if (_bmcollector == null)
                {
                    _bmcollector = new BatchModeCollector(_context,
                            Sync.AUTHORITY);
                }
                _bmcollector.addUpdate(ContentProviderOperation.newUpdate(
                        Sync.Ids.CONTENT_URI).withValues(aVal).withSelection(
                        "itemId=? and dbId=?",
                        new String[] { p_iId, mDbId }).build());
            }
            else
            {
                _context.getContentResolver().update(
                        Sync.Ids.CONTENT_URI,
                        aVal,
                        "itemId=? and dbId=?",
                        new String[] { p_iId, mDbId });
            }
        }

        // Only the status is mirrored in memory, and only for ids already tracked; hashcode,
        // server id and etag changes reach the provider alone.
        if (_entriesIds.containsKey(p_iId))
        {
            TSyncId mSyncId = _entriesIds.get(p_iId);
            mSyncId.mStatus = p_iStatus;
            _entriesIds.put(p_iId, mSyncId);
        }
    }

    public void batchDelete(String id, boolean saveInDB)
    {
        if (_bWriteMapping)
        {
            // Item id and database id together select the row, matching the selection used by
            // batchUpdate().
            final String[] paramsDel = new String[] { id, mDbId };

            if (saveInDB)
            {
                if (_bmcollector == null)
                {
                    _bmcollector = new BatchModeCollector(_context,
                            Sync.AUTHORITY);
                }
                _bmcollector.addDelete(ContentProviderOperation
                        .newDelete(Sync.Ids.CONTENT_URI).withSelection(
                                "itemId=? and dbId=?", paramsDel).build());
            }
            else
            {
                _context.getContentResolver().delete(Sync.Ids.CONTENT_URI,
                        "itemId=? and dbId=?",
                        paramsDel);
            }
        }
        // The id leaves _entriesIds even when the provider is not written, so exist() returns
        // false afterwards.
        _entriesIds.remove(id);
    }

    public void batchApply()
    {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SYNC - batchApply.");
        }

        // With nothing queued this does nothing; after commit the collector is dropped so later
        // queued operations go into a new one.
        if (_bmcollector != null) {
            _bmcollector.commit();
            _bmcollector = null;
        }
    }

    public void delete(TSyncId p_TSyncId)
    {
        batchDelete(p_TSyncId.getId(), false);
    }

    /**
     * Argument order differs from batchUpdate(): here the etag comes before the sync date; the
     * call below swaps them back.
     */
    public void update(String p_iId, String p_iServerSyncId,
            long p_iHashcode, int p_iStatus, String p_serverEtag,
            long p_iSyncDate)
    {
        batchUpdate(p_iId, p_iServerSyncId, p_iHashcode, p_iStatus,
                p_iSyncDate, p_serverEtag, false);
    }

    /**
     * Static variant that reads the provider directly and does not need load(); maps item id to
     * server id, and a repeated item id keeps the last row read.
     */
    public static Map<String, String> getServerIds(final Context context, int mDbId) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SYNC - getServerIds()");
        }

        Map<String, String> accounts = null;

        // Query mapping table
        Cursor cursor = context.getContentResolver().query(Sync.Ids.CONTENT_URI, new String[] { "itemId", "syncId" },
                "dbId=?", new String[] { String.valueOf(mDbId) }, null);

        try {
            // Check result
            if (cursor != null && cursor.moveToFirst()) {
                // Preconditions checked: record mappings
                accounts = new HashMap<String, String>(cursor.getCount());
                do {
                    accounts.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Client must be safe here
        if (accounts == null) {
            accounts = new HashMap<String, String>(0);
        }

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "SYNC - getServerIds(): found " + accounts.size() + " account(s) in mapping.");
        }

        return accounts;
    }

    public boolean exist(String id)
    {
        // Empty or null ids count as absent without looking at the map.
        if (TextUtils.isEmpty(id))
            return false;

        // Checks _entriesIds, the ids tracked during sync, not the snapshot that load() builds.
        boolean result = _entriesIds != null && _entriesIds.containsKey(id);

        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - exist() - Id = " + id + " => " + result);

        return result;
    }

    public void removeWithValue(String id)
    {
        // Deletes the stored row at once and drops the id from _entriesIds.
        batchDelete(id, false);
    }

    /**
     * Returns all the Etags, from the mapping ('Etag' field, ie 'extraSParam' column in db)
     * 
     * @return Etags or null when no mapping
     */
    public ArrayList<String> getAllServerETags()
    {
        ArrayList<String> serverETags = null;

        if (_syncIdsMap != null && _syncIdsMap.size() > 0)
        {
            serverETags = new ArrayList<String>();

            // Order follows HashMap iteration, so it is unspecified and may differ from
            // getAllServerRessourceUri().
            for (TSyncId syncId : _syncIdsMap.values())
            {
                if (syncId != null)
                    serverETags.add("" + syncId.getServerEtag());
            }
        }

        return serverETags;
    }

    /**
     * Returns all the x-uri, from the mapping (TSyncId)
     * 
     * @return servers ids or null when no mapping
     */
    public ArrayList<String> getAllServerRessourceUri()
    {
        ArrayList<String> serversIds = null;

        if (_syncIdsMap != null && _syncIdsMap.size() > 0)
        {
            serversIds = new ArrayList<String>();

            for (TSyncId syncId : _syncIdsMap.values())
            {
                if (syncId != null)
                    serversIds.add("" + syncId.getServerId());
            }
        }

        return serversIds;
    }

    /**
     * Returns the Etag of an item from the mapping ('Etag' field, ie 'extraSParam' column in db), according to the client id of the
     * item
     * 
     * @param clientId client id of the item (ie 'itemId' column in db)
     * @return etag or null when no mapping
     */
    public String getServerETag(String clientId)
    {
        String serverETag = null;

        TSyncId syncId;
        if (_syncIdsMap != null && _syncIdsMap.size() > 0 && !TextUtils.isEmpty(clientId))
        {
            syncId = _syncIdsMap.get(clientId);
            if (syncId != null)
                serverETag = "" + syncId.getServerEtag();
        }

        return serverETag;
    }

    /**
     * Returns SERVER ressource uri (syncId field) of an item from the mapping it corresponds (TSyncId) , according to the client id of the
     * item
     * 
     * @param clientId client id of the item (ie 'itemId' column in db)
     * @return server ressource uri or null when not found
     */
    public String getServerResourceUri(String clientId)
    {
        String serverRessourceUri = null;

        if (_syncIdsMap != null && _syncIdsMap.size() > 0 && !TextUtils.isEmpty(clientId))
        {
            TSyncId syncId = _syncIdsMap.get(clientId);
            if (syncId != null)
            {
                String serverId = syncId.getServerId();
                if (!TextUtils.isEmpty(serverId)) {
                    // Keeps only the text after the last slash: "a/b/c42" gives "c42", a server id
                    // without a slash gives null, and one ending in "/" gives an empty string.
                    int lastSlashIndex = serverId.lastIndexOf("/");
                    if (lastSlashIndex != -1)
                        serverRessourceUri = serverId.substring(lastSlashIndex + 1);
                }
            }
        }

        return serverRessourceUri;
    }

    /**
     * True if the entity server etag has changed from its mapped version
     * 
     * @param serverResourceId the server id (=ux-uri) of the entity
     * @param serverEtag the server etag of the entity
     * @return true if it has changed, false if not changed, or not mapped
     */
    public boolean hasServerEtagChanged(String serverResourceId, String serverEtag) {

        boolean changed = false;

        // Quick test if map has entries

        if (_syncIdsMap != null && _syncIdsMap.size() > 0
                && !TextUtils.isEmpty(serverResourceId)
                && !TextUtils.isEmpty(serverEtag)) {

            // Go through Syncids
            for (TSyncId syncId: _syncIdsMap.values()) {

                // NPE check for syncid (may be?)
                if (syncId != null) {

                    // Fetch resource id
                    String sid = syncId.getServerId();

                    // NPE check for value, and equality check, i.e. right Syncid found
                    if (!TextUtils.isEmpty(sid) && sid.equals(serverResourceId)) {

                        // Fetch corresponding Etag
                        String setag = syncId.getServerEtag();

                        // OK now test if Etag changed. Of course, if no etag for the mapped
                        // version, you can't know -> changed = false.
                        if (!TextUtils.isEmpty(setag) && !setag.equals(serverEtag))
                            changed = true;
                    }
                }
            }

        }

        return changed;
    }

    /**
     * @param ServerId server id (=ux-uri) of the item
     * @return client id of the item or null when no mapping
     */
    public String getClientId(String ServerId)
    {
        String clientId = null;

        // Linear scan that keeps going after a match; when several client ids share one server id,
        // the one seen last in unspecified HashMap order wins. A null ServerId never matches,
        // giving null.
        if (_syncIdsMap != null && _syncIdsMap.size() > 0)
        {
            for (Map.Entry<String, TSyncId> syncIdEntry : _syncIdsMap.entrySet())
            {
                if (syncIdEntry != null)
                {
                    String cId = syncIdEntry.getKey();
                    TSyncId syncId = syncIdEntry.getValue();
                    if (syncId != null)
                    {
                        String sid = syncId.getServerId();
                        if (!TextUtils.isEmpty(sid) && sid.equals(ServerId))
                            clientId = cId;
                    }
                }
            }
        }
        return clientId;
    }

    public int getItemsInSyncCount()
    {
        int nbItems = 0;

        // Counts over _entriesIds, so the result reflects prepareExistingIds() plus later writes,
        // not the snapshot from load().
        if (_entriesIds != null && _entriesIds.size() > 0)
        {
            for (Map.Entry<String, TSyncId> syncIdEntry : _entriesIds.entrySet())
            {
                if (syncIdEntry != null)
                {
                    TSyncId tSyncId = syncIdEntry.getValue();
                    if (tSyncId != null)
                    {
                        // status 0 = synced
                        if (tSyncId.mStatus == TSyncId.STATUS_ON_SERVER)
                            ++nbItems;
                    }
                }
            }
        }
        return nbItems;
    }

    /**
     * @return Number of items in sync, sorted by AccountId.
     */
    public LinkedHashMap<Long, Integer> getItemsInSyncCountBySource() {

        // Returned structure, in order to store data source count items
        // LinkedHashMap : order will be kept the same
        final LinkedHashMap<Long, Integer> ret = new LinkedHashMap<Long, Integer>();

        // Iterate through synced items
        if (_entriesIds != null && _entriesIds.size() > 0) {
            // Groups entries by account id; for on-server entries with accounts 5, 5 and 9 the
            // result is {5=2, 9=1}, keys in the order first met while iterating the HashMap.
            for (final Map.Entry<String, TSyncId> syncIdEntry : _entriesIds.entrySet()) {

                // Entry not null
                if (syncIdEntry != null) {

                    // Get TSync
                    final TSyncId tSyncId = syncIdEntry.getValue();

                    // NPE check for value, and only consider Synced items (status 0)
                    if (tSyncId != null && tSyncId.mStatus == TSyncId.STATUS_ON_SERVER) {

                        // Get corresponding data source type
                        final Integer count = ret.get(tSyncId._accountId);

                        try {
                            // Add data source count
                            ret.put(tSyncId._accountId, (count != null ? count.intValue()
                                    + 1 : 1));
                        } catch (final UnsupportedOperationException e) {
                            Log.e(CoreConfig.TAG_APP, "SYNC - MAPPING: Bad value of source. ", e);
                        }
                    }
                }
            }
        }

        // Never null: with no tracked entries the map is simply empty.
        return ret;
    }

    public void dump()
    {
        // Reads the same rows as load() but only logs them, and only when LOCAL_DEBUG is set;
        // otherwise it just opens and closes cursors.
        Cursor cursor = _context.getContentResolver().query(
                Sync.LastSyncInf.CONTENT_URI,
                new String[] { "lastStartSync",
                        "lastEndSync" }, "dbId=?",
                new String[] { mDbId }, null);
        // As in load(), a missing LastSyncInf row ends the method before the mapping rows are
        // read.
        if (cursor != null && cursor.moveToFirst())
        {
            long lastStartSyncDate = cursor.getLong(0);
            long lastEndSyncDate = cursor.getLong(1);
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SYNC - MAPPING - DUMP - ****************************");
                Log.d(CoreConfig.TAG_APP, "SYNC - MAPPING - DUMP - lastStartSyncDate = " + lastStartSyncDate
                        + ", (" + lastStartSyncDate + ")");
                Log.d(CoreConfig.TAG_APP, "SYNC - MAPPING - DUMP - lastEndSyncDate = " + lastEndSyncDate
                        + ", (" + lastStartSyncDate + ")");
            }
            cursor.close();
        }
        else
        {
            if (cursor != null)
            {
                cursor.close();
            }
            return;
        }

        cursor = _context.getContentResolver().query(Sync.Ids.CONTENT_URI,
                PROJECTION_ALL, "dbId=?", new String[] { mDbId }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return;
            }
            do
            {
                String iId = cursor.getString(0);
                int iHashcode = cursor.getInt(1);
                int iStatus = cursor.getInt(2);
                String iSyncId = cursor.getString(3);
                String iEtag = cursor.getString(4);
                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.TAG_APP, "SYNC - MAPPING - DUMP - Id = " + iId + " syncId = " + iSyncId + " Hash code = "
                            + iHashcode + " status = " + iStatus + "serverEtag " + iEtag);
            }
            while (cursor.moveToNext());
            cursor.close();
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, "SYNC - MAPPING - DUMP - ****************************");
        }
        else
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public void prepareExistingIds()
    {
        // Should run before the batch write methods and exist() so that _entriesIds starts from
        // the stored rows.
        Cursor cursor = _context.getContentResolver().query(Sync.Ids.CONTENT_URI,
                getProjection(), "dbId=?", new String[] { mDbId }, null);

        // A null cursor leaves the previous _entriesIds in place.
        if (cursor == null) {
            return;
        }

        try {
            // Replaces the map, so ids added in memory before this call are discarded.
            _entriesIds = new HashMap<String, TSyncId>(cursor.getCount());
            // Starting from before the first row, moveToNext() visits every row, and an empty
            // cursor leaves an empty map.
            while (cursor.moveToNext()) {
                String iId = cursor.getString(0);
                int iHashcode = cursor.getInt(1);
                int iStatus = cursor.getInt(2);
                String iSyncId = cursor.getString(3);
                long accountId = cursor.getLong(4);

                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.TAG_APP, "SYNC - loadSyncInf() - Read Id = " + iId + " syncId = " + iSyncId
                            + " Hash code = " + iHashcode + " status = " + iStatus);

                TSyncId syncId = new TSyncId(iId, iSyncId, iHashcode, false,
                        true, iStatus);
                syncId.setAccountId(accountId);
                _entriesIds.put(iId, syncId);
            }

        } finally {
            // The finally block closes the cursor even if reading a row throws.
            cursor.close();
        }
    }

    private String[] getProjection()
    {
        // Both projections share columns 0 to 4, so only the etag read at index 5 depends on this
        // choice.
        return _bAllData ? PROJECTION_ALL : PROJECTION;
    }
};
