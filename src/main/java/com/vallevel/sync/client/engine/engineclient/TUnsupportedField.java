package com.vallevel.sync.client.engine.engineclient;

/**
 * A field (or field attribute) of a received item that the local store does not support.
 */
public class TUnsupportedField
{
	public String FieldName;
	public String FieldAttr;
	public int FieldId;
	public int AttrId;
	public int Reason;
}
