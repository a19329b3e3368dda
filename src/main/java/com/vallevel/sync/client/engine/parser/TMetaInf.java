package com.vallevel.sync.client.engine.parser;

/**
 * Meta information of a command or item (MetInf code page); every value is kept as text.
 */
public class TMetaInf
{
	public String MaxMsgSize;
	public String MaxObjSize;
	public String Type;
	public String Format;
	public String Version;
	public String Size;
	public String EMI;
	public String NextNonce;
	public String Next;
	public String Last;
	public boolean FieldLevel;
}
