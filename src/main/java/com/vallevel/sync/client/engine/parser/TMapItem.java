package com.vallevel.sync.client.engine.parser;

/**
 * One mapping of a Map: the server's id (Target) and the client's id (Source).
 */
public class TMapItem
{
	public TSourceTarget Target;
	public TSourceTarget Source;

	public TMapItem()
	{
		Target = new TSourceTarget();
		Source = new TSourceTarget();
	}
}
