package com.vallevel.tools.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.transfer.EPIMAccountFilter;
import com.vallevel.transfer.ICalendar;
import com.vallevel.transfer.IPIMContainer;
import com.vallevel.transfer.client.event.CalendarAccountImpl;
import com.vallevel.transfer.client.event.CalendarImpl;
import com.vallevel.transfer.impl.PIMContainerDisplayAttributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calendar accounts, calendars and event counts of the phone's calendar provider.
 */
public class CalendarAccountTools
{
	private static final String TAG = "CalendarAccountTools - ";

	private static final int ACCESS_CONTRIBUTOR = CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;

	/** The calendar accounts that hold at least one calendar; SIM accounts have none. */
	public static List<IPIMContainer> getCalendarAccountsFromSystem(Context a_Context, EPIMAccountFilter a_Filter)
	{
		List<IPIMContainer> result = new ArrayList<IPIMContainer>();
		if (a_Filter == EPIMAccountFilter.TYPE_SIM)
		{
			return result;
		}
		Map<String, CalendarAccountImpl> accounts = new LinkedHashMap<String, CalendarAccountImpl>();
		Cursor cursor = null;
		try
		{
			cursor = a_Context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
							CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL }, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				String name = cursor.getString(0);
				String type = cursor.getString(1);
				String key = name + "/" + type;
				boolean readWrite = cursor.getInt(2) >= ACCESS_CONTRIBUTOR;
				CalendarAccountImpl account = accounts.get(key);
				if (account == null)
				{
					accounts.put(key, new CalendarAccountImpl(key, name, type, readWrite, null));
				}
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "getCalendarAccountsFromSystem", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		result.addAll(accounts.values());
		return result;
	}

	/** The calendars of one account. */
	public static List<ICalendar> getCalendarFromCalendarAccount(Context a_Context, String a_AccountName, String a_AccountType, EPIMAccountFilter a_Filter)
	{
		List<ICalendar> result = new ArrayList<ICalendar>();
		Cursor cursor = null;
		try
		{
			cursor = a_Context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
							CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CALENDAR_COLOR },
					CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
					new String[] { a_AccountName, a_AccountType }, null);
			while (cursor != null && cursor.moveToNext())
			{
				String name = cursor.getString(1);
				result.add(new CalendarImpl(cursor.getString(0), name, a_AccountType, cursor.getInt(2) >= ACCESS_CONTRIBUTOR,
						new PIMContainerDisplayAttributes(name, null, cursor.getInt(3))));
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "getCalendarFromCalendarAccount", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/** Number of events of a calendar that are not deleted. */
	public static long getEventItemsCount(Context a_Context, String a_CalendarId)
	{
		Cursor cursor = null;
		try
		{
			cursor = a_Context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] { CalendarContract.Events._ID },
					CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DELETED + "=0", new String[] { a_CalendarId }, null);
			return cursor != null ? cursor.getCount() : 0;
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "getEventItemsCount", e);
			return 0;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
}
