package com.vallevel.sync.client.engine.engineclient;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.SyncParserException;
import com.vallevel.sync.client.engine.parser.TFilter;
import com.vallevel.sync.client.engine.parser.TGet;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TMap;
import com.vallevel.sync.client.engine.parser.TMapItem;
import com.vallevel.sync.client.engine.parser.TOutputStream;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Engine for single SyncML commands on a database (get items, number of
 * changes, delete items)
 */
public class BCmdsEngine
{
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	private boolean _terminated;

	private int _cmdId;

	private int _msgId;

	/** Access to Manager layer **/
	private BSyncManager _manager;

	/** Access to DataManager layer **/
	private BDataManager _dataManager;

	private TDataBaseParameters _databaseParameters;

	/** access to SyncEvent (UI layer) **/
	private ISyncEvent _syncEvent;

	private TSyncInf _eventInf;

	private ArrayList<TMapItem> _mapList;

	private Hashtable<String, String> _mapResume;
	
	private int _itemCount;
	
	private boolean _started;

	/**
	 * Constructor
	 * 
	 * @param manager
	 * @param parameters
	 * @param event
	 * @param is
	 * @param filei
	 * @throws IOException
	 */
	public BCmdsEngine(BSyncManager manager, TDataBaseParameters parameters, ISyncEvent event, DataInputStream is, String filei)
			throws IOException
	{
		_manager = manager;
		_databaseParameters = parameters;
		_syncEvent = event;
		_eventInf = new TSyncInf();

		// 2001: get items task
		if (_databaseParameters.nSyncTask == 2001)
		{
			initGetItems(is, filei);
		}
	}

	/**
	 * Prepares the data manager for a get items task
	 * 
	 * @param is
	 * @param file
	 * @throws IOException
	 */
	private void initGetItems(DataInputStream is, String file) throws IOException
	{
		_mapList = new ArrayList<TMapItem>();

		HashMap<String, Object> other = new HashMap<String, Object>();
		other.put("SE", _syncEvent);
		if (_databaseParameters.ConnectorParameters != null)
		{
			other.put("UI", _databaseParameters.ConnectorParameters);
		}

		// Load map of Items if possible
		if (is != null)
			loadMap(is);

		_dataManager = new BDataManager(_manager.getConnectorFactory(), _syncEvent, false,
				_databaseParameters.DbId, other, is, file, _manager.getSyncInfos().getContext(), true);
	}

	/**
	 * database parameters
	 * 
	 * @return
	 */
	public TDataBaseParameters getDataBaseParameters()
	{
		return _databaseParameters;
	}

	/**
	 * This method is called when a command need to be sent
	 * 
	 * @param writer
	 *            to build the SyncML message
	 * @throws SyncException
	 *             if an error occured
	 */
	public void sendCmd(BSyncMLWriter writer) throws SyncException
	{
		if (_databaseParameters.nSyncTask == 2001)
			sendGetItems(writer);

		else if (_databaseParameters.nSyncTask == 2002)
			sendNumberOfChanges(writer);
		
		else if (_databaseParameters.nSyncTask == 2003)
			sendDeleteItems(writer);
	}

	/**
	 * 
	 * @param sourceTarget
	 */
	private void setFilter(TSourceTarget sourceTarget)
	{
		// Resume filter
		String filter = _dataManager.getFilterRecord();
		TProperty[] propertys = _dataManager.getFilterFields();

		// A filter from the data manager takes precedence over the one in the database parameters
		// and is marked INCLUSIVE; the field properties follow the same precedence independently,
		// adding a filter if none was made.
		if (filter != null)
		{
			sourceTarget.Filter = new TFilter();
			sourceTarget.Filter.Record = filter;
			sourceTarget.Filter.FilterType = "INCLUSIVE";
		}
		else if (_databaseParameters.FilterRecord != null && _databaseParameters.FilterRecord.length() > 0)
		{
			sourceTarget.Filter = new TFilter();
			sourceTarget.Filter.Record = _databaseParameters.FilterRecord;
			sourceTarget.Filter.FieldProperties = _databaseParameters.FilterFields;
		}
		if (propertys != null)
		{
			if (sourceTarget.Filter == null)
				sourceTarget.Filter = new TFilter();
			sourceTarget.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			sourceTarget.Filter.FieldProperties = propertys;
		}
		else if (_databaseParameters.FilterFields != null && _databaseParameters.FilterFields.length > 0)
		{
			if (sourceTarget.Filter == null)
				sourceTarget.Filter = new TFilter();

			sourceTarget.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
			sourceTarget.Filter.FieldProperties = _databaseParameters.FilterFields;
		}

	}

	/**
	 * GetItems message
	 * 
	 * @param writer
	 *            to build the SyncML message
	 * @throws SyncException
	 *             if an error occured
	 */
	public void sendGetItems(BSyncMLWriter writer) throws SyncException
	{
		TGet get = new TGet();

		_dataManager.open(2001, false);

		get.CmdId = _manager.getCmdId();
		// Connector parameters, when there are any, are appended directly to the remote name with
		// no separator.
		get.EMI = _dataManager.getRemoteName();	

		String parameters = _dataManager.getParameters();
		if (parameters != null)
		{
			get.EMI += parameters;   
		}

		// Ids
		get.Items = new TItem[_databaseParameters.Uids.length];

		for (int j = 0; j < _databaseParameters.Uids.length; j++)
		{
			get.Items[j] = new TItem();
			get.Items[j].Target = new TSourceTarget();

			get.Items[j].Target.LocUri = _databaseParameters.Uids[j].ServerUid;

			// Source in added only if the client uses a different uid
			if (_databaseParameters.Uids[j].ClientUid != null
					&& _databaseParameters.Uids[j].ClientUid.length() > 0)
			{
				get.Items[j].Source = new TSourceTarget();
				get.Items[j].Source.LocUri = _databaseParameters.Uids[j].ClientUid;
			}

			setFilter(get.Items[j].Target);
		}

		writer.get(get);

		// Store cmdID
		_terminated = false;
		_cmdId = get.CmdId;
		_msgId = _manager.getMsgId();
	}

	
	/**
	 * DeleteItems message
	 * 
	 * @param writer
	 *            to build the SyncML message
	 * @throws SyncException
	 *             if an error occured
	 */
	public void sendDeleteItems(BSyncMLWriter writer) throws SyncException
	{
		TSyncCmd cmd = new TSyncCmd(3);
		IDataConnector connector;
		cmd.CmdId = _manager.getCmdId();
		try
		{
			connector = _manager.getConnectorFactory().newConnector(_databaseParameters.DbId, _manager.getSyncInfos().getContext() );
		}
		catch(IOException e)
		{
			// A connector that cannot be created is reported as error 20, carrying the IOException
			// message.
			throw new SyncException(20, e.getMessage());
		}		
		
		cmd.EMI = connector.getLocalName(); 

		// Ids
		cmd.Items = new TItem[_databaseParameters.Uids.length];

		for (int j = 0; j < _databaseParameters.Uids.length; j++)
		{
			cmd.Items[j] = new TItem();
			cmd.Items[j].Target = new TSourceTarget();

			cmd.Items[j].Target.LocUri = _databaseParameters.Uids[j].ServerUid;

			// Source in added only if the client uses a different uid
			if (_databaseParameters.Uids[j].ClientUid != null
					&& _databaseParameters.Uids[j].ClientUid.length() > 0)
			{
				cmd.Items[j].Source = new TSourceTarget();
				cmd.Items[j].Source.LocUri = _databaseParameters.Uids[j].ClientUid;
			}
		}

		try
		{
			writer.delete(cmd);
		}
		catch (SyncParserException e)
		{
			if(e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW)
			{
				throw new SyncException(7);
			} else {
				throw new SyncException(e.getExceptionType());
			}
		}

		// Store cmdID
		_terminated = false;
		_cmdId = cmd.CmdId;
		_msgId = _manager.getMsgId();
	}

	public TOutputStream results(TResults results)
	{
		if (_databaseParameters.nSyncTask == 2001)
			return resultsGetItems(results);
		
		if (_databaseParameters.nSyncTask == 2002)
			resultsNumberOfChanges(results);
		
		return null;
	}

	/**
	 * Called by the parser when a command Results from the server was received.
	 * 
	 * @param results
	 *            Results received
	 * @return if an item received was a truncated, return a TOutputStream
	 *         instance to write bytes received to OutputStream
	 */
	public TOutputStream resultsGetItems(TResults results)
	{
		// The start event (13) is sent once, on the first result, with the total count taken from
		// the requested uids rather than from what the server returns.
		if(!_started)
		{
			_started = true;

			_eventInf.ItemCount = _databaseParameters.Uids.length;
			//Tell starting synchronize a database with the server (n items to download)
			if (_syncEvent != null)
				_syncEvent.event (13, _databaseParameters.DbId, _eventInf);
		}
		
		// Update Source Uid in resume mode
		// Because only the server know the client uid. Perform it here to be commun to all Connector
		if (_mapResume != null && results.Items[0].Source != null
				&& results.Items[0].Source.LocUri != null
				&& (results.Items[0].Target == null || results.Items[0].Target.LocUri == null))
		{
			if (results.Items[0].Target == null)
				results.Items[0].Target = new TSourceTarget();

			// The entry is removed so each server uid is resolved once; when the table empties it
			// is dropped, and later results take the client id from TargetRef or the item target
			// instead.
			results.Items[0].Target.LocUri = _mapResume.remove(results.Items[0].Source.LocUri);

			// No more resume needed
			if(_mapResume.size() == 0)
				_mapResume = null;
		}

		// create the item
		TSyncItem item = new TSyncItem();

		// On UID different, first, the client information is in the TargetRef
		if (results.Items[0].Target != null)
		{
			item.ClientId = results.Items[0].Target.LocUri;
		}
		else
		{
			item.ClientId = results.TargetRef;
		} // end if TargetRef
		if (results.Items[0].Source != null)
			item.ServerId = results.Items[0].Source.LocUri;

		if (results.Items[0].TargetParent != null)
			item.ClientParentId = results.Items[0].TargetParent.LocUri;
		
		if (results.Items[0].SourceParent != null)
			item.ServerParentId = results.Items[0].SourceParent.LocUri;
		
		// the content type of this item
		item.EncodingType = results.Items[0].Meta.Type;

		// the data of this item
		item.Data = results.Items[0].Data;

		// is this item a truncated ?
		item.Truncated = results.Items[0].Truncated;

		// offset of the received data in the item
		if (results.Items[0].Meta.EMI != null)
		{
			// EMI carries the byte offset of this chunk within a truncated item; a non-numeric
			// value throws NumberFormatException out of this method.
			item.Offset = Integer.parseInt(results.Items[0].Meta.EMI);
		}

		int status = 420;
		TOutputStream os = null;
		
		//Stop writing on error device full.
		if(_databaseParameters.LastError != 8212)
		{
			// replace the item in the db
			status = _dataManager.replaceEntry(item);
	
			// on status 420 the device is full: note it to stop writing the next items
			if (status == 420)
			{
				_databaseParameters.LastError = 8212;
			}
	
			// in the case of a truncated, the SyncItem contains a TOutputStream. The id is
			// not available
			if (item.Output != null && item.Output.id == null)
			{
				item.Output.id = item.ServerId;
			}
	
			os = item.Output;
		}
		
		//Tell we received an item
		receivingItem(results, item);

		// If the item was not replaced, it was added. Its id must be noted. A true id for the item is
		// the server id
		if (status == 201)
		{
			if (item.ClientId != null && item.ClientId.length() != 0)
			{
				// Receive a result to a GetItem command
				// Note this item in order to change it localuid (Id before replaced the entry)
				// Maps must be saved after each items in order to resume a sync
				TMapItem mapitem = new TMapItem();

				mapitem.Source = new TSourceTarget();
				mapitem.Source.LocUri = item.ClientId;
				mapitem.Target = new TSourceTarget();
				mapitem.Target.LocUri = item.ServerId;

				_mapList.add(mapitem);
			}
			else
			{
				status = 500;
			}
		}

		// Note the result status
		if (status != 213)
		{
			addSyncResult(item.ClientId, 1, status);
		}

		return os;
	} // end of resultsGetItems

	/**
	 * Called by the parser when a command Results from the server was received.
	 * 
	 * @param results
	 *            Results received
	 */
	public void resultsNumberOfChanges(TResults results)
	{
		if (!_started)
		{
			_started = true;
			
        	// The server answers with two items, the number of changes and then the total size,
        	// both as decimal text; with fewer items no start event is sent, yet _started is still
        	// set.
        	if(results.Items != null && results.Items.length > 1 )
        	{
        		_eventInf.ItemCount = Integer.parseInt(new String(results.Items[0].Data));	
        		_eventInf.Size = Integer.parseInt(new String(results.Items[1].Data));	
        		if (_syncEvent != null)
        			_syncEvent.event (13, _databaseParameters.DbId, _eventInf);
        	}
		}
	}
	
	/**
	 * return true if server request == client id
	 * 
	 * @param cmdid
	 * @param msgid
	 * @return
	 */
	public boolean isSyncCmd(int cmdid, int msgid)
	{
		// A status or result belongs to this engine only when both the command id and the message
		// id of the last command sent match.
		if (_cmdId == cmdid && _msgId == msgid)
		{
			return true;
		}
		return false;
	}
	
	public void sendNumberOfChanges(BSyncMLWriter writer)
	{	

	}

	public void startMessage()
	{
	}

	public void endMessage(boolean terminated)
	{
		_terminated = terminated;
	}

	public boolean isTerminated()
	{
		if(LOCAL_DEBUG) Log.v(CoreConfig.TAG_APP, "SYNC - BCmdsEngine.isTerminated(): dbid=" + _databaseParameters.DbId + ", _terminated=" + _terminated);
		return  _terminated;
	}

	//Called when result is received
	private void receivingItem(TResults results, TSyncItem item	)
	{
		//A truncated item is counted only if the connector supports truncated items
		if(!results.Items[0].Truncated)
		{
			_itemCount++;
			_eventInf.SendedItem = _itemCount;
		}
		else
		{
			_eventInf.SendedItem = _itemCount;
			if(_dataManager.supportTruncatedItem())
				_eventInf.SendedItem++;
		}
		
		if(results.Items[0].Meta.Size != null)  
			_eventInf.Size = Long.parseLong(results.Items[0].Meta.Size);
		
		_eventInf.Display = item.Display;
		_eventInf.ItemId = item.ServerId;
		
		//If truncated, it is the first. Set the initial size
		if(_eventInf.SendedSize == 0) 
			_eventInf.SendedSize = item.Offset;
		
		//Update the size received
		if(results.Items[0].Data != null)
			_eventInf.SendedSize += results.Items[0].Data.length;
		else if(item.Output != null)  //It is truncated item. Use the size of ouputStream
			_eventInf.SendedSize = item.Output.currentSize;

		_eventInf.ItemCount = _databaseParameters.Uids.length;
		if(_syncEvent != null)
			_syncEvent.event(5, _databaseParameters.DbId, _eventInf);

		
		// Progress data is kept between the chunks of a truncated item and cleared only after a
		// complete item, so the sizes keep adding up.
		if(!item.Truncated)
			_eventInf.clear();
	}
	

	/**
	 * this method add result to sync infos
	 * 
	 * @see TSyncResult
	 * @param id
	 * @param type
	 * @param nError
	 */
	private void addSyncResult(String id, int type, int nError)
	{
		// Results without a client id are dropped. The map is keyed by id, so a later result for
		// the same id replaces the earlier one while keeping its first insertion position.
		if (id == null)
		{
			return;
		}
		
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - addSyncResult() - DbId = " + _databaseParameters.DbId +" Type = " + type + " Id = " + id + " Error = " + nError);
		
		TSyncResult result = new TSyncResult();
		result.Id = id;
		result.nError = nError;

		result.Type = type;
		
		if( _databaseParameters.ItemsStatus == null)
			_databaseParameters.ItemsStatus = new LinkedHashMap<String, TSyncResult>();
				
		_databaseParameters.ItemsStatus.put(result.Id, result);
	}

	/**
	 * LoadMap
	 * 
	 * @param is
	 */
	private void loadMap(DataInputStream is)
	{
		// Reads a count then that many pairs of UTF strings, value first and key second. On a read
		// error the pairs read so far are kept, and an empty result leaves _mapResume null so
		// resultsGetItems skips the resume step.
		String value = null;
		String key = null;
		int nb = 0;

		_mapResume = new Hashtable<String, String>();

		try
		{
			nb = is.readInt();
			for (int i = 0; i < nb; i++)
			{
				value = is.readUTF();
				key = is.readUTF();

				// Maps are stored with the value before the key.
				// The server uid is used as key here.
				_mapResume.put(key, value);
			}
		}
		catch (IOException e)
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e); 
		}
		
		if(_mapResume.size() == 0)
			_mapResume = null;
		
		

	}

	/**
	 * sendMap
	 * 
	 * @param writer
	 */
	public void sendMap(BSyncMLWriter writer)
	{
		// Maps are sent only when at least one added item was recorded, with local name as source
		// and remote name as target, as in the map items.
		if (_mapList.size() > 0)
		{
			TMap map = new TMap();

			map.CmdId = _manager.getCmdId();
			map.Source = new TSourceTarget();
			map.Source.LocUri = _dataManager.getLocalName();
			map.Target = new TSourceTarget();
			map.Target.LocUri = _dataManager.getRemoteName();
			map.Items = new TMapItem[_mapList.size()];
			_mapList.toArray(map.Items);

			writer.map(map);
		}

	} // end of sendMap

	public void terminate()
	{
	}
}
