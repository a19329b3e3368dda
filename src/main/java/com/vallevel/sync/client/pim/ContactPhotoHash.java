/*
 * Keeps one extra contact field, the photo hash tagged X-PHOTO-HASH under type 1411, and pairs it
 * with the data version of the contact's photo row so that an unchanged photo can be left out of
 * what is sent. batchModeStart preloads photo versions and stored hash rows for a batch of
 * contacts into two maps. load compares the current photo version with the stored one for each
 * item. save and itemStatus queue insert, update or delete operations on a batch collector, which
 * batchModeEnd commits and then replaces. init must run first, because it creates the maps and the
 * collector; mPhotoHashCode holds the hash of the current item only and is reset by load and
 * setPimItem.
 */
package com.vallevel.sync.client.pim;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMItem;
import com.vallevel.sync.client.provider.TAdditionalField;
import com.vallevel.tools.database.BatchModeCollector;
import com.vallevel.tools.database.SelectInIterator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPhotoHash implements IAdditionalPIM {
	private static final String TAG = "SYNC - ContactPhotoHash - ";
	/**
	 * Copied from BPimConnector when the class loads, and gates only the verbose logging.
	 */
	private static boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
	/**
	 * Set from incoming data by setString or from the stored row by load; a null or empty value
	 * means no hash, which drives countValues, getFilledFields and save.
	 */
	private String mPhotoHashCode;
	private Context mContext;

	/** Photo hash additional fields by contact id **/
	private Map<String, TAdditionalField> _mapOfContactsAdditionalField;

	/** Contacts Photo VersionCode **/
	private Map<String, Integer> _mapOfPhotoDataVersions;

	/**
	 * Queues ContentProviderOperations for the additional-field authority until batchModeEnd
	 * commits them.
	 */
	private IBatchModeCollector _batchModeCollector;

	@Override
	public boolean equals(Object other) {
		return false;
	}

	@Override
	public void addBinary(int key, int subKey, byte[] buffer, int start, int length) {
	}

	@Override
	public void setDate(int key, int subKey, int attributs, long value) {
	}

	@Override
	public void setString(int key, int subKey, int attributs, String value) {
		// Only key 1411 is accepted; a value for any other key is ignored.
		if (key == getType()) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setString mPhotoHashCode " + value);
			mPhotoHashCode = value;
		}
	}

	@Override
	public void setStringArray(int key, int subKey, int attributs, String[] value) {
	}

	@Override
	public void configure(Map<String, String> aMap) {
	}

	@Override
	public int countValues(int key) {
		int retValue = 0;
		// One value is counted only for a non-empty hash, so an empty string counts as zero just
		// like null.
		if (key == getType() && !TextUtils.isEmpty(mPhotoHashCode)) {
			retValue = 1;
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "countValues return " + retValue + " mPhotoHashCode:" + mPhotoHashCode);
			}
		} else {
			retValue = 0;
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "countValues return " + retValue);
			}
		}
		return retValue;
	}

	@Override
	public void delete(String aStrId) {
		removeContactPhotoHash(aStrId);
	}

	@Override
	public int getAttributes(int key, int subKey) {
		if (key == getType()) {
			return 0;
		}
		return -1;
	}

	@Override
	public long getDate(int key, int subKey) {
		return 0;
	}

	@Override
	public int getFieldDataType(int key) {
		if (key == getType()) {
			return 4;
		}
		return -1;
	}

	@Override
	public int getFilledFields(int[] aFieldID, int aIndex) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getFilledFields mPhotoHashCode: " + mPhotoHashCode);
		// Writes the type at aIndex and returns the advanced index, so the caller can keep filling
		// the same array; for example, aIndex 3 returns 4 with a hash and 3 without.
		if (!TextUtils.isEmpty(mPhotoHashCode)) {
			aFieldID[aIndex++] = getType();
		}
		return aIndex;
	}

	@Override
	public void getFields(BFields aFields) {
		aFields.addExtendedField(getType(), "X-PHOTO-HASH");
	}

	@Override
	public int getType() {
		return 1411;
	}

	@Override
	public String getString(int key, int subKey) {
		if (key == getType()) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getString mPhotoHashCode " + mPhotoHashCode);
			return mPhotoHashCode;
		}
		return null;
	}

	@Override
	public String[] getStringArray(int key, int subKey) {
		return null;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public void init(Context aContext) {
		mContext = aContext;
		// The collector, the hash cache and the version map are created here, so every other
		// method that touches them needs init first.
		_batchModeCollector = new BatchModeCollector(mContext, TAdditionalField.batchQueryGetAuthority());
		_mapOfContactsAdditionalField = new HashMap<String, TAdditionalField>();
		_mapOfPhotoDataVersions = new HashMap<String, Integer>();
	}

	@Override
	public boolean isCompound(int key) {
		return false;
	}

	@Override
	public boolean isSupported(int key, int subKey) {
		if (key == getType()) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether the outgoing item carries the photo, the hash or neither, by comparing the
	 * photo version read now with the version stored beside the hash.
	 */
	@Override
	public void load(PIMItem aOwner, IFields aPim, TSyncItem aItem, boolean isPluginModeGet) {
		// reset photoHash code in PIM at startup
		mPhotoHashCode = null;

		// An empty id or "-1" means the contact is not yet stored, so there is no version to
		// compare and the hash stays null.
		if ((TextUtils.isEmpty(aOwner.getId())) || (aOwner.getId().equals("-1"))) {
			if (CoreConfig.DEBUG) Log.i(CoreConfig.TAG_APP, TAG + "load invalid id, surely a new contact to be inserted");
			return;
		}

		// check if PhotoHash is supported
		boolean bPhotoHashSupported = aPim.isSupported(1411, 0);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "PhotoHashSupported: " + bPhotoHashSupported);
		// When the peer does not support field 1411, the hash stays null and nothing is compared
		// or removed.
		if (bPhotoHashSupported == false) {
			return;
		}
		// Comes only from the version map filled by batchModeStart or loadContactData; -1 means no
		// photo row was recorded.
		int iRawContactPhotoVersion = getRawContactPhotoVersion(aOwner.getId());
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "load iRawContactPhotoVersion " + iRawContactPhotoVersion);

		TAdditionalField additionalField = getContactAdditionalField(aOwner.getId());

		int iAdditionnalFieldPhotoVersion = -1;
		if (additionalField != null) {
			iAdditionnalFieldPhotoVersion = additionalField._version;
			mPhotoHashCode = additionalField._hashcode;
		}
		// A stored hash with no photo left means the photo was deleted, so the stored row is
		// queued for deletion and the hash is cleared.
		if (iRawContactPhotoVersion == -1 && !TextUtils.isEmpty(mPhotoHashCode)) {
			// a hash is stored but the contact no longer has a photo
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "load the photo has been removed");
			// remove the additionnal field
			if (iAdditionnalFieldPhotoVersion != -1) {
				removeContactPhotoHash(aOwner.getId());
			}
		}
		// Equal versions, for example 5 and 5, mean the photo has not changed since the hash was
		// stored. If both are -1, there is no photo and no stored row, so only the log runs.
		if (iRawContactPhotoVersion == iAdditionnalFieldPhotoVersion) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "load mode PhotoHash same photo version");
			// remove photo as it is the same than on the server (unless for a get command)
			if (!TextUtils.isEmpty(mPhotoHashCode)) {
				// For a GET reply the photo stays and the hash is dropped. Otherwise the photo
				// value (110) is removed so that only the hash goes out, and the sync item is
				// flagged FieldLevel.
				if (isPluginModeGet) {
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "load sending result to a GET command, so remove field X-PHOTO-HASH");
					// remove the additional field in PIM
					mPhotoHashCode = null;
				} else {
					// remove photo in PIM
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "load remove field Contact.PHOTO");
					aOwner.removeValue(110, 0);
					if (aItem != null) {
						aItem.FieldLevel = true;
					}
				}
			} else {
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "load same photo version mPhotoHashCode:" + mPhotoHashCode);
			}
			return;
		}
		// Different versions, for example stored 5 against current 6, discard the stored row.
		// mPhotoHashCode ends up null either way, so the photo is sent without a hash.
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "load mode PhotoHash photo version is different");
		// Contact photo version has changed, discard information and remove the additionnal line
		if (iAdditionnalFieldPhotoVersion != -1) {
			// remove additional
			removeContactPhotoHash(aOwner.getId());
		}
	}

	/**
	 * Records the DATA_VERSION of the first photo row in the cursor under the item id and stops
	 * there. A cursor without a photo row leaves any existing entry as it was.
	 */
	@Override
	public void loadContactData(PIMItem aItem, Cursor aCursor) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "loadContactData");
		// Retrieve the photo data version from the contact data
		if (aCursor != null && aCursor.moveToFirst()) {
			do {
				if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(aCursor.getString(aCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Photo.MIMETYPE)))) {
					int iDataVersion = aCursor.getInt(aCursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "loadContactData: photoId found in Contacts data=" + iDataVersion);
					if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "loadContactData set in _mapOfPhotoDataVersions id " + aItem.getId()
							+ " photoId:" + iDataVersion);
					_mapOfPhotoDataVersions.put(aItem.getId(), Integer.valueOf(iDataVersion));
					return;
				}
			} while (aCursor.moveToNext());
		}
	}

	@Override
	public void saveContactData(PIMItem a_PIMItem, Cursor aCursor, int aStrId) {
	}

	/**
	 * With a non-empty hash, queues a write of the hash with the current photo version (-1 if none
	 * is recorded); with no hash, queues a deletion of the stored row.
	 */
	@Override
	public void save(String a_RawContactId, IFields a_IFields, boolean x, String a_strId) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "save ");
		if ((TextUtils.isEmpty(a_RawContactId)) || (a_RawContactId.equals("-1"))) {
			if (CoreConfig.DEBUG) Log.e(CoreConfig.TAG_APP, TAG + "save invalid id");
			return;
		}

		// check if PhotoHash is supported
		boolean bPhotoHashSupported = a_IFields.isSupported(1411, 0);
		if (bPhotoHashSupported) {
			// update only if there is a PhotoHash set
			if (!TextUtils.isEmpty(mPhotoHashCode)) {
				// read the current version of the contact photo
				int iRawContactPhotoVersion = getRawContactPhotoVersion(a_RawContactId);
				// queue the version and the hash code for the DB

				setContactPhotoVersionHashCode(a_RawContactId, mPhotoHashCode, iRawContactPhotoVersion);

			} else {
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "save no PhotoHash");
				// remove the PhotoHash
				removeContactPhotoHash(a_RawContactId);
			}
		} else {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "save mode PhotoHash NOT Supported");
		}
	}

	/**
	 * Reads only the map and runs no query; a contact absent from it gets -1.
	 */
	private int getRawContactPhotoVersion(String a_RawContactId) {
		int retValue = -1;
		//		For each raw contacts, there may be no photo or 1 photo. We consider the photo, thanks to the unique photo_id, and its data version.
		//		A "data" line is handled as empty if the attached "photo" line has photo_id = "0" or if there is no "photo" line.
		if (_mapOfPhotoDataVersions.containsKey(a_RawContactId)) {
			retValue = _mapOfPhotoDataVersions.get(a_RawContactId).intValue();
		}
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getRawContactPhotoVersion contactId :" + a_RawContactId + " retValue "
				+ retValue);
		return retValue;
	}

	/**
	 * Checks the cache first and then reads the first stored field of type 2 for the contact. A
	 * null result is not cached, so a later call queries again.
	 */
	private TAdditionalField getContactAdditionalField(String a_RawContactId) {
		TAdditionalField retValue = null;
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactAdditionalField a_RawContactId " + a_RawContactId);
		if (_mapOfContactsAdditionalField.containsKey(a_RawContactId)) {
			retValue = _mapOfContactsAdditionalField.get(a_RawContactId);
		} else {
			retValue = TAdditionalField.getFirstFieldById(mContext, 2, a_RawContactId);
			if (retValue != null) {
				if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContactAdditionalField set in _mapOfContactsAdditionalField " + retValue._itemId
						+ " hascode: " + retValue._hashcode);
				_mapOfContactsAdditionalField.put(a_RawContactId, retValue);
			}
		}
		return retValue;
	}

	/**
	 * Builds the stored field from the hash and version and queues it as an insert or an update.
	 */
	private void setContactPhotoVersionHashCode(String a_ContactId, String a_HashCode, int a_Version) {
		if ((TextUtils.isEmpty(a_ContactId)) || mContext == null) {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setContactPhotoVersionHashCode invalid parameter");
		}
		TAdditionalField tempField = new TAdditionalField();
		if (!TextUtils.isEmpty(a_HashCode)) {
			tempField._hashcode = a_HashCode;
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setContactPhotoVersionHashCode a_HashCode " + a_HashCode);
		}
		tempField._version = a_Version;

		// Whether the field is new is decided from the cache alone: a contact missing from it is
		// inserted. The put at the end makes any later call in the same batch an update.
		boolean bIsNew = !_mapOfContactsAdditionalField.containsKey(a_ContactId);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setContactPhotoVersionHashCode a_Version " + a_Version + " update a_ContactId "
				+ a_ContactId + " bIsNew " + bIsNew);

		ContentProviderOperation operation = TAdditionalField.batchInsertOrUpdate(mContext,
				2, a_ContactId, tempField, bIsNew);
		if (bIsNew) {
			_batchModeCollector.addInsert(operation);
		} else {
			_batchModeCollector.addUpdate(operation);
		}
		_mapOfContactsAdditionalField.put(a_ContactId, tempField);
	}

	/**
	 * Clears the current hash, queues a delete and drops the cache entry, so a later set for this
	 * contact is queued as an insert.
	 */
	private void removeContactPhotoHash(String a_ContactId) {
		mPhotoHashCode = null;
		if ((TextUtils.isEmpty(a_ContactId)) || mContext == null) {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "removeContactPhotoHash invalid parameter");
		}
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "removeContactPhotoHash a_ContactId " + a_ContactId);

		_batchModeCollector.addDelete(TAdditionalField.batchDelete(mContext, 2, a_ContactId));
		_mapOfContactsAdditionalField.remove(a_ContactId);
	}

	/**
	 * A deleted or soft-deleted item loses its stored hash. Otherwise a non-empty stream hash,
	 * with a status other than 611, is stored with the item's current photo version.
	 */
	@Override
	public void itemStatus(TSyncId a_TSyncID, int a_ItemStatus) {
		if (a_TSyncID == null) {
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "itemStatus invalid parameter");
			return;
		}
		if (a_TSyncID._state == TSyncId.STATE_DELETED || a_TSyncID._state == TSyncId.STATE_SOFT_DELETED) {
			// remove all hashcode
			removeContactPhotoHash(a_TSyncID._id);
		} else if (!TextUtils.isEmpty(a_TSyncID.getStreamHashCode()) && a_ItemStatus != 611) {
			// save the last hascode
			// get the last sync data_version
			int iRawContactPhotoVersion = getRawContactPhotoVersion(a_TSyncID._id);
			setContactPhotoVersionHashCode(a_TSyncID._id, a_TSyncID.getStreamHashCode(), iRawContactPhotoVersion);
		}
	}

	/**
	 * Preloads only when field 1411 is supported and the list is not empty, so later lookups hit
	 * the maps instead of querying each contact.
	 */
	@Override
	public void batchModeStart(List<String> contactIDs, IFields pim) {
		// prefill Hash and photo version to avoid contact photos query
		boolean bPhotoHashSupported = pim.isSupported(1411, 0);
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "batchModeStart bPhotoHashSupported " + bPhotoHashSupported);
		if (bPhotoHashSupported && contactIDs.size() > 0) {
			preloadContactsPhotoVersion(contactIDs);
			preloadContactsAdditionalField(contactIDs);
		}
	}

	@Override
	public void batchModeEnd() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "batchModeEnd ");

		// After the commit a fresh collector is made, so operations already committed are not
		// queued again by the next batch.
		_batchModeCollector.commit();
		_batchModeCollector = new BatchModeCollector(mContext, TAdditionalField.batchQueryGetAuthority());
	}

	@Override
	public void setPimItem(PIMItem aItem) {
		mPhotoHashCode = null;
	}

	private void preloadContactsPhotoVersion(List<String> contactIDs) {
		// The labeled block lets the reuse case skip the query with break.
		first_insert: {
			final String[] SELECTIONARGS = { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
			final String[] COLUMNS = { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.PHOTO_ID, ContactsContract.Data.DATA_VERSION };

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "preloadContactsPhotoVersion ");
			// A map already holding every requested contact is reused; otherwise the versions are
			// queried again for this batch.
			if (_mapOfPhotoDataVersions.keySet().containsAll(contactIDs)) {
				if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "preloadContactsPhotoVersion already done");
				break first_insert;
			}

			// Replacing the map drops the versions of contacts outside this batch.
			_mapOfPhotoDataVersions = new HashMap<String, Integer>(contactIDs.size());

			// Selects the Data rows with the photo mimetype whose raw contact id is among the
			// given ids.
			SelectInIterator contactEntries = new SelectInIterator(mContext, //
					ContactsContract.Data.CONTENT_URI, //
					COLUMNS, //
					ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID + " IN ", //
					SELECTIONARGS, //
					contactIDs.iterator(), //
					contactIDs.size());

			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "preloadContactsPhotoVersion new query");

			while (contactEntries.hasNext()) {
				Cursor c = contactEntries.next();
				// Columns follow COLUMNS: 0 is the raw contact id, 1 the photo id, 2 the data
				// version. A photo id of 0 or less counts as no photo, so that contact stays
				// absent and reads as -1.
				if (c != null && c.getInt(1) > 0) {
					_mapOfPhotoDataVersions.put(c.getString(0), c.getInt(2));
				}
			}

			contactEntries.close();
		}
	}

	/**
	 * Always rebuilds the cache, with no reuse check, keyed by each row's _itemId.
	 */
	private void preloadContactsAdditionalField(List<String> contactIds) {
		final Uri ADDITIONAL_FIELD_URI = TAdditionalField.batchQueryGetUri();
		final String ADDITIONAL_FIELD_IDS_IN = TAdditionalField.batchQueryGetSelectionIn();
		final String[] ADDITIONAL_FIELD_IDS_ARGS = TAdditionalField.batchQueryGetSelectionArgs(2);
		final String[] ADDITIONAL_FIELD_PROJECTION = TAdditionalField.batchQueryGetProjection();

		// Contacts with no stored row stay absent, so a later save for them is queued as an
		// insert.
		_mapOfContactsAdditionalField = new HashMap<String, TAdditionalField>(contactIds.size());

		// Retrieve the photo hash fields of the contacts
		SelectInIterator rs = new SelectInIterator(mContext, //
				ADDITIONAL_FIELD_URI, //
				ADDITIONAL_FIELD_PROJECTION, //
				ADDITIONAL_FIELD_IDS_IN, //
				ADDITIONAL_FIELD_IDS_ARGS, //
				contactIds.iterator(), //
				contactIds.size());

		while (rs.hasNext()) {
			Cursor c = rs.next();
			if (c != null) {
				TAdditionalField field = TAdditionalField.batchQueryRowToField(c);
				_mapOfContactsAdditionalField.put(field._itemId, field);
			}
		}
		rs.close();
	}

	@Override
	public int supportedFieldsCount() {
		return 1;
	}
}
