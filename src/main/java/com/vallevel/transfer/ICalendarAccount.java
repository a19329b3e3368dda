package com.vallevel.transfer;

import java.util.List;

/**
 * A calendar account with its calendars.
 */
public interface ICalendarAccount extends IPIMContainer {

    List<ICalendar> getCalendars();
}
