package com.vallevel.sync.client.engine.parser;

public class TResults extends TCmd
{
	public int MsgRef;
	public int CmdRef;
	public String TargetRef;
	public TMetaInf Meta;

	public TResults()
	{
	}

	public TResults(String targetRef)
	{
		TargetRef = targetRef;
	}

	public TMetaInf getMetaInf()
	{
		if (Meta != null)
			return Meta;
		if (EncodingType == null && Size <= 0 && Offset <= 0)
			return null;
		TMetaInf meta = new TMetaInf();
		meta.Type = EncodingType;
		meta.Version = EncodingVersion;
		if (Size > 0)
			meta.Size = Integer.toString(Size);
		if (Offset > 0)
			meta.EMI = Integer.toString(Offset);
		return meta;
	}
}
