package com.vallevel.sync.client.pim;

/**
 * A parsed line of a vCard/vCalendar object: its name, its TYPE, CHARSET and ENCODING parameters
 * and its ';'-separated values.
 */
public class TVObjectField
{
	public String Name;
	public String Type;
	public String Charset;
	public String Encoding;
	public String[] Value;
}
