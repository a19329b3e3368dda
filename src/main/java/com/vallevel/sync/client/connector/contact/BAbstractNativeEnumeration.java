/*
 * Enumerates records from an Android content provider as TSyncId entries, in one of three modes
 * chosen by setEnumerationParams. The modes are a fast cursor that flags deleted rows, a resume
 * that walks a SelectInIterator over caller-supplied ids, and a slow cursor that also copies every
 * row id into the caller's list. Subclasses supply the URI, projection, selections, column mapping
 * and item construction. setEnumerationParams must run before hasMoreElements and nextElement,
 * since it positions the look-ahead that _hasNext reports. Each nextElement reads the current row,
 * then advances and closes the source once it is exhausted.
 */
package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.database.SelectInIterator;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.List;
import java.util.NoSuchElementException;

public abstract class BAbstractNativeEnumeration implements ISyncIdEnumeration
{

    // Data members
    //*************

    private static final String TAG = "SYNC - BAbstractNativeEnumeration - ";

    /**
     * Mirrors the connector's flag and gates only the verbose per-item logging.
     */
    protected static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;

    /**
     * Zero selects the fast or resume path and any other value the slow path; nextElement checks
     * it again to pick the TSyncId constructor.
     */
    protected int _fillMode;

    /**
     * Look-ahead flag: true means the cursor sits on an unread row or the suspend iterator
     * reported another element.
     */
    protected boolean _hasNext;

    /**
     * Null in resume mode and once all rows have been read, because every exhausted cursor is
     * closed and cleared.
     */
    protected Cursor _managedCursor;

    /**
     * Non-null only while a resume is running, and it takes priority over the cursor in
     * nextElement.
     */
    protected SelectInIterator _suspendIterator;

    protected IFields _fields;

    /**
     * A value of -1 means unknown, which makes getCount run its own query.
     */
    protected int _count = -1;

    protected Uri _enumUri;

    /**
     * Cleared by close, after which the instance no longer holds a context to query with.
     */
    protected Context _context;

    public BAbstractNativeEnumeration(Context context) {
        _context = context;
    }

    @Override
    public void setEnumerationParams(final int fillMode, final IFields fields, final ListIAdditionalPIM additionalPim,
        final List<Long> suspendIds) throws PIMException
    {
        // Initialize class members
        _fillMode = fillMode;
        _fields = fields;
        
        // The URI is resolved on first use and reused; a PIMException from getEnumUri propagates
        // to the caller.
        if (_enumUri == null) {
            _enumUri = getEnumUri();
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG+"setEnumerationParams, enum URI = "+_enumUri);
            }
        }

        // Cancel current resume, if any
        if (_suspendIterator != null)
        {
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "setEnumerationParams: closing suspend iterator (server probably refuses the resume with status 508)");
            // The previous iterator and cursor are closed before being replaced so that repeated
            // calls don't leave open resources.
            _suspendIterator.close();
            _suspendIterator = null;
        }

        // Cancel current cursor, if any
        if (_managedCursor != null)
        {
            _managedCursor.close();
            _managedCursor = null;
        }

        // Fill mode 0 with a non-null id list resumes; fill mode 0 without a list runs the fast
        // query.
        if (_fillMode == 0)
        {
            // No support for filter. This implementation just ignores the value.
            if (suspendIds != null)
            {
                // Prepare a suspended enumeration
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG+"setEnumerationParams, resume count = " + suspendIds.size());
                }
                // _count is not set on this path, so it keeps whatever value it held before.
                _suspendIterator =
                    new SelectInIterator(_context, _enumUri, getProjection(),
                        getSuspendSelection(), null, suspendIds.iterator(), suspendIds.size());
            }
            else
            {
                // No support for field filtering.
                if (CoreConfig.CALLS_SQL_DEBUG) {
                    SqlTools.logCall(TAG, "setEnumerationParams query uri="+_enumUri, StackTools.caller());
                }
                // The count comes from this cursor, so a later getCount needs no extra query.
                _managedCursor = _context.getContentResolver().query(_enumUri, getProjection(),
                    getFastSelection(), null, null);
                _count = _managedCursor.getCount();
            }
        }
        else
        {
            // No support for filter. This implementation just ignores the value.
            if (CoreConfig.CALLS_SQL_DEBUG) {
                Log.w(CoreConfig.TAG_APP, TAG + "setEnumerationParams query uri="+_enumUri+", CALLER="+StackTools.caller());
            }
            _managedCursor = _context.getContentResolver().query(_enumUri, getProjection(),
                getSlowSelection(), null, null);

            _count = _managedCursor.getCount();

            // If an array has been passed as input parameter to be filled in, fill it.
            if (suspendIds != null)
            {
                // The list is cleared only if the query returned rows. For example, a list holding
                // [5, 9] with rows 3 and 7 becomes [3, 7], but an empty result leaves [5, 9]
                // unchanged.
                if (_managedCursor.moveToFirst())
                {
                    // Prepare the array to be filled
                    suspendIds.clear();
                    // Read all elements
                    do {
                        suspendIds.add(_managedCursor.getLong(getColumnIndex(EnumColumn.ID)));
                    } while (_managedCursor.moveToNext());
                }
            }

        }
        
        // Initialize the iterator
        _hasNext = false;
        
        // In resume mode the cursor is null, so an empty suspend iterator leaves _hasNext false.
        if (_suspendIterator != null && _suspendIterator.hasNext())
        {
            // The suspend iterator has data
            _hasNext = true;
        }
        else
        {
            if (_managedCursor != null)
            {
                // Positioning on the first row here lets nextElement read immediately and advance
                // afterwards.
                _hasNext = _managedCursor.moveToFirst();
                
                if (!_hasNext) {
                    // No more data -> close
                    _managedCursor.close();
                    _managedCursor = null;
                }
            }
        }

    }

    @Override
    public int getCount() {
        // The count is found lazily with the slow selection and an empty projection, regardless of
        // the fill mode.
        if (_count < 0) {
            Cursor c = null;
            try {
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.TAG_APP, TAG + "getCount: no count available, determine it now.");
                }
                if (CoreConfig.CALLS_SQL_DEBUG) {
                    SqlTools.logCall(TAG, "getCount query uri="+_enumUri, StackTools.caller());
                }
                
                if (_enumUri == null) {
                    _enumUri = getEnumUri();
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG+"getCount, enum URI = "+_enumUri);
                    }
                }
    
                c = _context.getContentResolver().query(_enumUri, new String[] {},
                            getSlowSelection(), null, null);
    
                // A null cursor leaves _count negative, and the clamp below turns it into 0.
                if (c != null)
                    _count = c.getCount();
            } catch (PIMException e) {
                // Failures resolving the URI or selection are logged and swallowed rather than
                // thrown.
                Log.e(CoreConfig.TAG_APP, TAG + "getCount: PIM exception.", e);
            } finally {
                if (c != null)
                    c.close();
            }
        }
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "getCount: " + _count);

        // Storing the clamped 0 means later calls return 0 without querying again.
        if (_count < 0)
            _count = 0;

        return _count;
    }

    @Override
    public boolean hasMoreElements()
    {
        return _hasNext;
    }

    @Override
    public TSyncId nextElement() {
        // The enumeration ends by returning null rather than by throwing NoSuchElementException.
        if (!_hasNext || (_managedCursor == null && _suspendIterator == null))
        {
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "nextElement: no more elements");
            return null;
        }

        if (_suspendIterator != null)
        {
            // A null cursor from the iterator also ends the enumeration and releases it.
            Cursor suspendCursor = _suspendIterator.next();
            long id = -1;

            try {
                if (suspendCursor == null)
                {
                    _hasNext = false;
                    _suspendIterator.close();
                    _suspendIterator = null;
                    return null;
                }

                id = suspendCursor.getLong(getColumnIndex(EnumColumn.ID));

                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "nextElement: suspended mode, next id = " + id);
                }

                // A SYNC1 value above zero gives state 2 and anything else gives 1; for example, 3
                // gives 2 and 0 gives 1.
                final int tmp = suspendCursor.getInt(getColumnIndex(EnumColumn.SYNC1));
                final Object pimContact = createItem(suspendCursor);
                final TSyncId resultEnum = new TSyncId(Long.toString(id), (tmp > 0) ? 2 : 1, pimContact);

                // Prepare the next iteration
                _hasNext = _suspendIterator.hasNext();

                // The next hasNext check runs right after the current element, so an exhausted
                // iterator is closed before this item is returned.
                if (!_hasNext)
                {
                    // No more data -> close
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "nextElement: Cannot find next item");
                    _suspendIterator.close();
                    _suspendIterator = null;
                }

                return resultEnum;
            }
            catch (PIMException e)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "nextElement: error loading suspended item with id = " + id);

                // The failure surfaces as NoSuchElementException carrying the PIM message, and the
                // iterator is left open.
                throw new NoSuchElementException(e.getMessage());
            }
        }

        // The finally block advances the cursor even when createItem throws, so a failing row is
        // skipped on the next call and the cursor is closed after the last row.
        try
        {
            TSyncId resultEnum = null;

            if (_fillMode == 0)
            {
                final long id = _managedCursor.getLong(getColumnIndex(EnumColumn.ID));
                final int deleted = _managedCursor.getInt(getColumnIndex(EnumColumn.DELETED));
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "nextElement: fast sync mode, next id = " + id);
                }
                
                // Deleted rows yield STATE_DELETED with no item, and createItem is never called
                // for them.
                if (deleted > 0)
                {
                    resultEnum = new TSyncId(Long.toString(id), TSyncId.STATE_DELETED, null);
                }
                else
                {
                    final int tmp = _managedCursor.getInt(getColumnIndex(EnumColumn.SYNC1));

                    Object pimContact;
                    try
                    {
                        pimContact = createItem(_managedCursor);

                        resultEnum = new TSyncId(Long.toString(id), (tmp > 0) ? 2 : 1, pimContact);
                    }
                    catch (PIMException e)
                    {
                        throw new NoSuchElementException(e.getMessage());
                    }
                }
            }
            else
            {
                try
                {
                    final long id = _managedCursor.getLong(getColumnIndex(EnumColumn.ID));

                    final Object pimContact = createItem(_managedCursor);

                    // Slow mode uses the two-argument constructor, so SYNC1 is not read and no
                    // state is passed.
                    resultEnum = new TSyncId(Long.toString(id), pimContact);

                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "nextElement: slow sync mode, next id = " + id);
                    }
                }
                catch (PIMException e)
                {
                    throw new NoSuchElementException(e.getMessage());
                }
            }

            return resultEnum;
        }
        finally
        {
            // Prepare the next iteration
            _hasNext = _managedCursor.moveToNext();

            if (!_hasNext)
            {
                // No more data -> close
                _managedCursor.close();
                _managedCursor = null;
            }
        }
    }

    @Override
    public void close() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "close()");

         // Each resource is cleared after closing, so a second close skips it.
         if (_managedCursor != null) {
             _managedCursor.close();
             _managedCursor = null;
         }

        if (_suspendIterator != null) {
            _suspendIterator.close();
            _suspendIterator = null;
        }
        _context = null;
    }

    /**
     * Called at most once per instance, by whichever of setEnumerationParams or getCount first
     * finds the URI unset.
     */
    protected abstract Uri getEnumUri() throws PIMException;
    
    // Enum internal classes
    //**********************
    protected enum EnumColumn {
        /**
         * Logical columns that subclasses map to projection indexes; this class reads only ID,
         * DELETED and SYNC1.
         */
        ID, DELETED, SYNC1, SYNC2, VERSION, SYNC3
    };
    
    /**
     * Must return the index of the column within getProjection's array, because every cursor read
     * here uses it directly.
     */
    protected abstract int getColumnIndex(EnumColumn column);
    
    protected abstract String[] getProjection();
    
    /**
     * Used only for fill mode 0 without resume ids, and its rows must include DELETED.
     */
    protected abstract String getFastSelection();
    
    /**
     * Used by the non-zero fill modes and by getCount, so the count reflects this selection.
     */
    protected abstract String getSlowSelection();
    
    /**
     * Passed to SelectInIterator together with the resume ids.
     */
    protected abstract String getSuspendSelection();
    
    /**
     * nextElement advances the cursor itself after this returns, so moving the cursor here would
     * skip rows.
     */
    protected abstract Object createItem(Cursor managedCursor) throws PIMException;
}
