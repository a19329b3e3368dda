/*
 * Exposes the app's contact accounts as a sync source that the engine reads and, apart from
 * deletions, does not update. open loads the accounts from the AccountController into _items,
 * keyed by local id. createListIds and getCount turn them into TSyncIds that each carry a content
 * hash, and hasNextId and nextSyncId walk that list. getEntry encodes one account through
 * BSyncAccountObjectEncoder, while deleteEntry removes an account from _items, clears its mapping,
 * writes the remaining list back to the controller and raises the recount flag. Slave accounts are
 * left out of the id list and their hashes are kept in shared preferences instead; open must run
 * before the id, entry and delete calls because they read _items.
 */
package com.vallevel.sync.client.connector.syncaccount;

import static com.vallevel.app.CoreConfig.TAG_APP;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.TConnectorParameters;
import com.vallevel.sync.client.engine.engineclient.BMapping;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TConnectorCapabilities;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TEncodingInf;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TSyncCapabilities;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Implementation of a IDataconnector to synchronize ADS.
 */
public class BSyncAccountConnector implements IDataConnector {

    private static final String TAG = "SYNC - BSyncAccountConnector - ";

    /**
     * Always false because of the trailing && false, so the traces guarded by it never run, here
     * or in the encoder and parser that copy it; traces guarded by CoreConfig.DEBUG alone are
     * unaffected.
     */
    protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /**
     * The account ID associated with the local database with the data-connector.
     */
    protected int _DbId;

    /**
     * The local Android Context.
     */
    private Context _context;

    /**
     * The name of the database that the connector connects.
     */
    private String _clientDbName;

    /**
     * A reference to the local account controller.
     */
    private AccountController _accountController;

    /**
     * The synchronization parameters for the connector.
     */
    private TConnectorParameters _parameters;

    /**
     * A map containing the different ADS from the source.
     */
    private SparseArray<ContactAccount> _items;

    /**
     * A list containing the different IDs in sync from the source.
     */
    private List<TSyncId> _ids;

    /**
     * Building a list of TSyncId is expensive, we only build it once during the process.
     * This variable is a helper to do this.
     */
    private int _listIdCount;

    /**
     * An enumeration helper to retrieve the different TSyncID from the source.
     */
    private Iterator<TSyncId> _idsEnum;

    /**
     * A boolean to indicate that the number of identifiers to synchronize should be re-counted.
     */
    private boolean _bNewCheckNumberOfChangedRequired = false;

    /**
     * The caracteristics of the connector.
     * @see TConnectorCapabilities
     */
    private TConnectorCapabilities _capabilities = new TConnectorCapabilities();

    /* Constructors */

    /**
     * Initialize data-connector.<br/>
     * Initialize the device's capabilities
     */
    public BSyncAccountConnector() {
        // Capabilities are set once here, and getCapabilities hands out this same object; hashing
        // and mapping are enabled, alongside the per-account hash that loadIds puts into each
        // TSyncId and the mapping entries that deleteEntry clears.
        _capabilities.UseHashCode = true;
        _capabilities.UseMapping = true;
        _capabilities.UseSoftDelete = false;
        _capabilities.IsHierarchical = false;
        _capabilities.OneItemPerPackage = false;
        _capabilities.SupportTruncatedItem = false;
        _capabilities.FolderContentType = null;
        // The same encoder constant is used as content type in getDataStore, getSyncCapabilities
        // and the items built by getEntry.
        _capabilities.ContentType = BSyncAccountObjectEncoder.CONTENT_TYPE;
    }
    
    @Override
    public void initConnector(Context a_context, int a_DbId, Map<String, String> a_connectorsParams,
            Map<String, Object> a_connectorsInterface) {
        _DbId = a_DbId;
        _context = a_context;
        // The controller is expected under the "AC" key of the interface map; without that entry
        // the field stays null.
        _accountController = (AccountController) a_connectorsInterface.get("AC");
        String dbName = a_connectorsParams.get("DbName");
        // Without a non-empty "DbName" parameter, the name falls back to the factory default for
        // this account id.
        if (!TextUtils.isEmpty(dbName)) {
                _clientDbName = dbName;
        } else {
                _clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(a_DbId);
        }
        
    }

    /**
     * Gets the device's capabilities
     * 
     * @return The device's capabilities
     * @see TConnectorCapabilities
     */
    @Override
    public final TConnectorCapabilities getCapabilities() {
        return _capabilities;
    }

    @Override
    public String getLocalName() {
        return _clientDbName;
    }

    @Override
    public void init(Map<String, Object> a_connectorsInterface, DataInputStream in) {
        // Only the "UI" entry is read; the input stream is not used.
        _parameters = (TConnectorParameters) a_connectorsInterface.get("UI");
    }

    @Override
    public String getParameters() {
        return null;
    }

    /**
     * {@inheritDoc}
     * <p/>
     */
    @Override
    public boolean open(int a_syncMode) {
        if (LOCAL_DEBUG) {
            Log.v(TAG_APP, TAG + "open, sync mode = " + a_syncMode);
        }
        // Clears any recount request left by a deleteEntry call from an earlier session.
        _bNewCheckNumberOfChangedRequired = false;
        List<ContactAccount> accounts = _accountController.getContactAccounts();
        // The cache is rebuilt on every open, keyed by each account's local id; if two accounts
        // share a local id, SparseArray.put keeps only the later one.
        _items = new SparseArray<ContactAccount>(accounts.size());
        for (ContactAccount account : accounts) {
           _items.put(AccountTools.getAccountLocalId(account), account);
        }
        // The accounts are loaded in every mode; the return value is true only for the modes
        // PARSERENUM counts as slow.
        return PARSERENUM.SyncMode.isSlowMode(a_syncMode);
    }

    @Override
    public void close(DataOutputStream out) {
    }

    @Override
    public void terminate() {
    }

    @Override
    public boolean hasNextFolderId() {
        // No folders are reported, which agrees with IsHierarchical being false.
        return false;
    }

    @Override
    public boolean sendDevInf() {
        return false;
    }

    @Override
    public void setDataStore(TDataStore a_ds) {
    }

    /**
     * {@inheritDoc}
     * <p/>
     */
    @Override
    public TDataStore getDataStore() {
        // A new TDataStore is built on each call.
        TDataStore dataStore = new TDataStore();

        dataStore.SourceRef = _clientDbName;

        dataStore.EncodingPref = new TEncodingInf();
        dataStore.EncodingPref.ContentType = BSyncAccountObjectEncoder.CONTENT_TYPE;
        dataStore.EncodingPref.Version = BSyncAccountObjectEncoder.CONTENT_VERSION;
        // Encoding and decoding preferences are the same object, so a change to one shows in the
        // other.
        dataStore.DecodingPref = dataStore.EncodingPref;

        dataStore.SyncModes = new int[2];
        dataStore.SyncModes[0] = 3;
        dataStore.SyncModes[1] = 4;
        // A single capabilities entry, built fresh by getSyncCapabilities.
        dataStore.SyncCapabilities = new TSyncCapabilities[1];
        dataStore.SyncCapabilities[0] = getSyncCapabilities();
        dataStore.SupportHierarchicalSync = false;

        dataStore.MaxGuidSize = 0;
        dataStore.Memory = null;

        return dataStore;
    }

    /**
     * Builds the sync capabilities: the NAME, TYPE and MODE properties of an account.
     * 
     * @return The sync capabilities
     */
    private TSyncCapabilities getSyncCapabilities() {
        TSyncCapabilities syncCapabilities = new TSyncCapabilities();

        syncCapabilities.ContentType = BSyncAccountObjectEncoder.CONTENT_TYPE;
        syncCapabilities.Version = BSyncAccountObjectEncoder.CONTENT_VERSION;

        // Three properties are declared and only MODE limits its values, to the strings "1" and
        // "2" that the encoder writes for readOnly true and false.
        syncCapabilities.Properties = new TProperty[3];
        syncCapabilities.Properties[0] = new TProperty();
        syncCapabilities.Properties[0].Name = "NAME";
        syncCapabilities.Properties[1] = new TProperty();
        syncCapabilities.Properties[1].Name = "TYPE";
        syncCapabilities.Properties[2] = new TProperty();
        syncCapabilities.Properties[2].Name = "MODE";
        // 1 = read only, 2 = read/write
        syncCapabilities.Properties[2].ValEnums = new String[] { String.valueOf(1), String.valueOf(2) };

        return syncCapabilities;
    }

    @Override
    public TSyncId nextFolderId() {
        return null;
    }

    @Override
    public TProperty[] getFilterFields() {
        return null;
    }

    @Override
    public String getFilterRecord() {
        return null;
    }

    @Override
    public void createListIds(boolean a_bsendAll, boolean a_bgetDeleted, long a_iSinceDate) {
        if (LOCAL_DEBUG) {
            Log.v(TAG_APP, TAG + "createListIds");
        }
        // Any pending recount request is cancelled, since ids are being listed anew.
        _bNewCheckNumberOfChangedRequired = false;
        /**
         * Only build this list on the first call.<br/>
         * <b>Note :</b> Ensure that the list is not empty (we can check by passing a SlowSync to the sync engine).
         */
        if (0 == _listIdCount) {
            // The arguments are ignored; the list is loaded only while the counter is 0, so the
            // second call reuses the list loaded by the first.
            _ids = loadIds();
        }

        // The iterator is replaced only when there are ids to walk.
        if (null != _ids && _ids.size() > 0) {
            _idsEnum = _ids.iterator();
        }

        _listIdCount++;

        // After every second call the cache is dropped: calls 1 and 2 share one loaded list, and
        // call 3 finds the counter back at 0 and loads again.
        if (2 == _listIdCount) {
            _ids = null;
            _listIdCount = 0;
        }
    }

    /**
     * Helper method to retrieve the list of identifiers from the source identifier.
     * 
     * @return The list of IDs
     */
    private List<TSyncId> loadIds() {

        if (LOCAL_DEBUG) {
            Log.v(TAG_APP, TAG + "loadIds, has slave management");
        }

        List<TSyncId> ids = new ArrayList<TSyncId>();

        boolean hasSlaveAccountChange = false;
        // Starts from the slave hashes already stored in preferences, so new ones are added to the
        // stored set rather than replacing it.
        ArrayList<Integer> slaveIds = getSlaveIds(_context);

        int i, c, localid = 0;
        ContactAccount account = null;
        int hashcode = 0;

        // Reads _items, so open must have run first.
        for(i = 0; i < _items.size(); i++){
            localid = _items.keyAt(i);
            account = _items.get(localid);

            // The hash covers name, type and readOnly joined with a separator; for example a
            // writable account named "Work" of type "com.x" hashes the string
            // "Work|#|com.x|#|false", and a change to any of the three fields yields a different
            // string.
            hashcode = (account.name + "|#|" + account.type + "|#|" + account.readOnly).hashCode();
            if (!account.isSlave()) {
                if (CoreConfig.DEBUG) {
                    Log.v(TAG_APP, TAG + "loadIds: account name=" + account.name
                            + ", type=" + account.type + ", id=" + localid
                            + ", hashcode=" + hashcode);
                }

                // Only non-slave accounts become sync ids, carrying the local id as a decimal
                // string together with the hash.
                ids.add(new TSyncId(String.valueOf(localid), 0, hashcode));
            } else {
                if (CoreConfig.DEBUG) {
                    Log.v(TAG_APP, TAG + "loadIds: SLAVE account name=" + account.name
                            + ", type=" + account.type + ", id=" + localid
                            + ", hashcode=" + hashcode + ", caHash = "+account.hashCode());
                }

                // Slaves are tracked by ContactAccount.hashCode(), not by the string hash above,
                // and each value not yet stored is added once.
                c = account.hashCode();
                if (!slaveIds.contains(c)) {
                    slaveIds.add(c);
                    hasSlaveAccountChange = true;
                }
            }
        }

        // Preferences are rewritten only when a new slave hash appeared, and the whole list, old
        // and new entries, is saved.
        if (hasSlaveAccountChange && slaveIds.size() > 0) {
            saveSlaveIds(_context, slaveIds);
        }

        return ids;
    }

    /**
     * Stores the list as a "count" entry plus one "hashcode_N" entry per element, with N starting
     * at 0, in the private "slaveAccounts" preferences; apply writes in the background. A null
     * list or context writes nothing.
     */
    private static void saveSlaveIds(Context context, ArrayList<Integer> slaveIds) {
        if (slaveIds != null && context != null) {
            int index = 0;
            SharedPreferences prefs = context.getSharedPreferences("slaveAccounts", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("count", slaveIds.size());
            for(Integer i: slaveIds){
                edit.putInt("hashcode_" + index, i);
                index++;
                if (CoreConfig.DEBUG) {
                    Log.v(TAG_APP, TAG + "loadIds: save slaveId = " + i);
                }
            }
            edit.apply();
        }
    }


    /**
     * Reads back the layout that saveSlaveIds writes; any 0 value, whether stored or the default
     * for a missing key, is skipped.
     */
    public static ArrayList<Integer> getSlaveIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("slaveAccounts", Context.MODE_PRIVATE);
        ArrayList<Integer> slaveIds = new ArrayList<Integer>();
        int slaveIdsSize = prefs.getInt("count", 0);
        Integer lId = 0;
        for(int i = 0; i < slaveIdsSize; i++){
            lId = prefs.getInt("hashcode_" + i, 0);
            if (lId != 0) {
                if (CoreConfig.DEBUG) {
                    Log.v(TAG_APP, TAG + "getSlaveIds: load slaveId = " + lId);
                }
                slaveIds.add(lId);
            }
        }
        return slaveIds;
    }

    @Override
    public boolean hasNextId() {
        // Until createListIds has set an iterator, no ids are reported.
        if (null == _idsEnum) {
            return false;
        }
        return _idsEnum.hasNext();
    }

    @Override
    public TSyncId nextSyncId(boolean a_bfullInfos) {
        // Returns null at the end of the list instead of throwing; a_bfullInfos is not read.
        if (!hasNextId()) {
            return null;
        }
        return _idsEnum.next();
    }

    @SuppressWarnings("unused")
    @Override
    public TSyncItem compareAndUpdate(TSyncItem a_incomingItem, ConflictRules a_rules) {
        return null;
    }

    @Override
    public long replaceEntry(TSyncId syncId, TSyncItem item) throws SyncException {
        // Incoming replacements are always refused with a SyncException, so deletes are the only
        // incoming change this connector applies.
        throw new SyncException(11);
    }

    @Override
    public TSyncId addEntry(TSyncItem item) throws SyncException {
        // Incoming additions are refused in the same way, with a different code.
        throw new SyncException(14);
    }

    @SuppressWarnings("unused")
    @Override
    public void moveEntry(TSyncId a_id, TSyncId a_destFolder) {
    }

    @SuppressWarnings("unused")
    @Override
    public void deleteEntry(String a_Id) throws SyncException {
        if (LOCAL_DEBUG) {
            Log.v(TAG_APP, TAG + "deleteEntry: a_Id:" + a_Id);
        }
        int iSyncId ;
        // the account controller is an external entity of module sync.
        // it is normally always provided.
        if (null == _accountController) {
           // A missing controller and an empty id both fail with the same exception code.
           throw new SyncException(11);
        }

        if (TextUtils.isEmpty(a_Id) ) {
           throw new SyncException(11);
        }
        // A non-numeric id throws NumberFormatException, not SyncException.
        iSyncId = Integer.parseInt(a_Id);
        if (LOCAL_DEBUG) {
            Log.v(TAG_APP, TAG + "deleteEntry: iSyncId:" + iSyncId);
         }

        // Collects every account that survives, so that the full list can be handed back to the
        // controller at the end.
        ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>();

        // iterate over a copy, since _items is modified in the loop
        SparseArray<ContactAccount> cloneItems = _items.clone();

        for (int i = 0; i < cloneItems.size(); i++){
            int key = cloneItems.keyAt(i);
            if (LOCAL_DEBUG) {
                Log.v(TAG_APP, TAG + "deleteEntry: parse items Id:" + key);
            }
            // get the object by the key.
            ContactAccount account = cloneItems.get(key);
            if (null != account) {

                // the account has been removed.
                if (key == iSyncId) {
                    // Only the live _items loses the key; the loop keeps walking the clone.
                    _items.remove(key);
                    if (LOCAL_DEBUG) {
                        Log.v(TAG_APP, TAG + "deleteEntry: a_Id:" + a_Id +
                                " account name=" + account.name + ", type=" + account.type + ", id=" + key);
                    }
                    // if we remove all account, inform the engine to recount the number of item
                    // to synchronize
                    _bNewCheckNumberOfChangedRequired = true;
                    // Removes the stored mapping entries for this local id through BMapping.
                    BMapping.removeAll(_context, 2, key);
                    continue;
                }
                if (LOCAL_DEBUG) {
                    Log.v(TAG_APP, TAG + "deleteEntry: add account name"+account.name +" account type "+account.getType());
                }
                accounts.add(account);
            } else if (CoreConfig.DEBUG) {
                Log.e(TAG_APP, TAG + "deleteEntry: account invalid");
            }
        }
        // Runs even when no key matched, writing every account back unchanged; a matching id drops
        // just that one account.
        _accountController.setContactAccounts(accounts);
        return;

    }

    @Override
    public TSyncItem getEntry(TSyncId a_id, int a_type, boolean a_bnoInput) throws SyncException {

        if( LOCAL_DEBUG ){
            Log.v(TAG_APP, TAG + "getEntry, id=" + a_id);
        }

        // A null id returns null, whereas an unknown id throws below.
        if (null == a_id) {
            Log.w(TAG_APP, "SYNC - bad id");
            return null;
        }

        // Ids are the decimal local ids made by loadIds; a non-numeric id throws
        // NumberFormatException.
        int localId = Integer.valueOf( a_id.getId()).intValue();

        // Looks in the cache built by open, so an account removed by deleteEntry is no longer
        // found.
        ContactAccount account = _items.get(localId);

        if (null == account) {
            throw new SyncException(11);
        }

        BSyncAccountObjectEncoder objEncoder = new BSyncAccountObjectEncoder(account);
        TSyncItem item_replied = new TSyncItem();
        item_replied.EncodingType = BSyncAccountObjectEncoder.CONTENT_TYPE;
        // ClientId keeps the engine's own id string, and Data holds the account encoded as wbxml.
        item_replied.ClientId = a_id.getId();
        item_replied.Data = objEncoder.encode(true);

        return item_replied;
    }

    @Override
    public int getCount() {
        int count;
        // The list cached by createListIds is used while it exists.
        if (null != _ids) {
            count = _ids.size();
            if (LOCAL_DEBUG) {
                Log.d(TAG_APP, TAG + "getCount (ids): count=" + count);
            }
        } else {
            // Otherwise a fresh list is loaded but not cached, and this load may also save new
            // slave hashes.
            count = loadIds().size();
            if (LOCAL_DEBUG) {
            Log.d(TAG_APP, TAG + "getCount (reload): count=" + count);
            }
        }
        return count;
    }

    @SuppressWarnings("unused")
    @Override
    public void itemStatus(TSyncId syncId, String serverId, int status) {
        if (CoreConfig.DEBUG) {
            // syncId is dereferenced even though it is never null-checked, so a null id fails here
            // when debugging is on.
            Log.v(TAG_APP, TAG + "itemStatus, id=" + syncId.getId() + ", server-id=" + serverId + ", state=" + syncId.getState() + ", status=" + status);
        }

    }

    @Override
    public boolean hasMoreData() {
        return false;
    }

    @Override
    public boolean checkNumberOfChangeRequired() {
        if (LOCAL_DEBUG) {
           Log.v(TAG_APP, TAG + "checkNumberOfChangeRequired "+_bNewCheckNumberOfChangedRequired);
        }
        // Set by deleteEntry and cleared by open and createListIds, so after a delete the engine
        // is asked to recount until ids are listed again.
        return _bNewCheckNumberOfChangedRequired;
    }

    @Override
    public void batchModeUpdateItemsHashcode(List<TBatchCmd> a_Cmds, Map<TSyncItem, TSyncId> a_savedMapping) {
    }

    @Override
    public void batchModeStart(List<String> a_deletedItemSet) {

    }

    @Override
    public void batchModeOnSaveItems(List<TBatchCmd> a_cmds, Map<TSyncItem, TSyncId> a_savedMapping) {

    }

    @Override
    public IBatchModeCollector.BatchModeResult batchModeEnd() {
        // The batch callbacks keep no state, and this returns null.
        return null;
    }

	@Override
	public boolean useNatifSyncAdapter() {
		return false;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> oldSyncIds) {
		return false;
	}
}
