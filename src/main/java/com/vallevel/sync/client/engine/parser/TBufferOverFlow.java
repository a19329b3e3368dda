package com.vallevel.sync.client.engine.parser;

/**
 * Sizes of a command that did not fit in the message: the room left, the size needed with data
 * and the size needed without data.
 */
public class TBufferOverFlow
{
	private int _freeSize;

	/** Only the room left is kept: SyncParserException reports it. */
	public TBufferOverFlow(int freeSize, int needSize, int needSizeWithoutData)
	{
		_freeSize = freeSize;
	}

	public int getFreeSize()
	{
		return _freeSize;
	}
}
