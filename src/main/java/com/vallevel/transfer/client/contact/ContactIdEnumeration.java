/*
 * Supplies the sync engine with the ids of visible contacts, meaning rows of the Contacts table
 * whose IN_VISIBLE_GROUP is above 0, in ascending _ID order, each wrapped in a TSyncId. The cursor
 * opens lazily on the first setEnumerationParams or getCount call and is reused until it runs out
 * or close() is called. _hasNext tells whether the cursor currently sits on a row. nextElement
 * reads that row and then advances, closing the cursor after the last row, so the next
 * setEnumerationParams or getCount runs a fresh query.
 */
package com.vallevel.transfer.client.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;

import java.util.List;

/**
 * Enumeration of the visible contacts of the device
 * 
 */
public class ContactIdEnumeration implements ISyncIdEnumeration {
    private static final String TAG = "ContactIdEnumeration - ";

    /**
     * Only _ID is fetched, so ID_COLUMN_INDEX 0 always points at it.
     */
    private static String[] PROJECTION = new String[] {BaseColumns._ID};
    private static int ID_COLUMN_INDEX = 0;
    
    /**
     * True only while the cursor is positioned on a row that has not yet been returned.
     */
    protected boolean _hasNext;
    protected Cursor _managedCursor;
    protected int mFillMode;
    protected IFields mFields;
    protected ListIAdditionalPIM mListIAdditionalPIM;
    
    protected Context _context;
    protected BContactList _contactList;
    
    public ContactIdEnumeration(Context context, BContactList contactList) {
        super();
        this._context = context;
        this._contactList = contactList;
    }

    /**
     * Does nothing while a cursor is already open. A null cursor from the resolver becomes a
     * PIMException.
     */
    private void initEnumeration() throws PIMException {
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG
                + "initEnumeration, "
                + (_managedCursor == null ? "not yet initialized"
                    : "already initialized"));
        if (_managedCursor == null) {
            // Ascending order keeps the id sequence stable between passes over the same data.
            String orderBy = BaseColumns._ID + " ASC";
            _managedCursor = _context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + ">0",
                    null, orderBy);
            
            if (_managedCursor == null) {
                // Fail to create cursor
                Log.e(CoreConfig.TAG_APP, TAG
                        + "initEnumeration: cursor is null.");
                throw new PIMException(
                        "RawContacts query returns a null cursor",
                        7);
            }
            
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG
                        + "initEnumeration: # of contacts: "
                        + _managedCursor.getCount());
            
            // An empty result sets _hasNext to false and releases the cursor immediately.
            if (_managedCursor.moveToFirst()) {
                _hasNext = true;
            } else {
                _hasNext = false;
                close();
            }
        }
    }
    
    
    public void close() {
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "close()");
        if (_managedCursor != null) {
            _managedCursor.close();
            _managedCursor = null;
        }
    }

    /**
     * Stores the fill mode, fields and additional list, then opens the cursor if none is open.
     */
    public void setEnumerationParams(int fillMode,
            IFields a_IFieldsToExtract,
            ListIAdditionalPIM listIAdditionalPIM, List<Long> allIDs)
            throws PIMException {
        mFillMode = fillMode;
        mFields = a_IFieldsToExtract;
        mListIAdditionalPIM = listIAdditionalPIM;
        
        initEnumeration();
    }

    public int getCount() throws PIMException {
        initEnumeration();
        // Gives -1 when no cursor remains after initialisation, which happens when the query
        // returned no rows.
        return _managedCursor != null ? _managedCursor.getCount() : -1;
    }

    public boolean hasMoreElements() {
        return _hasNext;
    }

    /**
     * Returns null once the enumeration is exhausted or closed.
     */
    public TSyncId nextElement() {
        if (_hasNext && _managedCursor != null) {
            try {
                final TSyncId syncId = new TSyncId(Long
                        .toString(_managedCursor
                                .getLong(ID_COLUMN_INDEX)), 0, null);
                return syncId;
            } finally {
    // Runs in finally so each call consumes exactly one row. Moving past the last row closes the
    // cursor.
    _hasNext = _managedCursor.moveToNext();
    if (_hasNext == false)
        this.close();
}
        }
        return null;
    }
}
