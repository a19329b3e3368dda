/*
 * Represents one Android raw contact as a PIM Contact whose values are addressed by numeric field
 * ids, and moves those values between the object and the ContactsContract provider. Reading starts
 * in createAndLoad: load(Cursor, boolean) takes the id, starred flag, version and sync account
 * from a raw-contacts row, then loadOthers queries every data row of that raw contact, fills the
 * fields and rejects an empty contact through checkItem. Writing starts when the sync engine fills
 * the object through the set and add methods and calls commit. save then picks a writable account
 * and either builds a brand-new raw contact in create or, in update, compares each existing data
 * row with the held values and queues updates, deletes and inserts. All provider operations are
 * queued on the list's batch collector between startSet and endSet, and three translation tables
 * convert between engine attribute bit flags and Android TYPE and PROTOCOL values.
 */
package com.vallevel.sync.client.connector.contact;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.devices.android.AndroidDevice;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.pim.BPimConnector;
import com.vallevel.sync.client.pim.TDataType;
import com.vallevel.sync.client.pim.api.Contact;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Multi-valued fields are arrays of TDataType that grow by one element per setter call, and single
 * values are plain strings. A contact built through the setters and one read by loadOthers
 * therefore share one representation, which create, update, getFields and the getters all read.
 */
public class BContact implements Contact {

    private static final String TAG = "SYNC - BContact - ";
    /**
     * Guards the verbose per-field logging and the timing log in createAndLoad, following the
     * connector-wide debug switch.
     */
    protected static final boolean LOCAL_DEBUG = BPimConnector.LOCAL_DEBUG;
    /**
     * load(Cursor, boolean) reads columns by the INDEX_* positions below, so any cursor passed to
     * createAndLoad must have been queried with this projection, or at least with these columns in
     * this order.
     */
    public static final String[] PROJ_RAW_CONTACTS = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.STARRED,
            ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.DIRTY, ContactsContract.RawContacts.DELETED };
    /**
     * Column positions in PROJ_RAW_CONTACTS; reordering the projection without changing these
     * makes load read the wrong columns.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_STARRED = 1;
    public static final int INDEX_VERSION = 2;
    public static final int INDEX_ACCOUNT_NAME = 3;
    public static final int INDEX_ACCOUNT_TYPE = 4;
    public static final int INDEX_SYNC1 = 5;
    public static final int INDEX_DIRTY = 6;
    public static final int INDEX_DELETED = 7;

    protected Context _context;
    /**
     * Holds -1 while the contact has no provider row, and save uses that value to choose create
     * over update. create then replaces it with whatever collector.addInsert returns, and update,
     * deleteContact and hashCode use it as the raw contact row id.
     */
    public long _rawContactId;
    /**
     * Starred flag as 0 or 1, written by setBoolean and read from the provider by load and
     * loadOthers; create and update write it to RawContacts.STARRED.
     */
    protected int _starred;
    /**
     * Each element carries the value in Data1, the Android TYPE in Type, a custom label in Label
     * and the primary flag in IsPrimary; addresses use Data1 to Data7 for their seven components
     * and IMs use Data2 for the protocol and Data3 for a label.
     */
    protected TDataType[] _phones, _emails, _ims, _urls, _relations, _dates, _address;
    /**
     * _name holds family, given, middle, prefix and suffix in Data1 to Data5; _org holds the
     * company in Data1 and the department in Data5, while the job title lives in _title.
     */
    protected TDataType _name, _org;
    /**
     * Birthday and anniversary are kept in the device string format produced by AndroidDevice, so
     * update compares them with the provider column directly, while getDate converts them back to
     * a long on request.
     */
    protected String _formattedName, _title, _note, _nickname, _anniversary, _birthday;
    protected String _phoneticFirstName, _phoneticLastName, _phoneticMiddleName;
    /**
     * Server id of the sync account this contact belongs to; load fills it from the account name
     * and type, and save passes it to the account controller to choose the writable account.
     */
    protected String _accountServerId;
    /**
     * Raw photo bytes, either the full-size display photo or the thumbnail blob, or whatever
     * addBinary received; getAttributes reports them as PNG or JPEG by their first bytes.
     */
    protected byte[] _photoData;
    /**
     * Holds the photo byte length recorded by addBinary and is reset to 0 by removeValue.
     */
    protected int _photoLengthHashCode = 0;
    /**
     * Local account id, resolved in create only when the list supports sync accounts and a
     * writable account is set; stays -1 otherwise.
     */
    protected long _accountId = -1;
    /**
     * Null until the raw contact id is known; load(Cursor, boolean) treats null as "not yet read
     * from a cursor", and load(IFields) and hashCode return early while it is null.
     */
    protected Uri _contactUri;
    /**
     * Owning list; supplies the provider URIs, the batch collector, the account controller and
     * several behaviour switches read throughout.
     */
    protected BAbstractContactList _pimList;
    /**
     * Set by save before create or update runs; create reads it to decide whether the new raw
     * contact carries an account name and type.
     */
    protected ContactAccount _writableAccount;
    /**
     * VERSION column of the raw contact as read by load; hashCode queries the provider when it is
     * still 0.
     */
    private int _rawContactVersion;

    /**
     * Sets of Android TYPE values this class accepts per multi-valued field; loadOthers drops rows
     * whose type is absent, and update only deletes surplus rows whose type is present.
     */
    protected SparseBooleanArray _phoneSupportedTypes, _emailSupportedTypes, _imSupportedTypes, _addrSupportedTypes, _urlSupportedTypes, _relationSupportedTypes,
            _dateSupportedTypes;
    /**
     * Values are compared with the provider's TYPE column; order does not matter for the
     * SparseBooleanArray, but the array length also sizes the per-type counters in update.
     */
    private static final Integer[] phoneTypes = { 2, 1, 3, 4, 5, 6, 7, 9, 11, 13, 17, 18, 8, 10, 12, 14, 15, 16, 19, 20, 0 };
    private static final Integer[] emailTypes = { 3, 1, 2, 4, 0 };
    private static final Integer[] addressTypes = { 3, 1, 2, 0 };
    private static final Integer[] imTypes = { 3, 1, 2, 0 };
    private static final Integer[] urlTypes = { 1, 2, 3, 4, 5, 6, 7 };
    private static final Integer[] relationTypes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0 };
    /**
     * Each of these type arrays is turned into a SparseBooleanArray in the constructor; a value
     * not listed reads back as false from get.
     */
    private static final Integer[] dateTypes = new Integer[] { 2, 0 };

    /**
     * Set only through setForUpdate.
     */
    protected boolean _forUpdate;

    /**
     * getFields sizes its scratch array from this length, so it must stay at least as long as the
     * number of ids getFields can emit, which is 21: 19 conditional ids plus 1315 and 1410.
     */
    public static final int[] _supportedFields = { 105, 106, 107, 109, 116, 108, 114, 103, 100, 101, 118, 117, 110, 1315, 1100, 1400, 1410,
            122, 123, 124, 125, 126 };

    /**
     * A negative raw contact id means "not yet known": the URI stays null, and load(Cursor,
     * boolean) then fills the id from the cursor.
     */
    public BContact(Context p_Context, long p_RawContactId, BAbstractContactList p_PIMList) {
        super();
        _context = p_Context;
        _rawContactId = p_RawContactId;
        _pimList = p_PIMList;

        // For id 42 this yields the list's raw contact URI with "/42" appended.
        _contactUri = (_rawContactId >= 0) ? contactUri(_rawContactId, _pimList) : null;
        // Each of the seven supported-type sets is built the same way: every value of the matching
        // static array is stored as true, and any other type reads back false.
        _phoneSupportedTypes = new SparseBooleanArray(phoneTypes.length);
        for (Integer i : phoneTypes) {
            _phoneSupportedTypes.put(i, true);
        }

        _emailSupportedTypes = new SparseBooleanArray(emailTypes.length);
        for (Integer i : emailTypes) {
            _emailSupportedTypes.put(i, true);
        }

        _imSupportedTypes = new SparseBooleanArray(imTypes.length);
        for (Integer i : imTypes) {
            _imSupportedTypes.put(i, true);
        }

        _addrSupportedTypes = new SparseBooleanArray(addressTypes.length);
        for (Integer i : addressTypes) {
            _addrSupportedTypes.put(i, true);
        }

        _urlSupportedTypes = new SparseBooleanArray(urlTypes.length);
        for (Integer i : urlTypes) {
            _urlSupportedTypes.put(i, true);
        }

        _relationSupportedTypes = new SparseBooleanArray(relationTypes.length);
        for (Integer i : relationTypes) {
            _relationSupportedTypes.put(i, true);
        }

        _dateSupportedTypes = new SparseBooleanArray(dateTypes.length);
        for (Integer i : dateTypes) {
            _dateSupportedTypes.put(i, true);
        }
    }

    /**
     * Appends the raw id to the list's raw contact URI; parseContactUri reverses this.
     */
    public static Uri contactUri(long rawContactId, BAbstractContactList p_PIMList) {
        return ContentUris.withAppendedId(p_PIMList._rawContactUri, rawContactId);
    }

    /**
     * Reads the last path segment as a long, so a URI built by contactUri for id 42 gives back 42;
     * a non-numeric or missing last segment makes Long.parseLong throw NumberFormatException.
     */
    public static long parseContactUri(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Every value is trimmed before storing, so a null value throws NullPointerException; ids
     * outside the listed eight are ignored silently.
     */
    private void setString(int fld, String value) {
        switch (fld) {
        case 105: // formatted name
            _formattedName = value.trim();
            break;
        case 116: // title
            _title = value.trim();
            break;
        case 108: // note
            // Notes also get Windows line ends folded to "\n", so "  a\r\nb " is stored as "a\nb",
            // which keeps later comparisons in update from seeing a difference in line ends only.
            _note = value.trim().replace("\r\n", "\n");
            break;
        case 107: // nickname
            _nickname = value.trim();
            break;
        case 122:
            _phoneticFirstName = value.trim();
            break;
        case 123:
            _phoneticLastName = value.trim();
            break;
        case 124:
            _phoneticMiddleName = value.trim();
            break;
        case 1410: // account server id
            _accountServerId = value.trim();
            break;
        }
    }

    /**
     * Plain lookup mirroring setString; ids other than the eight stored strings give null.
     */
    private String getString(int fld) {
        switch (fld) {
        case 105:
            return _formattedName;
        case 116:
            return _title;
        case 108:
            return _note;
        case 107:
            return _nickname;
        case 122:
            return _phoneticFirstName;
        case 123:
            return _phoneticLastName;
        case 124:
            return _phoneticMiddleName;
        case 1410:
            return _accountServerId;
        }
        // Reached for every id that is not a single stored string, including multi-valued ids.
        return null;
    }

    /**
     * Converts the engine's long date to the device string with
     * AndroidDevice.birthdayToDeviceFormat for both birthday and anniversary; other ids are
     * ignored.
     */
    public void setDate(int fld, long date) {
        switch (fld) {
        case 101: // birthday
            // The device string is what create and update write to Event.START_DATE unchanged.
            _birthday = AndroidDevice.birthdayToDeviceFormat(date);
            break;
        case 118: // anniversary
            _anniversary = AndroidDevice.birthdayToDeviceFormat(date);
            break;
        }

    }

    /**
     * Converts the stored device string back to a long; any id other than birthday or anniversary
     * yields 0.
     */
    public long getDate(int fld) {
        switch (fld) {
        case 101:
            return AndroidDevice.birthdayFromDeviceFormat(_birthday);
        case 118:
            return AndroidDevice.birthdayFromDeviceFormat(_anniversary);
        }

        return 0;

    }

    /**
     * Only changes the note on devices whose manufacturer reports HTC; elsewhere the input comes
     * back unchanged.
     */
    public String filterContactNote(String p_Note) {
        String note = p_Note;

        // Strip out the HTC specific data appended to the note
        if (DeviceTools.getManufacturer().equalsIgnoreCase("HTC")) {
            // Everything from the first marker onwards is cut, so "Call back<HTCData>..." becomes
            // "Call back"; a note without the marker is returned whole.
            int index = note.indexOf("<HTCData>");

            if (index >= 0) {
                note = note.substring(0, index);
            }
        }

        return note;
    }

    /**
     * Single-valued ids ignore a_Index; multi-valued ids return Data1 of the entry at a_Index, or
     * null when the field is empty or the index is past its end.
     */
    @Override
    public String getString(int a_UID, int a_Index) {
        TDataType[] array;

        // Ids not listed here, such as name (106) or organization (109), give null; those are read
        // through getStringArray.
        switch (a_UID) {
        case 105:
        case 116:
        case 107:
        case 122:
        case 123:
        case 124:
            return getString(a_UID);
        // For multi-valued fields Data1 holds the main value: the number, address, IM handle, URL,
        // relation name or event date.
        case 114:
        case 103:
        case 1100:
        case 117:
        case 125:
        case 126:
            array = getDataType(a_UID);
            if (array != null && array.length > a_Index)
                return array[a_Index].Data1;
            else
                return null;
        // Address Data1 is the PO box component; the full address comes from getStringArray.
        case 100:
            array = getDataType(a_UID);
            if (array != null && array.length > a_Index)
                return array[a_Index].Data1;
            else
                return null;
        // The account server id is returned as held, with no trimming or filtering beyond what
        // setString did.
        case 1410:
            return getString(a_UID);
        // Notes are passed through filterContactNote on read, so the engine receives the note
        // without device-specific trailers.
        case 108:
            return filterContactNote(getString(a_UID));
        }
        return null;
    }

    /**
     * Returns the held array itself, so callers that change its elements change this contact; ids
     * other than the seven multi-valued fields give null.
     */
    public TDataType[] getDataType(int fld) {
        switch (fld) {
        case 114: // phone
            return _phones;
        case 103: // email
            return _emails;
        case 1100: // IM
            return _ims;
        case 100: // address
            return _address;
        case 117: // url
            return _urls;
        case 125: // relation
            return _relations;
        case 126: // dates
            return _dates;
        }
        return null;
    }

    /**
     * Only the top twelve bits of the attribute select the protocol; the low bits carry type and
     * primary flags and are ignored here. For attributs 0x00800208 the masked value is 0x00800000,
     * which selects MSN.
     */
    private TImData getImData(int attributs, String p_Value) {
        // When no protocol bit or more than one is set, the masked value matches no case and the
        // protocol becomes -1.
        int imType = attributs & 0xfff00000;
        TImData imData = new TImData(p_Value);

        switch (imType) {
        case 0x00100000:
            imData.protocol = Im.PROTOCOL_AIM;
            break;
        case 0x00800000:
            imData.protocol = Im.PROTOCOL_MSN;
            break;
        case 0x04000000:
            imData.protocol = Im.PROTOCOL_YAHOO;
            break;
        case 0x40000000:
            imData.protocol = Im.PROTOCOL_SKYPE;
            break;
        case 0x20000000:
            imData.protocol = Im.PROTOCOL_QQ;
            break;
        case 0x10000000:
            imData.protocol = Im.PROTOCOL_GOOGLE_TALK;
            break;
        case 0x00200000:
            imData.protocol = Im.PROTOCOL_ICQ;
            break;
        case 0x00400000:
            imData.protocol = Im.PROTOCOL_JABBER;
            break;
        case 0x80000000:
            imData.protocol = Im.PROTOCOL_NETMEETING;
            break;
        default:
            // -1 is later stored as the string "-1" in Data2, and getAttributeFromTypeAndProtocol
            // maps that string to 131072 alone.
            imData.protocol = -1;
        }

        return imData;
    }

    /**
     * Inverse of getImData combined with the type bits: the type maps to one low bit value and the
     * protocol string to one high bit, and the result ORs both.
     */
    private int getAttributeFromTypeAndProtocol(int type, String p_Protocol) {
        int typeAtt;
        switch (type) {
        case Im.TYPE_CUSTOM:
            typeAtt = 131072;
            break;
        case Im.TYPE_HOME:
            typeAtt = 8;
            break;
        case Im.TYPE_WORK:
            typeAtt = 512;
            break;
        case Im.TYPE_OTHER:
            typeAtt = 32;
            break;
        default:
            typeAtt = 0;
        }

        // A null protocol, or a protocol value not listed below, leaves only the type bits; for
        // Im.TYPE_WORK with the string form of Im.PROTOCOL_SKYPE the result is 512 | 0x40000000.
        int protocolAtt = 0;
        if (p_Protocol != null) {
            // The protocol comes from the provider or from Data2 as a decimal string; a
            // non-numeric string makes parseInt throw NumberFormatException.
            switch (Integer.parseInt(p_Protocol)) {
            case -1:
                // "-1" returns only 131072 and drops the type bits, so such an IM is always
                // handled as custom.
                return 131072;
            case Im.PROTOCOL_AIM:
                protocolAtt = 0x00100000;
                break;
            case Im.PROTOCOL_MSN:
                protocolAtt = 0x00800000;
                break;
            case Im.PROTOCOL_YAHOO:
                protocolAtt = 0x04000000;
                break;
            case Im.PROTOCOL_SKYPE:
                protocolAtt = 0x40000000;
                break;
            case Im.PROTOCOL_QQ:
                protocolAtt = 0x20000000;
                break;
            case Im.PROTOCOL_GOOGLE_TALK:
                protocolAtt = 0x10000000;
                break;
            case Im.PROTOCOL_ICQ:
                protocolAtt = 0x00200000;
                break;
            case Im.PROTOCOL_JABBER:
                protocolAtt = 0x00400000;
                break;
            case Im.PROTOCOL_NETMEETING:
                protocolAtt = 0x80000000;
                break;
            }
        }

        // The type bits and the protocol bits never overlap, so OR-ing them keeps both readable by
        // getImData and getAndroidAttribute.
        return typeAtt | protocolAtt;
    }

    /**
     * Stores a whole array for one of the seven multi-valued ids; the set methods call it with the
     * grown array that setData returns, and other ids are ignored.
     */
    private void setDataType(int fld, TDataType[] dataType) {
        switch (fld) {
        case 114:
            _phones = dataType;
            break;
        case 103:
            _emails = dataType;
            break;
        case 1100:
            _ims = dataType;
            break;
        case 100:
            _address = dataType;
            break;
        case 117:
            _urls = dataType;
            break;
        case 125:
            _relations = dataType;
            break;
        case 126:
            _dates = dataType;
            break;
        }
    }

    /**
     * Returns the engine attribute of one entry: the type bits from the translation tables, plus
     * 0x80 when the entry is primary. A primary phone of Phone.TYPE_WORK gives 512 | 0x80 = 640;
     * an out-of-range index or unknown id gives 0.
     */
    @Override
    public int getAttributes(int a_UID, int a_Index) {
        TDataType[] array;

        switch (a_UID) {
        case 114:
        case 103:
        case 117:
        case 125:
        case 126:
            array = getDataType(a_UID);
            if (array != null && array.length > a_Index) {
                int attType = getAttributeFromType(a_UID, array[a_Index].Type);
                // 0x80 is the same primary bit that setString and setStringArray strip off when
                // reading attributes back in.
                return (array[a_Index].IsPrimary) ? attType | 0x80 : attType;
            } else
                return 0;
        case 1100:
            array = getDataType(a_UID);
            if (array != null && array.length > a_Index) {
                int attType = getAttributeFromTypeAndProtocol(array[a_Index].Type, array[a_Index].Data2);
                return (array[a_Index].IsPrimary) ? attType | 0x80 : attType;
            } else
                return 0;
        case 100:
            array = getDataType(a_UID);
            if (array != null && array.length > a_Index) {
                int attType = getAttributeFromType(a_UID, array[a_Index].Type);
                return (array[a_Index].IsPrimary) ? attType | 0x80 : attType;
            } else
                return 0;
        case 110: // photo: 2 = PNG, 1 = JPEG
            // A photo that is not recognised as PNG is reported as JPEG, without further checks of
            // its content.
            if (_photoData != null && _photoData.length > 0) {
                if (isPngPhoto())
                    return 2;
                else
                    return 1;

            }
            return 0;
        }
        return 0;
    }

    /**
     * Needs at least eight bytes; a shorter array or a null one counts as not PNG.
     */
    private boolean isPngPhoto() {
        // PNG signature: 89 50 4E 47 0D 0A 1A 0A

        if (_photoData != null && _photoData.length >= 8 && _photoData[0] == (byte) 0x89 && _photoData[1] == (byte) 0x50 && _photoData[2] == (byte) 0x4E
                && _photoData[3] == (byte) 0x47 && _photoData[4] == (byte) 0x0D && _photoData[5] == (byte) 0x0A && _photoData[6] == (byte) 0x1A
                && _photoData[7] == (byte) 0x0A) {
            // Only an exact match on all eight leading bytes gives true.
            return true;
        }

        return false;
    }

    /**
     * Lists the ids that currently have a value, in a fixed order, followed by favorite and
     * account server id. Name and organization count as present as soon as their object exists,
     * even if all its strings are empty.
     */
    @Override
    public int[] getFields() {
        // Scratch array sized from _supportedFields; at most 21 slots are filled, so the trim
        // below always runs with today's lists.
        int[] fields = new int[_supportedFields.length];
        int i = 0;

        // Strings and arrays count only when non-empty, matching countValues, so the engine never
        // sees an id whose count is 0, except 1410 below.
        if (_formattedName != null && _formattedName.length() > 0)
            fields[i++] = 105;
        // _name and _org are checked for existence only, unlike the string fields.
        if (_name != null)
            fields[i++] = 106;
        if (_nickname != null && _nickname.length() > 0)
            fields[i++] = 107;
        if (_org != null)
            fields[i++] = 109;
        if (_title != null && _title.length() > 0)
            fields[i++] = 116;
        if (_phones != null && _phones.length > 0)
            fields[i++] = 114;
        if (_emails != null && _emails.length > 0)
            fields[i++] = 103;
        if (_ims != null && _ims.length > 0)
            fields[i++] = 1100;
        if (_note != null && _note.length() > 0)
            fields[i++] = 108;
        if (_address != null && _address.length > 0)
            fields[i++] = 100;
        if (_birthday != null && _birthday.length() > 0)
            fields[i++] = 101;
        if (_relations != null && _relations.length > 0)
            fields[i++] = 125;
        if (_dates != null && _dates.length > 0)
            fields[i++] = 126;
        if (_anniversary != null && _anniversary.length() > 0)
            fields[i++] = 118;
        if (_urls != null && _urls.length > 0)
            fields[i++] = 117;
        if (_phoneticFirstName != null && _phoneticFirstName.length() > 0)
            fields[i++] = 122;
        if (_phoneticLastName != null && _phoneticLastName.length() > 0)
            fields[i++] = 123;
        if (_phoneticMiddleName != null && _phoneticMiddleName.length() > 0)
            fields[i++] = 124;

        if (_photoData != null && _photoData.length > 0)
            fields[i++] = 110;
        // Mandatory fields: favorite status and account server id
        fields[i++] = 1315;
        // 1410 is emitted even when no server id is held, in which case countValues(1410) reports
        // 0.
        fields[i++] = 1410;

        // Copies the filled prefix into an array of exact size, so callers can use the array
        // length as the field count.
        if (i < fields.length) {
            int[] ftmp = new int[i];
            for (int j = 0; j < ftmp.length; j++) {
                ftmp[j] = fields[j];
            }
            fields = ftmp;
        }

        return fields;
    }

    /**
     * Returns 0 or 1 for single values and the array length for multi-valued fields; an empty
     * string or empty array counts as 0 just like null.
     */
    @Override
    public int countValues(int a_UID) {
        switch (a_UID) {
        case 105:
            if (_formattedName == null || _formattedName.length() == 0)
                return 0;
            return 1;
        case 106:
            if (_name == null)
                return 0;
            return 1;
        case 109:
            if (_org == null)
                return 0;
            return 1;
        case 116:
            if (_title == null || _title.length() == 0)
                return 0;
            return 1;
        case 108:
            if (_note == null || _note.length() == 0)
                return 0;
            return 1;
        case 107:
            if (_nickname == null || _nickname.length() == 0)
                return 0;
            return 1;
        case 101:
            if (_birthday == null || _birthday.length() == 0)
                return 0;
            return 1;
        case 118:
            if (_anniversary == null || _anniversary.length() == 0)
                return 0;
            return 1;
        case 110:
            if (_photoData == null || _photoData.length == 0)
                return 0;
            return 1;
        case 114:
            if (_phones == null || _phones.length == 0)
                return 0;
            return _phones.length;
        case 103:
            if (_emails == null || _emails.length == 0)
                return 0;
            return _emails.length;
        // IMs, URLs, relations and dates check null only, but an empty array still gives 0 through
        // its length.
        case 1100:
            if (_ims == null)
                return 0;
            return _ims.length;
        case 117:
            if (_urls == null)
                return 0;
            return _urls.length;
        case 100:
            if (_address == null || _address.length == 0)
                return 0;
            return _address.length;
        case 125:
            if (_relations == null)
                return 0;
            return _relations.length;
        case 126:
            if (_dates == null)
                return 0;
            return _dates.length;
        // Favorite always has exactly one value, the 0 or 1 starred flag.
        case 1315:
            return 1;
        case 1410:
            // TextUtils.isEmpty treats both null and "" as absent.
            return (TextUtils.isEmpty(_accountServerId)) ? 0 : 1;
        case 122:
            if (_phoneticFirstName == null || _phoneticFirstName.length() == 0)
                return 0;
            return 1;
        case 123:
            if (_phoneticLastName == null || _phoneticLastName.length() == 0)
                return 0;
            return 1;
        case 124:
            if (_phoneticMiddleName == null || _phoneticMiddleName.length() == 0)
                return 0;
            return 1;
        }

        return 0;
    }

    /**
     * The raw contact id as text; "-1" for a contact that has not been created yet.
     */
    @Override
    public String getId() {
        return Long.toString(_rawContactId);
    }

    /**
     * 0 unless load(Cursor, boolean) read the VERSION column.
     */
    @Override
    public int getRawContactVersion() {
        return _rawContactVersion;
    }

    // Low level modification
    public void create(IFields fields) {
        // Builds the insert of a new raw contact and all its data rows as one set. Data inserts
        // refer to the raw contact by back-reference, so the raw contact insert must be the first
        // operation added after startSet.
        IBatchModeCollector collector = _pimList.getBatchModeCollector();
        // idx is the batch position the raw contact insert will occupy; each
        // withValueBackReference(RAW_CONTACT_ID, idx) below fills RAW_CONTACT_ID with the id that
        // insert produces.
        int idx = collector.startSet();
        // Every data insert goes to the generic Data table and distinguishes its kind by the
        // MIMETYPE value.
        final Uri dataUri = _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI);
        Uri rawContactUri = null;

        ContentProviderOperation.Builder builder;
        // Debug-only trace of the account chosen by save.
        if (_writableAccount != null && CoreConfig.DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "create: " + "account = " + _writableAccount.toString());
        }

        // Raw contact columns for the insert; the capacity is a hint, and ContentValues grows if
        // more are added.
        ContentValues cv = new ContentValues(4);
        // SYNC1 is set to 1 only in native account mode; update applies the same rule to existing
        // contacts.
        if (_pimList._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {
            cv.put(RawContacts.SYNC1, 1);

        }

        // The starred flag is written on creation regardless of field support, unlike update which
        // checks field 1315.
        cv.put(RawContacts.STARRED, _starred);
        // Both the account type and name are needed to bind the contact to an account; with either
        // missing the contact goes to the list's own raw contact URI without account columns.
        if (_writableAccount != null && _writableAccount.type != null && _writableAccount.name != null) {
            cv.put(RawContacts.ACCOUNT_TYPE, _writableAccount.type);
            cv.put(RawContacts.ACCOUNT_NAME, _writableAccount.name);

            // The generic RawContacts URI is used here because the account columns in cv decide
            // where the row belongs.
            rawContactUri = _pimList.addCallerIsSyncAdapter(RawContacts.CONTENT_URI);
            builder = ContentProviderOperation.newInsert(rawContactUri).withValues(cv);

            // Resolves the local account id only for lists that support sync accounts; otherwise
            // _accountId keeps its previous value.
            if (_pimList._bSupportSyncAccount) {
                _accountId = AccountTools.getAccountLocalId(new ContactAccount(_context, _writableAccount.name, _writableAccount.type));
            }
        } else {
            // Without a writable account the insert uses the list's raw contact URI, as update and
            // deleteContact do.
            final Uri uri = _pimList.addCallerIsSyncAdapter(_pimList._rawContactUri);
            builder = ContentProviderOperation.newInsert(uri).withValues(cv);
        }

        // The value addInsert returns becomes the raw contact id of this object, which later
        // update and deleteContact calls use as a row id.
        _rawContactId = collector.addInsert(builder.build());

        // Phonetic names are written in the same structured-name row, so they are only stored by
        // create when _name is present.
        if (_name != null) {
            builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, _name.Data1)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, _name.Data2)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, _name.Data3)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, _name.Data4)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, _name.Data5)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, _phoneticFirstName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, _phoneticLastName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, _phoneticMiddleName);
            collector.addInsert(builder.build());
        }

        // A nickname is inserted when non-null, even if empty; getFields and countValues treat an
        // empty one as absent.
        if (_nickname != null) {
            builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, _nickname);

            collector.addInsert(builder.build());
        }

        // Company, department and title share one organization row, so the row is written when
        // either part exists, with TYPE_WORK as its type.
        if (_org != null || _title != null) {
            builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, (_org != null ? _org.Data1 : null))
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, _title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, (_org != null ? _org.Data5 : null))
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);

            collector.addInsert(builder.build());
        }

        // The note is stored as held; the HTC trailer filter only applies when reading through
        // getString.
        if (_note != null) {
            builder = ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, _note);

            collector.addInsert(builder.build());
        }
        // Phones are filtered by isSupportedFieldForAttribute, so a custom-type phone is only
        // written when the list also reports a grouping field for phones.
        if (_phones != null) {
            for (TDataType mPhone : _phones) {
                int attr = getAttributeFromType(114, mPhone.Type);
                // Entries whose type attribute the engine does not support are not written, so the
                // device keeps no copy of them.
                if (isSupportedFieldForAttribute(fields, 114, attr)) {
                    builder = ContentProviderOperation
                            .newInsert(dataUri)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, idx)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mPhone.Data1)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, mPhone.Type)
                            .withValue(ContactsContract.Data.IS_PRIMARY, mPhone.IsPrimary ? 1 : 0)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, mPhone.IsPrimary ? 1 : 0);

                    // A label is written only when non-empty, so an empty label leaves the
                    // provider default in place.
                    if (mPhone.Label != null && mPhone.Label.length() > 0) {
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, mPhone.Label);
                    }

                    collector.addInsert(builder.build());
                }
            }
        }

        // Same filtering and column pattern as phones, using the email attribute table.
        if (_emails != null) {
            for (TDataType mEmail : _emails) {
                int attr = getAttributeFromType(103, mEmail.Type);
                if (isSupportedFieldForAttribute(fields, 103, attr)) {
                    builder = ContentProviderOperation
                            .newInsert(dataUri)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, idx)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, mEmail.Data1)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, mEmail.Type)
                            .withValue(ContactsContract.Data.IS_PRIMARY, mEmail.IsPrimary ? 1 : 0)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, mEmail.IsPrimary ? 1 : 0);

                    if (mEmail.Label != null && mEmail.Label.length() > 0) {
                        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, mEmail.Label);
                    }

                    collector.addInsert(builder.build());
                }
            }
        }
        // For IMs Data1 is the handle, Data2 the protocol as a decimal string, Data3 the value
        // written to Im.LABEL, and Label the custom protocol name.
        if (_ims != null) {
            for (TDataType mIm : _ims) {
                // The attribute combines type and protocol bits, so support is checked per type
                // and protocol pair.
                int attr = getAttributeFromTypeAndProtocol(mIm.Type, mIm.Data2);
                if (isSupportedFieldForAttribute(fields, 1100, attr)) {
                    builder = ContentProviderOperation
                            .newInsert(dataUri)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, idx)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.TYPE, mIm.Type)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, mIm.Data1)
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, mIm.Data2)
                            .withValue(ContactsContract.Data.IS_PRIMARY, mIm.IsPrimary ? 1 : 0)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, mIm.IsPrimary ? 1 : 0)
                            .withValue(ContactsContract.CommonDataKinds.Im.LABEL, mIm.Data3);

                    // The custom protocol column is only filled when a label was given, which
                    // setStringArray does from its second value.
                    if (mIm.Label != null && mIm.Label.length() > 0) {
                        builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, mIm.Label);
                    }

                    collector.addInsert(builder.build());
                }
            }
        }
        // Addresses are inserted without an attribute support check; Data1 to Data7 map to PO box,
        // neighborhood, street, city, region, postcode and country.
        if (_address != null) {
            for (TDataType mAddr : _address) {
                builder = ContentProviderOperation
                        .newInsert(dataUri)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, idx)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, mAddr.Type)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, mAddr.Data1)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, mAddr.Data2)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mAddr.Data3)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, mAddr.Data4)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, mAddr.Data5)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mAddr.Data6)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, mAddr.Data7)
                        .withValue(ContactsContract.Data.IS_PRIMARY, mAddr.IsPrimary ? 1 : 0)
                        .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, mAddr.IsPrimary ? 1 : 0);

                collector.addInsert(builder.build());
            }

        }
        // The photo bytes are inserted as held; update replaces them in place when a photo row
        // exists.
        if (_photoData != null) {
            builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, _photoData);

            collector.addInsert(builder.build());
        }
        // Birthday and anniversary are already in device format, set by setDate or read from the
        // provider, so they are written without conversion.
        if (_birthday != null) {
            builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, _birthday)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);

            collector.addInsert(builder.build());
        }
        if (_anniversary != null) {
            builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, _anniversary)
                    .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);

            collector.addInsert(builder.build());
        }
        // Each relation becomes its own row with its type and, when non-empty, its custom label.
        if (_relations != null) {
            for (TDataType mRelation : _relations) {
                builder = ContentProviderOperation
                        .newInsert(dataUri)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Relation.NAME, mRelation.Data1)
                        .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, mRelation.Type);

                if (mRelation.Label != null && mRelation.Label.length() > 0) {
                    builder.withValue(ContactsContract.CommonDataKinds.Relation.LABEL, mRelation.Label);
                }

                collector.addInsert(builder.build());
            }
        }
        // Dates hold the engine format in Data1, so each is converted with eventDateToDeviceFormat
        // before writing; loadOthers does the reverse on read.
        if (_dates != null) {
            for (TDataType mDates : _dates) {
                builder = ContentProviderOperation
                        .newInsert(dataUri)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, AndroidDevice.eventDateToDeviceFormat(mDates.Data1))
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, mDates.Type);

                if (mDates.Label != null && mDates.Label.length() > 0) {
                    builder.withValue(ContactsContract.CommonDataKinds.Event.LABEL, mDates.Label);
                }

                collector.addInsert(builder.build());
            }
        }
        // Websites are written with their primary flag but without a label.
        if (_urls != null) {
            for (TDataType mUrl : _urls) {
                builder = ContentProviderOperation
                        .newInsert(dataUri)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, idx)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, mUrl.Data1)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, mUrl.Type)
                        .withValue(ContactsContract.Data.IS_PRIMARY, mUrl.IsPrimary ? 1 : 0)
                        .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, mUrl.IsPrimary ? 1 : 0);

                collector.addInsert(builder.build());
            }
        }

        // The optional extra PIM handler gets the same back-reference index, so its rows attach to
        // the new raw contact too.
        if (_pimList.mListIAdditionalPIM != null) {
            _pimList.mListIAdditionalPIM.saveContactData(this, null, idx);
        }

        // Closes the set opened by startSet; every operation above belongs to it.
        collector.endSet();

    }

    // Low level modification
    public void update(IFields fields, boolean a_UpdateServer) {
        // Per-type occurrence counters: the nth device row of a type is matched with the nth held
        // entry of that type. SparseIntArray.get returns 0 for a missing key, so the first home
        // phone row counts 1 and maps to index 0, the second counts 2 and maps to index 1, and a
        // third finds no held entry and is deleted.
        SparseIntArray phoneCounts = new SparseIntArray(phoneTypes.length);
        SparseIntArray emailCounts = new SparseIntArray(emailTypes.length);
        SparseIntArray imCounts = new SparseIntArray(imTypes.length);
        SparseIntArray urlCounts = new SparseIntArray(urlTypes.length);
        SparseIntArray relationCounts = new SparseIntArray(relationTypes.length);
        SparseIntArray dateCounts = new SparseIntArray(dateTypes.length);

        // Supported sub components of the ADDRESS and NAME fields
        boolean[] supportedAddress = fields.getSupportedComponents(100);
        // Component flags follow the Data order: address indexes 0 to 6 are PO box to country, and
        // name indexes 0 to 4 are family, given, middle, prefix and suffix.
        boolean[] supportName = fields.getSupportedComponents(106);

        // Data operations in update target existing rows by id, so only inserts use this base URI.
        final Uri dataUri = _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI);

        // Get all data elements of the contact
        if (CoreConfig.CALLS_SQL_DEBUG) {
            SqlTools.logCall(TAG, "update query uri=" + Data.CONTENT_URI, StackTools.caller());
        }

        // All columns of every data row of this raw contact are read, so each branch below can
        // pick its typed columns by name.
        Cursor cursor = _context.getContentResolver().query(dataUri, null, Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(_rawContactId) }, null);
        // A null cursor and a raw contact without data rows are both handled by create, which
        // makes a new raw contact and replaces _rawContactId.
        if (cursor == null) {
            // This contact no longer exists so create the new one
            create(fields);
            return;
        } else if (!cursor.moveToFirst()) {
            cursor.close();

            // This contact no longer exists so create the new one
            create(fields);
            return;
        }

        // Held entries matched to a device row; the insert pass after the scan skips them, so only
        // unmatched entries become new rows.
        ArrayList<TDataType> usedData = new ArrayList<TDataType>(cursor.getCount());
        // Every address row seen, with a flag telling whether it matched a held address; unmatched
        // rows are later reused for unmatched held addresses or deleted.
        ArrayList<TDataId> addrIdList = new ArrayList<TDataId>(4);
        // Each flag marks that a single-valued kind has been handled by one device row. Later rows
        // of the same kind fall through every branch and are left as they are, and a flag still
        // false after the scan triggers an insert.
        boolean fullName = false;
        boolean phoneticFirstName = false;
        boolean phoneticLastName = false;
        boolean phoneticMiddleName = false;
        boolean photo = false;
        boolean org = false;
        boolean birthday = false;
        boolean anniversary = false;
        boolean nickname = false;
        boolean note = false;
        // The same collector create uses; create also runs inside this call path when the contact
        // has vanished, and it opens its own set.
        IBatchModeCollector collector = _pimList.getBatchModeCollector();
        // Unlike create, the set is opened with the raw contact id, because every operation here
        // targets an existing raw contact.
        collector.startSet(String.valueOf(_rawContactId));

        ContentProviderOperation.Builder builder;

        try {
            // Each row is dispatched on its MIME type; the first matching branch wins, so order
            // matters for single-valued kinds whose flag is already set.
            do {
                String mimetype = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                String lvalue, mlabel = null;
                int ltype;
                boolean lprimary;
                long dataId;

                // Only the first organization row is handled; once org is true, later organization
                // rows match no branch.
                if (!org && Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    ltype = cursor.getInt(cursor.getColumnIndex(Organization.TYPE));
                    // When the engine restricts organization types and this row's type is not
                    // supported, the row is neither changed nor counted, so org stays false and a
                    // held organization is inserted as a new row after the scan.
                    if (fields.hasAttributes(109)
                            && fields.isSupported(109, getAttributeFromType(109, ltype)) == false) {
                        // not supported! do nothing for this subentry!
                    } else if (_org == null && _title == null) {
                        // With no company and no title held, the row is deleted and org is set so
                        // no insert follows.
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: remove ORG");
                        collector.addDelete(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                        org = true;
                    } else {
                        // The title is read into mlabel only for comparison with _title.
                        lvalue = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
                        mlabel = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
                        String department = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT));
                        // TextUtils.equals treats two nulls as equal, so a row is rewritten only
                        // when company, title or department really differ.
                        if (!TextUtils.equals((_org != null ? _org.Data1 : null), lvalue) || !TextUtils.equals(_title, mlabel)
                                || !TextUtils.equals((_org != null ? _org.Data5 : null), department)) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: ORG=" + (_org != null ? _org.Data1 : null) + ", TITLE=" + _title + ", DEPARTMENT="
                                        + (_org != null ? _org.Data5 : null));
                            // The rewrite sets all three parts and forces TYPE_WORK, matching what
                            // create inserts.
                            builder = ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId)))
                                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, (_org != null ? _org.Data1 : null))
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, _title)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, (_org != null ? _org.Data5 : null))
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
                            collector.addUpdate(builder.build());
                        }
                        // Marked handled whether or not an update was queued, so no second
                        // organization row is inserted.
                        org = true;
                    }

                } else if (!nickname && Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype) && fields.isSupported(107, 0)) {
                    // Nickname rows are only considered when field 107 is supported at all;
                    // otherwise they stay untouched.
                    dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    ltype = cursor.getInt(cursor.getColumnIndex(Nickname.TYPE));
                    // Rows of an unsupported nickname type are skipped and nickname stays false.
                    if (fields.hasAttributes(107)
                            && fields.isSupported(107, getAttributeFromType(107, ltype)) == false) {
                        // not supported! do nothing for this subentry!
                    } else if (_nickname != null) {
                        // The update is queued only when the stored name is null or differs
                        // exactly from the held one.
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: update NICKNAME " + _nickname);
                        lvalue = cursor.getString(cursor.getColumnIndex(Nickname.NAME));
                        // Comparison is case-sensitive, so a change of case alone rewrites the
                        // row.
                        if (lvalue == null || !lvalue.equals(_nickname)) {
                            collector.addUpdate(ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId)))
                                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, _nickname).build());
                        }

                        // Marks the nickname handled so the insert pass does not add a duplicate.
                        nickname = true;
                    } else {
                        // With no held nickname the row is deleted, and since the flag stays false
                        // every further nickname row is deleted too.
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: remove NICKNAME");
                        collector.addDelete(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                    }

                } else if (!note && Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype) && fields.isSupported(108, 0)) {
                    // Notes follow the nickname pattern: update when different, delete when no
                    // note is held.
                    dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    // A held note is compared exactly, including its line ends normalised by
                    // setString.
                    if (_note != null) {
                        String currentNote = cursor.getString(cursor.getColumnIndex(Note.NOTE));
                        // A stored null counts as different, so the held note is written over it.
                        if (currentNote == null || currentNote.equals(_note) == false) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: update NOTE " + _note);
                            collector.addUpdate(ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId)))
                                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, _note).build());
                        }
                        note = true;
                    } else {
                        // No note held: the row is deleted, and any further note rows are deleted
                        // as well because note stays false.
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: remove NOTE");
                        collector.addDelete(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                    }

                } else if (!fullName && StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // Only the first structured-name row is compared; later ones fall through once
                    // fullName is true.
                    dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    // When a name is held, each supported component is compared with the row; when
                    // none is held, the row is deleted.
                    if (_name != null) {
                        String firstName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                        String lastName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                        String mnName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME));
                        String prefix = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX));
                        String suffix = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX));

                        // Stays true while all supported components are unchanged
                        boolean fullNameUpdated = true;

                        // A component is compared only when supported and when at least one side
                        // is non-null, so two nulls count as equal. With family "Doe" on both
                        // sides and given "Ann" held but null on the device, the second check
                        // clears the flag and the row is rewritten.
                        if (supportName[0]) {
                            if (_name.Data1 != null || lastName != null) {
                                if (lastName == null || lastName.equals(_name.Data1) == false) {
                                    fullNameUpdated = false;
                                }
                            }
                        }

                        // Each later check runs only while nothing has differed yet, so comparison
                        // stops at the first difference.
                        if (fullNameUpdated && supportName[1] && (_name.Data2 != null || firstName != null)) {
                            if (firstName == null || firstName.equals(_name.Data2) == false) {
                                fullNameUpdated = false;
                            }
                        }

                        if (fullNameUpdated && supportName[2] && (_name.Data3 != null || mnName != null)) {
                            if (mnName == null || mnName.equals(_name.Data3) == false) {
                                fullNameUpdated = false;
                            }
                        }

                        if (fullNameUpdated && supportName[3] && (_name.Data4 != null || prefix != null)) {
                            if (prefix == null || prefix.equals(_name.Data4) == false) {
                                fullNameUpdated = false;
                            }
                        }

                        if (fullNameUpdated && supportName[4] && (_name.Data5 != null || suffix != null)) {
                            if (suffix == null || suffix.equals(_name.Data5) == false) {
                                fullNameUpdated = false;
                            }
                        }

                        // The rewrite writes every supported component, not just the one that
                        // differed, so unsupported components keep their device values.
                        if (fullNameUpdated == false) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: update NAME " + _name);
                            // Targets the existing row by id; the MIME type and raw contact id of
                            // the row stay as they are.
                            builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)));

                            if (supportName[0])
                                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, _name.Data1);

                            if (supportName[1])
                                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, _name.Data2);

                            if (supportName[2])
                                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, _name.Data3);

                            if (supportName[3])
                                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, _name.Data4);

                            if (supportName[4])
                                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, _name.Data5);

                            collector.addUpdate(builder.build());
                        }
                        // Set only when a name is held; the delete path leaves it false.
                        fullName = true;
                    } else {
                        // The row is removed outright when the engine holds no structured name.
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: remove NAME");
                        collector.addDelete(ContentProviderOperation.newDelete(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId))).build());
                    }

                    // Phonetic names are stored in the structured name row
                    if (!phoneticFirstName && fields.isSupported(122, 0)) {
                        // Phonetic names are compared per component and written into the same row
                        // when they differ or the stored value is null.
                        String phoneticFName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));

                        // A stored null always triggers an update, even when the held phonetic
                        // name is null too.
                        if (phoneticFName == null || !phoneticFName.equals(_phoneticFirstName)) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: update PHONETIC_GIVEN_NAME " + _name);
                            collector.addUpdate(ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, _phoneticFirstName).build());
                        }

                        // Marks the phonetic first name handled, so the insert pass does not add a
                        // separate row for it.
                        phoneticFirstName = true;
                    }
                    if (!phoneticLastName && fields.isSupported(123, 0)) {
                        String phoneticLName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));

                        if (phoneticLName == null || !phoneticLName.equals(_phoneticLastName)) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: update PHONETIC_FAMILY_NAME " + _name);
                            collector.addUpdate(ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, _phoneticLastName).build());
                        }

                        phoneticLastName = true;
                    }
                    if (!phoneticMiddleName && fields.isSupported(124, 0)) {
                        String phoneticMName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));

                        if (phoneticMName == null || !phoneticMName.equals(_phoneticMiddleName)) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: update PHONETIC_MIDDLE_NAME " + _name);
                            collector.addUpdate(ContentProviderOperation
                                    .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, _phoneticMiddleName).build());
                        }

                        phoneticMiddleName = true;
                    }
                } else if (!photo && Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype) && fields.isSupported(110, 0)) {
                    // Only the first photo row is handled, and only when photos are a supported
                    // field.
                    dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    // The held photo is written over the stored one without comparing bytes, so
                    // every update rewrites it.
                    if (_photoData != null) {
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: update PHOTO ");

                        builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId))).withValue(
                                ContactsContract.CommonDataKinds.Photo.PHOTO, _photoData);

                        collector.addUpdate(builder.build());

                        // Set only on rewrite; the delete path leaves it false so further photo
                        // rows are also deleted.
                        photo = true;
                    } else if (!a_UpdateServer) {
                        // When syncing towards the server, a device photo is kept even though none
                        // is held; it is deleted only in the other direction.
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: remove PHOTO");
                        collector.addDelete(ContentProviderOperation.newDelete(
                                _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                    }
                } else if (Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // Event rows are split into birthday, anniversary and generic dates by their
                    // TYPE column.
                    dataId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    // Only the first birthday row goes here, and only when birthday is supported;
                    // further birthday rows and unsupported ones fall into the generic dates
                    // branch below.
                    if (!birthday && cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                            && fields.isSupported(101, 0)) {
                        if (_birthday != null) {
                            String birth = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                            // Compared without regard to case, since both sides use the device
                            // date format.
                            if (birth == null || birth.equalsIgnoreCase(_birthday) == false) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: update BIRTHDAY " + _birthday);
                                builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId))).withValue(
                                        ContactsContract.CommonDataKinds.Event.START_DATE, _birthday);
                                collector.addUpdate(builder.build());
                            }
                        } else {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: remove BIRTHDAY");
                            collector.addDelete(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                        }
                        // Marked handled in both the update and delete paths, so at most one
                        // birthday row is changed or removed.
                        birthday = true;
                    } else if (!anniversary && cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY
                            && fields.isSupported(118, 0)) {
                        if (_anniversary != null) {
                            String anniv = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                            if (anniv == null || anniv.equalsIgnoreCase(_anniversary) == false) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: update ANNIVERSARY " + _anniversary);
                                builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId))).withValue(
                                        ContactsContract.CommonDataKinds.Event.START_DATE, _anniversary);
                                collector.addUpdate(builder.build());
                            }
                        } else {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: remove ANNIVERSARY");
                            collector.addDelete(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                        }
                        anniversary = true;
                    } else {
                        // An empty TYPE column is read as TYPE_OTHER, the same default loadOthers
                        // uses, so loaded and stored dates match by type.
                        String dateType = cursor.getString(cursor.getColumnIndex(Event.TYPE));
                        if (dateType == null || dateType.length() == 0) {
                            ltype = Event.TYPE_OTHER;
                        } else {
                            ltype = cursor.getInt(cursor.getColumnIndex(Event.TYPE));
                        }

                        // With no held dates, any supported date row is deleted in the else branch
                        // below.
                        if (_dates != null && _dates.length > 0) {
                            // Counter keyed by event type; see the phone counter example for how
                            // the nth row maps to index n - 1.
                            Integer tmpdateId = Integer.valueOf(ltype);
                            Integer dateCountInt = dateCounts.get(tmpdateId);
                            if (dateCountInt == null) {
                                dateCountInt = new Integer(1);
                            } else {
                                dateCountInt = dateCountInt.intValue() + 1;
                            }

                            dateCounts.put(tmpdateId, dateCountInt);

                            // Picks the held date of the same type at the same position among that
                            // type.
                            TDataType mDates = getDates(ltype, dateCountInt.intValue() - 1);

                            // A matched held date is added to usedData so the insert pass skips
                            // it.
                            if (mDates != null) {
                                usedData.add(mDates);
                                lvalue = cursor.getString(cursor.getColumnIndex(Event.START_DATE));
                                mlabel = cursor.getString(cursor.getColumnIndex(Event.LABEL));

                                // The device date is converted to the engine format before
                                // comparing, since held dates use that format.
                                String date = AndroidDevice.eventDateFromDeviceFormat(lvalue);
                                // A difference in date or label rewrites the row; a stored label
                                // that is present while the held one is null also counts as a
                                // difference.
                                if (date == null || !date.equalsIgnoreCase(mDates.Data1) || (mlabel == null && mDates.Label != null)
                                        || (mlabel != null && !mlabel.equalsIgnoreCase(mDates.Label))) {
                                    if (LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, TAG + "update: update DATE " + mDates.Data1);
                                    // Only the start date and, when non-empty, the label are
                                    // rewritten; the type stays since the row was matched by type.
                                    builder = ContentProviderOperation
                                            .newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                            .withValue(Event.START_DATE, AndroidDevice.eventDateToDeviceFormat(mDates.Data1));
                                    if (mDates.Label != null && mDates.Label.length() > 0) {
                                        builder.withValue(Event.LABEL, mDates.Label);
                                    }
                                    collector.addUpdate(builder.build());
                                }
                            } else {
                                // Date not included in the contact, so remove this one...
                                if (_dateSupportedTypes.get(ltype) && fields.isSupported(126, getAttributeFromType(126, ltype))) {
                                    // The delete is limited to types this class and the engine
                                    // both support, so rows of other types are kept.
                                    if (LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, TAG + "update: remove DATE (1)");
                                    collector.addDelete(ContentProviderOperation.newDelete(
                                            _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                                }
                            }
                        } else {
                            // Date not included in the contact, so remove this one...
                            if (_dateSupportedTypes.get(ltype) && fields.isSupported(126, getAttributeFromType(126, ltype))) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: remove RELATION (2)");
                                collector.addDelete(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    }
                } else if (Relation.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // Relation rows follow the same count, match, update or delete pattern as
                    // dates.
                    dataId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    String relationType = cursor.getString(cursor.getColumnIndex(Relation.TYPE));
                    // An empty TYPE column is read as TYPE_ASSISTANT, the default loadOthers also
                    // applies, so counting stays aligned with loaded entries.
                    if (relationType == null || relationType.length() == 0) {
                        ltype = Relation.TYPE_ASSISTANT;
                    } else {
                        ltype = cursor.getInt(cursor.getColumnIndex(Relation.TYPE));
                    }

                    // Without held relations every supported relation row is deleted in the else
                    // branch.
                    if (_relations != null && _relations.length > 0) {
                        Integer tmpRelationId = Integer.valueOf(ltype);
                        Integer relationCountInt = relationCounts.get(tmpRelationId);
                        if (relationCountInt == null) {
                            relationCountInt = new Integer(1);
                        } else {
                            relationCountInt = relationCountInt.intValue() + 1;
                        }

                        relationCounts.put(tmpRelationId, relationCountInt);

                        // The nth relation row of a type matches the nth held relation of that
                        // type, or null when the held list is shorter.
                        TDataType mRelation = getRelation(ltype, relationCountInt.intValue() - 1);

                        // A matched relation is recorded in usedData so no duplicate is inserted
                        // later.
                        if (mRelation != null) {
                            lvalue = cursor.getString(cursor.getColumnIndex(Relation.NAME));
                            mlabel = cursor.getString(cursor.getColumnIndex(Relation.LABEL));
                            usedData.add(mRelation);

                            // Name and label are compared without regard to case; any difference
                            // rewrites the name and, when non-empty, the label.
                            if (lvalue == null || lvalue.equalsIgnoreCase(mRelation.Data1) == false || (mlabel == null && mRelation.Label != null)
                                    || (mlabel != null && mlabel.equalsIgnoreCase(mRelation.Label) == false)) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: update RELATION " + mRelation.Data1);
                                // The type is not rewritten because the match was made on it.
                                builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                        .withValue(Relation.NAME, mRelation.Data1);
                                if (mRelation.Label != null && mRelation.Label.length() > 0) {
                                    builder.withValue(Relation.LABEL, mRelation.Label);
                                }
                                collector.addUpdate(builder.build());
                            }
                        } else {
                            // Relation not included in the contact, so remove this one...
                            if (_relationSupportedTypes.get(ltype) && fields.isSupported(125, getAttributeFromType(125, ltype))) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: remove RELATION (1)");
                                collector.addDelete(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    } else {
                        // Relation not included in the contact, so remove this one...
                        if (_relationSupportedTypes.get(ltype) && fields.isSupported(125, getAttributeFromType(125, ltype))) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: remove RELATION (2)");
                            collector.addDelete(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                        }
                    }
                } else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // Website rows use the same pattern, matching by type and comparing URL and
                    // primary flag.
                    dataId = cursor.getLong(cursor.getColumnIndex(Data._ID));

                    String urlType = cursor.getString(cursor.getColumnIndex(Website.TYPE));
                    // An empty TYPE column is read as TYPE_OTHER, as in loadOthers.
                    if (urlType == null || urlType.length() == 0) {
                        ltype = Website.TYPE_OTHER;
                    } else {
                        ltype = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
                    }

                    // With no held URLs, supported website rows are deleted in the else branch.
                    if (_urls != null && _urls.length > 0) {
                        Integer tmpurlId = Integer.valueOf(ltype);
                        Integer urlCountInt = urlCounts.get(tmpurlId);
                        if (urlCountInt == null) {
                            urlCountInt = new Integer(1);
                        } else {
                            urlCountInt = urlCountInt.intValue() + 1;
                        }

                        urlCounts.put(tmpurlId, urlCountInt);
                        // The nth website row of a type matches the nth held URL of that type.
                        TDataType mUrl = getUrl(ltype, urlCountInt.intValue() - 1);

                        if (mUrl != null) {
                            lvalue = cursor.getString(cursor.getColumnIndex(Website.URL));
                            lprimary = (cursor.getInt(cursor.getColumnIndex(Data.IS_PRIMARY)) == 1);
                            usedData.add(mUrl);

                            // Label is not compared for websites; a URL differing only in case is
                            // treated as equal.
                            if (lvalue == null || lvalue.equalsIgnoreCase(mUrl.Data1) == false || lprimary != mUrl.IsPrimary) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: update WEBSITE " + mUrl.Data1);
                                // Both IS_PRIMARY and IS_SUPER_PRIMARY follow the held primary
                                // flag.
                                builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                        .withValue(Website.URL, mUrl.Data1).withValue(Data.IS_PRIMARY, (mUrl.IsPrimary) ? 1 : 0)
                                        .withValue(Data.IS_SUPER_PRIMARY, (mUrl.IsPrimary) ? 1 : 0);
                                collector.addUpdate(builder.build());
                            }
                        } else {
                            // Website not included in the contact, so remove this one...
                            if (_urlSupportedTypes.get(ltype) && fields.isSupported(117, getAttributeFromType(117, ltype))) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: remove WEBSITE (1)");
                                collector.addDelete(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    } else {
                        // Website not included in the contact, so remove this one...
                        if (_urlSupportedTypes.get(ltype) && fields.isSupported(117, getAttributeFromType(117, ltype))) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: remove WEBSITE (2)");
                            collector.addDelete(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                        }
                    }
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // Address rows are matched by content rather than by position: a row matches
                    // the first unused held address of the same type whose supported components
                    // are all equal.
                    dataId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    ltype = cursor.getInt(cursor.getColumnIndex(StructuredPostal.TYPE));
                    // Without held addresses, supported address rows are deleted in the else
                    // branch.
                    if (_address != null && _address.length > 0) {
                        // Check if the device field has a corresponding value
                        // in the received address list

                        String pobox = cursor.getString(cursor.getColumnIndex(StructuredPostal.POBOX));
                        // All seven components are read up front; only the supported ones are
                        // compared below.
                        String neighborhood = cursor.getString(cursor.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
                        String street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
                        String city = cursor.getString(cursor.getColumnIndex(StructuredPostal.CITY));
                        String region = cursor.getString(cursor.getColumnIndex(StructuredPostal.REGION));
                        String postcode = cursor.getString(cursor.getColumnIndex(StructuredPostal.POSTCODE));
                        String country = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));

                        // Ends true only when a held address of the same type equals this row in
                        // every supported component.
                        boolean updateAddr = false;
                        // Held addresses already matched to an earlier row are skipped, so two
                        // identical device rows cannot both claim one held address.
                        for (TDataType mAddress : _address) {
                            if (mAddress.Used) // Already used
                                continue;

                            // Type must match exactly; comparisons then run component by
                            // component, each only while all earlier ones matched.
                            if (mAddress.Type == ltype) {
                                updateAddr = true;
                                // As with names, a component is compared only when supported and
                                // when at least one side is non-null.
                                if (supportedAddress[0]) {

                                    if (mAddress.Data1 != null || pobox != null) {
                                        if (pobox == null || pobox.equals(mAddress.Data1) == false) {
                                            updateAddr = false;
                                        }
                                    }
                                }

                                if (updateAddr && supportedAddress[1]) {

                                    if (mAddress.Data2 != null || neighborhood != null) {
                                        if (neighborhood == null || neighborhood.equals(mAddress.Data2) == false) {
                                            updateAddr = false;
                                        }
                                    }
                                }

                                if (updateAddr && supportedAddress[2]) {

                                    if (mAddress.Data3 != null || street != null) {
                                        if (street == null || street.equals(mAddress.Data3) == false) {
                                            updateAddr = false;
                                        }
                                    }
                                }

                                if (updateAddr && supportedAddress[3]) {

                                    if (mAddress.Data4 != null || city != null) {
                                        if (city == null || city.equals(mAddress.Data4) == false) {
                                            updateAddr = false;
                                        }
                                    }
                                }

                                if (updateAddr && supportedAddress[4]) {

                                    if (mAddress.Data5 != null || region != null) {
                                        if (region == null || region.equals(mAddress.Data5) == false) {
                                            updateAddr = false;
                                        }
                                    }
                                }

                                if (updateAddr && supportedAddress[5]) {

                                    if (mAddress.Data6 != null || postcode != null) {
                                        if (postcode == null || postcode.equals(mAddress.Data6) == false) {
                                            updateAddr = false;
                                        }
                                    }

                                }

                                if (updateAddr && supportedAddress[6]) {
                                    if (mAddress.Data7 != null || country != null) {
                                        if (country == null || country.equals(mAddress.Data7) == false) {
                                            updateAddr = false;
                                        }
                                    }
                                }

                                // Marks the held address as matched; this flag stays set on the
                                // held entry and is what the insert pass below reads.
                                if (updateAddr) {
                                    mAddress.Used = true;
                                    break;
                                }

                            }
                        }

                        // Recorded whether matched or not; unmatched rows become candidates for
                        // in-place reuse by a held address of the same type.
                        addrIdList.add(new TDataId(dataId, ltype, updateAddr));
                    } else {
                        // Address not included in the contact, so remove this one...
                        if (_addrSupportedTypes.get(ltype)
                                && fields.isSupported(100, getAttributeFromType(100, ltype))) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: remove POSTAL");
                            // Recorded as used so the extra-address pass does not queue a second
                            // delete for the same row.
                            addrIdList.add(new TDataId(dataId, ltype, true));
                            collector.addDelete(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                        }
                    }
                } else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // IM rows are matched by type and protocol together, since one contact may
                    // hold several handles of the same type on different services.
                    dataId = cursor.getLong(cursor.getColumnIndex(Data._ID));
                    ltype = cursor.getInt(cursor.getColumnIndex(Im.TYPE));
                    // The protocol is kept as the stored string; getIm compares it with held Data2
                    // exactly.
                    String protocol = cursor.getString(cursor.getColumnIndex(Im.PROTOCOL));
                    if (_ims != null && _ims.length > 0) {
                        // The counter key is the combined type and protocol attribute, so home
                        // Skype and home MSN rows are counted separately.
                        Integer tmpImId = Integer.valueOf(getAttributeFromTypeAndProtocol(ltype, protocol));
                        Integer imCountInt = imCounts.get(tmpImId);
                        if (imCountInt == null) {
                            imCountInt = new Integer(1);
                        } else {
                            imCountInt = imCountInt.intValue() + 1;
                        }
                        imCounts.put(tmpImId, imCountInt);

                        // Picks the nth held IM with this type and this exact protocol string.
                        TDataType mIm = getIm(ltype, protocol, imCountInt.intValue() - 1);

                        if (mIm != null) {
                            usedData.add(mIm);
                            lvalue = cursor.getString(cursor.getColumnIndex(Im.DATA));
                            mlabel = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
                            lprimary = (cursor.getInt(cursor.getColumnIndex(Data.IS_PRIMARY)) == 1);

                            // Handle is compared without regard to case, protocol exactly, the
                            // CUSTOM_PROTOCOL column against held Data3, and the primary flag; any
                            // difference rewrites the row.
                            if (lvalue == null || lvalue.equalsIgnoreCase(mIm.Data1) == false || (protocol == null || protocol.equals(mIm.Data2) == false)
                                    || (mlabel == null && mIm.Data3 != null) || (mlabel != null && mlabel.equals(mIm.Data3) == false) || lprimary != mIm.IsPrimary) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: update IM " + mIm.Data1);
                                // The rewrite sets handle, protocol, primary flags and Im.LABEL
                                // from Data3, plus the custom protocol when a label is held.
                                builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                        .withValue(Im.DATA, mIm.Data1).withValue(Im.PROTOCOL, mIm.Data2).withValue(Data.IS_PRIMARY, (mIm.IsPrimary) ? 1 : 0)
                                        .withValue(Data.IS_SUPER_PRIMARY, (mIm.IsPrimary) ? 1 : 0).withValue(Im.LABEL, mIm.Data3);
                                if (mIm.Label != null && mIm.Label.length() > 0) {
                                    builder.withValue(Im.CUSTOM_PROTOCOL, mIm.Label);
                                }

                                collector.addUpdate(builder.build());
                            }
                        } else {
                            // IM not included in the contact, so remove this one...
                            if (_imSupportedTypes.get(ltype)
                                    && fields.isSupported(1100, getAttributeFromTypeAndProtocol(ltype, protocol))) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: remove IM (1)");

                                collector.addDelete(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    } else {
                        // No held IMs: each IM row whose type and protocol pair the engine
                        // supports is deleted.
                        if (_imSupportedTypes.get(ltype)
                                && fields.isSupported(1100, getAttributeFromTypeAndProtocol(ltype, protocol))) {
                            if (LOCAL_DEBUG)
                                Log.d(CoreConfig.TAG_APP, TAG + "update: remove IM (2)");

                            collector.addDelete(ContentProviderOperation.newDelete(
                                    _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                        }
                    }
                } else if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // Email rows whose type attribute is not supported are left completely
                    // untouched, neither matched nor deleted.
                    dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    String emailtype = cursor.getString(cursor.getColumnIndex(Email.TYPE));
                    // An empty TYPE column is read as TYPE_OTHER, matching loadOthers.
                    if (emailtype == null || emailtype.length() == 0) {
                        ltype = Email.TYPE_OTHER;
                    } else {
                        ltype = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                    }
                    // isSupportedFieldForAttribute also requires a grouping field for custom
                    // types, so custom emails are skipped without one.
                    if (isSupportedFieldForAttribute(fields, 103, getAttributeFromType(103, ltype))) {
                        if (_emails != null && _emails.length > 0) {
                            Integer tmpId = Integer.valueOf(ltype);
                            Integer emailCountInt = emailCounts.get(tmpId);
                            if (emailCountInt == null) {
                                emailCountInt = new Integer(1);
                            } else {
                                emailCountInt = emailCountInt.intValue() + 1;
                            }

                            emailCounts.put(tmpId, emailCountInt);

                            // The nth email row of a type matches the nth held email of that type.
                            TDataType mEmail = getEmail(ltype, emailCountInt.intValue() - 1);

                            if (mEmail != null) {
                                usedData.add(mEmail);

                                lvalue = cursor.getString(cursor.getColumnIndex(Email.DATA));
                                mlabel = cursor.getString(cursor.getColumnIndex(Email.LABEL));
                                lprimary = (cursor.getInt(cursor.getColumnIndex(Data.IS_PRIMARY)) == 1);
                                // Address and label are compared without regard to case, and the
                                // primary flag exactly; any difference rewrites the row.
                                if (lvalue == null || lvalue.equalsIgnoreCase(mEmail.Data1) == false || lprimary != mEmail.IsPrimary
                                        || ((mlabel == null && mEmail.Label != null) || (mlabel != null && mlabel.equalsIgnoreCase(mEmail.Label) == false))) {
                                    if (LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, TAG + "update: update EMAIL " + mEmail.Data1);
                                    builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                            .withValue(Email.DATA, mEmail.Data1).withValue(Data.IS_PRIMARY, (mEmail.IsPrimary) ? 1 : 0)
                                            .withValue(Data.IS_SUPER_PRIMARY, (mEmail.IsPrimary) ? 1 : 0);
                                    if (mEmail.Label != null && mEmail.Label.length() > 0) {
                                        builder.withValue(Email.LABEL, mEmail.Label);
                                    }
                                    collector.addUpdate(builder.build());
                                }
                            } else {
                                // Email not included in the contact, so remove this one...
                                if (_emailSupportedTypes.get(ltype)) {
                                    if (LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, TAG + "update: remove EMAIL (1)");
                                    collector.addDelete(ContentProviderOperation.newDelete(
                                            _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());

                                }
                            }
                        } else {
                            // No held emails: supported-type email rows are deleted.
                            if (_emailSupportedTypes.get(ltype)) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: remove EMAIL (2)");
                                collector.addDelete(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    }
                } else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                    // Phones follow the email pattern, with support checked before any match or
                    // delete.
                    dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    String phonetype = cursor.getString(cursor.getColumnIndex(Phone.TYPE));
                    // An empty TYPE column is read as TYPE_MOBILE only when the list asks for it;
                    // otherwise the column is read as an int as it is.
                    if ((phonetype == null || phonetype.length() == 0) && (_pimList.mManageEmptyPhoneType)) {
                        ltype = Phone.TYPE_MOBILE;
                    } else {
                        ltype = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                    }
                    // Unsupported phone types are neither matched nor deleted, so device-only
                    // numbers of those types survive.
                    if (isSupportedFieldForAttribute(fields, 114, getAttributeFromType(114, ltype))) {
                        if (_phones != null && _phones.length > 0) {
                            Integer tmpId = Integer.valueOf(ltype);
                            Integer phoneCountInt = phoneCounts.get(tmpId);
                            if (phoneCountInt == null) {
                                phoneCountInt = new Integer(1);
                            } else {
                                phoneCountInt = phoneCountInt.intValue() + 1;
                            }

                            phoneCounts.put(tmpId, phoneCountInt);

                            // The nth phone row of a type matches the nth held phone of that type.
                            TDataType mPhone = getPhoneNumber(ltype, phoneCountInt.intValue() - 1);

                            if (mPhone != null) {
                                usedData.add(mPhone);
                                lvalue = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                                lprimary = (cursor.getInt(cursor.getColumnIndex(Data.IS_PRIMARY)) == 1);
                                mlabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
                                // Number and label are compared without regard to case, and the
                                // primary flag exactly; any difference rewrites number, primary
                                // flags and, when non-empty, label.
                                if (lvalue == null || lvalue.equalsIgnoreCase(mPhone.Data1) == false || lprimary != mPhone.IsPrimary
                                        || ((mlabel == null && mPhone.Label != null) || (mlabel != null && mlabel.equalsIgnoreCase(mPhone.Label) == false))) {
                                    if (LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, TAG + "update: update PHONE " + mPhone.Data1);
                                    builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId)))
                                            .withValue(Phone.NUMBER, mPhone.Data1).withValue(Data.IS_PRIMARY, (mPhone.IsPrimary) ? 1 : 0)
                                            .withValue(Data.IS_SUPER_PRIMARY, (mPhone.IsPrimary) ? 1 : 0);
                                    if (mPhone.Label != null && mPhone.Label.length() > 0) {
                                        builder.withValue(Phone.LABEL, mPhone.Label);
                                    }
                                    collector.addUpdate(builder.build());
                                }
                            } else {
                                // Phone not included in the contact, so remove this one...
                                if (_phoneSupportedTypes.get(ltype)) {
                                    if (LOCAL_DEBUG)
                                        Log.d(CoreConfig.TAG_APP, TAG + "update: remove PHONE (1)");
                                    collector.addDelete(ContentProviderOperation.newDelete(
                                            _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                                }
                            }
                        } else {
                            // Phone not included in the contact, so remove this one...
                            if (_phoneSupportedTypes.get(ltype)) {
                                if (LOCAL_DEBUG)
                                    Log.d(CoreConfig.TAG_APP, TAG + "update: remove PHONE (2)");
                                collector.addDelete(ContentProviderOperation.newDelete(
                                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId))).build());
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());

            // The extra PIM handler gets the cursor after the loop has moved it past its last row,
            // and -1 as index because no back-reference applies here.
            if (_pimList.mListIAdditionalPIM != null) {
                _pimList.mListIAdditionalPIM.saveContactData(this, cursor, -1);
            }
        } finally {
            // Closed whether the scan finishes or throws.
            cursor.close();
        }

        // Empty fields are not returned by the query. Add them here
        // if it is necessary
        if (!fullName && _name != null) {
            // Inserts for an existing raw contact set RAW_CONTACT_ID directly instead of a
            // back-reference. This name row carries no phonetic columns; those are added below as
            // separate structured-name rows.
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.FAMILY_NAME, _name.Data1)
                    .withValue(StructuredName.GIVEN_NAME, _name.Data2).withValue(StructuredName.MIDDLE_NAME, _name.Data3).withValue(StructuredName.PREFIX, _name.Data4)
                    .withValue(StructuredName.SUFFIX, _name.Data5);
            collector.addInsert(builder.build());
        }
        // Each phonetic component not found in any structured-name row gets its own
        // structured-name row holding only that component.
        if (!phoneticFirstName && _phoneticFirstName != null) {
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.PHONETIC_GIVEN_NAME, _phoneticFirstName);
            collector.addInsert(builder.build());
        }
        if (!phoneticLastName && _phoneticLastName != null) {
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.PHONETIC_FAMILY_NAME, _phoneticLastName);
            collector.addInsert(builder.build());
        }
        if (!phoneticMiddleName && _phoneticMiddleName != null) {
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.PHONETIC_MIDDLE_NAME, _phoneticMiddleName);
            collector.addInsert(builder.build());
        }
        // The nickname is inserted when no nickname row was handled, even if the held one is
        // empty.
        if (!nickname && _nickname != null) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "update: new NICKNAME " + _nickname);
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, _nickname);
            collector.addInsert(builder.build());
        }
        // Organization is inserted when no organization row was handled, including the case where
        // the only row had an unsupported type.
        if (!org && (_org != null || _title != null)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "update: new ORG=" + (_org != null ? _org.Data1 : null) + ", TITLE=" + _title + ", DEPARTMENT="
                        + (_org != null ? _org.Data5 : null));
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, (_org != null ? _org.Data1 : null)).withValue(Organization.TITLE, _title)
                    .withValue(Organization.DEPARTMENT, (_org != null ? _org.Data5 : null)).withValue(Organization.TYPE, Organization.TYPE_WORK);
            collector.addInsert(builder.build());
        }
        if (!note && _note != null) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "update: new NOTE " + _note);
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, _note);
            collector.addInsert(builder.build());
        }

        // Photo is inserted only when no photo row was rewritten.
        if (!photo && _photoData != null) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "update: new PHOTO ");

            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, _photoData);
            collector.addInsert(builder.build());

        }

        // Birthday and anniversary are inserted with their event type when no matching row was
        // handled.
        if (!birthday && _birthday != null) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "update: new BIRTHDAY " + _birthday);
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, _birthday).withValue(Event.TYPE, Event.TYPE_BIRTHDAY);
            collector.addInsert(builder.build());
        }
        if (!anniversary && _anniversary != null) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "update: new ANNIVERSARY " + _anniversary);
            builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, _anniversary).withValue(Event.TYPE, Event.TYPE_ANNIVERSARY);
            collector.addInsert(builder.build());
        }
        // Held phones not matched to a device row become new rows, unless their number is null or
        // their type is unsupported.
        if (_phones != null) {
            for (int i = 0; i < _phones.length; i++) {
                // usedData.contains decides whether a phone already matched during the scan.
                if (usedData.contains(_phones[i]) == false && _phones[i].Data1 != null) {
                    // Unsupported types are skipped here as in create, so they are never pushed to
                    // the device.
                    if (isSupportedFieldForAttribute(fields, 114, getAttributeFromType(114, _phones[i].Type)) == false) {
                        continue;
                    }
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "update: new PHONE " + _phones[i].Data1);
                    builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, _phones[i].Data1).withValue(Phone.TYPE, _phones[i].Type)
                            .withValue(Data.IS_PRIMARY, (_phones[i].IsPrimary) ? 1 : 0).withValue(Data.IS_SUPER_PRIMARY, (_phones[i].IsPrimary) ? 1 : 0);
                    if (_phones[i].Label != null && _phones[i].Label.length() > 0) {
                        builder.withValue(Phone.LABEL, _phones[i].Label);
                    }
                    collector.addInsert(builder.build());
                }
            }
        }
        if (_emails != null) {

            for (int i = 0; i < _emails.length; i++) {
                if (usedData.contains(_emails[i]) == false && _emails[i].Data1 != null) {
                    if (isSupportedFieldForAttribute(fields, 103, getAttributeFromType(103, _emails[i].Type)) == false) {
                        continue;
                    }
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "update: new EMAIL " + _emails[i].Data1);
                    builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, _emails[i].Data1).withValue(Email.TYPE, _emails[i].Type).withValue(Data.IS_PRIMARY, (_emails[i].IsPrimary) ? 1 : 0)
                            .withValue(Data.IS_SUPER_PRIMARY, (_emails[i].IsPrimary) ? 1 : 0);
                    if (_emails[i].Label != null && _emails[i].Label.length() > 0) {
                        builder.withValue(Email.LABEL, _emails[i].Label);
                    }
                    collector.addInsert(builder.build());
                }
            }
        }
        // New IMs need both a handle and a protocol; unlike phones and emails there is no
        // attribute support check here.
        if (_ims != null) {
            for (int i = 0; i < _ims.length; i++) {
                // Held IMs whose protocol string is null are never inserted.
                if (usedData.contains(_ims[i]) == false && _ims[i].Data1 != null && _ims[i].Data2 != null) {
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "update: new IM " + _ims[i].Data1);
                    builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                            .withValue(Im.TYPE, _ims[i].Type).withValue(Im.DATA, _ims[i].Data1).withValue(Im.PROTOCOL, _ims[i].Data2)
                            .withValue(Data.IS_PRIMARY, (_ims[i].IsPrimary) ? 1 : 0).withValue(Data.IS_SUPER_PRIMARY, (_ims[i].IsPrimary) ? 1 : 0)
                            .withValue(Im.CUSTOM_PROTOCOL, _ims[i].Data3);
                    collector.addInsert(builder.build());
                }
            }
        }
        // Unmatched held addresses first take over an unmatched device row of the same type, and
        // only otherwise become new rows.
        if (_address != null) {
            for (int i = 0; i < _address.length; i++) {
                // Used is set on held addresses that matched during the scan.
                if (!_address[i].Used) {

                    // The first unmatched device row of the same type, or null if none is left.
                    TDataId dataId = getDataId(addrIdList, _address[i].Type);
                    if (dataId != null) {
                        // Update an existing address row of the same type
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: new POSTAL " + _address[i].Data1);

                        // Only supported components are written, so unsupported parts of the
                        // reused row keep their device values.
                        builder = ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(Data.CONTENT_URI, dataId.rowId)));
                        if (supportedAddress[0])
                            builder.withValue(StructuredPostal.POBOX, _address[i].Data1);
                        if (supportedAddress[1])
                            builder.withValue(StructuredPostal.NEIGHBORHOOD, _address[i].Data2);
                        if (supportedAddress[2])
                            builder.withValue(StructuredPostal.STREET, _address[i].Data3);
                        if (supportedAddress[3])
                            builder.withValue(StructuredPostal.CITY, _address[i].Data4);
                        if (supportedAddress[4])
                            builder.withValue(StructuredPostal.REGION, _address[i].Data5);
                        if (supportedAddress[5])
                            builder.withValue(StructuredPostal.POSTCODE, _address[i].Data6);
                        if (supportedAddress[6])
                            builder.withValue(StructuredPostal.COUNTRY, _address[i].Data7);

                        // The primary flags are always rewritten on reuse.
                        builder.withValue(Data.IS_PRIMARY, (_address[i].IsPrimary) ? 1 : 0);
                        builder.withValue(Data.IS_SUPER_PRIMARY, (_address[i].IsPrimary) ? 1 : 0);

                        collector.addUpdate(builder.build());

                        // Marks the row taken so no second held address reuses it and the removal
                        // pass keeps it.
                        dataId.used = true;
                    }
                    // Insert
                    else if (supportedAddress[0] && _address[i].Data1 != null || supportedAddress[1] && _address[i].Data2 != null || supportedAddress[2]
                            && _address[i].Data3 != null || supportedAddress[3] && _address[i].Data4 != null || supportedAddress[4] && _address[i].Data5 != null
                            || supportedAddress[5] && _address[i].Data6 != null || supportedAddress[6] && _address[i].Data7 != null) {
                        // && binds tighter than ||, so the condition reads "some supported
                        // component is non-null"; an address with only unsupported parts is not
                        // inserted.
                        if (LOCAL_DEBUG)
                            Log.d(CoreConfig.TAG_APP, TAG + "update: new POSTAL " + _address[i].Data1);

                        // A new address row carries all seven components, including ones the
                        // engine does not support.
                        builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId)
                                .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.TYPE, _address[i].Type)
                                .withValue(StructuredPostal.POBOX, _address[i].Data1).withValue(StructuredPostal.NEIGHBORHOOD, _address[i].Data2)
                                .withValue(StructuredPostal.STREET, _address[i].Data3).withValue(StructuredPostal.CITY, _address[i].Data4)
                                .withValue(StructuredPostal.REGION, _address[i].Data5).withValue(StructuredPostal.POSTCODE, _address[i].Data6)
                                .withValue(StructuredPostal.COUNTRY, _address[i].Data7).withValue(Data.IS_PRIMARY, (_address[i].IsPrimary) ? 1 : 0)
                                .withValue(Data.IS_SUPER_PRIMARY, (_address[i].IsPrimary) ? 1 : 0);

                        collector.addInsert(builder.build());
                    }
                }
            }
        }

        // Check for extra ADR to remove
        for (TDataId lData : addrIdList) {
            // Rows that matched, were reused or were already deleted during the scan are kept.
            if (lData.used)
                continue;
            // Leftover address rows are removed only when both this class and the engine support
            // their type.
            if (_addrSupportedTypes.get(lData.type) && fields.isSupported(100, getAttributeFromType(100, lData.type))) {
                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.TAG_APP, TAG + "update: remove postal part");

                collector.addDelete(ContentProviderOperation.newDelete(
                        _pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, lData.rowId))).build());
            }
        }

        // Unmatched held URLs with a value become new website rows without a support check.
        if (_urls != null) {
            for (int i = 0; i < _urls.length; i++) {
                if (usedData.contains(_urls[i]) == false && _urls[i].Data1 != null) {
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "update: new WEBSITE " + _urls[i].Data1);
                    builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId).withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.URL, _urls[i].Data1).withValue(Website.TYPE, _urls[i].Type).withValue(Data.IS_PRIMARY, (_urls[i].IsPrimary) ? 1 : 0)
                            .withValue(Data.IS_SUPER_PRIMARY, (_urls[i].IsPrimary) ? 1 : 0);

                    collector.addInsert(builder.build());
                }
            }
        }

        // Unmatched held relations with a name become new rows with their type and optional label.
        if (_relations != null) {
            for (int i = 0; i < _relations.length; i++) {
                if (usedData.contains(_relations[i]) == false && _relations[i].Data1 != null) {
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "update: new RELATION " + _relations[i].Data1);
                    builder = ContentProviderOperation.newInsert(dataUri).withValue(Data.RAW_CONTACT_ID, _rawContactId)
                            .withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE).withValue(Relation.NAME, _relations[i].Data1)
                            .withValue(Relation.TYPE, _relations[i].Type);
                    if (_relations[i].Label != null && _relations[i].Label.length() > 0) {
                        builder.withValue(Relation.LABEL, _relations[i].Label);
                    }
                    collector.addInsert(builder.build());
                }
            }
        }
        // Unmatched held dates are converted to device format before insertion, as in create.
        if (_dates != null) {
            for (int i = 0; i < _dates.length; i++) {
                if (usedData.contains(_dates[i]) == false && _dates[i].Data1 != null) {
                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "update: new DATE " + _dates[i].Data1);
                    builder = ContentProviderOperation
                            .newInsert(dataUri)
                            .withValue(Data.RAW_CONTACT_ID, _rawContactId)
                            .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, AndroidDevice.eventDateToDeviceFormat(_dates[i].Data1))
                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, _dates[i].Type);
                    if (_dates[i].Label != null && _dates[i].Label.length() > 0) {
                        builder.withValue(Event.LABEL, _dates[i].Label);
                    }
                    collector.addInsert(builder.build());
                }
            }
        }

        // Raw contact columns to change, collected so a single update covers them.
        ContentValues cv = new ContentValues(2);
        // Mirrors create: SYNC1 is set to 1 in native account mode.
        if (_pimList._accountController.getAccountMode() == AccountController.AccountControllerMode.MODE_NATIVE) {
            cv.put(RawContacts.SYNC1, 1);
        }

        // Last but not least, update favorite status
        if (fields.isSupported(1315, 0)) {
            // The starred flag is written only when favorite is a supported field, so otherwise
            // the device value is kept.
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "update - set RawContact " + _rawContactId + " favorite status to : " + _starred);
            cv.put(RawContacts.STARRED, _starred);
        }

        // Also update raw contact informations if needed
        if (cv.size() > 0) {
            // Skipped when neither column was added, so a non-native list without favorite support
            // leaves the raw contact row unchanged.
            collector.addUpdate(ContentProviderOperation.newUpdate(_pimList.addCallerIsSyncAdapter(ContentUris.withAppendedId(_pimList._rawContactUri, _rawContactId)))
                    .withValues(cv).build());
        }

        // Closes the set opened with the raw contact id.
        collector.endSet();
    }

    /**
     * Returns the first unmatched address row of the given type, skipping null entries; null when
     * the list is null, empty or has no such row.
     */
    private TDataId getDataId(ArrayList<TDataId> data, int type) {
        if (data == null || data.isEmpty())
            return null;
        // List order is cursor order, so the earliest unmatched row of a type is reused first.
        for (int i = 0; i < data.size(); i++) {
            TDataId lData = data.get(i);
            if (lData == null)
                continue;
            if (!lData.used && lData.type == type)
                return lData;
        }
        return null;
    }

    // Save the Contact
    public boolean save(IFields fields, boolean a_UpdateServer) {
        // Find the writable account to store this contact
        _writableAccount = _pimList.getAccountController().getWritableAccount(_accountServerId);

        // Logs "NULL" when the controller finds no writable account for the server id.
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "save - Account = " + ((_writableAccount == null) ? "NULL" : _writableAccount.toString()));

        // Returns true only when a new raw contact was created here; the update path returns false
        // even if update itself falls back to create.
        if (_rawContactId == -1) {
            create(fields);
            return true;
        } else {
            // a_UpdateServer only affects photo handling in update.
            update(fields, a_UpdateServer);
            return false;
        }
    }

    /**
     * Builds a contact from a raw-contacts cursor row already positioned by the caller and read
     * with PROJ_RAW_CONTACTS. Throws PIMException when the contact's sync account is unknown or
     * when it has no data worth syncing.
     */
    public static BContact createAndLoad(Context p_Context, BAbstractContactList p_PIMList, Cursor p_Cursor, IFields p_Fields) throws PIMException {
        long lDateTime = 0;

        if (LOCAL_DEBUG) {
            lDateTime = System.currentTimeMillis();
        }

        // A negative id leaves the URI null, which makes load read the id, starred flag and
        // version from the cursor.
        BContact lContact = new BContact(p_Context, -1, p_PIMList);

        // Must run before loadOthers, because loadOthers selects data rows by the raw id that load
        // fills in.
        lContact.load(p_Cursor, true);
        // Reads all data rows and may throw through checkItem.
        lContact.loadOthers(p_Fields);

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, "loadSync - " + "createAndLoad" + ", due = " + (System.currentTimeMillis() - lDateTime));
        }

        return lContact;

    }

    // Load simple part included in cursor
    private void load(Cursor cursor, boolean p_firstTime) throws PIMException {
        // Verbose trace of the URI before loading; it is null for contacts built by createAndLoad.
        if (LOCAL_DEBUG) {
            Log.v(CoreConfig.TAG_APP, TAG + "load - Uri = " + _contactUri);
        }

        // A null cursor leaves the object as constructed.
        if (cursor == null)
            return;

        // Reads the cursor only for contacts without a URI; a contact built with a known id is
        // already bound and nothing is read.
        if (_contactUri == null) {
            // These reads use the fixed INDEX_* positions, not column names.
            _rawContactId = cursor.getLong(INDEX_ID);
            _starred = cursor.getInt(INDEX_STARRED);
            _rawContactVersion = cursor.getInt(INDEX_VERSION);

            if (LOCAL_DEBUG) {
                Log.v(CoreConfig.TAG_APP, TAG + "load - Support Sync Account = " + _pimList._bSupportSyncAccount);
            }

            // Lists with sync account support reject contacts whose account name and type map to
            // no known server id.
            if (_pimList._bSupportSyncAccount) {
                // Contact must be attached to a known sync account
                _accountServerId = _pimList.getAccountServerId(cursor.getString(INDEX_ACCOUNT_NAME), cursor.getString(INDEX_ACCOUNT_TYPE));

                if (LOCAL_DEBUG) {
                    Log.v(CoreConfig.TAG_APP, TAG + "load - Sync Account = " + _accountServerId);
                }

                // The server id stays null, the exception leaves the URI null, and the caller gets
                // no contact.
                if (_accountServerId == null) {
                    if (LOCAL_DEBUG) {
                        Log.v(CoreConfig.TAG_APP, TAG + "load - Support sync account, but no account ID => item invalid");
                    }

                    throw new PIMException("Contact has unknown sync account server ID", 12);
                }
            }

            // Set last, so a contact rejected above still has no URI.
            _contactUri = contactUri(_rawContactId, _pimList);

        }
    }

    /**
     * Wraps IFields.isSupported with one extra rule: a custom attribute (131072) on phone, email,
     * relation or date also needs a grouping field from the list. A custom phone supported by the
     * engine but with grouping field -1 is therefore treated as unsupported and skipped in create,
     * update and loadOthers.
     */
    private boolean isSupportedFieldForAttribute(IFields fields, int field, int att) {
        boolean isSupported = fields.isSupported(field, att);
        // Other attributes and other fields are decided by IFields alone.
        if (isSupported && att == 131072) {
            switch (field) {
            case 114:
            case 103:
            case 125:
            case 126:
                // A grouping field of -1 means none, so the custom type is rejected.
                int groupingField = _pimList.getGroupingField(field, fields);
                isSupported = (groupingField != -1);
                break;
            default:
                break;
            }
        }

        return isSupported;
    }

    // Load final part using internal Id
    protected void loadOthers(IFields fields) throws PIMException {
        // The data select clause used to read others data
        String mSubSelect = Data.RAW_CONTACT_ID + "=?";

        // Logs the query and its caller when SQL call tracing is on.
        if (CoreConfig.CALLS_SQL_DEBUG) {
            SqlTools.logCall(TAG, "loadOthers query uri=" + Data.CONTENT_URI, StackTools.caller());
        }

        // The typed column names used below, such as StructuredName.GIVEN_NAME or
        // StructuredPostal.CITY, are aliases of these generic DATAn columns, so getColumnIndex
        // finds them in this projection. DATA14 holds the display photo file id and DATA15 the
        // photo thumbnail blob.
        Cursor c_others = _context.getContentResolver().query(
                _pimList.addCallerIsSyncAdapter(Data.CONTENT_URI),
                new String[] { RawContacts.STARRED, ContactsContract.Data.MIMETYPE, Data.IS_PRIMARY,
                        Data.DATA1,
                        Data.DATA2,
                        Data.DATA3,
                        Data.DATA4,
                        Data.DATA5,
                        Data.DATA6,
                        Data.DATA7,
                        Data.DATA8,
                        Data.DATA9,
                        Data.DATA10,
                        Data.DATA14,
                        Data.DATA15,
                        Data.DATA_VERSION
                }, mSubSelect, new String[] { String.valueOf(_rawContactId) }, null);

        // A null cursor leaves every field as it was; checkItem still runs below.
        if (c_others != null) {

            try {
                // With no data rows nothing is filled, and checkItem then rejects the contact
                // unless values were set earlier.
                if (c_others.moveToFirst()) {
                    // The starred flag is taken from the first data row.
                    _starred = c_others.getInt(c_others.getColumnIndex(RawContacts.STARRED));

                    String lType;
                    // Lists are created lazily per kind and turned into arrays after the scan.
                    ArrayList<TDataType> phones = null, emails = null, ims = null, addrs = null, urls = null, relations = null, dates = null;

                    do {

                        // The generic mime type hold the discriminator value
                        String lMime = c_others.getString(c_others.getColumnIndex(ContactsContract.Data.MIMETYPE));

                        // Only the first structured-name row fills _name and the formatted name.
                        if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {
                            // Later structured-name rows are ignored for the name, but may still
                            // supply phonetic parts.
                            if (_name == null) {
                                _name = new TDataType();

                                // Names
                                _name.Data1 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                                _name.Data2 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                _name.Data3 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                                _name.Data4 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                                _name.Data5 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));

                                // The formatted name is the provider display name of this row, not
                                // a value built from the components.
                                _formattedName = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                            }

                            // Each phonetic part is taken from the first row that has it non-null,
                            // and only when its field is supported.
                            if (fields.isSupported(122, 0) && _phoneticFirstName == null) {
                                _phoneticFirstName = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                            }

                            if (fields.isSupported(123, 0) && _phoneticLastName == null) {
                                _phoneticLastName = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                            }

                            if (fields.isSupported(124, 0) && _phoneticMiddleName == null) {
                                _phoneticMiddleName = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                            }

                        } else if (Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {
                            // Nicknames are loaded only when field 107 is supported, and only the
                            // first accepted one is kept.
                            if (fields.isSupported(107, 0)) {
                                if (_nickname == null) {
                                    // Without per-type attributes any nickname is taken; with them
                                    // only nicknames of supported types are.
                                    if (fields.hasAttributes(107) == false) {
                                        _nickname = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                                    } else {
                                        lType = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE));
                                        int ltype;
                                        // An empty TYPE column is read as TYPE_DEFAULT before
                                        // translating to an attribute.
                                        if (lType == null || lType.length() == 0) {
                                            ltype = ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT;
                                        } else {
                                            ltype = c_others.getInt(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE));
                                        }

                                        if (fields.isSupported(107,
                                                getAttributeFromType(107, ltype))) {
                                            _nickname = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                                        }

                                    }
                                }
                            }
                        } else if (Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {
                            // Only the first organization row fills company, title and department.
                            if (_org == null && _title == null) {
                                // _org is created before the type check, so a row of unsupported
                                // type still leaves a non-null _org with null parts.
                                _org = new TDataType();

                                // Without per-type attributes every organization is accepted.
                                if (fields.hasAttributes(109) == false) {
                                    _org.Data1 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                    _title = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                                    _org.Data5 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                                } else {
                                    lType = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                                    int ltype;

                                    // An empty TYPE column is read as TYPE_WORK, the type create
                                    // and update write.
                                    if (lType == null || lType.length() == 0) {
                                        ltype = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
                                    } else {
                                        ltype = c_others.getInt(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                                    }

                                    if (fields.isSupported(109,
                                            getAttributeFromType(109, ltype))) {
                                        _org.Data1 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                        _title = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                                        _org.Data5 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                                    }
                                }

                            }

                        } else if (Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime) && fields.isSupported(108, 0)) {
                            // Only the first note row is kept, and only when notes are supported.
                            if (_note == null) {
                                _note = c_others.getString(c_others.getColumnIndex(Note.NOTE));

                            }

                        } else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {
                            // Capacity is the total row count, an upper bound on the phones in
                            // this contact.
                            if (phones == null)
                                phones = new ArrayList<TDataType>(c_others.getCount());

                            // A phone is kept only if its type is in _phoneSupportedTypes and its
                            // attribute passes isSupportedFieldForAttribute.
                            TDataType lPhone = new TDataType();
                            lType = c_others.getString(c_others.getColumnIndex(Phone.TYPE));
                            // An empty TYPE column becomes TYPE_MOBILE only when the list asks for
                            // it, the same rule update applies.
                            if ((lType == null || lType.length() == 0) && (_pimList.mManageEmptyPhoneType)) {
                                lPhone.Type = Phone.TYPE_MOBILE;
                            } else {
                                lPhone.Type = c_others.getInt(c_others.getColumnIndex(Phone.TYPE));
                            }

                            // Types absent from phoneTypes are dropped, so such device numbers
                            // never reach the engine.
                            if (_phoneSupportedTypes.get(lPhone.Type)) {
                                int att = getAttributeFromType(114, lPhone.Type);
                                // Custom phones also need a grouping field here, through
                                // isSupportedFieldForAttribute.
                                if (isSupportedFieldForAttribute(fields, 114, att)) {
                                    lPhone.IsPrimary = (c_others.getInt(c_others.getColumnIndex(Data.IS_PRIMARY)) == 1);
                                    lPhone.Data1 = c_others.getString(c_others.getColumnIndex(Phone.NUMBER));
                                    // The label is read only for custom types; other types carry
                                    // no label.
                                    if (lPhone.Type == Phone.TYPE_CUSTOM)
                                        lPhone.Label = c_others.getString(c_others.getColumnIndex(Phone.LABEL));

                                    phones.add(lPhone);
                                }
                            }
                        } else if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {
                            if (emails == null)
                                emails = new ArrayList<TDataType>(c_others.getCount());

                            // Emails follow the phone rules, with an empty TYPE column read as
                            // TYPE_OTHER.
                            TDataType lEmail = new TDataType();
                            lType = c_others.getString(c_others.getColumnIndex(Email.TYPE));
                            // Same default as update uses, so counting there matches these loaded
                            // entries.
                            if (lType == null || lType.length() == 0) {
                                lEmail.Type = Email.TYPE_OTHER;
                            } else {
                                lEmail.Type = c_others.getInt(c_others.getColumnIndex(Email.TYPE));
                            }

                            // Types absent from emailTypes are dropped.
                            if (_emailSupportedTypes.get(lEmail.Type)) {
                                int att = getAttributeFromType(103, lEmail.Type);
                                if (isSupportedFieldForAttribute(fields, 103, att)) {
                                    lEmail.IsPrimary = (c_others.getInt(c_others.getColumnIndex(Data.IS_PRIMARY)) == 1);
                                    lEmail.Data1 = c_others.getString(c_others.getColumnIndex(Email.DATA));
                                    // Label is read only for custom emails.
                                    if (lEmail.Type == Email.TYPE_CUSTOM)
                                        lEmail.Label = c_others.getString(c_others.getColumnIndex(Email.LABEL));

                                    emails.add(lEmail);
                                }

                            }

                        } else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {
                            if (ims == null)
                                ims = new ArrayList<TDataType>(c_others.getCount());

                            // Type and protocol are read first because both decide whether the IM
                            // is kept.
                            TDataType lIm = new TDataType();
                            lIm.Type = c_others.getInt(c_others.getColumnIndex(Im.TYPE));
                            lIm.Data2 = c_others.getString(c_others.getColumnIndex(Im.PROTOCOL));

                            // Type OTHER with protocol -1 is handled as a custom type
                            if (lIm.Type == Im.TYPE_OTHER && String.valueOf(-1).equals(lIm.Data2)) {
                                // After remapping, getAttributeFromTypeAndProtocol still yields
                                // only 131072 for protocol "-1".
                                lIm.Type = Im.TYPE_CUSTOM;
                            }

                            // Data3 holds the custom protocol column as read; update compares it
                            // against that same column.
                            lIm.Data3 = c_others.getString(c_others.getColumnIndex(Im.CUSTOM_PROTOCOL));

                            // Types absent from imTypes are dropped.
                            if (_imSupportedTypes.get(lIm.Type)) {
                                int att = getAttributeFromTypeAndProtocol(lIm.Type, lIm.Data2);
                                // Support is checked with the combined type and protocol
                                // attribute, without the grouping-field rule used for phones.
                                if (fields.isSupported(1100, att)) {
                                    lIm.IsPrimary = (c_others.getInt(c_others.getColumnIndex(Data.IS_PRIMARY)) == 1);
                                    lIm.Data1 = c_others.getString(c_others.getColumnIndex(Im.DATA));
                                    if (lIm.Type == Im.TYPE_CUSTOM) {
                                        lIm.Data1 = c_others.getString(c_others.getColumnIndex(Im.DATA));
                                        lIm.Label = c_others.getString(c_others.getColumnIndex(Im.CUSTOM_PROTOCOL));
                                    }
                                    ims.add(lIm);
                                }
                            }

                        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {
                            // Addresses keep all seven components in Data1 to Data7, in the order
                            // update and create use.
                            if (addrs == null)
                                addrs = new ArrayList<TDataType>(c_others.getCount());

                            TDataType lAddr = new TDataType();
                            // The TYPE column is read as an int with no empty-value default,
                            // unlike phones and emails.
                            lAddr.Type = c_others.getInt(c_others.getColumnIndex(StructuredPostal.TYPE));
                            // Types absent from addressTypes are dropped.
                            if (_addrSupportedTypes.get(lAddr.Type)) {
                                int att = getAttributeFromType(100, lAddr.Type);
                                // Support is checked directly on IFields, without the
                                // grouping-field rule.
                                if (fields.isSupported(100, att)) {
                                    lAddr.IsPrimary = (c_others.getInt(c_others.getColumnIndex(Data.IS_PRIMARY)) == 1);
                                    lAddr.Data1 = c_others.getString(c_others.getColumnIndex(StructuredPostal.POBOX));
                                    lAddr.Data2 = c_others.getString(c_others.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
                                    lAddr.Data3 = c_others.getString(c_others.getColumnIndex(StructuredPostal.STREET));

                                    lAddr.Data4 = c_others.getString(c_others.getColumnIndex(StructuredPostal.CITY));
                                    lAddr.Data5 = c_others.getString(c_others.getColumnIndex(StructuredPostal.REGION));
                                    lAddr.Data6 = c_others.getString(c_others.getColumnIndex(StructuredPostal.POSTCODE));
                                    lAddr.Data7 = c_others.getString(c_others.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                                    addrs.add(lAddr);
                                }
                            }

                        } else if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime) && fields.isSupported(110, 0)) {

                            // Request the full-size contact photo when enabled
                            if (_pimList._bUsePhotoFull && (VersionTools.getPlateformSdkVersion() >= 14) && _photoData == null) {
                                // getDataDisplayPhoto returns null when the file is missing,
                                // unreadable or larger than the list's size limit, so the
                                // thumbnail fallback below applies.
                                _photoData = getDataDisplayPhoto(c_others.getLong(c_others.getColumnIndex(Data.DATA14)), _pimList._maxResourcesSize);
                            }

                            // Fall back to the thumbnail stored in the data row
                            if (_photoData == null) {
                                // Only the first photo row that yields bytes is kept, because
                                // later rows see _photoData already set.
                                _photoData = c_others.getBlob(c_others.getColumnIndex(Photo.PHOTO));
                            }

                        } else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime) && fields.isSupported(117, 0)) {
                            // URLs are loaded only when field 117 is supported, with an empty TYPE
                            // column read as TYPE_OTHER.
                            if (urls == null)
                                urls = new ArrayList<TDataType>(c_others.getCount());

                            TDataType lUrl = new TDataType();
                            lType = c_others.getString(c_others.getColumnIndex(Website.TYPE));
                            // Same default as in update, so row matching stays aligned.
                            if (lType == null || lType.length() == 0) {
                                lUrl.Type = Website.TYPE_OTHER;
                            } else {
                                lUrl.Type = c_others.getInt(c_others.getColumnIndex(Website.TYPE));
                            }
                            // Types absent from urlTypes are dropped.
                            if (_urlSupportedTypes.get(lUrl.Type)) {
                                int att = getAttributeFromType(117, lUrl.Type);
                                if (fields.isSupported(117, att)) {
                                    lUrl.IsPrimary = (c_others.getInt(c_others.getColumnIndex(Data.IS_PRIMARY)) == 1);
                                    lUrl.Data1 = c_others.getString(c_others.getColumnIndex(Website.URL));
                                    urls.add(lUrl);
                                }
                            }

                        } else if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime) && fields.isSupported(125, 0)) {
                            // Relations are loaded only when field 125 is supported, with an empty
                            // TYPE column read as TYPE_ASSISTANT.
                            if (relations == null)
                                relations = new ArrayList<TDataType>(c_others.getCount());

                            TDataType lRelation = new TDataType();
                            lType = c_others.getString(c_others.getColumnIndex(Relation.TYPE));
                            // Same default as in update.
                            if (lType == null || lType.length() == 0) {
                                lRelation.Type = Relation.TYPE_ASSISTANT;
                            } else {
                                lRelation.Type = c_others.getInt(c_others.getColumnIndex(Relation.TYPE));
                            }
                            // Types absent from relationTypes are dropped, and the label is kept
                            // only for custom relations.
                            if (_relationSupportedTypes.get(lRelation.Type)) {
                                int att = getAttributeFromType(125, lRelation.Type);
                                if (fields.isSupported(125, att)) {
                                    lRelation.Data1 = c_others.getString(c_others.getColumnIndex(Relation.NAME));
                                    if (lRelation.Type == Relation.TYPE_CUSTOM)
                                        lRelation.Label = c_others.getString(c_others.getColumnIndex(Relation.LABEL));
                                    relations.add(lRelation);
                                }
                            }

                        } else if (Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(lMime)) {

                            // Birthday and anniversary keep the device format; only the first row
                            // of each is kept.
                            if (c_others.getInt(c_others.getColumnIndex(Event.TYPE)) == Event.TYPE_BIRTHDAY && fields.isSupported(101, 0)) {
                                if (_birthday == null) {
                                    _birthday = c_others.getString(c_others.getColumnIndex(Event.START_DATE));
                                }

                            } else if (c_others.getInt(c_others.getColumnIndex(Event.TYPE)) == Event.TYPE_ANNIVERSARY && fields.isSupported(118, 0)) {
                                if (_anniversary == null) {
                                    _anniversary = c_others.getString(c_others.getColumnIndex(Event.START_DATE));
                                }
                            } else if (fields.isSupported(126, 0)) {

                                // Events that are neither a supported birthday nor a supported
                                // anniversary become generic dates when field 126 is supported.
                                if (dates == null)
                                    dates = new ArrayList<TDataType>(c_others.getCount());

                                TDataType lDates = new TDataType();
                                // An empty TYPE column is read as TYPE_OTHER.
                                lType = c_others.getString(c_others.getColumnIndex(Event.TYPE));
                                if (lType == null || lType.length() == 0) {
                                    lDates.Type = Event.TYPE_OTHER;
                                } else {
                                    lDates.Type = c_others.getInt(c_others.getColumnIndex(Event.TYPE));
                                }
                                // dateTypes lists only two values, so other event types are
                                // dropped here.
                                if (_dateSupportedTypes.get(lDates.Type)) {
                                    int att = getAttributeFromType(126, lDates.Type);
                                    if (fields.isSupported(126, att)) {
                                        lDates.Data1 = c_others.getString(c_others.getColumnIndex(Event.START_DATE));
                                        // Generic dates are converted to the engine format at
                                        // load, while birthday and anniversary are not.
                                        lDates.Data1 = AndroidDevice.eventDateFromDeviceFormat(lDates.Data1);
                                        // Label is kept only for custom dates.
                                        if (lDates.Type == Event.TYPE_CUSTOM)
                                            lDates.Label = c_others.getString(c_others.getColumnIndex(Event.LABEL));
                                        dates.add(lDates);
                                    }
                                }
                            }
                        }
                    } while (c_others.moveToNext());

                    // A list becomes an array only when it holds at least one entry, so a kind
                    // whose rows were all filtered out keeps its previous value, null for a fresh
                    // contact.
                    if (phones != null && phones.size() > 0) {
                        _phones = new TDataType[phones.size()];
                        phones.toArray(_phones);
                    }

                    if (emails != null && emails.size() > 0) {
                        _emails = new TDataType[emails.size()];
                        emails.toArray(_emails);
                    }

                    if (ims != null && ims.size() > 0) {
                        _ims = new TDataType[ims.size()];
                        ims.toArray(_ims);
                    }

                    if (addrs != null && addrs.size() > 0) {
                        _address = new TDataType[addrs.size()];
                        addrs.toArray(_address);
                    }

                    if (urls != null && urls.size() > 0) {
                        _urls = new TDataType[urls.size()];
                        urls.toArray(_urls);
                    }

                    if (relations != null && relations.size() > 0) {
                        _relations = new TDataType[relations.size()];
                        relations.toArray(_relations);
                    }

                    if (dates != null && dates.size() > 0) {
                        _dates = new TDataType[dates.size()];
                        dates.toArray(_dates);
                    }

                    // Additional PIM
                    if (_pimList.mListIAdditionalPIM != null) {
                        // The extra PIM handler reads the same cursor after the loop, which has
                        // moved past the last row.
                        _pimList.mListIAdditionalPIM.loadContactData(this, c_others);
                    }
                }
            } finally {
                // Closed even when a read throws.
                c_others.close();
            }
        }

        // Do not synchronise empty item !
        checkItem();
    }

    /**
     * Accepts the contact when any value is present. The name counts only with a non-empty
     * component and phonetic names only when non-empty, while organization, title, note, nickname,
     * birthday, anniversary and photo count as soon as they are non-null.
     */
    private void checkItem() throws PIMException {
        // An array field counts when non-null and non-empty.
        if ((_name != null && !(TextUtils.isEmpty(_name.Data1) && TextUtils.isEmpty(_name.Data2) && TextUtils.isEmpty(_name.Data3) && TextUtils.isEmpty(_name.Data4) && TextUtils
                .isEmpty(_name.Data5)))
                || (_address != null && _address.length != 0) || (_phones != null && _phones.length != 0) || (_emails != null && _emails.length != 0)
                || (_ims != null && _ims.length != 0) || (_urls != null && _urls.length != 0) || (_relations != null && _relations.length != 0)
                || (_dates != null && _dates.length != 0) || (_anniversary != null) || (_birthday != null) || (_photoData != null) || (_org != null) || (_title != null)
                || (_note != null) || (_nickname != null) || !TextUtils.isEmpty(_phoneticFirstName) || !TextUtils.isEmpty(_phoneticLastName)
                || !TextUtils.isEmpty(_phoneticMiddleName)) {
            return;
        }
        // An empty contact is logged and rejected rather than synchronised.
        Log.e(CoreConfig.TAG_APP, "loadOthers - empty item");
        // The exception carries the raw id so the caller can identify the skipped contact.
        throw new PIMException("This Item is invalid", 12, getId());
    }

    // Load final part
    public void load(IFields fields) throws PIMException {
        // Only contacts with a known URI, from a non-negative id or a loaded cursor, read their
        // data rows.
        if (_contactUri == null) {
            return;
        }

        // May throw through checkItem when the contact has no data.
        loadOthers(fields);
    }

    /**
     * Returns the idx-th entry with the given type, counting only entries of that type and
     * skipping nulls. For [home A, work B, home C] with type home and idx 1 the result is C; idx 2
     * gives null.
     */
    protected TDataType getData(TDataType[] data, int idx, int type) {
        if (data == null || data.length == 0)
            return null;

        // Position among entries of the requested type only.
        int count = 0;

        // Linear scan, so the order of the held array decides which entry is nth.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == null || data[i].Type != type)
                continue;
            // Checked before incrementing, so idx 0 returns the first match.
            if (count == idx)
                return data[i];
            count++;
        }

        return null;
    }

    // Appends a new entry at the end of the array
    protected TDataType[] setData(TDataType[] data, int type, String value, boolean isPrimary, String label) {
        // Returns a new array one longer than the input with the new entry last, and never
        // modifies the input array. The caller must store the result through setDataType,
        // otherwise the new entry is lost.
        TDataType[] newData = data;
        int lastIndex;
        int i;

        // A null or empty input yields a one-element array.
        if (newData == null || newData.length == 0) {
            newData = new TDataType[1];
            newData[0] = new TDataType();
            lastIndex = 0;
        } else {
            // Each append copies every existing reference, so adding n values one by one costs
            // about n²/2 copies; the entries themselves are shared, not copied.
            TDataType[] newArray = new TDataType[newData.length + 1];

            for (i = 0; i < newData.length; i++) {
                newArray[i] = newData[i];
            }

            // After the loop i equals the old length, the index of the new last slot.
            newArray[i] = new TDataType();
            lastIndex = i;

            newData = newArray;
        }

        // The label is stored as given, including null.
        newData[lastIndex].Type = type;
        newData[lastIndex].Data1 = value;
        newData[lastIndex].IsPrimary = isPrimary;
        newData[lastIndex].Label = label;

        return newData;
    }

    // Appends a new entry at the end of the array
    protected TDataType[] setData(TDataType[] data, int type, String[] array, boolean isPrimary) {
        // Same growth rule as the single-value setData; the array must have at least seven
        // elements, which setStringArray checks before calling for addresses.
        TDataType[] newData = data;
        int lastIndex;
        int i;

        if (newData == null || newData.length == 0) {
            newData = new TDataType[1];
            newData[0] = new TDataType();
            lastIndex = 0;
        } else {
            TDataType[] newArray = new TDataType[newData.length + 1];

            for (i = 0; i < newData.length; i++) {
                newArray[i] = newData[i];
            }

            newArray[i] = new TDataType();
            lastIndex = i;

            newData = newArray;
        }

        newData[lastIndex].Type = type;
        // Components are copied in order, so array[0] is the PO box and array[6] the country for
        // addresses.
        newData[lastIndex].Data1 = array[0];
        newData[lastIndex].Data2 = array[1];
        newData[lastIndex].Data3 = array[2];
        newData[lastIndex].Data4 = array[3];
        newData[lastIndex].Data5 = array[4];
        newData[lastIndex].Data6 = array[5];
        newData[lastIndex].Data7 = array[6];
        newData[lastIndex].IsPrimary = isPrimary;

        return newData;
    }

    /**
     * The phone at position idx among held phones of this type, as used by update.
     */
    protected TDataType getPhoneNumber(int type, int idx) {
        return getData(_phones, idx, type);
    }

    protected TDataType getEmail(int type, int idx) {
        return getData(_emails, idx, type);
    }

    /**
     * Matches both type and the exact protocol string, counting only entries where both match; a
     * null protocol in a held entry never matches.
     */
    protected TDataType getIm(int type, String protocol, int idx) {
        if (_ims == null || _ims.length == 0)
            return null;

        int count = 0;

        // Same nth-of-kind counting as getData, with the protocol as an extra key.
        for (int i = 0; i < _ims.length; i++) {
            if (_ims[i] != null && _ims[i].Type == type) {
                // equals is case-sensitive, so protocol strings must be written the same way on
                // both sides.
                if (_ims[i].Data2 != null && _ims[i].Data2.equals(protocol)) {
                    if (count == idx)
                        return _ims[i];

                    count++;
                }
            }
        }

        return null;
    }

    /**
     * Address lookup by type and position.
     */
    protected TDataType getAddress(int type, int idx) {
        return getData(_address, idx, type);
    }

    protected TDataType getUrl(int type, int idx) {
        return getData(_urls, idx, type);
    }

    protected TDataType getRelation(int type, int idx) {
        return getData(_relations, idx, type);
    }

    protected TDataType getDates(int type, int idx) {
        return getData(_dates, idx, type);
    }

    // Remove a contact on its own
    public void deleteContact() {
        // Deletes using this object's raw id; on an uncreated contact that id is -1.
        deleteContact(_context, _pimList, _rawContactId);
    }

    // Remove a contact on its own
    public static void deleteContact(Context p_Context, BAbstractContactList p_PIMList, long p_RawContactId) {
        // Logs the id when SQL call tracing is on.
        if (CoreConfig.CALLS_SQL_DEBUG) {
            SqlTools.logCall(TAG, "deleteContact delete uri=" + p_RawContactId, StackTools.caller());
        }

        // Deletes the raw contact row by its URI; selection and arguments are null because the id
        // is in the URI.
        p_Context.getContentResolver().delete(p_PIMList.addCallerIsSyncAdapter(ContentUris.withAppendedId(p_PIMList._rawContactUri, p_RawContactId)), null, null);
    }

    /**
     * Only photos are accepted; the array is stored by reference and offset and length are not
     * applied, so callers must pass an array holding exactly the photo bytes.
     */
    @Override
    public void addBinary(int uid, int index, byte[] data, int offset, int length) {
        switch (uid) {
        case 110:
            // A null array clears the photo but leaves the recorded length unchanged.
            _photoData = data;
            if (_photoData != null) {
                _photoLengthHashCode = _photoData.length;
            }
            break;
        }
    }

    /**
     * Forwards with index 0 and this method's index argument placed in the attributes position.
     */
    @Override
    public void addBoolean(int uid, int index, boolean v) {
        setBoolean(uid, 0, index, v);
    }

    /**
     * setDate ignores index and attributes, so this just sets the date of the id.
     */
    @Override
    public void addDate(int uid, int index, long d) {
        setDate(uid, 0, index, d);
    }

    /**
     * setInt does nothing, so integer values are dropped.
     */
    @Override
    public void addInt(int uid, int index, int i) {
        setInt(uid, 0, index, i);
    }

    /**
     * Passes this method's index argument as the attributes, so for multi-valued fields it carries
     * the type and primary bits that setString decodes.
     */
    @Override
    public void addString(int uid, int index, String s) {
        setString(uid, 0, index, s);
    }

    /**
     * Like addString, the index argument becomes the attributes of setStringArray.
     */
    @Override
    public void addStringArray(int uid, int index, String[] s) {
        setStringArray(uid, 0, index, s);
    }

    /**
     * Stores the flag only.
     */
    public void setForUpdate(boolean forUpdate) {
        _forUpdate = forUpdate;
    }

    /**
     * Categories are not kept; adding one has no effect.
     */
    @Override
    public void addToCategory(String category) {
    }

    /**
     * The boolean from save, which tells whether a new contact was created, is not passed on.
     */
    @Override
    public void commit(IFields fields, boolean a_UpdateServer) {
        // Delegates to save, which chooses the account and then creates or updates.
        save(fields, a_UpdateServer);
    }

    @Override
    public boolean equals(Object other) {
        return false;
    }

    /**
     * Returns the held photo array itself, or null for other ids.
     */
    @Override
    public byte[] getBinary(int uid, int index) {
        switch (uid) {
        case 110:
            return _photoData;

        }
        return null;
    }

    /**
     * Only favorite is a boolean; any other id reads as false.
     */
    @Override
    public boolean getBoolean(int uid, int index) {
        switch (uid) {
        case 1315: // favorite
            // Starred is stored as 1 or 0, and only 1 counts as true.
            return (_starred == 1);
        }
        return false;
    }

    @Override
    public String[] getCategories() {
        return null;
    }

    /**
     * Index is ignored; only birthday and anniversary give non-zero values.
     */
    @Override
    public long getDate(int uid, int index) {
        return getDate(uid);
    }

    /**
     * Integers are not stored, so this always returns 0.
     */
    public int getInt(int uid) {
        return 0;
    }

    /**
     * Integers are not stored, so this always returns 0.
     */
    @Override
    public int getInt(int uid, int index) {
        return 0;
    }

    /**
     * The owning list passed to the constructor.
     */
    @Override
    public PIMList getPIMList() {
        return _pimList;
    }

    /**
     * Always 0.
     */
    @Override
    public int getPreferredIndex(int uid) {
        return 0;
    }

    /**
     * Always false; changes are not tracked.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    /**
     * Categories are not supported, so the maximum is 0.
     */
    @Override
    public int maxCategories() {
        return 0;
    }

    /**
     * Returns fixed-size arrays for organization and name, a value and label pair for the listed
     * multi-valued fields, and seven components for an address. An out-of-range index gives an
     * array of nulls for most ids but null for addresses.
     */
    @Override
    public String[] getStringArray(int uid, int index) {
        String[] strings;
        switch (uid) {

        // Organization is returned as [company, department]; the title is not part of it.
        case 109:
            strings = new String[2];
            if (_org != null) {
                strings[0] = _org.Data1;
                strings[1] = _org.Data5;
            }
            return strings;
        // Name components come back in the order family, given, middle, prefix, suffix, the same
        // order setStringArray expects.
        case 106:
            strings = new String[5];
            if (_name != null) {
                strings[0] = _name.Data1;
                strings[1] = _name.Data2;
                strings[2] = _name.Data3;
                strings[3] = _name.Data4;
                strings[4] = _name.Data5;
            }
            return strings;
        // For IMs the second element is Label, the custom protocol, not the Data3 label.
        case 114:
        case 103:
        case 125:
        case 126:
        case 1100:
            strings = new String[2];

            TDataType[] array = getDataType(uid);
            if (array != null && array.length > index) {
                strings[0] = array[index].Data1;
                strings[1] = array[index].Label;
            }
            return strings;
        // Websites (117) are not listed here and give null.
        case 100:
            array = getDataType(uid);
            // Needs a valid index; out-of-range gives null rather than an array.
            if (array != null && array.length > index)
                return new String[] { array[index].Data1, array[index].Data2, array[index].Data3, array[index].Data4, array[index].Data5, array[index].Data6,
                        array[index].Data7 };
            else
                return null;
        }
        return null;
    }

    /**
     * Only the photo can be removed; other ids are ignored.
     */
    @Override
    public void removeValue(int uid, int index) {
        switch (uid) {
        // Both 110 and 8 clear the photo and its recorded length.
        case 110:
        case 8:
            _photoData = null;
            _photoLengthHashCode = 0;
            break;

        }
    }

    @Override
    public void removeFromCategory(String category) {
    }

    /**
     * Binary values set this way are ignored; photos arrive through addBinary.
     */
    @Override
    public void setBinary(int uid, int index, int attributes, byte[] data, int offset, int length) {
    }

    /**
     * Only favorite is handled, stored as 1 or 0.
     */
    @Override
    public void setBoolean(int uid, int index, int attributes, boolean v) {
        switch (uid) {
        case 1315:
            // The last case of the switch, so no break is needed.
            _starred = (v) ? 1 : 0;
        }
    }

    /**
     * Index and attributes are ignored; setDate(int, long) does the conversion.
     */
    @Override
    public void setDate(int uid, int index, int attributes, long d) {
        setDate(uid, d);
    }

    /**
     * Integers are not stored.
     */
    public void setInt(int uid, int value) {
    }

    @Override
    public void setInt(int uid, int index, int attributes, int v) {
    }

    /**
     * Single-valued ids replace the held string; multi-valued ids append one entry, whose type is
     * decoded from attributes and whose primary flag is bit 0x80. For a phone with attributes 16 |
     * 0x80 = 144, getAndroidAttribute gives Phone.TYPE_MOBILE and the entry is primary.
     */
    @Override
    public void setString(int uid, int index, int attributes, String s) {
        switch (uid) {

        case 105:
        case 116:
        case 108:
        case 107:
        case 122:
        case 123:
        case 124:
        case 1410:
            // Trimmed by the private setString, which throws on null.
            setString(uid, s);
            return;
        // Entries appended here get no label; setStringArray is the path that carries labels.
        case 126:
        case 114:
        case 103:
        case 117:
        case 125:
            // Appending never replaces earlier entries, so the held order is the order values
            // arrive in.
            setDataType(uid, setData(getDataType(uid), getAndroidAttribute(uid, attributes), s, (attributes & 0x80) > 0, null));
            return;
        // IMs split the attribute into type bits for Type and protocol bits for Data2.
        case 1100:
            TDataType[] data = getDataType(uid);
            TImData imData = getImData(attributes, s);
            TDataType[] newData = setData(data, getAndroidAttribute(uid, attributes), imData.handle, (attributes & 0x80) > 0, null);
            // The protocol is stored as its decimal string, "-1" when no single protocol bit
            // matched.
            newData[(newData.length - 1)].Data2 = String.valueOf(imData.protocol);
            newData[(newData.length - 1)].Data3 = imData.label;
            setDataType(uid, newData);
            return;
        default:
            break;
        }

    }

    /**
     * Sets structured values: organization, address and name replace or append based on fixed
     * array shapes, while the listed multi-valued ids append one entry with an optional label.
     * Arrays of the wrong size are ignored.
     */
    @Override
    public void setStringArray(int uid, int index, int attributes, String[] value) {
        // The primary flag comes from bit 0x80 of the attributes, as in setString.
        boolean primary = ((attributes & 0x80) > 0);

        switch (uid) {
        // A new organization replaces the old one; only the first two values are used, and the
        // title is unchanged.
        case 109:
            if (value != null && value.length > 0) {
                // A one-element array sets the company and leaves the department null.
                _org = new TDataType();
                _org.Data1 = value[0];
                if (value.length > 1) {
                    _org.Data5 = value[1];
                }
            }
            return;

        // Addresses need exactly seven components; other sizes are dropped without notice.
        case 100:
            // An address is appended, so repeated calls build a list of addresses.
            if (value != null && value.length == 7) {
                setDataType(uid, setData(getDataType(uid), getAndroidAttribute(uid, attributes), value, primary));
            }
            return;
        // Names need exactly five components and replace any held name.
        case 106:
            if (value != null && value.length == 5) {
                _name = new TDataType();
                _name.Data1 = value[0];
                _name.Data2 = value[1];
                _name.Data3 = value[2];
                _name.Data4 = value[3];
                _name.Data5 = value[4];
            }
            return;
        // Dates, relations, emails and phones take the value first and an optional label second.
        case 126:
        case 125:
        case 103:
        case 114:
            if (value != null && value.length >= 1) {
                // Websites are not handled here, so URL arrays are ignored.
                setDataType(uid, setData(getDataType(uid), getAndroidAttribute(uid, attributes), value[0], primary, (value.length > 1) ? value[1] : null));
            }
            return;
        // IMs take the handle first and an optional label second; the label fills both Label and
        // Data3.
        case 1100:
            if (value != null && value.length > 0) {
                TDataType[] data = getDataType(uid);
                TImData imData = getImData(attributes, value[0]);
                TDataType[] newData;
                // A null second value is treated like a missing one.
                if (value.length > 1 && value[1] != null) {
                    imData.label = value[1];
                    newData = setData(data, getAndroidAttribute(uid, attributes), imData.handle, primary, value[1]);
                } else {
                    newData = setData(data, getAndroidAttribute(uid, attributes), imData.handle, primary, null);
                }
                // The protocol comes from the attribute bits, as in setString.
                newData[(newData.length - 1)].Data2 = String.valueOf(imData.protocol);
                newData[(newData.length - 1)].Data3 = imData.label;
                setDataType(uid, newData);
            }
            break;
        }
    }

    // Raw contact status handling
    @Override
    public int hashCode() {
        // An unbound contact has no raw id, so -1 is returned.
        if (_contactUri == null)
            return -1;

        // Starts from the cached raw contact version read by load.
        int lHashCode = _rawContactVersion;

        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG + "hashCode - Version = " + _rawContactVersion);

        // Version 0 means it was never read, so VERSION and STARRED are queried now; if the row is
        // missing the result stays 0.
        if (_rawContactVersion == 0) {
            if (CoreConfig.CALLS_SQL_DEBUG) {
                SqlTools.logCall(TAG, "hashCode query uri=" + _rawContactId, StackTools.caller());
            }

            // Selects the raw contact by id in its URI, so no selection is needed.
            Cursor lCursor = _context.getContentResolver().query(ContentUris.withAppendedId(_pimList._rawContactUri, _rawContactId),
                    new String[] { RawContacts.VERSION, RawContacts.STARRED }, null, null, null);

            if (lCursor != null) {
                if (lCursor.moveToFirst()) {
                    // Combines the provider version with the provider starred flag through
                    // BUtils.combineHash.
                    lHashCode = BUtils.combineHash(lCursor.getInt(lCursor.getColumnIndex(RawContacts.VERSION)),
                            lCursor.getInt(lCursor.getColumnIndex(RawContacts.STARRED)));

                    if (LOCAL_DEBUG)
                        Log.d(CoreConfig.TAG_APP, TAG + "hashCode - Version = " + lCursor.getInt(lCursor.getColumnIndex(RawContacts.VERSION)) + " Starred = " +
                                lCursor.getInt(lCursor.getColumnIndex(RawContacts.STARRED)) + " HashCode = " + lHashCode);
                }

                // Closed after reading, whether or not a row was found.
                lCursor.close();
            }
        } else {
            // Use the cached raw contact version
            lHashCode = BUtils.combineHash(lHashCode, _starred);

            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "hashCode - Starred = " + _starred + " HashCode = " + lHashCode);
        }

        return lHashCode;
    }

    /**
     * Stores the id as given, without the trimming setString applies.
     */
    public void setAccountServerId(String p_ServerId) {
        _accountServerId = p_ServerId;
    }

    /**
     * Null when no account is known or none was set.
     */
    public String getAccountServerId() {
        return _accountServerId;
    }

    // Read the full-size display photo, null if too big or unavailable
    private byte[] getDataDisplayPhoto(long photoFileId, long p_MaxResourcesSize) {

        // Stays null unless the whole photo is read.
        byte[] lImageData = null;

        // A file id of 0 or below means no display photo, so null is returned and the caller falls
        // back to the thumbnail.
        if ((VersionTools.getPlateformSdkVersion() >= 14) && photoFileId > 0) {

            if (LOCAL_DEBUG)
                Log.d(CoreConfig.TAG_APP, TAG + "getDataDisplayPhoto - a_PhotoFileId = " + photoFileId);

            // The display photo is opened by file id under DisplayPhoto.CONTENT_URI.
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoFileId);
            AssetFileDescriptor afd = null;

            try {
                // Opened read-only; a null descriptor leaves the result null.
                afd = _context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                if (afd != null) {
                    // Avoid using too much memory
                    if ((p_MaxResourcesSize <= 0) || (afd.getLength() <= p_MaxResourcesSize)) {
                        // A limit of 0 or below means no limit. With a limit of 100000 and a
                        // 250000-byte file, nothing is read and null comes back.
                        lImageData = IoUtils.inputStreamToByteArray(afd.createInputStream());
                    }

                }
            } catch (IOException e) {
                // An I/O failure is logged and gives null, so loading continues with the
                // thumbnail.
                Log.e(CoreConfig.TAG_APP, TAG + "getDataDisplayPhoto -", e);
            } finally {
                // The descriptor is closed on every path once opened.
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        Log.e(CoreConfig.TAG_APP, TAG + "getDataDisplayPhoto IOException -", e);
                    }
                }
            }

        }

        // Null when too large, missing or unreadable.
        return lImageData;

    }

    /**
     * -1 unless create resolved a local account id.
     */
    @Override
    public long getAccountId() {
        return _accountId;
    }

    // Converts a field attribute into the Android data type
    private int getAndroidAttribute(int p_Field, int p_Attribute) {
        // Drops the primary bit 0x80 and then looks up the remaining value exactly, so a
        // combination not listed gives 0. A phone attribute of 516 | 0x80 = 644 becomes 516, which
        // maps to Phone.TYPE_FAX_WORK, and getAttributeFromType maps that type back to 516.
        int lAttribute = p_Attribute & ~0x80;

        // Each field has its own table, so the same bit value can mean different types for
        // different fields.
        switch (p_Field) {
        case 100: // address
            switch (lAttribute) {
            case 8:
                return StructuredPostal.TYPE_HOME;
            case 32:
                return StructuredPostal.TYPE_OTHER;
            case 512:
                return StructuredPostal.TYPE_WORK;
            }
            break;
        case 103: // email
            switch (lAttribute) {
            case 8:
                return Email.TYPE_HOME;
            case 16:
                return Email.TYPE_MOBILE;
            case 32:
                return Email.TYPE_OTHER;
            case 512:
                return Email.TYPE_WORK;
            case 131072:
                return Email.TYPE_CUSTOM;
            }
            break;
        case 114: // phone
            switch (lAttribute) {
            case 1:
                return Phone.TYPE_ASSISTANT;
            case 2:
                return Phone.TYPE_CAR;
            case 8:
                return Phone.TYPE_HOME;
            case 12:
                return Phone.TYPE_FAX_HOME;
            case 16:
                return Phone.TYPE_MOBILE;
            case 32:
                return Phone.TYPE_OTHER;
            case 36:
                return Phone.TYPE_OTHER_FAX;
            case 64:
                return Phone.TYPE_PAGER;
            case 512:
                return Phone.TYPE_WORK;
            case 516:
                return Phone.TYPE_FAX_WORK;
            case 528:
                return Phone.TYPE_WORK_MOBILE;
            case 576:
                return Phone.TYPE_WORK_PAGER;
            case 1024:
                return Phone.TYPE_ISDN;
            case 2048:
                return Phone.TYPE_CALLBACK;
            case 4096:
                return Phone.TYPE_MAIN;
            case 4608:
                return Phone.TYPE_COMPANY_MAIN;
            case 8192:
                return Phone.TYPE_RADIO;
            case 16384:
                return Phone.TYPE_TELEX;
            case 32768:
                return Phone.TYPE_TTY_TDD;
            case 65536:
                return Phone.TYPE_MMS;
            case 131072:
                return Phone.TYPE_CUSTOM;
            }
            break;
        case 117: // url
            switch (lAttribute) {
            case 1:
                return Website.TYPE_HOMEPAGE;
            case 2:
                return Website.TYPE_BLOG;
            case 4:
                return Website.TYPE_PROFILE;
            case 8:
                return Website.TYPE_HOME;
            case 16:
                return Website.TYPE_FTP;
            case 32:
                return Website.TYPE_OTHER;
            case 512:
                return Website.TYPE_WORK;
            }
            break;
        case 1100: // IM: only the type part of the attribute
            // Only the low sixteen bits are looked up, which drops the protocol bits; 0x40000200
            // becomes 512, which gives Im.TYPE_WORK.
            switch (0xffff & lAttribute) {
            case 8:
                return Im.TYPE_HOME;
            case 32:
                return Im.TYPE_OTHER;
            case 512:
                return Im.TYPE_WORK;
            case 131072:
                return Im.TYPE_CUSTOM;
            }
            break;
        case 125: // relation
            switch (lAttribute) {
            case 1:
                return Relation.TYPE_ASSISTANT;
            case 2:
                return Relation.TYPE_BROTHER;
            case 4:
                return Relation.TYPE_CHILD;
            case 8:
                return Relation.TYPE_DOMESTIC_PARTNER;
            case 16:
                return Relation.TYPE_FATHER;
            case 64:
                return Relation.TYPE_MANAGER;
            case 512:
                return Relation.TYPE_PARENT;
            case 1024:
                return Relation.TYPE_PARTNER;
            case 2048:
                return Relation.TYPE_REFERRED_BY;
            case 4096:
                return Relation.TYPE_RELATIVE;
            case 8192:
                return Relation.TYPE_SISTER;
            case 16384:
                return Relation.TYPE_SPOUSE;
            case 32768:
                return Relation.TYPE_FRIEND;
            case 65536:
                return Relation.TYPE_MOTHER;
            case 131072:
                return Relation.TYPE_CUSTOM;
            }
            break;
        case 126: // dates
            switch (lAttribute) {
            case 1:
                return Event.TYPE_ANNIVERSARY;
            case 2:
                return Event.TYPE_BIRTHDAY;
            case 32:
                return Event.TYPE_OTHER;
            case 131072:
                return Event.TYPE_CUSTOM;
            }
            break;
        }

        // Unknown fields or values fall through to 0.
        return 0;
    }

    // Return the attribute corresponding to a given data type of a given field
    private int getAttributeFromType(int field, int dataType) {
        // Inverse of getAndroidAttribute: maps an Android TYPE value of a field to its attribute
        // bits, with custom types mapped to 131072. Values not listed give 0.
        switch (field) {
        case 100: // address
            switch (dataType) {
            case StructuredPostal.TYPE_CUSTOM:
                return 131072;
            case StructuredPostal.TYPE_HOME:
                return 8;
            case StructuredPostal.TYPE_WORK:
                return 512;
            case StructuredPostal.TYPE_OTHER:
                return 32;
            }
            break;
        case 103: // email
            switch (dataType) {
            case Email.TYPE_CUSTOM:
                return 131072;
            case Email.TYPE_HOME:
                return 8;
            case Email.TYPE_WORK:
                return 512;
            case Email.TYPE_OTHER:
                return 32;
            case Email.TYPE_MOBILE:
                return 16;
            }
            break;
        case 107: // nickname
            // For nickname, raw type values 0 to 5 are mapped by number rather than through named
            // constants.
            switch (dataType) {
            case 0:
                return 131072;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            }
            break;
        case 109: // organization
            switch (dataType) {
            case Organization.TYPE_CUSTOM:
                return 131072;
            case Organization.TYPE_WORK:
                return 512;
            case Organization.TYPE_OTHER:
                return 32;
            }
            break;
        case 114: // phone
            switch (dataType) {
            case Phone.TYPE_CUSTOM:
                return 131072;
            case Phone.TYPE_HOME:
                return 8;
            case Phone.TYPE_MOBILE:
                return 16;
            case Phone.TYPE_WORK:
                return 512;
            case Phone.TYPE_FAX_WORK:
                return 516;
            case Phone.TYPE_FAX_HOME:
                return 12;
            case Phone.TYPE_PAGER:
                return 64;
            case Phone.TYPE_OTHER:
                return 32;
            case Phone.TYPE_CALLBACK:
                return 2048;
            case Phone.TYPE_CAR:
                return 2;
            case Phone.TYPE_COMPANY_MAIN:
                return 4608;
            case Phone.TYPE_ISDN:
                return 1024;
            case Phone.TYPE_MAIN:
                return 4096;
            case Phone.TYPE_OTHER_FAX:
                return 36;
            case Phone.TYPE_RADIO:
                return 8192;
            case Phone.TYPE_TELEX:
                return 16384;
            case Phone.TYPE_TTY_TDD:
                return 32768;
            case Phone.TYPE_WORK_MOBILE:
                return 528;
            case Phone.TYPE_WORK_PAGER:
                return 576;
            case Phone.TYPE_ASSISTANT:
                return 1;
            case Phone.TYPE_MMS:
                return 65536;
            }
            break;
        case 117: // url
            switch (dataType) {
            case Website.TYPE_HOMEPAGE:
                return 1;
            case Website.TYPE_BLOG:
                return 2;
            case Website.TYPE_PROFILE:
                return 4;
            case Website.TYPE_HOME:
                return 8;
            case Website.TYPE_WORK:
                return 512;
            case Website.TYPE_FTP:
                return 16;
            case Website.TYPE_OTHER:
                return 32;
            }
            break;
        case 125: // relation
            switch (dataType) {
            case Relation.TYPE_CUSTOM:
                return 131072;
            case Relation.TYPE_ASSISTANT:
                return 1;
            case Relation.TYPE_BROTHER:
                return 2;
            case Relation.TYPE_CHILD:
                return 4;
            case Relation.TYPE_DOMESTIC_PARTNER:
                return 8;
            case Relation.TYPE_FATHER:
                return 16;
            case Relation.TYPE_FRIEND:
                return 32768;
            case Relation.TYPE_MANAGER:
                return 64;
            case Relation.TYPE_MOTHER:
                return 65536;
            case Relation.TYPE_PARENT:
                return 512;
            case Relation.TYPE_PARTNER:
                return 1024;
            case Relation.TYPE_REFERRED_BY:
                return 2048;
            case Relation.TYPE_RELATIVE:
                return 4096;
            case Relation.TYPE_SISTER:
                return 8192;
            case Relation.TYPE_SPOUSE:
                return 16384;
            }
            break;
        case 126: // dates
            switch (dataType) {
            case Event.TYPE_CUSTOM:
                return 131072;
            case Event.TYPE_ANNIVERSARY:
                return 1;
            case Event.TYPE_OTHER:
                return 32;
            case Event.TYPE_BIRTHDAY:
                return 2;
            }
            break;
        }

        // Returns 0 for any field or type not listed; isSupported then decides what 0 means.
        return 0;
    }

    /**
     * Carries one IM value while it is being decoded: the handle, the protocol constant or -1, and
     * an optional label.
     */
    private class TImData {
        /**
         * The IM handle as received.
         */
        String handle;
        /**
         * An Im PROTOCOL constant, or -1 when the attribute carried no single known protocol bit.
         */
        int protocol;
        /**
         * Null unless setStringArray supplies a second value.
         */
        String label;

        TImData(String p_Handle) {
            handle = p_Handle;
        }
    }

    /**
     * One address row seen during update: its data row id, its type, and whether it is already
     * accounted for.
     */
    class TDataId {
        /**
         * The provider data row id, used to build update and delete URIs.
         */
        public long rowId;
        /**
         * StructuredPostal TYPE of the row, matched against held address types.
         */
        public int type;
        /**
         * True when the row matched a held address, was reused for one, or was deleted during the
         * scan; false rows are removed by the extra-address pass.
         */
        public boolean used;

        public TDataId(long rowId, int type, boolean used) {
            super();
            this.rowId = rowId;
            this.type = type;
            this.used = used;
        }
    }
}
