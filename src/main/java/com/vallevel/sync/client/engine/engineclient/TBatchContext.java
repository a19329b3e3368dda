package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

/**
 * A received command kept until the batch is applied, with the status to answer it.
 */
public class TBatchContext
{
	public TSyncCmd SyncCmd;
	public TStatus Status;
	public TBatchCmd Cmd;
}
