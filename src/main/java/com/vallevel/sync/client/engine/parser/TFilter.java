/*
 * Holds filter settings and packages them for the writer: the type as a meta block, the record
 * with its grammar as one item, and the field properties with their type as another item.
 */
package com.vallevel.sync.client.engine.parser;

public class TFilter
{
	public String Type;
	public String FilterType;
	public String Record;
	public String RecordGrammar;
	public String FieldType;
	public TProperty[] FieldProperties;
	
	/**
	 * Always returns a meta object, even when Type is null.
	 */
	public TMetaInf getMetaInf()
	{
		TMetaInf meta = new TMetaInf();
		meta.Type = Type;
		return meta;
	}
	
	public TItem getItemRecord ()
	{
		TItem item = new TItem ();
		if ((RecordGrammar != null)&&(RecordGrammar.length() > 0))
		{
			item.Meta = new TMetaInf ();
			item.Meta.Type = RecordGrammar;
		}
		if ((Record != null)&&(Record.length() > 0))
		{
			// getBytes with no argument encodes with the platform default charset.
			item.Data = Record.getBytes ();
		}
		return item;
	}

	public TItem getItemField ()
	{
		TItem item = new TItem ();
		if ((FieldType != null)&&(FieldType.length() > 0))
		{
			item.Meta = new TMetaInf ();
			item.Meta.Type = FieldType;
		}
		if ((FieldProperties != null)&&(FieldProperties.length > 0))
		{
			item.Properties = FieldProperties;
		}
		return item;
	}
}
