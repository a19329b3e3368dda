package com.vallevel.sync.client.engine.parser;

public class TGet
{
	public int CmdId;
	/** Id of the message that carried the Get, set by the receiver. */
	public int MsgId;
	public boolean NoResponse;
	public String Lang;
	public String Type;
	/** Name of the remote database (and its parameters), sent as the Meta EMI. */
	public String EMI;
	public TItem[] Items;

	public TMetaInf getMetaInf()
	{
		if (Type == null && EMI == null)
			return null;
		TMetaInf meta = new TMetaInf();
		meta.Type = Type;
		meta.EMI = EMI;
		return meta;
	}
}
