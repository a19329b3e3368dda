package com.vallevel.sync.client.http;

/**
 * HTTP failure of a sync request: a type code, the HTTP status when there was one, and the body
 * the server sent with the error.
 */
public class BHttpException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int _exceptionType;
	private int _statusCode;
	private String _content;

	public BHttpException(int type, String msg)
	{
		super(msg);
		_exceptionType = type;
	}

	public BHttpException(int type, int statusCode, String msg)
	{
		this(type, msg);
		_statusCode = statusCode;
	}

	public BHttpException(int type, int statusCode, String msg, String content)
	{
		this(type, statusCode, msg);
		_content = content;
	}

	public int getExceptionType()
	{
		return _exceptionType;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}

	public String getContent()
	{
		return _content;
	}
}
