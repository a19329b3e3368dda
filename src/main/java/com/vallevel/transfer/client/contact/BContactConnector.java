/*
 * Connects contact sync to the generic PIM connector base, using vCard 2.1 as the encoding.
 * initConnector must run before the other methods, because it builds the BContactList that
 * createItem, itemStatus and getNewContactsUIDs cast _pimList to. After the base has processed an
 * item, itemStatus passes its sync status to that list and then to the additional PIM handler, if
 * one is present.
 */
package com.vallevel.transfer.client.contact;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactObjectEncoder;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.pim.api.UnsupportedFieldException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class BContactConnector extends BPimConnector
{
	public BContactConnector()
	{
		super();
		_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(2);
		_encodingContentType = "text/x-vcard";
		_encodingVersion = "2.1";
	}

	@Override
	public void initConnector(Context context, int iPimType, Map<String,String> xmlStrParam, Map<String, Object> ListIAdditionalPIM) throws IOException 
	{
		super.initConnector(context, iPimType, xmlStrParam, ListIAdditionalPIM);
		
		// The list is built before any capability is set, because SupportSyncAccount below is read
		// from it.
		_pimList = new BContactList(iPimType, context, xmlStrParam, _ListIAdditionalPIM);
		
		if(_ListIAdditionalPIM != null) 
		{
			// FieldLevel and SupportStreamHash take the result of the same query; when there is no
			// additional handler, both stay as the base left them.
			getCapabilities().FieldLevel = _ListIAdditionalPIM.isSupported(1411, 0);
			
			getCapabilities().SupportStreamHash = _ListIAdditionalPIM.isSupported(1411, 0);
		}
		getCapabilities().SupportSyncAccount = _pimList.supportSyncAccount();
	}
	
	@Override
	public boolean useNatifSyncAdapter()
	{
		return _pimList.usePersonalSyncAdapter();
	}
	
	@Override
	protected PIMItem createItem() 
	{
		return ((BContactList) _pimList).createContact();
	}

	@Override
	protected String getDisplayName(PIMItem item)
	{
		// Stays null when field 105 is missing or unsupported, since each caught exception is only
		// logged.
		String lstr = null;
		Contact lcontact = (Contact) item;
		try 
		{
			// 105: formatted name field
			lstr = lcontact.getString(105, 0);
			
		} catch (IndexOutOfBoundsException e) {
			Log.e(CoreConfig.TAG_APP, "SYNC - getDisplayName() - No Formatted name, we build it", e);
		} catch (IllegalArgumentException e) {
			Log.e(CoreConfig.TAG_APP, "", e);
		} catch (UnsupportedFieldException e) {
			Log.e(CoreConfig.TAG_APP, "", e);
		}
		
		return lstr;
	}

	@Override
	protected void initEncoder()
	{
		// Built only on the first call; later calls reuse the same encoder.
		if (_pimObjectEncoder == null)
			_pimObjectEncoder = new BContactObjectEncoder(_encodingVersion, _pimList, _xmlStrParam, _ListIAdditionalPIM, false);
	}	

	@Override
	protected PIMItem convertItemAfterDecode(int iPimType, PIMItem item)
	{
		return item;
	}

	@Override
	public int getAttributes(PIMItem item, int index, int attributeId)
	{	
		int attributes = super.getAttributes(item, index, attributeId);
		
		// Drop the 0x80 attribute on field 114 when the encoder supports it
		if (index == 114)
		{	
			// Example: attributes 0x81 on field 114 with encoder support for 128 (0x80) come back
			// as 0x01, while 0x01 passes through unchanged.
			if ((attributes & 0x80) > 0)
			{
				if(_pimObjectEncoder.isSupported(index, 128))
				{				
					attributes &= ~0x80;
				}
			}
		}	
		return attributes;
	}
	
	@Override
	protected long getHashCode(PIMItem item, boolean bIsiOS)
	{
		// For iOS every item hashes to -1, so its hash never reflects the item's content.
		return bIsiOS ? -1 : item.hashCode();
	}
	
	@Override
	public void itemStatus(TSyncId id, String stringId, int status) 
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - BContactConnector.itemStatus  - Item id : " + id._id + " with status " + status);
		
		// Status 213 is dropped before any handling, including forwarding to the additional
		// handler, unless truncated items are supported.
		if(status == 213 && !getCapabilities().SupportTruncatedItem)
			return;

		// New or updated items count as acknowledged for every status but 420; deleted items lose
		// their extra info only for statuses below 500.
		if (status != 420 && 
				(id._state == TSyncId.STATE_NEW || id._state == TSyncId.STATE_UPDATED))
		{
			((BContactList)_pimList).onContactAcknowledged(id._id);		
		}
		else if (id._state == TSyncId.STATE_DELETED)
		{
			if (status < 500)
			{
				((BContactList)_pimList).deleteContactExtraInfo(id._id);		
			}
		}
		    		
		// Forwarded after the local handling, whatever branch ran above.
		if (_ListIAdditionalPIM != null)
		{
			_ListIAdditionalPIM.itemStatus(id, status);
		}
	}
	
	@Override
	protected String getExtendedFieldValue(PIMItem item, int field)
	{
		return null;
	}
	
	@Override
	public TSyncItem compareAndUpdate(TSyncItem item, IDataConnector.ConflictRules rules) 
	{
		return null;
	}
	
	public LongSparseArray<String> getNewContactsUIDs()
	{
		return ((BContactList)_pimList).getNewContactsUIDs();
	}
	
	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> sSoftDeleteArray)
	{
		return false;
	}
}
