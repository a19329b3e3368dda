package com.vallevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.event.BEventConnector;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.TPimConnectorParameters;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.calendar.CalendarTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A calendar event turned into a vCalendar item by the event connector, and a vCalendar item
 * written back as an event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventVCalendarTest
{
	@Test
	public void eventRoundTrip() throws Exception
	{
		Robolectric.setupContentProvider(FakeCalendarProvider.class, CalendarContract.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		DeviceFactory.createInstance(context);
		ContentResolver resolver = context.getContentResolver();

		ContentValues calendar = new ContentValues();
		calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home");
		calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.org");
		calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
		calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
		calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		calendar.put(CalendarContract.Calendars.VISIBLE, 1);
		long calendarId = Long.parseLong(resolver.insert(CalendarTools.Calendars.getUri(), calendar).getLastPathSegment());
		SharedPreferencesManager prefs = new SharedPreferencesManager(context, "syncmanagerprefsfile");
		CalendarTools.saveCalendarIdForSync(context, prefs, calendarId);
		CalendarTools.saveCalendarAccountForSync(context, prefs, "me@example.org", "com.example");

		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		event.put(CalendarContract.Events.TITLE, "Dentist");
		event.put(CalendarContract.Events.EVENT_LOCATION, "Main Street");
		event.put(CalendarContract.Events.DTSTART, 1767610800000L); // 2026-01-05 11:00 UTC
		event.put(CalendarContract.Events.DTEND, 1767614400000L);
		event.put(CalendarContract.Events.ALL_DAY, 0);
		event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		resolver.insert(CalendarTools.Events.getUri(), event);
		ContentValues standup = new ContentValues();
		standup.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		standup.put(CalendarContract.Events.TITLE, "Standup");
		standup.put(CalendarContract.Events.DTSTART, 1767697200000L); // 2026-01-06 11:00 UTC
		standup.put(CalendarContract.Events.DURATION, "PT30M");
		standup.put(CalendarContract.Events.ALL_DAY, 0);
		standup.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		resolver.insert(CalendarTools.Events.getUri(), standup);

		Map<String, String> params = new HashMap<String, String>();
		params.put("DbName", "calendar");
		IDataConnector connector = BConnectorFactory.newConnector(context, BEventConnector.class.getName(),
				BConnectorFactory.EVENT, params, null, null);
		HashMap<String, Object> init = new HashMap<String, Object>();
		init.put("UI", new TPimConnectorParameters(context, params, null, true, false));
		connector.init(init, null);
		connector.open(201);

		String card = String.join("", ContactVCardTest.readAll(connector));
		assertTrue(card, card.contains("BEGIN:VEVENT"));
		assertTrue(card, card.contains("SUMMARY:Dentist"));
		assertTrue(card, card.contains("LOCATION:Main Street"));
		assertTrue(card, card.contains("DTSTART:20260105T110000Z"));
		assertTrue(card, card.contains("DTEND:20260106T113000Z"));

		TSyncItem received = new TSyncItem();
		received.ServerId = "s9";
		received.EncodingType = "text/x-vcalendar";
		received.Data = ("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lunch\r\n"
				+ "DTSTART:20260106T120000Z\r\nDTEND:20260106T130000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
				.getBytes(StandardCharsets.UTF_8);
		connector.batchModeStart(new ArrayList<String>());
		connector.addEntry(received);
		connector.batchModeEnd();
		connector.close(null);

		Cursor c = resolver.query(CalendarTools.Events.getUri(), new String[] { "dtstart", "dtend", "calendar_id" },
				"title=?", new String[] { "Lunch" }, null);
		try
		{
			assertTrue("the received event is stored", c.moveToFirst());
			assertEquals(1767700800000L, c.getLong(0));
			assertEquals(1767704400000L, c.getLong(1));
			assertEquals(calendarId, c.getLong(2));
		}
		finally
		{
			c.close();
		}
	}
}
