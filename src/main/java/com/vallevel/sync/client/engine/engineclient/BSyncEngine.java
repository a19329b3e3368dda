/*
 * Runs one database's side of a SyncML session. It writes alert, sync, result, replace, delete,
 * move and map commands into a BSyncMLWriter for outgoing messages. It applies incoming replace,
 * delete and move commands through a BDataManager, or through a BBatchModeManager when the data
 * manager reports batch mode. The integer _state goes from waiting for sync, to sending items, to
 * receiving items, then optionally to sending results and finalizing, and ends in terminated or
 * error; startMessage and endMessage frame each message, and the parser callbacks run between
 * them. Every command id it writes is recorded so isSyncCmd can match it later, and a command too
 * large for the message is split or carried in _truncatedCmd to the next message. terminate saves
 * the suspend state and pending mappings, and the constructor reads them back.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.SyncParserException;
import com.vallevel.sync.client.engine.parser.TAlert;
import com.vallevel.sync.client.engine.parser.TCmd;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TFilter;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TMap;
import com.vallevel.sync.client.engine.parser.TMapItem;
import com.vallevel.sync.client.engine.parser.TOutputStream;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TStartSync;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;
import com.vallevel.tools.BUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * None of the fields below is guarded by a lock. Counters, pending commands and progress data are
 * shared by the send, receive and status paths of the same instance, so their order of calls
 * decides the results.
 */
public class BSyncEngine implements ISyncEngine
{
    /**
     * Pairs the command id with the message id of a command this engine wrote. isSyncCmd removes
     * an entry when it matches, so each recorded command can be matched once.
     */
    private static class TItemRef
    {
        public int cmdId;
        public int msgId;

        public TItemRef(int cmdId, int msgId)
        {
            super();
            this.cmdId = cmdId;
            this.msgId = msgId;
        }
    }

    /**
     * Tracks the first outgoing Sync command. It goes to SENT_NOT_ACKNOWLEDGED when sendItems
     * writes that command, and to SENT_AND_ACKNOWLEDGED when a SYNC status arrives or, in SyncML
     * light mode, at the next startMessage. isWaitingForSync stays true until the last of these
     * states.
     */
    private enum FirstSendSyncState {
        NOT_SENT,
        SENT_NOT_ACKNOWLEDGED,
        SENT_AND_ACKNOWLEDGED
    }

    private final static String TAG = "SYNC - ";

    /**
     * The trailing "&& false" makes this a constant false, so every block guarded by LOCAL_DEBUG
     * is skipped whatever CoreConfig.DEBUG holds.
     */
    protected final static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /**
     * terminate writes these values to the state stream and the constructor reads them back, so
     * the numbers must keep their meaning across saves. STATE_RESUME is entered only in the
     * constructor, from a saved state other than waiting for sync.
     */
    private static final int STATE_WAITING_FOR_SYNC = 0;
    private static final int STATE_SENDING_ITEMS = 1;
    private static final int STATE_RECEIVING_ITEMS = 2;
    private static final int STATE_SYNC_FINALIZING = 3;
    private static final int STATE_SYNC_TERMINATED = 4;
    private static final int STATE_ERROR = 5;
    private static final int STATE_RESUME = 6;
    private static final int STATE_SENDING_RESULTS = 7;
    /**
     * Set when the saved state was receiving items. sendItems then writes an empty Sync with zero
     * counts and skips getItems. A refresh during construction or a 508 alert status clears it
     * again.
     */
    private boolean _sendNoItems;

    private int _state;
    /**
     * True when the next outgoing item is a fresh one and not a further chunk of a truncated item.
     * getItems clears the progress data only when it is true, and in refresh-from-client mode it
     * picks the small first fetch size. It becomes false after a truncated chunk is written.
     */
    private boolean _newItem;
    private boolean _dbOpen;
    /**
     * Stops sendMapResume from writing the resumed mappings more than once for this engine.
     */
    private boolean _sendMapResume;
    /**
     * True from startSync until the next endMessage, which hasReceiveStartSync reports.
     */
    private boolean _receiveStartSync;
    private FirstSendSyncState _firstSendSync;
    private boolean _firstReceiveSync;
    private boolean _firstSendResult;
    /**
     * Cleared by startMessage and startSync and reported by isUploading.
     */
    private boolean _upload;
    /**
     * Remembers that the first chunk of a buffered incoming item matched a resumed mapping. The
     * status of the final chunk can then still be raised to 201.
     */
    private boolean _truncatedAdd;
    /**
     * Count of valid bytes in _truncatedItem.Data. The array can be longer than this because
     * ensureCapacity grows it by doubling.
     */
    private int _truncatedItemPos;
    /**
     * The value -1 means the outgoing changes are not counted yet, and checkNumberOfChanges then
     * asks the data manager. The same field later holds the incoming NumberOfChanges and the
     * number of pending Get requests.
     */
    private int _totalItems;
    private int _totalFolders;
    private int _itemCount;
    private int _folderCount;
    /**
     * startSync clears it for every Sync after the first. Each incoming list command sets it
     * again. endMessage turns a receiving engine into STATE_ERROR if no command arrived in
     * between.
     */
    private boolean mReceivedCmd;

    private BSyncManager _manager;
    private BDataManager _dataManager;
    private BBatchModeManager _batchModeManager;
    /**
     * Collects the chunks of an incoming truncated item when the connector cannot take chunks
     * itself. It is handed to replaceEntry once the last chunk has arrived.
     */
    private TSyncItem _truncatedItem;
    /**
     * An outgoing command, or the remainder of a split one, that did not fit in the last message.
     * The send methods write it first in the next message.
     */
    private TCmd _truncatedCmd;
    private TDataBaseParameters _databaseParameter;
    private ArrayList<TItemRef> _syncItemRef;
    /**
     * Map items built from incoming adds answered with 201. startMessage empties it unless the
     * engine is suspending, sendMap writes it, and saveMap stores it on suspend.
     */
    private ArrayList<TMapItem> _mapList;
    /**
     * sendResultsByArray copies the Get requests from _getList into this array on its first call
     * and then sets _getList to null. An entry becomes null once its result is fully written.
     */
    private TGetItem[] _getItems;
    private ArrayList<TGetItem> _getList;
    private boolean _suspend;
    private boolean _suspendedFromServer;
    private TAlert mAlert;
    private ISyncEvent _syncEvent;
    private TSyncInf _eventInf;
    /**
     * Server id to client id pairs read from the saved state. listReplace removes a pair when a
     * matching add arrives and sets the map to null once it is empty.
     */
    private HashMap<String, String> _mapResume;
    /**
     * A deleted id and a moved item that did not fit in the previous message. getItems sends them
     * first next time.
     */
    private TSyncId _deletedId;
    private TSyncItem _movedItem;
    /**
     * Filled when a server id is sent as Target, so that a DELETE status carrying only a TargetRef
     * can be traced back to the client id.
     */
    private HashMap<String, String> _serverIdToClientId;
    
    /**
     * Set through setCheckNumberOfChangeRequired. The next checkNumberOfChanges clears it, forces
     * a recount and passes true on to the data manager.
     */
    private boolean _bCheckNumberOfChangeRequired = false;

    /**
     * The state stream, when given, starts with this engine's part: an int state and, unless that
     * state is waiting for sync, a map written by saveMap. BDataManager then gets the same stream
     * and reads on from that point, so the order of these reads must match terminate's writes. A
     * null stream starts a fresh sync.
     */
    public BSyncEngine(BSyncManager manager, TDataBaseParameters databaseParams, ISyncEvent syncEvent,
            DataInputStream stateStream, String resume, boolean isSync) throws IOException
    {
        _manager = manager;

        _databaseParameter = databaseParams;
        _syncItemRef = new ArrayList<TItemRef>();
        _mapList = new ArrayList<TMapItem>();
        _getList = new ArrayList<TGetItem>();
        _syncEvent = syncEvent;
        _eventInf = new TSyncInf();
        _dbOpen = false;
        _firstSendSync = FirstSendSyncState.NOT_SENT;
        _firstReceiveSync = true;
        _firstSendResult = true;
        _upload = false;
        _totalItems = -1;
        mReceivedCmd = true;
        _serverIdToClientId = new HashMap<String, String>();

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // The boolean is boxed into the parameter map under the key "SYNC", together with the
        // event sink and the connector parameters when they are present.
        parameters.put("SYNC", isSync ? true : false);
        if (_syncEvent != null)
        {
            parameters.put("SE", _syncEvent);
        }
        if (_databaseParameter.ConnectorParameters != null)
        {
            parameters.put("UI", _databaseParameter.ConnectorParameters);
        }
        if (stateStream != null)
        {
            try
            {
                int state = stateStream.readInt();
                if (state == STATE_WAITING_FOR_SYNC)
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SYNC: BSyncEngine - create, with resume info -> state = waiting for sync");
                    }
                    _state = STATE_WAITING_FOR_SYNC;
                }
                else
                {
                    _state = STATE_RESUME;
                    if (state == STATE_RECEIVING_ITEMS)
                    {
                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP, "SYNC: BSyncEngine - create, with resume info -> state = receiving items");
                        }
                        _sendNoItems = true;
                    }
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, "SYNC: BSyncEngine - create, with resume info -> load map");
                    }
                    _mapResume = loadMap(stateStream);
                }

            }
            catch (IOException e)
            {
                Log.e(CoreConfig.TAG_APP, "SYNC", e);
            }
        }
        else
        {
            _state = STATE_WAITING_FOR_SYNC;
        }
        _dataManager = new BDataManager(manager.getConnectorFactory(), _syncEvent, false, databaseParams.DbId, parameters, stateStream, resume, _manager.getSyncInfos().getContext(), true);

        if(_dataManager.isBatchMode())
        {
            _batchModeManager = new BBatchModeManager();
        }

        // When resuming, open(..., true) returning true is treated as a refresh. The engine drops
        // the resume data and starts a normal sync from waiting for sync. When it returns false,
        // STATE_RESUME and the loaded map stay in place, and sendAlert then asks for a resume.
        if (_state == STATE_RESUME)
        {
            _newItem = false;
            if (_dataManager.open(_databaseParameter.nSyncTask, true))
            {
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SYNC: BSyncEngine - refresh requested");
                }
                _state = STATE_WAITING_FOR_SYNC;
                _newItem = true;
                _sendNoItems = false;
                if (_mapResume != null)
                {
                    _mapResume.clear();
                    _mapResume = null;
                }
            }
        }
        else
        {
            _newItem = true;
            _dataManager.open(_databaseParameter.nSyncTask, false);
        }
        // terminate closes the data manager only while this flag is true, and close() clears it.
        // So a second terminate after close does nothing.
        _dbOpen = true;
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + " BDataManager /Open");
        }
    }

    /**
     * Reads past an engine part of a state stream without building an engine: an int, then a map
     * read by loadMap only when that int is non-zero, then one boolean. Read errors are logged and
     * the stream is left wherever the failure happened.
     */
    public static void skipData(DataInputStream stateStream)
    {
        int nbItems;

        if (stateStream != null)
        {
            try
            {
                nbItems = stateStream.readInt();
                if (nbItems != 0)
                {
                    loadMap(stateStream);
                }
                stateStream.readBoolean();
            }
            catch (IOException e)
            {
                Log.e(CoreConfig.TAG_APP, "SYNC", e);
            }
        }
    }

    /**
     * Closes the data manager once, with three outcomes. With a stream and a state that still
     * counts as waiting, it saves STATE_WAITING_FOR_SYNC and closes with code 2. With a stream in
     * any other state, it saves _state and _mapList and passes the item and folder statuses only
     * while sending items. Without a stream, it closes with the caller's stateCode and saves
     * nothing.
     */
    public void terminate(int stateCode, DataOutputStream stateStream)
    {
        if (_dbOpen)
        {
            if (stateStream != null)
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, "SYNC: sync suspended, dbId: " + _databaseParameter.DbId + " state is " + _state);
                }
                // isWaitingForSync is also true while the first Sync is not yet acknowledged. So
                // an engine already past STATE_SENDING_ITEMS can be saved as waiting and will
                // restart from scratch.
                if (isWaitingForSync())
                {
                    try
                    {
                        stateStream.writeInt(STATE_WAITING_FOR_SYNC);
                    }
                    catch (IOException e)
                    {
                        Log.e(CoreConfig.TAG_APP, "SYNC", e);
                    }
                    _dataManager.close(2, null, null, stateStream);
                }
                else
                {
                    try
                    {
                        stateStream.writeInt(_state);
                    }
                    catch (IOException e)
                    {
                        Log.e(CoreConfig.TAG_APP, TAG + " error saving sync engine suspend info", e);
                    }
                    saveMap(stateStream);
                    if (isSendingItems())
                    {
                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP, TAG + " terminate: was sending items, save them + suspended infos.");
                        }
                        _dataManager.close(0, _databaseParameter.ItemsStatus, _databaseParameter.FoldersStatus, stateStream);
                    }
                    else
                    {
                        if (LOCAL_DEBUG)
                        {
                            Log.d(CoreConfig.TAG_APP, TAG + " terminate: wasn't sending items, save suspended infos.");
                        }
                        _dataManager.close(0, null, null, stateStream);
                    }
                }
            }
            else
            {
                if (LOCAL_DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + " terminate without suspended infos.");
                }
                _dataManager.close(stateCode, null, null, null);
            }
            _dbOpen = false;
        }
        else if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + " terminate: does nothing since was not opened.");
        }
    }

    /**
     * Only sets flags and stops the data manager. The send loops check _suspend after each
     * command, and endMessage can still cancel a local suspend when the last message of a
     * receiving database has just arrived.
     */
    public void stop(boolean bFromServer)
    {
        _suspendedFromServer = bFromServer;
        _suspend = true;
        _dataManager.stop();
    }

    public void startMessage()
    {
        if (LOCAL_DEBUG)
        {
            Log.v(CoreConfig.TAG_APP, TAG + " BSyncEngine: startMessage, _state=" + _state);
        }

        // In SyncML light mode sendItems sets NoResponse on the Sync command, so no SYNC status
        // comes back. Starting the next message counts as the acknowledgement.
        if (_manager.isSyncMLLight() && _firstSendSync == FirstSendSyncState.SENT_NOT_ACKNOWLEDGED)
        {
            _firstSendSync = FirstSendSyncState.SENT_AND_ACKNOWLEDGED;
        }
        _upload = false;
        if (!_suspend)
        {
            _mapList.clear();
        }
        else if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + " BSyncEngine: startMessage: Map items not cleared because suspending sync.");
        }

        // The engine moves to receiving only after the first Sync was sent, every counted item and
        // folder was written, no leftover command is pending, and the progress data was cleared.
        // For example, with totals of 3 items and 1 folder, counts of 3 and 1 give 4 >= 4 and
        // switch state; counts of 2 and 1 keep sending.
        if (_firstSendSync != FirstSendSyncState.NOT_SENT && _state == STATE_SENDING_ITEMS)
        {
            if (_folderCount + _itemCount >= _totalItems + _totalFolders && _truncatedCmd == null && _eventInf.isEmpty())
            {
                _state = STATE_RECEIVING_ITEMS;
                _itemCount = 0;
                _folderCount = 0;
                _totalItems = 0;
                _totalFolders = 0;
            }
        }
        
    }

    /**
     * Returns true only when a suspend started on this side is cancelled because the last message
     * for this receiving database has arrived. Batched commands are flushed first, so their
     * statuses and results exist before the end-of-sync checks run.
     */
    public boolean endMessage(boolean bLastMsg, boolean bSyncStopped, boolean bError)
    {        
        boolean connectionCancelled = false;
        
        _receiveStartSync = false;
        
        if (_batchModeManager != null) {
            _batchModeManager.flushCommands(_manager, this, _dataManager, _databaseParameter, _totalItems);
        }
        
        if (_suspend && !_suspendedFromServer && bLastMsg && !bError && _state == STATE_RECEIVING_ITEMS)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + " suspend cancelled for this engine because we just received last packet for this database");
            }
            _suspend = false;
            connectionCancelled = true;
        }
        
        if (!_suspend)
        {
            // On the last message, queued Get requests turn the engine to sending results instead
            // of finishing. The results are written later through sendResults.
            if (bLastMsg && _state == STATE_RECEIVING_ITEMS && isSendingResult())
            {
                _state = STATE_SENDING_RESULTS;
            }
            else
            {
                if (!isSendingResult()) 
                {
                    if (LOCAL_DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + " end message, commit mapping if any.");
                    }
                    // batchApply runs at the end of each message that does not go on to send
                    // results. It commits the changes received in that message.
                    _dataManager.batchApply();
    
                    // The sync part is done either on the last message while receiving or
                    // finalizing, or, in export mode, once the first Sync was sent and no written
                    // command is still waiting for a status. Without pending map items the engine
                    // closes at once. Otherwise it waits in STATE_SYNC_FINALIZING for the Map
                    // status, which triggers close in status().
                    if ((bLastMsg && (_state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING)) ||
                            ((_firstSendSync != FirstSendSyncState.NOT_SENT) && (_state == STATE_RECEIVING_ITEMS) && (PARSERENUM.SyncMode.isExportMode(_databaseParameter.nSyncTask)) && (_syncItemRef
                            .size() == 0)))
                    {
                        if (_mapList.size() == 0)
                        {
                            close();
                        }
                        else
                        {
                            if (_syncEvent != null && !bSyncStopped)
                            {
                                _syncEvent.event(14, _databaseParameter.DbId, null);
                            }
                            _state = STATE_SYNC_FINALIZING;
                        }
                    }
                }
            }
        }
        // Runs after the branches above, so an engine closed in this call is already terminated
        // and is not checked. Only a receiving engine that got no command since its last startSync
        // is stopped here.
        if (_state == STATE_RECEIVING_ITEMS && !mReceivedCmd)
        {
            if (CoreConfig.DEBUG)
            {
                Log.e(CoreConfig.TAG_APP, TAG + " no command was received: setting state to STATE_ERROR and stopping sync");
            }
            _state = STATE_ERROR;
            _manager.stopSync(8213);
        }
        return connectionCancelled;
    }

    public TDataBaseParameters getDataBaseParameters()
    {
        return _databaseParameter;
    }

    public TDataStore getDataStore()
    {
        return _dataManager.getDataStore();
    }

    public void setDataStore(TDataStore datastore)
    {
        _dataManager.setDataStore(datastore);
    }

    public void setLastError(int code)
    {
        _databaseParameter.LastError = code;

    }

    public boolean sendDevInf()
    {
        return _dataManager.sendDevInf();
    }

    public String getServerDbName()
    {
        return _dataManager.getRemoteName();
    }

    /**
     * In export mode nothing is expected back from the server, so an engine that reached receiving
     * also counts as finished.
     */
    public boolean isTerminatedEx()
    {
        return isTerminated() || (_state == STATE_RECEIVING_ITEMS && PARSERENUM.SyncMode.isExportMode(_databaseParameter.nSyncTask));
    }

    public boolean isTerminated()
    {
        boolean bTerminated;

        bTerminated = _state == STATE_SYNC_TERMINATED || _state == STATE_ERROR;
        if (LOCAL_DEBUG)
        {
            Log.v(CoreConfig.TAG_APP, TAG + " BSyncEngine.isTerminated(): dbid=" + _databaseParameter.DbId + ", _state = " + _state + ", terminated=" + bTerminated);
        }
        return bTerminated;
    }

    public boolean isWaitingForSync()
    {
        if (LOCAL_DEBUG)
        {
        	Log.d(CoreConfig.TAG_APP, TAG + " isWaitingForSync() - State = " + _state + " FirstSendSync = " + _firstSendSync); 
        }
        // True as long as the first Sync command is not acknowledged, even after the state has
        // moved on.
        return _state == STATE_WAITING_FOR_SYNC || _firstSendSync != FirstSendSyncState.SENT_AND_ACKNOWLEDGED;
    }

    public boolean isSendingItems()
    {
        return (_state == STATE_SENDING_ITEMS);
    }

    public boolean isUploading()
    {
        return _upload;
    }
    public boolean isSendingResults()
    {
        return (_state == STATE_SENDING_RESULTS);
    }

    public boolean isReceivingItems()
    {
        return _state == STATE_RECEIVING_ITEMS || _state == STATE_SYNC_FINALIZING;
    }

    /**
     * Removes the first entry whose command and message ids both match and returns at once, so the
     * removal never collides with the loop. A second call with the same pair returns false unless
     * the pair was recorded twice.
     */
    public boolean isSyncCmd(int cmdId, int msgId)
    {
        for (TItemRef cmdItem : _syncItemRef)
        {
            if (cmdItem.cmdId == cmdId && cmdItem.msgId == msgId)
            {
                _syncItemRef.remove(cmdItem);
                return true;
            }
        }
        return false;
    }

    /**
     * The first call builds the alert and later calls reuse it, giving it only a new command id.
     * Every call records the command for isSyncCmd and sets STATE_SENDING_ITEMS. Filters come from
     * the data manager first and from the database parameters otherwise.
     */
    public TAlert sendAlert() throws SyncException
    {
        if (mAlert == null)
        {
            mAlert = new TAlert();
            mAlert.CmdId = _manager.getCmdId();
            mAlert.Source = new TSourceTarget();
            mAlert.Source.LocUri = _dataManager.getLocalName();
            mAlert.Target = new TSourceTarget();
            mAlert.Target.LocUri = _dataManager.getRemoteName();
            if (_dataManager.getParameters() != null)
            {
                // Extra parameters from the data manager are appended directly to the remote name
                // in Target.LocUri.
                mAlert.Target.LocUri += _dataManager.getParameters();
            }
            mAlert.NewSync = BUtils.dateToUTC(_dataManager.getNewSyncDate());

            String record;
            TProperty[] filterfields;

            record = _dataManager.getFilterRecord();
            filterfields = _dataManager.getFilterFields();

            // A filter record from the data manager is marked INCLUSIVE. The fallback record from
            // the database parameters keeps whatever FilterType the new TFilter starts with.
            if (record != null)
            {
                mAlert.Target.Filter = new TFilter();
                mAlert.Target.Filter.Record = record;
                mAlert.Target.Filter.FilterType = "INCLUSIVE";
            }
            else
            {
                if (_databaseParameter.FilterRecord != null && _databaseParameter.FilterRecord.length() > 0)
                {
                    mAlert.Target.Filter = new TFilter();
                    mAlert.Target.Filter.Record = _databaseParameter.FilterRecord;
                    mAlert.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
                }
            }
            // A backup from the client side sets FilterType to BACKUP, replacing INCLUSIVE when
            // both apply. It creates an empty filter if none was built.
            if (_manager.isBackupMode() && _databaseParameter.nSyncTask == PARSERENUM.SyncMode.ONE_WAY_FROM_CLIENT)
            {
                if (mAlert.Target.Filter == null)
                {
                    mAlert.Target.Filter = new TFilter();
                }
                mAlert.Target.Filter.FilterType = "BACKUP";
            }
            // Field properties follow the same order: the data manager's fields first, then
            // non-empty database fields. Either choice fixes the field type to the devinf wbxml
            // type.
            if (filterfields != null)
            {
                if (mAlert.Target.Filter == null)
                {
                    mAlert.Target.Filter = new TFilter();
                }
                mAlert.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
                mAlert.Target.Filter.FieldProperties = filterfields;
            }
            else
            {
                if (_databaseParameter.FilterFields != null && _databaseParameter.FilterFields.length > 0)
                {
                    if (mAlert.Target.Filter == null)
                    {
                        mAlert.Target.Filter = new TFilter();
                    }
                    mAlert.Target.Filter.FieldType = "application/vnd.syncml-devinf+wbxml";
                    mAlert.Target.Filter.FieldProperties = _databaseParameter.FilterFields;
                }
            }

            if (_state == STATE_RESUME)
            {
                mAlert.SyncMode = 225;
            }
            else
            {
                // When the data manager reports a refresh and the mode is not slow yet, the slow
                // variant is written back into nSyncTask. Later calls and status handling then see
                // the converted mode. LastSync is sent only in modes that are not slow.
                if (_dataManager.isResfresh() && !PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask))
                {
                    _databaseParameter.nSyncTask = PARSERENUM.SyncMode.toSlowSync(_databaseParameter.nSyncTask);
                    mAlert.SyncMode = _databaseParameter.nSyncTask;
                }
                else
                {
                    mAlert.SyncMode = _databaseParameter.nSyncTask;
                    if (!PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask))
                    {
                        mAlert.LastSync = BUtils.dateToUTC(_dataManager.getLastSyncDate());
                    }
                }
            }
        }
        else
        {
            mAlert.CmdId = _manager.getCmdId();
        }

        _syncItemRef.add(new TItemRef(mAlert.CmdId, _manager.getMsgId()));
        _state = STATE_SENDING_ITEMS;

        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + " sendAlert() - Target.LocUri = " + mAlert.Target.LocUri + " - SyncMode = " + mAlert.SyncMode);
        }

        return mAlert;
    }

    /**
     * Sends event 17, stores the data manager's in-sync counts in the last-sync infos when they
     * exist, closes the data manager with code 0, and ends in STATE_SYNC_TERMINATED. Clearing
     * _dbOpen keeps a later terminate from closing again.
     */
    private void close()
    {
        if (_syncEvent != null)
        {
            _syncEvent.event(17, _databaseParameter.DbId, null);    
        }

        if (_manager.getSyncInfos() != null && _manager.getSyncInfos().getLastSyncInfos() != null)
        {
            _manager.getSyncInfos().getLastSyncInfos().setItemsInSyncCount(_databaseParameter.DbId, _dataManager.getItemsInSyncCount());
            _manager.getSyncInfos().getLastSyncInfos().setItemsInSyncCountBySource(_databaseParameter.DbId, _dataManager.getItemsInSyncCountBySource());
        }

        _dataManager.close(0, null, null, null);
        _dbOpen = false;
        _state = STATE_SYNC_TERMINATED;
    }

    /**
     * Worked example: with 10 data bytes and lowsize 4, itemCmd gets bytes 0 to 3 and Size 10,
     * while cmd keeps bytes 4 to 9 and becomes _truncatedCmd. With lowsize 0 or less nothing is
     * split, the whole cmd is kept and null is returned. itemCmd copies cmd's command id, and only
     * the first item of cmd is used.
     */
    protected TCmd fillTruncatedItem(TCmd cmd, int lowsize, TCmd itemCmd)
    {
        /*
         * Splits the data of cmd: the returned itemCmd carries the first lowsize bytes marked as
         * truncated, cmd keeps the remaining bytes and is stored in _truncatedCmd.
         */
        if (lowsize <= 0)
        {
            _truncatedCmd = cmd;
            return null;
        }
        itemCmd.CmdId = cmd.CmdId;
        itemCmd.Items = new TItem[1];
        itemCmd.Items[0] = new TItem();
        itemCmd.Items[0].Source = cmd.Items[0].Source;
        itemCmd.Items[0].SourceParent = cmd.Items[0].SourceParent;
        itemCmd.EncodingType = cmd.EncodingType;
        // Size is taken before Data is replaced, so it holds the full length cmd carried at this
        // point, 10 in the example.
        itemCmd.Size = cmd.Items[0].Data.length;
        
        itemCmd.Items[0].Data = new byte[lowsize];
        itemCmd.Items[0].Truncated = true;

        byte[] data = new byte[cmd.Items[0].Data.length - lowsize];
        for (int i = 0; i < cmd.Items[0].Data.length; i++)
        {
            if (i < lowsize)
            {
                itemCmd.Items[0].Data[i] = cmd.Items[0].Data[i];
            }
            else
            {
                data[i - lowsize] = cmd.Items[0].Data[i];
            }
        }
        _truncatedCmd = cmd;
        _truncatedCmd.Items[0].Data = data;
        return itemCmd;
    }

    /**
     * Both getters run checkNumberOfChanges first, so either may query the data manager. Both
     * return the counts stored by that check.
     */
    public int getItemNumberOfChanges(boolean bSlowSync) throws SyncException
    {
        checkNumberOfChanges(bSlowSync);
        return _totalItems;
    }
    
    public int getFolderNumberOfChanges(boolean bSlowSync) throws SyncException
    {
        checkNumberOfChanges(bSlowSync);
        return _totalFolders;
    }
    
    public boolean refreshIfEmptyChanges()
    {
        return _dataManager.refreshIfEmptyChanges();
    }

    /**
     * A forced check resets _totalItems to -1 so that the data manager recounts with the flag's
     * old value. Without the flag, the data manager recounts only while _totalItems is still -1.
     * Either way both totals are then read back from the data manager.
     */
    private void checkNumberOfChanges(boolean bSlowSync) throws SyncException {
        boolean bCheckRequired = _bCheckNumberOfChangeRequired;
        if (bCheckRequired)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, "SYNC - checkNumberOfChanges = _bCheckNumberOfChangeRequired " + _bCheckNumberOfChangeRequired );
            }        
            _bCheckNumberOfChangeRequired = false; // reset the flag, its previous value is passed to the check
            _totalItems = -1;
        }   
        if (_totalItems == -1) {
            _dataManager.checkModifications(bSlowSync, bCheckRequired);
        }
        _totalItems = _dataManager.getItemsChanges();
        _totalFolders = _dataManager.getFoldersChanges();
    }
    
    /**
     * Writes one Sync command holding as many outgoing changes as fit and records it for
     * isSyncCmd. Only the first call counts changes, sends event 12 with the totals and, in slow
     * modes, prepares the items. Later calls give NumberOfChanges -1. The return value is
     * getItems' result, or true when no items are to be sent.
     */
    public boolean sendItems(BSyncMLWriter syncMLWriter) throws IOException
    {
        TStartSync startSyncCmd;
        boolean bTerminated;

        startSyncCmd = new TStartSync();
        startSyncCmd.CmdId = _manager.getCmdId();
        // Light mode sends no Source and marks the Sync NoResponse, which startMessage relies on
        // when it treats the next message as the acknowledgement.
        if (!_manager.isSyncMLLight())
        {
            startSyncCmd.Source = new TSourceTarget();
            startSyncCmd.Source.LocUri = _dataManager.getLocalName();
        }
        else
        {
            startSyncCmd.NoResponse = true;
        }

        startSyncCmd.Target = new TSourceTarget();
        startSyncCmd.Target.LocUri = _dataManager.getRemoteName();
        if (_firstSendSync == FirstSendSyncState.NOT_SENT)
        {
            _firstSendSync = FirstSendSyncState.SENT_NOT_ACKNOWLEDGED;
            if (!_sendNoItems)
            {
                checkNumberOfChanges(false); 
                startSyncCmd.NumberOfChanges = _totalItems + _totalFolders;
                if (PARSERENUM.SyncMode.isSlowMode(_databaseParameter.nSyncTask))
                {
                    _dataManager.prepareItems();
                }
                _itemCount = 0;
                _folderCount = 0;
                _eventInf.ItemCount = _totalItems;
                _eventInf.FolderCount = _totalFolders;
				if (_syncEvent != null)
				{
					_syncEvent.event(12, _databaseParameter.DbId, _eventInf);
				}
                // The totals were only needed for event 12, so the progress data is cleared before
                // the first item fills it.
                _eventInf.clear();
            }
            else
            {
                _totalItems = 0;
                _totalFolders = 0;
            }
        }
        else
        {
            startSyncCmd.NumberOfChanges = -1;
        }

        syncMLWriter.startSync(startSyncCmd);
        _syncItemRef.add(new TItemRef(startSyncCmd.CmdId, _manager.getMsgId()));
        if (!_sendNoItems)
        {
            bTerminated = getItems(syncMLWriter);
        }
        else
        {
            bTerminated = true;
        }
        syncMLWriter.endSync();
        _truncatedItem = null;
        _truncatedItemPos = 0;
        return bTerminated;
    }

    /**
     * Connectors that can return items in pieces are served by Get id from the list. All others go
     * through the array variant, which tracks its position in _itemCount.
     */
    public boolean sendResults(BSyncMLWriter syncMLWriter) throws IOException
    {
        if (_dataManager.supportTruncatedItem())
        {
            return sendResultsByUid(syncMLWriter);
        }
        else
        {
            return sendResultsByArray(syncMLWriter);
        }
    }

    /**
     * Writes one Results command per queued Get request until the message is full, the connector
     * returns a partial item or a suspend is seen. count tracks how many requests from the front
     * of _getList are done. For example, with A, B and C queued, A written and B overflowing with
     * little space left, count goes 1, 2, back to 1, so only A is removed and B is fetched again
     * next time.
     */
    public boolean sendResultsByUid(BSyncMLWriter syncMLWriter) throws IOException
    {
        boolean bStopped = false;
        if (_firstSendResult)
        {
            _firstSendResult = false;
            _itemCount = 0;
            
            _folderCount = 0;
            _totalItems = _getList.size();
            _totalFolders = 0;
            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = 0;
			if (_syncEvent != null)
			{
				_syncEvent.event(12, _databaseParameter.DbId, _eventInf);
			}
        }

        Iterator<TGetItem> itr = _getList.iterator();
        TSyncItem item = null;
        TGetItem it = null;
        TResults results;
        int count = 0;
        // A leftover from the previous message is written first with it left null. If nothing is
        // left over and no request is queued, there is nothing to send and the method reports
        // done.
        if (_truncatedCmd != null)
        {
            results = (TResults) _truncatedCmd;
            _truncatedCmd = null;
        }
        else 
        {
            if (!itr.hasNext())
            {
                return true;
            }
            it = itr.next();
            count++;
            _itemCount++;
            
            results = null;
            
        }
        // The item is fetched with the writer's free size as its limit. A fetch failure leaves
        // item null and still writes a Results command without items for that request.
        while (true)
        {
            if (it != null)
            {
                try
                {
                    item = _dataManager.getEntry(it.Id, syncMLWriter.getFreeSize());
                }
                catch (SyncException e)
                {
                    Log.e(CoreConfig.TAG_APP, "SYNC", e);
                    item = null;
                }
                if (item != null)
                {
                    if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(item.ClientId))
                    {
                        _eventInf.SendedSize = item.Offset;
                    }
                    _eventInf.Display = item.Display;
                    _eventInf.ItemId = item.ClientId;
                    _eventInf.Folder = item.Folder;
                }
                
                results = new TResults();
                results.CmdId = _manager.getCmdId();
                results.CmdRef = it.CmdRef;
                results.MsgRef = it.MsgRef;
                results.TargetRef = it.TargetRef;
                
                if (item != null)
                {
                    results.Items = new TItem[1];
                    results.Items[0] = new TItem();
                    results.Items[0].Truncated = false;
                    results.Items[0].Source = new TSourceTarget();
                    results.Items[0].Source.LocUri = item.ClientId;
                    results.Items[0].Data = item.Data;
                    results.Items[0].Writer = item.Writer;
                    results.EncodingType = item.EncodingType;
                    if (item.ClientParentId != null && item.ClientParentId.length() > 0)
                    {
                        results.Items[0].SourceParent = new TSourceTarget();
                        results.Items[0].SourceParent.LocUri = item.ClientParentId;
                    }
                    if (item.Truncated) {
                        _eventInf.Size = item.Size;
                        results.Items[0].Truncated = true;
                        results.Size = item.Size;                                           
                        results.Offset = item.Offset;
                    }
                    else {
                        if (item.Data != null) {
                            _eventInf.Size = item.Data.length;
                        }
                        else if (item.Writer != null) {
                            _eventInf.Size = item.Writer.getDataSize();
                        }
                    }
                }
            }

            try
            {
                syncMLWriter.result(results);
                _syncItemRef.add(new TItemRef(results.CmdId, _manager.getMsgId()));
                if (results.Items != null)
                {
                    if (results.Items[0].Data != null) {
                        _eventInf.SendedSize += results.Items[0].Data.length;
                    }
                    else if (results.Items[0].Writer != null)
                    {
                        _eventInf.SendedSize += results.Items[0].Writer.getDataSize();
                    }
                }
                _eventInf.SendedItem = _itemCount;
                _eventInf.SendedFolder = _folderCount;
                _eventInf.ItemCount = _totalItems;
                _eventInf.FolderCount = _totalFolders;
                if (_syncEvent != null)
                {
                    _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                }

                // A partial item from the connector ends the message. Undoing the counts keeps
                // that request at the front, so the next call fetches its next piece.
                if (item != null && item.Truncated) {
                    count--;
                    _itemCount--;
                    bStopped = true;
                    break;
                }
                _eventInf.clear();
            }
            catch (SyncParserException e)
            {
                if (e.getExceptionType() != SyncParserException.BUFFER_OVERFLOW)
                {
                	Log.e(CoreConfig.TAG_APP, "SYNC", e);
                	throw new IOException();
                }
                // getIntParameter is the room the writer still has. Below the writer's lower size,
                // a leftover command is kept whole, or the current request is uncounted so that it
                // is fetched again. Otherwise the result is split by fillTruncatedItem and its
                // remainder waits in _truncatedCmd.
                int lowsize = e.getIntParameter();
                if (lowsize < syncMLWriter.getLowerSize())
                {
                    if (it == null)
                    {
                        _truncatedCmd = results;
                    }
                    else
                    {
                        count--;
                        _itemCount--;
                    }
                }
                else
                {
                    if (results.Items != null)
                    {
                        TResults itemCmd = new TResults(results.TargetRef);
                        results = (TResults) fillTruncatedItem(results, lowsize, itemCmd);
                        try
                        {
                            syncMLWriter.result(results);
                        }
                        catch (SyncParserException e1)
                        {
                            Log.e(CoreConfig.TAG_APP, "SYNC", e1);
                            throw new IOException();
                        }
                    }
                    else
                    {
                        _truncatedCmd = results;
                    }
                    _syncItemRef.add(new TItemRef(results.CmdId, _manager.getMsgId()));
                    if (results.Items != null)
                    {
                        _eventInf.SendedSize += results.Items[0].Data.length;
                    }
                    _eventInf.SendedItem = _itemCount;
                    _eventInf.SendedFolder = _folderCount;
                    _eventInf.ItemCount = _totalItems;
                    _eventInf.FolderCount = _totalFolders;
                    
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                    }
                }
                bStopped = true;
                break;
            }
            // Goes on to the next request only while at least the writer's lower size is free.
            // With a truncating connector, the last item must also be empty, a folder,
            // field-level, or a whole item that completes the totals.
            if (syncMLWriter.getFreeSize() >= syncMLWriter.getLowerSize() && (!_dataManager.supportTruncatedItem() || item == null || item.Folder || item.FieldLevel
               || (!item.Truncated && _folderCount + _itemCount >= _totalItems + _totalFolders)))
            {
                if (itr.hasNext())
                {
                    it = itr.next();
                    count++;
                    _itemCount++;
                }
                else
                {
                    it = null;
                }
                if (!_suspend && it != null)
                {
                    continue;
                }
                break;
            }
            bStopped = true;
            break;
        }
        
        // A suspend drops all queued requests and reports done. A complete pass moves the engine
        // to STATE_SYNC_FINALIZING. A stop only removes the requests already counted and returns
        // false.
        if (_suspend)
        {
            _getList.clear();
            _truncatedItem = null;
            _truncatedItemPos = 0;
            return true;
        }
        else if (!bStopped)
        {
            _getList.clear();
            _truncatedItem = null;
            _truncatedItemPos = 0;
            _state = STATE_SYNC_FINALIZING;
            return true;
        }
        else
        {
            for (int i = 0; i < count; i++)
            {
                _getList.remove(0);
            }
        }
        return false;
    }

    /**
     * Same flow as sendResultsByUid, but the first call moves the requests into _getItems and
     * _itemCount is the index of the next one to fetch. When a leftover command is pending, it is
     * written first and no request is fetched for it.
     */
    public boolean sendResultsByArray(BSyncMLWriter syncMLWriter) throws IOException
    {
        boolean bStopped = false;
        if (_firstSendResult)
        {
            _firstSendResult = false;
            _itemCount = 0;
            
            _folderCount = 0;
            _totalItems = _getList.size();
            _totalFolders = 0;
            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = 0;
			if (_syncEvent != null)
			{
				_syncEvent.event(12, _databaseParameter.DbId, _eventInf);
			}
            _getItems = new TGetItem[_totalItems];
            _getList.toArray(_getItems);
            _getList.clear();
            _getList = null;
        }
        TSyncItem item = null;
        TResults results = null;
        if (_truncatedCmd != null)
        {
            results = (TResults) _truncatedCmd;
            _truncatedCmd = null;
        }

        while (true)
        {
            // count keeps the index fetched in this pass, because _itemCount is advanced right
            // after the fetch.
            int count = _itemCount;
            if (results == null)
            {
                try
                {
                    item = _dataManager.getEntry(_getItems[count].Id, syncMLWriter.getFreeSize());
                }
                catch (SyncException e)
                {
                    Log.e(CoreConfig.TAG_APP, "SYNC", e);
                    item = null;
                }
                _itemCount++;
                if (item != null)
                {
                    if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(item.ClientId))
                    {
                        _eventInf.SendedSize = item.Offset;
                    }
                    _eventInf.Display = item.Display;
                    _eventInf.ItemId = item.ClientId;
                    _eventInf.Folder = item.Folder;
                }
                else
                {
                    if (CoreConfig.DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "impossible to load item with id = " + _getItems[count].Id);
                    }
                }
                results = new TResults();
                results.CmdId = _manager.getCmdId();
                results.CmdRef = _getItems[count].CmdRef;
                results.MsgRef = _getItems[count].MsgRef;
                results.TargetRef = _getItems[count].TargetRef;
                if (item != null)
                {
                    results.Items = new TItem[1];
                    results.Items[0] = new TItem();
                    results.Items[0].Truncated = false;
                    results.Items[0].Source = new TSourceTarget();
                    results.Items[0].Source.LocUri = item.ClientId;
                    results.Items[0].Data = item.Data;
                    results.Items[0].Writer = item.Writer;
                    results.EncodingType = item.EncodingType;
                    if (item.ClientParentId != null && item.ClientParentId.length() > 0)
                    {
                        results.Items[0].SourceParent = new TSourceTarget();
                        results.Items[0].SourceParent.LocUri = item.ClientParentId;
                    }
                    if (item.Truncated) {
                        _eventInf.Size = item.Size;
                        results.Items[0].Truncated = true;  
                        results.Size = item.Size;
                        results.Offset = item.Offset;
                    }
                    else {
                        if (item.Data != null) {
                            _eventInf.Size = item.Data.length;
                        }
                        else if (item.Writer != null)
                        {    
                            _eventInf.Size = item.Writer.getDataSize();
                        }
                    }
                }
            }
            
            try
            {
                syncMLWriter.result(results);
                _syncItemRef.add(new TItemRef(results.CmdId, _manager.getMsgId()));
                
                if (results.Items != null)
                {
                    if (results.Items[0].Data != null) {
                        _eventInf.SendedSize += results.Items[0].Data.length;
                    }
                    else if (results.Items[0].Writer != null)
                    {
                        _eventInf.SendedSize += results.Items[0].Writer.getDataSize();
                    }
                }

                _eventInf.SendedItem = _itemCount;
                _eventInf.SendedFolder = _folderCount;
                _eventInf.ItemCount = _totalItems;
                _eventInf.FolderCount = _totalFolders;
                if (_syncEvent != null)
                {
                    _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                }

                // A partial item steps _itemCount back, so the same index is fetched again in the
                // next message.
                if (item != null && item.Truncated) {
                	_itemCount--;
                	bStopped = true;
                	break;
                }
                if (item != null) {
                    _getItems[count] = null;
                }
                _eventInf.clear();
            }
            catch (SyncParserException e)
            {
                if (e.getExceptionType() != SyncParserException.BUFFER_OVERFLOW)
                {
                	Log.e(CoreConfig.TAG_APP, "SYNC", e);
                	throw new IOException();
                }
                // enough room left: send the first part now, the rest is kept for the next message
                int lowsize = e.getIntParameter();
                // Too little room, or a result without items, keeps the whole Results command for
                // the next message. Its index was already counted, so the next call goes on with
                // the following request after writing it.
                if (lowsize >= syncMLWriter.getLowerSize() && results.Items != null)
                {
                    TResults resultCmd = new TResults(results.TargetRef);
                    resultCmd = (TResults) fillTruncatedItem(results, lowsize, resultCmd);
                    try
                    {
                        syncMLWriter.result(resultCmd);
                    }
                    catch (SyncParserException e1)
                    {
                        Log.e(CoreConfig.TAG_APP, "SYNC", e);
                        throw new IOException();
                    }
                    _getItems[count] = null;
                    _syncItemRef.add(new TItemRef(resultCmd.CmdId, _manager.getMsgId()));
                    _eventInf.SendedSize += resultCmd.Items[0].Data.length;
                    _eventInf.SendedItem = _itemCount;
                    _eventInf.SendedFolder = _folderCount;
                    _eventInf.ItemCount = _totalItems;
                    _eventInf.FolderCount = _totalFolders;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                    }
                }
                else
                {
                    _truncatedCmd = results;
                }
                bStopped = true;
                break;
            }
            // The loop goes on while there is room and requests remain. Reaching the end of the
            // array without a stop moves the engine to STATE_SYNC_FINALIZING.
            if (syncMLWriter.getFreeSize() >= syncMLWriter.getLowerSize() && (!_dataManager.supportTruncatedItem() || (item == null) || item.Folder || item.FieldLevel
                    || (!item.Truncated && _folderCount + _itemCount >= _totalItems + _totalFolders)))
            {
                if (!_suspend && _itemCount < _getItems.length)
                {
                    results = null;
                    continue;
                }
                break;
            }
            bStopped = true;
            break;
        }
        
        if (_suspend)
        {
            _truncatedItem = null;
            _truncatedItemPos = 0;
            _getItems = null;
            return true;
        }
        else if (!bStopped)
        {
            _truncatedItem = null;
            _truncatedItemPos = 0;
            _state = STATE_SYNC_FINALIZING;
            _getItems = null;
            return true;
        }
        return false;
    }

    /**
     * Fills the open Sync with outgoing changes in three phases, in order: replaced items, then
     * deletes, then moves. A phase that stops keeps its pending work in _truncatedCmd, _deletedId
     * or _movedItem and returns false, so the next message starts in that phase. The method
     * returns true only when all three phases run out in one call, or when the stop rule at the
     * end of the replace phase allows it.
     */
    private boolean getItems(BSyncMLWriter syncMLWriter) throws IOException
    {
        TSyncItem item = null;
        boolean bStopped = false;
        boolean bAdaptativeSize = false;
        boolean bRetry;
        TSyncCmd cmd = null;
        if (_truncatedCmd != null)
        {
            cmd = (TSyncCmd) _truncatedCmd;
            // A leftover command gets a new command id because it goes into a new message.
            cmd.CmdId = _manager.getCmdId();
            _truncatedCmd = null;
        }
        else
        {
            if (_newItem)
            {
                _eventInf.clear();
            }
            do
            {
                try
                {
                    // Connectors that can truncate are asked for at most the adaptive maximum
                    // message size. In refresh-from-client mode a new item's first fetch is
                    // limited to 1024. All other connectors get the writer's current free size.
                    if (_dataManager.supportTruncatedItem() && _manager.getSyncInfos().getAdaptativeMaxMsgSize() > 0)
                    {
                        if (_newItem && _databaseParameter.nSyncTask == PARSERENUM.SyncMode.REFRESH_FROM_CLIENT)
                        {
                            item = _dataManager.getNextReplaced(1024);
                        }
                        else
                        {
                            item = _dataManager.getNextReplaced(_manager.getSyncInfos().getAdaptativeMaxMsgSize());
                            bAdaptativeSize = true;
                        }
                    }
                    else
                    {
                        item = _dataManager.getNextReplaced(syncMLWriter.getFreeSize());
                    }
                    bRetry = false;
                }
                catch (SyncException e)
                {
                    Log.e(CoreConfig.TAG_APP, "SYNC", e);
                    if (e.getId() != null)
                    {
                        _dataManager.itemStatusError(e.getId());
                    }
                    _itemCount++;
                    bRetry = true;
                }
            }
            while (bRetry);
            if (item != null && item.ClientId != null)
            {
                // an item already partially sent is not counted again
                if (_eventInf == null || _eventInf.ItemId == null || !_eventInf.ItemId.equals(item.ClientId))
                {
                    if (item.Folder)
                    {
                        _folderCount++;
                    }
                    else
                    {
                        _itemCount++;
                    }
                }
            }
        }

        if (item != null || cmd != null)
        {
            while (true)
            {
                // While suspending, no command is built, but the sync result below is still
                // recorded before the loop stops.
                if (item != null)
                {
                    if (!_suspend)
                    {
                        if (_eventInf.ItemId == null || !_eventInf.ItemId.equalsIgnoreCase(item.ClientId))
                        {
                            _eventInf.SendedSize = item.Offset;
                        }
                        _eventInf.Display = item.Display;
                        _eventInf.ItemId = item.ClientId;
                        _eventInf.Folder = item.Folder;

                        cmd = new TSyncCmd(4);
                        cmd.CmdId = _manager.getCmdId();
                        cmd.FieldLevel = item.FieldLevel;
                        cmd.Items = new TItem[1];
                        cmd.Items[0] = new TItem();
                        cmd.Items[0].Truncated = false;
                        cmd.Items[0].Source = new TSourceTarget();
                        cmd.Items[0].Source.LocUri = item.ClientId;
                        // The server id is sent as Target only when the connector asks for it. The
                        // pair is kept so that a later DELETE status can be traced back.
                        if(item.ServerId != null && _dataManager.sendServerIdForAllCmds())
                        {
                            cmd.Items[0].Target = new TSourceTarget();
                            cmd.Items[0].Target.LocUri = item.ServerId;
                            _serverIdToClientId.put(item.ServerId, item.ClientId);
                        }
                        cmd.Items[0].Data = item.Data;
                        
                        cmd.Items[0].Writer = item.Writer;
                        
                        cmd.EncodingType = item.EncodingType;
                        cmd.EncodingVersion = item.EncodingVersion;
                        if (item.ClientParentId != null && item.ClientParentId.length() > 0)
                        {
                            cmd.Items[0].SourceParent = new TSourceTarget();
                            cmd.Items[0].SourceParent.LocUri = item.ClientParentId;
                        }
                        if (item.Truncated)
                        {
                            _eventInf.Size = item.Size;
                            cmd.Items[0].Truncated = true;
                            cmd.Size = item.Size;
                            cmd.Offset = item.Offset;    
                        }
                        else
                        {        
                            if (item.Data != null) {
                                _eventInf.Size = item.Data.length;
                            }
                            else if (item.Writer != null)
                            {    
                                _eventInf.Size = item.Writer.getDataSize();
                            }
                        }
                    }
                    // Items in State 1 are recorded with type 0, items in State 4 are not
                    // recorded, and all others get type 4. Every recorded item gets error 2 until
                    // a status updates it.
                    if (item.State == 1)
                    {
                        addSyncResult(item.ClientId, item.Folder, 0, 2, item.Display);
                    } else if (item.State != 4)
                    {
                        addSyncResult(item.ClientId, item.Folder, 4, 2, item.Display);
                    }
                    if (_suspend)
                    {
                        bStopped = true;
                    	break;
                    }
                }
                try
                {
                    syncMLWriter.replace(cmd);
                    _syncItemRef.add(new TItemRef(cmd.CmdId, _manager.getMsgId()));
                    if (cmd.Items[0].Data != null) {
                        _eventInf.SendedSize += cmd.Items[0].Data.length;
                    } 
                    else if (cmd.Items[0].Writer != null) 
                    {
                    	_eventInf.SendedSize += cmd.Items[0].Writer.getDataSize();
                    }
                    _eventInf.SendedItem = _itemCount;
                    _eventInf.SendedFolder = _folderCount;
                    _eventInf.ItemCount = _totalItems;
                    _eventInf.FolderCount = _totalFolders;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                    }

                    // When the connector returned only part of an item, the message ends after
                    // this chunk. _newItem stays false so the progress data carries on into the
                    // next part.
                    if (item != null && item.Truncated)
                    {
                        _newItem = false;
                        bStopped = true;
                        break;
                    }
                    _newItem = true;
                    _eventInf.clear();
                }
                catch (SyncParserException e)
                {	
                    if (e.getExceptionType() != SyncParserException.BUFFER_OVERFLOW)
                    {
                    	Log.e(CoreConfig.TAG_APP, "SYNC", e);
                    	throw new IOException();
                    }
                    if (_dataManager.supportTruncatedItem())
                    {
                        if (LOCAL_DEBUG) {
                            Log.d(CoreConfig.TAG_APP, TAG + " truncated item managed by the connector");
                        }
                        // if the buffer is full we will just keep this item cmd
                        _truncatedCmd = cmd;
                    }
                    else
                    {
                        if (LOCAL_DEBUG) {
                            Log.d(CoreConfig.TAG_APP, TAG + " truncated item managed by the syncengine");
                        }
                        // if the buffer is full we immediatly fragment it
                        TSyncCmd itemCmd = new TSyncCmd(cmd.Cmd);
                        itemCmd = (TSyncCmd) fillTruncatedItem(cmd, e.getIntParameter(), itemCmd);
                        if (itemCmd != null)
                        {
                            _eventInf.SendedSize += itemCmd.Items[0].Data.length;
                            _eventInf.SendedItem = _itemCount;
                            _eventInf.SendedFolder = _folderCount;
                            _eventInf.ItemCount = _totalItems;
                            _eventInf.FolderCount = _totalFolders;
                            
                            if (_syncEvent != null)
                            {
                                _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                            }
                            try
                            {
                                syncMLWriter.replace(itemCmd);
                            }
                            catch (SyncParserException e1)
                            {
                                Log.e(CoreConfig.TAG_APP, "SYNC", e);
                                throw new IOException();
                            }
                            _syncItemRef.add(new TItemRef(itemCmd.CmdId, _manager.getMsgId()));
                        }
                    }
                    bStopped = true;
                    break;
                }

                // The next item is fetched only if the message size is adaptive or at least 200
                // bytes are free. A connector needing one item per package is also limited to
                // folders, field-level items and whole items that complete the totals. A null item
                // ends this phase, and a suspend stops with the fetched item counted.
                if ((bAdaptativeSize || syncMLWriter.getFreeSize() >= 200) && (!_dataManager.oneItemPerPackage() || item == null || item.Folder || item.FieldLevel || (!item.Truncated && _folderCount + _itemCount >= _totalItems + _totalFolders)))
                {
                    do
                    {
                        try
                        {
                            item = _dataManager.getNextReplaced(syncMLWriter.getFreeSize());
                            bRetry = false;
                        }
                        catch (SyncException e)
                        {
                            Log.e(CoreConfig.TAG_APP, "SYNC", e);
                            _itemCount++;
                            bRetry = true;
                        }
                    }
                    while (bRetry);
                    
                    if (item != null)
                    {
                        if (item.Folder)
                        {
                            _folderCount++;
                        }
                        else
                        {
                            _itemCount++;
                        }
                    }

                    if (item == null || !_suspend)
                    {
                        if (item == null)
                        {
                            break;
                        }
                        continue;
                    }
                }
                bStopped = true;
                break;
            }
        }

        // Worked example: with 10 total items, 2 reported deleted and 5 counted, _itemCount
        // becomes 8. The delete phase then adds 2 more, which reaches the totals check in
        // startMessage.
        if (!bStopped && item == null && _itemCount < _totalItems - _dataManager.getItemsDeletedCount())
        {
            // connector failed to return previously detected items
            _itemCount = _totalItems - _dataManager.getItemsDeletedCount();
            _eventInf.clear();
            if (CoreConfig.DEBUG)
            {
            	Log.e(CoreConfig.TAG_APP, TAG + " we stop the synchronization on the database " + _dataManager.getRemoteName() + 
            	      " because the connector return null on a getEntrie call");
            }
        }

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + " end send items, itemCount = " + _itemCount + " itemDeleted = " + _dataManager.getItemsDeletedCount() + " totalItems = " + _totalItems + " Stop = "
                    + bStopped + " Free = " + syncMLWriter.getFreeSize());
        }
        // Stopped in the replace phase: this counts as done only if every counted item was
        // written, the connector does not truncate and nothing is left over.
        if (bStopped)
        {
            return (_itemCount == _totalItems && !_dataManager.supportTruncatedItem() && _truncatedCmd == null)? true:false;    
        }

        // A delete that did not fit last time is sent before any new one is taken from the data
        // manager.
        TSyncId id = _deletedId;
        _deletedId = null;
        if (id == null)
        {
            id = _dataManager.getNextDeleted();
        }
        
        if (id != null)
        {
            // In id-anchor mode the delete targets the server id and records the pair for status
            // lookup. Otherwise it names the client id as Source.
            boolean IdAnchorMode = _dataManager.serverIdForDelete() || _dataManager.sendServerIdForAllCmds();
            TSyncCmd it;
            do
            {
                // Each delete is counted before writing. An overflow undoes the count, and the
                // unsent id is kept in _deletedId for the next message.
                _itemCount++;
                try
                {
                    it = new TSyncCmd(3);
                    it.CmdId = _manager.getCmdId();
                    it.Items = new TItem[1];
                    it.Items[0] = new TItem();
                    if (IdAnchorMode)
                    {
                        it.Items[0].Target = new TSourceTarget();
                        it.Items[0].Target.LocUri = id.getServerId();
                        _serverIdToClientId.put(id.getServerId(), id.getId());
                    }
                    else
                    {
                        it.Items[0].Source = new TSourceTarget();
                        it.Items[0].Source.LocUri = id.getId();
                    }

                    if (id.getState() == TSyncId.STATE_SOFT_DELETED)
                    {
                        it.SoftDelete = true;
                    }

                    syncMLWriter.delete(it);
                    _eventInf.SendedItem = _itemCount;
                    _eventInf.ItemCount = _totalItems;
                    _eventInf.FolderCount = _totalFolders;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                    }
                }
                catch (SyncParserException e)
                {
                    Log.e(CoreConfig.TAG_APP, TAG + " SyncParserException : " + e.getExceptionType());
                    if (e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW)
                    {
                        _itemCount--;
                        bStopped = true;
                        break;
                    }
                    else
                    {
                        throw new IOException();
                    }
                }
                _syncItemRef.add(new TItemRef(it.CmdId, _manager.getMsgId()));
                addSyncResult(id.getId(), false, 2, 2, null);
                // The next id is fetched before the suspend check, so a suspend leaves that unsent
                // id in _deletedId.
                id = _dataManager.getNextDeleted();
                if (id != null && _suspend)
                {
                    bStopped = true;
                    break;
                }
                _eventInf.clear();
            }
            while (id != null);
        }
        if (bStopped)
        {
            _deletedId = id;
            return false;
        }

        TSyncItem it = null;

        // Moves follow the same pattern: a stored move is resent first, and the one pending at a
        // stop is kept in _movedItem. On an overflow the counter is not undone.
        if (_movedItem == null)
        {
            it = _dataManager.getNextMoved();
        }
        else
        {
            it = _movedItem;
        }
        if (it != null)
        {
            do
            {
                
                if (it.Folder)
                {
                    _folderCount++;
                }
                else
                {
                    _itemCount++;
                }
                try
                {
                    TSyncCmd syncCmd = new TSyncCmd(14);
                    syncCmd.CmdId = _manager.getCmdId();
                    syncCmd.Items = new TItem[1];
                    syncCmd.Items[0] = new TItem();
                    syncCmd.Items[0].Source = new TSourceTarget();
                    syncCmd.Items[0].Source.LocUri = it.ClientId;
                    syncCmd.Items[0].SourceParent = new TSourceTarget();
                    syncCmd.Items[0].SourceParent.LocUri = it.ClientParentId; 
                    syncCmd.EncodingType = it.EncodingType;
                    syncMLWriter.move(syncCmd);

                    _eventInf.SendedItem = _itemCount;
                    _eventInf.SendedFolder = _folderCount;
                    _eventInf.ItemCount = _totalItems;
                    _eventInf.FolderCount = _totalFolders;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                    }
                }
                catch (SyncParserException e)
                {
                    Log.e(CoreConfig.TAG_APP, TAG + " SyncParserException : " + e.getExceptionType());
                    if (e.getExceptionType() == SyncParserException.BUFFER_OVERFLOW)
                    {
                        bStopped = true;
                        break;
                    }
                    else
                    {
                        throw new IOException();
                    }
                }
                it = _dataManager.getNextMoved();
                if (it != null && _suspend)
                {
                    bStopped = true;
                    break;
                }
                _eventInf.clear();
            }
            while (it != null);
        }
        if (bStopped)
        {
            _movedItem = it;
            return false;
        }

        return true;
    }

    /**
     * Writes the resumed mappings as one Map command, once per engine and only when pairs remain.
     * Each key, a server id, becomes the item Target and its value, a client id, the item Source.
     * The command is recorded for isSyncCmd.
     */
    public void sendMapResume(BSyncMLWriter syncMLWriter)
    {
        if (LOCAL_DEBUG)
        {
        	Log.d(CoreConfig.TAG_APP, TAG + " BSyncEngine: send Map Resume");
        }

        if (!_sendMapResume && _mapResume != null && _mapResume.size() > 0)
        {
            if (LOCAL_DEBUG)
            {
            	Log.d(CoreConfig.TAG_APP, TAG + " BSyncEngine: size of map resume=" + _mapResume.size());
            }
            Iterator<String> it = _mapResume.keySet().iterator();
            int i = 0;
            TMap mapcmd = new TMap();
            mapcmd.CmdId = _manager.getCmdId();
            mapcmd.Source = new TSourceTarget();
            mapcmd.Source.LocUri = _dataManager.getLocalName();
            mapcmd.Target = new TSourceTarget();
            mapcmd.Target.LocUri = _dataManager.getRemoteName();
            mapcmd.Items = new TMapItem[_mapResume.size()];
            while (it.hasNext())
            {
                mapcmd.Items[i] = new TMapItem();
                mapcmd.Items[i].Target.LocUri = it.next();
                mapcmd.Items[i].Source.LocUri = _mapResume.get(mapcmd.Items[i].Target.LocUri);
                i++;
            }
            _syncItemRef.add(new TItemRef(mapcmd.CmdId, _manager.getMsgId()));
            syncMLWriter.map(mapcmd);            
            _sendMapResume = true;
        }
    }

    /**
     * Writes every collected map item in one Map command and records it. The list is not emptied
     * here; startMessage or the state change after the Map status handles that.
     */
    public void sendMap(BSyncMLWriter syncMLWriter)
    {
        if (LOCAL_DEBUG)
        {
        	Log.d(CoreConfig.TAG_APP, TAG + " BSyncEngine: send Map, size=" + _mapList.size());
        }
        if (_mapList.size() > 0)
        {
            Iterator<TMapItem> it = _mapList.iterator();
            int i = 0;
            TMap mapcmd = new TMap();
            mapcmd.CmdId = _manager.getCmdId();
            mapcmd.Source = new TSourceTarget();
            mapcmd.Source.LocUri = _dataManager.getLocalName();
            mapcmd.Target = new TSourceTarget();
            mapcmd.Target.LocUri = _dataManager.getRemoteName();
            mapcmd.Items = new TMapItem[_mapList.size()];
            while (it.hasNext())
            {
                mapcmd.Items[i] = it.next();
                i++;
            }
            _syncItemRef.add(new TItemRef(mapcmd.CmdId, _manager.getMsgId()));
            syncMLWriter.map(mapcmd);
        }
    }

    public void endSync()
    {

    }

    /**
     * The first incoming Sync counts as a received command and sets up the receive counters from
     * NumberOfChanges. _totalFolders keeps its last value, and event 13 is sent. Later Sync
     * commands only clear mReceivedCmd, which the list commands must set again before endMessage.
     */
    public void startSync(TStartSync startSync)
    {
        _receiveStartSync = true;
        _upload = false;
        mReceivedCmd = false;
        _bCheckNumberOfChangeRequired = false;
        if (_firstReceiveSync)
        {
            mReceivedCmd = true;
            _firstReceiveSync = false;
            _totalItems = startSync.NumberOfChanges;
            _itemCount = 0;
            _folderCount = 0;
            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = _totalFolders;
            _eventInf.Size = startSync.ItemsCount;
			if (_syncEvent != null)
			{
				_syncEvent.event(13, _databaseParameter.DbId, _eventInf);
       		} 
        }
    }

    /**
     * In batch mode the batch manager gets the delete and the status and does all other handling.
     * Otherwise a data manager result of 0 becomes status 200 and any other value is passed
     * through as the status code. A progress event, the status and a type 3 sync result follow.
     */
    public void listDeleted(TSyncCmd cmd)
    {
        int error;
        mReceivedCmd = true;
        TStatus status = new TStatus();

        status.Cmd = cmd.Cmd;
        status.CmdRef = cmd.CmdId;
        status.MsgRef = _manager.getMsgId();
        status.TargetRef = cmd.Items[0].Target.LocUri;

        if (_batchModeManager != null) {
            _batchModeManager.deleteEntry(cmd.Items[0].Target.LocUri, status);            
        }
        else {
        
            error = _dataManager.deleteEntry(cmd.Items[0].Target.LocUri);
            if (error == 0)
            {
                status.RetCode = 200;
            }
            else
            {
                String sError = "SYNC -  deleteEntry failed : " + error;
                Log.e(CoreConfig.TAG_APP, sError);
                status.RetCode = error;
            }
    
            _eventInf.SendedItem = _itemCount;
            _eventInf.SendedFolder = _folderCount;
            _eventInf.ItemCount = _totalItems;
            _eventInf.FolderCount = _totalFolders;
        
            if (_syncEvent != null)
            {
                _syncEvent.event(5, _databaseParameter.DbId, _eventInf);
            }

            _manager.addStatus(status);
            if (status.TargetRef != null)
            {
                addSyncResult(status.TargetRef, false, 3, status.RetCode, null);
            }
        }
    }

    /**
     * Counts one received item per move. A TargetParent of "/" leaves newParent null. The
     * SourceParent is passed as origin only when no TargetParent path is given. Status and sync
     * result follow the same rules as listDeleted.
     */
    public final void listMoved(TSyncCmd cmd)
    {
        int error;
        mReceivedCmd = true;
        _itemCount++;
        TStatus status = new TStatus();

        status.Cmd = cmd.Cmd;
        status.CmdRef = cmd.CmdId;
        status.MsgRef = _manager.getMsgId();
        status.TargetRef = cmd.Items[0].Target.LocUri;
        String newParent = null;
        String origin = null;
        if (cmd.Items[0].TargetParent != null && cmd.Items[0].TargetParent.LocUri != null)
        {
            if (!cmd.Items[0].TargetParent.LocUri.equals("/"))
            {
                newParent = cmd.Items[0].TargetParent.LocUri;
            }
        }
        else
        {
            if (cmd.Items[0].SourceParent != null && cmd.Items[0].SourceParent.LocUri != null)
            {
                origin = cmd.Items[0].SourceParent.LocUri;
            }
        }
        error = _dataManager.moveEntry(cmd.Items[0].Target.LocUri, newParent, origin);
        if (error == 0)
        {
            status.RetCode = 200;
        }
        else
        {
            String sError = "SYNC -  moveEntry failed : " + error;
            Log.e(CoreConfig.TAG_APP, sError);
            status.RetCode = error;
        }

        _eventInf.SendedItem = _itemCount;
        _eventInf.SendedFolder = _folderCount;
        _eventInf.ItemCount = _totalItems;
        _eventInf.FolderCount = _totalFolders;
        if (_syncEvent != null)
        {
            _syncEvent.event(5, _databaseParameter.DbId, _eventInf);
        }

        _manager.addStatus(status);
        if (status.TargetRef != null)
        {
            addSyncResult(status.TargetRef, false, 3, status.RetCode, null);
        }
    }

    /**
     * Updates progress for an incoming item. A chunk of a truncated item does not advance the
     * count, but with a truncating connector the shown count is one ahead for the item in
     * progress. The sent size starts from the item's offset when it is zero. With an output
     * stream, its current size replaces the sum instead of adding to it.
     */
    private void receivingItem(TSyncCmd cmd, TSyncItem itemId)
    {
        if (!cmd.Items[0].Truncated) {
            _itemCount++;
            _eventInf.SendedItem = _itemCount;
        }
        else {
            _eventInf.SendedItem = _itemCount;
           	if (_dataManager.supportTruncatedItem())
            {
                _eventInf.SendedItem++; 
            }
        }
        if (cmd.Size > 0)
        {
            _eventInf.Size = cmd.Size;
        }
        _eventInf.Display = itemId.Display;
        _eventInf.ItemId = itemId.ServerId;
        if (_eventInf.SendedSize == 0)
        {
            _eventInf.SendedSize = itemId.Offset;
        }
        if (cmd.Items[0].Data != null) {
            _eventInf.SendedSize += cmd.Items[0].Data.length;
        }
        else if (itemId.Output != null) {
        	_eventInf.SendedSize = itemId.Output.currentSize;   
        }
        _eventInf.ItemCount = _totalItems;
        _eventInf.FolderCount = _totalFolders;
        _eventInf.Folder = itemId.Folder;
        if (_syncEvent != null)
        {
            _syncEvent.event(5, _databaseParameter.DbId, _eventInf);
        } 
        if (!itemId.Truncated) {
        	_eventInf.clear();
        }
    }

    /**
     * Applies an incoming replace or add and returns the data manager's output stream, if any, so
     * the caller can write the item body into it. Items go straight to the data manager when the
     * connector can take chunks or the item is whole and nothing is buffered. Otherwise chunks are
     * collected in _truncatedItem until the last one arrives.
     */
    public TOutputStream listReplace(TSyncCmd cmd)
    {
        TOutputStream outStream = null;
        TSyncItem itemId = null;
        mReceivedCmd = true;
        boolean maprecorded = false;
        TStatus status = new TStatus();

        status.Cmd = cmd.Cmd;
        status.CmdRef = cmd.CmdId;
        status.MsgRef = _manager.getMsgId();
        if (cmd.Items[0].Source != null){
            status.SourceRef = cmd.Items[0].Source.LocUri;
        }
        if (cmd.Items[0].Target != null){
            status.TargetRef = cmd.Items[0].Target.LocUri;
        }
        // An add carrying only a server id is matched against the resumed mappings. A hit supplies
        // the client id as Target, and a 200 reply becomes 201 below. For a truncated first chunk
        // _truncatedAdd remembers the hit for the final chunk.
        if (_mapResume != null && cmd.Items[0].Source != null && cmd.Items[0].Source.LocUri != null && (cmd.Items[0].Target == null || cmd.Items[0].Target.LocUri == null))
        {
            if (cmd.Items[0].Target == null)
            {
                cmd.Items[0].Target = new TSourceTarget();
            }
            cmd.Items[0].Target.LocUri = _mapResume.remove(cmd.Items[0].Source.LocUri);
            if (cmd.Items[0].Target.LocUri != null)
            {
                maprecorded = true;
                if (cmd.Items[0].Truncated)
                {
                    _truncatedAdd = true;
                }
            }
            if (_mapResume.size() == 0)
            {
                _mapResume = null;
            }
        }

        if (_dataManager.supportTruncatedItem() || (!cmd.Items[0].Truncated && _truncatedItem == null))
        {
            itemId = new TSyncItem();

            if (cmd.Items[0].Target != null)
                itemId.ClientId = cmd.Items[0].Target.LocUri;
            if (cmd.Items[0].Source != null)
                itemId.ServerId = cmd.Items[0].Source.LocUri;
            
            if (cmd.Items[0].TargetParent != null)
                itemId.ClientParentId = cmd.Items[0].TargetParent.LocUri;
            if (cmd.Items[0].SourceParent != null)
            {
                itemId.ServerParentId = cmd.Items[0].SourceParent.LocUri;
            }
                
            itemId.EncodingType = cmd.EncodingType;
            
            itemId.Data = cmd.Items[0].Data;

            
            itemId.Truncated = cmd.Items[0].Truncated;
            itemId.Offset = cmd.Offset;
            itemId.FieldLevel = cmd.FieldLevel; 
            
            // Once LastError is 8212, replaces are answered 420 without reaching the data manager.
            // A 420 from replaceEntry sets that state for the following items.
            if (_databaseParameter.LastError == 8212)
            {
                status.RetCode = 420;
            }
            else
            {
                if (_batchModeManager != null) {
                    _batchModeManager.replaceEntry(cmd, itemId, status, _dataManager);                    
                } else {
                    status.RetCode = _dataManager.replaceEntry(itemId);
                    if (status.RetCode == 420) {
                        _databaseParameter.LastError = 8212;
                    }
                }
                
                // An output stream without an id gets the server id, so the data written into it
                // can be tied to this item.
                if (itemId.Output != null){
                    if (itemId.Output.id == null) {
                        itemId.Output.id = itemId.ServerId;
                    }
                    outStream = itemId.Output;
                }
            }
            
            if (_batchModeManager == null) {
                receivingItem(cmd, itemId);
            }
        }
        else
        {
            if (_truncatedItem == null)
            {
                _truncatedItem = new TSyncItem();
                if (cmd.Items[0].Target != null)
                {
                    _truncatedItem.ClientId = cmd.Items[0].Target.LocUri;
                }
                if (cmd.Items[0].Source != null)
                {
                    _truncatedItem.ServerId = cmd.Items[0].Source.LocUri;
                }
                if (cmd.Items[0].TargetParent != null)
                {
                    _truncatedItem.ClientParentId = cmd.Items[0].TargetParent.LocUri;
                }
                if (cmd.Items[0].SourceParent != null)
                {
                    _truncatedItem.ServerParentId = cmd.Items[0].SourceParent.LocUri;
                }
                _truncatedItem.EncodingType = cmd.EncodingType;
                _truncatedItem.Data = new byte[0];
            }
            // Worked example: chunks of 100, 100 and 50 bytes grow the buffer from 0 to 100, then
            // 200, then 400 (double of 200 beats 250). The last chunk then trims it to 250.
            byte[] chunk = cmd.Items[0].Data;
            _truncatedItem.Data = ensureCapacity(_truncatedItem.Data, _truncatedItemPos + chunk.length);
            System.arraycopy(chunk, 0, _truncatedItem.Data, _truncatedItemPos, chunk.length);
            _truncatedItemPos += chunk.length;
            if (!cmd.Items[0].Truncated)
            {
                if (_truncatedItem.Data.length != _truncatedItemPos)
                {
                    _truncatedItem.Data = Arrays.copyOf(_truncatedItem.Data, _truncatedItemPos);
                }
                if (_databaseParameter.LastError == 8212)
                {
                    status.RetCode = 420;
                }
                else
                {
            	    if (_batchModeManager != null) {
            	        _batchModeManager.replaceEntry(cmd, _truncatedItem, status, _dataManager);            
                    }
                    else {
                        status.RetCode = _dataManager.replaceEntry(_truncatedItem);
                        if (status.RetCode == 420) {
                            _databaseParameter.LastError = 8212;
                        }
                    }
                }                
                // The add flag comes from the first chunk, because later chunks carry no Source
                // match.
                maprecorded = _truncatedAdd;
                itemId = _truncatedItem;
                _truncatedItemPos = 0;
                _truncatedItem = null;
                _truncatedAdd = false;
                
                if (_batchModeManager == null) {
                    receivingItem(cmd, itemId);
                }
            }
            else {
            	// A chunk that is not the last gets status 213 here, or is marked buffered by the
            	// batch manager. endListReplace records no sync result for 213.
            	if (_batchModeManager != null) {
            	    _batchModeManager.setItemAsBuffered(cmd, status);
                }
                else {
                    status.RetCode = 213;
                }
        	}
        }

        if (status.RetCode != 200 && status.RetCode != 201)
        {
            // Codes above 217 are logged as errors, and any other code besides 200 and 201 as
            // information.
            if (status.RetCode > 217)
            {
                String sError = "SYNC -  replaceEntry failed: " + status.RetCode;
                Log.e(CoreConfig.TAG_APP, sError);
            }
            else
            {
                String sError = "SYNC -  replaceEntry code: " + status.RetCode;
                Log.i(CoreConfig.TAG_APP, sError);
            }
        }

        if (maprecorded && status.RetCode == 200)
        {
            status.RetCode = 201;
        }
    	// In batch mode the status and endListReplace are not handled here.
    	if (_batchModeManager == null) {
            _manager.addStatus(status);
            endListReplace(cmd, status, itemId);
        }
        
        return outStream;
    }

    /**
     * Records the sync result of a received replace. If no client id came back, the status becomes
     * 500 unless it is 420, and the server id stands in as the result id. Without a Target in the
     * command the result gets type 1, otherwise type 5. A 201 with mapping enabled queues a map
     * item and is recorded as type 1.
     */
    @Override
    public void endListReplace(TSyncCmd cmd, TStatus status, TSyncItem itemId)
    {
        boolean needAdd = true;

        if (status.RetCode != 213 && (itemId.ClientId == null || itemId.ClientId.length() == 0))
        {
            if (cmd.Items[0].Target == null || cmd.Items[0].Target.LocUri == null || cmd.Items[0].Target.LocUri.length() == 0)
            {
                needAdd = false;
            }
            if (status.RetCode != 420)
            {
                status.RetCode = 500;
            }
            itemId.ClientId = cmd.Items[0].Source.LocUri;
            // A failed truncated item is counted here because receivingItem does not count chunks.
            if (cmd.Items[0].Truncated)
            {
                _itemCount++;
            }
        }
        else if (status.RetCode == 201 && _dataManager.sendMapping())
        {
            TMapItem mapItem = new TMapItem();
            mapItem.Source = new TSourceTarget();
            mapItem.Source.LocUri = itemId.ClientId;
            mapItem.Target = new TSourceTarget();
            mapItem.Target.LocUri = itemId.ServerId;
            _mapList.add(mapItem);
            needAdd = false;
        }
        if (status.RetCode != 213)
        {
            if (needAdd)
            {
                addSyncResult(itemId.ClientId, itemId.Folder, 5, status.RetCode, itemId.Display);
            }
            else
            {
                addSyncResult(itemId.ClientId, itemId.Folder, 1, status.RetCode, itemId.Display);
            }
        }
    }

    /**
     * Handles a status the server sent for one of this engine's commands, selected by the command
     * it answers.
     */
    public void status(TStatus status) throws SyncException
    {
        switch (status.Cmd)
        {
            case PARSERENUM.SyncCmd.ALERT:
            {
                if (CoreConfig.DEBUG)
                {
                	Log.d(CoreConfig.TAG_APP, TAG + " Handling status for cmd : Alert - cmdId :\t" + status.CmdId + " - retcode : " + status.RetCode);
                }
                // 404 is only logged; the check below then sets STATE_ERROR because it is not 200.
                if (status.RetCode == 404)
                {
                	Log.e(CoreConfig.TAG_APP, TAG + " Alert cmd : the target (Database) has not been found!!!!! Please check the Device Directory for this device from the server");
                }
                // 508 drops all resume data, refreshes the data manager and switches nSyncTask to
                // its slow variant, so items are sent from scratch. The state is not changed.
                if (status.RetCode == 508)
                {
                    if (CoreConfig.DEBUG)
                    {
                    	Log.d(CoreConfig.TAG_APP, TAG + " Alert cmd : a slow sync is required");    
                    }
                    
                    _newItem = true;
                    _sendNoItems = false;
                    _mapResume = null;
                    _dataManager.refresh();

                    _databaseParameter.nSyncTask = PARSERENUM.SyncMode.toSlowSync(_databaseParameter.nSyncTask);
                }
                else
                {
                    if (status.RetCode != 200)
                    {
                        _state = STATE_ERROR;
                    }
                }
                break;
            }
            case PARSERENUM.SyncCmd.MAP:
            {
                if (CoreConfig.DEBUG)
                {
                	Log.d(CoreConfig.TAG_APP, TAG + " Handling status for Map -  cmdId :\t" + status.CmdId + " - retcode : " + status.RetCode);
                }
                if (status.RetCode != 200)
                {
                    String sError = "SYNC -  Map cmd : error status : " + status.RetCode;
                    Log.e(CoreConfig.TAG_APP, sError);
                    _state = STATE_ERROR;
                }
                // A failed Map status has already set STATE_ERROR, so only a successful Map closes
                // a finalizing engine.
                if (_state == STATE_SYNC_FINALIZING)
                {
                    close();
                }
                break;
            }
            case PARSERENUM.SyncCmd.SYNC:
            {
                if (CoreConfig.DEBUG)
                {
                	Log.d(CoreConfig.TAG_APP, TAG + " Handling status for cmd : StartSync - cmdId :\t" + status.CmdId + " - retcode : " + status.RetCode);
                }
                // Any SYNC status counts as the acknowledgement, even a failing one, which also
                // sets STATE_ERROR.
                _firstSendSync = FirstSendSyncState.SENT_AND_ACKNOWLEDGED;
                if (status.RetCode != 200)
                {
                    _state = STATE_ERROR;
                }
                break;
            }
            case PARSERENUM.SyncCmd.DELETE:
            {
                // When the status carries only a TargetRef, the recorded pair gives the client id
                // and is removed, so each pair is used once.
                if(TextUtils.isEmpty(status.SourceRef) && !TextUtils.isEmpty(status.TargetRef))
                {
                    status.SourceRef = _serverIdToClientId.remove(status.TargetRef);
                }

                if (!TextUtils.isEmpty(status.SourceRef))
                {
                    updateSyncResult(status.SourceRef, status.RetCode);
                    _dataManager.itemStatus(status);
                }
                else
                {
                    if (CoreConfig.DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + " Status delete : no clientId");
                    }
                }
                break;
            }
            case PARSERENUM.SyncCmd.REPLACE:
            case PARSERENUM.SyncCmd.RESULTS:
            {
                if (status.SourceRef != null && status.SourceRef.length() > 0)
                {
                    updateSyncResult(status.SourceRef, status.RetCode);

                    _dataManager.itemStatus(status);
                    
                    // A 420 on an outgoing item sets LastError to 8224.
                    if (status.RetCode == 420)
                    {
                        _databaseParameter.LastError = 8224;
                    }

                    // With a truncating connector, a final status for an item still in progress
                    // reports it as fully sent, and the progress data is cleared when an event
                    // sink exists. A 418 marks the next fetched item as new.
                    if (_dataManager.supportTruncatedItem() && !_eventInf.isEmpty() && status.RetCode != 213 && status.RetCode != 0 && 
                            status.RetCode != 201 )
                    {
                        _eventInf.SendedSize = _eventInf.Size;
                        if (_syncEvent != null)
                        {
                            _syncEvent.event(4, _databaseParameter.DbId, _eventInf);
                            _eventInf.clear();
                        }
                        if (status.RetCode == 418)
                        {
                            _newItem = true;
                        }
                    }
                } 
                break;
            }
        }
    }

    /**
     * Results are kept by id in insertion order, folders and items in separate maps created on
     * first use. A later result for the same id replaces the earlier value and keeps its original
     * position in the LinkedHashMap. A null id is ignored.
     */
    @Override
    public void addSyncResult(String id, boolean folder, int state, int error, String display)
    {
        if (id == null)
        {
            return;
        }
        
        if (LOCAL_DEBUG)
        {
       		Log.d(CoreConfig.TAG_APP, TAG + " addSyncResult() - DbId = " + _databaseParameter.DbId + " Type = " + state + " Id = " + id + " Error = " + error);
        }
        
        TSyncResult status = new TSyncResult();
        status.Id = id;
        status.nError = error;
        status.Type = state;
        status.DisplayName = display;
        if (folder)
        {
            if (_databaseParameter.FoldersStatus == null)
            {
                _databaseParameter.FoldersStatus = new LinkedHashMap<String, TSyncResult>();
            }
            _databaseParameter.FoldersStatus.put(status.Id, status);
        }
        else
        {
            if (_databaseParameter.ItemsStatus == null)
            {
                _databaseParameter.ItemsStatus = new LinkedHashMap<String, TSyncResult>();
            }
            _databaseParameter.ItemsStatus.put(status.Id, status);
        }
    }

    /**
     * Changes only the error code of an existing result, looking in folders first. Unknown or null
     * ids are ignored.
     */
    private void updateSyncResult(String id, int error)
    {
        if (id == null)
        {
            return;
        }
        
        if (LOCAL_DEBUG)
        {
       		Log.d(CoreConfig.TAG_APP, TAG + " updateSyncResult() - DbId = " + _databaseParameter.DbId + " Id = " + id + " Error = " + error);
        }
        
        TSyncResult status = null;
        if (_databaseParameter.FoldersStatus != null)
        {
            status = _databaseParameter.FoldersStatus.get(id);
        }
        if (status == null && _databaseParameter.ItemsStatus != null)
        {
            status = _databaseParameter.ItemsStatus.get(id);
        }
        if (status != null)
        {
            status.nError = error;
        }
    }

    /**
     * Layout: an int count, then for each map item its client id (Source) and its server id
     * (Target) as UTF strings. A null id is written as an empty string. Write errors are logged
     * and the stream is left partly written.
     */
    private void saveMap(DataOutputStream dataStream)
    {
        try
        {
            if (LOCAL_DEBUG)
            {
	            Log.d(CoreConfig.TAG_APP, TAG + " sync engine now saves the map, # items=" + _mapList.size());
            }

            dataStream.writeInt(_mapList.size());
            Iterator<TMapItem> itr = _mapList.iterator();

            while (itr.hasNext())
            {
                TMapItem item = itr.next();
                if (item != null)
                {
                    if (item.Source.LocUri != null)
                    {
                        dataStream.writeUTF(item.Source.LocUri);
                    }
                    else
                    {
                        dataStream.writeUTF("");
                    }
                    if (item.Target.LocUri != null)
                    {
                        dataStream.writeUTF(item.Target.LocUri);
                    }
                    else
                    {
                        dataStream.writeUTF("");
                    }
                }
            }
        }
        catch (IOException e)
        {
        	Log.e(CoreConfig.TAG_APP, TAG + " error saving map", e);
        }
    }

    /**
     * Reads the layout saveMap writes and keys each pair by server id. For example, a saved client
     * id c1 with server id s1 gives s1 mapped to c1. A read error keeps the pairs read so far, and
     * an empty result is returned as null so callers only test for null.
     */
    private static HashMap<String, String> loadMap(DataInputStream dataStream)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        String serverUid;
        String clientUid;
        try
        {
            int nItem = dataStream.readInt();
            for (int i = 0; i < nItem; i++)
            {
                clientUid = dataStream.readUTF();
                serverUid = dataStream.readUTF();

                if (LOCAL_DEBUG)
                {
	                Log.d(CoreConfig.TAG_APP, TAG + " loadMap(), resume" + " - serverId = " + serverUid + " clientId = " + clientUid);
                }
                
                map.put(serverUid, clientUid);
            }
        }
        catch (IOException e)
        {
        	Log.e(CoreConfig.TAG_APP, "SYNC", e);
        }
        if (map.size() == 0)
        {
            map = null;
        }
        return map;
    }

    /**
     * Queues an incoming Get request. The sendResults methods answer it after the last message,
     * and isSendingResult sees it.
     */
    public void get(TGetItem item)
    {
        _getList.add(item);
    }

    public boolean hasReceiveStartSync()
    {
        return _receiveStartSync;
    }

    /**
     * The next checkNumberOfChanges forces a recount and clears the flag again.
     */
    public void setCheckNumberOfChangeRequired(boolean bCheckNumberOfChangeRequired)
    {
        if (LOCAL_DEBUG)
        {
        	Log.d(CoreConfig.TAG_APP, TAG + " SYNC setCheckNumberOfChangeRequired dbId " + _databaseParameter.DbId);
        }
        _bCheckNumberOfChangeRequired = bCheckNumberOfChangeRequired;
    }
    
    /**
     * Asks the data manager whether a recount is needed and answers false when no data manager
     * exists.
     */
    public boolean checkNumberOfChangeRequired()
    {
        if (_dataManager != null)
        {
            return _dataManager.checkNumberOfChangeRequired();
        }
        return false;
    }
    private boolean isSendingResult() {
        // && binds tighter than ||, so this is true when either the request list or the array
        // still holds entries.
        return _getList != null && _getList.size() > 0 || _getItems != null && _getItems.length > 0;
    }

    /**
     * Grows to the larger of the required size and double the current length, so many small chunks
     * copy the data only a few times. For example, a 0-byte buffer needing 100 bytes becomes 100
     * bytes, and a 200-byte buffer needing 250 bytes becomes 400 bytes.
     */
    private static byte[] ensureCapacity(byte[] buffer, int required)
    {
        if (required <= buffer.length)
        {
            return buffer;
        }
        return Arrays.copyOf(buffer, Math.max(required, buffer.length * 2));
    }
}
