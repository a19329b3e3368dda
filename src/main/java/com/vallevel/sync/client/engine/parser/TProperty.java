package com.vallevel.sync.client.engine.parser;

public class TProperty
{
	public String Name;
	public String DisplayName;
	public String Type;
	public int MaxSize;
	public int MaxOccur;
	public boolean NoTruncate;
	public String[] ValEnums;
	public TPropParam[] PropParams;
}
