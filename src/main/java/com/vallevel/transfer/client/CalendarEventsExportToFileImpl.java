package com.vallevel.transfer.client;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.event.BEventConnector;

import java.io.IOException;
import java.util.HashMap;

/**
 * Export cursor over the calendar events of the phone; each item is the event as a vCalendar.
 */
public class CalendarEventsExportToFileImpl extends BPIMItemsExportToFileImpl {

	public CalendarEventsExportToFileImpl(Context context) {
		try {
			mConnector = BConnectorFactory.newConnector(context, BEventConnector.class.getName(), 2048, new HashMap<String, String>(), null, null);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "CalendarEventsExportToFileImpl", e);
		}
	}
}
