package com.minonia.mct.sdk.contacts;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.SparseIntArray;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Organization;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Title;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Turns the properties of a vCard into the values and types of the contacts provider's data rows
 * for ContactOperations, and holds the per-contact limits of each kind of value. The ids of the
 * kinds (the keys of the limits) are the ones of the device mapping: 1-4 phones, 5, 6 and 8
 * e-mails, 7 birthdays, 9-11 postal addresses, 13 instant messaging.
 */
final class VcardContactUtil {

	static final int ID_PHONE_MOBILE = 1;
	static final int ID_PHONE_HOME = 2;
	static final int ID_PHONE_WORK = 3;
	static final int ID_PHONE_OTHER = 4;
	static final int ID_EMAIL_HOME = 5;
	static final int ID_EMAIL_WORK = 6;
	static final int ID_BIRTHDAY = 7;
	static final int ID_EMAIL_OTHER = 8;
	static final int ID_ADDRESS_HOME = 9;
	static final int ID_ADDRESS_WORK = 10;
	static final int ID_ADDRESS_OTHER = 11;
	static final int ID_IM = 13;

	/** Limit of each kind when the device mapping gives none. */
	static final int DEFAULT_LIMIT = 50;

	/** The vCard extension properties that carry instant messaging addresses. */
	static final List<String> supportedIMList = Collections.unmodifiableList(Arrays.asList(
			"X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-SKYPE", "X-QQ", "X-GOOGLE-TALK",
			"X-ICQ", "X-JABBER", "X-NETMEETING"));

	private VcardContactUtil() {
	}

	static SparseIntArray getPrePopulatedMapFromDbMapping() {
		SparseIntArray map = new SparseIntArray();
		for (int id : new int[] { ID_PHONE_MOBILE, ID_PHONE_HOME, ID_PHONE_WORK, ID_PHONE_OTHER,
				ID_EMAIL_HOME, ID_EMAIL_WORK, ID_BIRTHDAY, ID_EMAIL_OTHER, ID_ADDRESS_HOME,
				ID_ADDRESS_WORK, ID_ADDRESS_OTHER, ID_IM }) {
			map.put(id, DEFAULT_LIMIT);
		}
		return map;
	}

	/**
	 * The formatted name, else the structured name, else "".
	 */
	static String getDisplayName(VCard vcard) {
		if (vcard.getFormattedName() != null && !TextUtils.isEmpty(vcard.getFormattedName().getValue())) {
			return vcard.getFormattedName().getValue();
		}
		StructuredName name = vcard.getStructuredName();
		if (name != null) {
			StringBuilder sb = new StringBuilder();
			if (name.getGiven() != null) {
				sb.append(name.getGiven());
			}
			if (name.getFamily() != null) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(name.getFamily());
			}
			return sb.toString();
		}
		return "";
	}

	static List<String> getPropertyNamesFromRawProperties(List<RawProperty> rawProperties) {
		List<String> names = new ArrayList<String>();
		for (RawProperty property : rawProperties) {
			names.add(property.getPropertyName());
		}
		return names;
	}

	static List<String> intersection(List<String> a, List<String> b) {
		List<String> result = new ArrayList<String>();
		for (String s : a) {
			if (b.contains(s) && !result.contains(s)) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * @return the birthday as yyyy-MM-dd (--MM-dd without a year), its text, or null
	 */
	static String getFormattedBirthday(Birthday birthday) {
		if (birthday.getDate() != null) {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday.getDate());
		}
		if (birthday.getPartialDate() != null) {
			Integer year = birthday.getPartialDate().getYear();
			Integer month = birthday.getPartialDate().getMonth();
			Integer day = birthday.getPartialDate().getDate();
			if (month != null && day != null) {
				return (year != null ? String.format(Locale.US, "%04d", year) : "-")
						+ String.format(Locale.US, "-%02d-%02d", month, day);
			}
		}
		return birthday.getText();
	}

	/**
	 * The date pattern of a device date format named like "Date_dd/MM/yyyy"; yyyy-MM-dd when the
	 * name holds no pattern.
	 */
	static String getBdayFormat(String deviceFormat) {
		String pattern = deviceFormat == null ? "" : deviceFormat;
		if (pattern.startsWith("Date_")) {
			pattern = pattern.substring("Date_".length());
		}
		if (pattern.contains("yy") && pattern.contains("M") && pattern.contains("d")) {
			return pattern;
		}
		return "yyyy-MM-dd";
	}

	/** "_$!<Anniversary>!$_" becomes "anniversary". */
	private static String plainLabel(String label) {
		String plain = label.trim();
		if (plain.startsWith("_$!<") && plain.endsWith(">!$_")) {
			plain = plain.substring(4, plain.length() - 4);
		}
		return plain.toLowerCase(Locale.US);
	}

	static int getDateType(String label) {
		String plain = plainLabel(label);
		if (plain.equals("anniversary")) {
			return CommonDataKinds.Event.TYPE_ANNIVERSARY;
		}
		if (plain.equals("birthday")) {
			return CommonDataKinds.Event.TYPE_BIRTHDAY;
		}
		return CommonDataKinds.Event.TYPE_OTHER;
	}

	static int getNameType(String label) {
		String plain = plainLabel(label);
		String[] names = { "assistant", "brother", "child", "domestic partner", "father", "friend",
				"manager", "mother", "parent", "partner", "referred by", "relative", "sister", "spouse" };
		int[] types = { CommonDataKinds.Relation.TYPE_ASSISTANT, CommonDataKinds.Relation.TYPE_BROTHER,
				CommonDataKinds.Relation.TYPE_CHILD, CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER,
				CommonDataKinds.Relation.TYPE_FATHER, CommonDataKinds.Relation.TYPE_FRIEND,
				CommonDataKinds.Relation.TYPE_MANAGER, CommonDataKinds.Relation.TYPE_MOTHER,
				CommonDataKinds.Relation.TYPE_PARENT, CommonDataKinds.Relation.TYPE_PARTNER,
				CommonDataKinds.Relation.TYPE_REFERRED_BY, CommonDataKinds.Relation.TYPE_RELATIVE,
				CommonDataKinds.Relation.TYPE_SISTER, CommonDataKinds.Relation.TYPE_SPOUSE };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(plain)) {
				return types[i];
			}
		}
		return CommonDataKinds.Relation.TYPE_CUSTOM;
	}

	/**
	 * The Im protocol for an IM property name (X-AIM) or an IMPP protocol (aim); custom otherwise.
	 */
	static int getIMTypeFromName(String name) {
		if (name == null) {
			return CommonDataKinds.Im.PROTOCOL_CUSTOM;
		}
		String n = name.toUpperCase(Locale.US);
		if (n.startsWith("X-")) {
			n = n.substring(2);
		}
		if (n.startsWith("AIM")) return CommonDataKinds.Im.PROTOCOL_AIM;
		if (n.startsWith("MSN")) return CommonDataKinds.Im.PROTOCOL_MSN;
		if (n.startsWith("YAHOO") || n.startsWith("YMSGR")) return CommonDataKinds.Im.PROTOCOL_YAHOO;
		if (n.startsWith("SKYPE")) return CommonDataKinds.Im.PROTOCOL_SKYPE;
		if (n.startsWith("QQ")) return CommonDataKinds.Im.PROTOCOL_QQ;
		if (n.startsWith("GOOGLE") || n.startsWith("GTALK")) return CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
		if (n.startsWith("ICQ")) return CommonDataKinds.Im.PROTOCOL_ICQ;
		if (n.startsWith("JABBER") || n.startsWith("XMPP")) return CommonDataKinds.Im.PROTOCOL_JABBER;
		if (n.startsWith("NETMEETING")) return CommonDataKinds.Im.PROTOCOL_NETMEETING;
		return CommonDataKinds.Im.PROTOCOL_CUSTOM;
	}

	static int getIDforIMType(int imType) {
		return ID_IM;
	}

	static ContentValues addressToContentValues(Address address) {
		ContentValues values = new ContentValues();
		put(values, CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress());
		put(values, CommonDataKinds.StructuredPostal.POBOX, address.getPoBox());
		put(values, CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.getExtendedAddress());
		put(values, CommonDataKinds.StructuredPostal.CITY, address.getLocality());
		put(values, CommonDataKinds.StructuredPostal.REGION, address.getRegion());
		put(values, CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode());
		put(values, CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
		return values.size() == 0 ? null : values;
	}

	static int getAddressTypes(String type) {
		String t = type.toLowerCase(Locale.US);
		if (t.contains("home")) return CommonDataKinds.StructuredPostal.TYPE_HOME;
		if (t.contains("work")) return CommonDataKinds.StructuredPostal.TYPE_WORK;
		return CommonDataKinds.StructuredPostal.TYPE_OTHER;
	}

	static int getDBMappingidForContactAddressType(int type) {
		if (type == CommonDataKinds.StructuredPostal.TYPE_HOME) return ID_ADDRESS_HOME;
		if (type == CommonDataKinds.StructuredPostal.TYPE_WORK) return ID_ADDRESS_WORK;
		return ID_ADDRESS_OTHER;
	}

	/** The values of the X-ANDROID-CUSTOM properties. */
	static List<String> getValuesForCustomFields(List<RawProperty> rawProperties) {
		List<String> values = new ArrayList<String>();
		for (RawProperty property : rawProperties) {
			if ("X-ANDROID-CUSTOM".equalsIgnoreCase(property.getPropertyName()) && property.getValue() != null) {
				values.add(property.getValue());
			}
		}
		return values;
	}

	/**
	 * "vnd.android.cursor.item/nickname" gives "nickname"; null when the URI names no kind.
	 */
	static String getTypeForCustomVcardField(Uri uri) {
		String last = uri.getLastPathSegment();
		if (last == null) {
			String s = uri.toString();
			int slash = s.lastIndexOf('/');
			last = slash >= 0 ? s.substring(slash + 1) : null;
		}
		return TextUtils.isEmpty(last) ? null : last;
	}

	static int getEmailType(List<EmailType> types) {
		if (types != null) {
			for (EmailType type : types) {
				if (EmailType.HOME.equals(type)) return CommonDataKinds.Email.TYPE_HOME;
				if (EmailType.WORK.equals(type)) return CommonDataKinds.Email.TYPE_WORK;
				if ("cell".equalsIgnoreCase(type.getValue())) return CommonDataKinds.Email.TYPE_MOBILE;
			}
		}
		return CommonDataKinds.Email.TYPE_OTHER;
	}

	static int getidForEmail(int type) {
		if (type == CommonDataKinds.Email.TYPE_HOME) return ID_EMAIL_HOME;
		if (type == CommonDataKinds.Email.TYPE_WORK) return ID_EMAIL_WORK;
		return ID_EMAIL_OTHER;
	}

	static int getPhoneType(List<TelephoneType> types) {
		boolean fax = false, home = false, work = false;
		if (types != null) {
			for (TelephoneType type : types) {
				if (TelephoneType.CELL.equals(type)) return CommonDataKinds.Phone.TYPE_MOBILE;
				if (TelephoneType.PAGER.equals(type)) return CommonDataKinds.Phone.TYPE_PAGER;
				if (TelephoneType.FAX.equals(type)) fax = true;
				if (TelephoneType.HOME.equals(type)) home = true;
				if (TelephoneType.WORK.equals(type)) work = true;
				if ("main".equalsIgnoreCase(type.getValue())) return CommonDataKinds.Phone.TYPE_MAIN;
			}
		}
		if (fax) return home ? CommonDataKinds.Phone.TYPE_FAX_HOME : CommonDataKinds.Phone.TYPE_FAX_WORK;
		if (home) return CommonDataKinds.Phone.TYPE_HOME;
		if (work) return CommonDataKinds.Phone.TYPE_WORK;
		return CommonDataKinds.Phone.TYPE_OTHER;
	}

	static int getidForPhoneKind(int phoneType) {
		if (phoneType == CommonDataKinds.Phone.TYPE_MOBILE) return ID_PHONE_MOBILE;
		if (phoneType == CommonDataKinds.Phone.TYPE_HOME) return ID_PHONE_HOME;
		if (phoneType == CommonDataKinds.Phone.TYPE_WORK) return ID_PHONE_WORK;
		return ID_PHONE_OTHER;
	}

	static int getWebSiteType(String type) {
		if (type == null) return CommonDataKinds.Website.TYPE_OTHER;
		String t = type.toLowerCase(Locale.US);
		if (t.contains("home")) return CommonDataKinds.Website.TYPE_HOME;
		if (t.contains("work")) return CommonDataKinds.Website.TYPE_WORK;
		if (t.contains("blog")) return CommonDataKinds.Website.TYPE_BLOG;
		if (t.contains("profile")) return CommonDataKinds.Website.TYPE_PROFILE;
		return CommonDataKinds.Website.TYPE_OTHER;
	}

	/**
	 * The structured name row of the contact; null when it has neither a structured nor a
	 * formatted name.
	 */
	static ContentValues structuredNameToContentValues(VCard vcard) {
		ContentValues values = new ContentValues();
		StructuredName name = vcard.getStructuredName();
		if (name != null) {
			put(values, CommonDataKinds.StructuredName.GIVEN_NAME, name.getGiven());
			put(values, CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamily());
			put(values, CommonDataKinds.StructuredName.MIDDLE_NAME, join(name.getAdditionalNames()));
			put(values, CommonDataKinds.StructuredName.PREFIX, join(name.getPrefixes()));
			put(values, CommonDataKinds.StructuredName.SUFFIX, join(name.getSuffixes()));
		}
		if (vcard.getFormattedName() != null) {
			put(values, CommonDataKinds.StructuredName.DISPLAY_NAME, vcard.getFormattedName().getValue());
		}
		return values.size() == 0 ? null : values;
	}

	static ContentValues organizationToContentValues(Organization organization, Title title) {
		ContentValues values = new ContentValues();
		if (organization != null && organization.getValues() != null) {
			List<String> units = organization.getValues();
			if (units.size() > 0) {
				put(values, CommonDataKinds.Organization.COMPANY, units.get(0));
			}
			if (units.size() > 1) {
				put(values, CommonDataKinds.Organization.DEPARTMENT, units.get(1));
			}
		}
		if (title != null) {
			put(values, CommonDataKinds.Organization.TITLE, title.getValue());
		}
		if (values.size() == 0) {
			return null;
		}
		values.put(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
		return values;
	}

	private static String join(List<String> parts) {
		if (parts == null || parts.isEmpty()) {
			return null;
		}
		return TextUtils.join(" ", parts);
	}

	private static void put(ContentValues values, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			values.put(key, value);
		}
	}
}
