package com.vallevel.tools;

/**
 * Thrown by an enumeration whose next element cannot be read; keeps the id of that element.
 */
public class InvalidNextElementException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String _id;

	public InvalidNextElementException(String a_Message, String a_Id)
	{
		super(a_Message);
		_id = a_Id;
	}

	public String getId()
	{
		return _id;
	}
}
