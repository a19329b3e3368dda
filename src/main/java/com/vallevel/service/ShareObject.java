package com.vallevel.service;

/**
 * An object a service component shares with the components created after it, under a name.
 */
public class ShareObject
{
	private final String _name;

	private final Object _shareObject;

	public ShareObject(String a_Name, Object a_ShareObject)
	{
		_name = a_Name;
		_shareObject = a_ShareObject;
	}

	public String getName()
	{
		return _name;
	}

	public Object getShareObject()
	{
		return _shareObject;
	}
}
