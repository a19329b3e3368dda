package com.vallevel.sync.client.engine.parser;

/**
 * What the item commands (Add, Replace, Delete, Move) and Results share.
 */
public class TCmd
{
	public int CmdId;
	public TItem[] Items;
	public String EncodingType;
	public String EncodingVersion;
	public int Size;
	public boolean NoResponse;
}
