/*
 * Calendar variant of the base sync service: it keeps the base creation steps and reports the
 * calendar authority.
 */
package com.vallevel.sync.client.android.syncadapter;

import com.vallevel.tools.calendar.CalendarTools;

public abstract class SyncAdapterCalendarService extends BAbstractSyncAdapterService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected String getAuthority() {
        return CalendarTools.Calendars.AUTHORITY;
    }
}
