package com.vallevel.sync.client.connector.event;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.tools.InvalidNextElementException;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.Enumeration;

/** 
 * This class wraps a Cursor and adapts it to an Enumeration of events,
 * selecting them by the calendar id used for sync.
 * @see CalendarEventEnumeration 
 */
public class EventEnumeration implements Enumeration<TSyncId> {
	private static final String TAG = "SYNC - EventEnumeration - ";
	private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	
	protected boolean _bHasNext;
	protected int _fillMode;
	protected BEventConnector.TEventFilter _filterRecord = null;
	protected IFields _fields;
	protected Cursor _managedCursor;
	protected BEventList _pimList;
	protected Context _context;
	protected Integer _count;
	protected long _prevEventId;
	
	protected EventEnumeration(Context context, BEventList pList) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration: new instance.");
		_context = context;
		_pimList = pList;
	}

	protected String getCalendarSelection(long calendarId) {
		return CalendarTools.Events.getCalendarSelection(null, calendarId, _pimList._bFilterBirtDay);
	}
	
	protected void initEnumeration() {
		if (_managedCursor == null) {
			// getList may return null from the content resolver; nothing is then enumerated.
			_managedCursor = getList();
			if (_managedCursor == null) {
				_bHasNext = false;
				return;
			}
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration: cursor size=" + _managedCursor.getCount());
        	// Initialize cursor
			if(_managedCursor.moveToFirst()) {
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "initEnumeration: moveToFirst() succeeds.");
	    		_bHasNext = true;
	    	} else {
	    		Log.w(CoreConfig.TAG_APP, TAG + "initEnumeration: moveToFirst() failed.");
	    		_bHasNext = false;
	    		// Closing here leaves _managedCursor null, so a later call would run the query
	    		// again.
	    		close();
	    	}
		}
	}
    
    public void close() {
		if (_managedCursor != null){
			_managedCursor.close();
			_managedCursor = null;
		}
    }

	public void setEnumerationParams(int fillMode, IFields fields, IPIMFilterRecord filter){
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setEnumerationParams");
		_fillMode = fillMode;
		_fields = fields;
		_prevEventId = -1;
		if (filter instanceof BEventConnector.TEventFilter){
			_filterRecord = (BEventConnector.TEventFilter)filter;
		}
		// getList reads _filterRecord, so the filter has to be stored before the cursor is opened;
		// the cursor is opened only once, so a later call will not change the filter.
		initEnumeration();	// important! let's be sure initialization occurs after filter has been set
	}

	protected Cursor getList() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getList");
		long calendarId = CalendarTools.loadCalendarIdForSync(_context);
        if (calendarId == -1) {
        	// Without a local calendar the result is an empty list.
        	if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getList: failed to retrieve local calendar id. Returning empty set.");
			return new MatrixCursor(new String[0]);
		}
		if (_filterRecord == null) {
			String sel = getCalendarSelection(calendarId);
			return _context.getContentResolver().query(CalendarTools.Events.getUri(), CalendarTools.Events.PROJECTION, sel, null, null);
		} else {
			// Sync Dates since/before are supplied by _filterRecord
			long since = _filterRecord._sinceTime;
			long before = _filterRecord._beforeTime;
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getList: retrieving events with calendar id " + calendarId);
			// Build Selection with calendar id
			String sel = getCalendarSelection(calendarId);
			return CalendarTools.Instances.query(_context.getContentResolver(), CalendarTools.Instances.PROJECTION, sel, null, since, before, "event_id");
		}
	}

    public int getCount() {
    	// return -1 when no cursor
    	// TODO use a permanent cursor for computing count
    	if (_count != null) {
    		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getCount: return already computed value = " + _count);
    		return (int) _count;
    	}
    	_count = -1;
    	Cursor cursor = null;
		long calendarId = CalendarTools.loadCalendarIdForSync(_context);
    	String sel = getCalendarSelection(calendarId);
        cursor = _context.getContentResolver().query(CalendarTools.Events.getUri(), new String[]{"_id"}, sel, null, null);
    	if (cursor != null){
    		_count = cursor.getCount();
    		cursor.close();
    	}
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getCount: newly computed value = " + _count);
		return _count;
    }

	@Override
	public boolean hasMoreElements() {
		return _bHasNext;
	}
	
	/**
	 * Return the next item
	 */
	@Override
	public TSyncId nextElement() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "nextElement");
		if (!_bHasNext || _managedCursor == null) return null;
		
		TSyncId syncId = null;
		try {
			long eventId = _managedCursor.getLong(0);
			
			// Redirect to next unique id
			while (_prevEventId == eventId) {
				if (_managedCursor.moveToNext()) {
					// At least one element
					eventId = _managedCursor.getLong(0);
				} else {
					// Reached the end of cursor
					break;
				}
			}
			
			// Equal here only when the cursor ran out while skipping repeats; null is then
			// returned with _bHasNext false.
			if (_prevEventId != eventId) {
				_prevEventId = eventId;
				// If we are here, then we have a new unique event ID
				BEvent event = BEvent.createAndLoad(_context, _pimList, _managedCursor, _fields);
	    		// Fill mode 0 returns only id and hash; any other mode also carries the loaded
	    		// event.
	    		if (_fillMode == 0) {
	    			syncId = new TSyncId(event.getId(), 0L, event.hashCode());
	    		} else {
	    			syncId = new TSyncId(event.getId(), event);
	    		}
			}
		} catch (SyncException syncEx) {
			// Engine errors are rethrown unchecked, keeping the message and error id.
			throw new InvalidNextElementException(syncEx.getMessage(), syncEx.getId());
		} finally {
			// The cursor always advances past the row just used, even after an exception, and is
			// closed at its end.
			_bHasNext = _managedCursor.moveToNext();
			if (!_bHasNext) close();
		}
		return syncId;
	}

}
