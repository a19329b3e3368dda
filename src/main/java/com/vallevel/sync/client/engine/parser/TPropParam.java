package com.vallevel.sync.client.engine.parser;

public class TPropParam
{
	public String Name;
	public String DisplayName;
	public String Type;
	public String[] ValEnums;
}
