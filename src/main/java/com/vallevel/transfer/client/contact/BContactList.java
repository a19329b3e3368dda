/*
 * Adapts the device contacts provider to the sync engine's PIM list interface. The constructor
 * reads the XML parameters for empty accounts, empty phone types, full-size photos and the
 * database name. It then builds the supported-field map, a batch collector on the contacts
 * authority and a single ContactIdEnumeration that every ids() and count() call reuses. Items are
 * read or prepared for writing as BContact objects. Deletes and acknowledgement updates are queued
 * in the collector and applied only when batchModeEnd, close or suspend commits it. Change
 * detection hashes each raw contact's version together with its starred flag, both in
 * getVersionAndId and in batchModeUpdateItemsHashcode.
 */
package com.vallevel.transfer.client.contact;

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
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BAbstractContactList;
import com.vallevel.sync.client.connector.contact.BContact;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BContactList extends BAbstractContactList implements PIMList
{
    private static final String TAG = "BContactList - ";
    protected int mDbId;

    private ISyncIdEnumeration _rawIdEnumeration; // Save a reference on it
                                                  // because we must close this
                                                  // at close

    protected int[] mSupportedFields;

    protected boolean mDontReverseFormattedName = false;

    /**
     * When true, addCallerIsSyncAdapter tags URIs as sync-adapter calls, and onContactAcknowledged
     * and deleteContactExtraInfo queue operations. Otherwise those two methods do nothing. It
     * defaults to false here.
     */
    protected boolean _bUsePersonalSyncAdapter = false;
    
    /**
     * Taken from the "includeEmptyAccount" parameter. Boolean.parseBoolean gives false when the
     * key is missing or holds anything other than "true" in any case.
     */
    protected boolean _includeNullNull = false;
    
    protected String mClientDbName;
    /**
     * Lookup built from mSupportedFields by buildSupportedFields and read by isSupportedField. It
     * can hold fewer ids than the array because field 1410 may be removed from the map only.
     */
    protected SparseBooleanArray mSupportedFieldsMap;
    /**
     * Handed to the enumeration on every ids() call and reset to null by close.
     */
    protected ArrayList<Long> _allIds;

    protected int _fillMode;
    
    protected Context mContext;

    /**
     * Maps an account's local id to its ContactAccount. getVersionAndId fills it while ids are
     * enumerated, and close empties it.
     */
    protected LongSparseArray<ContactAccount> _accounts;
    /**
     * Created lazily by onNewGeneratedUID or getNewContactsUIDs; maps a contact id to the uid
     * generated for it.
     */
    protected LongSparseArray<String> _newUIDS;

	/**
	 * Holds queued deletes and updates for the contacts authority. batchModeEnd commits it and
	 * replaces it with a new one, while close and suspend commit it and leave the field null.
	 */
	protected BatchModeCollector _batchModeCollector;

	private static final String USE_PHOTO_FULL = "usePhotoFull";

	protected Map<String, String> mStrXMLParam;

    public boolean usePersonalSyncAdapter() {
        return _bUsePersonalSyncAdapter;
    }
    public boolean supportSyncAccount() {
        return _bSupportSyncAccount;
    }

    public boolean includeNullNull() {
        return _includeNullNull;
    }

    /**
     * strXMLParam is read without a null check, so it must be non-null. Each optional key only
     * overrides a default when its value is non-empty.
     */
    public BContactList(int dbId, Context context, Map<String, String> strXMLParam, ListIAdditionalPIM listIAdditionalPIM) {
        mContext = context;
        mDbId = dbId;
        this.mStrXMLParam = strXMLParam;
        this.mListIAdditionalPIM = listIAdditionalPIM;
        
        _accounts = new LongSparseArray<ContactAccount>();
        _includeNullNull = Boolean.parseBoolean(strXMLParam.get("includeEmptyAccount"));
        
        String manageEmptyPhoneType = strXMLParam.get("manageEmptyPhoneType");
        // A missing or empty value keeps whatever mManageEmptyPhoneType already held. Any other
        // text is parsed, so "yes" becomes false.
        if (!TextUtils.isEmpty(manageEmptyPhoneType)) {
        	mManageEmptyPhoneType = Boolean.parseBoolean(manageEmptyPhoneType);
        }
        
        // Get 'photoFull' property from params
        _bUsePhotoFull = true;
        String usePhotoFull = strXMLParam.get(USE_PHOTO_FULL);
		// Full photos stay on unless the parameter is present. For example, "false" or "0" turns
		// them off, while "TRUE" keeps them on.
		if (!TextUtils.isEmpty(usePhotoFull)) {
			_bUsePhotoFull = Boolean.parseBoolean(usePhotoFull);
		}

        String dbName = strXMLParam.get("DbName");
        if (!TextUtils.isEmpty(dbName)) {
        	mClientDbName = dbName;
        } else {
        	// With no "DbName" parameter, the name falls back to the connector factory's default
        	// for this database id.
        	mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
        }
        
        buildSupportedFields();
        
        _batchModeCollector = new BatchModeCollector(mContext, ContactsContract.AUTHORITY);
        
        // A single enumeration is created here and kept for the life of the list; close() closes
        // its cursor.
        _rawIdEnumeration = new ContactIdEnumeration(context, this);
    }

    public int getDbId() {
        return mDbId;
    }

	@Override
	public Object getParameters() {
		return mContext;
	}
	

    public boolean getDontReverseFormattedName()
    {
        return mDontReverseFormattedName;
    }
	
    public void setDontReverseFormattedName(boolean value)
    {
        mDontReverseFormattedName = value;
    }

	/**
	 * Closes the id cursor, forgets cached accounts and ids, and commits any queued batch
	 * operations before dropping the collector.
	 */
	public void close() {
        _rawIdEnumeration.close();
		_accounts.clear();
        _allIds = null;   
		if (_batchModeCollector != null) {
			_batchModeCollector.commit();
			_batchModeCollector = null;
		}           
	}

	/**
	 * Commits pending operations so nothing queued is lost across the suspension. Nothing is
	 * written to out, and resume reads nothing back.
	 */
	public void suspend(DataOutputStream out) {
		_batchModeCollector.commit();
		_batchModeCollector = null;
	}

	public void resume(DataInputStream in) {
	}

	public String getName() {
		return mClientDbName;
	}

	/**
	 * Returns the attribute bit values allowed for each listed field id, and null for any field
	 * not listed.
	 */
	public int[] getSupportedAttributes(int field) {
		int[] intAttribs = null;
		switch (field) {
		case 100:
			intAttribs = new int[] { 32, 8, 512 };
			break;
		case 103:
			intAttribs = new int[] { 8, 512, 32, 16, 131072 };
			break;
		case 107:
			intAttribs = new int[] { 1, 2, 4, 8, 16, 131072 };
			break;
		case 110:
			intAttribs = new int[] { 1, 2 };
			break;
		case 114:
			intAttribs = new int[] { 8, 12, 512, 516, 528, 576, 4608, 32, 36, 131072, 1, 2, 16, 64, 1024, 2048,
			                         4096, 8192, 16384, 32768, 65536 };
			break;
		case 117:
			intAttribs = new int[] { 8, 512, 32, 1 };
			break;
		case 1100:
			intAttribs = new int[] { 1048584, 8388616, 67108872, 1073741832, 536870920, 268435464, 2097160,
			                         4194312, -2147483640, 1049088, 8389120, 67109376, 1073742336, 536871424,
			                         268435968, 2097664, 4194816, -2147483136, 1048608, 8388640, 67108896,
			                         1073741856, 536870944, 268435488, 2097184, 4194336, -2147483616, 131072 };
			break;
		case 125:
			intAttribs = new int[] { 1, 2, 4, 8, 16, 64, 65536, 512, 1024, 2048, 4096, 8192, 16384,
			                         32768, 131072 };
			break;
		case 126:
			intAttribs = new int[] { 32, 131072 };
			break;
		}
		return intAttribs;
	}

	public int maxValues(int field) {
		return 0;
	}

	/**
	 * Shares BContact's static field array rather than copying it. Only the map loses field 1410
	 * when sync accounts are unsupported, so getSupportedFields can still list 1410 while
	 * isSupportedField(1410) returns false.
	 */
	public void buildSupportedFields() {
        mSupportedFields = BContact._supportedFields;
	    mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
	    for (int id : mSupportedFields) {
	        mSupportedFieldsMap.put(id, true);
	    }
	    
	    if (!_bSupportSyncAccount)
        {
            mSupportedFieldsMap.delete(1410);
        }

	}
	
	public int[] getSupportedFields() {
        return mSupportedFields;
	}

	public boolean isSupportedField(int field) {
	    // SparseBooleanArray.get returns false for keys never put, so unknown field ids count as
	    // unsupported.
	    return this.mSupportedFieldsMap.get(field);
	}

	public boolean isGroupingField(int field) {
		return (field == 1400);
	}

	/**
	 * Returns -1 unless the device supports grouping for groupingField. Otherwise it gives the
	 * grouping field's string array size when arrayField is 1400; for example, groupingField 100
	 * yields 7. Any other arrayField gives -1.
	 */
	public int groupingArrayPos(int groupingField, int arrayField, IFields includedFields) {
		int arrayPos = -1;
		if (!isFieldSupportGrouping(groupingField, includedFields)) {
			return arrayPos;
		}

		int arrayFieldJarSize = stringArraySize(groupingField);
		switch (arrayField) {
			case 1400:
				arrayPos = arrayFieldJarSize;
				break;
			default:
				arrayPos = -1;
				break;
		}
		return arrayPos;
	}

	/**
	 * Gives 1400 only when the device supports grouping for arrayField and includedFields supports
	 * field 1400 at index 0; in every other case it returns -1.
	 */
	public int getGroupingField(int arrayField, IFields includedFields) {
		int groupingFields = -1;
		if (!isFieldSupportGrouping(arrayField, includedFields)) {
			return groupingFields;
		}
		if (!includedFields.isSupported(1400, 0)) {
			return groupingFields;
		}
		groupingFields = 1400;
		return groupingFields;
	}

	public int[] getSupportedArrayElements(int nField) {
		return null;
	}

	public boolean isSupportedArrayElement(int nField, int nIndex) {
		return false;
	}

	public boolean isSupportedAttribute(int nField, int nIndex) {
		return false;
	}

	/**
	 * Fields not listed get 0. 100 gets 7, 106 gets 5, and the others listed here get 1.
	 */
	public int stringArraySize(int nField) {
		int nRet = 0;
		switch (nField) {
			case 103:
			case 109:
			case 114:
	    	case 1100:
	    	case 125:
	    	case 126:
				nRet = 1;
				break;
			case 100:
				nRet = 7;
				break;
			case 106:
				nRet = 5;
				break;
		}
		return nRet;
	}

	public int getFieldDataType(int field) {
		 // 4 is the data type for any field not named below.
		 int dataType = 4;
		 switch (field) {
		 	case 100:
		 	case 103:
		 	case 106:
		 	case 109:
		 	case 114:
		 	case 125:
		 	case 126:
		 	case 1100:
			 	dataType = 5;
			 	break;
		    case 1315:  
		    	dataType = 1; 
		    	break;
		 	case 101:
		 	case 118:
		 		dataType = 2;
		 		break;
		 	case 110:
		 		dataType = 0;
		 		break;
		 }
		 return dataType;
	}

	public String getArrayElementLabel(int field, int nIndex) {
		return null;
	}

	public String getAttributeLabel(int nAttr) {
		return null;
	}

	public String getFieldLabel(int field) {
		return null;
	}

	public String getGroupId() {
		return null;
	}

	public void setGroupId(String groupId) {
	}

	public String[] getCategories() {
		return null;
	}

	public boolean isCategory(String category) {
		return false;
	}

	public int maxCategories() {
		return 0;
	}

	public Enumeration<PIMItem> itemsByCategory(String category) {
		return null;
	}

	public void addCategory(String category) {
		
	}

	public void deleteCategory(String category, boolean boolAllItems) {
	}

	public void renameCategory(String currentCategory, String newCategory) {
	}

    public boolean supportDetectionModifications() {
        return false;
    }
    
	// Specific
	// Contact methods
	public BContact importContact(Contact contact) {
		return null;
	}

    /**
     * Reconfigures the one shared enumeration and returns it. Its cursor is only queried when none
     * is open, so a repeated call before the previous pass ends continues from the current row
     * instead of restarting.
     */
    public Enumeration<TSyncId> ids(int a_nFillMode,
            IFields a_IFieldsToExtract, IPIMFilterRecord a_FilterRecord)
            throws PIMException {
    _fillMode = a_nFillMode;
    
    _rawIdEnumeration.setEnumerationParams(a_nFillMode, a_IFieldsToExtract, this.mListIAdditionalPIM, this._allIds);

    return _rawIdEnumeration;
    }
    
    public BContact getContact(TSyncId syncid, boolean a_bForRead,
            IFields a_IFieldsToExtract) throws PIMException {
        // A null syncid yields id -1, which createContact treats as a new contact. A non-numeric
        // id makes Long.parseLong throw NumberFormatException.
        final long contactId = syncid == null ? -1 : Long.parseLong(syncid
                .getId());

        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, "BContactList - SYNC - getContact - Id = "
                    + contactId);
        }

        BContact contact = (BContact) createContact(contactId);
        // Reading loads just the requested fields; otherwise the contact is only flagged for
        // update and nothing is loaded.
        if (a_bForRead)
            contact.load(a_IFieldsToExtract);
        else
            contact.setForUpdate(true);

        return contact;
    }

	public Contact createContact() {
		Contact contact = null;
		try {
			// -1 marks a contact that has no row in the provider yet.
			contact = createContact(-1);
		} catch (PIMException e) {
			Log.e(CoreConfig.TAG_APP, "BContactList -  createContact", e);
            contact = null;
		}
		
		return contact;
	}
    
    public Contact createContact(long contactId) {
        return new BContact(mContext, contactId, this);
    }    

	public void removeContact(Contact pimItem) {
		((BContact)pimItem).deleteContact();
	}

	public Enumeration<PIMItem> items() {
		return null;
	}

	public Enumeration<PIMItem> items(String category) {
		return null;
	}
    
	public Enumeration<PIMItem> items(PIMItem pimItem) {
		return null;
	}

    public void delete(String id) {
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "BContactList - delete: add to batch list");
        // The id must be a raw contact id in decimal form. The delete is only queued and reaches
        // the provider when the collector commits.
        Uri rawContactUri = addCallerIsSyncAdapter(ContentUris.withAppendedId(_rawContactUri, Long.parseLong(id)));
        _batchModeCollector.addDelete(ContentProviderOperation.newDelete(rawContactUri).build());
    }

    // NOTE: not used
    private void removeAllFlagDeleted() {
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "BContactList - removeAllFlagDeleted: really delete contacts");
        int deleted = mContext.getContentResolver().delete(addCallerIsSyncAdapter(_rawContactUri), "deleted>0", null);
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "BContactList - removeAllFlagDeleted: deleted = " + deleted);
    }

    /**
     * Queues an update that sets SYNC1 to 1 and clears DIRTY on the raw contact. The URI carries
     * the sync-adapter flag, so the provider treats the change as coming from a sync adapter.
     */
    public void onContactAcknowledged(String contactId) {
        if (_bUsePersonalSyncAdapter) {
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.TAG_APP, "BContactList - onContactAcknowledged: update contact " + contactId);
            Uri rawContactUri = addCallerIsSyncAdapter(ContentUris.withAppendedId(_rawContactUri, Long.parseLong(contactId)));
            ContentValues values = new ContentValues(2);
            values.put(ContactsContract.RawContacts.SYNC1, 1);
            values.put(ContactsContract.RawContacts.DIRTY, 0);
            _batchModeCollector.addUpdate(ContentProviderOperation.newUpdate(rawContactUri).withValues(values).build());
        }
    }

    public void deleteContactExtraInfo(String contactId) {
        if (_bUsePersonalSyncAdapter) {
            // Removes the whole raw contact through the batch, not only extra data.
            delete(contactId);
        }
    }

	/**
	 * Opens the cursor if needed and reports its row count. An empty result closes the cursor at
	 * once, so the count comes back as -1 rather than 0.
	 */
	public int count() throws PIMException {
	    int count = _rawIdEnumeration.getCount();
	    if (CoreConfig.DEBUG)
	        Log.d(CoreConfig.TAG_APP, "BContactList - count() # of contacts: " + count);
	    return count;
	}

	@Override
	public PIMItem getItem(TSyncId a_syncId, boolean a_bForRead, IFields a_IFieldsToExtract) {
		// Logs the PIMException and returns null, so callers see a null item instead of an
		// exception.
		try 
		{
			return getContact(a_syncId, a_bForRead, a_IFieldsToExtract);
		} 
		catch (PIMException e) 
		{
			Log.e(CoreConfig.TAG_APP, "BContactList - getItem ", e);
			return null;
		}
	}

	/**
	 * Adds CALLER_IS_SYNCADAPTER=true only in personal sync adapter mode; otherwise the URI is
	 * returned unchanged.
	 */
	protected Uri addCallerIsSyncAdapter(Uri uri) {
        return _bUsePersonalSyncAdapter ? uri.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }

    // PIM specific
    private boolean isFieldSupportGrouping(int arrayField,
            IFields includedFields) {
        return DeviceFactory.getInstance().isGroupingFieldSupported(arrayField);
    }

	public IBatchModeCollector getBatchModeCollector() {
		return _batchModeCollector;
	}

	public void batchModeStart(List<String> ids) {
	    if (VersionTools.getPlateformSdkVersion() < 5) {
        }
	}
	
	public IBatchModeCollector.BatchModeResult batchModeEnd() {
	    // Commits before swapping in a new collector, so operations queued after this call go into
	    // the next batch. The result may be null.
	    IBatchModeCollector.BatchModeResult result = _batchModeCollector.commit();
	    _batchModeCollector = new BatchModeCollector(mContext, ContactsContract.AUTHORITY);
	    boolean hasVirtualIds = result != null && result.mapVirtualIds != null && result.mapVirtualIds.size() > 0;
	    // The additional PIM list ends its own batch only when the commit produced no virtual id
	    // mappings.
	    if (this.mListIAdditionalPIM != null && !hasVirtualIds) {
	        this.mListIAdditionalPIM.batchModeEnd();
	    }
	    return result;
	}
	
	/**
	 * Collects raw contact ids from both inputs, queries each one's version and starred flag, and
	 * stores combineHash(version, starred) in the matching TSyncId. getVersionAndId uses the same
	 * formula, so the stored hashes are comparable.
	 */
	public void batchModeUpdateItemsHashcode(List<TBatchCmd> batchCmds, Map<TSyncItem, TSyncId> newItems) {
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "BContactList - SYNC - batchModeUpdateItemsHashcode");

        final String[] cols = new String[] {
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.STARRED
        };
        
        // Used only as the initial map capacity. It is recomputed after duplicates collapse.
        int count = (batchCmds == null ? 0 : batchCmds.size())
                    + (newItems == null ? 0 : newItems.size());
        
        Map<String, TSyncId> hashLookup = new HashMap<String, TSyncId>(count);
        
        if (batchCmds != null) {
            for (TBatchCmd cmd : batchCmds)
                hashLookup.put(cmd.SyncId._id, cmd.SyncId);
        }
        if (newItems != null) {
            // A new item keyed by the same client id as a batch command replaces that command's
            // TSyncId in the lookup.
            for (Map.Entry<TSyncItem, TSyncId> entry : newItems.entrySet())
                hashLookup.put(entry.getKey().ClientId, entry.getValue());
        }
        
        // For example, three commands plus two new items that share one id leave 4 keys, so 4 ids
        // are queried.
        count = hashLookup.size();
        if (count > 0) {
            SelectInIterator cursorIt = new SelectInIterator(mContext, _rawContactUri,
                cols, ContactsContract.RawContacts._ID + " IN ", null,
                hashLookup.keySet().iterator(), count);
            
            TSyncId syncId;
            String id;
            int hashcode;
            Cursor cursor;
            while (cursorIt.hasNext()) {
                cursor = cursorIt.next();
                if (cursor != null) {
                    // Column positions follow cols: 0 is _ID, 1 is VERSION and 2 is STARRED.
                    id = cursor.getString(0);
                    hashcode = BUtils.combineHash(cursor.getInt(1), cursor.getInt(2));
                        
                    syncId = hashLookup.get(id);
                    if (syncId != null)
                        syncId.setHashcode(hashcode);
                    else {
                        Log.e(CoreConfig.TAG_APP, "BContactList - SYNC - batchModeUpdateNewItemsHashcode: TSyncId not found.");
                    }
                }
            }
            cursorIt.close();
        }
    }
    
    /**
     * Expects cursor columns 0 to be the id, 1 starred and 2 version, which differs from the order
     * in batchModeUpdateItemsHashcode. When accounts are supported, columns 3 and 4 hold the
     * account name and type. Each account seen is cached in _accounts under its local id.
     */
    public TSyncId getVersionAndId(final Context context,
            final BContactList contactList, final Cursor cursor) {
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "BContactList - SYNC - getVersionAndId");

        final int version = cursor.getInt(2);
        final long localId = cursor.getLong(0);
        final int starred = cursor.getInt(1);
        // The arguments go in the same order as in batchModeUpdateItemsHashcode, version first and
        // then starred, so both paths produce equal hashes for the same row.
        final int hashcode = BUtils.combineHash(version, starred);
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP,
                    "BContactList - SYNC - getVersionAndId - Version = "
                            + version + " Starred = " + starred
                            + " HashCode = " + hashcode);
        final TSyncId syncId = new TSyncId(Long.toString(localId), 0,
                hashcode);

        if (contactList.supportSyncAccount()) {
            String accountName = cursor.getString(3);
            String accountType = cursor.getString(4);
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.TAG_APP,
                        "BContactList - SYNC - getVersionAndId - Account name = "
                                + accountName + " type = " + accountType);
            ContactAccount contactAccount = new ContactAccount(mContext,
                    accountName, accountType);
            long accountLocalId = AccountTools.getAccountLocalId(contactAccount);
            if (CoreConfig.DEBUG)
                Log.d(CoreConfig.TAG_APP,
                        "BContactList - SYNC - getVersionAndId - Account LocalId = "
                                + accountLocalId);
            _accounts.put(accountLocalId, contactAccount);
            syncId.setAccountId(accountLocalId);
        }
        return syncId;
    }
    
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /**
     * A later call with the same contact id overwrites the earlier uid.
     */
    public void onNewGeneratedUID(final long contactId, final String uid) {
        if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "BContactList - SYNC - onNewGeneratedUID - " + contactId
                    + " <--> " + uid);
        if (_newUIDS == null) {
            _newUIDS = new LongSparseArray<String>();
        }
        _newUIDS.put(contactId, uid);
    }

    /**
     * Never returns null; the live map is returned, so callers see later additions.
     */
    public LongSparseArray<String> getNewContactsUIDs() {
        if (_newUIDS == null) {
            _newUIDS = new LongSparseArray<String>();
        }
        return _newUIDS;
    }

    public void setMaxResourceSize(final long maxResourceSize) {
        if (CoreConfig.DEBUG && maxResourceSize > 0)
            Log.d(CoreConfig.TAG_APP,
                    "BContactList - setMaxResourceSize - a_MaxResourceSize  = "
                            + maxResourceSize);
        // Stored whatever the value is; only positive values are logged.
        _maxResourcesSize = maxResourceSize;
    }
}
