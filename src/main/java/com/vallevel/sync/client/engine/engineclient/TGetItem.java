package com.vallevel.sync.client.engine.engineclient;

/**
 * A server Get for items of a database: the target asked for, where the Get came from, and the
 * condition part of the target.
 */
public class TGetItem
{
	public String TargetRef;
	public int MsgRef;
	public int CmdRef;
	public String Id;

	public TGetItem(String targetRef, int msgRef, int cmdRef, String id)
	{
		TargetRef = targetRef;
		MsgRef = msgRef;
		CmdRef = cmdRef;
		Id = id;
	}
}
