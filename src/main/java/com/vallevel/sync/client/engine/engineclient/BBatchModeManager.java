package com.vallevel.sync.client.engine.engineclient;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBatchModeManager{

	protected static boolean LOCAL_DEBUG =CoreConfig.DEBUG && false;

	//list of added commands
    private List<TBatchContext> _batchContexts = new ArrayList<TBatchContext>();
    
    //client ids of the replace commands
    private List<String> _listReplace;

	public void clear() {
		_batchContexts.clear();
		if(_listReplace!=null){
			_listReplace.clear();
			_listReplace = null;
		}
	}

	public void finalizeBatchContext() {
		int replaceCount = 0;
	    for (TBatchContext ctx : _batchContexts) {
	    	// Type 2 is a replace, 1 an add and 3 a delete, matching the commands built in this
	    	// class.
	    	if ((ctx.Cmd!=null && ctx.Cmd.Type==2))
	            replaceCount++;
	    }
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, "SYNC - : # deletes = "+0+", # replaces = "+replaceCount);
		}
	    // create list of replaced client ids
	    _listReplace = new ArrayList<String>(replaceCount);
	    for (TBatchContext ctx : _batchContexts) {
	    	if (ctx.Cmd!=null && ctx.Cmd.Type==2) {
	    		_listReplace.add(ctx.Cmd.SyncItem.ClientId);
	    	}
	    }
	}
	
	public List<TBatchContext> getBatchContexts() {
		return _batchContexts;
	}
	
	public List<String> getListReplace() {
		return _listReplace;
	}

    /**
     * Add a delete command in batch command list.
     * 
     * @param clientId		Client Item Id of the item to be deleted.
     * @param status		Status of the action.
     */
    public void deleteEntry(String clientId, TStatus status) {
		if (clientId==null) { 
			Log.e(CoreConfig.TAG_APP, "SYNC -  deleteEntry: client ID not defined.");
			return;
		}
    	// create a context for sync command
    	TBatchContext context = new TBatchContext();
		// The status is set to 200 before the batch is committed; flushCommands may overwrite it
		// with the command's result.
		status.RetCode = 200;
	    context.Status = status;
	    // create a command for delete command
	    TBatchCmd cmd = new TBatchCmd(3, null, clientId, null);
	    context.Cmd = cmd;
	    // add the command and its context to batch list
	    _batchContexts.add(context);
    }
    
    /**
     * Add an item to replace in a command in batch command list.
     * 
     * @param syncCmd 		Command containing the source item. 
     * @param syncItem 		Item to be added to batch list.
     * @param status 		Status of the action.
     * @param edm 			Data manager used to check the item mapping.
     */
    public void replaceEntry(TSyncCmd syncCmd, TSyncItem syncItem, TStatus status, BDataManager edm) {
		if (syncItem==null) 
			return;
		// edm is used before the null check below, which can therefore only see a non-null
		// syncItem; a null ClientId reaches isItemMapped.
		boolean isMapping = edm.isItemMapped(syncItem.ClientId);
		// check the sync item info
		if (isMapping && (syncItem==null || syncItem.ClientId==null)) { 
			Log.e(CoreConfig.TAG_APP, "SYNC -  replaceEntry: sync item not defined.");
			return;
		}
    	TBatchContext context = new TBatchContext();
        context.SyncCmd = syncCmd;
	    context.Status = status;
	    // create command and fill it - a replace if the item is already
	    // mapped, else an add
	    TBatchCmd cmd = new TBatchCmd( (isMapping ?
	    		2 : 1),
	    		null, null, syncItem);
	    context.Cmd = cmd;
		status.RetCode = 200;           
	    // add the command and its context to batch list
	    _batchContexts.add(context);
    }

    /**
     * Add an item to be buffered to a command in batch command list.
     * 
     * @param syncCmd Command containing the buffered item.
     * @param status Status of the action.
     */
    public void setItemAsBuffered(TSyncCmd syncCmd, TStatus status) {
    	TBatchContext context = new TBatchContext();
    	context.SyncCmd = syncCmd;
    	context.Status = status;
    	context.Cmd = null;
	    // 213 marks the item as buffered; with no Cmd, flushCommands only adds this status.
	    status.RetCode = 213;
	    // add the command and its context to batch list
	    _batchContexts.add(context);
    }
    
    // flush list of commands to DMAN
    public void flushCommands(BSyncManager syncManager, ISyncEngine syncEngine, 
    		BDataManager edm,
    		TDataBaseParameters dbParam, int resultCode) 
    {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, 
					"SYNC - : "+"flushCommands"
					+", # contexts "+_batchContexts.size());
		}
    	if (_batchContexts.size()>0) 				
    	{
    		IBatchModeCollector.BatchModeResult result = edm.commitBatchCmds(this, dbParam, resultCode);
	
    		List<TBatchCmd> newAdds = 
    			(result.mapVirtualIds!=null) ?
    			new ArrayList<TBatchCmd>(result.mapVirtualIds.size()) :
    			null;
    		// Built only when replaces were recorded, so put below runs only when at least one
    		// type 2 command exists.
    		Map<TSyncItem,TSyncId> replaceItems = 
    			(getListReplace().size()>0) ?
    			new HashMap<TSyncItem,TSyncId>(getListReplace().size()) :
    			null;
    		for (TBatchContext ctx : getBatchContexts()) 
    		{
    			if (ctx.Cmd==null)
    			{	// add simple status (without context)
    				syncManager.addStatus(ctx.Status);
	    	    	continue;
    			}
    			// Errors are looked up by the id the data manager knows: the virtual id for adds,
    			// the client id for replaces, the item id for deletes.
    			String id = "";
    			if(ctx.Cmd.Type ==1)
    				id = ctx.Cmd.VirtualId;
    			else if(ctx.Cmd.Type ==2)
    				id = ctx.Cmd.SyncItem.ClientId;
    			else
    				id = ctx.Cmd.ItemId;		
    			
    			// get error info from result
    			Integer retCode = 
    				(id!=null && result.cmdErrors!=null) ?
    				result.cmdErrors.get(id) :
    				null;
    			if (retCode!=null) 
    			{	// set command status
    				ctx.Cmd.RetCode = retCode;
    			} 
    			else if (ctx.Cmd.Type==1 &&
						ctx.Cmd.RetCode==201 &&
						!TextUtils.isEmpty(ctx.Cmd.VirtualId))
				{	// add new items to mapping
    				if(result.mapVirtualIds != null){
	    				String realId = result.mapVirtualIds.get(ctx.Cmd.VirtualId);
	    				if (!TextUtils.isEmpty(realId)) 
	    				{	
	    					// update ClientId of sync item added
	    					ctx.Cmd.SyncItem.ClientId = realId;
	    					if (ctx.Cmd.SyncId!=null) {
	    						// update ClientId (still temp ID)
	    						ctx.Cmd.SyncId._id = realId;
	    						// add the new item to list of new adds (to be saved)
	    						newAdds.add(ctx.Cmd); 
	    					} else {
	    						Log.e(CoreConfig.TAG_APP, "SYNC - endSync: added item hasn't SyncId.");
	    					}
	    				}
    				}
    			}
			    else if (ctx.Cmd.Type==2 &&
			    		ctx.Cmd.RetCode==200) 
				{	// add replaced items to list for replace
			    	replaceItems.put(ctx.Cmd.SyncItem, ctx.Cmd.SyncId);
			    }
	    		// A status of 201 is kept only when the command itself returned 200; any other
	    		// combination takes the command's code.
	    		if (ctx.Status.RetCode!=201 ||
	    				ctx.Cmd.RetCode!=200) 
	    		{
	    			ctx.Status.RetCode = ctx.Cmd.RetCode;
	    		}
	    		// add status
	    		syncManager.addStatus(ctx.Status);
	    		if (syncEngine!=null)
	    		{
		    		// Commands without an item (deletes) report a result only when the status has
		    		// a target reference.
		    		if (ctx.Cmd.SyncItem==null) 
		    		{ 	
		    			if (ctx.Status.TargetRef!=null)
		    				syncEngine.addSyncResult(ctx.Status.TargetRef, 
			    				false,
			    				3, ctx.Status.RetCode, null);
		    		} 
		    		else
		    		{	// add all other status (update local database)
		    			syncEngine.endListReplace(ctx.SyncCmd, ctx.Status, ctx.Cmd.SyncItem);
		    		}
	    		}
	    	}
	    	if ((newAdds!=null && newAdds.size()>0) ||
	    		(replaceItems!=null && replaceItems.size()>0))
	    	{	// add new adds and replacements to mapping
	    		// Items are saved before being added to the mapping; either list may be null when
	    		// nothing of that kind applied.
	    		edm.batchModeOnSaveItems(newAdds, replaceItems);
	    		edm.addToMapping(newAdds, replaceItems);
	    	}
    	}
		// Runs even for an empty batch; the clear after it empties the contexts so the next batch
		// starts fresh.
		edm.batchApply();
    	// clear command list
    	clear();
    }
	
	
}
