/*
 * Holds the values that open a sync element. The no-argument constructor leaves Source and Target
 * null and NumberOfChanges at 0, and the writer still writes that 0.
 */
package com.vallevel.sync.client.engine.parser;

public class TStartSync
{
	public int CmdId;
	public boolean NoResponse;
	//
	public TSourceTarget Source;
	public TSourceTarget Target;
	//
	public int ItemsCount;
	public int NumberOfChanges;
	// Meta field
	public int MaxObjSize;
	
	public TStartSync ()
	{
	}
	
	public TStartSync (String source, String target, int numberOfChanges, int maxObjSize, int cmdId)
	{
		Source = new TSourceTarget ();
		Target = new TSourceTarget ();
		Source.LocUri = source;
		Target.LocUri = target;
		NumberOfChanges = numberOfChanges;
		MaxObjSize = maxObjSize;
		CmdId = cmdId;		
	}
	
	public TMetaInf getMetaInf()
	{
		TMetaInf meta = null;
		// Returns null when MaxObjSize is 0 or less, so the writer adds no meta block.
		if (MaxObjSize > 0)
		{
			meta = new TMetaInf ();
			meta.MaxObjSize = Integer.toString (MaxObjSize);
		}
		return meta;
	}
}
