/*
 * Exposes the device's Android raw contacts to the sync engine as a PIM contact list. The
 * constructor reads the XML parameters and the account controller mode into flags, builds the
 * supported-field lookup, opens a batch collector and resolves the raw contact URI. It then
 * creates the one raw-id enumeration that ids() reconfigures and hands out on every call.
 * getVersionAndId records each row's account in a local-id map, and getContact reads that map to
 * attach the account server id. Deletes and acknowledgements are queued in the collector, which is
 * committed by batchModeEnd, suspend and close. In native mode, _allIds keeps pending raw contact
 * ids across suspend and resume.
 */
package com.vallevel.transfer.server.contact;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BAbstractContactList;
import com.vallevel.sync.client.connector.contact.BContact;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.ISyncIdEnumeration;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.IPIMFilterRecord;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.BatchModeCollector;
import com.vallevel.tools.database.SelectInIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact list backed by the Android contacts provider, driven by the sync engine through the PIM
 * list interface and the batch-mode callbacks.
 */
public class BContactList extends BAbstractContactList implements PIMList {

    //region attributs

    // filer prop
    private static final String USE_PHOTO_FULL = "usePhotoFull";

    private static final String TAG = "BContactList - ";

    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

    // name of the client database
    protected String mClientDbName = null;

    // DbId of the database
    protected int mDbId = 0;

    // mapping between local account Id and Account structure
    protected LongSparseArray<ContactAccount> _accounts;

    /**
     * Raw contact ids kept only in native account mode. The list is created by ids() when the fill
     * mode is 1, or by resume(), and is passed to the enumeration. onContactAcknowledged shrinks
     * it, suspend writes it out, and close sets it to null.
     */
    protected ArrayList<Long> _allIds;

    // the current Context
    protected Context mContext = null;

    /**
     * Only stored and returned through the getter and setter here; nothing else in this class
     * reads it.
     */
    protected boolean mDontReverseFormattedName = false;

    /**
     * Set on each ids() call. In native mode, a value of 1 turns on _allIds tracking there and the
     * purge of DELETED rows in close().
     */
    protected int _fillMode ;

    /**
     * True only in MODE_NATIVE. When true, every provider URI gets CALLER_IS_SYNCADAPTER=true,
     * acknowledgements clear DIRTY, and deleteContactExtraInfo really deletes.
     */
    protected boolean _bUsePersonalSyncAdapter = false;

    // flag to include contacts without account
    protected boolean _includeNullNull = false;

    // parameters
    protected Map<String, String> mStrXMLParam = null;

    // to perform too many operation
    protected BatchModeCollector _batchModeCollector;

    // mapping between server Id and generated UID
    protected LongSparseArray<String> _newUIDS;

    // list of all contacts displayName
    private List<String> _existingContactsList = null;

    // list of supported field
    protected int[] mSupportedFields = null;

    /**
     * isSupportedField consults this map rather than the array. So field 1410 reads as unsupported
     * without sync account support, even though the array from getSupportedFields still holds it.
     */
    protected SparseBooleanArray mSupportedFieldsMap = null;

    /**
     * One instance is created in the constructor, then reconfigured and returned by every ids()
     * call. count() queries it and close() closes it, so all callers share its state.
     */
    private ISyncIdEnumeration _rawIdEnumeration;

    //endregion

    //region class contructor
    public BContactList(AccountController accountController, int storeId, Context context, Map<String, String> strXMLparam, ListIAdditionalPIM listIAdditionalPIM) throws IOException {

        mContext = context;
        mDbId = storeId;
        _accountController = accountController;
        mStrXMLParam = strXMLparam;
        mListIAdditionalPIM = listIAdditionalPIM;
        // Starts empty. getVersionAndId fills it, keyed by account local id, and getContact reads
        // it to resolve account server ids.
        _accounts = new LongSparseArray<ContactAccount>();

        // check if empty account should be included
        _includeNullNull = Boolean.parseBoolean(mStrXMLParam.get("includeEmptyAccount"));

        // fetch the display names of the contacts already on the device, used for de-duplication
        _existingContactsList = fetchContactsForDeDuplication(context);

        // Only a non-empty value overrides the inherited default. Boolean.parseBoolean yields true
        // only for "true" in any case, so "yes" gives false.
        String manageEmptyString = mStrXMLParam.get("manageEmptyPhoneType");
        if (!TextUtils.isEmpty(manageEmptyString)) {
            mManageEmptyPhoneType = Boolean.parseBoolean(manageEmptyString);
        }

        // check the flag usePhotoFull - true by default
        this._bUsePhotoFull = true;
        // A missing or empty usePhotoFull keeps the default of true; any other text is parsed the
        // same way as above.
        String useFullPhoto = mStrXMLParam.get(USE_PHOTO_FULL);
        if (!TextUtils.isEmpty(useFullPhoto)) {
            _bUsePhotoFull = Boolean.parseBoolean(useFullPhoto);
        }

        // For a given mode, at most one of these two flags is true. Both must be set before
        // buildSupportedFields runs below, since it drops field 1410 when sync account support is
        // off.
        _bSupportSyncAccount =    this._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS;
        _bUsePersonalSyncAdapter = this._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE ? true : false;

        // A non-empty DbName overrides the default name, which BConnectorFactory derives from the
        // store id.
        String dbName = strXMLparam.get("DbName");
        if (!TextUtils.isEmpty(dbName)) {
            mClientDbName = dbName;
        } else {
            mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
        }

        // build the list of supported fields
        buildSupportedFields();

        // Queues provider operations for the contacts authority until commit. It is replaced after
        // each batchModeEnd and set to null by suspend and close.
        _batchModeCollector = new BatchModeCollector(this.mContext, "com.android.contacts");

        // A failure here becomes an IOException, so construction fails. The URI is used by delete,
        // acknowledgements, the DELETED purge and the hashcode query.
        try {
            _rawContactUri = this._accountController.getRawContactUri();
        } catch (PIMException ex) {
            Log.e(CoreConfig.TAG_APP, TAG + "BContactList: error while retrieving raw contact URI", ex);
            throw new IOException("Bad raw contact URI");
        }

        // Created last, after the raw contact URI is known, and given this list so it can call
        // back into it.
        _rawIdEnumeration = new DefaultRawIdEnumeration(this.mContext, this);

    }
    //endregion

    //region public base interface
    @Override
    public boolean usePersonalSyncAdapter() {
        return this._bUsePersonalSyncAdapter;
    }

    @Override
    public boolean supportSyncAccount() {
        return this._bSupportSyncAccount;
    }

    public boolean includeNullNull() {
        return this._includeNullNull;
    }

    @Override
    public int getDbId() {
        return mDbId;
    }

    @Override
    public Object getParameters() {
        // Returns the Context, not the XML parameter map.
        return mContext;
    }

    @Override
    public boolean getDontReverseFormattedName() {
        return mDontReverseFormattedName;
    }

    @Override
    public void setDontReverseFormattedName(boolean dontReverseFormattedName) {
        mDontReverseFormattedName = dontReverseFormattedName;
    }

    @Override
    public void close() {
        // Order in close: the enumeration is closed and the account map cleared, then the DELETED
        // purge runs at once through the content resolver, before the queued batch is committed.
        // The collector is then set to null, so a later close skips the commit.
        this._rawIdEnumeration.close();
        this._accounts.clear();

        // if we are in sync adapter mode we should delete the contact mark as delete.
        if(this._fillMode == 1 && this._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE){
            if(CoreConfig.DEBUG){
                Log.d(CoreConfig.TAG_APP, TAG + "close: mode SyncAdapter, delete all contacts marked as DELETED.");
            }
            this.removeAllFlagDeleted();
        }

        this._allIds = null;
        if(this._batchModeCollector != null) {
            this._batchModeCollector.commit();
            this._batchModeCollector = null;
        }
    }

    @Override
    public void suspend(DataOutputStream out) {

        // Writes an int count followed by each id as a long. For example, [12, 40] gives 2, 12,
        // 40, and a null list writes only 0. This runs only in native mode with a non-null stream.
        // An IOException is logged, not rethrown.
        if (out != null && this._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {
            int itemCount = this._allIds == null ? 0 : this._allIds.size();
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "suspend: saving items count = " + itemCount);
            }

            try {
                out.writeInt( itemCount );
                if (this._allIds != null && this._allIds.size() > 0) {
                    for (Long id : this._allIds) {
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.TAG_APP, TAG + "suspend: writing id " + id);
                        }
                        out.writeLong(id.longValue());
                    }
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG + "suspend, contact count = " + _allIds.size());
                    }
                }
            } catch (IOException e) {
                Log.e(CoreConfig.TAG_APP,  TAG + " suspend", e);
            }
        }

        // Pending operations are committed and the collector released whatever the mode or the
        // stream.
        this._batchModeCollector.commit();
        this._batchModeCollector = null;
    }

    @Override
    public void resume(DataInputStream in) throws SyncException {

        // Reads the layout that suspend writes, and only in native mode. A count of zero or less
        // reads nothing more and leaves _allIds as it was. A read failure becomes
        // SyncException(26).
        if (this._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {

            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "resume: loading items...");
            }

            try {

                int itemCount = in.readInt();
                if (itemCount > 0) {
                    // A fresh list replaces any earlier one. The adds below depend on it existing
                    // whenever the count is positive.
                    _allIds = new ArrayList<Long>(itemCount);
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG + "resume, contact count = " + itemCount);
                    }
                }

                while (itemCount > 0) {
                    Long id = Long.valueOf(in.readLong());
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.TAG_APP, TAG + "resume: reading id " + id);
                    }
                    this._allIds.add(id);
                    itemCount--;
                }
            } catch (IOException e) {
                Log.e(CoreConfig.TAG_APP, TAG + "resume: can't read items.", e);
                throw new SyncException(26);
            }
        }

    }

    @Override
    public String getName() {
        return mClientDbName;
    }

    /**
     * Categories and group ids are not kept: these methods do nothing, getCategories and
     * getGroupId return null, and isCategory returns false.
     */
    @Override
    public void addCategory(String category) {}

    @Override
    public void deleteCategory(String category, boolean deleteItems) {}

    @Override
    public String[] getCategories() {
        return null;
    }

    @Override
    public boolean isCategory(String category) {
        return false;
    }

    public String getGroupId() {
        return null;
    }

    @Override
    public void setGroupId(String groupname) {}

    @Override
    public void renameCategory(String currentCategory, String newCategory) {}

    @Override
    public int getFieldDataType(int field) {
         // Maps each listed field id to a type code; any unlisted field falls through to 4. For
         // example, 101 gives 2 and 1315 gives 1.
         switch(field) {
             case 100:
             case 103:
             case 106:
             case 109:
             case 114:
             case 1100:
             case 125:
             case 126:
                 return 5;
             case 101:
             case 118:
                 return 2;
             case 1315:
                 return 1;
             case 110:
                 return 0;
        }
        return 4;
    }

    @Override
    public int[] getSupportedAttributes(int field) {
        // A new array is built on each call, so a caller may change it without affecting later
        // calls. Unlisted fields give null.
        switch(field) {
            case 100:
                return new int[] { 32, 8, 512 };
            case 103:
                return new int[] { 8, 512, 32, 16, 131072 };
            case 107:
                return new int[] { 1, 2, 4, 8, 16, 131072 };
            case 110:
                return new int[] { 1, 2 };
            case 114:
                return new int[] { 8, 12, 512, 516, 528, 576, 4608, 32, 36, 131072, 1, 2, 16, 64, 1024, 2048,
                        4096, 8192, 16384, 32768, 65536 };
            case 117:
                return new int[] { 8, 512, 32, 1 };
            case 1100:
                return new int[] { 1048584, 8388616, 67108872, 1073741832, 536870920, 268435464, 2097160,
                        4194312, -2147483640, 1049088, 8389120, 67109376, 1073742336, 536871424,
                        268435968, 2097664, 4194816, -2147483136, 1048608, 8388640, 67108896,
                        1073741856, 536870944, 268435488, 2097184, 4194336, -2147483616, 1310720,
                        8650752, 67371008, 1074003968, 537133056, 268697600, 2359296, 4456448,
                        -2147221504, 131072 };
            case 125:
                return new int[] { 1, 2, 4, 8, 16, 64, 65536, 512, 1024, 2048, 4096, 8192, 16384,
                        32768, 131072 };
            case 126:
                return new int[] { 32, 131072 };
        }

        return null;
    }

    @Override
    public boolean isSupportedAttribute(int field, int attrib) {
        return false;
    }

    @Override
    public String getAttributeLabel(int attrib) {
        return null;
    }

    @Override
    public int stringArraySize(int field) {
        // Array sizes per field: for example, 100 gives 7, 106 gives 5, and any unlisted field,
        // 1400 included, gives 0.
        switch(field) {
            case 100:
                return 7;
            case 103:
            case 114:
            case 1100:
            case 125:
            case 126:
                return 1;
            case 106:
                return 5;
            case 109:
                return 1;
        }
        return 0;
    }

    @Override
    public String getArrayElementLabel(int field, int index) {
        return null;
    }

    @Override
    public int[] getSupportedArrayElements(int field) {
        return null;
    }


    @Override
    public boolean isSupportedArrayElement(int index, int field) {
        return false;
    }

    @Override
    public String getFieldLabel(int field) {
        return null;
    }

    @Override
    public int    maxValues(int field) {
        return 0;
    }

    @Override
    public int maxCategories() {
        return 0;
    }

    /**
     * The item enumerations all return null; items are reached through ids() and getContact
     * instead.
     */
    @Override
    public Enumeration<PIMItem> items() {
        return null;
    }

    @Override
    public Enumeration<PIMItem> items(PIMItem matchingContact) {
        return null;
    }

    @Override
    public Enumeration<PIMItem> items(String matchingString) {
        return null;
    }

    @Override
    public Enumeration<PIMItem> itemsByCategory(String category) {
        return null;
    }


    //endregion

    //region public iPIMList interface
    @Override
    public int[] getSupportedFields() {
        // Returns BContact's shared array itself, so changes to it affect every list.
        return mSupportedFields;
    }

    @Override
    public boolean isSupportedField(int fieldId) {
        // SparseBooleanArray.get returns false for a field id that was never put or was deleted.
        return mSupportedFieldsMap.get(fieldId);
    }

    @Override
    public Enumeration<TSyncId>  ids(int fillMode, IFields interestingFields, IPIMFilterRecord intrestingFilter) throws PIMException {

        // The fill mode is stored before anything else because close() and the _allIds creation
        // below read it. Server ids are reset for the new fetch. _allIds is created only when
        // null, so a list restored by resume is kept.
        this._fillMode = fillMode;

        // new fetch, so set all contacts in _accountServerIds to false
        _accountController.resetAccountServerIds();

        if(this._allIds == null && this._fillMode == 1 && this._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE){
            _allIds = new ArrayList<Long>();
        }

       // The same enumeration object comes back on every call, reconfigured with the current fill
       // mode, fields and id list.
       this._rawIdEnumeration.setEnumerationParams(fillMode, interestingFields, this.mListIAdditionalPIM, this._allIds);

        return _rawIdEnumeration;
    }

    public Contact  createContact() {
        // An id of -1 marks a contact with no raw contact row yet; getContact also uses -1 when
        // given a null id.
        return this.createContact(-1L);
    }

    public BContact getContact(TSyncId ldifId, boolean load, IFields interestingFields) throws PIMException {

        // The sync id must be a decimal raw contact id. Long.parseLong throws the unchecked
        // NumberFormatException otherwise, which getItem does not catch.
        long id = ldifId != null ? Long.parseLong(ldifId.getId()) : -1;
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "SYNC - getContact - Id = " + id);
        }

        BContact contact = (BContact)this.createContact(id);

        // we need to add the account server id of the contact
        if(this.supportSyncAccount() && ldifId != null) {

            // The account id is looked up in _accounts, which holds only the accounts
            // getVersionAndId has met since the last close. A known account with an empty server
            // id always throws. An unknown account throws only when load is true; otherwise the
            // contact is returned without a server id.
            long accountId = ldifId.getAccountId();
            if (this._accounts == null) {
                Log.w(CoreConfig.TAG_APP, TAG + "SYNC - getContact - Map of ContactAccount is null for id = " + id);
                throw new PIMException("No sync account", 12 );
            }

            ContactAccount account = this._accounts.get(accountId);
            if (account != null) {
                String serverId = this._accountController.getAccountServerId(account.getName(), account.getType());
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.TAG_APP, TAG + "SYNC - getContact - Account Server Id = " + accountId);
                }

                if( TextUtils.isEmpty(serverId)){
                        throw new PIMException("Contact has unknown sync account server ID", 12 );
                } else  {
                    // all is OK only in this case
                    contact.setAccountServerId(serverId);
                }

            } else if (load) {
                Log.w(CoreConfig.TAG_APP, TAG + "SYNC - getContact - ContactAccount is null for id = " + id);
                throw new PIMException("Sync account not found", 12 );
            }
        }

        // When load is true, the requested fields are read from the provider. Otherwise the
        // contact is only marked for update and serves as a write target.
        if (load)
            contact.load(interestingFields);
        else
            contact.setForUpdate(true);

        return contact;
    }

    @Override
    public PIMItem getItem(TSyncId ldifId, boolean load, IFields interestingFields){

        // Any PIMException is logged and turned into a null result.
        PIMItem contact = null;

          try {
              contact = this.getContact(ldifId, load, interestingFields);
        } catch (PIMException e) {
           Log.e(CoreConfig.TAG_APP, TAG + "getItem ", e);
        }
        return contact;
    }

    @Override
    public int count() throws PIMException {

        // Delegates to the shared enumeration, so the count reflects its current parameters.
        int id = this._rawIdEnumeration.getCount();

        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "count() # of contacts: " + id);
        }

        return id;
    }

    public Contact createContact(long id) {

        // Builds a new BContact on each call, tied to this list and context.
        BContact contact = new BContact( this.mContext,  id,  this);

        return contact;
    }

    public BContact importContact(Contact con) {
        return null;
    }

    /**
     * Casts to BContact, so any other Contact implementation throws ClassCastException.
     */
    public void removeContact(Contact item) {
        ((BContact)item).deleteContact();
    }

    //endregion

    //region protected methods

    public void buildSupportedFields() {
        // The array is BContact's own. The map is rebuilt from it, each field set to true.
        mSupportedFields = BContact._supportedFields;
        mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
        for (int supportedField : mSupportedFields) {
            mSupportedFieldsMap.put(supportedField, true);
        }

        // the account field is only supported with sync account
        if(!this._bSupportSyncAccount){
            // Removed only from the map; the array keeps 1410.
            mSupportedFieldsMap.delete(1410);
        }

    }

    private void removeAllFlagDeleted() {

        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "removeAllFlagDeleted: really delete contacts");
        }

        // Deletes every raw contact whose DELETED column is above 0, at once rather than through
        // the batch. With the sync adapter flag, the provider removes the rows instead of only
        // flagging them.
        int nrDeleted = mContext.getContentResolver().delete(addCallerIsSyncAdapter(_rawContactUri), ContactsContract.RawContacts.DELETED + ">0", null);
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "removeAllFlagDeleted: deleted = " + nrDeleted);
        }
    }

    protected Uri addCallerIsSyncAdapter(Uri uri) {
        // With the personal sync adapter, for example, .../raw_contacts/42 becomes
        // .../raw_contacts/42?caller_is_syncadapter=true. Otherwise the URI is returned unchanged.
        if (_bUsePersonalSyncAdapter)
            return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        else
            return uri;
    }

    //endregion

    //region public methods
    public void onContactAcknowledged(String id) {

        // Only with the personal sync adapter: queues an update setting SYNC1 to 1 and DIRTY to 0,
        // so the row no longer shows as changed.
        if (_bUsePersonalSyncAdapter) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "onContactAcknowledged: update contact " + id);
            }

            Uri rawContactUri = ContentUris.withAppendedId(_rawContactUri, Long.parseLong(id));
            Uri rawContactUpdateUri = addCallerIsSyncAdapter(rawContactUri);

            ContentValues rawContactValues = new ContentValues(2);
            rawContactValues.put(ContactsContract.RawContacts.SYNC1, 1);
            rawContactValues.put(ContactsContract.RawContacts.DIRTY, 0);

            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(rawContactUpdateUri).withValues(rawContactValues);
            _batchModeCollector.addUpdate(builder.build());

            if (this._allIds != null && this._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE){
                // Long.valueOf makes this remove(Object) by value; an int argument would have
                // removed by index instead.
                this._allIds.remove(Long.valueOf(id));
            }
        }
    }

    /**
     * Deletes the contact when the personal sync adapter is used.
     */
    public void deleteContactExtraInfo(String id) {

        // Without the personal sync adapter this does nothing.
        if (_bUsePersonalSyncAdapter) {
            delete(id);
        }
    }

    @Override
    public void delete(String id) {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "delete: add to batch list");
        }

        // The delete is only queued and runs when the collector commits. The id must be decimal,
        // and no mode check is made here.
        Uri rawContactUri = ContentUris.withAppendedId(_rawContactUri, Long.parseLong(id));
        Uri rawContactUpdateUri = addCallerIsSyncAdapter(rawContactUri);

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(rawContactUpdateUri);
        _batchModeCollector.addDelete(builder.build());
    }

    //endregion

    //region public IContactList Interface
    @Override
    public boolean supportDetectionModifications() {
        // Modification detection is reported only in native mode, the same mode that tracks DIRTY
        // flags and _allIds.
        return _accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE;
    }

    //region  grouping field
    @Override
    public boolean isGroupingField(int field) {
        // 1400 is the only grouping field.
        return field == 1400;
    }

    private boolean isFieldSupportGrouping(int groupingField, IFields interestingFields) {
        // The answer comes from the device-wide DeviceFactory instance; interestingFields is not
        // consulted.
        return DeviceFactory.getInstance().isGroupingFieldSupported(groupingField);
    }

    @Override
    public int groupingArrayPos(int groupingField, int field, IFields interestingFields) {

        int returnValue = -1;
        if(!isFieldSupportGrouping( groupingField,  interestingFields))
            return returnValue;

        // For field 1400 this returns stringArraySize of the grouping field; with grouping field
        // 1400 that is 0. Every other field gives -1.
        returnValue = stringArraySize(groupingField);

            switch(field) {
                case 1400:
                    return returnValue;
            }

        return -1;
    }

    @Override
    public int getGroupingField(int field, IFields interestingFields) {

        // Returns 1400 only when the device supports grouping for this field and interestingFields
        // supports 1400 at index 0.
        if(!isFieldSupportGrouping( field,  interestingFields))
            return -1;

        if (interestingFields.isSupported(1400, 0)) {
            return 1400;
        }

        return -1;
    }
    //endregion

    @Override
    public IBatchModeCollector getBatchModeCollector() {
        // Can be null after suspend or close.
        return _batchModeCollector;
    }

    @Override
    public void batchModeStart(List<String> batchCmdlist) {

        if (VersionTools.getPlateformSdkVersion() < 5) {
        }
    }

    @Override
    public IBatchModeCollector.BatchModeResult batchModeEnd() {

        // The batch is committed, then a new collector is created so later operations go into a
        // fresh batch. A non-empty mapVirtualIds in the result counts as new contacts added.
        IBatchModeCollector.BatchModeResult result = this._batchModeCollector.commit();

        this._batchModeCollector = new BatchModeCollector(this.mContext, "com.android.contacts");

        boolean newContactsAdded = ((result != null) && (result.mapVirtualIds != null) && (result.mapVirtualIds.size() > 0));

        // the additional lists are notified only when no new contact was added
        if(this.mListIAdditionalPIM != null) {
            if(!newContactsAdded)
                this.mListIAdditionalPIM.batchModeEnd();
        }

        return result;
    }

    @Override
    public void batchModeUpdateItemsHashcode( List<TBatchCmd> updatelist, Map<TSyncItem, TSyncId> addlist) {
        // refresh the hashcode of the updated and added items
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "SYNC - batchModeUpdateItemsHashcode");
        }

        Cursor cursor;

        // These indexes follow the order of PROJECTION below.
        final int COLUMN_CONTACT_ID = 0;
        final int COLUMN_VERSION = 1;
        final int COLUMN_STARRED = 2;

        final String[] PROJECTION = new String[] {
                ContactsContract.RawContacts._ID, // 0
                ContactsContract.RawContacts.VERSION, // 1
                ContactsContract.RawContacts.STARRED // 2
        };

        int updateSize = updatelist == null ? 0 : updatelist.size();
        int addSize = addlist == null ? 0 : addlist.size();

        // Keyed by raw contact id string: updates by SyncId._id, adds by ClientId. An add with the
        // same id as an update overwrites the update's entry.
        Map<String, TSyncId> addNotFoundMap = new HashMap<String, TSyncId>(updateSize + addSize);

        if(updatelist != null) {
            for (TBatchCmd cmd : updatelist) {
                addNotFoundMap.put(cmd.SyncId._id, cmd.SyncId);
            }
        }
        if(addlist != null) {
            for (Map.Entry<TSyncItem, TSyncId> cmd : addlist.entrySet()) {
                addNotFoundMap.put(cmd.getKey().ClientId, cmd.getValue());
            }
        }

        // something to check pending add or update
        if (addNotFoundMap.size() > 0) {
            // Queries raw contacts whose _ID is among the map keys. Each non-null cursor returned
            // is read as one row.
            SelectInIterator iter = new SelectInIterator(this.mContext, this._rawContactUri, PROJECTION,
                   ContactsContract.RawContacts._ID + " IN ", null, addNotFoundMap.keySet().iterator(),
                                                            addNotFoundMap.size());

            while (iter.hasNext()) {
                cursor = iter.next();
                if (cursor != null) {
                    String cursorId = cursor.getString(COLUMN_CONTACT_ID);

                    int version = cursor.getInt(COLUMN_VERSION);
                    int starred = cursor.getInt(COLUMN_STARRED);
                    // Combines version and starred in the same order as getVersionAndId, so both
                    // hashes can be compared. A change to either column changes the hash.
                    int hashCode = BUtils.combineHash(version, starred);

                    TSyncId currentSyncId = addNotFoundMap.get(cursorId);
                    if (currentSyncId != null) {
                        currentSyncId.setHashcode(hashCode);
                    } else {
                        // A returned row id that is not in the map is only logged.
                        Log.e(CoreConfig.TAG_APP, TAG + "SYNC - batchModeUpdateNewItemsHashcode: TSyncId not found.");
                    }
                }
            }
            iter.close();
        }
    }

    public TSyncId getVersionAndId(Context context, BContactList contactList, Cursor cursor) {

        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "SYNC - getVersionAndId");
        }

        // The expected cursor layout differs from PROJECTION above: 0 id, 1 starred, 2 version,
        // and, with sync accounts, 3 account name and 4 account type.
        int version = cursor.getInt(2);
        long id = cursor.getLong(0);
        int starred = cursor.getInt(1);
        int hashCode = BUtils.combineHash(version, starred);

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "SYNC - getVersionAndId - Version = " + version + " Starred = " + starred + " HashCode = " + hashCode);
        }

        // The account id stays 0 unless the list supports sync accounts.
        TSyncId ldifId = new TSyncId(Long.toString(id), 0L, hashCode);

        // add the account local ID like string if it exist
        if (contactList.supportSyncAccount()) {

            String accountName = cursor.getString(3);
            String accountType = cursor.getString(4);

            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "SYNC - getVersionAndId - Account name = " + accountName + " type = " + accountType);
            }

            // Built with this list's context. The entry with the same local id is overwritten, so
            // getContact can later turn the id back into an account.
            ContactAccount account = new ContactAccount(mContext, accountName, accountType);
            long accountId = AccountTools.getAccountLocalId(account);

            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "SYNC - getVersionAndId - Account LocalId = " + accountId);
            }

            // Store the account in the map for future use
            this._accounts.put(accountId, account);
            ldifId.setAccountId(accountId);

        }

        return ldifId;
    }
    //endregion

    @Override
    public void onNewGeneratedUID(long serverId, String UID) {

        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "SYNC - onNewGeneratedUID - " + serverId + " <--> " + UID);
        }

        // Created on first use. A repeated server id replaces its earlier UID.
        if (_newUIDS == null) {
            _newUIDS = new LongSparseArray<String>();
        }
        _newUIDS.put(serverId, UID);
    }

    public LongSparseArray<String> getNewContactsUIDs() {

        // Never returns null, and returns the live map, so callers see later additions.
        if (_newUIDS == null) {
            _newUIDS = new LongSparseArray<String>();
        }
        return _newUIDS;
    }

    public  boolean isContactExist(String displayName) {

        boolean isContactExist = false;
        // Exact, case-sensitive match against the display names captured in the constructor.
        // Contacts added later are not seen, and a null or empty name gives false.
        if (!TextUtils.isEmpty(displayName)) {
            if (_existingContactsList != null) {
                isContactExist = _existingContactsList.contains(displayName);
            }
        }

        return isContactExist;
    }

    private List<String> fetchContactsForDeDuplication(Context context){

        List<String> existingContactsList = new ArrayList<String>();
        Cursor cursor = null;

        try {
            // Reads the display name of every aggregated contact; a null name is added as null.
            // Any exception is logged and the list read so far is returned. The cursor is always
            // closed.
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    existingContactsList.add(cursor.getString(0));
                }
            }

        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, TAG + "SYNC - fetchContactsForDeDuplication Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return existingContactsList;

    }
    //endregion

}
