package com.vallevel.sync.client.engine.engineclient;

/**
 * Error of the sync engine, carrying an integer type code (and an optional message and item id).
 */
public class SyncException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int _exceptionType;
	private String _id;

	public SyncException(int type)
	{
		_exceptionType = type;
	}

	public SyncException(int type, String msg)
	{
		super(msg);
		_exceptionType = type;
	}

	/** An error about one item: its id comes with the exception. */
	public SyncException(int type, String msg, String id)
	{
		this(type, msg);
		_id = id;
	}

	public String getId()
	{
		return _id;
	}

	public int getExceptionType()
	{
		return _exceptionType;
	}
}
