package com.vallevel.transfer;

/**
 * How a calendar account is shown.
 */
public interface ICalendarDisplayAttributes extends IPIMContainerDisplayAttributes {
}
