/*
 * Holds the display name, id, created flag and list of left-out fields for a partly transferred
 * item. No code here sets them, so they read null or false until assigned elsewhere.
 */
package com.vallevel.transfer.server.handler.pim;

import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;

import java.util.List;

public class PIMPartiallyTransferredItemImpl implements IPIMPartiallyTransferredItem
{
	protected String						_name;
	protected String						_id;
	protected boolean						_created;
	protected List< IPIMNotTransferredField >	_list;
	
	public String getDisplayName()
	{
		return _name;
	}
	
	public boolean isCreated()
	{
		return _created;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public List< IPIMNotTransferredField > getNotTransferredFields()
	{
		// Returns the stored list itself, so changes a caller makes to it are seen by later
		// callers.
		return _list;
	}
}
