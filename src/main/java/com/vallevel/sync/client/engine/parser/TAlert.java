/*
 * Holds an alert either as flat fields (source, target, sync anchors, maximum object size) or as
 * items, and converts between the two forms. getItem builds an item from the fields when no item
 * exists, and syncInit copies the first item back into the fields. The two methods work in
 * opposite directions, one for writing and one after parsing.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;

import com.vallevel.app.CoreConfig;

public class TAlert
{
	public int CmdId;
	public boolean NoResponse;
	//
	public TSourceTarget Source;
	public TSourceTarget Target;
	//
	public int SyncMode;
	// Meta field
	public String LastSync;
	public String NewSync;
	public int MaxObjSize;
	//
	public TItem[] Items;
	
	public TAlert ()
	{
		super ();
		Source = new TSourceTarget ();
		Target = new TSourceTarget ();
	}
	
	public TItem getItem()
	{
		// An existing first item is returned unchanged, and the flat fields are then ignored.
		if ((Items != null)&& (Items.length > 0)&&(Items[0] != null))
			return Items[0];
		TItem item = new TItem ();
		item.Source = Source;
		item.Target = Target;
		if (LastSync != null || NewSync != null)
		{
			item.Meta = new TMetaInf ();
			item.Meta.Last = LastSync;
			item.Meta.Next = NewSync;
		}
		// A MaxObjSize of 0 or less is left out of the meta.
		if (MaxObjSize > 0)
		{
			if (item.Meta == null) item.Meta = new TMetaInf ();
			item.Meta.MaxObjSize = Integer.toString (MaxObjSize);
		}
		return item;
	}
	
	public void syncInit() 
	{
		// Items must have a first element, and its Source and Target replace the current fields.
		Source = Items[0].Source;
		Target  = Items[0].Target;
		if (Items[0].Meta != null)
		{
			LastSync = Items[0].Meta.Last;
			NewSync  = Items[0].Meta.Next;
			if (Items[0].Meta.MaxObjSize != null)
			{
				try
				{
					MaxObjSize = Integer.parseInt(Items[0].Meta.MaxObjSize);
				}
				catch (NumberFormatException f)
				{
					// An unparsable MaxObjSize is logged, and the previous value is kept.
					Log.e (CoreConfig.TAG_APP, "SYNC - syncInit: exception", f);
				}
			}
		}
	}
}
