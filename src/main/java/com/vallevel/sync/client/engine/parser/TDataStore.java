package com.vallevel.sync.client.engine.parser;

public class TDataStore
{
	public String SourceRef;
	public String DisplayName;
	public int MaxGuidSize;
	public TEncodingInf DecodingPref;
	public TEncodingInf[] Decoding;
	public TEncodingInf EncodingPref;
	public TEncodingInf[] Encoding;
	public TSyncCapabilities[] SyncCapabilities;
	public boolean SupportHierarchicalSync;
	public int[] SyncModes;
	public TEncodingInf FilterRx;
	public TFilterCapabilities FilterCapabilities;
	public TDSMem Memory;
}
