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
	/** Offset of this part's data in an item sent in several parts (sent as the Meta EMI). */
	public int Offset;
	public boolean NoResponse;
}
