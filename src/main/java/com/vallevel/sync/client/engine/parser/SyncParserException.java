/*
 * Checked exception that carries a numeric failure type, taken from the constants below, and an
 * int parameter. Only the buffer-overflow constructor sets that parameter, to the free size
 * reported by TBufferOverFlow; in every other case it stays 0.
 */
package com.vallevel.sync.client.engine.parser;

public class SyncParserException extends Exception
{
	public static final int QUOTA_EXCEEDED = 1;
	public static final int ITEM_NOT_SUPPORTED = 2;
	public static final int ID_NOT_FOUND = 3;
	public static final int DATA_BASE_NOT_FOUND = 4;	
	public static final int AUTHENTICATION_FAILED = 5;
	public static final int SYSTEM = 6;
	public static final int BUFFER_OVERFLOW = 7;
	public static final int BUFFER_NOT_INITIALIZED = 8;
	public static final int SOURCE_LOC_URI_MISSING = 9;
	public static final int SOURCE_PARENT_LOC_URI_MISSING = 10;	
	public static final int ENCODING_MISSING = 11;
	public static final int INVALID_FORMAT = 12;
	private static final long serialVersionUID = 1L;
	
	private int _exceptionType;
	private int _intParameter;
	
	/**
	 * Leaves the message null.
	 */
	public SyncParserException(int type)
	{
		_exceptionType = type;
	}
	
	public SyncParserException(int type, String msg)
	{
		super(msg);
		_exceptionType = type;
	}
	
	public SyncParserException(TBufferOverFlow bufferOverflow)
	{
		super("Buffer overflow");
		_exceptionType = BUFFER_OVERFLOW;
		// Only the free size is kept; the other sizes given to TBufferOverFlow are dropped.
		_intParameter = bufferOverflow.getFreeSize();
	}
	
	public int getExceptionType()
	{
		return _exceptionType; 
	}
	
	public int getIntParameter()
	{
		return _intParameter;
	}
}
