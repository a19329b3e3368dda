package com.vallevel.sync.client.engine.parser;

public class TSourceTarget
{
	public String LocUri;
	public String LocName;
	public TFilter Filter;
}
