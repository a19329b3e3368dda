package com.vallevel.sync.client.engine.parser;

public class TDSMem
{
	public boolean Shared;
	public int MaxMem;
	public int MaxId;
}
