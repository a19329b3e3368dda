package com.vallevel.sync.client.connector.contact;

import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.pim.BPimObjectEncoder;
import com.vallevel.sync.client.pim.ListIAdditionalPIM;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.tools.BUtils;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Encodes a contact PIM item to the VCard format and decodes VCard attributes
 * back to PIM fields. The generic work is done by BPimObjectEncoder; this class
 * handles the contact specific fields (formatted name, organization, dates,
 * photo and preferred attributes).
 */
public class BContactObjectEncoder extends BPimObjectEncoder {

	/**
	 * Constant String for DB info
	 */
	private static final String DB_ID = "contactinfos";

	/**
	 * Holds one PIM string value together with its field id and attribute bits.
	 */
	public static class TStringField {
		public int Field;
		public int Attribute;
		public String Value;

		public TStringField(int field, int attribute, String value) {
			Field = field;
			Attribute = attribute;
			Value = value;
		}
	}

	public BContactObjectEncoder(String version, PIMList pimList, Map<String, String> fieldToExtraMap,
			ListIAdditionalPIM additionnalPIMList, boolean sendAllItemAsNew) {
		// The VCard header carries the given version, so a version of "3.0" also switches the
		// default charset below to UTF-8.
		super(pimList, "BEGIN:VCARD\r\nVERSION:" + version + "\r\n", "END:VCARD\r\n", 0, 0, 0, 0, fieldToExtraMap);
		if (version.compareToIgnoreCase("3.0") == 0) {
			_defaultCharset = "UTF-8";
		}
		_ListIAdditionalPIM = additionnalPIMList;
		// When set, getAttributesId also accepts PREF anywhere in the attribute list, not only as
		// a trailing ",PREF".
		_oldEncoding = sendAllItemAsNew;
	}

	/**
	 * Check if a field is supported
	 *
	 * @param field
	 *            the field from PIM item
	 * @param attributes
	 *            the attributes of a field
	 * @return true or not
	 */
	@Override
	public boolean isSupported(int field, int attributes) {

		// 0x80 is the preferred flag
		if ((attributes & 0x80) != 0) {
			// The preferred bit is cleared before the base check, so a preferred attribute is
			// supported exactly when its plain form is.
			attributes &= ~0x80;
		}

		// photo field: only JPEG is sent
		if (field == 110 && _SendOnlyJpg) {
			// With only JPEG sent, the photo is checked against attribute 1 whatever attribute the
			// item carries.
			return super.isSupported(field, 1);
		}
		return super.isSupported(field, attributes);
	}

	/**
	 * Get the field type to format string
	 *
	 * @param type
	 *            of field
	 * @return int type of field
	 */
	@Override
	public int getFieldType(int type) {
		// Field 105 is reported as type 5 here instead of the type the base class would give.
		if (type == 105) {
			return 5;
		}

		return super.getFieldType(type);
	}

	/**
	 * Get the converted Attribute
	 *
	 * @param field
	 *            the int field describing PIM field
	 * @param attribute
	 *            the attributes of PIM field. Attributes may be all
	 *            concatenated
	 * @return the converted attribute
	 */
	@Override
	protected int getAttributes(int field, int attribute) {
		int ret = super.getAttributes(field, attribute);
		// The preferred bit survives only when _fields says this field has a preferred value; with
		// no _fields the bit is kept.
		if ((ret & 0x80) != 0 && _fields != null && !_fields.hasPreferred(field, ret)) {
			// Drop the preferred flag when the field has no preferred value
			return ret & ~0x80;
		}
		return ret;
	}

	/**
	 * Get the string representation of attributes
	 *
	 * @param field
	 *            the field type to get the corresponding string
	 * @param attribute
	 *            the attributes of the field
	 * @return a string
	 */
	@Override
	protected String getAttributesName(int field, int attribute) {
		if (getFields() != null) {
			if ((attribute & 0x80) != 0) {
				// Look up the name without the preferred flag, then add PREF
				attribute &= ~0x80;
				String name = _fields.getAttributesName(field, attribute);
				// A preferred attribute with no name of its own is written as just "PREF",
				// otherwise as "name,PREF".
				return (name != null) ? name + "," + "PREF" : "PREF";
			}
			if (field == 110 && _SendOnlyJpg) {
				return _fields.getAttributesName(field, 1);
			}

			return _fields.getAttributesName(field, attribute);
		}
		return null;
	}

	/**
	 * Get the integer return of attributes
	 *
	 * @param name
	 *            the field name
	 * @param attributes
	 *            the attributes string
	 * @return an integer
	 */
	@Override
	protected int getAttributesId(String name, String attributes) {
		if (getFields() != null) {
			if (attributes != null) {
				if (attributes.endsWith(",PREF")) {
					// Strips the five characters of ",PREF" and then sets the preferred bit on the
					// id of the remaining attributes.
					attributes = attributes.substring(0, attributes.length() - 5);
					return 0x80 | _fields.getAttributesId(name, attributes);
				} else if (_oldEncoding) {
					if (attributes.indexOf("PREF") != -1) {
						// Removes PREF whether it sits before or after other attributes; a lone
						// "PREF" is left unchanged here and turned into null below.
						attributes = attributes.replace(",PREF", "").replace("PREF,", "");
						// A bare "PREF" carries no other attribute
						if (attributes.equals("PREF")) {
							attributes = null;
						}
						return 0x80 | _fields.getAttributesId(name, attributes);
					}
				}
			}
			return _fields.getAttributesId(name, attributes);
		} else {
			return -1;
		}
	}

	/**
	 * Get the item at a position
	 *
	 * @param type
	 *            the field type
	 * @param index
	 *            the unique field ID
	 * @param arrayIndex
	 *            the index of the value in the PIM item
	 * @return the string representation of the item
	 */
	@Override
	protected String get(int type, int index, int arrayIndex) throws SyncException {
		if (index == 105) {
			// Only the first value of field 105 is encoded, as a compound name built by
			// getFormattedName.
			if (arrayIndex == 0 && _pimItem != null) {
				return getFormattedName();
			}

		} else if (index == 109) {
			if (arrayIndex == 0 && _pimItem != null) {
				return getOrganization();
			}
			// For Date fields, handle the year properly considering the format
			// services
		} else if ((index == 101) || (index == 118)) {
			// Dates are read without a null check on _pimItem, unlike the name and organization
			// branches.
			long date = _pimItem.getDate(index, arrayIndex);
			if (date != 0) {
				String result = BUtils.dateToUTC(date, false, false, true);
				// A date without year gets the current year in front
				if (result.length() == 5) {
					String current_date = result.substring(1, result.length());
					Calendar c = Calendar.getInstance();
					result = String.valueOf(c.get(Calendar.YEAR)) + current_date;
				}
				return result;
			} else {
				return null;
			}
		} else {
			// Handling other types of data
			return super.get(type, index, arrayIndex);
		}

		// Reached when field 105 or 109 is asked for a value other than the first, or when there
		// is no item.
		return null;
	}

	/**
	 * Create a date object from an UTC string
	 *
	 * @param utcDate
	 *            a date in utc format
	 * @param field
	 *            the field of the date
	 * @return Date is the date object
	 */
	@Override
	protected Date UTCToDate(String utcDate, int field) {
		if ((field == 101) || (field == 118)) {
			return BUtils.UTCToDate(utcDate, false, false);
		} else {
			return super.UTCToDate(utcDate);
		}
	}

	/**
	 * Set a string array
	 *
	 * @param index
	 *            the unique field ID
	 * @param arrayIndex
	 *            the index of PIM item
	 * @param val
	 *            the value to set
	 */
	@Override
	protected void setStringArray(int index, int arrayIndex, String[] val) {
		if (index == 105) {
			// With an empty second part, the first part alone is stored trimmed; val must have at
			// least one element.
			if (val.length == 1 || val[1] == null || val[1].length() == 0) {
				super.setString(index, arrayIndex, val[0].trim());
			} else if (val[0] == null || val[0].length() == 0) {
				// An empty first part stores the second with a leading space, so getFormattedName
				// later splits at index 0.
				super.setString(index, arrayIndex, ' ' + (val[1].trim()));
			} else {
				// The two parts are stored in reverse order, second then first, joined by one
				// space.
				super.setString(index, arrayIndex, val[1].trim() + ' ' + val[0].trim());
			}
		} else {
			super.setStringArray(index, arrayIndex, val);
		}
	}

	private boolean hasNameId(int[] itemFields) {
		for (int i = 0; i < itemFields.length; i++) {
			if (itemFields[i] == 106) {
				return true;
			}
		}

		return false;
	}

	private String getFormattedName() throws SyncException {
		String name = _pimItem.getString(105, 0);
		if (name == null || name.length() < 1) {
			// An empty name gives null, so no field is written.
			return null;  // No name => no need for the field
		}
		int di = name.indexOf(' ');
		if (di == -1) {
			// A name without a space is returned unescaped, unlike the split forms.
			return name;
		} else {
			if (_pimList.getDontReverseFormattedName()) {
				// Splits at the first space only; everything after it forms the second part, e.g.
				// "Ann Marie Lee" gives "Ann;Marie Lee".
				return escape(name.substring(0, di)) + ';' + escape(name.substring(di + 1).trim()); // firstname lastname
			} else {
				return escape(name.substring(di + 1).trim()) + ';' + escape(name.substring(0, di)); // lastname firstname
			}
		}
	}

	private String getOrganization() throws SyncException {
		String[] names = _pimItem.getStringArray(109, 0);
		if ((names == null) || (names.length == 0)) {
			return null; // no organizations -> no need for the field
		}
		StringBuilder sb = new StringBuilder();
		boolean firstDone = true;
		// Empty or null entries are skipped without leaving an empty ";" slot, so all-empty input
		// gives an empty string, not null.
		for (String name : names) {
			if (name != null && name.length() > 0) {
				if (firstDone) {
					firstDone = false;
				} else {
					sb.append(";");
				}
				sb.append(escape(name));
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the name field from the formatted name when the item has no
	 * name field
	 */
	@Override
	protected void checkUnsupported(int[] itemFields, OutputStream _os, int field, int attribute) throws SyncException {

		// When the item has field 105 but no field 106, the formatted name is also written as
		// field 106.
		if (field == 105 && !hasNameId(itemFields)) {
			super.encode(_os, 106, 0, getFormattedName(), null, null);
		}
	}

	@Override
	protected boolean isCompound(int field) {
		// Fields 100, 105, 106 and 109 are handled as compound, multi-part values.
		if (field == 100 || field == 109
				|| field == 105 || field == 106)
			return true;
		else
			return super.isCompound(field);
	}

	@Override
	protected String getDbId() {
		return DB_ID;
	}

	@Override
	protected int getItemType() {
		return 5;
	}
}
