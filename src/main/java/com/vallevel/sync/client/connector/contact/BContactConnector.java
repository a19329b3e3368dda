/*
 * Adapts the contact PIM list to the sync engine with vCard encoding, version 2.1 unless
 * configured otherwise. initConnector builds the BContactList held in _pimList and derives
 * capability flags from it, and most methods cast _pimList to BContactList, so they need that list
 * in place. The encoder is created lazily from the version and list current at that moment. Server
 * replies feed itemStatus, conflicts go through compareAndUpdate and its field-by-field merge in
 * compare, and manageSoftDelete marks items whose account the list does not know.
 */
package com.vallevel.sync.client.connector.contact;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.syncaccount.BSyncAccountConnector;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.FieldFullException;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.account.ContactAccount;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BContactConnector extends BPimConnector
{
	private static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	
	/**
	 * Set in initConnector from support for field 105; when true, getDisplayName tries that field
	 * first.
	 */
	protected boolean _supportFormattedName;
	
	/**
	 * Set in initConnector from support for field 106; when true, getDisplayName builds the name
	 * from that field's string array.
	 */
	protected boolean _supportName;
	
	/**
	 * Read from the "AC" entry of the additional parameters and handed to the BContactList.
	 */
	private AccountController _accountController;
	
	public static final String MAX_RESOURCE_SIZE = "MAX_RESOURCE_SIZE";
	
	private static final String VCARD_VERSION = "vCardVersion";
	
	public BContactConnector()
	{		
		super();
		
		// These defaults hold until initConnector replaces the version with a non-empty
		// vCardVersion setting.
		_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(2);
		_encodingContentType = "text/x-vcard";
		_encodingVersion = "2.1";
	}
	
	/**
	 * Casts _pimList to BContactList, so the list must already be of that type by the time
	 * MAX_RESOURCE_SIZE is present; the value must be a Long or the cast throws.
	 */
	public void init(Map<String, Object> params, DataInputStream dataInputStream_) throws SyncException
	{
		super.init(params, dataInputStream_);		
		
		if (params != null)
		{
			if (params.containsKey(MAX_RESOURCE_SIZE))
			{
				((BContactList) _pimList).setMaxResourceSize((Long)params.get(MAX_RESOURCE_SIZE));
			}
		}
	}
	
	/**
	 * Both maps are dereferenced without null checks, so callers must pass non-null configsParams
	 * and additionalParams.
	 */
	public void initConnector(Context context, int folderId, Map<String, String> configsParams, Map<String, Object> additionalParams) throws IOException 
	{
		super.initConnector(context, folderId, configsParams, additionalParams);
		
		// A missing or empty vCardVersion keeps the version from the constructor, 2.1.
		String vCardVersion = configsParams.get(VCARD_VERSION);
		if(!TextUtils.isEmpty(vCardVersion)){
			_encodingVersion = vCardVersion;
		}
		
		_accountController = (AccountController) additionalParams.get("AC");		
		// Replaces the list on every call, but an encoder already made by initEncoder keeps the
		// list and version it was built with.
		_pimList = new BContactList(_accountController, folderId, context, configsParams, _ListIAdditionalPIM);
		
		_supportFormattedName = _pimList.isSupportedField(105);
		_supportName = _pimList.isSupportedField(106);
		
		if (_ListIAdditionalPIM != null)
		{
			// FieldLevel and SupportStreamHash come from the same query, so they are always equal
			// after this step.
			getCapabilities().FieldLevel = _ListIAdditionalPIM.isSupported(1411, 0);
			getCapabilities().SupportStreamHash = _ListIAdditionalPIM.isSupported(1411, 0);
		}
		
		// Soft delete is switched on exactly when the list supports sync accounts;
		// manageSoftDelete does nothing otherwise.
		getCapabilities().SupportSyncAccount = _pimList.supportSyncAccount();
		_capabilities.UseSoftDelete = _pimList.supportSyncAccount();
		
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "initConnector - VCardVersion:" + _encodingVersion + " softDelete:" + _capabilities.UseSoftDelete);
		}
	}

	public boolean useNatifSyncAdapter()
	{
		return _pimList.usePersonalSyncAdapter();
	}

	protected PIMItem createItem() 
	{
		return ((BContactList) _pimList).createContact();
	}
	
	/**
	 * A formatted name, when supported and present, is returned as is; otherwise the first two
	 * entries of the name array are joined with a space. For {"Doe","John"} this gives "Doe John",
	 * for {null,"John"} just "John", and if neither field yields text the result is null.
	 */
	protected String getDisplayName(PIMItem pimItem_) 
	{

	    String sReturn = null;
	    	    
	    Contact contact = (Contact) pimItem_;
	    
	    try {
	    	if (_supportFormattedName) {
	    		try {
	    			return contact.getString(105, 0);
	    		}
	    		catch (IndexOutOfBoundsException e) {
	    			Log.e(CoreConfig.TAG_APP, "SYNC - getDisplayName() - No Formatted name, we build it");
	    		}
	    	}
	    		
	    	if (_supportName)
	    	{
	    		final String[] tName = contact.getStringArray(106, 0);
	    		if (tName != null)
	    		{
		    		if (tName.length > 0 && tName[0] != null)
		    		{
		    			sReturn = tName[0];
		    		}
		    		
		    		if (tName.length > 1 && tName[1] != null)
		    		{
		    			if (sReturn != null)
		    			{
		    				sReturn += " " + tName[1]; 
		    			}
		    			else
		    			{
		    				sReturn = tName[1];
		    			}
		    		}
		    		
		    		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - getDisplayName() - " + sReturn);
	    		}
	    	}
	    }
	    catch (IllegalArgumentException e) {
	    	Log.e(CoreConfig.TAG_APP, "getDisplayName ", e);
	    } catch (IndexOutOfBoundsException e) {
	    	Log.e(CoreConfig.TAG_APP, "getDisplayName ", e);
	    } catch (UnsupportedFieldException e) {
	    	Log.e(CoreConfig.TAG_APP, "getDisplayName ", e);
	    }
	    	    
		return sReturn;	    
	}
		
	protected String getExtendedFieldValue(PIMItem pimItem, int field) 
	{
		return null;
	}
	
	/**
	 * Builds the encoder only once; later changes to the version or list do not reach an encoder
	 * that already exists.
	 */
	protected void initEncoder() 
	{
		if (_pimObjectEncoder == null)
		{
			_pimObjectEncoder = new BContactObjectEncoder(_encodingVersion, _pimList, _xmlStrParam, _ListIAdditionalPIM, false);
		}
	}

	/**
	 * For field 114, the 0x80 bit is cleared when the encoder supports that attribute; for example
	 * 0x81 becomes 0x01. Any other field or attribute comes back from the superclass unchanged.
	 */
	public int getAttributes(PIMItem pimItem_, int field_, int index) 
	{
		int attribute = super.getAttributes(pimItem_, field_, index);

		//For field 114 the PREF attribute is removed when the encoder supports it
		if (field_ == 114)
		{
			final boolean isPref = (attribute & 0x80) > 0; 
			if (isPref && _pimObjectEncoder.isSupported(field_, 128))
			{
				return attribute & ~0x80;
			}
		}
		
		return attribute;
	}

	protected long getHashCode(PIMItem pimItem_, boolean forceIfPreviouslyFailed_)
	{
		
		// Forcing gives -1 in place of a real hash; otherwise the item's int hashCode is widened
		// to long.
		return forceIfPreviouslyFailed_ ? -1 : pimItem_.hashCode() ;
	}
	
	/**
	 * Status 213 without truncated-item support returns at once, so not even the additional PIM
	 * list sees it.
	 */
	public void itemStatus(TSyncId itemId_, String alternateClientId_, int status_)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - BContactConnector.itemStatus  - Item id : " + itemId_._id + " with status " + status_);
		
		//a truncated item is ignored when truncated items are not supported
		if (status_ == 213 && !getCapabilities().SupportTruncatedItem)
		{
			return;
		}
		
		// A status of 420, or an item that is neither new nor updated, takes this branch. Only a
		// deleted item with a status below 500 has its extra info removed. A new or updated item
		// with any status other than 420 is acknowledged, for example a new item answered with
		// 200.
		if (status_ == 420 || (itemId_._state != TSyncId.STATE_NEW && itemId_._state != TSyncId.STATE_UPDATED))
		{
			if (itemId_._state == TSyncId.STATE_DELETED && status_ < 500)
			{
				((BContactList) _pimList).deleteContactExtraInfo(itemId_._id);
			}
		}
		else
		{
			((BContactList) _pimList).onContactAcknowledged(itemId_._id);
		}
		
		// Every status that gets past the 213 check is passed on here.
		if (_ListIAdditionalPIM != null)
		{
			_ListIAdditionalPIM.itemStatus(itemId_, status_);
		}
	}
	
	public LongSparseArray<String> getNewContactsUIDs()
	{
		return ((BContactList) _pimList).getNewContactsUIDs();
	}

	/**
	 * SERVER_WIN returns the incoming item untouched. CLIENT_WIN re-reads the local entry and
	 * returns null if that fails. Any other rule merges server values into the local item.
	 */
	public TSyncItem compareAndUpdate(TSyncItem updatedItem, IDataConnector.ConflictRules conflictRules)
	{
		if (conflictRules == IDataConnector.ConflictRules.SERVER_WIN)
		{
			return updatedItem;
		}
		
		if (conflictRules == IDataConnector.ConflictRules.CLIENT_WIN)
		{
			try
			{
				return getEntry(new TSyncId(updatedItem.ClientId, false), 0, false);
			}
			catch (SyncException e)
			{
				Log.e(CoreConfig.TAG_APP, "compareAndUpdate ", e);
				return null;
			}
		}
		
		// Source is decoded from the server data. Dest and syncItem are loaded separately from the
		// same local id, so dest can be changed while syncItem keeps the local values the merge
		// compares against.
		PIMItem source = getPimItem(updatedItem, new TSyncId(updatedItem.ClientId, false));
		
		PIMItem dest = getPimItem(new TSyncId(updatedItem.ClientId, false), true);
		
		PIMItem syncItem = getPimItem(new TSyncId(updatedItem.ClientId, false), true);
		
		initEncoder();
		
		PIMItem itemRslt = null;
		
		try
		{
			if (source != null && _pimObjectEncoder != null && _pimObjectEncoder instanceof BContactObjectEncoder)
			{
				itemRslt = compare(source, dest, syncItem);
			}			
		}
		catch (PIMException e)
		{
			Log.e(CoreConfig.TAG_APP, "compareAndUpdate ", e);
		}
		
		// A TSyncItem is returned even when the merge gave nothing; then only the encoding fields
		// are set. The version is written as "2.1" whatever _encodingVersion holds.
		TSyncItem rslt = new TSyncItem();
		rslt.EncodingType = _encodingContentType;
		rslt.EncodingVersion = "2.1";
		
		if (itemRslt != null)
		{
			rslt.ClientId = itemRslt.getId();
			rslt.Display = getDisplayName(itemRslt);
			
			try
			{
				rslt.Data = _pimObjectEncoder.encode(itemRslt);
			}
			catch (SyncException e)
			{
				Log.e(CoreConfig.TAG_APP, "compareAndUpdate ", e);
			}
		}
		
		return rslt;
	}

	/**
	 * Walks every field and value of source and writes it into dest according to the encoder's
	 * field type. Type 0 fields and values whose attributes the encoder rejects are skipped, and
	 * dest is returned changed in place.
	 */
	private PIMItem compare(PIMItem source, PIMItem dest, PIMItem syncItem)
	{
		if (source == null)
		{
			return dest;
		}
		
		int[] fields = source.getFields();
		
		for (int i = 0; i < fields.length; ++i)
		{		
			try
			{
				int valuesCount = source.countValues(fields[i]);
				int convType = _pimObjectEncoder.getFieldType(fields[i]);
				
				if (convType == 0)
					continue;

				for ( int index = 0; index < valuesCount; ++index)
				{
					int attirbutes = source.getAttributes(fields[i], index);
					boolean isSupported = _pimObjectEncoder.isSupported (fields[i], attirbutes);

					if (!isSupported)
					{
						continue;
					}					

					try {
						switch (convType)
						{
						case 5:
							// When the grouping field is supported, the first element of each
							// syncItem value for this field goes into a set. The whole source
							// array is then written once for every non-empty source element
							// missing from that set. With syncItem firsts {"a"} and source
							// {"a","b"}, "b" triggers one write.
							if (_pimObjectEncoder.isSupported( _pimObjectEncoder.getGroupingField(fields[i]), 0))
							{
								if (source != null && dest != null && dest instanceof BContact && source instanceof BContact)
								{
									String[] valueSource;
									//We Must add value that are not already set in syncItem
									valueSource= source.getStringArray (fields[i], index);
									Set<String> set = new HashSet<String>();
									int[] stringFields = syncItem.getFields ();
									for (int j=0; j<stringFields.length;j++)
									{
									    if (stringFields[j]==fields[i])
									    {
									        int numValues = syncItem.countValues (stringFields[j]);
									        for (int n =0; n< numValues; n++)
									        {
									            String[] srcValue = syncItem.getStringArray (stringFields[j], n);
									            if (srcValue!=null&&srcValue.length>0)
									            {
									                set.add (srcValue[0]);
									            }
									        }
									    }
									}
									for (int j = 0; j < valueSource.length; ++j)
									{
									    boolean isEmpty = TextUtils.isEmpty (valueSource[j]);
									    if (isEmpty)
									    	continue;
									    boolean containsKey = false;
									    if (!TextUtils.isEmpty(valueSource[j]))
									    {
									        containsKey = set.contains (valueSource[j]);
									    }
									    if (containsKey)
									        continue;
									    dest.setStringArray(fields[i], index, attirbutes, valueSource);
									}
								}
								break;
							}
							// Without grouping, an empty source slot takes dest's value: source
							// {"Doe",""} over dest {"Doe","John"} gives {"Doe","John"}. A source
							// array shorter than dest's throws inside the loop and is caught by
							// the per-value handler, so that value is skipped.
							String[] eStrArr = source.getStringArray(fields[i], index);
							if (eStrArr == null || eStrArr.length == 0)
							{
								break;
							}
							String[] tempSrc = source.getStringArray(fields[i], index);
							String[] tempDest = index < dest.countValues(fields[i]) ? dest.getStringArray(fields[i], index) : new String[0];
							for (int j = 0; j < tempDest.length; ++j)
							{
								if (!TextUtils.isEmpty(tempDest[j])
										&& TextUtils.isEmpty(tempSrc[j]))
									tempSrc[j] = tempDest[j];
								
							}
							dest.setStringArray(fields[i], index, attirbutes, tempSrc);
							break;

						case 4:
							// A non-empty source string overwrites dest at the same index.
							String eStr = source.getString(fields[i], index);
							if (eStr == null || eStr.length() == 0)
							{
								break;
							}
							dest.setString(fields[i], index, attirbutes, eStr);
							break;
					
						case 3:
							// The date is written only when its UTC string form is non-empty, and
							// it is converted back through that string before being stored.
							String toDate = BUtils.dateToUTC(source.getDate(fields[i], index));
							if (toDate == null)
							{
								break;
							}
							if (toDate.length() <= 0)
							{
								break;
							}
							Date date = BUtils.UTCToDate(toDate, false, false);
							dest.setDate(fields[i], index, attirbutes, date.getTime());
							break;
							
						case 2:
							// The int goes through its string form and back before being written;
							// a full field is only logged.
							String iStr = String.valueOf(source.getInt(fields[i], index));
							if (iStr == null || iStr == "" || iStr.length() == 0)
							{
								break;
							}
							int iInt = Integer.parseInt(iStr);
							try
							{
								dest.setInt(fields[i], index, attirbutes, iInt);
							}
							catch (FieldFullException e)
							{
								Log.e(CoreConfig.TAG_APP, "", e);
							}
							break;
						
						case 6:
							String eBool = String.valueOf(source.getBoolean(fields[i], index));
							if (eBool == null || eBool == "" || eBool.length() == 0)
							{
								break;
							}
							try
							{
								// If the field is full at this index, the value is written again
								// at index 0.
								dest.setBoolean(fields[i], index, attirbutes, Boolean.parseBoolean(eBool));
							}
							catch (FieldFullException e)
							{
								try
								{
									dest.setBoolean(fields[i], 0, attirbutes, Boolean.parseBoolean(eBool));
								}
								catch (Exception ex)
								{
									Log.e( CoreConfig.TAG_APP, "SYNC - encoder.pim.BPimObjectEncoder.java.setString --> setBoolean() failed with Excn: ",
											e);
								}
								if(CoreConfig.DEBUG)
								  Log.d( CoreConfig.TAG_APP, "SYNC - Max nb of values reached for field " + fields[i] + " attributes "
										+ attirbutes);
								Log.e( CoreConfig.TAG_APP, "", e);
							}
							break;
						
						case 1:
							byte[] ebin = source.getBinary(fields[i], index);
							if (ebin == null || ebin.length <= 0)
							{
								break;
							}
							try
							{
			
								// Binary data is added to dest rather than replacing it; rejected
								// values are logged and skipped.
								dest.addBinary(fields[i], index, ebin, 0, ebin.length);
							}
							catch (FieldFullException e)
							{
								Log.e(CoreConfig.TAG_APP, "compare ", e);
							}
							catch (IllegalArgumentException e)
							{
								Log.e(CoreConfig.TAG_APP, "compare ", e);
							}
							catch (UnsupportedFieldException e)
							{
								Log.e(CoreConfig.TAG_APP, "compare ", e);
							}
							break;
						}
					}
					catch(Exception ex)
					{
						Log.e(CoreConfig.TAG_APP, ex.getMessage()+", continue to encode field at position +1", ex);
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(CoreConfig.TAG_APP, ex.getMessage()+", continue to encode other fields");
			}
		}
		return dest;
	}

    @Override
    protected PIMItem convertItemAfterDecode(int nContentType_, 
            PIMItem               pimItem_)
    {
        // Decoded contacts are used as they are, whatever the content type.
        return pimItem_;
    }
    
	/**
	 * Soft-deletes each id whose account id is not in the list's account map, unless that account
	 * id is among the slave ids. The slave ids are loaded at most once per call, and only when an
	 * unknown account appears. The method returns false on every path.
	 */
	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> tSyncIdsList)
	{
		if (_capabilities.UseSoftDelete)
		{
			if (tSyncIdsList != null)
			{
				ArrayList<Integer> slaveIds = null;
				for (TSyncId tSyncId: tSyncIdsList)
				{
					if (tSyncId != null && ((BContactList)_pimList)._accounts != null)
					{
						long localAccountId = tSyncId.getAccountId();
				        ContactAccount localAccount = ((BContactList)_pimList)._accounts.get(localAccountId);
						
				        if (localAccount == null)
						{
				        	//unknown account : force softdelete
				        	if (slaveIds == null)
							{
				        		slaveIds = BSyncAccountConnector.getSlaveIds(_context);
							}
				        	
				        	if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, "SYNC - manageSoftDelete(): " + tSyncId._id + ", localAccountId = "
										+ localAccountId);
							}
				        	
				        	//we do not set softDelete in case we are in slave mode for the current account
				        	if (slaveIds != null && slaveIds.contains((int)localAccountId))
				        	{
				        		continue;
				        	}
				        	
				        	if (LOCAL_DEBUG)
							{
								Log.d(CoreConfig.TAG_APP, "SYNC - manageSoftDelete(): forcing softDelete");
							}
				        	
				        	tSyncId.softDelete();
						}
					}
				}
			}
			else if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "SYNC - BContactConnector - useSoftDelete invalid parameter");
			}
		}
		else if (CoreConfig.DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "SYNC - BContactConnector - useSoftDelete _capabilities.UseSoftDelete invalid");
		}
		
		return false;
	}
}
