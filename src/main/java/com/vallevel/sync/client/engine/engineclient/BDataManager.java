/*
 * Manages one local database during a sync session, sitting between the sync engine and a local
 * data connector. It keeps a persistent BMapping of local ids to server ids, hashcodes, statuses
 * and sync dates. The expected order is: construct (creates the connector and feeds it the resume
 * stream), then open() (chooses a full refresh or an incremental pass and opens the connector),
 * then checkModifications() (builds the replaced and deleted queues). After that,
 * getNextReplaced()/getNextDeleted() drain those queues, server commands arrive through
 * replaceEntry, deleteEntry or commitBatchCmds, and status results through itemStatus. Finally
 * close() saves, clears or reverts the mapping and writes the resume flag back. The flags _refresh
 * and _lastSyncDate, set in open, steer every later step.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BDataManager
{
	/**
	 * Gates the verbose per-item logging and the timing measurement in
	 * checkModificationsWithMapping.
	 */
	protected static boolean LOCAL_DEBUG = false;

	private static final String	 TAG				   = "SYNC - ";

	/**
	 * Persistent table keyed by local id. It is loaded in open(), updated by the modification
	 * check and by server results, and saved, cleared or reverted in close().
	 */
	protected BMapping			 _syncIdsMapping;							// mapping
	/**
	 * Counts items found changed by the last check. On a refresh it is replaced by the connector's
	 * total item count.
	 */
	protected int				 _itemsChanges;								// Items modifications
	/**
	 * True when the session resends every item as new. It is set by open() or refresh(); it makes
	 * getNextReplaced walk the connector directly and makes getNextDeleted return nothing.
	 */
	protected boolean			 _refresh;
	/**
	 * Last end date read from the mapping in open(). When hashcodes are not used, item
	 * modification dates are compared against it.
	 */
	private long				 _lastSyncDate;								// Date de la derniere synchro des donnees
	/**
	 * Time taken in open(). On a SAVE close it becomes the stored start date of this session.
	 */
	private long				 _newSyncDate;

	private int					 _dbId;										// Id de la base Sync

	private ISyncEvent			 _syncEvent;								// reception des evenements

	protected IDataConnector	 _connector;								// Connecteur vers la base Sync
	/**
	 * Set only by stop(). Only the mapping-based check polls it, and it is never cleared in this
	 * class.
	 */
	private boolean				 _suspend;
	private int					 _itemsDeletedCount;						// Nombre d'elements supprimes

	/**
	 * Queue filled by the modification check and drained by getNextDeleted. Null means there is
	 * nothing to delete.
	 */
	private Iterator<TSyncId>	 _deletedItems;								// Liste des elements supprimes
	/**
	 * Queue filled by the modification check and drained by getNextReplaced. Null means there is
	 * nothing left to send.
	 */
	private Iterator<TSyncId>	 _replacedItems;							// Liste des elements modifies
	/**
	 * Created once and reused by commitBatchCmds, so its SendedItem counter keeps growing across
	 * successive batches.
	 */
	private TSyncInf			 _eventInf;

	private boolean				 _resume;									// reprise on/off

	private int					 _syncMode;									// mode de synchronisation en cours

	/**
	 * Returned by refreshIfEmptyChanges; computed in open() only when a refresh happens.
	 */
	private boolean				 _refreshIfEmpty;							// rafraichir si la table de mapping est vide

	/**
	 * Round-trips through the resume stream: read in setConnectorsParameters and written in
	 * close(). It is passed to the connector when fetching queued or refreshed items.
	 */
	private boolean				 _partial;									// Local DB supporter la synchronisation partielle
	/**
	 * Set when connector init fails with exception type 26; the next open() then forces a refresh.
	 */
	private boolean				 _bSlowSyncRequested;
	/**
	 * Cleared at each open() and refilled from the connector in close().
	 */
	private boolean				 _bcheckNumberOfChangeRequired	   = false;
	/**
	 * Set only by refresh(); it makes prepareItems ask the connector for every id, with date 0.
	 */
	private boolean				 _refreshForced;

	/*
	 * Constantes pour indiquer le mode de fermeture de la base Locale Define
	 * for commit action
	 */
	public static final int		 SAVE					   = 0;
	/**
	 * Values for the commitAction argument of close(). Any other value, such as UNKNOWN, leaves
	 * the mapping untouched.
	 */
	public static final int		 CLEAR					   = 1;
	public static final int		 NOTHING				   = 2;
	public static final int		 UNKNOWN				   = -1;

	// COnnector capabilities flags
	private TConnectorCapabilities _coCapabilities;
	private boolean				 _bWriteMapping;

	public BDataManager(IConnectorFactory connectorFactory, ISyncEvent event, boolean client, int databid,
			HashMap<String, Object> params, DataInputStream stream, String serverFolderName, Context context,
			boolean bWriteMapping) throws IOException
	{
		_bWriteMapping = bWriteMapping;
		_dbId = databid;
		_syncEvent = event;

		_connector = connectorFactory.newConnector(databid, context);
		// This runs before the null check because it can itself null the connector when init
		// throws anything but a SyncException. The check below therefore catches both a factory
		// failure and an init failure.
		setConnectorsParameters(params, stream);

		if (_connector == null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + " BDataManager: failed to initialise connector for db " +
					databid);
			throw new SyncException(22);
		}
		// The write flag given here controls whether this mapping instance persists changes.
		_syncIdsMapping = new BMapping(context, databid, _bWriteMapping);
		// No modification
		_itemsChanges = 0;

		// Read capabilities
		_coCapabilities = _connector.getCapabilities();
	}

	/**
	 * Reads the resume stream, if any, then hands the parameters and the rest of the stream to the
	 * connector. Only an init failure of exception type 26 is tolerated, and it turns into a
	 * slow-sync request. Other SyncExceptions are rethrown, and any other exception drops the
	 * connector.
	 */
	public void setConnectorsParameters(HashMap<String, Object> params, DataInputStream stream) throws SyncException
	{
		if (_connector != null)
		{
			try
			{
				if (stream != null)
				{
					// The stream starts with the partial flag, written first in close() before the
					// connector's own state, so it must be read before the connector's init
					// consumes the rest.
					_partial = stream.readBoolean();
				}
				_connector.init(params, stream);
			}
			catch (SyncException e)
			{
				if (e.getExceptionType() != 26)
				{
					Log.e(CoreConfig.TAG_APP, "SYNC DataManager: sync exception while initializing connector.",
							e);
					throw e;
				}
				Log.w(CoreConfig.TAG_APP, "SYNC DataManager: error while resuming the database. " +
						"Slow sync requested.");
				_bSlowSyncRequested = true;
			}
			catch (Exception e)
			{
				_connector = null;
				Log.e(CoreConfig.TAG_APP, "SYNC DataManager: error while initializing connector.", e);
			}
		}
	}

	public static void removeMapping(Context context, int dbId)
	{
		// Builds a writable mapping only to wipe every entry for that database.
		new BMapping(context, dbId, true).removeAll();
	}

	public static void removeMapping(Context context, int[] dbIds)
	{
		BMapping.removeAll(context, dbIds);
	}

	/**
	 * Returns true only when the refresh comes from an earlier init failure (type 26), not when
	 * the requested mode is itself slow. Example: a non-resumed slow mode gives _refresh true and
	 * returns false. A resumed session with _bSlowSyncRequested set gives _refresh true and
	 * returns true.
	 */
	public boolean open(int syncMode, boolean resume) throws SyncException
	{
		boolean slowSyncRequested = false;

		// Raz flag
		_bcheckNumberOfChangeRequired = false;

		_resume = resume; // memorise la reprise
		_syncMode = syncMode;

		if (CoreConfig.DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + " open() begin for dbids " + _dbId + ", syncTask=" + syncMode +
					", resume=" + resume);
		}

		if (_connector != null)
		{
			if (!_resume && PARSERENUM.SyncMode.isSlowMode(syncMode))
			{
				_refresh = true;
			}
			else if (_bSlowSyncRequested)
			{
				if (CoreConfig.DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + " DataManager open(): force refresh.");
				_refresh = true;
				slowSyncRequested = true;
			}
			else
			{
				_refresh = false;
			}

			// Taken before the connector is opened, so items modified during this session are
			// newer than the start date stored at close.
			_newSyncDate = System.currentTimeMillis();

			if (_refresh == false) // pas de slowsync
			{
				// The mapping is only loaded for an incremental pass; a refresh rebuilds it from
				// scratch below.
				_syncIdsMapping.load();

				long lastStartSyncDate = _syncIdsMapping.getLastStartSyncDate();
				// A stored start date of 0 means the previous session never reached a SAVE close
				// (see below), so the mapping cannot be trusted. It is wiped and a refresh is
				// forced.
				if (lastStartSyncDate == 0)
				{
					_refresh = true;
					_syncIdsMapping.removeAll();
					if (CoreConfig.DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + " DataManager open(): force refresh. lastStartSyncDate " +
								lastStartSyncDate);
				}
				else
				{
					_lastSyncDate = _syncIdsMapping.getLastEndSyncDate();
				}
				// Saves 0 as the start date, so a crash before close() leaves 0 on disk and forces
				// a refresh next time. The in-memory value is restored right after, so
				// getLastSyncDate still reports the previous start during this session.
				_syncIdsMapping.setLastStartSyncDate(0); // positionne le syncBeginDate a 0 pour l'ecrire
				_syncIdsMapping.save();
				_syncIdsMapping.setLastStartSyncDate(lastStartSyncDate);
			}
			else
			{
				_syncIdsMapping.setLastStartSyncDate(0); // positionne le syncBeginDate a 0 pour l'ecrire
			}

			boolean succuessful = false;
			// A refresh opens the connector with the slow variant of the mode; a resumed
			// incremental pass uses task 225; otherwise the requested mode is passed through.
			int connectorSyncTask = _refresh ? PARSERENUM.SyncMode.toSlowSync(syncMode) :
					(_resume ? 225 : syncMode);

			try
			{
				// A true result means the connector itself demands a refresh. It is only honoured
				// when no refresh was already decided, and succuessful then records that the
				// connector caused it.
				boolean opened = _connector.open(connectorSyncTask);
				if (!_refresh)
				{
					_refresh = opened;
					succuessful = opened;
				}
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, " Error opening database " + _connector.getLocalName(), e);
				throw new SyncException(5);
			}

			if (_refresh)
			{
				if (_coCapabilities.SupportTruncatedItem && syncMode == PARSERENUM.SyncMode.REFRESH_FROM_SERVER)
				{
					_partial = true;
				}

				// A refresh decided before opening always sets _refreshIfEmpty. One forced by the
				// connector sets it only if the mapping still held entries. The mapping is then
				// cleared because every item will be re-added as new.
				if (succuessful == false)
				{
					_refreshIfEmpty = true;
				}
				else
				{
					_refreshIfEmpty = !_syncIdsMapping.isEmpty();
				}
				_syncIdsMapping.removeAll();
			}

			// Field-level connectors always run in partial mode, whatever the sync mode.
			if (_coCapabilities.FieldLevel)
			{
				_partial = true;
			}
		}
		else
		{
			throw new SyncException(5);
		}

		return slowSyncRequested;
	}

	public int getItemsDeletedCount()
	{
		return _itemsDeletedCount;
	}

	public int getItemsChanges()
	{
		return _itemsChanges;
	}

	public boolean refreshIfEmptyChanges()
	{
		return _refreshIfEmpty;
	}

	public int getFoldersChanges()
	{
		return 0;
	}

	/**
	 * Chooses the check by the connector's UseMapping capability. Either way the mapping's
	 * existing ids are prepared afterwards.
	 */
	public void checkModifications(boolean checkOnly, boolean reloadMapping) throws SyncException
	{
		if (_coCapabilities.UseMapping)
		{
			checkModificationsWithMapping(checkOnly, reloadMapping);
		}
		else
		{
			checkModificationsWithConnector();
		}

		_syncIdsMapping.prepareExistingIds();
	}

	/**
	 * The connector reports each item's state itself, so no mapping comparison is done. On a
	 * non-resumed refresh only the total count is recorded and no queues are built.
	 */
	public void checkModificationsWithConnector() throws SyncException
	{
		if (_refresh)
		{
			if (!_resume)
				_itemsChanges = _connector.getCount();

			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithConnector, Refresh");
			return;
		}

		// Sync modification
		ArrayList<TSyncId> deletedItemsList = new ArrayList<TSyncId>();
		ArrayList<TSyncId> replacedItemsList = new ArrayList<TSyncId>();

		prepareItems();
		TSyncInf inf = new TSyncInf();
		inf.ItemCount = _connector.getCount();
		if (_syncEvent != null)
		{
			// Event 19 carries the total count before the scan; event 20 is then sent after every
			// 5 items and once more at the end.
			_syncEvent.event(19, _dbId, inf);
		}

		TSyncId syncId;
		while (_connector.hasNextId())
		{
			syncId = _connector.nextSyncId(false);
			inf.SendedItem++;
			// progress event every 5 items
			if (inf.SendedItem % 5 == 0 && _syncEvent != null)
			{
				_syncEvent.event(20, _dbId, inf);
			}
			// A null id ends the scan early, even if the connector claims more ids.
			if (syncId == null)
			{
				break;
			}

			if (syncId.isInFilter())
			{
				checkModificationsWithConnectorSyncId(syncId,replacedItemsList,deletedItemsList);
			} // isInFilter
		} // while hasNextId

		if(replacedItemsList.size() > 0)
		{
			_replacedItems = replacedItemsList.iterator();
		}
		else
		{
			_replacedItems = null;
		}

		if (_syncEvent != null)
		{
			_syncEvent.event(20, _dbId, inf);
		}
		// The deleted count is taken from the list before it becomes an iterator, because the
		// iterator cannot report its size.
		_itemsDeletedCount = deletedItemsList.size();
		if (deletedItemsList.size() > 0)
		{
			_deletedItems = deletedItemsList.iterator();
		}
		else
		{
			_deletedItems = null;
		}
	}

	/**
	 * States 1 and 2 are queued for sending and states 3 and 5 for deletion; each adds one to
	 * _itemsChanges. Any other state is ignored.
	 */
	protected void checkModificationsWithConnectorSyncId( TSyncId syncId,
			ArrayList<TSyncId> replacedItemsList, ArrayList<TSyncId> deletedItemsList )
	{
		int state = syncId.getState();

		if ((state == 1) || (state == 2))
		{
			replacedItemsList.add(syncId);
			_itemsChanges++;
		}
		else if (state == 3 || state == 5)
		{
			deletedItemsList.add(syncId);
			_itemsChanges++;
		}
	}

	/**
	 * Finds changes by comparing each id the connector lists against the mapping. Ids missing from
	 * the mapping are new. A mapped id is updated when its hashcode differs or, without hashcodes,
	 * when its modification date is later than _lastSyncDate; a stored TRY_AGAIN status also
	 * forces an update. With checkOnly, it returns at the first counted change without rebuilding
	 * the queues.
	 */
	private void checkModificationsWithMapping(boolean checkOnly, boolean reloadMapping) throws SyncException
	{
		TSyncId syncId;
		long start=0, end=0, timeSpent=0;
		if(LOCAL_DEBUG)
		{
			start = System.currentTimeMillis();
			Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping, Start at : "+start);
		}
		// On a refresh every item will be sent anyway, so only the total count matters.
		if (_refresh == true) // refresh, no modifications, no need to check
		// mapping
		{
			_itemsChanges = _connector.getCount();

			if(LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping, Refresh" + " ("+ (_refresh? "_refresh":"no mapping") + ")");
			return;
		}

		if (reloadMapping)
		{
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping, reload mapping " );
			// Clearing before loading discards any in-memory edits, so the comparison uses only
			// what was persisted.
			_syncIdsMapping.removeAll();
			_syncIdsMapping.load();
		}

		// Sync modification
		ArrayList<String> sentItemList = new ArrayList<String>();
		ArrayList<TSyncId> replacedItemsList = new ArrayList<TSyncId>();

		prepareItems();

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping, Last modification date = " + _lastSyncDate);

		TSyncInf inf = new TSyncInf();
		inf.ItemCount = _connector.getCount();
		if (_syncEvent != null)
		{
			_syncEvent.event(19, _dbId, inf);
		}

		while (_connector.hasNextId() && !_suspend)
		{
			syncId = _connector.nextSyncId(false);
			inf.SendedItem++;
			// progress event every 5 items
			if ((inf.SendedItem % 5 == 0) && (_syncEvent != null))
			{
				_syncEvent.event(20, _dbId, inf);
			}
			if (syncId == null)
			{
				break;
			}

			boolean changed = false;

			// Every reported id is recorded, even out-of-filter ones, so that an item merely
			// outside the filter is never taken for a deletion.
			sentItemList.add(syncId.getId());
			if (_syncIdsMapping.isEmpty() == false)
			{
				// test le id , si on trouve associe
				TSyncId serverId = _syncIdsMapping.getAndRemove(syncId.getId());

				if (serverId != null)
				{
					syncId.setServerId(serverId.getServerId());
					if (_coCapabilities.UseHashCode && LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - Id = " + syncId.getId() + " Old hash code = " + serverId.getHashcode() + " New hash code = " + syncId.getHashcode());
				}
				else
				{
					if (_coCapabilities.UseHashCode && LOCAL_DEBUG)
					{
						Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + "New Id = " + syncId.getId() + " New hash code = " + syncId.getHashcode());
					}
				}

				if (_coCapabilities.UseHashCode) // Si le Hashcode est utilise
				{
					if (serverId == null) // Nouveau
					{
						_syncIdsMapping.add(syncId, true);
						syncId.setState(TSyncId.STATE_NEW);
						changed = true;
					}
					else
					{
						// Example: a stored hash of 10 and a reported hash of 12 mark the item
						// updated. Equal hashes give STATE_NO_CHANGE unless the stored status is
						// TRY_AGAIN.
						if (serverId.getHashcode() != syncId.getHashcode()) // Modifie
						{
							if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + serverId.getId() + " UPDATED, Old hashcode = " + serverId.getHashcode() + ", new hashcode = " + syncId.getHashcode());
							}

							_syncIdsMapping.update(syncId, true);
							syncId.setState(TSyncId.STATE_UPDATED);
							changed = true;
						}
						else if (serverId.getStatus() != TSyncId.STATUS_TRY_AGAIN) // Sinon, on verifie si le precedent n'avait pas failed
						{
							syncId.setState(TSyncId.STATE_NO_CHANGE);
						}
						else
						{
							_syncIdsMapping.update(syncId, true);
							syncId.setState(TSyncId.STATE_UPDATED);
							if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + "Id = " + syncId.getId() + " hashcode = " + syncId.getHashcode() + " STATE_UPDATED (TRY AGAIN)");
							}
							changed = true;
						}
					}
				}
				else
				// Si le Hashcode n'est pas utilise
				{
					if (serverId == null) // Nouveau
					{
						_syncIdsMapping.add(syncId, true);
						syncId.setState(TSyncId.STATE_NEW);
						if (LOCAL_DEBUG)
						{
							Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + "Id = " + syncId.getId() + " Modification date = " + syncId.getModificationDate() + " STATE_NEW");
						}
						changed = true;
					}
					else
					{
						// Example: with _lastSyncDate 1000, an item modified at 1500 is updated.
						// One modified at 900 is unchanged unless the stored status is TRY_AGAIN.
						if (syncId.getModificationDate() > _lastSyncDate) // Modifie
						{
							_syncIdsMapping.update(syncId, true);
							syncId.setState(TSyncId.STATE_UPDATED);
							if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + "Id = " + syncId.getId() + " Modification date = " + syncId.getModificationDate() + " STATE_UPDATED");
							}
							changed = true;
						}
						else if (serverId.getStatus() != TSyncId.STATUS_TRY_AGAIN) // Sinon, on verifie si le precedent n'avait pas failed
						{
							changed = false;
							syncId.setState(TSyncId.STATE_NO_CHANGE);
							if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + "Id = " + syncId.getId() + " Modification date = " + syncId.getModificationDate() + " STATE_NO_CHANGE");
							}
						}
						else
						{
							_syncIdsMapping.update(syncId, true);
							syncId.setState(TSyncId.STATE_UPDATED);
							if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + "Id = " + syncId.getId() + " Modification date = " + syncId.getModificationDate() + " STATE_UPDATED (TRY AGAIN)");
							}
							changed = true;
						}
					}
				}
			}
			else
			// syncIdsMapping.isEmpty() a true, rien dans la table de mapping
			{
				// Rien dans la table de mapping == un nouveau element

				_syncIdsMapping.add(syncId, true); // nouveau element a
				// enregistrer
				syncId.setState(TSyncId.STATE_NEW);

				if(LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping() - " + "Id = " + syncId.getId() + " Modification date = " + syncId.getModificationDate() + " STATE_NEW");
				changed = true;
			}
			// Out-of-filter items still update the mapping above but are neither counted nor
			// queued.
			if (syncId.isInFilter())
			{
				if (changed)
				{
					_itemsChanges++;
					if (checkOnly)
					{
						// Early exit leaves _itemsChanges at the first counted change and leaves
						// both queues as they were.
						return;
					}
					replacedItemsList.add(syncId);
				}
			}
		} // while hasNextId

		if(replacedItemsList.size() > 0)
		{
			_replacedItems = replacedItemsList.iterator();
		}
		else
		{
			_replacedItems = null;
		}

		if (_syncEvent != null)
		{
			_syncEvent.event(20, _dbId, inf);
		}
		if (!_suspend)
		{
			// Deletion detection is skipped when the mapping is empty, when a resumed session runs
			// a slow mode, or when stop() was called.
			if (_syncIdsMapping.isEmpty() == false && !(_resume && PARSERENUM.SyncMode.isSlowMode(_syncMode)))
			{
				// Some items deleted ?
				ArrayList<TSyncId> deletedItemsList = new ArrayList<TSyncId>();
				Iterator<TSyncId> it = _syncIdsMapping.getLastEntries();
				if(it != null)
				{
					// Matched slots are nulled, so each reported id can match only one mapping
					// entry. With n reported ids and m entries this makes up to n×m comparisons.
					String[] items = new String[sentItemList.size()];
					sentItemList.toArray(items);
					while (it.hasNext())
					{
						syncId =  it.next();
						boolean found = false;

						// check if its included in the sentItemList
						for (int i = 0; i < items.length; i++)
						{
							if (items[i] != null && items[i].compareTo((syncId.getId())) == 0)
							{// The ID was sent
								found = true;
								items[i] = null;
								break;
							}
						}

						// A mapping entry whose id the connector no longer listed is treated as
						// locally deleted and dropped from the mapping.
						if (!found)// Item is no more present in the local
						// table , we will delete it from the server
						{
							_itemsChanges++;
							if (checkOnly)
							{
								return;
							}
							deletedItemsList.add(syncId);
							syncId.setState(TSyncId.STATE_DELETED);
							// Delete it from the mapping table
							_syncIdsMapping.delete(syncId, true);
						}
					}
				}

				_itemsDeletedCount = deletedItemsList.size();
				// items deleted to synchronise
				if (deletedItemsList.size() > 0)
				{
					// Do we need to use soft delete
					if (useSoftDelete())
					{
						// -> yes
						// Remove items from the items table
						_connector.manageSoftDelete(deletedItemsList);
					}
					_deletedItems = deletedItemsList.iterator();
				}

			}
		}
		if(LOCAL_DEBUG)
		{
			end = System.currentTimeMillis();
			timeSpent = (end - start);
			Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping, end at : "+end);
			Log.d(CoreConfig.TAG_APP, TAG + " checkModificationsWithMapping, Duration (in ms) : "+timeSpent);
		}
	}

	/**
	 * Commit, remove sync id from the mapping
	 *
	 * @param id
	 *            : source id
	 * @param remoteId
	 *            : remote id (server id)
	 */
	protected void commit(String id, String remoteId)
	{

		_syncIdsMapping.commit(id, remoteId);
	}

	/**
	 * Date 0 on any refresh makes the connector list every item. Otherwise only the last end date
	 * is used as the lower bound.
	 */
	public void prepareItems() throws SyncException
	{
		long lastModificationDate = _lastSyncDate;
		if(_refresh || _refreshForced)
			lastModificationDate = 0;

		_connector.createListIds(_refresh, _refreshForced, lastModificationDate);
	}

	/**
	 * Returns the next item to send, or null when done. Pending connector data comes first and is
	 * returned with State 4; if fetching it throws, the error is logged and normal processing
	 * follows. On a refresh, connector ids are walked directly. Otherwise the queue built by the
	 * modification check is drained.
	 */
	public TSyncItem getNextReplaced(int connectorType) throws SyncException
	{
		TSyncId id = null;
		TSyncItem item;

		if (_connector.hasMoreData())
		{
			try
			{
				item = _connector.getEntry(id, connectorType, false);
				item.State = 4;
				return item;
			}
			catch (SyncException e)
			{
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
		}

		if (_refresh)
		{
			while (_connector.hasNextId())
			{
				id = _connector.nextSyncId(true);
				// Null and out-of-filter ids are skipped. Event 15 then announces the id about to
				// be fetched.
				if (id != null && id.isInFilter())
				{
					if (_syncEvent != null)
					{
						TSyncInf inf = new TSyncInf();
						inf.ItemId = id.getId();
						_syncEvent.event(15, _dbId, inf);
					}
					item = _connector.getEntry(id, connectorType, _partial);
					// A fetched item is recorded in the mapping as new and sent with State 1. A
					// null fetch is returned as is and leaves the mapping untouched.
					if (item != null)
					{
						id.setState(TSyncId.STATE_NEW);
						_syncIdsMapping.add(id, true);
						item.State = 1;
					}
					return item;
				}
			}
		}
		else if (_replacedItems != null)
		{
			while (_replacedItems.hasNext())
			{
				id = _replacedItems.next();
				if (_syncEvent != null)
				{
					TSyncInf inf = new TSyncInf();
					inf.ItemId = id.getId();
					_syncEvent.event(15, _dbId, inf);
				}
				item = _connector.getEntry(id, connectorType, _partial);
				// Queued ids whose fetch returns null are skipped, and the loop moves on to the
				// next id. Sent items carry the state found by the check and the mapped server id.
				if (item != null)
				{
					item.State = id.getState();
					item.ServerId = id.getServerId();

					return item;
				}
			}
		}

		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + " getNextReplaced - no more id");
		_replacedItems = null;

		return null;
	}

	public TSyncId getNextDeleted()
	{
		// Nothing is deleted during a refresh. The queue is dropped once exhausted, so later calls
		// go on returning null.
		if (_deletedItems != null && !_refresh)
		{
			if (_deletedItems.hasNext())
			{
				return _deletedItems.next();
			}
		}
		_deletedItems = null;

		return null;
	}


	
	/**
	 * Ends the session. SAVE first removes mapping entries for results with error 2 or 213 from
	 * both result maps, then stamps the start date (_newSyncDate) and the end date (now) and
	 * saves. The non-zero start date keeps the next open() from forcing a refresh, and the end
	 * date becomes its _lastSyncDate.
	 */
	public void close(int commitAction, HashMap<String, TSyncResult> parsingItemResults,
			HashMap<String, TSyncResult> importingItemResults, DataOutputStream stream)
	{
		if (_syncIdsMapping != null)
		{
			switch (commitAction)
			{
			case SAVE:
				if (parsingItemResults != null)
				{
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, TAG + " close(): SAVE: suspend info");

					Iterator<String> iter = parsingItemResults.keySet().iterator();
					while (iter.hasNext())
					{
						String id = iter.next();
						TSyncResult result = parsingItemResults.get(id);
						if (result.nError == 2 ||
								result.nError == 213)
						{

							if (LOCAL_DEBUG)
								Log.d(CoreConfig.TAG_APP, TAG +
										" close(): SAVE: suspend info: remove " + result.Id);

							_syncIdsMapping.removeWithValue(result.Id);
						}
					}
				}

				if (importingItemResults != null)
				{
					Iterator<String> iter2 = importingItemResults.keySet().iterator();
					while (iter2.hasNext())
					{
						String id = iter2.next();
						TSyncResult result = importingItemResults.get(id);
						if (result.nError == 2 ||
								result.nError == 213)
						{
							_syncIdsMapping.removeWithValue(result.Id);
						}
					}
				}

				_syncIdsMapping.setLastStartSyncDate(_newSyncDate);
				_syncIdsMapping.setLastEndSyncDate(System.currentTimeMillis());

				_syncIdsMapping.save();

				break;
			case CLEAR:
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + " BDataManager close(): CLEAR");

				_syncIdsMapping.removeAll();
				break;
			case NOTHING:
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + " BDataManager close(): NOTHING");

				// Revert is called instead of save, so this session's in-memory mapping changes
				// are not stored.
				_syncIdsMapping.revert();
				break;
			}
		}

		try
		{
			if (stream != null)
			{
				// Written before the connector's state, to match the read order in
				// setConnectorsParameters.
				stream.writeBoolean(_partial);
			}
			_connector.close(stream);
			_bcheckNumberOfChangeRequired = _connector.checkNumberOfChangeRequired();
		}
		catch (SyncException e)
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
		catch (IOException e)
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
		// Still reached after either caught exception is logged. Resetting _partial keeps a reused
		// manager from inheriting it.
		_connector.terminate();
		_partial = false;
	}

	/**
	 * Switches a running session to a full resend. The mapping is wiped, the counts are reset, and
	 * _refreshForced makes the next prepareItems list every item from date 0.
	 */
	public void refresh() throws SyncException
	{
		_refresh = true;
		_refreshForced = true;
		_itemsChanges = 0;
		_itemsDeletedCount = 0;
		if (_replacedItems != null)
		{
			_replacedItems = null;
		}
		_syncIdsMapping.removeAll();

		_itemsChanges = _connector.getCount();
	}

	public boolean isResfresh()
	{
		return _refresh;
	}

	public long getLastSyncDate()
	{
		// During a session this is the previous session's start date restored in open(), or 0 when
		// a refresh reset it.
		return _syncIdsMapping.getLastStartSyncDate();
	}

	public long getNewSyncDate()
	{
		return _newSyncDate;
	}

	public int moveEntry(String fromFolderId, String toFolderId, String itemId)
	{
		return 0;
	}

	/**
	 * Returns 0 on success and 8200 on a SyncException. The mapping entry is removed only after
	 * the connector delete succeeds.
	 */
	public int deleteEntry(String id)
	{
		int ret;
		try
		{
			_connector.deleteEntry(id);
			_syncIdsMapping.removeWithValue(id);
			ret = 0;
		}
		catch (SyncException e)
		{
			Log.e(CoreConfig.TAG_APP, "SYNC", e);
			ret = 8200;
		}
		return ret;
	}

	/**
	 * An empty or null uid is never mapped. Without the UseMapping capability any non-empty uid
	 * counts as mapped, so replaceEntry always takes its replace branch.
	 */
	public boolean isItemMapped(String uid)
	{
		boolean toReturn = false;
		// If we have a valid uid
		if (!TextUtils.isEmpty(uid))
		{
			// The connector's capabilities require mapping query
			if (_coCapabilities.UseMapping)
			{
				toReturn = _syncIdsMapping.exist(uid);
			}
			else
			// The connector's capabilities do not require mapping query
			{
				toReturn = true;
			}
		}
		return toReturn;
	}

	/**
	 * Mapped ids are replaced in place and return 200; other items are added and return 201, with
	 * their new local id written back into item.ClientId. Exception type 18 gives 420 in both
	 * branches. Type 21 on replace also drops the mapping entry. An add that yields no id returns
	 * 213 for a truncated item and 500 otherwise.
	 */
	public int replaceEntry(TSyncItem item)
	{
		int ret = 0;

		if (isItemMapped(item.ClientId))
		{
			try
			{
				long newHashCode = _connector.replaceEntry(null, item);

				// The new hashcode is stored only when the connector uses hashcodes; otherwise the
				// mapping is left untouched by a replace.
				if (_coCapabilities != null && _coCapabilities.UseHashCode)
				{
					_syncIdsMapping.update(item.ClientId, item.ServerId, newHashCode, 0, item.ServerEtag,
							System.currentTimeMillis());
				}

				ret = 200;
			}
			catch (SyncException e)
			{
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
				ret = 500;
				if (e.getExceptionType() == 18)
				{
					ret = 420;
				}
				else if (e.getExceptionType() == 21)
				{
					_syncIdsMapping.removeWithValue(item.ClientId);
				}
			}
		}
		else
		{
			try
			{
				TSyncId syncid = _connector.addEntry(item);
				if (syncid != null)
				{
					item.ClientId = syncid.getId();
					syncid.setSyncDate(System.currentTimeMillis());
					_syncIdsMapping.add(syncid);
					ret = 201;
				}
				else
				{
					if (item.Truncated)
					{
						ret = 213;
					}
					else
					{
						ret = 500;
					}
				}
			}
			catch (SyncException e)
			{
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
				ret = 500;
				if (e.getExceptionType() == 18)
				{
					ret = 420;
				}
			}
		}

		return ret;
	}

	public boolean supportTruncatedItem()
	{
		return _coCapabilities.SupportTruncatedItem;
	}

	public boolean oneItemPerPackage()
	{
		return _coCapabilities.OneItemPerPackage;
	}

	public void itemStatus(TSyncId syncId, int status)
	{
		// This overload forwards the status with no target reference.
		_connector.itemStatus(syncId, null, status);
	}

	/**
	 * Ids that are null or absent from the mapping are ignored. Otherwise the entry is marked
	 * failed, reset to new during a refresh, and committed with no remote id.
	 */
	public void itemStatusError(String id)
	{
		if (id == null)
		{
			return;
		}

		TSyncId syncId = _syncIdsMapping.get(id);
		if (syncId == null)
		{
			return;
		}
		if (_refresh)
		{
			syncId.setState(TSyncId.STATE_NEW);
		}
		syncId.setStatus(TSyncId.STATUS_FAILED);
		commit(syncId.getId(), null); // commit
	}

	/**
	 * For deletes, a STATE_DELETED id is built, forwarded and committed with no remote id. For
	 * other commands the mapped entry is used, or a new one is made. Its status, commit and stream
	 * hash are then set from the result before it is passed to the connector.
	 */
	public void itemStatus(TStatus tStatus)
	{
		if (tStatus.Cmd == PARSERENUM.SyncCmd.DELETE)
		{
			TSyncId syncId = new TSyncId(tStatus.SourceRef, TSyncId.STATE_DELETED, null);
			_connector.itemStatus(syncId, tStatus.TargetRef, tStatus.RetCode);
			// update optimise le device, il permet d'enlever le id de la
			// synchronisation
			commit(tStatus.SourceRef, null);
		}
		else
		{
			TSyncId syncId = _syncIdsMapping.get(tStatus.SourceRef);
			if (syncId == null)
			{
				syncId = new TSyncId(tStatus.SourceRef, null);
				syncId.setState(TSyncId.STATE_NEW);
			}
			else
			{
				if (_refresh)
				{
					syncId.setState(TSyncId.STATE_NEW);
				}
			}

			// Set status
			if (tStatus.RetCode == 611)
			{
				syncId.setStatus(TSyncId.STATUS_TRY_AGAIN);
			}
			else if (tStatus.RetCode >= 500)
			{
				syncId.setStatus(TSyncId.STATUS_FAILED);
			}

			// Results 215 and 213 leave the mapping uncommitted. Result 420 commits the entry with
			// STATE_NO_CHANGE.
			if (tStatus.RetCode != 215 &&
					tStatus.RetCode != 213)
			{
				if (tStatus.RetCode == 420)
				{
					syncId.setState(TSyncId.STATE_NO_CHANGE);
				}
				commit(tStatus.SourceRef, tStatus.TargetRef); // commit
			}

			// Get stream hashcode if present
			if (tStatus.Items != null && tStatus.Items.length > 0)
			{
				for (TItem item : tStatus.Items)
				{
					if (item != null)
					{
						// Only items whose meta type is exactly "voxmobili/stream-hash" are read;
						// their data is decoded as UTF-8 text.
						if (item.Meta != null && item.Meta.Type != null &&
								item.Meta.Type.equals("voxmobili/stream-hash")) // Hashcode
						{
							if (item.Data != null)
							{
								try
								{
									syncId.setStreamHashCode(new String(item.Data, "UTF-8"));
								}
								catch (NumberFormatException e)
								{
									Log.e(CoreConfig.TAG_APP, "SYNC", e);
								}
								catch (UnsupportedEncodingException e)
								{
									Log.e(CoreConfig.TAG_APP, "SYNC", e);
								}
							}
						}
					}
				}
			}
			_connector.itemStatus(syncId, tStatus.TargetRef, tStatus.RetCode);
		}
	}

	public String getLocalName()
	{
		return _connector.getLocalName();
	}

	public String getRemoteName()
	{
		return _connector.getLocalName();
	}

	public String getParameters()
	{
		return _connector.getParameters();
	}

	public String getFilterRecord()
	{
		return _connector.getFilterRecord();
	}

	public TProperty[] getFilterFields()
	{
		return _connector.getFilterFields();
	}

	public TDataStore getDataStore()
	{
		return _connector.getDataStore();
	}

	public void setDataStore(TDataStore dataStore)
	{
		_connector.setDataStore(dataStore);
	}

	public boolean sendDevInf()
	{
		return _connector.sendDevInf();
	}

	/**
	 * The capability getters report flags read once from the connector at construction.
	 */
	public boolean useMapping()
	{
		return _coCapabilities.UseMapping;
	}

	public boolean sendMapping()
	{
		return _coCapabilities.SendMapping;
	}

	public boolean useSoftDelete()
	{
		return _coCapabilities.UseSoftDelete;
	}

	public boolean serverIdForDelete()
	{
		return _coCapabilities.ServerIdForDelete;
	}

	public boolean sendServerIdForAllCmds()
	{
		return _coCapabilities.ServerIdForAllCmds;
	}

	public boolean isBatchMode()
	{
		return _coCapabilities.UseBatchMode;
	}

	public boolean useHashCode()
	{
		return _coCapabilities.UseHashCode;
	}

	/**
	 * get a local item. if the connector still has pending data, that data is returned first,
	 * else we find the item with clientuid
	 *
	 * @param strID
	 *            : clientuid of the item
	 * @param connectorType
	 * @throws SyncException
	 */
	public TSyncItem getEntry(String strID, int connectorType) throws SyncException
	{
		TSyncItem item;

		if (_connector.hasMoreData())
		{
			try
			{
				item = _connector.getEntry(null, connectorType, false);
				return item;
			}
			catch (SyncException e)
			{
				Log.e(CoreConfig.TAG_APP, "SYNC", e);
			}
		}

		TSyncId syncId = new TSyncId(strID, true);
		return _connector.getEntry(syncId, connectorType, false);
	}

	/**
	 * The flag is never cleared, so the mapping-based check of this instance stops scanning from
	 * then on.
	 */
	public void stop()
	{
		_suspend = true;
	}

	public void dumpMapping()
	{
		_syncIdsMapping.dump();
	}

	/**
	 * Queues batch mapping changes: adds use the id each command returned, and replaces keep their
	 * server id, hash and etag stamped with the current time. Nothing is stored until
	 * batchApply().
	 */
	public void addToMapping(List<TBatchCmd> listAdd, Map<TSyncItem, TSyncId> mapReplace)
	{
		// Update mapping for the add items
		if (listAdd != null)
		{
			for (TBatchCmd batchCmd : listAdd)
			{
				_syncIdsMapping.batchAdd(batchCmd.SyncId, true);
			}
		}

		// Update mapping for items to be replaced
		if (mapReplace != null)
		{
			for (TSyncId repl : mapReplace.values())
			{
				_syncIdsMapping.batchUpdate(repl.getId(), repl.getServerId(), repl.getHashcode(), 0,
						System.currentTimeMillis(), repl.getServerEtag(), true);
			}
		}
	}

	public void batchApply()
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + " BDataManager - batchApply");
		_syncIdsMapping.batchApply();
	}

	protected IBatchModeCollector.BatchModeResult batchModeEnd()
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + " BDataManager - batchModeEnd");
		return _connector.batchModeEnd();
	}

	/**
	 * Does nothing when both collections are null or empty. Hashcodes are refreshed only for
	 * connectors that use them.
	 */
	public void batchModeOnSaveItems( List<TBatchCmd> listCmds,
			Map<TSyncItem, TSyncId> mapReplaceCmds)
	{
		if ((listCmds != null && listCmds.size() > 0) ||
				(mapReplaceCmds != null && mapReplaceCmds.size() > 0))
		{
			_connector.batchModeOnSaveItems(listCmds, mapReplaceCmds);

			if (useHashCode())
			{
				// Update the hashcodes in the item list
				_connector.batchModeUpdateItemsHashcode(listCmds, mapReplaceCmds);
			}
		}
	}

	/**
	 * Runs every queued batch command against the connector, stores a result code on each, then
	 * ends batch mode and returns the connector's result. Deletes return 200 or 8200 and always
	 * remove the mapping entry. Adds return 201 with the new id as VirtualId, or 213/500 when no
	 * id comes back. Replaces return 200 and carry the new hashcode. Once exception type 18
	 * occurs, later adds and replaces get 420 without touching the connector.
	 */
	public IBatchModeCollector.BatchModeResult commitBatchCmds(BBatchModeManager batchModeManager,
			TDataBaseParameters dbParams, int itemsCount)
	{
		IBatchModeCollector.BatchModeResult ret = null;

		if (_eventInf == null)
		{
			_eventInf = new TSyncInf();
		}

		// Finalize batch context before processing
		batchModeManager.finalizeBatchContext();

		_connector.batchModeStart(batchModeManager.getListReplace());

		// Send the event to the UI
		_eventInf.ItemCount= itemsCount;

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + " Commiting commands in batch mode");

		List<TBatchContext> listBatchContext = batchModeManager.getBatchContexts();
		for (TBatchContext batchContext : listBatchContext)
		{
			// Contexts without a command are skipped and, unlike all others, do not advance the
			// progress counter.
			if (batchContext.Cmd == null)
			{
				continue;
			}
			if (batchContext.Cmd.Type == 3) // DELETE
			{
				if (batchContext.Cmd.ItemId != null)
				{
					try
					{
						if (LOCAL_DEBUG)
							Log.d(CoreConfig.TAG_APP, TAG + " batch-delete item with client id " +
									batchContext.Cmd.ItemId);

						_connector.deleteEntry(batchContext.Cmd.ItemId);

						batchContext.Cmd.RetCode = 200;
					}
					catch (SyncException e)
					{
						Log.e(CoreConfig.TAG_APP,
								"commitBatchCmds: sync exception while batch-deleting item " +
								batchContext.Cmd.ItemId, e);
						batchContext.Cmd.RetCode = 8200;
					}
					catch (IOException e)
					{
						Log.e(CoreConfig.TAG_APP,
								"commitBatchCmds: io exception while batch-deleting item " +
								batchContext.Cmd.ItemId, e);
						batchContext.Cmd.RetCode = 8200;
					}
					_syncIdsMapping.batchDelete(batchContext.Cmd.ItemId, true);
				}
			}
			else if (batchContext.Cmd.SyncItem != null) // ADD or REPLACE
			{
				if (batchContext.Cmd.Type == 1 ||
						batchContext.Cmd.Type == 2)
				{
					// LastError 8212 is set below by the first type 18 failure and lives in
					// dbParams. Every later add or replace sharing those parameters then
					// short-circuits to 420.
					if (dbParams.LastError == 8212)
					{
						batchContext.Cmd.RetCode = 420;
					}
					else
					{
						try
						{
							// Preset to 500, so an exception type other than 18 or 19 leaves the
							// command at 500.
							batchContext.Cmd.RetCode = 500;

							if (batchContext.Cmd.Type == 1) // ADD
							{
								if (LOCAL_DEBUG)
									Log.d(CoreConfig.TAG_APP, TAG + " batch-add item with server id " +
											batchContext.Cmd.SyncItem.ServerId);

								batchContext.Cmd.SyncId = _connector.addEntry(batchContext.Cmd.SyncItem);

								if (batchContext.Cmd.SyncId == null)
								{
									batchContext.Cmd.RetCode = batchContext.Cmd.SyncItem.Truncated ? 213 : 500;
								}
								else
								{
									// Server etag and id are copied only when both are present.
									if (batchContext.Cmd.SyncItem.ServerId != null &&
											batchContext.Cmd.SyncItem.ServerEtag != null)
									{
										batchContext.Cmd.SyncId.setServerEtag(batchContext.Cmd.SyncItem.ServerEtag);
										batchContext.Cmd.SyncId.setServerId(batchContext.Cmd.SyncItem.ServerId);
									}

									batchContext.Cmd.RetCode = 201;
									batchContext.Cmd.VirtualId = batchContext.Cmd.SyncId.getId();
								}
							}
							else if (batchContext.Cmd.Type == 2) // REPLACE
							{
								if (LOCAL_DEBUG)
									Log.d(CoreConfig.TAG_APP, TAG + " batch-replace item with client id " +
											batchContext.Cmd.SyncItem.ClientId);

								// A replace builds a fresh id from the client id. Its hashcode and
								// modification date come from the connector call, not from the
								// mapping.
								batchContext.Cmd.SyncId =
										new TSyncId(batchContext.Cmd.SyncItem.ClientId, 0L, 0L);

								batchContext.Cmd.SyncId.setServerId(batchContext.Cmd.SyncItem.ServerId);
								batchContext.Cmd.SyncId.setServerEtag(batchContext.Cmd.SyncItem.ServerEtag);

								long hashcode =
										_connector.replaceEntry(batchContext.Cmd.SyncId,
												batchContext.Cmd.SyncItem);
								batchContext.Cmd.SyncId.setHashcode(hashcode);
								batchContext.Cmd.SyncId.setModificationDate(System.currentTimeMillis());

								if (LOCAL_DEBUG)
									Log.d(CoreConfig.TAG_APP, TAG + " batch-replace item with client id " +
											batchContext.Cmd.SyncItem.ClientId + ", new hashcode = " +
											hashcode);

								batchContext.Cmd.RetCode = 200;
							}
						}
						catch (SyncException e)
						{
							Log.e(CoreConfig.TAG_APP, TAG + " SyncException when " +
									(batchContext.Cmd.Type == 1 ? "add" : "replace") +
									" in batch mode with type " + e.getExceptionType(), e);
							if (e.getExceptionType() == 18)
							{
								batchContext.Cmd.RetCode = 420;
								dbParams.LastError = 8212;
							}
							else if (e.getExceptionType() == 19)
							{
								batchContext.Cmd.RetCode = 424;
							}
						}
						catch (IOException e)
						{
							Log.e(CoreConfig.TAG_APP, TAG + " IOException when " +
									(batchContext.Cmd.Type == 1 ? "add" : "replace") +
									" in batch mode", e);
							batchContext.Cmd.RetCode = 500;
						}
					}

					_eventInf.Display = batchContext.Cmd.SyncItem.Display;
				}
			}
			// Every processed context sends progress event 5, whether it succeeded or not.
			_eventInf.SendedItem++;
			if (_syncEvent != null)
			{
				_syncEvent.event(5, _dbId, _eventInf);
			}
		}

		ret = batchModeEnd();

		return ret;
	}

	public int getItemsInSyncCount()
	{
		// Returns 0 when there is no mapping.
		if (_syncIdsMapping != null)
		{
			return _syncIdsMapping.getItemsInSyncCount();
		}

		return 0;
	}

	public LinkedHashMap<Long, Integer> getItemsInSyncCountBySource()
	{
		// Returns null when there is no mapping.
		if (_syncIdsMapping != null)
		{
			return _syncIdsMapping.getItemsInSyncCountBySource();
		}

		return null;
	}

	public boolean checkNumberOfChangeRequired()
	{
		// Reflects the connector's answer from the last close(); it is false between open() and
		// close().
		return _bcheckNumberOfChangeRequired;
	}

	public TSyncItem getNextMoved()
	{
		// Always returns null, so there are never moved items to send.
		return null;
	}

}
