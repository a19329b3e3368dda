package com.vallevel.sync.client.engine.engineclient;

import java.io.IOException;

/**
 * Error of the sync engine, carrying an integer type code (and an optional message and item id).
 * It is an IOException: the WBXML parser's event handlers raise it through the parser's IOException.
 */
public class SyncException extends IOException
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
