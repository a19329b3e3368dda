/*
 * Exposes the Android contacts provider's raw contacts to the sync engine as a PIM contact list.
 * The constructor reads the XML parameters, derives the account mode, and picks the id enumeration
 * that matches that mode. ids() reconfigures and returns that enumeration, and getContact builds a
 * BContact and resolves its account server id from the accounts cached by initAccounts or
 * getVersionAndId. Deletes and acknowledgements are queued in a batch collector, which is
 * committed by batchModeEnd, suspend or close. In native mode with fill mode 1, enumerated ids
 * that are not yet acknowledged are tracked in _allIds, which survives suspend/resume through a
 * stream.
 */
package com.vallevel.sync.client.connector.contact;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TBatchCmd;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BPimConnector;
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

public class BContactList extends BAbstractContactList implements PIMList {

	private static final String TAG = "SYNC - BContactList - ";
	private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;

    /**
     * Key in the XML parameter map read by the constructor to set _bUsePhotoFull, which stays true
     * when the key is absent or empty.
     */
    private static final String USE_PHOTO_FULL = "usePhotoFull"; 

    protected int[] mSupportedFields;
    /**
     * Lookup built from mSupportedFields by buildSupportedFields and read by isSupportedField, so
     * a field deleted here reads as unsupported while still present in the array that
     * getSupportedFields returns.
     */
    protected SparseBooleanArray mSupportedFieldsMap;
    protected boolean mDontReverseFormattedName;
    protected int mDbId;
    protected String mClientDbName;
    protected Context mContext;
    
    protected Map<String, String> mStrXMLParam;
	/**
	 * Chosen once in the constructor from the account mode. ids() reconfigures and returns this
	 * same instance, count() delegates to it, and close() closes it.
	 */
	private ISyncIdEnumeration _rawIdEnumeration;

	protected boolean _bUsePersonalSyncAdapter = false;
	protected BatchModeCollector _batchModeCollector;
	/**
	 * Fill mode from the latest ids() call; value 1 in native mode turns on _allIds tracking and
	 * the purge of flagged-deleted rows in close.
	 */
	protected int _fillMode;

	/**
	 * Account local id to ContactAccount. Preloaded by initAccounts in raw-contacts mode, extended
	 * by getVersionAndId, and read by getContact to find the server id.
	 */
	protected LongSparseArray<ContactAccount> _accounts;

	/**
	 * Only used in native mode with fill mode 1: raw ids handed to the enumeration, minus those
	 * removed in onContactAcknowledged; written by suspend and restored by resume, null otherwise.
	 */
	protected ArrayList<Long> _allIds;
	/**
	 * Raw contact id to generated UID, created lazily by whichever of onNewGeneratedUID or
	 * getNewContactsUIDs runs first.
	 */
	protected LongSparseArray<String> _newUIDS;
	
	/**
	 * whether contacts without account are included, false by default
	 */
	protected boolean _includeNullNull = false;
	
    /**
     * Order matters: _bSupportSyncAccount must be set before buildSupportedFields reads it, and
     * the raw contact URI is fetched before the enumeration is built. Failure to get the URI or to
     * build the enumeration surfaces as IOException.
     */
    public BContactList(AccountController accountController, int dbId, Context context, 
    		Map<String, String> strXMLParam, ListIAdditionalPIM listIAdditionalPIM)
    				throws IOException{
    	mContext = context;
    	mDbId = dbId;
    	_accountController = accountController;
		mStrXMLParam = strXMLParam;
		
		mListIAdditionalPIM = listIAdditionalPIM;
		
		_accounts = new LongSparseArray<ContactAccount>();
		
		// Boolean.parseBoolean gives false for null, so a missing key keeps contacts without an
		// account excluded.
		String paramValue = mStrXMLParam.get("includeEmptyAccount");
		_includeNullNull = Boolean.parseBoolean(paramValue);
		
		paramValue = mStrXMLParam.get("manageEmptyPhoneType");
		// The inherited default is overridden only when the parameter is present and non-empty.
		if (!TextUtils.isEmpty(paramValue))
			mManageEmptyPhoneType = Boolean.parseBoolean(paramValue);
		
		_bUsePhotoFull = true;
		paramValue = mStrXMLParam.get(USE_PHOTO_FULL);
		if (!TextUtils.isEmpty(paramValue))
			_bUsePhotoFull = Boolean.parseBoolean(paramValue);

		// The two flags test different modes, so at most one is true; in MODE_DEFAULT both stay
		// false.
		_bSupportSyncAccount = accountController.getAccountMode() ==
				AccountController.AccountControllerMode.MODE_RAWCONTACTS; 
		
		_bUsePersonalSyncAdapter = accountController.getAccountMode() ==
				AccountController.AccountControllerMode.MODE_NATIVE;

		
		// An explicit DbName wins; otherwise the default name is derived from the db id.
		String dbName = mStrXMLParam.get("DbName");
		if (!TextUtils.isEmpty(dbName)) {
			mClientDbName = dbName;
		}
		else {
			mClientDbName = BConnectorFactory.getVoxDefaultDataBaseName(mDbId);
		}

		
		buildSupportedFields();
		
		// Operations against the "com.android.contacts" authority accumulate here and run only on
		// commit.
		_batchModeCollector = new BatchModeCollector(mContext, "com.android.contacts");
		
		try {
			_rawContactUri = accountController.getRawContactUri();
		} catch (PIMException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "BContactList: error while retrieving raw contact URI", e);
			throw new IOException("Bad raw contact URI");
		}
		
		try {
			
			switch (_accountController.getAccountMode()) {
			
			case MODE_DEFAULT:
				_rawIdEnumeration = new DefaultRawIdEnumeration(mContext, this);
				break;
				
			case MODE_NATIVE:
				_rawIdEnumeration = new NativeRawIdEnumeration(mContext, this);
				break;
				
			case MODE_RAWCONTACTS:
				_rawIdEnumeration = new RawContactsIdEnumeration(mContext, this);
				break;
			}
			
		} catch (PIMException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "BContactList: error creating contact enumeration", e);
			throw new IOException("error creating contact enumeration");
		}
		
		initAccounts();
    }
    
    /**
     * Only when sync accounts are supported are all the controller's accounts loaded, keyed by
     * local id, so getContact can resolve them before any enumeration has run; otherwise the map
     * stays empty.
     */
    private void initAccounts() {
    	if (_accountController != null) {
    		if (supportSyncAccount()) {
    			for (ContactAccount ca : _accountController.getContactAccounts()) {
    				long id = AccountTools.getAccountLocalId(ca);
    				if (LOCAL_DEBUG)
    					Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
    							"initAccounts - Account LocalId = " + id);
    				_accounts.put(id, ca);
    		}
    	}
    }
    }

	public boolean usePersonalSyncAdapter() {
		return _bUsePersonalSyncAdapter;
	}
	
	public boolean supportSyncAccount(){
		return _bSupportSyncAccount;
	}
	
	public boolean includeNullNull(){
		return _includeNullNull;
	}
	
	public int getDbId() {
		return mDbId;
	}

	public Object getParameters() {
		return mContext;
	}
	
	public boolean getDontReverseFormattedName() {
		return mDontReverseFormattedName;
	}

	public void setDontReverseFormattedName(boolean dontReverse) {
		mDontReverseFormattedName = dontReverse;
		
	}
	
	/**
	 * The purge of rows flagged as deleted is a direct provider call, separate from the batch. The
	 * pending batch is then committed once and the collector released; the null check stops a
	 * second commit.
	 */
	@Override
	public void close() {
		
		_rawIdEnumeration.close();
		_accounts.clear();
		
		if ((_fillMode == 1) &&
				(_accountController.getAccountMode() ==
				AccountController.AccountControllerMode.MODE_NATIVE)) {
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG +
						"close: mode SyncAdapter, delete all contacts marked as DELETED." );
			removeAllFlagDeleted();
		}
		
		_allIds = null;
	
		if (_batchModeCollector != null) {
			_batchModeCollector.commit();
			_batchModeCollector = null;
		}
	}
	
	@Override
	public String getName() {
		return mClientDbName;
	}
	
	// build the lookup of supported field ids
	public void buildSupportedFields() {
		// Starts from BContact's field list. Without sync-account support, field 1410 is dropped
		// from the lookup only.
		mSupportedFields = BContact._supportedFields;
		mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);
		for (int i : mSupportedFields)
			mSupportedFieldsMap.put(i, true);
		
		if (!_bSupportSyncAccount) {
			mSupportedFieldsMap.delete(1410);
		}
	}

	@Override
	public boolean supportDetectionModifications(){
		// Modification detection is reported only in native mode, which matches the dirty and
		// sync1 columns written in onContactAcknowledged.
		return _accountController.getAccountMode() ==
				AccountController.AccountControllerMode.MODE_NATIVE;
	}
	
	public Contact createContact() {
		try {
			// Uses -1 as the raw id, the same value getContact uses when given no id; null is
			// returned if a PIMException is caught.
			return createContact(-1);
		} catch (PIMException e) {
			Log.e(CoreConfig.TAG_APP, TAG + " createContact", e);
			return null;
		}
	}

	public Contact createContact(long rawContactId) {
		return new BContact(mContext, rawContactId, this);
	}
	
	public void removeContact(Contact contactToDelete) {
		((BContact)contactToDelete).deleteContact();
	}
	
	@Override
	public int getFieldDataType(int fieldId) {
		// Maps field ids to data type codes, and any unlisted field gets 4. For example, 101 and
		// 118 give 2, 1315 gives 1, and 110 gives 0.
		switch (fieldId) {
			case 100:
			case 103:
			case 106:
			case 109:
			case 114:
			case 125:
			case 126:
			case 1100:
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
	
	public String getAttributeLabel(int attribute) {
		return null;
	}
	
	@Override
	public int[] getSupportedAttributes(int field) {
		// Attribute sets per field, or null for unlisted fields. Fields 103, 107, 114, 125, 126
		// and 1100 include 131072, the attribute isFieldSupportGrouping asks the IFields about.
		switch (field) {
			case 100:
				return new int[]{32, 8, 512};
			case 103:
				return new int[]{8, 512, 32, 16, 131072};
			case 107:
				return new int[]{1, 2, 4, 8, 16, 131072};
			case 110:
				return new int[]{1, 2};
			case 114:
				return new int[]{8, 12, 512, 516, 528, 576, 4608, 32, 36, 131072, 1, 2, 16, 64, 1024, 2048,
						4096, 8192, 16384, 32768, 65536};
			case 117:
				return new int[]{8, 512, 32, 1};
			case 1100:
				return new int[]{1048584, 8388616, 67108872, 1073741832, 536870920, 268435464, 2097160,
						4194312, -2147483640, 1049088, 8389120, 67109376, 1073742336, 536871424,
						268435968, 2097664, 4194816, -2147483136, 1048608, 8388640, 67108896,
						1073741856, 536870944, 268435488, 2097184, 4194336, -2147483616, 131072};
			case 125:
				return new int[]{1, 2, 4, 8, 16, 64, 65536, 512, 1024, 2048, 4096, 8192, 16384,
						32768, 131072};
			case 126:
				return new int[]{32, 131072};
	
		}
		return null;
	}

	@Override
	public int[] getSupportedArrayElements(int field) {
		return null;
	}

	
	public int[] getSupportedFields() {
		return mSupportedFields;
	}
	
	public boolean isSupportedField(int field) {
		return mSupportedFieldsMap.get(field);
	}
	
	public boolean isSupportedArrayElement(int field, int index) {
		return false;
	}
	
	public boolean isSupportedAttribute(int field, int attribute) {
		return false;
	}
	
	public int maxValues(int field) {
		return 0;
	}
	
	public String getFieldLabel(int field) {
		return null;
	}
	
	public int stringArraySize(int field) {
		// Element count per field. groupingArrayPos uses it as the grouping slot just past the
		// last element: field 100 has 7 elements, so its grouping slot is index 7.
		switch (field) {
			case 100:
				return 7;
			
			case 103:
				return 1;
			
			case 106:
				return 5;
			
			case 109:
				return 2;
			case 114:
			case 1100:
			case 125:
			case 126:
				return 1;
			
		}
		return 0;
	}
	
	public String getArrayElementLabel(int field, int index) {
		return null;
	}

	public int maxCategories() {
		return 0;
	}
	
	public void renameCategory(String currentCategory, String newCategory) {
		
	}
	
	public boolean isCategory(String category) {
		return false;
	}
	
	public String[] getCategories() {
		return null;
	}
	
	public void addCategory(String category) {
		
	}
	
	public void deleteCategory(String category, boolean deleteContacts) {
		
	}
	
	public BContact importContact(Contact s) {
		return null;
	}

	public String getGroupId() {
		return null;
	}
	
	public void setGroupId(String groupName) {
		
	}

	@Override
	public Enumeration<TSyncId> ids(int aFillMode, IFields fields, IPIMFilterRecord filterRecord) 
			throws PIMException {
		
		// Account server ids are reset on every call. _allIds is created only when null, so a list
		// restored by resume or built by an earlier call is reused, not replaced.
		_fillMode = aFillMode;
		_accountController.resetAccountServerIds();
		if ((_allIds == null) && 
			(_fillMode == 1) &&
			(_accountController.getAccountMode() ==
			AccountController.AccountControllerMode.MODE_NATIVE)) {
			_allIds = new ArrayList<Long>();
		}
		
		_rawIdEnumeration.setEnumerationParams(_fillMode, fields, mListIAdditionalPIM, _allIds);
		return _rawIdEnumeration;
	}
	
	public Enumeration<PIMItem> itemsByCategory(String a_Category) {
		return null;
	}
	
	public Enumeration<PIMItem> items() {
		return null;
	}

	/**
	 * The id text is parsed as a long raw contact id, or -1 without an id. Accounts are resolved
	 * only in raw-contacts mode with an id: a slave account gets server id "0"; another account
	 * gets the controller's server id, and an empty one throws PIMException code 12; an account
	 * missing from _accounts throws only when a load was requested. Finally, the contact either
	 * loads the given fields or is marked for update without reading.
	 */
	public BContact getContact(TSyncId id, boolean aNeedClientLoad, 
			IFields fields) throws PIMException {
		
		long contactId = -1;
		if (id != null) {
			contactId = Long.parseLong(id.getId());
		}
	
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
					"getContact - Id = " + contactId);
		
		BContact contact = (BContact) createContact(contactId);
		
		if (supportSyncAccount() && id != null) {
			long accountId = id.getAccountId();
			if (_accounts == null) {
				Log.w(CoreConfig.TAG_APP, TAG + "SYNC - " +
						"getContact - Map of ContactAccount is null for id = " + contactId);
				throw new PIMException("No sync account", 12);
			}
			
			ContactAccount ca = _accounts.get(accountId);
    		if (ca != null) {
        		if (ca.isSlave()) {
        			if (LOCAL_DEBUG)
        				Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
        						"getContact - Account Server Id = 0, Slave account "
        						+ accountId);
        			contact.setAccountServerId("0");
        		}
        		else {
        			String accountServerId = 
        					_accountController.getAccountServerId(ca.getName(), ca.getType());
	    			if (LOCAL_DEBUG)
	    				Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
	    						"getContact - Account Server Id = " + accountId);

	    			if (TextUtils.isEmpty(accountServerId)) {
	    				throw new PIMException("Contact has unknown sync account server ID",
	    						12);
	    			}
        			contact.setAccountServerId(accountServerId);
        		}
        	}
        	else if (aNeedClientLoad) {
        		Log.w(CoreConfig.TAG_APP, TAG + "SYNC - " +
        				"getContact - ContactAccount is null for id = " + contactId);
        		throw new PIMException("Sync account not found",
						12);
        	}
		}
		
		if(aNeedClientLoad){
			contact.load(fields);
		}else{
			contact.setForUpdate(true);
		}
		
		return contact;
	}
	
	@Override
	public PIMItem getItem(TSyncId id, boolean aNeedClientLoad, IFields fields){
		
		// Any PIMException from getContact is logged, and null is returned instead.
		try {
			return  (PIMItem)getContact(id, aNeedClientLoad, fields);
		} catch (PIMException e) {
			Log.e(CoreConfig.TAG_APP, TAG +"getItem ", e);
		}
		return null;
	}

	@Override
	public Enumeration<PIMItem> items(PIMItem matching) {
		return null;
	}
	
	public Enumeration<PIMItem> items(String matching) {
		return null;
	}

	@Override
	public void delete(String aItemId) {

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "delete: add to batch list");
		}
		
		// Nothing is deleted yet: the delete is queued and runs at the next commit in
		// batchModeEnd, suspend or close. In native mode the URI carries the sync-adapter flag.
		Uri rc = addCallerIsSyncAdapter(
				ContentUris.withAppendedId(_rawContactUri, 
						Long.parseLong(aItemId)));
		
		_batchModeCollector.addDelete(ContentProviderOperation.newDelete(rc).build());
	}
	
	private void removeAllFlagDeleted() {
		
		// Removes every raw contact with deleted>0 in one provider call; only close calls this,
		// and only in native mode, where the URI carries the sync-adapter flag.
		int deleted = mContext.getContentResolver().delete(
				addCallerIsSyncAdapter(_rawContactUri), 
				"deleted>0", null);
		
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "removeAllFlagDeleted: deleted = " + deleted);
		}
	}
	
	/**
	 * Only in native mode: queues an update setting sync1=1 and dirty=0, and drops the id from
	 * _allIds so that list keeps only ids not yet acknowledged.
	 */
	public void onContactAcknowledged(String a_ContactId) {
    	
    	if (_bUsePersonalSyncAdapter) {
    		// mark the raw contact as synced and no longer dirty
    		if (LOCAL_DEBUG) {
    			Log.d(CoreConfig.TAG_APP, TAG + "onContactAcknowledged: update contact " 
    					+ a_ContactId);
    		}
    		Uri rc = addCallerIsSyncAdapter(
    				ContentUris.withAppendedId(_rawContactUri, 
    						Long.parseLong(a_ContactId)));
    		ContentValues values = new ContentValues(2);
    		values.put("sync1",  1);
    		values.put("dirty",  0);
    		
    		_batchModeCollector.addUpdate(ContentProviderOperation.newUpdate(rc).withValues(values).build());
    		
    		if ((_allIds != null) && (_accountController.getAccountMode() ==
    				AccountController.AccountControllerMode.MODE_NATIVE)) {
    			// Long.valueOf makes this call remove(Object) by value; a primitive long would not
    			// match remove(int index).
    			_allIds.remove(Long.valueOf(a_ContactId));
    		}
    	}
    }
	
	public void deleteContactExtraInfo(String aClientId) {
		
		// Only in native mode, and routed through delete, so the removal is batched like any other
		// delete.
		if (_bUsePersonalSyncAdapter) {
			delete(aClientId);
		}
		
	}

    @Override
	public void suspend(DataOutputStream os) {
    	
    	// Stream layout: an int count, then that many longs, with count 0 when _allIds is null. It
    	// is written only in native mode with a non-null stream, but the collector is committed
    	// and released in every case.
    	if ((os != null) && 
    		(_accountController.getAccountMode() ==
    		AccountController.AccountControllerMode.MODE_NATIVE)) {
    		int size = _allIds == null ? 0 : _allIds.size();
    		if (LOCAL_DEBUG)
    			Log.d(CoreConfig.TAG_APP, TAG + "suspend: saving items count = " + size);
			try {
				os.writeInt(size);
	    		if ((_allIds != null) && (_allIds.size() > 0)) {
	    			for (Long id : _allIds) {
	    				os.writeLong(id);
	    			}
	    			if (LOCAL_DEBUG) {
	    				Log.d(CoreConfig.TAG_APP, TAG + "suspend, contact count = " 
	    						+ _allIds.size());
	    			}
	    		}
			}
			catch (IOException e) {
				Log.e(CoreConfig.TAG_APP, TAG + " suspend", e);
			}
    	}
    	_batchModeCollector.commit();
    	_batchModeCollector = null;
	}

	@Override
	public void resume(DataInputStream is) throws SyncException {
		
		// Reads the layout suspend wrote, only in native mode, so the mode must match the one used
		// when suspending. A read error becomes SyncException 26. A count of 0 leaves _allIds
		// unchanged.
		if (_accountController.getAccountMode() ==
				AccountController.AccountControllerMode.MODE_NATIVE) {
	    	if (LOCAL_DEBUG)
	    		Log.d(CoreConfig.TAG_APP, TAG + "resume: loading items...");
			try {
				int totalItems = is.readInt();
	
				if (totalItems > 0) {
					_allIds = new ArrayList<Long>(totalItems);
					if (LOCAL_DEBUG) {
						Log.d(CoreConfig.TAG_APP, TAG + "resume, contact count = " + totalItems);
					}
				}
				
				for (int index = 0; index < totalItems; index++) {
					
					Long id = is.readLong();
					_allIds.add(id);
				}
				
			}
			catch (IOException e) {
				Log.e(CoreConfig.TAG_APP, TAG + "resume: can't read items.", e);
				throw new SyncException(26);
			}
		}
	}

	@Override
	public int count() throws PIMException {
		
		int count = _rawIdEnumeration.getCount();
		
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "count() # of contacts: " + count);
		
		return count;
	}
	
	protected Uri addCallerIsSyncAdapter(Uri uri) {
		// The caller_is_syncadapter=true parameter is added only in native mode; other modes get
		// the URI back unchanged.
		return _bUsePersonalSyncAdapter ? 
				uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build()
				: uri;
	}
	
	public boolean isGroupingField(int field){
		
		return field == 1400;
	}
	
	/**
	 * 
	 * @param aMainField the main field i.e TEL
	 * @param aGroupField the grouping field (1400)
	 * @return int The index of the grouping field for this main field
	 */
	public int groupingArrayPos(int aMainField, int aGroupField, IFields aFieldSupported) {
		
		// Returns the main field's element count when its grouping attribute is supported and the
		// group field is 1400; field 100 with 1400 gives 7. Any other group field gives -1.
		if(!isFieldSupportGrouping(aMainField, aFieldSupported)){
			return -1;
		}else{
			int pos = stringArraySize(aMainField);
			switch(aGroupField){
				case 1400 : return pos;
			
			}
		}
		return -1;
	}
	
	private boolean isFieldSupportGrouping(int aMainField, IFields aFieldSupported) {
		
		// Asks the IFields passed in, not this list, whether the main field carries attribute
		// 131072.
		boolean isSupported = aFieldSupported.isSupported(aMainField, 131072);
		
		if (LOCAL_DEBUG) 
			Log.d(CoreConfig.TAG_APP, TAG + "isFieldSupportGrouping() mainField : " 
				+ aMainField +  " support " + isSupported);
				
		return isSupported;

	}
	
	/**
	 *  @param aMainField : The main field (i.e TEL)
	 *  @return the grouping field of the main field, or -1
	 */
	public int getGroupingField(int aMainField, IFields aFieldSupported){
		
		// Both conditions are required: the main field's grouping attribute, and field 1400 itself
		// supported with attribute 0.
		if(isFieldSupportGrouping(aMainField, aFieldSupported) 
				&& aFieldSupported.isSupported(1400, 0)){
			return 1400;
		}
		return -1;
	}

	
	@Override
	public IBatchModeCollector getBatchModeCollector() {
		return _batchModeCollector;
	}

	@Override
	public void batchModeStart(List<String> a_IdsToModify) {
		
		if (VersionTools.getPlateformSdkVersion() < 5) {
		}
	}

	@Override
	public IBatchModeCollector.BatchModeResult batchModeEnd() {
		
		// The collector is replaced right after commit, so later operations go into a fresh batch.
		IBatchModeCollector.BatchModeResult result = _batchModeCollector.commit();
		_batchModeCollector = new BatchModeCollector(mContext, "com.android.contacts");
		
		// The additional PIM's batch end is forwarded only when the commit yields no virtual-id
		// mappings, meaning a null result or an empty map.
		boolean collectIds = result != null && 
				result.mapVirtualIds != null && result.mapVirtualIds.size() > 0;
		
		if (mListIAdditionalPIM != null && !collectIds) {
			mListIAdditionalPIM.batchModeEnd();
		}
		return result;
	}

	@Override
	public void batchModeUpdateItemsHashcode(List<TBatchCmd> a_SyncCommandResults,
			Map<TSyncItem, TSyncId> a_NewSyncItemIds) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
					"batchModeUpdateItemsHashcode" );
		}
		
		String projection[] = new String[] {"_id", "version", "starred"};
		
		int nor = 0;
		int noi = 0;
		
		if (a_SyncCommandResults != null){
			nor = a_SyncCommandResults.size();
		}
		
		if (a_NewSyncItemIds != null) {
			noi = a_NewSyncItemIds.size();
		}
		
		// Capacity is the sum of both inputs; duplicate keys only leave it oversized.
		Map<String, TSyncId> conditions = new HashMap<String, TSyncId>(nor + noi);
		
		if (a_SyncCommandResults != null) {
			
			TSyncId syncId;
			for (TBatchCmd batchCmd : a_SyncCommandResults) {
				syncId = batchCmd.SyncId;
				conditions.put(syncId._id, syncId);
			}
		}
		
		if (a_NewSyncItemIds != null) {
			
			for (Map.Entry<TSyncItem, TSyncId> entry : a_NewSyncItemIds.entrySet()) {
				conditions.put(entry.getKey().ClientId, entry.getValue());
			}
		}
		
		if (conditions.size() > 0) {
			
			SelectInIterator it = new SelectInIterator(mContext, _rawContactUri, 
					projection, "_id IN ", null, conditions.keySet().iterator(), 
					conditions.size());
			
			Cursor c;
			while(it.hasNext()) {
				
				c = it.next();
				if (c != null){
					if(LOCAL_DEBUG){
						Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
								"batchModeUpdateNewItemsHashcode: cursor.getCount(): "+c.getCount());
					}
					
					// Column order follows the projection above (_id, version, starred), which
					// differs from the cursor layout read in getVersionAndId.
					String id = c.getString(0);
					int version = c.getInt(1);
					int starred = c.getInt(2);
					if(LOCAL_DEBUG){
						Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
								"batchModeUpdateNewItemsHashcode: TSyncId id: " + id + 
								" version: " + version + " starred" + starred);
					}
					int hashcode = BUtils.combineHash(version, starred);
					TSyncId syncId = conditions.get(id);
					if (syncId != null) {
						syncId.setHashcode(hashcode);
					}
					else {
						Log.e(CoreConfig.TAG_APP, TAG + "SYNC - " +
								"batchModeUpdateNewItemsHashcode: TSyncId not found.");
					}
				}else{
					if(CoreConfig.DEBUG){
						Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
								"batchModeUpdateNewItemsHashcode: cursor invalid");
					}
				}
			}
			it.close();
		}
	}
	
	public TSyncId getContactIdAndLoad(Context context, Cursor c, IFields fields) 
			throws PIMException{
		
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
					"getContactIdAndLoad");
		
		// The TSyncId text is the loaded contact's raw id; the account id is set on the TSyncId
		// without caching the account.
		BContact contact = BContact.createAndLoad(context, this, c , fields);
		TSyncId id = new TSyncId(Long.toString(contact._rawContactId), contact);
		setAccountLocalId(id, c, false);

		return id;
	}

	public TSyncId getVersionAndId(Context context, Cursor c) {
		
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " + "getVersionAndId");
		
		// Expects column 0 raw id, 1 starred, 2 version, and, with account support, 3 account name
		// and 4 type. Starring or unstarring changes the hash even when the version is unchanged.
		int version = c.getInt(2);
		long rawId = c.getLong(0);
		int starred = c.getInt(1);
		
		int hashcode = BUtils.combineHash(version, starred);
		
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
					"getVersionAndId - Version = " + 
					version + " Starred = " + starred + " HashCode = " + hashcode);
		
		TSyncId id = new TSyncId(Long.toString(rawId), 0L, hashcode);
		// Caches the account so getContact can find it for this id later.
		setAccountLocalId(id, c, true);
		return id;
	}
	
	@Override
	public void onNewGeneratedUID(long rawContactId, String uid) {

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
					"onNewGeneratedUID - " + rawContactId + " <--> " + uid);
		
		// Created lazily, so no map exists until a UID is generated or requested.
		if (_newUIDS == null) {
			_newUIDS = new LongSparseArray<String>();
		}
		
		_newUIDS.put(rawContactId, uid);
	}

	
	public LongSparseArray<String> getNewContactsUIDs() {
		
		if (_newUIDS == null) {
			_newUIDS = new LongSparseArray<String>();
		}
		
		return _newUIDS;
	}

	public void setMaxResourceSize(long maxResourcesSize) {
		
		// Only positive sizes are logged, but any value, including 0 or a negative one, is stored.
		if (CoreConfig.DEBUG && maxResourcesSize > 0) {
			Log.d(CoreConfig.TAG_APP, TAG + "setMaxResourceSize - " +
					"a_MaxResourceSize  = " + maxResourcesSize);
		}
		
		_maxResourcesSize = maxResourcesSize;
	}
	
	/**
	 * Skipped when sync accounts are unsupported or when the cursor or id is null. Otherwise it
	 * resolves the account from the name and type in columns 3 and 4 and stores its local id on
	 * the TSyncId; with addToMap set, the account is also cached for getContact.
	 */
	private void setAccountLocalId(TSyncId id, Cursor c, boolean addToMap) {
		
		if (!supportSyncAccount() || c == null || id == null) {
			return;
		}
		
		String accountName = c.getString(3);
		String accountType = c.getString(4);
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
					"getAccountLocalId - Account name = " + accountName  + " type = " + accountType);
		
		ContactAccount contactAccount = _accountController.getContactAccount(accountName, accountType);
		long accountId = AccountTools.getAccountLocalId(contactAccount);
		
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "SYNC - " +
					"getAccountLocalId - Account LocalId = " + accountId);
		
		id.setAccountId(accountId);

		if (addToMap) {
			_accounts.put(accountId, contactAccount);
		}
	}
	
}
