package com.vallevel.sync.client.connector.event;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.tools.calendar.CalendarTools;

/** 
 * This class wraps a Cursor and adapts it to an Enumeration of events,
 * selecting them by the calendar account of the event list.
 * 
 */
public class CalendarEventEnumeration extends EventEnumeration {
	private static final String TAG = "SYNC - CalendarEventEnumeration - ";
	private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;

	/**
	 * Only use the BEventList instance (not the built-in one)
	 * 
	 * @param context
	 * @param pList
	 */
	protected CalendarEventEnumeration(Context context, BEventList pList) {
		super(context, pList);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "new instance.");
	}

	/**
	 * Selection by calendar account; the given calendar id is ignored.
	 */
    @Override
    protected String getCalendarSelection(long calendarId) {
    	return CalendarTools.Events.getCalendarSelection(_pimList.getCalendarAccount(), -1, _pimList._bFilterBirtDay);
	}
	
	@Override
	protected Cursor getList() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getList");
		if (_pimList.getCalendarAccount() == null) {
			// Without a calendar account the result is an empty list.
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getList: failed to retrieve local calendar account. Returning empty set.");
			// A column-less empty cursor makes initEnumeration see no first row and close at once.
			return new MatrixCursor(new String[0]);
		}
		if (_filterRecord == null) {
			String sel = getCalendarSelection(-1L);
			return _context.getContentResolver().query(CalendarTools.Events.getUri(), CalendarTools.Events.PROJECTION, sel, null, null);
		} else { // WARNING: filter ignores calendarId
			// Sync Dates since/before are supplied by _filterRecord
			long since = _filterRecord._sinceTime;
			long before = _filterRecord._beforeTime;
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getList: retrieving events with calendar account " + _pimList.getCalendarAccount());
			// Build Selection with calendar account
			String sel = CalendarTools.Instances.getCalendarSelection(_pimList.getCalendarAccount(), -1, _pimList._bFilterBirtDay);
			return CalendarTools.Instances.query(_context.getContentResolver(), CalendarTools.Instances.PROJECTION, sel, null, since, before, "event_id");
		}
	}
}
