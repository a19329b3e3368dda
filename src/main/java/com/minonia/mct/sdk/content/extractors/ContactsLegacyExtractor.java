/*
 * Writes the vCards of contacts that belong to a local account into a single file, one after
 * another. An account type is treated as remote when its lower-cased value starts with com.google,
 * com.facebook or com.skype. extract queries contacts with a narrow projection and passes each row
 * to storeVCard(Cursor,...), which checks the contact's raw contacts and copies its vCard stream
 * into a buffered output. extractLegacy does the same through isLocal and a per-id lookup query.
 * Both methods reset and update the counters that getCount and getIgnoredCount return, stop early
 * once the shutdown flag is set, report completion with the stored count and return null.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Support for legacy contacts sync
 */
public class ContactsLegacyExtractor extends ContactsExtractor {

	/**
	 * 256 * 1024 = 262144 bytes of output buffering.
	 */
	private static final int BUFFER_SIZE = 256 * 1024; // 256kB

	private final Context mContext;
	private final String mContactsFile;
	private int mStored;
	private int mIgnored;
	private int mCount;
	private final String mCategory;
	/**
	 * Matched by prefix against the lower-cased account type, so "Com.Skype.Raw" becomes
	 * "com.skype.raw" and counts as remote.
	 */
	private final String[] mRemoteProviders = { "com.google", "com.facebook",
			"com.skype" };
	/**
	 * Checked between contacts, so setShuttingDown(true) ends extraction after the contact
	 * currently being processed.
	 */
	private boolean bShuttingDown = false;
	@Override
	public void setShuttingDown(boolean setShuttingDown) {
		this.bShuttingDown = setShuttingDown;
	}
	public ContactsLegacyExtractor(Context context, String contactsFile,
			String category) {
		mContext = context;
		mContactsFile = contactsFile;
		mCategory = category;
		bShuttingDown = false;
	}

	/**
	 * A contact with no raw contact rows is treated as local, so unknown ids are kept rather than
	 * skipped; otherwise it is local when at least one of its raw contacts is.
	 */
	private boolean isLocal(String rawId) {

		// The contact id is concatenated straight into the selection string.
		Cursor cursor = mContext.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = " + rawId, null, null);
		// Starts as true, so a null cursor or no raw contacts yields "local".
		boolean result = true;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int typeIndex = cursor
						.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
				do {
					result = isLocalAccount(cursor.getString(typeIndex));
				} while (!result && cursor.moveToNext());
			}

			cursor.close();
		}

		return result;
	}

	private boolean isLocalAccount(String accountType) {
		// A null account type counts as local.
		if (accountType != null) {
			for (String remoteType : mRemoteProviders) {
				if (accountType.toLowerCase().startsWith(remoteType)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Walks every contact, asking for each one whether it has a local raw contact; the per-contact
	 * queries make this slow on large address books. Completion is reported with the stored count,
	 * and the method always returns null.
	 */
	public List<File> extractLegacy(final ContentProgress progress) {

		// Counters are reset on every run, so the values from an earlier extraction are lost.
		mStored = 0;
		mIgnored = 0;
		mCount = 0;

		BufferedOutputStream output = null;
		FileOutputStream myOutputStream = null;

		try {
			// Opening the stream overwrites any earlier contents of the contacts file.
			myOutputStream = new FileOutputStream(mContactsFile);
			output = new BufferedOutputStream(myOutputStream, BUFFER_SIZE);

			Cursor cursor = mContext.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

			if (cursor != null) {
				// With no contacts, the counters stay 0 and the file is left empty.
				if (cursor.moveToFirst()) {

					mCount = cursor.getCount();

					String rawId;
					ProgressInfo info = new ProgressInfo(0L, mCount);
					int progressed = 0;

					int idIndex = cursor
							.getColumnIndex(ContactsContract.Contacts._ID);

					do {
						rawId = cursor.getString(idIndex);
						// Remote contacts only raise the ignored count. A local contact whose
						// vCard cannot be stored gets an error report, and the loop still moves
						// on.
						if (!isLocal(rawId)) {
							++mIgnored;
						} else if (storeVCard(rawId, output)) {
							++mStored;
						} else {
							progress.error(mCategory, new Exception(
									"cannot extract vcard from contact "
											+ rawId));
						}
						progressed++;
						info.setBytesTransferred(progressed);
						progress.progress(mCategory, info);
					} while (!bShuttingDown && cursor.moveToNext());

					output.flush();
				}

				cursor.close();
			}
		} catch (IOException e) {
			progress.error(mCategory, e);
		} finally {
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(myOutputStream);
		}

		// Reported even after an IOException, carrying whatever number was stored before the
		// failure.
		progress.complete(mCategory, mStored);

		return null;
	}

	@Override
	public List<File> extract(final ContentProgress progress) {

		mStored = 0;
		mIgnored = 0;
		mCount = 0;

		BufferedOutputStream output = null;
		FileOutputStream myOutputStream = null;

		try {
			myOutputStream = new FileOutputStream(mContactsFile);
			output = new BufferedOutputStream(myOutputStream, BUFFER_SIZE);

			String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
					ContactsContract.Contacts.DISPLAY_NAME };

			Cursor cursor = mContext.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);

			if (cursor != null) {
					// The total is the full row count even if shutdown cuts the loop short.
					mCount = cursor.getCount();

					ProgressInfo info = new ProgressInfo(0L, mCount);
					int progressed = 0;

					final int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
					final int nameLookupIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

					// Starting from the cursor's initial before-first position, moveToNext visits
					// every row. Shutdown is checked before each row, so the loop may stop before
					// the first one.
					while(!bShuttingDown && cursor.moveToNext()) {
						if (storeVCard(cursor, idIndex, nameLookupIndex, output)) {
							++mStored;
						} else {
							// Here a contact is counted as ignored when it has no local account;
							// a failed vCard copy ends the extraction through the error below.
							++mIgnored;
						}
						progressed++;
						info.setBytesTransferred(progressed);
						// Progress is sent only every tenth contact. With 25 contacts it fires at
						// 10 and 20, and the last 5 are covered only by completion.
						if (progressed%10==0) progress.progress(mCategory, info);
					}

					output.flush();

				cursor.close();
			}
		} catch (IOException e) {
			progress.error(mCategory, e);
		} finally {
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(myOutputStream);
		}

		progress.complete(mCategory, mStored);

		return null;
	}

	/**
	 * Looks the contact up by id to get its lookup key. Returns false when the cursor is null, no
	 * row matches, shutdown is set or the copy throws IOException.
	 */
	private boolean storeVCard(String contactId, OutputStream output) {

		Cursor cursor = mContext.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = " + contactId,
				null, null);

		if (cursor != null) {
			boolean stored = false;
			if (!bShuttingDown && cursor.moveToNext()) {
				String lookupKey = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
						lookupKey);

				try {
					storeVCard(uri, output);
					stored = true;
				} catch (IOException e) {
					stored = false;
				}
			}

			cursor.close();

			return stored;
		}

		return false;
	}

	/**
	 * Copies the whole vCard stream for the URI into the shared output, leaving that output open
	 * for the next contact.
	 */
	private void storeVCard(Uri contactVcardUri, OutputStream output) throws IOException {

		AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(
						contactVcardUri, "r");
		InputStream input = fd.createInputStream();

		IOUtils.copy(input, output);

		input.close();
		fd.close();
	}

	/**
	 * Writes the contact's vCard once a local raw contact is found and returns false when none is
	 * local. FileNotFoundException and RuntimeException are printed and also give false, so
	 * extract counts such contacts as ignored. Other IOExceptions reach the caller and end the
	 * run.
	 */
	private boolean storeVCard(Cursor contact, int idIndex, int nameLookupIndex, OutputStream output) throws IOException {
		boolean result = false;
		Cursor rawContactCursor = null;
		String contactId = contact.getString(idIndex);
		String nameLookup = contact.getString(nameLookupIndex);

		// skip contacts that have no local account associated
		try {
			String[] projection = new String[] { ContactsContract.RawContacts._ID,
					ContactsContract.RawContacts.ACCOUNT_TYPE };
			rawContactCursor = mContext.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, projection,
					"contact_id=?", new String[] { contactId }, null);
			if (rawContactCursor != null) {
				// Unlike isLocal, a contact with no raw contacts is not stored here.
				if (rawContactCursor.moveToFirst()) {
					int indexOfAccountType = rawContactCursor
							.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
					// TODO do we really one one account type has to be local?

					do {
						String accountType = rawContactCursor
								.getString(indexOfAccountType);
						if (isLocalAccount(accountType)) {
							Uri uri = Uri.withAppendedPath(
									ContactsContract.Contacts.CONTENT_VCARD_URI, nameLookup);
							storeVCard(uri, output);
							result = true;
							// Stopping at the first local match writes exactly one vCard per
							// contact, even when several of its raw contacts are local.
							break;// we save contacts with one local account
						}
					} while (rawContactCursor.moveToNext());
				}
			}
		} catch (java.io.FileNotFoundException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (rawContactCursor != null) {
				rawContactCursor.close();
			}
		}

		return result;
	}

	@Override
	public int getCount() {

		// Total contact rows seen by the last run, whether stored or not.
		return mCount;
	}

	@Override
	public int getIgnoredCount() {

		return mIgnored;
	}

}
