package com.vallevel.sync.client.engine.parser;

/**
 * Sizes of a command that did not fit in the message: the room left, the size needed with data
 * and the size needed without data.
 */
public class TBufferOverFlow
{
	private int _freeSize;
	private int _needSize;
	private int _needSizeWithoutData;

	public TBufferOverFlow(int freeSize, int needSize, int needSizeWithoutData)
	{
		_freeSize = freeSize;
		_needSize = needSize;
		_needSizeWithoutData = needSizeWithoutData;
	}

	public int getFreeSize()
	{
		return _freeSize;
	}

	public int getNeedSize()
	{
		return _needSize;
	}

	public int getNeedSizeWithoutData()
	{
		return _needSizeWithoutData;
	}
}
