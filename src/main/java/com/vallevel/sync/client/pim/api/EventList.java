package com.vallevel.sync.client.pim.api;

/**
 * A calendar.
 */
public interface EventList extends PIMList
{
	Event createEvent();

	Event importEvent(Event event);

	void removeEvent(Event event) throws PIMException;

	/** The repeat rule fields the calendar keeps for a frequency. */
	int[] getSupportedRepeatRuleFields(int frequency);
}
