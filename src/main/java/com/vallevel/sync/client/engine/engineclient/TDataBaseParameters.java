package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TProperty;

import java.util.LinkedHashMap;

/**
 * One database of a session: its id and sync task, the connector's parameters, the filter, and the
 * results of its last session.
 */
public class TDataBaseParameters
{
	public int DbId;
	public int nSyncTask;
	public Object ConnectorParameters;
	public TUids[] Uids;
	public String FilterRecord;
	public TProperty[] FilterFields;
	public int FirstSync;
	public int LastError;
	/** Counters of the last session: [added, updated, deleted, ...][client, server, total]. */
	public int[][] ResultsValues;
	public int NumberItemsInSyncTotal;
	public LinkedHashMap<Long, Integer> NumberItemInSyncBysource;
	public LinkedHashMap<String, TSyncResult> ItemsStatus;
	public LinkedHashMap<String, TSyncResult> FoldersStatus;
}
