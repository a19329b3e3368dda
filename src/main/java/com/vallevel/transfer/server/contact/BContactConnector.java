package com.vallevel.transfer.server.contact;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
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

/**
 * Base connector for contacts.
 */
public class BContactConnector extends BPimConnector {

	/** Account controller given to the contact list. */
	private AccountController _accountController;

	/** Whether the formatted name field is supported. */
	protected boolean _supportFormattedName;

	/** Whether the name field is supported. */
	protected boolean _supportName;

	/**
	 * Default constructor.
	 */
	public BContactConnector() {
		// Defaults for vCard 2.1 exchange; initConnector must still run before the list-dependent
		// methods.
		_clientDbName = BConnectorFactory.getVoxDefaultDataBaseName(2);
		_encodingContentType = "text/x-vcard";
		_encodingVersion = "2.1";
	}

	/**
	 * Uses the application context to query the contact provider.<br/>
	 * Uses the account controller to query the contact accounts used to
	 * filter the contacts queries.
	 */
	@Override
	public void initConnector(Context context, int functionnality, Map<String, String> params,
			Map<String, Object> objects) throws IOException {

		super.initConnector(context, functionnality, params, objects);

		// Gives to the contact list the account controller
		_accountController = (AccountController) objects.get("AC");

		// The support flags below are read once here, so they reflect the list's capabilities at
		// init time only.
		_pimList = new BContactList(_accountController, functionnality, context, params, _ListIAdditionalPIM);
		// 105: formatted name, 106: name
		_supportFormattedName = _pimList.isSupportedField(105);
		_supportName = _pimList.isSupportedField(106);
		if (_ListIAdditionalPIM != null) {
			// Field-level sync and stream hashing are both enabled by the same 1411 check, so they
			// are always equal.
			getCapabilities().FieldLevel = _ListIAdditionalPIM
					.isSupported(1411, 0);
			getCapabilities().SupportStreamHash = _ListIAdditionalPIM.isSupported(1411,
					0);
		}
		getCapabilities().SupportSyncAccount = _pimList.supportSyncAccount();
	}

	@Override
	public boolean useNatifSyncAdapter(){
		return _pimList.usePersonalSyncAdapter();
	}
	
	@Override
	protected PIMItem createItem() {
		return ((BContactList) _pimList).createContact();
	}

	/**
	 * Builds a display name for contacts based on the formatted name
	 * or the name as fall back value.
	 * 
	 * @param pimItem the contact to retrieve the display name of.
	 * 
	 * @return the contact display name
	 */
	@Override
	protected String getDisplayName(PIMItem pimItem) {
		String displayName = null;
		try {
			Contact contact = (Contact) pimItem;

			// A formatted name, when present, always wins over the name parts.
			if (_supportFormattedName) {
				try {
					displayName = contact.getString(105, 0);

					if (null != displayName) {
						return displayName;
					}
				} catch (IndexOutOfBoundsException e) {
					Log.e(CoreConfig.TAG_APP, "SYNC - getDisplayName() - No Formatted name, we build it", e);
				}
			}

			if (_supportName) {
				String[] names = contact.getStringArray(106, 0);
				if (null != names) {
					// Joins the first two parts with a space, e.g. {"Doe", "John"} gives "Doe
					// John"; either part alone is used as is, and null comes back if both are
					// missing.
					if (names.length > 0 && null != names[0]) {
						displayName = names[0];
					}
					// Gets the second name part
					if (names.length > 1 && null != names[1]) {
						if (null != displayName) {
							// If there is a first part
							displayName += ' ' + names[1];
						} else {
							// Only the second part is available
							displayName = names[1];
						}
					}

					if (CoreConfig.DEBUG) {
						Log.d(CoreConfig.TAG_APP, "SYNC - getDisplayName() - " + displayName);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(CoreConfig.TAG_APP, "getDisplayName ", e);
		} catch (IndexOutOfBoundsException e) {
			Log.e(CoreConfig.TAG_APP, "getDisplayName ", e);
		} catch (UnsupportedFieldException e) {
			Log.e(CoreConfig.TAG_APP, "getDisplayName ", e);
		}

		return displayName;
	}

	// ///////////////////////////////////////
	// Private methods
	// ///////////////////////////////////////

	@Override
	protected void initEncoder() {
		if (_pimObjectEncoder == null) {
			_pimObjectEncoder = new BContactObjectEncoder(_encodingVersion, _pimList, _xmlStrParam,
					_ListIAdditionalPIM, false);
		}
	}

	@Override
	public int getAttributes(PIMItem pimItem, int field, int arrayIndex) {

		int attributes = super.getAttributes(pimItem, field, arrayIndex);

		// Checks for field 114 with the 0x80 flag set
		if (field == 114 && (attributes & 0x80) > 0) {
			// Filters the 0x80 flag when the encoder supports 128 for this field
			if (_pimObjectEncoder.isSupported(field, 128)) {
				attributes = attributes & ~0x80;
			}
		}

		return attributes;
	}

	@Override
	protected String getExtendedFieldValue(PIMItem pimItem, int field) {
		return null;
	}

	@Override
	protected long getHashCode(PIMItem pimItem, boolean withImage) {
		// -1 is returned whenever images are included, so every such item yields the same value.
		if (withImage)
			return -1;

		// Without images the value is the item's int hashCode widened to long.
		return pimItem.hashCode();
	}

	@Override
	protected PIMItem convertItemAfterDecode(int field, PIMItem item) {
		return item;
	}

	@Override
	public void itemStatus(TSyncId id, String seqId, int status){
		if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - BContactConnector.itemStatus  - Item id : " + id._id + " with status " + status);
		
		// Truncated item status without truncated item support: nothing to do
		if (status == 213 && !getCapabilities().SupportTruncatedItem){
			return;
		}
		// New or replaced item acknowledged unless status 420
		if (status != 420 && (id._state == TSyncId.STATE_NEW || id._state == TSyncId.STATE_UPDATED)){
			((BContactList) _pimList).onContactAcknowledged(id._id);
		
		} 
		// Deleted item with a status below 500
		else if (id._state == TSyncId.STATE_DELETED && status < 500){
			((BContactList) _pimList).deleteContactExtraInfo(id._id);
			}

		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.itemStatus(id, status);
		}
	}

	/**
	 * Gets the map with the new Contacts UIDs.
	 * 
	 * @return the map of new Contacts UIDs
	 */
	public LongSparseArray<String> getNewContactsUIDs() {
		return ((BContactList) _pimList).getNewContactsUIDs();
	}

	@Override
	public boolean manageSoftDelete(ArrayList<TSyncId> syncIdList) {
		return false;
	}
	
	@Override
	public TSyncItem compareAndUpdate(TSyncItem localItem, IDataConnector.ConflictRules syncServerPuzzle) {
		return null;
	}
	

}
