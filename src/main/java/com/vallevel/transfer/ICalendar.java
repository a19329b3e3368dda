package com.vallevel.transfer;

/**
 * A calendar of a calendar account.
 */
public interface ICalendar extends IPIMContainer {
}
