package com.vallevel.sync.client.pim.api;

/**
 * Error of a PIM list or item, with a reason code. Unchecked: the lists and items raise it from
 * methods that do not declare it.
 */
public class PIMException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private int _reason;
	private String _id;

	public PIMException(String message, int reason)
	{
		super(message);
		_reason = reason;
	}

	/** An error about one item, given with its id. */
	public PIMException(String message, int reason, String id)
	{
		this(message, reason);
		_id = id;
	}

	public String getId()
	{
		return _id;
	}

	public int getReason()
	{
		return _reason;
	}
}
