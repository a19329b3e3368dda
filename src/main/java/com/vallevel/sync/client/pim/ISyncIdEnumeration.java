package com.vallevel.sync.client.pim;

import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;

import java.util.Enumeration;
import java.util.List;

/**
 * Ids of the items of a PIM list, read from the store.
 */
public interface ISyncIdEnumeration extends Enumeration<TSyncId>
{
	void setEnumerationParams(int fillMode, IFields fields, ListIAdditionalPIM additionalPim, List<Long> ids)
			throws PIMException;

	int getCount() throws PIMException;

	void close();
}
