/*
 * Plain holder for a put command. getMetaInf returns null unless Type is set, and getItem returns
 * a new item holding only Source, to which the writer then attaches DevInf.
 */
package com.vallevel.sync.client.engine.parser;

public class TPut
{
	public int CmdId;
	public boolean NoResponse;
	public TSourceTarget Source;
	public TDevInf DevInf;
	public String Type;
	public String Lang;
	
	public TPut()
	{
		 // DevInf starts out non-null, so a default put writes a device info item unless the field
		 // is cleared.
		 DevInf = new TDevInf();
		 Source = new TSourceTarget ();
		 NoResponse = false;
	}
	
	public TMetaInf getMetaInf ()
	{
		TMetaInf meta = new TMetaInf();
		if (Type != null)
		{
			meta.Type = Type;
			return meta;
		}
		return null;
	}
	
	public TItem getItem ()
	{
		TItem item = new TItem ();
		item.Source = Source ;
		return item;
	}
}
