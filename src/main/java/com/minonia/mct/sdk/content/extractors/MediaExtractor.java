package com.minonia.mct.sdk.content.extractors;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.Extractor;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * <code>ContentExtractor</code> implementation for standard Android Media data.
 * Override {@link #open()} and {@link #getFileLocation(Cursor)} to use this to
 * read any Android Media data
 * <p>
 * {@link MusicExtractor} and {@link VideoExtractor} are examples of concrete
 * implementations.
 *
 *
 */
public abstract class MediaExtractor implements Extractor {

	/**
	 * Separator for the blacklisted-extension list passed to the constructor, e.g. "mp3,wav".
	 */
	public static final String SEPARATOR = ",";

	/**
	 * Cached by getColumnIndex on first use and never reset, so each instance reads one column
	 * only.
	 */
	int columnIndex = -1;

	final Log log;

	protected Context context;

	final ContentResolver resolver;

	final List<String> blacklistedExtensions;

	private int protectedFiles = 0;

	protected MediaExtractor(Context context, String blacklistedExtensions,
			Log log) {
		this.log = log;
		this.context = context;
		resolver = context.getContentResolver();
		final String[] extensions = blacklistedExtensions.toLowerCase().split(
				SEPARATOR);
		// Arrays.asList gives a fixed-size list, which is fine because the list is only read.
		this.blacklistedExtensions = (extensions.length == 0) ? new ArrayList<String>()
				: Arrays.asList(extensions);
	}

	protected MediaExtractor(Context context, Log log) {
		this(context, "", log);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minonia.mct.sdk.interfaces.Extractor#extract(com.minonia
	 * .mct.sdk.interfaces.ContentProgress)
	 */
	@Override
	public List<File> extract(ContentProgress callback) {
		List<File> files = new ArrayList<File>();
		// Reset on every call, so getProtectedContentCount reports only the most recent extract.
		protectedFiles = 0;
		Cursor cursor = null;
		try {
			// A query failure is treated the same as a null cursor: nothing is extracted, but
			// completion is still reported.
			cursor = open();
		} catch (SQLiteException e) {
		}

		if (cursor == null) {
			// If either the media content DB (sdcard) does not exist, or the
			// table is not present
			// open() returns null (cursor is null). Just move on. NO need to
			// bail out.
		} else {
			final int total = cursor.getCount();
			int progress = 0;
			while (cursor.moveToNext()) {
				if (processEntry(cursor, files)) {
					// Progress advances only for accepted entries, so the last value can stay
					// below total when rows are skipped.
					callback.progress(new ProgressInfo(++progress, total));
				}
			}
			cursor.close();
		}

		log.d(getTag(), "retrieved files " + files.size());
		// Always called, even with no cursor, in which case the count is 0.
		callback.complete("", files.size());

		return files;
	}

	abstract public String getTag();

	/**
	 * Called during the extract method to return an opened cursor to the media
	 * store
	 * 
	 * @return an open cursor.
	 */
	abstract protected Cursor open();

	abstract protected java.io.File getFileLocation(Cursor cursor);

	public int getProtectedContentCount() {
		return protectedFiles;
	}

	/**
	 * Identifies the app's own private files, which are ignored when
	 * extracting data.
	 */
	protected boolean isLocalPrivate(final java.io.File file) {
		return (true == file.getPath().contains("SncrOtgResponderMTP"))
				|| (true == file.getPath().contains("SncrOtg"))
				|| (true == file.getPath().contains("speciallog.txt"));
	}

	protected boolean isBlackListed(final java.io.File file) {
		final String extension = FilenameUtils.getExtension(file
				.getAbsolutePath());
		return blacklistedExtensions.contains(extension);
	}

	/**
	 * Returns true only when the file was added. Null, unreadable or missing paths are dropped
	 * without being counted; private or blacklisted files are counted as protected.
	 */
	protected boolean processEntry(Cursor cursor, List<File> files) {
		boolean isOk = true;
		java.io.File file = null;
		try {
			// A failing lookup, such as a null path reaching new File, is treated as a missing
			// file.
			file = getFileLocation(cursor);
		} catch (Exception e) {
		}
		if (file == null || file.exists() == false) {
			return false;
		} else {
			if (isLocalPrivate(file) || isBlackListed(file)) {
				protectedFiles++;
				isOk = false;
				log.i(getTag(), "MediaScanner ignoring " + file.getPath());
			} else {
				files.add(new File(file.getAbsolutePath()));
			}
		}
		return isOk;
	}

	/**
	 * The first column name wins. Later calls return the cached index whatever columnName is
	 * passed.
	 */
	int getColumnIndex(Cursor cursor, String columnName) {
		if (columnIndex == -1) {
			columnIndex = cursor.getColumnIndex(columnName);
		}
		return columnIndex;
	}
}
