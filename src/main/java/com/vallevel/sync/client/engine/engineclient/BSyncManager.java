/*
 * Runs one SyncML client session: it builds a sync engine or command engine per database, writes
 * each outgoing message with a BSyncMLWriter, posts it over HTTP, and hands the reply to a
 * BSyncMLReader. The reader calls back into the ISyncHandler methods here (startMessage, status,
 * alert, startSync, put, get, results, endMessage). Those callbacks queue TStatus replies in
 * _statusList and update shared flags such as _authenticated, _lastErrorCode, _syncServerFinal and
 * _suspend, which the loop in sync() reads to shape the next message. A session is first prepared
 * by initialize() or resume(); synchronise() calls initialize() itself when no connection exists.
 * Each exit path of sync() then goes through terminate() or suspend(), and suspend() can serialise
 * per-engine state into BSuspendInfos for a later resume() or removeSuspendedInfos().
 */
package com.vallevel.sync.client.engine.engineclient;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.parser.BSyncMLReader;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.ISyncHandler;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.SyncParserException;
import com.vallevel.sync.client.engine.parser.TAlert;
import com.vallevel.sync.client.engine.parser.TCredential;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TDevInf;
import com.vallevel.sync.client.engine.parser.TGet;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TMap;
import com.vallevel.sync.client.engine.parser.TPut;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TStartSync;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;
import com.vallevel.sync.client.engine.parser.TSyncHeader;
import com.vallevel.sync.client.http.BHttpConnection;
import com.vallevel.sync.client.http.BHttpException;
import com.vallevel.sync.client.http.BSyncHttpConnection;
import com.vallevel.sync.client.http.HttpRedirectException;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.Base64;
import com.vallevel.tools.device.DeviceTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class BSyncManager implements ISyncHandler
{
	/**
	 * Values returned by getNewVersion(), read from the x-update-app items of a SyncHdr status.
	 */
	protected static final int NEW_VERSION_NONE = 0;

	protected static final int NEW_VERSION_AVAILABLE = 1;

	protected static final int NEW_VERSION_CRITICAL = 2;

	/**
	 * The && false makes this false whatever CoreConfig.DEBUG is, so none of the blocks guarded by
	 * it log anything.
	 */
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	/**
	 * The SYNC_* codes are passed to terminate(), which turns them into the per-engine codes 0, 1
	 * or 2.
	 */
	public static final int SYNC_NO_ERROR = 0;

	public static final int SYNC_ERROR = 1;

	public static final int SYNC_NOT_STARTED = 2;

	/**
	 * Created by init() and set back to null by terminate() and suspend(); synchronise() treats
	 * null as "not initialised yet".
	 */
	protected BHttpConnection _connection;
	protected IConnectorFactory _connectorFactory;

	protected BSyncInfos _syncInfos;

	protected ISyncEvent _syncEvent;
	protected String _serverUrl;

	/**
	 * Set by sendAndGetDeviceInf(); while true, sendAlerts() does not add device info a second
	 * time.
	 */
	protected boolean _devInfSent;

	/**
	 * Both counters are reset to 1 by init(); sync() increments _msgId once per round trip, and
	 * _cmdId restarts at 1 for every message.
	 */
	protected int _msgId;
	protected int _cmdId;

	private BSyncMLWriter _writer;
	private BSyncMLReader _reader;

	/**
	 * Used in light mode only: the last MaxMsgSize advertised, so an authenticated light header
	 * carries the size again only when it changes.
	 */
	protected int _maxMsgSize;

	private BSyncEngine[] _syncEngines;
	private BCmdsEngine[] _getEngines;
	 
	/**
	 * Zero means no error; it is set both by the callbacks and by sync(), and the message loop
	 * goes on only while it stays zero.
	 */
	protected int _lastErrorCode;
	protected int _httpStatusCode;

	/**
	 * Becomes true when a SyncHdr status of 212 or 217 arrives, and is cleared again if a later
	 * SyncHdr status reports a failure.
	 */
	protected boolean _authenticated;
	/**
	 * Server nonce from the Chal of a 401 SyncHdr status, stored after Base64 decoding; authMd5()
	 * mixes it into the credential.
	 */
	protected String mNonce;

	/**
	 * Set by init() when the server URL or login differs from the last saved ones; it forces slow
	 * sync in initialize() and device info in the first message.
	 */
	protected boolean _sendDevInf;
	/**
	 * Starts from the configuration but is switched off by startMessage() if the server answers
	 * with a DTD other than 1.2L.
	 */
	protected boolean _light;
	protected boolean _noDevInf;
	protected boolean _backup;

	/**
	 * Statuses collected while the reader parses a reply; sendStatus() writes them all into the
	 * next message and empties the list.
	 */
	protected ArrayList<TStatus> _statusList;

	/**
	 * Device-info Get received from the server, kept until sendResult() answers it in the next
	 * message, after which it is set back to null.
	 */
	protected TGet _get;
	protected BSuspendInfos _suspendInfos;
	/**
	 * Engine named by the last StartSync; listSyncCmd() sends item commands to it until endSync()
	 * clears it.
	 */
	private BSyncEngine _currentSyncEngine;

	private static final String JSESSIONID = ";jsessionid=";

	/**
	 * Set by resume() so that the saved suspend data is removed only after the first full message
	 * exchange succeeds.
	 */
	protected boolean _shouldCleanSuspendInfos;
	/**
	 * When false, suspend() writes no resume data and ends each unfinished engine with code 2.
	 */
	protected boolean _saveSuspendInfos;

	/**
	 * Leaves every field unset, so a subclass using it must set the writer, reader, infos and
	 * lists itself.
	 */
	protected BSyncManager()
	{
	}

	public BSyncManager(IConnectorFactory connectorFactory, ISyncEvent syncEvent, BSyncInfos syncInfos)
	{
		super();

		_connectorFactory = connectorFactory;
		_syncInfos = syncInfos;
		_syncEvent = syncEvent;
		// The writer starts with the largest allowed message size; sendStartMessage() narrows it
		// for each message.
		_writer = new BSyncMLWriter(_syncInfos.getMaxMaxMsgSize());
		_reader = new BSyncMLReader(this);
		_statusList = new ArrayList<TStatus>();
		_sendDevInf = false;
		_light = _syncInfos.getApplicationConfig().SYNCML_LIGHT;
		_noDevInf = _syncInfos.getApplicationConfig().NO_DEVINF;
		_backup = _syncInfos.getApplicationConfig().BACKUP_MODE;
		// A fresh, empty BSuspendInfos; resume() replaces it with the saved one through
		// BSuspendInfos.load().
		_suspendInfos = new BSuspendInfos(_syncInfos.getContext());
		_saveSuspendInfos = true;
	}

	public IConnectorFactory getConnectorFactory()
	{
		return _connectorFactory;
	}

	/**
	 * _suspend is the client's stop request, set by stop() and terminate(); _serverSuspend is set
	 * when the server sends the stop alert.
	 */
	protected boolean _suspend;
	protected boolean _serverSuspend;
	/**
	 * _syncFinal tells whether the client's last message was final, and _syncServerFinal whether
	 * the server's last message was final.
	 */
	protected boolean _syncFinal;
	protected boolean _syncServerFinal;
	protected boolean _suspendAlertSent;

	/**
	 * Receive buffer shared with the HTTP connection; the reader parses the reply from it, using
	 * the byte count sendRequest() returns.
	 */
	protected byte[] mBufferIn;

	/**
	 * MD5 authentication is retried once: sync() and status() stop the session once this count is
	 * above zero.
	 */
	protected int mAuthRetry;
	/**
	 * A new value from the clock at each sync(), sent as SessionId in full-mode and
	 * unauthenticated light headers.
	 */
	protected String mSessionId;
	
	public boolean isSuspended()
	{
		// Reads the persisted suspend data, not the in-memory _suspend flag, so it reports a
		// suspension left over from an earlier session.
		return _suspendInfos.alreadyExist();
	}

	public boolean isSuspendedByServer()
	{
		return _serverSuspend;
	}

	public boolean isSuspendedByClient()
	{
		return _suspend;
	}

	public boolean isBackupMode()
	{
		return _backup;
	}

	public boolean savesSuspendInfos()
	{
		return _saveSuspendInfos;
	}
	
	public void setSaveSuspendInfos(boolean isNeedToSave)
	{
		_saveSuspendInfos = isNeedToSave;
	}

	/**
	 * Discards a saved suspended session without syncing: each record's connector gets init() and
	 * terminate() so it can release its state, the database's mapping is removed, and the stored
	 * data is cleaned at the end. If nothing is saved the method returns at once.
	 */
	public static void removeSuspendedInfos(IConnectorFactory connectorFactory, BSyncInfos syncInfos)
	{
		BSuspendInfos suspendInfos = BSuspendInfos.load(syncInfos.getContext());
		if( !suspendInfos.alreadyExist() )
			return;
		try
		{
			ArrayList<byte[]> byteArrays = suspendInfos.getByteArrays();
			// A null list means the saved data is unreadable or empty, so it is cleaned and
			// nothing else is done.
			if( byteArrays == null )
			{
				suspendInfos.clean();
				return;
			}
			Iterator<byte[]> it = byteArrays.iterator();
			while( it.hasNext() )
			{
				byte[] buff = it.next();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buff));
				// Each record starts with the layout written by suspend(): int DbId, int sync
				// task, UTF server name, then the engine's own data.
				int DbId = dis.readInt();
				int nSyncTask = dis.readInt();
				// server database name, not needed here
				dis.readUTF();

				HashMap<String, Object> params = new HashMap<String, Object>();
				// The connector receives the saved sync task under the key CR and, when one
				// exists, the device instance under DEVICE.
				params.put("CR", nSyncTask);
				if( DeviceFactory.getInstance() != null )
				{
					params.put("DEVICE", DeviceFactory.getInstance());
				}
				IDataConnector dataConnector = connectorFactory.newConnector(DbId, syncInfos.getContext());
				if( dataConnector != null )
				{
					try
					{
						// The engine's part of the record comes first, so it must be skipped
						// before the connector reads its own part from the same stream.
						BSyncEngine.skipData(dis);
						dataConnector.init(params, dis);
						dataConnector.terminate();
					}
					catch( Exception e )
					{
						Log.e(CoreConfig.TAG_APP, "SYNC", e);
					}
				}
				dis.close();

				// Runs for every record, whether or not a connector exists or its init failed.
				BDataManager.removeMapping(syncInfos.getContext(), DbId);
			}
		}
		catch( Exception e )
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
		catch( OutOfMemoryError e )
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
		// Runs after any failure as well, so a record that fails is not kept for the next resume
		// or removal.
		suspendInfos.clean();
	}

	/**
	 * Resets all per-session state and opens a new HTTP connection; initialize() and resume() both
	 * call it before they build engines.
	 */
	private void init()
	{
		_httpStatusCode = 0;

		mAuthRetry = 0;
		_msgId = 1;
		_cmdId = 1;
		_authenticated = false;

		// The receive buffer is 1000 bytes larger than the largest allowed message size.
		mBufferIn = new byte[_syncInfos.getMaxMaxMsgSize() + 1000];
		_connection = new BSyncHttpConnection(_syncInfos.getContext(), _syncInfos, mBufferIn, _syncEvent, _syncInfos.getHttpParams());
		_connection.initConnection();

		_serverUrl = _syncInfos.getServerURL();
		String jsessionId = _syncInfos.getJSessionId();
		if( jsessionId != null && jsessionId.length() > 0 )
		{
			long dateJSessionId = _syncInfos.getJSessionIdDate();
			if( (System.currentTimeMillis() - dateJSessionId) > _syncInfos.getApplicationConfig().JSESSIONID_VALIDITY )
				_syncInfos.resetJSessionId();
			else
			{
				int index = _serverUrl.indexOf("?");
				if( index == -1 )
					_serverUrl = _serverUrl + JSESSIONID + jsessionId;
				else
					_serverUrl = _serverUrl.substring(0, index) + JSESSIONID + jsessionId + _serverUrl.substring(index);
			}
		}

		_syncFinal = true;
		_syncServerFinal = true;
		_lastErrorCode = SYNC_NO_ERROR;
		_suspend = false;
		_suspendAlertSent = false;

		// Only ever set to true here; sync() stores the current URL and login after an error-free
		// run, so the next init() finds them equal.
		if( !_syncInfos.getServerURL().equals(_syncInfos.getLastServerURL()) )
		{
			_sendDevInf = true;
		}

		if( !_syncInfos.getLogin().equals(_syncInfos.getLastLogin()) )
		{
			_sendDevInf = true;
		}

		_writer.setMaxBufferSize(_syncInfos.getMaxMaxMsgSize());

		// The last sync date is stamped when the session starts, not when it ends.
		_syncInfos.getLastSyncInfos().setLastSyncDate(System.currentTimeMillis());
		_connection.setSyncType(_syncInfos.getSyncType());
	}

	/**
	 * Ends the session. Each sync engine gets 1 for SYNC_ERROR, 0 for SYNC_NO_ERROR when
	 * authenticated, and 2 otherwise, so an unauthenticated "no error" run is reported like a
	 * session that did not start. It sets _suspend, so afterwards synchronise() and resume()
	 * return 8197 at once and stop() does nothing.
	 */
	public void terminate(int error)
	{
		_suspend = true;
		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				int err;
				if( error == SYNC_NO_ERROR )
				{
					if( _authenticated )
						err = 0;
					else
						err = 2;
				}
				else if( error == SYNC_ERROR )
				{
					err = 1;
				}
				else
				{
					err = 2;
				}

				_syncEngines[i].terminate(err, null);
			}
		}

		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
			{
				_getEngines[i].terminate();
			}
		}

		// SYNC_NOT_STARTED leaves the last sync size as it is.
		if (_connection != null && error != SYNC_NOT_STARTED)
		{
			_syncInfos.getLastSyncInfos().setLastSyncSize(_connection.getSizeReceived() + _connection.getSizeSent());
		}

		_syncEngines = null;
		_getEngines = null;
		_connection = null;
		_serverUrl = null;
		mBufferIn = null;
	}

	/**
	 * Starts a fresh session: it drops any saved suspend data, runs init(), and builds one engine
	 * per database in the last sync infos. Sync tasks 2001 to 2003 get a BCmdsEngine and all
	 * others a BSyncEngine. A database whose engine fails to build is skipped and the rest are
	 * still built. The method returns 0, or the code of the last failure: exception type 23 gives
	 * 8236, type 24 gives 8237, anything else 8194, and OutOfMemoryError gives 8195.
	 */
	public int initialize()
	{
		ArrayList<BSyncEngine> engines = new ArrayList<BSyncEngine>();
		ArrayList<BCmdsEngine> vCmdEngines = new ArrayList<BCmdsEngine>();
		
		int res = 0;

		try
		{  
			// A fresh start has nothing to keep, so the saved data is removed now rather than
			// after the first exchange.
			_shouldCleanSuspendInfos = false;
			_suspendInfos.clean();

			init();
			 
			Iterator<TDataBaseParameters> iterator = _syncInfos.getLastSyncInfos().getDatabases();

			if( iterator != null && iterator.hasNext() )
			{
				while( iterator.hasNext() )
				{
					TDataBaseParameters parameters = iterator.next();

					try
					{
						// tasks 2001 to 2003 are handled by command engines, others by sync engines
						if (parameters.nSyncTask == 2001 || parameters.nSyncTask == 2002 
								|| parameters.nSyncTask == 2003)
						{
							vCmdEngines.add(new BCmdsEngine(this, parameters, _syncEvent, null, _syncInfos.getDeviceId()));							
						}
						else
						{
							if( _sendDevInf )
							{
								// A changed server or login turns each sync engine's task into its
								// slow-sync form.
								parameters.nSyncTask = PARSERENUM.SyncMode.toSlowSync(parameters.nSyncTask);
							}

							engines.add(new BSyncEngine(this, parameters, _syncEvent, null, _syncInfos.getDeviceId(), true));
						}
					}
					catch( SyncException e )
					{
						Log.e(CoreConfig.TAG_APP, "SYNC - Error creating engine for database: " + parameters.DbId, e);
						if( e.getExceptionType() == 23 )
						{
							res = 8236;
						}
						else if( e.getExceptionType() == 24 )
						{
							res = 8237;
						}
						else
						{
							res = 8194;
						}
					}

				}
				
				// Each array is only assigned when at least one engine of that kind was built.
				int nSize = vCmdEngines.size();
				if(nSize > 0 )
				{
					_getEngines = new BCmdsEngine[nSize];					
					vCmdEngines.toArray(_getEngines);					
				}
				
				int nSyncSize = engines.size(); 
				
				if( nSyncSize > 0 )
				{
					_syncEngines = new BSyncEngine[nSyncSize];
					engines.toArray(_syncEngines);
				}
			}
		}
		catch( OutOfMemoryError e )
		{
			res = 8195;
			Log.e(CoreConfig.TAG_APP, "SYNC - Error returned " + 8195, e);
		}
		catch( Exception e )
		{
			res = 8194;
			Log.e(CoreConfig.TAG_APP, "SYNC - Error returned " + 8194, e);
		}

		return res;

	}

	/**
	 * Returns -1 when no sync engine has this DbId or the engine throws SyncException; the first
	 * matching engine answers.
	 */
	public int getNumberOfChanges(int db)
	{
		int count = -1;
		try
		{

			if( _syncEngines != null )
			{
				for( int i = 0; i < _syncEngines.length; ++i )
				{
					if( _syncEngines[i].getDataBaseParameters().DbId == db )
					{
						count = _syncEngines[i].getItemNumberOfChanges(false);
						break;
					}
				}
			}
			
		}
		catch( SyncException e )
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
		return count;
	}
	
	
	/**
	 * Returns false when no sync engine has this DbId; otherwise it returns the first matching
	 * engine's answer.
	 */
	public boolean refreshIfEmptyChanges(int db)
	{
		boolean bResult = false;

		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; ++i )
			{
				if( _syncEngines[i].getDataBaseParameters().DbId == db )
				{
					bResult = _syncEngines[i].refreshIfEmptyChanges();
					break;
				}
			}
		}
		
		return bResult;
	}
					

	/**
	 * Runs a whole sync and returns its error code. It returns 8197 at once if a stop was already
	 * requested, and builds engines through initialize() only when no connection exists, so
	 * engines prepared by resume() are kept. Once sync() has run, the code stored by
	 * saveLastSyncInfos() is returned, and the first-sync flag is cleared for 0 and a short list
	 * of other codes.
	 */
	public int synchronise()
	{
		long syncDate = System.currentTimeMillis();

		int error = 0;
		
		if( _suspend )
			return 8197;

		if( _connection == null )
		{
			error = initialize();
		}

		// An initialize() failure is returned directly, without saving last sync infos.
		if( error == 0 )
		{
			try
			{
				error = sync();
			}
			catch( OutOfMemoryError e )
			{
				error = 8195;
				Log.e(CoreConfig.TAG_APP, "SYNC - Error returned " + 8195, e);
			}
			catch( Exception e )
			{
				error = 8194;
				Log.d(CoreConfig.TAG_APP, "SYNC - Error returned " + 8194, e);
			}
			finally
			{
				// The code returned here can differ from the one passed in, because
				// determineSyncResult() may rewrite the stored error.
				error = saveLastSyncInfos(syncDate, error);
				if( error == 0 
						|| error == 8225
						|| error == 8212
						|| error == 8224 
						|| error == 8200 
						|| error == 8222)
					_syncInfos.unsetFirstSync();
				_syncInfos.save();
			}
		}

		return error;
	}

	/**
	 * Prepares a suspended session for synchronise(): each saved record becomes a BSyncEngine
	 * built from the rest of its stream, with a SyncId looked up by DbId in syncDataBase. When
	 * nothing is saved or no engine could be built, it falls back to initialize() and returns
	 * 8201. If a later record fails, the engines built before it are still used and the error code
	 * is returned.
	 */
	public int resume(Hashtable<Integer, Object> syncDataBase)
	{
		ArrayList<BSyncEngine> vSyncEngine = new ArrayList<BSyncEngine>();
		if( CoreConfig.DEBUG )
		{
			Log.d(CoreConfig.TAG_APP, "SYNC: BSyncManager: resume sync.");
		}

		if( _suspend )
		{
			if( CoreConfig.DEBUG )
			{
				Log.d(CoreConfig.TAG_APP, "SYNC: BSyncManager: resume sync is suspended.");
			}
			return 8197;
		}

		// init() runs before the saved data is loaded, so the connection exists before setResume()
		// is called below.
		init();

		int error = 0;
		try
		{
			// The loaded data is kept until sync() has finished one full exchange, so a failure
			// before then can still resume.
			_shouldCleanSuspendInfos = true;
			_suspendInfos = BSuspendInfos.load(_syncInfos.getContext());
			ArrayList<byte[]> byteArrays = _suspendInfos.getByteArrays();
			if( byteArrays == null )
			{
				if( CoreConfig.DEBUG )
				{
					Log.d(CoreConfig.TAG_APP, "SYNC: BSyncManager: resume sync, but no suspended info found.");
				}
				initialize();
				return 8201;
			}

			Iterator<byte[]> it = byteArrays.iterator();
			while( it.hasNext() )
			{
				byte[] buff = it.next();
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buff));
				int DbId = dis.readInt();
				int nSyncTask = dis.readInt();
				// server database name, not needed here
				dis.readUTF();
				Object SyncId = null;
				if( syncDataBase != null )
				{
					// A null syncDataBase, or a DbId missing from it, leaves SyncId null.
					SyncId = syncDataBase.get(Integer.valueOf(DbId));
				}
				TDataBaseParameters parameters = _syncInfos.getLastSyncInfos().addDatabase(DbId, nSyncTask, SyncId, null);
				vSyncEngine.add(new BSyncEngine(this, parameters, _syncEvent, dis, _syncInfos.getDeviceId(), true));
				dis.close();
			}
		}
		catch( SyncException e )
		{
			error = 8194;
			if( e.getExceptionType() == 23 )
			{
				error = 8236;
			}
			else if( e.getExceptionType() == 24 )
			{
				error = 8237;
			}
			Log.e(CoreConfig.TAG_APP, "SYNC - Error returned " + error, e);
		}
		catch( Exception e )
		{
			error = 8194;
			Log.e(CoreConfig.TAG_APP, "SYNC - Error returned " + 8194, e);
		}
		catch( OutOfMemoryError e )
		{
			error = 8195;
			Log.e(CoreConfig.TAG_APP, "SYNC - Error returned " + 8195, e);
		}

		if( vSyncEngine.size() > 0 )
		{
			// Only reached when at least one engine was rebuilt; the connection is flagged as
			// resuming.
			_connection.setResume(true);

			_syncEngines = new BSyncEngine[vSyncEngine.size()];
			vSyncEngine.toArray(_syncEngines);
		}
		else
		{
			if( CoreConfig.DEBUG )
			{
				Log.d(CoreConfig.TAG_APP, "SYNC: BSyncManager: resume sync, but no sync engine found.");
			}
			// initialize() also cleans the saved suspend data, so a failed resume does not repeat.
			initialize();
			return 8201;
		}

		return error;

	}

	/**
	 * SaveLastSyncInfos
	 * 
	 * @param syncDate - Date used at the beginning of the synchronization
	 * @param error - Error code associated 
	 * @return the last sync error stored once the sync result is determined
	 */
	private int saveLastSyncInfos(long syncDate, int error)
	{
		if( LOCAL_DEBUG )
		{
			Log.d(CoreConfig.TAG_APP, "BSyncManager - =====> saveLastSyncInfos");
		}
		// Duration is measured from the syncDate passed in, which synchronise() takes before
		// initialize(), so engine setup is included.
		long syncDuration = System.currentTimeMillis() - syncDate;
		
		_syncInfos.getLastSyncInfos().setLastSyncDuration(syncDuration);
		_syncInfos.getLastSyncInfos().setLastSyncError(error);

		_syncInfos.getLastSyncInfos().determineSyncResult();
		_syncInfos.getLastSyncInfos().save(true);

		return _syncInfos.getLastSyncInfos().getLastSyncError();
	}

	/**
	 * Stops the session while keeping what can be resumed. With closeOnly false, saving enabled
	 * and engines present, every unfinished engine that is not sending results writes a record; an
	 * engine sending results is ended with code 0, and without a record store it is ended with
	 * code 2. Connection and engines are released in every case.
	 */
	private void suspend(boolean closeOnly)
	{
		if( LOCAL_DEBUG )
		{
			Log.d(CoreConfig.TAG_APP, "SYNC: suspend synchronization, close only=" + closeOnly + ", _saveSuspendInfos="
					+ _saveSuspendInfos);
		}

		BSuspendInfos suspendInfos = null;
		if( !closeOnly && _saveSuspendInfos )
		{
			if( _syncEngines != null && _syncEngines.length > 0 )
			{
				suspendInfos = new BSuspendInfos(_syncInfos.getContext(), _syncEngines.length);
			}
		}

		try
		{
			if( _syncEngines != null )
			{
				for( int i = 0; i < _syncEngines.length; i++ )
				{
					if( !_syncEngines[i].isTerminated() )
					{
						if( _syncEngines[i].isSendingResults() )
						{
							_syncEngines[i].terminate(0, null);
						}
						else if( suspendInfos != null )
						{
							// Record layout: int DbId, int sync task, UTF server name, then
							// whatever the engine writes; resume() and removeSuspendedInfos() read
							// it back in this order.
							ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
							DataOutputStream dos = new DataOutputStream(baos);
							dos.writeInt(_syncEngines[i].getDataBaseParameters().DbId);
							dos.writeInt(_syncEngines[i].getDataBaseParameters().nSyncTask);
							dos.writeUTF(_syncEngines[i].getServerDbName());
							// The engine writes its state into dos before toByteArray() is called,
							// so the saved bytes include it.
							_syncEngines[i].terminate(0, dos);
							suspendInfos.add(baos.toByteArray());
							dos.close();
						}
						else
						{
							_syncEngines[i].terminate(2, null);
						}
					}
				}
				if( suspendInfos != null )
				{
					// Saved only after every engine has written its record, so a partial set is
					// never stored unless an IOException stops the loop.
					suspendInfos.save();
				}
			}
		}
		catch( IOException e )
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
		finally
		{
			if( _connection != null )
			{
				_syncInfos.getLastSyncInfos().setLastSyncSize(_connection.getSizeReceived() + _connection.getSizeSent());
			}

			_syncEngines = null;
			_getEngines = null;
			_connection = null;
			_serverUrl = null;
		}
	}

	/**
	 * Requests a stop from outside the sync loop; a second call is ignored. The sync loop sees
	 * _suspend on its next round and sends the suspend alert. Event 6 carries errorCode to the
	 * listener.
	 */
	public void stop(boolean forceCloseConnection, boolean forceStopSyncEngine, int errorCode)
	{
		if( _suspend )
			return;

		Log.w(CoreConfig.TAG_APP, "SYNC - stop requested from client, error code: " + errorCode + " forceCloseConnection="
				+ forceCloseConnection);

		_suspend = true;
		if( _connection != null && forceCloseConnection )
			_connection.stop();
		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( _syncEngines[i] != null )
				{
					_syncEngines[i].stop(forceStopSyncEngine);
				}
			}
		}

		_syncEvent.event(6, errorCode, null);
	}

	/**
	 * Builds the first message in this order: header, device info when needed, alerts, gets, then
	 * the end mark; an MD5 retry calls it again with the same order.
	 */
	private void sendFirstMessage() throws SyncException
	{
		sendStartMessage();

		if( _sendDevInf )
		{
			sendAndGetDeviceInf();
		}

		sendAlerts();

		sendGets();

		sendEndMessage(_syncFinal);
	}

	/**
	 * Runs the message loop: each round sends the writer's data, parses the reply through the
	 * callbacks, and writes the next message. It stops when an error is set, when the writer has
	 * nothing left, after a client suspend round, or on an empty reply. Each exit ends the engines
	 * through terminate() or suspend(), and the value returned is _lastErrorCode.
	 */
	private int sync()
	{
		 
		long opetasyncDate = 0;
		if( LOCAL_DEBUG )
		{
			opetasyncDate = System.currentTimeMillis();
			Log.d(CoreConfig.TAG_APP, "SYNC - sync, Start at : " + opetasyncDate);
		}

		// Set once the suspend alert has gone out; the next round then breaks out of the loop
		// instead of writing more.
		boolean suspend = false;
		// suspend infos are only saved once a full message exchange succeeded
		boolean closeOnly = true;
		boolean authRetry = false;
		mSessionId = String.valueOf(System.currentTimeMillis());

		int retHttp = 0;

		if( _syncEvent != null )
		{
			_syncEvent.event(1, 0, null);
		}
		
		try
		{
			sendFirstMessage();
		}
		catch( SyncException e )
		{
			_lastErrorCode = 8194;
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
			terminate(SYNC_ERROR);
			return _lastErrorCode;
		}
		catch( IOException e )
		{
			_lastErrorCode = 8194;
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
			terminate(SYNC_ERROR);
			return _lastErrorCode;
		}

		do
		{
			byte[] bufOut = _writer.getData();

			boolean httpRequest = true;
			int retryTimes = 0;
			// Only redirect exception type 24 with a non-empty location retries. It retries at
			// most 5 times, so the sixth redirect ends with 8213. Any other redirect also ends
			// the session with 8213.
			while( httpRequest )
			{
				try
				{
					retHttp = _connection.sendRequest(_serverUrl, bufOut);
					httpRequest = false;					
				}
				catch( HttpRedirectException e )
				{
					httpRequest = false;
					if( e.getExceptionType() == 24 )
					{
						 
						// The redirect target stays in _serverUrl, so later messages also go to
						// it.
						_serverUrl = e.getMessage();
						if( _serverUrl != null && _serverUrl.length() > 0 )
						{
							if( retryTimes >= 5 )
							{
								suspend(closeOnly);
								_lastErrorCode = 8213;
								return _lastErrorCode;
							}
							++retryTimes;
							httpRequest = true;
						}
					}
					if( !httpRequest )
					{
						suspend(closeOnly);
						_lastErrorCode = 8213;
						return _lastErrorCode;
					}
				}
				catch( BHttpException e )
				{
					// The connection is closed before the code is chosen. Exception types map as
					// follows: 16 and 23 give 8196, 30 gives 8243, 27 gives 8233, 25 gives 8230,
					// 28 gives 8234, 29 gives 8235, and any other gives 8213. Type 26 gives 8206
					// for 403 or 8209 for 401 when SITE_MINDER_AUTH is on, and 8232 otherwise.
					// Only types 16, 23 and 30 record the HTTP status code.
					suspend(closeOnly);

					if( e.getExceptionType() == 16 
							|| e.getExceptionType() == 23 )
					{
						Log.e(CoreConfig.TAG_APP, "SYNC", e);
						_lastErrorCode = 8196;
						_httpStatusCode = e.getStatusCode();
					}
					else if ( e.getExceptionType() == 30 )
					{
						Log.e(CoreConfig.TAG_APP, "SYNC", e);
						_lastErrorCode = 8243;
						_httpStatusCode = e.getStatusCode();
					}
					 
					else if ( e.getExceptionType() == 27 )
					{
						if( CoreConfig.DEBUG )
						{
							Log.d(CoreConfig.TAG_APP,"SYNC - Status code = 500, 502, 503, 504 received, " +
								"starting wifi authentication process");
						}						

						_lastErrorCode = 8233;
					}
					else if( e.getExceptionType() == 25 )
					{
						if( CoreConfig.DEBUG )
						{
							Log.d(CoreConfig.TAG_APP, "SYNC - Status code = 401 received, " +
								"starting wifi authentication process");
						}
						_lastErrorCode = 8230;
					}
					else if( e.getExceptionType() == 26 )
					{
						if( e.getStatusCode() == 403 
							&& _syncInfos.getApplicationConfig().SITE_MINDER_AUTH )
						{
							if( CoreConfig.DEBUG )
							{
								Log.d(CoreConfig.TAG_APP, "SYNC - Status code forbidden");
							}
							_lastErrorCode = 8206;
						}
						else if( e.getStatusCode() == 401 
								&& _syncInfos.getApplicationConfig().SITE_MINDER_AUTH )
						{
							if( CoreConfig.DEBUG )
							{
								Log.d(CoreConfig.TAG_APP, "SYNC - Status code unauthorized");
							}
							_lastErrorCode = 8209;
						}
						else
						{
							if( CoreConfig.DEBUG )
							{
								Log.d(CoreConfig.TAG_APP,"SYNC - Status code = 403 received, " +
									"wifi authentication denied because cookie expired");
							}

							_lastErrorCode = 8232;
						}
					}
					else if( e.getExceptionType() == 28 )
					{
						 
						if( CoreConfig.DEBUG )
						{
							Log.d(CoreConfig.TAG_APP, "SYNC - SSL error : SSLPeerUnverifiedException");
						}
						_lastErrorCode = 8234;
					}
					else if( e.getExceptionType() == 29 )
					{
						 
						if( CoreConfig.DEBUG )
						{
							Log.d(CoreConfig.TAG_APP, "SYNC - Status code = 412 received : PRECONFITION_FAILED");
						}
						_lastErrorCode = 8235;
					}
					else
					{
						Log.e(CoreConfig.TAG_APP, "SYNC", e);
						_lastErrorCode = 8213;
					}
					return _lastErrorCode;
				}
				catch( IOException e )
				{
					suspend(closeOnly);
					Log.e(CoreConfig.TAG_APP, "SYNC", e);
					_lastErrorCode = 8196;
					return _lastErrorCode;
				}
			}

			// retHttp is the number of reply bytes in mBufferIn; a reply of zero bytes leaves the
			// loop and goes to the normal ending below.
			if( retHttp > 0 )
			{
				_reader.setData(mBufferIn, retHttp);

				try
				{
					// Parsing runs the callbacks, which fill _statusList and set the flags read
					// just after.
					_reader.processData();
				}
				catch( IOException e )
				{
					Log.e(CoreConfig.TAG_APP, "SYNC", e);
					suspend(closeOnly);
					_lastErrorCode = 8194;
					return _lastErrorCode;
				}

				// A server stop alert or a finished session means no reply is written; clearing
				// the writer's output lets the loop condition see no data to send.
				if( !_serverSuspend && !isTerminated() )
				{
					if( suspend )
					{
						if( CoreConfig.DEBUG )
						{
							Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager.sync(): client asks for suspend.");
						}
						break;
					}
					else if( !_authenticated )
					{
						// MD5 gets one retry. Example: MD5 on, first reply is a 401 with
						// NextNonce; status() stores mNonce without an error, isTerminated()
						// returns false while mAuthRetry is 0, so mAuthRetry becomes 1 and the
						// first message is rebuilt with the nonce. A second failure, or a failure
						// with basic auth, ends the session here.
						if( mAuthRetry != 0 || !_syncInfos.getApplicationConfig().AUTH_MD5 )
						{
							terminate(SYNC_NO_ERROR);
							return _lastErrorCode;
						}
						else
						{
							_lastErrorCode = 0;
							mAuthRetry++;
							authRetry = true;
						}
					}

					// Each new message gets the next message id, and command ids start again at 1.
					++_msgId;
					_cmdId = 1;

					try
					{
						if( authRetry )
						{
							if( LOCAL_DEBUG )
							{
								Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager: auth retry.");
							}
							// The retry sends the whole first message again instead of answering
							// the reply, so the statuses queued from that reply are dropped.
							_statusList.clear();
							sendFirstMessage();
							authRetry = false;
						}
						else
						{
							// Header, statuses and maps come first; then either the suspend alert
							// or the device-info result and sync data follow.
							sendStartMessage();

							sendStatus();

							sendMap();

							// A stop request while work remains is answered with a final message
							// holding the suspend alert; the next round then leaves the loop.
							if( _suspend && !isTerminated() )
							{
								if( CoreConfig.DEBUG )
								{
									Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager: suspend detected.");
								}
								sendSuspend();
								_suspendAlertSent = true;
								sendEndMessage(true);
								suspend = true;
							}
							else
							{
								// If everything already finished, a pending stop request is
								// dropped and the session ends normally.
								if( _suspend )
								{
									if( CoreConfig.DEBUG )
									{
										Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager: suspend detected, but sync "
												+ "terminated then don't suspend.");
									}
									_suspend = false;
								}

								if( _get != null )
								{
									sendResult();
								}

								// The client sends its own sync items only after the server's last
								// message was final; otherwise it sends a non-final empty end and
								// marks its own side as final.
								if( _syncServerFinal )
								{
									_syncFinal = sendSync();

									sendEndMessage(_syncFinal);
								}
								else
								{
									sendEndMessage(false);
									_syncFinal = true;
								}

								// The first complete exchange after a resume removes the saved
								// data, and closeOnly becomes false so a later suspend saves fresh
								// state.
								if( _shouldCleanSuspendInfos )
								{
									_shouldCleanSuspendInfos = false;
									_suspendInfos.clean();
								}
								closeOnly = false;
							}
						}
					}
					catch( SyncException e )
					{
						_lastErrorCode = 8194;
						// A SyncException of type 25 gives 8239; other SyncException and
						// IOException failures give 8194.
						if( e.getExceptionType() == 25 )
						{
							_lastErrorCode = 8239;
						}
						Log.e(CoreConfig.TAG_APP, "SYNC", e);
						terminate(SYNC_ERROR);
						return _lastErrorCode;
					}
					catch( IOException e )
					{
						_lastErrorCode = 8194;
						Log.e(CoreConfig.TAG_APP, "SYNC", e);
						terminate(SYNC_ERROR);
						return _lastErrorCode;
					}
				}
				else
				{
					_writer.setOutput(null);
				}
			}
			else
			{
				if( CoreConfig.DEBUG )
				{
					Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager.sync(): empty server response.");
				}
				break;
			}

		}
		while( _lastErrorCode == 0 && _writer.getSize() > 0 );

		if( LOCAL_DEBUG )
		{
			long opetasyncStop = System.currentTimeMillis();
			Log.d(CoreConfig.TAG_APP, "SYNC - sync, Duration : " + (opetasyncStop - opetasyncDate));
		}
 
		// Saving the URL and login now means the next init() does not force device info and slow
		// sync again.
		if( _sendDevInf && _lastErrorCode == 0 )
		{
			_syncInfos.setLastServerURL(_syncInfos.getServerURL());
			_syncInfos.setLastLogin(_syncInfos.getLogin());
		}
 
 
		// A stop request with work still pending ends in suspend() and 8197; otherwise
		// terminate(SYNC_NO_ERROR) ends the engines with 0 or 2 depending on _authenticated.
		if( !isTerminated() && _suspend )
		{
			if( LOCAL_DEBUG )
				Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager.sync(): terminate the sync engine in suspended mode.");
			suspend(closeOnly);

			_lastErrorCode = 8197;
		}
		else
		{
			if( LOCAL_DEBUG )
				Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager.sync(): terminate the sync engine without error.");
			
			terminate(SYNC_NO_ERROR);
		}

		return _lastErrorCode;
	}

	/**
	 * Only set for HTTP exception types 16, 23 and 30; init() resets it to 0.
	 */
	public int getHttpStatusCode()
	{
		return _httpStatusCode;
	}

	/**
	 * Post-increments, so the commands of one message get ids 1, 2, 3 and so on, in the order they
	 * are written.
	 */
	public int getCmdId()
	{
		return _cmdId++ ;
	}

	public int getMsgId()
	{
		return _msgId;
	}

	/**
	 * Lets engines queue their own statuses for the next message, next to those queued by the
	 * callbacks.
	 */
	public void addStatus(TStatus status)
	{
		_statusList.add(status);
	}

	/**
	 * Returns the first sync engine that owns the command identified by cmdRef and msgRef, or
	 * null.
	 */
	private BSyncEngine findSyncEngine(int cmdRef, int msgRef)
	{
		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( _syncEngines[i].isSyncCmd(cmdRef, msgRef) )
				{
					return _syncEngines[i];
				}
			}
		}
		return null;
	}

	/**
	 * Matches server database names without regard to case; it reads _syncEngines with no null
	 * check, so callers need engines to be set.
	 */
	private BSyncEngine findSyncEngine(String name)
	{
		for( int i = 0; i < _syncEngines.length; i++ )
		{
			String serverName = _syncEngines[i].getServerDbName();
			if( serverName != null && serverName.equalsIgnoreCase(name) )
			{
				return _syncEngines[i];
			}
		}
		return null;
	}

	/**
	 * Checks are ordered: an MD5 exchange still at its first try counts as not finished even with
	 * an error set; then any error means finished; then unsent statuses or any unfinished engine
	 * mean not finished. In full mode startMessage() queues a SyncHdr status on every reply, so a
	 * single status alone does not hold the session open.
	 */
	private boolean isTerminated()
	{
		 
		if( !_authenticated && _syncInfos.getApplicationConfig().AUTH_MD5 && mAuthRetry == 0 )
		{
			if( LOCAL_DEBUG )
				Log.v(CoreConfig.TAG_APP, "SYNC - BSyncManager.isTerminated(): false because MD5 auth not finalized.");
			return false;
		}
		else if( _lastErrorCode != 0 )
		{
			if( LOCAL_DEBUG )
				Log.v(CoreConfig.TAG_APP, "SYNC - BSyncManager.isTerminated(): true because error code is "	+ _lastErrorCode);
			return true;
		}
		else if( (!_light && _statusList.size() > 1) || (_light && _statusList.size() > 0) )
		{
			if( LOCAL_DEBUG )
				Log.v(CoreConfig.TAG_APP, "SYNC - BSyncManager.isTerminated(): false because some statuses are not sent: "
					+ _statusList.size());
			return false;
		}

		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( !_syncEngines[i].isTerminated() )
				{
					if( LOCAL_DEBUG )
						Log.v(CoreConfig.TAG_APP, "SYNC - BSyncManager.isTerminated(): false because sync engine "
							+ _syncEngines[i].getDataBaseParameters().DbId + " not terminated");
					return false;
				}
			}
		}

		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
			{
				if( !_getEngines[i].isTerminated() )
				{
					if( LOCAL_DEBUG )
						Log.v(CoreConfig.TAG_APP, "SYNC - BSyncManager.isTerminated(): false because get engine "
							+ _getEngines[i].getDataBaseParameters().DbId + " not terminated");
					return false;
				}
			}
		}

		if( LOCAL_DEBUG )
			Log.v(CoreConfig.TAG_APP, "SYNC - BSyncManager.isTerminated(): true because all is terminated.");
		return true;
	}

	/**
	 * Same as isTerminated() but without the MD5 rule and with the engines' isTerminatedEx();
	 * status() uses it to decide whether a 407 on SyncHdr can be ignored.
	 */
	private boolean isTerminatedEx()
	{
		if( _lastErrorCode != 0 )
		{
			return true;
		}
		else if( (!_light && _statusList.size() > 1) || (_light && _statusList.size() > 0) )
		{
			return false;
		}

		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( !_syncEngines[i].isTerminatedEx() )
				{
					return false;
				}
			}
		}

		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
			{
				if( !_getEngines[i].isTerminated() )
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Writes the SyncHdr for the next message. The size comes from the first unfinished engine's
	 * database, or the largest allowed size when that gives 0. A full-mode header always has the
	 * versions, session id, target and size. An authenticated light header is reduced to "1.2L"
	 * and marked as an empty message, e.g. with size 4000 unchanged it holds only Source, MsgId
	 * and VersionDtd. Credentials are added only while unauthenticated.
	 */
	private void sendStartMessage()
	{
		int maxMsgSize = 0;
		boolean bEmptyMsg = false; 

		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( !_syncEngines[i].isTerminated() )
				{
					maxMsgSize = _syncInfos.getMaxMsgSize(_syncEngines[i].getDataBaseParameters().DbId);
					break;
				}
			}
		}

		if( maxMsgSize == 0 )
		{
			maxMsgSize = _syncInfos.getMaxMaxMsgSize();
		}
		_writer.setMaxBufferSize(maxMsgSize);

		TSyncHeader header = new TSyncHeader();
		header.Source = new TSourceTarget();
		header.Source.LocUri = _syncInfos.getDeviceId();
		header.MsgId = _msgId;

		String log = "";

		if( !_light )
		{
			header.VersionDtd = "1.2";
			header.VersionProto = "SyncML/1.2";
			header.SessionId = mSessionId;
			header.Target = new TSourceTarget();
			// A URL replaced by a redirect or a ResponseUri is used as target in preference to the
			// configured one.
			if( _serverUrl != null && _serverUrl.length() > 0 )
				header.Target.LocUri = _serverUrl;
			else
				header.Target.LocUri = _syncInfos.getServerURL();
			if( CoreConfig.DEBUG )
			{
				log = "DeviceId : " + header.Source.LocUri + " Url :" + header.Target.LocUri;
			}
			 
			
			if( !_authenticated )
			{
				header.Target.LocName = DeviceTools.getXVoxKey(_syncInfos.getContext());				
				if( CoreConfig.DEBUG )
				{
					log += (" XVoxKey = " + header.Target.LocName);
				}
			}
			header.MaxMsgSize = maxMsgSize;
		}
		else
		{
			if( _authenticated )
			{
				header.VersionDtd = "1.2L";
				bEmptyMsg = true ; 
				if( maxMsgSize != _maxMsgSize )
				{
					header.MaxMsgSize = maxMsgSize;
					_maxMsgSize = maxMsgSize;
				}
			}
		}

		if( !_authenticated )
		{
			if( _light )
			{
				header.VersionDtd = "1.2L";
				header.VersionProto = "SyncML/1.2";
				header.SessionId = mSessionId;
				header.Target = new TSourceTarget();
				header.Target.LocUri = _syncInfos.getServerURL();
				header.Target.LocName = DeviceTools.getXVoxKey(_syncInfos.getContext());
				if( CoreConfig.DEBUG )
				{
					log = "DeviceId : " + header.Source.LocUri + " Serverurl :" + header.Target.LocUri + " XVoxKey = " + header.Target.LocName;
				}
				header.MaxMsgSize = maxMsgSize;
				_maxMsgSize = maxMsgSize;
			}

			if( !_syncInfos.getApplicationConfig().AUTH_MD5 )
			{
				authBasic(header);
			}
			else
			{
				authMd5(header);
			}
		}

		if( CoreConfig.DEBUG )
		{
			if( !TextUtils.isEmpty( log ) )
				Log.d(CoreConfig.TAG_APP, "SYNC - " + log);
		}

		_writer.startMessage(header, bEmptyMsg);
	}

	/**
	 * Builds the basic credential as Base64 of login, colon and password, using the platform
	 * default charset; login "u" and password "p" give "u:p", encoded as "dTpw".
	 */
	private void authBasic(TSyncHeader header)
	{
		StringBuilder data = new StringBuilder(100);
		data.append(_syncInfos.getLogin());
		data.append(":");
		data.append(_syncInfos.getPassword());

		header.Credential = new TCredential();
		header.Credential.Format = "b64";
		header.Credential.Type = "syncml:auth-basic";
		header.Credential.Data = new String(Base64.encodeBase64(data.toString().getBytes()));
	}

	/**
	 * Sets the login as source name and an MD5 key from login, password and the stored nonce, or
	 * an empty nonce when none has arrived yet.
	 */
	private void authMd5(TSyncHeader header)
	{
		 
		header.Source.LocName = _syncInfos.getLogin();
		header.Credential = new TCredential();
		header.Credential.Format = "md5";
		header.Credential.Type = "syncml:auth-md5";
		if( mNonce != null && mNonce.length() > 0 )
		{
			header.Credential.Data = BUtils
					.getMD5Key(_syncInfos.getLogin(), _syncInfos.getPassword(), mNonce);
		}
		else
		{
			header.Credential.Data = BUtils.getMD5Key(_syncInfos.getLogin(), _syncInfos.getPassword(), "");
		}
	}

	private void sendEndMessage(boolean finalMessage)
	{
		_writer.endMessage(finalMessage);
	}

	/**
	 * Answers the server's device-info Get with a Results command that references that Get's
	 * command and message ids and holds one datastore per sync engine. It asks for no response,
	 * and a writer error is only logged. _get is cleared so the answer is sent once.
	 */
	private void sendResult()
	{
		TResults result = new TResults();
		result.CmdId = getCmdId();
		result.CmdRef = _get.CmdId;
		result.MsgRef = _get.MsgId;
		result.EncodingType = _get.Type;
		result.Items = new TItem[1];
		result.Items[0] = new TItem();
		result.Items[0].Source = _get.Items[0].Target;
		result.Items[0].DevInf = new TDevInf();
		result.Items[0].DevInf.Model = _syncInfos.getDeviceInfo()._deviceModel;
		result.Items[0].DevInf.Hardware = _syncInfos.getDeviceInfo()._deviceFirmware;
		result.Items[0].DevInf.Firmware = _syncInfos.getDeviceInfo()._deviceFirmware;
		result.Items[0].DevInf.Software = _syncInfos.getDeviceInfo()._deviceSoftware;
		result.Items[0].DevInf.Manufacturer = _syncInfos.getDeviceInfo()._deviceManufacturer;
		result.Items[0].DevInf.OEM = _syncInfos.getDeviceInfo()._deviceOem;

		result.Items[0].DevInf.Utc = true;
		result.Items[0].DevInf.DeviceId = _syncInfos.getDeviceId();
		result.Items[0].DevInf.DeviceType = "Phone";
		result.Items[0].DevInf.SupportLargeObjs = true;
		result.Items[0].DevInf.SupportNumberOfChanges = true;
		result.Items[0].DevInf.DataStores = new TDataStore[_syncEngines != null ? _syncEngines.length : 0];
		result.NoResponse = true;

		for( int i = 0; _syncEngines != null && i < _syncEngines.length; i++ )
		{
			result.Items[0].DevInf.DataStores[i] = _syncEngines[i].getDataStore();
		}

		try
		{
			_writer.result(result);
		}
		catch( SyncParserException e )
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}

		_get = null;
	}

	/**
	 * Adds a device-info Put and a Get for the server's device info, each with its own command id,
	 * but only when device info is not disabled and sync engines exist. _devInfSent is set either
	 * way.
	 */
	private void sendAndGetDeviceInf()
	{
		TGet get = new TGet();
		TPut put = new TPut();

		if( !_noDevInf )
		{
			if( _syncEngines != null )
			{
				if( CoreConfig.DEBUG )
					Log.d(CoreConfig.TAG_APP, "BSyncManager - =====> send DeviceInf ");

				put.DevInf = new TDevInf();

				put.CmdId = getCmdId();
				put.Source = new TSourceTarget();
				put.Source.LocUri = "./devinf12";
				put.DevInf.Model = _syncInfos.getDeviceInfo()._deviceModel;
				put.DevInf.Hardware = _syncInfos.getDeviceInfo()._deviceFirmware;
				put.DevInf.Firmware = _syncInfos.getDeviceInfo()._deviceFirmware;
				put.DevInf.Software = _syncInfos.getDeviceInfo()._deviceSoftware;
				put.DevInf.Manufacturer = _syncInfos.getDeviceInfo()._deviceManufacturer;
				put.DevInf.OEM = _syncInfos.getDeviceInfo()._deviceOem;

				put.DevInf.Utc = true;
				put.DevInf.DeviceId = _syncInfos.getDeviceId();
				put.DevInf.DeviceType = "Phone";
				put.Type = "application/vnd.syncml-devinf+wbxml";
				put.DevInf.DataStores = new TDataStore[_syncEngines.length];
				put.DevInf.SupportLargeObjs = true;
				put.DevInf.SupportNumberOfChanges = true;

				for( int i = 0; i < _syncEngines.length; i++ )
				{
					put.DevInf.DataStores[i] = _syncEngines[i].getDataStore();
				}

				_writer.put(put);

				get.CmdId = getCmdId();
				get.Type = "application/vnd.syncml-devinf+wbxml";
				get.Items = new TItem[1];
				get.Items[0] = new TItem();
				get.Items[0].Target = new TSourceTarget();
				get.Items[0].Target.LocUri = "./devinf12";
				_writer.get(get);
			}
		}

		_devInfSent = true;
	}

	/**
	 * Collects one alert per sync engine. An engine whose alert throws gets error 8201 and is
	 * removed: with three engines and the second failing, _syncEngines becomes the first and
	 * third. Device info is added at most once, when not yet sent and some engine is in its first
	 * sync or asks for it, and it is written before the alerts so Put and Get come first in the
	 * message.
	 */
	private void sendAlerts()
	{
		if( _syncEngines != null )
		{
			TAlert[] alerts = new TAlert[_syncEngines.length];

			 
			int devInfSize = 0;
			int failed = 0;
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				try
				{
					alerts[i] = _syncEngines[i].sendAlert();

					if( !_devInfSent && devInfSize == 0
						&& (_syncInfos.isDatabaseFirstSync(_syncEngines[i].getDataBaseParameters().DbId)
							|| _syncEngines[i].sendDevInf()) )
					{
						devInfSize = 1;
					}
				}
				catch( SyncException e )
				{
					Log.e(CoreConfig.TAG_APP, "SYNC", e);

					_syncEngines[i].setLastError(8201);

					_syncEngines[i] = null;
					failed++;
				}
			}
			if( failed > 0 )
			{
				BSyncEngine[] syncEngines = new BSyncEngine[_syncEngines.length - failed];
				int j = 0;
				for( int i = 0; i < _syncEngines.length; i++ )
				{
					if( _syncEngines[i] != null )
					{
						syncEngines[j++] = _syncEngines[i];
					}
				}
				_syncEngines = syncEngines;
			}

			if( devInfSize == 1 ) //send DevInf only when alert succeed
			{
				sendAndGetDeviceInf();
			}

			for( int i = 0; i < alerts.length; i++ )
			{
				if( alerts[i] != null )
				{
					_writer.alert(alerts[i]);
				}
			}
		}
	}

	/**
	 * Command engines write their commands straight into the writer; a SyncException stops the
	 * rest and reaches the caller.
	 */
	private void sendGets() throws SyncException							   
	{
		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
				_getEngines[i].sendCmd(_writer);
		}
	}

	/**
	 * Writes items or results engine by engine until a stop is requested. A false return from an
	 * engine stops the loop because the message has no room left, and it becomes the result. In
	 * sequential mode an engine that finishes also stops the loop, so the next engine waits for a
	 * later message. With no engine sending, the result is true.
	 */
	private boolean sendSync() throws IOException
	{
		boolean last = true;

		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length && !_suspend; i++ )
			{
				if( !_syncEngines[i].isTerminated() )
				{
					if( _syncEngines[i].isSendingItems() )
					{
						last = _syncEngines[i].sendItems(_writer);
						if( last && _syncInfos.isSequential() )
						{
							break;
						}
					}
					else if( _syncEngines[i].isSendingResults() )
					{
						last = _syncEngines[i].sendResults(_writer);
						if( last && _syncInfos.isSequential() )
						{
							break;
						}
					}
				}
				if( !last )
				{
					break;
				}
			}
		}

		return last;
	}

	/**
	 * Command ids are given out at send time, after the header's; a status the writer rejects is
	 * logged and skipped, and the list is emptied anyway.
	 */
	private void sendStatus()
	{
		Iterator<TStatus> iterator = _statusList.iterator();
		while( iterator.hasNext() )
		{
			try
			{
				TStatus status = iterator.next();
				status.CmdId = getCmdId();
				_writer.status(status);
			}
			catch( SyncParserException e )
			{
				Log.e(CoreConfig.TAG_APP, "SYNC - sendStatus", e);
			}
		}

		_statusList.clear();
	}

	/**
	 * Only engines that are receiving items send maps, with the resumed session's maps written
	 * before the current ones; every command engine also gets to send maps.
	 */
	private void sendMap()
	{
		if( LOCAL_DEBUG )
		{
			Log.d(CoreConfig.TAG_APP, "SYNC - BSyncManager: send Map");
		}
		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( _syncEngines[i].isReceivingItems() )
				{
					_syncEngines[i].sendMapResume(_writer);
					_syncEngines[i].sendMap(_writer);
				}
			}
		}

		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
				_getEngines[i].sendMap(_writer);
		}
	}

	private void sendSuspend()
	{
		TAlert alert = new TAlert();
		// The alert code 224 is the same one alert() treats as a stop request coming from the
		// server.
		alert.CmdId = getCmdId();
		alert.Source = new TSourceTarget();
		alert.Source.LocUri = _syncInfos.getDeviceId();
		alert.Target = new TSourceTarget();
		alert.Target.LocUri = _syncInfos.getServerURL();
		// request to stop the sync
		alert.SyncMode = 224;

		_writer.alert(alert);
	}

	/**
	 * Inside a Sync, Delete, Replace, Add and Move go to the current engine; for Add and Replace
	 * the engine returns the stream into which the reader writes the item data. Any other command,
	 * or any command with no current engine, is answered with status 500, using the first item's
	 * target and source as references.
	 */
	public void listSyncCmd(TSyncCmd syncCmd)
	{
		if( _currentSyncEngine != null )
		{
			if( syncCmd.Cmd == PARSERENUM.SyncCmd.DELETE )
			{
				_currentSyncEngine.listDeleted(syncCmd);
				return;
			}
			else if( syncCmd.Cmd == PARSERENUM.SyncCmd.REPLACE || syncCmd.Cmd == PARSERENUM.SyncCmd.ADD )
			{
				_reader.setOutputStream(_currentSyncEngine.listReplace(syncCmd));
				return;
			}
			else if( syncCmd.Cmd == PARSERENUM.SyncCmd.MOVE )
			{
				_currentSyncEngine.listMoved(syncCmd);

				return;
			}
		}

		TStatus status = new TStatus();
		status.Cmd = syncCmd.Cmd;
		if( syncCmd.Items != null && syncCmd.Items.length > 0 )
		{
			if( syncCmd.Items[0].Target != null )
			{
				status.TargetRef = syncCmd.Items[0].Target.LocUri;
			}

			if( syncCmd.Items[0].Source != null )
			{
				status.SourceRef = syncCmd.Items[0].Source.LocUri;
			}
		}
		status.MsgRef = _msgId;
		status.CmdRef = syncCmd.CmdId;
		status.RetCode = 500;
		_statusList.add(status);
	}

	/**
	 * A 224 alert means the server stops the session: stop() closes the connection and engines
	 * with 8197. Any other alert is acknowledged with 200, and a Meta size on its first item is
	 * parsed as a long and reported through event 24.
	 */
	public void alert(TAlert alert)
	{
		if( alert.SyncMode == 224 )
		{
			if( LOCAL_DEBUG )
			{
				Log.d(CoreConfig.TAG_APP, "SYNC - alert, server ask to stop the sync");
			}
			_serverSuspend = true;
			 
			stop(true, true, 8197);
		}
		else
		{
			TStatus status = new TStatus();
			status.Cmd = PARSERENUM.SyncCmd.ALERT;
			status.MsgRef = _msgId;
			status.CmdRef = alert.CmdId;
			status.RetCode = 200;

			if( alert.Items != null && alert.Items.length > 0 )
			{
				status.TargetRef = alert.Items[0].Target.LocUri;
				status.SourceRef = alert.Items[0].Source.LocUri;

				if( alert.Items[0].Meta != null && alert.Items[0].Meta.Size != null )
				{
					if( _syncEvent != null )
					{
						TSyncInf syncInf = new TSyncInf();
						syncInf.Size = Long.parseLong(alert.Items[0].Meta.Size);
						_syncEvent.event(24, 0, syncInf);
					}
				}
			}
			_statusList.add(status);
		}
	}

	/**
	 * Selects the engine whose server database name matches the StartSync source, ignoring case; a
	 * match gets 200 and no match gets 12295. The status is queued unless the server asked for no
	 * response.
	 */
	public void startSync(TStartSync startSync)
	{
		_currentSyncEngine = findSyncEngine(startSync.Source.LocUri);
		int retCode;
		if( _currentSyncEngine == null)
		{
			retCode = 12295;
		}
		else
		{
			_currentSyncEngine.startSync(startSync);
			
			retCode = 200;
		}

		if( !startSync.NoResponse )
		{
			TStatus status = new TStatus();
			status.Cmd = PARSERENUM.SyncCmd.SYNC;
			status.TargetRef = startSync.Target.LocUri;
			status.SourceRef = startSync.Source.LocUri;
			status.MsgRef = _msgId;
			status.CmdRef = startSync.CmdId;
			status.RetCode = retCode;
			_statusList.add(status);
		}
	}

	public void endSync()
	{
		if( _currentSyncEngine != null )
			_currentSyncEngine.endSync();
		_currentSyncEngine = null;
	}

	public void map(TMap map)
	{

	}

	/**
	 * The first item with format x-update-app and type available or critical decides the result;
	 * items with other types are passed over.
	 */
	private int getNewVersion(TStatus status)
	{
		if( status.Items != null && status.Items.length > 0 )
		{
			for( TItem item : status.Items )
			{
				if( item != null && item.Meta != null && item.Meta.Format != null && item.Meta.Format.equals("x-update-app") )
				{
					if( item.Meta.Type != null )
					{
						if( item.Meta.Type.equals("available") )
						{
							return NEW_VERSION_AVAILABLE;
						}
						else if( item.Meta.Type.equals("critical") )
						{
							return NEW_VERSION_CRITICAL;
						}
					}
				}
			}
		}

		return NEW_VERSION_NONE;
	}

	/**
	 * True when any item's Meta type is the auth-token type that getToken() reads.
	 */
	private boolean mustUpdateToken(TStatus status)
	{
		if( status.Items != null && status.Items.length > 0 )
		{
			for( TItem item : status.Items )
			{
				if( item != null && item.Meta != null )
				{
					if( item.Meta.Type != null )
					{
						if( item.Meta.Type.equals("voxmobili/auth-token") )
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the data of the first auth-token item decoded as UTF-8, or null when that item has
	 * no data or no such item exists.
	 */
	private String getToken(TStatus status)
	{
		if( status.Items != null && status.Items.length > 0 )
		{
			for( TItem item : status.Items )
			{
				if( item != null && item.Meta != null )
				{
					if( item.Meta.Type != null )
					{
						if( item.Meta.Type.equals("voxmobili/auth-token") )
						{
							if( item.Data != null )
							{
								try
								{
									return new String(item.Data, "UTF-8");
								}
								catch( UnsupportedEncodingException e )
								{
									Log.e(CoreConfig.TAG_APP, "SYNC", e);
								}
							}
							return null;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Handles statuses the server returns for the client's commands. SyncHdr statuses drive
	 * authentication and session errors; the others are passed to the engine that issued the
	 * referenced command.
	 */
	public void status(TStatus status) throws SyncException
	{
		switch( status.Cmd )
		{
			case PARSERENUM.SyncCmd.SYNCHDR:
			{
				if( CoreConfig.DEBUG )
				{
					Log.d(CoreConfig.TAG_APP, "SYNC - Handling status for cmd : StartMessage - cmdId :\t" 
							+ status.CmdId + " - retcode : " + status.RetCode  );
				}
				// Unauthenticated 212 or 217: a critical update sets 8215 and leaves the client
				// unauthenticated. Otherwise event 22 reports an available update, or event 23 a
				// plain 217, the token is stored when present, and the session becomes
				// authenticated with event 21.
				if( !_authenticated && (status.RetCode == 212 || status.RetCode == 217) )
				{
					int newVersion = getNewVersion(status);

					if( newVersion == NEW_VERSION_CRITICAL )
					{
						_lastErrorCode = 8215;
					}
					else
					{
						if( newVersion == NEW_VERSION_AVAILABLE )
						{
							_syncEvent.event(22, -1, null);
						}
						else if( status.RetCode == 217 )
						{
							_syncEvent.event(23, -1, null);
						}

						if( mustUpdateToken(status) )
						{
							_syncInfos.setAuthToken(getToken(status));
						}

						_authenticated = true;

						if( this._syncEvent != null )
							this._syncEvent.event(21, 0, null);
					}
				}
				else if( _authenticated && status.RetCode != 212 && status.RetCode != 200 )
				{
					if( status.RetCode == 407 && isTerminatedEx() )
					{
						 
						if( CoreConfig.DEBUG )
						{
							Log.d(CoreConfig.TAG_APP, "SYNC - internal error: SyncHdr response code = " + status.RetCode);
						}
					}
					else
					{
						_authenticated = false;
						if( status.RetCode == 406 )
						{
							_lastErrorCode = 8210;
						}
						else if( status.RetCode == 407 )
						{
							_lastErrorCode = 8194;
						}
						else
						{
							_lastErrorCode = 8194;
						}
						Log.e(CoreConfig.TAG_APP, "SYNC - internal error: SyncHdr response code = " + status.RetCode + " (was authenticated)");
					}
				}
				else if( status.RetCode == 401 )//On s'authentifie
				{
					if( mAuthRetry >  0 || !_syncInfos.getApplicationConfig().AUTH_MD5)
					{
						_lastErrorCode = 8209;
					}
					else
					{
						// The first MD5 failure stores the nonce and sets no error, so the sync
						// loop rebuilds the first message with it.
						if( status.Chal != null )
						{
							if( status.Chal.NextNonce != null )
							{
								try
								{
									byte[] bytes64 = status.Chal.NextNonce.getBytes("UTF-8");
									mNonce = new String(Base64.decodeBase64(bytes64), "UTF-8");
									if( CoreConfig.DEBUG )
									{
										Log.d(CoreConfig.TAG_APP, "SYNC - auth status, nonce = " + mNonce);
									}
								}
								catch( Exception e )
								{
									Log.e(CoreConfig.TAG_APP, "SYNC", e);
								}
							}
						}
					}
				}
				else if( status.RetCode == 406 )
				{
					_lastErrorCode = 8210;
				}
				else if( status.RetCode == 403 )
				{
					_lastErrorCode = 8206;
				}
				else if( status.RetCode == 405 )
				{
					_lastErrorCode = 8223;
				}
				else if( status.RetCode == 503 )
				{
					_lastErrorCode = 8226;
				}
				else if( status.RetCode == 601 )
				{
					_lastErrorCode = 8220;
				}
				else if( status.RetCode == 425 )
				{
					_lastErrorCode = 8208;
				}
				else if( status.RetCode == 602 )
				{
					_lastErrorCode = 8221;
				}
				else if( status.RetCode == 603 )
				{
					_lastErrorCode = 8229;
				}
				else if( status.RetCode == 504 )
				{
					_lastErrorCode = 8231;
				}
				else if( status.RetCode != 200 && status.RetCode != 212 )
				{
					_lastErrorCode = 8194;
					if( CoreConfig.DEBUG )
					{
						Log.d(CoreConfig.TAG_APP, "SYNC - internal error: SyncHdr response code = " + status.RetCode);
					}
				}
			}
			break;

			// Command codes 2, 3, 4, 5 and 9 go to the engine that issued the referenced command;
			// a status matching no engine is dropped.
			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			{
				BSyncEngine engine = findSyncEngine(status.CmdRef, status.MsgRef);
				if( engine != null )
					engine.status(status);
			}
			break;
			case 1:
			{
				BSyncEngine engine = findSyncEngine(status.CmdRef, status.MsgRef);
				if( engine != null )
					engine.status(status);
											 
				// For command code 1, a return code of 400 or more, except 508, also raises event
				// 25 with the engine's DbId; e.g. 404 raises it, while 508 and 200 do not.
				if( status.RetCode != 508 && status.RetCode >= 400 )
				{
					 
					if( LOCAL_DEBUG )
					{
						Log.v(CoreConfig.TAG_APP, "SYNC - Handling status for cmd Alert - RetCode =" + status.RetCode);
					}

					if( engine != null && engine.getDataBaseParameters() != null )
					{
						if( LOCAL_DEBUG )
						{
							Log.v(CoreConfig.TAG_APP, "SYNC - Handling status for cmd Alert - send event ALERT_ERROR");
						}

						this._syncEvent.event(25, engine.getDataBaseParameters().DbId, null);
					}
				}
			}
			break;
		}
	}

	public void startMessage(TSyncHeader header)
	{
		if( _light && header.VersionDtd != null && !header.VersionDtd.equals("1.2L") )
		{
			_light = false;
		}

		if( header.ResponseUri != null && header.ResponseUri.length() > 0 )
		{
			_serverUrl = header.ResponseUri;
			if( LOCAL_DEBUG )
				Log.d(CoreConfig.TAG_APP, "SYNC - startMessage: ServerUrl = " + _serverUrl);

			if( header.ResponseUri != null )
			{
				int index = header.ResponseUri.indexOf(JSESSIONID);
				if( index != -1 )
				{
					String jsession = header.ResponseUri.substring(index + JSESSIONID.length());
					if( jsession != null && jsession.length() > 0 )
					{
						_syncInfos.setJSessionId(jsession);
					}
				}
			}
		}

		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( !_syncEngines[i].isTerminated() )
					_syncEngines[i].startMessage();
			}
		}

		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
			{
				if( !_getEngines[i].isTerminated() )
					_getEngines[i].startMessage();
			}
		}

		if( !_light )
		{
			TStatus status = new TStatus();
			status.Cmd = PARSERENUM.SyncCmd.SYNCHDR;
			status.MsgRef = _msgId;
			status.CmdRef = 0;
			status.RetCode = 200;

			if( header.Target != null )
			{
				status.TargetRef = header.Target.LocUri;
			}
			if( header.Source != null )
			{
				status.SourceRef = header.Source.LocUri;
			}
			_statusList.add(status);
		}

	}

	/**
	 * Copies each datastore in the server's device-info Put to the sync engine with exactly the
	 * same server name (case matters here). Any unmatched datastore turns the reply into 12295.
	 * _syncEngines is read with no null check.
	 */
	public void put(TPut put)
	{
		int status = 200;
		if( put.DevInf != null && put.DevInf.DataStores != null && put.DevInf.DataStores.length > 0 )
		{
			for( int i = 0; i < put.DevInf.DataStores.length; i++ )
			{
				boolean found = false;
				for( int j = 0; j < _syncEngines.length; j++ )
				{
					String myName = _syncEngines[j].getServerDbName();
					if( myName != null && put.DevInf.DataStores[i] != null && myName.equals(put.DevInf.DataStores[i].SourceRef) )
					{
						found = true;
						_syncEngines[j].setDataStore(put.DevInf.DataStores[i]);
						break;
					}

				}
				if( !found )
				{
					status = 12295;
				}
			}
		}
		if( !put.NoResponse )
		{
			TStatus s = new TStatus();
			s.Cmd = PARSERENUM.SyncCmd.PUT;
			s.MsgRef = _msgId;
			s.CmdRef = put.CmdId;
			s.RetCode = status;

			if( put.Source != null )
			{
				s.SourceRef = put.Source.LocUri;
			}
			_statusList.add(s);
		}
	}

	/**
	 * A device-info Get is kept for sendResult() in the next message. Other Gets name
	 * "database/condition" and are split at the last '/', e.g. "notes/all" gives database "notes"
	 * and condition "all". The matching engine receives a TGetItem, and a target with no '/' or an
	 * unknown database gets 12295.
	 */
	public void get(TGet get)
	{
		int status = 200;
		BSyncEngine engine = null;
		if( get.Type != null && get.Type.equalsIgnoreCase("application/vnd.syncml-devinf+wbxml") )
		{
			_get = get;
			_get.MsgId = _msgId;
			 
		}
		else if( get.Items[0].Target.LocUri != null )
		{
			int index = get.Items[0].Target.LocUri.lastIndexOf('/');
			if( index != -1 )
			{
				String db = get.Items[0].Target.LocUri.substring(0, index);
				String cond = get.Items[0].Target.LocUri.substring(index + 1);
				engine = findSyncEngine(db);
				if( engine != null )
				{
					engine.get(new TGetItem(get.Items[0].Target.LocUri, _msgId, get.CmdId, cond));
				}
				else
				{
					status = 12295;
				}
			}
			else
			{
				status = 12295;
			}
		}
		else
		{
			status = 12295;
		}
		if( !get.NoResponse )
		{
			TStatus s = new TStatus();
			s.Cmd = PARSERENUM.SyncCmd.GET;
			s.MsgRef = _msgId;
			s.CmdRef = get.CmdId;
			s.RetCode = status;

			if( get.Items[0].Target != null )
			{
				s.TargetRef = get.Items[0].Target.LocUri;
			}
			_statusList.add(s);
		}
	}

	/**
	 * Returns the first command engine that owns the referenced command, or null.
	 */
	private BCmdsEngine findGetEngine(int cmdRef, int msgRef)
	{
		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
			{
				if( _getEngines[i].isSyncCmd(cmdRef, msgRef) )
				{
					return _getEngines[i];
				}
			}
		}
		return null;
	}

	/**
	 * Results for a command engine are streamed into that engine by the reader. Any other Results
	 * are read as server device info: the first item holding datastores updates each sync engine
	 * with the same name. Only this second case queues a 200 status, unless no response was asked
	 * for.
	 */
	public void results(TResults results)
	{
		if( results == null )
			return;

		BCmdsEngine engine = findGetEngine(results.CmdRef, results.MsgRef);
		if( results != null && results.Items != null && results.Items.length > 0 )
		{
			if( engine != null )
			{
				_reader.setOutputStream(engine.results(results));
			}
			else
			{
				for( int i = 0; i < results.Items.length; i++ )
				{
					if( results.Items[i] != null && results.Items[i].DevInf != null && results.Items[i].DevInf.DataStores != null
							&& results.Items[i].DevInf.DataStores.length > 0 )
					{
						for( int j = 0; j < _syncEngines.length; j++ )
						{
							String myName = _syncEngines[j].getServerDbName();
							if( myName != null )
							{
								for( int k = 0; k < results.Items[i].DevInf.DataStores.length; k++ )
								{
									if( results.Items[i].DevInf.DataStores[k] != null
											&& myName.equals(results.Items[i].DevInf.DataStores[k].SourceRef) )
									{
										_syncEngines[j].setDataStore(results.Items[i].DevInf.DataStores[k]);
										break;
									}
								}
							}
						}
						break;
					}
				}

				if( !results.NoResponse )
				{
					TStatus status = new TStatus();
					status.Cmd = PARSERENUM.SyncCmd.RESULTS;
					status.MsgRef = _msgId;
					status.CmdRef = results.CmdId;
					status.RetCode = 200;

					if( results.Items[0].Target != null )
					{
						status.TargetRef = results.Items[0].Target.LocUri;
					}
					if( results.Items[0].Source != null )
					{
						status.SourceRef = results.Items[0].Source.LocUri;
					}
					_statusList.add(status);
				}
			}
		}
	}

	/**
	 * Tells each unfinished sync engine whether its part of the exchange is complete. In a
	 * non-final message, an engine with a successor counts as complete only when that successor
	 * already received its StartSync. Example: two engines, non-final message, engine 1 has its
	 * StartSync, so engine 0 gets complete=true and hasStartSync=true. An engine that completes
	 * and needs a number-of-changes check passes that need on to every later engine.
	 */
	public void endMessage(boolean finalMessage)
	{
		if( _syncEngines != null )
		{
			for( int i = 0; i < _syncEngines.length; i++ )
			{
				if( !_syncEngines[i].isTerminated() )
				{
					boolean bIsSynchroComplete = finalMessage; 
					boolean bHasStartSync = false; 
					
					if( !finalMessage && (i + 1) < _syncEngines.length )
					{
						bHasStartSync = _syncEngines[i + 1].hasReceiveStartSync();
						bIsSynchroComplete = bHasStartSync;
					}
					if( _syncEngines[i].endMessage(bIsSynchroComplete, bHasStartSync, _suspendAlertSent) )
					{
						// Only the last engine's endMessage() returning true clears a pending stop
						// request.
						if( i + 1 >= _syncEngines.length )
						{
							_suspend = false;
						}
					}
					if( bIsSynchroComplete )
					{
						
						if( _syncEngines[i].checkNumberOfChangeRequired() )
						{
							for( int j = i + 1; j < _syncEngines.length; j++ )
							{
								_syncEngines[j].setCheckNumberOfChangeRequired(true);
							}
						}
					}
				}
			}
		}

		if( _getEngines != null )
		{
			for( int i = 0; i < _getEngines.length; i++ )
			{
				if( !_getEngines[i].isTerminated() )
				{
					_getEngines[i].endMessage(finalMessage);
				}
			}
		}

		// The server's final flag is updated only when the client's last message was final or this
		// one is; with both false it keeps its old value.
		if( _syncFinal || finalMessage )
		{
			_syncServerFinal = finalMessage;
		}
	}

	public BSyncInfos getSyncInfos()
	{
		return _syncInfos;
	}

	/**
	 * Returns null without sync engines; a null slot leaves 0 in the matching position.
	 */
	public int[] getDbIds()
	{
		if( _syncEngines != null )
		{
			int[] res = new int[_syncEngines.length];

			for( int i = 0; i < _syncEngines.length; ++i )
			{
				if( _syncEngines[i] != null )
					res[i] = _syncEngines[i].getDataBaseParameters().DbId;
			}

			return res;
		}

		return null;
	}

	/**
	 * Can change during a session, because startMessage() turns light mode off when the server
	 * does not use it.
	 */
	public boolean isSyncMLLight()
	{
		return _light;
	}

	/*
	 * In case of client custom, the client can stop the sync. 
	 */
	public void stopSync(int errorCode)
	{
		// Any nonzero code ends the message loop after the current round, since the loop only goes
		// on while _lastErrorCode is 0, and isTerminated() then reports true.
		_lastErrorCode = errorCode;
	}
}
