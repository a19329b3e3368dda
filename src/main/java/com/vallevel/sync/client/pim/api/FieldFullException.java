package com.vallevel.sync.client.pim.api;

/**
 * A value was added to a field that already holds its maximum number of values.
 */
public class FieldFullException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private int _field;

	public FieldFullException()
	{
	}

	public FieldFullException(String message)
	{
		super(message);
	}

	public FieldFullException(String message, int field)
	{
		super(message);
		_field = field;
	}

	public int getField()
	{
		return _field;
	}
}
