/*
 * Keeps one extended string field, a contact UID, for contact PIM items and stores it in the
 * Android contacts Data table as a row with a custom MIME type and the value in data1. configure
 * must run first to choose the Data URI, and init must run before load, since init creates the UID
 * cache. loadContactData reads the UID from the item's data rows, then from the cache, else
 * generates one and queues an insert. saveContactData queues an insert or an update through the
 * list's batch collector. The per-item value in _uid and the cache in _uids are shared by all
 * these calls.
 */
package com.vallevel.sync.client.pim.uid;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.BFields;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMItem;

import java.util.List;
import java.util.Map;

public class Uid implements IAdditionalPIM {
    protected static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
    private static final String TAG = "SYNC - Uid - ";
    public static final String UID_MIME_TYPE = "com.vallevel.mime/uid";
    public static final String UID_DATA_TYPE = "data1";
    private static final String UID_NAME = "UID";
    /**
     * Serves both as the only field id this class handles and as the value getType returns.
     */
    private static final int UID = 5000;
    private static final int SUPPORTED_FIELD_COUNT = 1;
    private Context _context;
    /**
     * Value for the item currently being processed. It is overwritten by load, loadContactData,
     * setString and by generation in saveContactData, so it carries over from one call to the
     * next.
     */
    private String _uid;
    /**
     * Maps a raw contact id, parsed from the item id, to its UID. Entries are added by
     * loadContactData and saveContactData and are never removed here.
     */
    private SparseArray<String> _uids;
    /**
     * Set only by configure; the insert and update operations built below use it as their target.
     */
    private Uri _contactTableUri;
    
    @Override
    public void setPimItem(PIMItem item) {
        // do nothing
    }

    @Override
    public void init(Context context) {
        _context = context;
        _uids = new SparseArray<String>();
    }

    @Override
    public void getFields(BFields fields) {
        // UID
        fields.addExtendedField(UID, UID_NAME);
    }

    @Override
    public int supportedFieldsCount() {
        return SUPPORTED_FIELD_COUNT;
    }

    @Override
    public int getType() {
        return UID;
    }

    @Override
    public int getFilledFields(int[] filledFields, int count) {
        // Appends the UID field id at position count and returns the new count. For example, count
        // 3 with a UID present writes index 3 and returns 4, so the caller's array needs a free
        // slot.
        if (_uid != null) {
            filledFields[count++] = UID;
        }
        return count;
    }

    @Override
    public int getFieldDataType(int fieldId) {
        if (fieldId == UID) {
            return 4;
        }
        return -1;
    }

    @Override
    public void addBinary(int fieldId, int arrayIndex, byte[] bytes, int offset, int length) {
        // nothing to do

    }

    @Override
    public int countValues(int fieldId) {
        // Reports one value only once a UID is known, so an item with no UID shows no value for
        // this field.
        if (fieldId == UID && _uid != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public String getString(int fieldId, int arrayIndex) {
        if (fieldId == UID) {
            return _uid;
        }
        return null;
    }

    @Override
    public void setString(int fieldId, int arrayIndex, int attributes, String value) {
        if (fieldId == UID) {
            // A null value is ignored and the previous _uid is kept. An empty string is stored,
            // but later TextUtils.isEmpty checks treat it as missing.
            if (value != null) {
                _uid = value;
            }
        }
    }

    @Override
    public void setStringArray(int field, int values, int attributes, String[] bunchOfValues) {
        // nothing to do
    }

    @Override
    public String[] getStringArray(int field, int valueIndex) {
        return null;
    }

    @Override
    public int stringArraySize(int field) {
        return -1;
    }

    @Override
    public long getDate(int field, int an_int) {
        return 0;
    }

    @Override
    public void setDate(int field, int value, int attribute, long date) {
        // nothing to do
    }

    @Override
    public boolean isSupported(int fieldId, int arrayIndex) {
        if (fieldId == UID) {
            return true;
        }
        return false;
    }

    @Override
    public int getAttributes(int fieldId, int arrayIndex) {
        if (fieldId == UID) {
            return 0;
        }
        return -1;
    }

    @Override
    public boolean isCompound(int field) {
        if (field == UID) {
            return true;
        }
        return false;
    }

    /**
     * Update the attribute _uid
     */
    @Override
    public void load(PIMItem item, IFields properties, TSyncItem result, boolean full) {
        // Item ids are parsed as numeric raw contact ids; a non-numeric id throws
        // NumberFormatException.
        Integer intId = Integer.parseInt(item.getId());
        // Yields null when the id was never cached, which clears any UID left over from a previous
        // item.
        _uid = _uids.get(intId, null);
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "load - UID is ready for " + intId + ": " + _uid);
        }
    }

    /**
     * The uid to insert in contactData is loaded from "data" fields and not from contact fields.
     * 
     * 3 possibility :
     * <ul>
     * <li>the UID already exist as a data for the items ; we save it in <code>_uid</code>
     * <li>we already know the UID from a previous call; we save it in <code>_uid</code>
     * <li>the UID doesn't exist ; we generate a new UID and a new data is inserted in Contacts provider
     * </ul>
     */
    @Override
    public void loadContactData(PIMItem item, Cursor cursor) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "loadContactData");
        }

        Integer itemId = Integer.parseInt(item.getId());

        /* search in contact data tables */
        _uid = findUidFromContactDataTable(cursor);

        // An empty value from a data row also falls through to the cache lookup.
        if (TextUtils.isEmpty(_uid)) {
            /* search in cache */
            _uid = _uids.get(itemId);
        }

        if (TextUtils.isEmpty(_uid)) {
            // Reached only when neither the data rows nor the cache hold a UID for this raw
            // contact.
            _uid = generateUid(item);
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "loadContactData: new UID generated " + itemId
                        + " <--> " + _uid);
            }

            // The list is told about the new UID before the insert is queued.
            item.getPIMList().onNewGeneratedUID(itemId, _uid);

            IBatchModeCollector collector = item.getPIMList().getBatchModeCollector();
            // This early return skips the cache put below, so a later call for the same item finds
            // nothing and generates another UID.
            if (collector == null) {
                Log.e(CoreConfig.TAG_APP, TAG + "saveContactData: invalid PIMList batch collector.");
                return;
            }

            // Only queues the insert; the row exists once the collector's batch is applied.
            collector.addInsert(ContentProviderOperation.newInsert(_contactTableUri)
                    .withValue(Data.RAW_CONTACT_ID, itemId).withValue(Data.MIMETYPE, UID_MIME_TYPE)
                    .withValue(UID_DATA_TYPE, _uid).build());
        }

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "loadContactData: item " + itemId + " <--> " + _uid);
        }

        // Caching lets a later load for the same raw contact id restore this UID without a cursor.
        _uids.put(itemId, _uid);
    }

    /**
     * Insert or replace the data(UID) if necessary into Contact Provider.
     * 
     * 3 possibility :
     * <ul>
     * <li>the UID already exist as a data for the items ; we update it
     * <li>the UID doesn't exist but we already know it by the synchronization process; we save it
     * <li>the UID doesn't exist in Cursor and neither by the synchronization process; we generate a new
     * one
     * </ul>
     */
    @Override
    public void saveContactData(PIMItem aItem, Cursor cursor, int rawContactId) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "saveContactData");
        }
        // Both early returns come before _uid or the cache is touched.
        if (aItem == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "saveContactData: invalid PIM item.");
            return;
        }

        IBatchModeCollector collector = aItem.getPIMList().getBatchModeCollector();
        if (collector == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "saveContactData: invalid PIMList batch collector.");
            return;
        }

        String uid = null;
        boolean generatedUid = false;
        // Uses the UID from setString or an earlier load when present, and generates one only
        // otherwise.
        if (TextUtils.isEmpty(_uid)) {
            _uid = generateUid(aItem);
            generatedUid = true;
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG
                        + "saveContactData: generate new UID from contact=" + _uid);
            }
        }

        Integer itemId = Integer.parseInt(aItem.getId());
        // The cache is updated before any operation is queued, whichever branch follows.
        _uids.put(itemId, _uid);

        // A non-null cursor means an existing contact whose data rows can be searched. A null
        // cursor means the raw contact is being inserted in the same batch.
        if (cursor != null) {
            uid = findUidFromContactDataTable(cursor);

            if (TextUtils.isEmpty(uid)) {
                // UID does not exist for data table
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.TAG_APP,
                            TAG
                                    + "saveContactData: ADD "
                                    + ((generatedUid) ? "new" : "provided")
                                    + " UID as data for an already existing item ="
                                    + _uid);
                }

                // No UID row was found, so a new row is attached to the existing raw contact id.
                collector.addInsert(ContentProviderOperation.newInsert(_contactTableUri)
                        .withValue(Data.RAW_CONTACT_ID, aItem.getId())
                        .withValue(Data.MIMETYPE, UID_MIME_TYPE).withValue(UID_DATA_TYPE, _uid)
                        .build());

            } else {
                // UID exists : UPDATE
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.TAG_APP,
                            TAG
                                    + "saveContactData: UPDATE "
                                    + ((generatedUid) ? "new" : "provided")
                                    + " UID as data for an already existing item ="
                                    + _uid);
                }

                // The selection matches every UID-typed row of this raw contact and rewrites its
                // data1 value.
                collector.addUpdate(ContentProviderOperation.newUpdate(_contactTableUri)
                        .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                                new String[] { aItem.getId(), UID_MIME_TYPE }).withValue(
                                UID_DATA_TYPE, _uid).build());
            }
        } else {
            // the contact is a new contact, ADD the data field
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP,
                        TAG + "saveContactData: ADD " + ((generatedUid) ? "new" : "provided")
                                + " UID as data for a new item =" + _uid);
            }

            // The back reference takes RAW_CONTACT_ID from the result of operation number
            // rawContactId in the same batch. That index must therefore point to the raw contact
            // insert queued earlier.
            collector.addInsert(ContentProviderOperation.newInsert(_contactTableUri)
                    .withValueBackReference(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, UID_MIME_TYPE).withValue(UID_DATA_TYPE, _uid).build());
        }
    }

    /**
     * Retrieve the data for this contact from Contact Data and search for a data that match
     * {@link #UID_MIME_TYPE} and read the data {@link #UID_DATA_TYPE}
     * 
     * @param cursor the java cursor from queries
     * @return the UID data found or null
     */
    private static String findUidFromContactDataTable(Cursor cursor) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "findUidFromContactDataTable");
        }
        String uid = null;

        // Scans from the first row and stops at the first row whose MIME type matches, ignoring
        // case. The cursor is left on that row, or past the end.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                    if (UID_MIME_TYPE.equalsIgnoreCase(mimeType)) {
                        uid = cursor.getString(cursor.getColumnIndex(UID_DATA_TYPE));
                        if (LOCAL_DEBUG) {
                            Log.d(CoreConfig.TAG_APP,
                                    TAG + "findUidFromContactDataTable: uid found in Contacts data="
                                            + uid);
                        }
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }

        // Null when the cursor is null, empty, or has no UID-typed row.
        return uid;
    }

    private String generateUid(PIMItem item) {
        String info1 = null;
        String info2 = null;
        String info3 = null;

        // Per the inline comments, index 0 is the first name and index 1 is the last name.
        String[] names = item.getStringArray(106, 0);
        if (names != null) {
            info2 = names[1]; // lastname
            info1 = names[0]; // firstname
        }

        int nbEmails = item.countValues(2);
        for (int i = 0; i < nbEmails; i++) {
            // Picks the first email whose attributes have the 0x80 bit set; if none qualifies,
            // info3 stays null.
            if ((item.getAttributes(2, i) & 0x80) > 0) {
                // EMail found
                info3 = item.getString(2, i);
                break;
            }
        }
        if (info3 == null) {
            // Without a qualifying email, the item id feeds the third attribute instead.
            info3 = item.getId();
        }

        UidCalculator uidCalc = new UidCalculator(_context);
        // The last name goes first. UidCalculator joins 10 characters derived from the names and
        // info3, 14 hex digits from the current time, and up to 16 characters from randomly
        // rotated device data. Repeated calls for the same contact therefore give different UIDs.
        return uidCalc.generateUid(info2, info1, info3);
    }

    @Override
    public void itemStatus(TSyncId id, int rc) {
        // nothing to do
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public void configure(Map<String, String> configMap) {
        // Boolean.parseBoolean returns false for null or for any text other than "true", ignoring
        // case, so a missing key selects the plain Data URI.
        String valueSyncAdapter = configMap.get("valueSyncAdapter");
        // default value = false
        boolean syncAdapter = Boolean.parseBoolean(valueSyncAdapter);
        if(syncAdapter) {
            // Adds the CALLER_IS_SYNCADAPTER query parameter set to "true", so the provider treats
            // these operations as coming from a sync adapter.
            _contactTableUri = ContactsContract.Data.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        } else {
            _contactTableUri = ContactsContract.Data.CONTENT_URI;
        }
    }

    @Override
    public void batchModeStart(List<String> aUsedColumns, IFields aPreferredData) {
        // Nothing to do

    }

    @Override
    public void batchModeEnd() {
        // Nothing to do

    }

    @Override
    public void delete(String myId) {
        // Nothing can be deleted here
    }

    @Override
    public void save(String myId, IFields fields, boolean isModifiable, String category) {
        // Nothing to save here
    }
}
