package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.calendar.CalendarTools;

import java.util.Map;

public class EventObserver extends BAbstractContentObserver {

    /** The Constant TAG. */
    private static final String TAG = "EventObserver - ";

    @Override
    public void onCreate(Context a_context, Map<String, String> a_parameters) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onCreate");

        super.onCreate(a_context, a_parameters);

        // All three calendar URIs report as EVENT; a burst across them inside the delay window
        // produces one notification carrying the first URI.
        Uri[] uri = { CalendarTools.Events.getUri(), CalendarTools.Reminders.getUri(), CalendarTools.Attendees.getUri() };
        _tabUri = uri;
        // Listeners registered for EVENT receive these changes.
        _type = DataObserversManager.NotificationContentChanged.EVENT;

    }

}
