package com.vallevel.sync.client.pim;

/**
 * One row of a contact's data (a phone, an email, an address, a name...): its type and label, its
 * data columns and whether it is the primary one.
 */
public class TDataType
{
	public int Type;
	public String Label;
	public String Data1;
	public String Data2;
	public String Data3;
	public String Data4;
	public String Data5;
	public String Data6;
	public String Data7;
	public boolean IsPrimary;
	/** Set once a stored row has been matched with a received value. */
	public boolean Used;
}
