package com.vallevel.sync.client.pim.api;

/**
 * A calendar event, with its repeat rule.
 */
public interface Event extends PIMItem
{
	RepeatRule getRepeat();

	void setRepeat(RepeatRule rule);
}
