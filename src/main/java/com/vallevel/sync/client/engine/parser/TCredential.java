package com.vallevel.sync.client.engine.parser;

public class TCredential
{
	public String Type;
	public String Format;
	public String Data;

	public TMetaInf getMetaInf()
	{
		if (Type == null && Format == null)
			return null;
		TMetaInf meta = new TMetaInf();
		meta.Type = Type;
		meta.Format = Format;
		return meta;
	}
}
