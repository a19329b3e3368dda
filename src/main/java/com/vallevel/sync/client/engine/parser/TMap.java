package com.vallevel.sync.client.engine.parser;

public class TMap
{
	public int CmdId;
	public TSourceTarget Target;
	public TSourceTarget Source;
	public TMapItem[] Items;
}
