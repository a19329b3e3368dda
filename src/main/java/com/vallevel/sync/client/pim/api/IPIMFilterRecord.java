package com.vallevel.sync.client.pim.api;

/**
 * Restricts the items of a list taking part in a sync.
 */
public interface IPIMFilterRecord
{
	/** The filter as sent to the server in a Filter Record, or null. */
	String getFilterRecord();

	/** True when the item is outside the filter and must be left out. */
	boolean isItemExcluded(PIMItem item);
}
