package com.minonia.mct.sdk.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.minonia.util.Log;

import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class ContactOperations {

	private static final String TAG = ContactOperations.class.getSimpleName();
	String accountName = null;
	String accountType = null;
	private List<String> namesList; // to avoid duplicate creation
	private int duplicateContactCount;
	private int contactRestoreCount;

	private final Context mContext;
	private final Log mLog;

	final DBMappingXmlParser dbMappingXmlParser;
	private final Map<String, Object> deviceMappingCapabilities;
	private SparseIntArray mapContactsLimit;
	private SparseIntArray limitMap;
	String dbmappingfileDformat = "Date_samsung";
	private String displayNameForLog = "";

	public ContactOperations(Context context, Log logger) {
		this.namesList = new ArrayList<String>();
		this.mContext = context;
		this.mLog = logger;
		this.dbMappingXmlParser = new DBMappingXmlParser(mContext, mLog);
		this.deviceMappingCapabilities = this.dbMappingXmlParser
				.getDbmappingvalues();
		getWriteAccounts();
		updateFieldLimits();

		contactRestoreCount = 0;
		duplicateContactCount = 0;
	}

	public void setNamesList(List<String> namesList) {
		this.namesList = namesList;
	}

	public int getDuplicateCount() {
		return duplicateContactCount;
	}

	public int getRestoredContactsCount() {
		return contactRestoreCount;
	}

	public void clearNamesList() {
		if (namesList != null) {
			namesList.clear();
		}
	}

	public interface ContactsRestoreCallback {
		void processed(); // contact processed or skipped

		void processing(); // processing each contact

		void error(Exception e); // error on processing contact
	}

	/**
	 * Builds one batch per vCard: a raw contact row followed by data rows that point back to it.
	 * The result is always 0; outcomes go through the callback and the two counters. A null card
	 * or one whose display name is already in namesList counts as a duplicate and is still
	 * reported through processed().
	 */
	public int insertContact(VCard vcard, final ContactsRestoreCallback callback) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// The list is still empty here, so backRef is 0. Every data row refers back to operation
		// 0, which must be the raw contact insert.
		int backRef = operationList.size();

		callback.processing();

		if ((vcard !=null) && (!namesList.contains(VcardContactUtil
				.getDisplayName(vcard)))) {

			// Counted before applyBatch runs, so a batch that later fails through callback.error
			// is still included in the restore count.
			contactRestoreCount++;

			displayNameForLog = VcardContactUtil.getDisplayName(vcard);
			// Insert Account Info
			insertAccountInfo(operationList);

			// Insert Name
			insertName(vcard, operationList, backRef);

			// Insert Nick - named
			insertNickName(vcard, operationList, backRef);

			// Insert PhoneNumber
			insertPhoneNumber(vcard, operationList, backRef);

			// Insert EmailAddress
			insertEmailAddress(vcard, operationList, backRef);

			// Insert StructuralAddress
			insertStructuralAddress(vcard, operationList, backRef);

			// Raw properties feed several steps below: IM names, Android custom fields, grouped
			// iPhone items and extra BDAY values.
			List<RawProperty> rawProperties = vcard.getExtendedProperties();

			List<String> propertyNames = VcardContactUtil.getPropertyNamesFromRawProperties(rawProperties);

			// Insert InstantMessaging
			final List<String> instantMessages = VcardContactUtil.intersection(propertyNames, VcardContactUtil.supportedIMList);
			insertInstantMessaging(vcard, operationList, backRef, instantMessages);

			// Insert InstantMessagingEx
			insertExtraInstantMessaging(vcard, operationList, backRef);


			handleAndroidCustomFields(operationList, backRef, rawProperties, propertyNames);
			handleIPhoneContacts(operationList, backRef, rawProperties);
			// Insert Birthdays
			insertBirthDays(vcard, operationList, backRef);

			// Insert Other RawProperties
			insertOtherRawProperties(operationList, backRef, rawProperties);

			// Insert WebSites
			insertWebSites(vcard, operationList, backRef);

			// Insert Notes
			insertNotes(vcard, operationList, backRef);

			// Insert ContactPictures
			insertContactPictures(vcard, operationList, backRef);

			// Insert Organization n Title
			insertOrgAndTitle(vcard, operationList, backRef);


			// Per-field limits are consumed while the rows above are added. Refilling them from
			// mapContactsLimit here gives the next vCard a full quota again.
			updateLimitTable();

			// The whole batch is applied as one call, so a failure reports an error for this
			// contact through the callback, and the next vCard is still processed.
			try {
				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
						operationList);
				callback.processed();
			} catch (RemoteException e) {
				callback.error(e);
			} catch (OperationApplicationException e) {
				callback.error(e);
			} catch (Exception e) {
				callback.error(e);
			}
		} else {
			duplicateContactCount++;
			mLog.d(TAG, "The vcard is null or It must be a duplicate Contact hence we could not insert the contact "
					+ contactRestoreCount + "Dup count= " + duplicateContactCount);
			callback.processed();
		}

		return 0;
	}

	/**
	 * Only the first organization and the first title are used, combined into one Organization
	 * row. If the helper returns null, only a warning is logged.
	 */
	private void insertOrgAndTitle(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList, final int startingIndex) {


		final List<Organization> org =  contact.getOrganizations();
		final List<Title> title = contact.getTitles();

		if (org.size() > 0 || title.size() > 0) {

			ContentValues values = VcardContactUtil
								.organizationToContentValues( org.size() > 0 ? org.get(0) : null,
										title.size() > 0 ? title.get(0) : null);

			if (values != null) {
				operationList.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, startingIndex)
						.withValue(ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValues(values).build());
			} else {
				mLog.w(TAG,
						"---Possible problem with org or title for display.name=%s",
						displayNameForLog);

			}
		}
	}



	/**
	 * Adds a birthday event only while the limit for id 7 is above 0. A missing key in a
	 * SparseIntArray reads as 0, so an absent mapping means no birthdays are written. This path
	 * does not decrement the limit.
	 */
	private void processBirthday(final int count,
			final Birthday birth, final ArrayList<ContentProviderOperation> operationList) {

		if (birth == null) {
			return;
		}

		String insertBday = null;
		String ddate = VcardContactUtil.getFormattedBirthday(birth);

		if (limitMap.get(7) > 0) {
			Date parsedBirthday = null;
			String b2FormattedDate = VcardContactUtil
					.getFormattedBirthday(birth);

			// A device format containing "samsung" keeps the yyyy-MM-dd text as it is. Otherwise
			// the date is parsed and re-printed in the device pattern. For example, if the pattern
			// is dd/MM/yyyy, "1990-05-17" becomes "17/05/1990".
			if (!dbmappingfileDformat.contains("samsung")) {
				String bday = VcardContactUtil
						.getBdayFormat(dbmappingfileDformat);

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				mLog.i(TAG, "Bday Format %sF ", birth.getDate());


				try {
					parsedBirthday = dateFormat.parse(b2FormattedDate);
				} catch (ParseException pe) {
					mLog.i(TAG,
							"---Possible problem with updated birthday for display.name=%s",
							displayNameForLog);
				}

				SimpleDateFormat new_dateFormat = new SimpleDateFormat(bday);

				// A parse failure leaves parsedBirthday null, so insertBday is null and the row is
				// skipped below with a warning.
				insertBday = parsedBirthday != null ? new_dateFormat.format(parsedBirthday) : null;
				mLog.i(TAG, "Bday Formatd %sF %s c %s", birth, new_dateFormat, insertBday);

			}else{
				insertBday = b2FormattedDate;
			}

			if (!TextUtils.isEmpty(ddate) && !TextUtils.isEmpty(insertBday)) {
				operationList.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.Contacts.Data.RAW_CONTACT_ID,
								count)
						.withValue(
								ContactsContract.Contacts.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
								ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
						.withValue(ContactsContract.CommonDataKinds.Event.DATA,
								ddate)
						.withValue(ContactsContract.CommonDataKinds.Event.DATA,
								insertBday).build());

			} else {
				mLog.w(TAG,
						"---Possible problem with BDays for display.name=%s",
						displayNameForLog);
			}
		}
	}

	private void insertBirthDays(final VCard contact, final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		for (Birthday birth : contact.getBirthdays()) {
			if (birth != null)
				processBirthday(startingIndex, birth, operationList);
		}
	}

	/**
	 * Handles BDAY values that arrived as raw properties instead of typed Birthday objects. Only
	 * yyyy-MM-dd text parses. Other text only prints a stack trace and is dropped.
	 */
	private void insertOtherRawProperties(final ArrayList<ContentProviderOperation> operationList,
			final int backRef,  final List<RawProperty> rawProperties) {

		for (RawProperty rawProperty : rawProperties) {
			if (rawProperty.getPropertyName().equalsIgnoreCase("BDAY")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date parse;
				try {
					parse = dateFormat.parse(rawProperty.getValue());
					processBirthday(backRef, new Birthday(parse), operationList);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles grouped items, where properties share a group prefix such as item1.X-ABDATE together
	 * with item1.X-ABLabel. A group needs at least two members to carry both a value and a label.
	 * If a group holds several value properties, the last one read wins.
	 */
	private void handleIPhoneContacts(final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex,
			final List<RawProperty> rawProperties) {
		Map<String, List<VcardItemGroupProperties>> x_abproperties = orderVcardByGroup(rawProperties);

		for (Map.Entry<String, List<VcardItemGroupProperties>> map : x_abproperties.entrySet()) {

			List<VcardItemGroupProperties> listprops = map.getValue();

			if (listprops == null || listprops.size() < 2) {
				continue;
			}

			int _type = 0;
			String key = null;
			String label = null;

			for (VcardItemGroupProperties prop : listprops) {

				String prop_name = prop.getPropname();

				if (prop_name.equals("X-ABDATE")) {
					key = prop.getProperty_value();
					_type = 1;
				} else if (prop_name.equals("X-ABRELATEDNAMES")) {
					key = prop.getProperty_value();
					_type = 2;
				} else if (prop_name.equals("X-ABLabel")) {
					label = prop.getProperty_value();
				}

			}

			// _type 1 is a dated event and needs both a value and a label. _type 2 is a related
			// name: the label "Nickname" turns it into a nickname row, and any other label becomes
			// a relation. A group with no value property stays 0 and adds nothing.
			switch (_type) {

			case 1:
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(label)) {
					int datetype = VcardContactUtil.getDateType(label);
					operationList.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Contacts.Data.RAW_CONTACT_ID,
									startingIndex)
							.withValue(
									ContactsContract.Contacts.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Event.DATA,
									key)
							.withValue(
									ContactsContract.CommonDataKinds.Event.TYPE,
									datetype).build());
				}
				break;
			case 2:

				if (label != null) {
					if (label.equals("Nickname")) {
						operationList
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.Contacts.Data.RAW_CONTACT_ID,
												startingIndex)
										.withValue(
												ContactsContract.Contacts.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Nickname.NAME,
												key).build());

					} else {
						int relationtype = VcardContactUtil.getNameType(label);
						operationList
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.Contacts.Data.RAW_CONTACT_ID,
												startingIndex)
										.withValue(
												ContactsContract.Contacts.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Relation.NAME,
												key)
										.withValue(
												ContactsContract.CommonDataKinds.Relation.TYPE,
												relationtype).build());
					}
				}
				break;
			}
		}
	}

	private void insertExtraInstantMessaging(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		// Typed IMPP entries are not limited by limitMap, unlike the raw IM properties in
		// insertInstantMessaging.
		for (Impp im : contact.getImpps()) {

			if ((im != null) && (!TextUtils.isEmpty(im.getHandle()))) {
				String imAddr = im.getHandle();
				int imType = VcardContactUtil.getIMTypeFromName(im.getProtocol());

				operationList.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
								startingIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.DATA,
								imAddr)
						.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
								imType).build());
			}
		}
	}

	/**
	 * Only the first raw property for each supported service name is used. Each row consumes one
	 * unit of that service's limit, so entries beyond the limit are silently dropped.
	 */
	private void insertInstantMessaging(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex,
			final List<String> instantMessages) {

		for (String messagingService : instantMessages) {

			if (messagingService != null) {

				RawProperty imProp = contact.getExtendedProperty(messagingService);

				if (imProp != null) {

					String imAddr = imProp.getValue();

					if (TextUtils.isEmpty(imAddr)) {
						mLog.w(TAG,
								"---Possible problem with an IM address for display.name=%s",
								displayNameForLog);
						continue;
					}

					int imType = VcardContactUtil
							.getIMTypeFromName(messagingService);
					int idVal = VcardContactUtil.getIDforIMType(imType);

					if (limitMap.get(idVal) > 0) {

						updateLimitMap(idVal);
						operationList
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
												startingIndex)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Email.DATA,
												imAddr)
										.withValue(
												ContactsContract.CommonDataKinds.Im.PROTOCOL,
												imType).build());
					}
				}
			}
		}
	}

	private void insertStructuralAddress(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		for (Address structuralAddr : contact.getAddresses()) {
			if (structuralAddr != null) {

				// An address without a type falls back to TYPE_OTHER. That type is then mapped to
				// a limit id, and each inserted row consumes one unit.
				String type = structuralAddr.getParameters().getType();
				ContentValues values = VcardContactUtil.addressToContentValues(structuralAddr);

				if (values != null) {

					int ival = type != null ? VcardContactUtil.getAddressTypes(type)
							: ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;

					int idVal = VcardContactUtil.getDBMappingidForContactAddressType(ival);

					if (limitMap.get(idVal) > 0) {

						updateLimitMap(idVal);
						operationList.add(ContentProviderOperation
								.newInsert(
										ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.Contacts.Data.RAW_CONTACT_ID,
										startingIndex).withValues(values)
								.build());
					}
				} else {
					mLog.w(TAG,
							"---Possible problem with structural address for display.name=%s",
							displayNameForLog);
				}
			}
		}
	}

	/**
	 * Each custom value is split on ';'. Part 0 must be a vnd.android.cursor item URI, part 1 is
	 * the value and part 2 is the type. Nickname needs two parts; event and relation need three.
	 * Entries with fewer parts are skipped.
	 */
	private void handleAndroidCustomFields(final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex,
			final List<RawProperty> rawProperties,
			final List<String> propertyNames) {

		if (propertyNames.contains("X-ANDROID-CUSTOM")) {
			List<String> customVcardFields = VcardContactUtil.getValuesForCustomFields(rawProperties);

			for(String name : customVcardFields) {

				List<String> intentStringAsListComponents = new ArrayList<String>(
						Arrays.asList(name.split(";")));
				if (intentStringAsListComponents.size() > 0 && intentStringAsListComponents.get(0).contains("vnd.android.cursor")) {

					Uri uri = Uri.parse(intentStringAsListComponents.get(0));

					String typeOfField = VcardContactUtil.getTypeForCustomVcardField(uri);

					if (typeOfField != null) {

						if (typeOfField.equals("nickname")) {
							if (intentStringAsListComponents.size() > 1) {
								operationList.add(ContentProviderOperation.newInsert(
										ContactsContract.Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
												startingIndex)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Nickname.NAME,
												intentStringAsListComponents.get(1))
										.build());
							}
						} else if (typeOfField.equals("contact_event")) {
							if (intentStringAsListComponents.size() > 2) {
								operationList
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.Data.CONTENT_URI)
												.withValueBackReference(
														ContactsContract.Contacts.Data.RAW_CONTACT_ID,
														startingIndex)
												.withValue(
														ContactsContract.Contacts.Data.MIMETYPE,
														ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
												.withValue(
														ContactsContract.CommonDataKinds.Event.DATA,
														intentStringAsListComponents.get(1))
												.withValue(
														ContactsContract.CommonDataKinds.Event.TYPE,
														intentStringAsListComponents.get(2))
												.build());
							}
						} else if (typeOfField.equals("relation")) {
							if (intentStringAsListComponents.size() > 2) {
								operationList
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.Data.CONTENT_URI)
												.withValueBackReference(
														ContactsContract.Contacts.Data.RAW_CONTACT_ID,
														startingIndex)
												.withValue(
														ContactsContract.Contacts.Data.MIMETYPE,
														ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
												.withValue(
														ContactsContract.CommonDataKinds.Relation.NAME,
														intentStringAsListComponents.get(1))
												.withValue(
														ContactsContract.CommonDataKinds.Relation.TYPE,
														intentStringAsListComponents.get(2))
												.build());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Emails are limited per type id. The limit is checked before the empty-address test, but it
	 * is decremented only when a row is actually added.
	 */
	private void insertEmailAddress(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		for (Email emailAddr : contact.getEmails()) {

			if ( emailAddr != null) {

				int type = VcardContactUtil.getEmailType(emailAddr.getTypes());

				int idVal = VcardContactUtil.getidForEmail(type);

				if (limitMap.get(idVal) > 0) {

					String addr = emailAddr.getValue();

					if (TextUtils.isEmpty(addr)) {
						mLog.w(TAG,
								"---Possible problem with one of emails for display.name=%s",
								displayNameForLog);
						continue;
					}

					updateLimitMap(idVal);
					operationList.add(ContentProviderOperation
							.newInsert(
									ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
									startingIndex)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Email.DATA,
									addr)
							.withValue(
									ContactsContract.CommonDataKinds.Email.TYPE,
									type).build());
				}
			}
		}
	}

	/**
	 * Same quota rule as emails: one unit of the phone-kind limit is used for each number added.
	 * Empty numbers are logged and do not consume the limit.
	 */
	private void insertPhoneNumber(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		for (Telephone phone : contact.getTelephoneNumbers()) {

			if ( phone != null) {

				int phoneKindType = VcardContactUtil.getPhoneType(phone.getTypes());
				int idVal = VcardContactUtil.getidForPhoneKind(phoneKindType);

				if (limitMap.get(idVal) > 0) {

					String number = phone.getText();
					if (TextUtils.isEmpty(number)) {
						mLog.w(TAG,
								"---Possible problem with one of a phone numbers for display.name=%s",
								displayNameForLog);
						continue;
					}

					updateLimitMap(idVal);
					operationList.add(ContentProviderOperation
							.newInsert(
									ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									startingIndex)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									number)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE,
									phoneKindType).build());
				}

			}
		}
	}

	/**
	 * A missing id reads as 0, so decrementing it stores -1. That still fails the "> 0" checks.
	 */
	private void updateLimitMap(int id) {

		int value = limitMap.get(id) - 1;
		limitMap.put(id, value);
	}

	private void insertWebSites(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		for (Url web : contact.getUrls() ) {

			if ((web != null) && (!TextUtils.isEmpty(web.getValue()))) {

				String webSite = web.getValue();
				int type = VcardContactUtil.getWebSiteType(web.getType());

				operationList.add(ContentProviderOperation
						.newInsert(
								ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
								startingIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.Website.URL,
								webSite)
						.withValue(
								ContactsContract.CommonDataKinds.Website.TYPE,
								type).build());
			}
		}
	}

	private void insertContactPictures(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		for (Photo picture : contact.getPhotos()) {

			if (picture != null ) {

				byte[] pictureBytes =  picture.getData();

				if (pictureBytes != null) {
					operationList
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
											startingIndex)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Photo.PHOTO,
											pictureBytes).build());
				} else {
					mLog.w(TAG,
							"---Possible problem actual photo for display.name=%s",
							displayNameForLog);
				}
			}
		}
	}

	/**
	 * Picks the write account from the device mapping. The last write account with a non-empty
	 * type and name wins. For com.amazon.account, the name comes from the first matching account
	 * registered on the device, not from the mapping. Any failure leaves the earlier values, which
	 * may be null.
	 */
	private void getWriteAccounts() {

		try {
			List<DBMappingXmlParser.Account> accountList = (List<DBMappingXmlParser.Account>) deviceMappingCapabilities
					.get("accounts");
			/*
			 * For an Amazon write account the account name is taken from
			 * the Amazon account registered on the device.
			 */
			for (DBMappingXmlParser.Account account : accountList) {
				mLog.d(TAG,
						"Amazon Issue The Account name for Inserting Contacts is %s",
						account.type);

				if ((account instanceof DBMappingXmlParser.WriteAccount)) {
					DBMappingXmlParser.WriteAccount writeAccount = (DBMappingXmlParser.WriteAccount) account;
					if (!TextUtils.isEmpty(account.type)
							&& !TextUtils.isEmpty(writeAccount.name)) {
						accountType = account.type;

						if (account.type.toString().equalsIgnoreCase(
								"com.amazon.account")) {
							try {
								Account[] accounts = AccountManager.get(
										mContext).getAccounts();
								for (Account amzAccount : accounts) {
									if (amzAccount.type.toString()
											.equalsIgnoreCase(
													"com.amazon.account")) {
										accountName = amzAccount.name
												.toString();
										break;
									}
								}
							} catch (Exception e) {
								mLog.d(TAG,
										"Amazon account Name exception "
												+ e);
							}

							mLog.d(TAG,
									" This is Amazon device, account Name..."
											+ accountName);
						} else {
							accountName = writeAccount.name;
						}
					}
				}
			}
		} catch (Exception e) {
			mLog.e(TAG,
					"Could not find the right accounts. Hence skip to default ones");
		}
	}

	/**
	 * Groups raw properties by their group name. Properties without a group are left out. HashMap
	 * does not keep group order, but the order within each group follows the vCard.
	 */
	private Map<String, List<VcardItemGroupProperties>> orderVcardByGroup(
			final List<RawProperty> rawProperties) {

		List<VcardItemGroupProperties> listprops;
		VcardItemGroupProperties props;
		Map<String, List<VcardItemGroupProperties>> map = new HashMap<String, List<VcardItemGroupProperties>>();

		for (RawProperty member : rawProperties) {

			String groupid = member.getGroup();
			if ( ! TextUtils.isEmpty(groupid) ) {

				listprops = map.get(groupid);
				if (listprops == null) {
					listprops = new ArrayList<VcardItemGroupProperties>();
				}

				props = new VcardItemGroupProperties();
				props.setPropname(member.getPropertyName());
				props.setProperty_value(member.getValue());

				listprops.add(props);
				map.put(groupid, listprops);
			}
		}
		return map;
	}

	/**
	 * An empty name or type is sent as null. The raw contact is still inserted, and only a warning
	 * is logged.
	 */
	private void insertAccountInfo(
			final ArrayList<ContentProviderOperation> operationList) {

		String accName = (TextUtils.isEmpty(accountName)) ? null : accountName;
		String accType = (TextUtils.isEmpty(accountType)) ? null : accountType;

		if (TextUtils.isEmpty(accName) || TextUtils.isEmpty(accType)) {
			mLog.w(TAG,
					"---Possible problem with account name or type for display.name=%s",
					displayNameForLog);
		}

		operationList.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accType)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accName)
				.build());
	}

	/**
	 * A null result from the helper means no structured-name row, but the contact's other rows are
	 * still inserted.
	 */
	private void insertName(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		ContentValues values = VcardContactUtil.structuredNameToContentValues(contact);

		if (values != null) {
			operationList.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
							startingIndex)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
									.withValues(values).build());

		} else {
			mLog.w(TAG,
					"---Possible problem with structured name for display.name=%s",
					displayNameForLog);
		}
	}

	/**
	 * Only the first value of each Nickname property is used.
	 */
	private void insertNickName(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		for (Nickname nickName : contact.getNicknames()) {

			if ( nickName != null) {

				List<String> values =  nickName.getValues();

				if (values.size() > 0) {

					String nickN = values.get(0);

					if (TextUtils.isEmpty(nickN)) {
						mLog.w(TAG,
								"---Possible problem with one of a nicknames for display.name=%s",
								displayNameForLog);
						continue;
					}

					operationList
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
											startingIndex)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Nickname.NAME,
											nickN)
									.build());
				}
			}
		}
	}

	private void insertNotes(final VCard contact,
			final ArrayList<ContentProviderOperation> operationList,
			final int startingIndex) {

		List<Note> notesFound = contact.getNotes();

		if (notesFound != null) {

			for (Note notes : notesFound) {

				if (notes != null && (!TextUtils.isEmpty(notes.getValue()))) {

					String data = notes.getValue();

					operationList
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
											startingIndex)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Note.NOTE,
											data).build());
				}
			}
		}
	}

	/**
	 * Copies the configured limits into a fresh working map. The copy is consumed per contact, and
	 * mapContactsLimit itself stays unchanged.
	 */
	private void updateLimitTable() {

		limitMap = new SparseIntArray();

		if (mapContactsLimit.size() != 0) {
			for (int i = 0; i < mapContactsLimit.size(); i++) {

				int key1 = mapContactsLimit.keyAt(i);
				int val = mapContactsLimit.valueAt(i);

				limitMap.put(key1, val);
			}
		}

		mLog.v(TAG, "size of sparse Array %d %d", limitMap.size(),
				mapContactsLimit.size());
	}

	/**
	 * Starts from prepopulated limits and then overwrites them with the limits from the parsed
	 * mapping. The date-format string is taken from fields 7 and 12. Must run before
	 * insertContact, because updateLimitTable builds limitMap from mapContactsLimit.
	 */
	private void updateFieldLimits() {

		Map<String, Object> dbMappingCapabilities = dbMappingXmlParser
				.parseDBMapping();


		mapContactsLimit = VcardContactUtil.getPrePopulatedMapFromDbMapping();

		if (dbMappingCapabilities != null) {

			for (Map.Entry<String, Object> x : dbMappingCapabilities.entrySet()) {
				if (x.getKey().equals("fields")) {

					List<DBMappingXmlParser.Field> field =  (List<DBMappingXmlParser.Field> ) x.getValue();

						for (int j = 0; j < field.size(); j++) {

							int key = field.get(j).id;
							mLog.d(TAG,
									"Before Updating.... %d = %d %d %d", j,
									field.get(j).id, field.get(j).limit,
									mapContactsLimit.get(field.get(j).id));

							mapContactsLimit.put(key, field.get(j).limit);

							// ids 7 and 12 carry the device date format
							if (field.get(j).id == 7
									|| (field.get(j).id == 12 && field
											.get(j) != null)) {

								dbmappingfileDformat = field.get(j).valueType;
							}

							mLog.d(TAG,
									"After Updating.... %d = %d %d %s", j,
									field.get(j).id, field.get(j).limit,
									dbmappingfileDformat);

						}
					}
				}
			}

		updateLimitTable();
	}
}
