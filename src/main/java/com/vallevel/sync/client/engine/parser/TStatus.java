/*
 * Holds the fields of a SyncML Status element, following the DTD pattern noted in the class. The
 * constructors fill them either from a received sync command or from explicit values. The longest
 * constructor also wraps optional item meta information in a one-element Items array.
 */
package com.vallevel.sync.client.engine.parser;

public class TStatus {
	//Pattern <status>
	//<!ELEMENT Status (CmdID, MsgRef, CmdRef, Cmd, SourceRef?, TargetRef?, Chal?, Data, Item*)>
	public int CmdId;
	public int MsgRef;
	public int CmdRef;
	public int Cmd;
	public String SourceRef;
	public String TargetRef;
	public TMetaInf Chal;
	
	//Data
	public int RetCode;
	
	public TItem Items[];
	public TStatus() {
		
	}
	
	/**
	 * Takes the source and target refs from the command's first item, so cmd.Items must hold at
	 * least one item with Source and Target set.
	 */
	public TStatus(int retCode, TSyncCmd cmd, int msgRef) {
		RetCode = retCode;
		Cmd = cmd.Cmd;
		CmdRef = cmd.CmdId;
		MsgRef = msgRef;
		SourceRef = cmd.Items[0].Source.LocUri;
		TargetRef = cmd.Items[0].Target.LocUri;
	}
	
	public TStatus(int retCode, int cmd, int cmdRef, int msgRef, String sourceRef) {
		RetCode = retCode;
		Cmd = cmd;
		CmdRef = cmdRef;
		MsgRef = msgRef;
		SourceRef = sourceRef;
	}
	
	public TStatus(int retCode, int cmd, int cmdRef, int msgRef, String sourceRef, String targetRef, TMetaInf chal, TMetaInf item, String nextAnchor) {
		RetCode = retCode;
		Cmd = cmd;
		CmdRef = cmdRef;
		MsgRef = msgRef;
		SourceRef = sourceRef;
		TargetRef = targetRef;
		Chal = chal;
		// When no item meta information is given, Items stays null.
		if (item != null) {
			Items = new TItem[1];
			Items[0] = new TItem();
			Items[0].MetaData = item;
		}
	}
	
	public int getRetCode() {
		return RetCode;
	}
	
	
}
