package com.vallevel.sync.client.engine.engineclient;

/**
 * Error of the sync engine, carrying an integer type code (and an optional message).
 */
public class SyncException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int _exceptionType;

	public SyncException(int type)
	{
		_exceptionType = type;
	}

	public SyncException(int type, String msg)
	{
		super(msg);
		_exceptionType = type;
	}

	public int getExceptionType()
	{
		return _exceptionType;
	}
}
