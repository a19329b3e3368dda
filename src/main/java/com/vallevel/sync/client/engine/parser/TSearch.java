package com.vallevel.sync.client.engine.parser;

public class TSearch
{
	public int CmdId;
	public boolean NoResponse;
	public boolean NoResults;
	public TSourceTarget Target;
	public TSourceTarget Source;
	public TMetaInf Meta;
	public String Data;
}
