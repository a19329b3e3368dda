package com.vallevel.sync.client.engine.parser;

public class TSyncHeader
{
	public String VersionDtd;
	public String VersionProto;
	public String SessionId;
	public int MsgId;
	public TSourceTarget Source;
	public TSourceTarget Target;
	public String ResponseUri;
	public boolean NoResponse;
	public TCredential Credential;
	public int MaxMsgSize;

	public TMetaInf getMetaInf()
	{
		if (MaxMsgSize <= 0)
			return null;
		TMetaInf meta = new TMetaInf();
		meta.MaxMsgSize = Integer.toString(MaxMsgSize);
		return meta;
	}
}
