/*
 * Reads the device's ringtone list from RingtoneManager into a Ringtones container. For each row
 * it looks up the entry's URI through the content resolver to get the ringtone flag, MIME type and
 * file path. extract replaces the container each time it runs. insert only checks that a container
 * exists and writes nothing.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Ringtone;
import com.minonia.p2p.containers.settings.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class RingTonesIO extends SettingsIO {

	public static final String ID = "ringtones";
	private Ringtones ringtones;

	public RingTonesIO(Context context) {
		this(context, new Ringtones());
	}

	public RingTonesIO(Context context, Ringtones ringtones) {
		super(context);
		this.ringtones = ringtones;
	}

	@Override
	public void extract(final ContentProgress progress) {

		ringtones = new Ringtones();
		RingtoneManager manager = new RingtoneManager(context);
		final Cursor cursor = manager.getCursor();

		// An empty cursor is reported as an error, but the cursor is still closed and complete is
		// still called, with a count of 0.
		if (cursor.moveToFirst() == false) {
			progress.error(ID, new Exception("cannot read ringtones"));
		} else {

			// This must run before create, because getString(int) checks each index against the
			// map built here.
			extractColumnIndexes(cursor);
			int i = 0;
			// The total is the number of cursor rows, and the transferred value counts only the
			// ringtones created so far. For example, with 5 rows of which one fails, progress ends
			// at 4 of 5.
			ProgressInfo progressInfo = new ProgressInfo(0, cursor.getCount());
			do {
				Ringtone ringtone = create(cursor);

				if (ringtone != null) {
					ringtones.getRingtones().add(ringtone);
					++i;
					progressInfo.setBytesTransferred(i);
					progress.progress(ID, progressInfo);
				} else {
					progress.error(ID, new Exception(
							"Cannot create ringtone from cursor"));
				}

			} while (cursor.moveToNext());

		}
		cursor.close();
		progress.complete(ID, ringtones.getRingtones().size());
	}

	@Override
	public void insert(final ContentProgress progress) {
		if (ringtones == null) {
			throw new IllegalArgumentException("ringtones is null");
		}
		// Inserting ringtones is not supported; only the data is checked.
	}

	private Ringtone create(Cursor cursor) {
		// TITLE_COLUMN_INDEX and URI_COLUMN_INDEX are fixed column positions in the
		// RingtoneManager cursor. getString returns an empty string if a position is not in the
		// cursor.
		String name = getString(cursor, RingtoneManager.TITLE_COLUMN_INDEX);
		String uri = getString(cursor, RingtoneManager.URI_COLUMN_INDEX);
		// An empty URI returns null, and the caller reports that row as an error.
		if (uri.length() > 0) {
			// The entry's URI is queried with a filter on the title, so the first row whose title
			// matches is used.
			Cursor ringtoneCursor = resolver.query(Uri.parse(uri), null,
					MediaStore.MediaColumns.TITLE + " = ?",
					new String[] { name }, null);
			if (ringtoneCursor != null) {

				if (ringtoneCursor.moveToFirst()) {
					int isRingtone = ringtoneCursor
							.getInt(ringtoneCursor
									.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
					String type = ringtoneCursor
							.getString(ringtoneCursor
									.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
					String path = ringtoneCursor.getString(ringtoneCursor
							.getColumnIndex(MediaStore.Audio.Media.DATA));
					// If the path is empty, the code falls through to close the cursor and return
					// null.
					if (TextUtils.isEmpty(path) == false) {
						File file = new File(path);
						// Any non-zero IS_RINGTONE value counts as true. The size comes from the
						// file on disk, and File.length gives 0 if that file is missing.
						Ringtone ringtone = new Ringtone(isRingtone != 0, name,
								type, 0, path, file.length());
						ringtoneCursor.close();
						return ringtone;
					}
				}

				ringtoneCursor.close();
			}
		}
		return null;
	}

	/**
	 * Reads the whole file into memory. On an IOException it returns whatever was copied before
	 * the failure, which may be an empty array.
	 */
	byte[] getFileStream(String fileName) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (final FileInputStream inputStream = new FileInputStream(fileName)) {
			IOUtils.copyLarge(inputStream, bos);
		} catch (IOException e) {

		}

		return bos.toByteArray();
	}

	public Ringtones getRingtones() {
		return ringtones;
	}

	@Override
	public String getId() {
		return ID;
	}

}
