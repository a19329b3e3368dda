package com.vallevel.sync.client.pim.api;

/**
 * The list does not support the field.
 */
public class UnsupportedFieldException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private int _field;

	public UnsupportedFieldException()
	{
	}

	public UnsupportedFieldException(String message)
	{
		super(message);
	}

	public UnsupportedFieldException(String message, int field)
	{
		super(message);
		_field = field;
	}

	public int getField()
	{
		return _field;
	}
}
