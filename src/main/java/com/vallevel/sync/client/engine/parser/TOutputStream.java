package com.vallevel.sync.client.engine.parser;

import java.io.OutputStream;

/**
 * Target of an item's data streamed by the parser: the item id it belongs to, the stream, and the
 * announced and received sizes.
 */
public class TOutputStream
{
	public String id;
	public OutputStream outputStream;
	public long totalSize;
	public long currentSize;
}
