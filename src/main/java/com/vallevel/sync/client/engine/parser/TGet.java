package com.vallevel.sync.client.engine.parser;

public class TGet
{
	public int CmdId;
	/** Id of the message that carried the Get, set by the receiver. */
	public int MsgId;
	public boolean NoResponse;
	public String Lang;
	public String Type;
	public TItem[] Items;

	public TMetaInf getMetaInf()
	{
		if (Type == null)
			return null;
		TMetaInf meta = new TMetaInf();
		meta.Type = Type;
		return meta;
	}
}
