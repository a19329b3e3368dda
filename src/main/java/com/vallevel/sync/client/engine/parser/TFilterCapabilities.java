package com.vallevel.sync.client.engine.parser;

public class TFilterCapabilities
{
	public String Type;
	public String Version;
	public String[] KeyWords;
	public String[] PropNames;
}
