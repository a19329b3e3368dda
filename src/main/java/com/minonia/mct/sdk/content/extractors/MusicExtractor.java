/*
 * Lists the audio files in the external media store. The base extract loop calls open() and then
 * getFileLocation for each row. The query asks only for the DATA column, and each value is turned
 * into a java.io.File that the base class then filters and collects.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.minonia.util.Log;

import java.io.File;

/**
 * Concrete implementation of {@link MediaExtractor}
 * 
 */
public class MusicExtractor extends MediaExtractor {

	public MusicExtractor(final Context context,
			final String blacklistedExtensions, final Log log) {
		super(context, blacklistedExtensions, log);
	}

	@Override
	protected Cursor open() {
		return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
	}

	@Override
	protected File getFileLocation(Cursor cursor) {
		// getColumnIndex caches the first index it finds in this instance, so every later row
		// reuses the position of the DATA column.
		return new File(cursor.getString((getColumnIndex(cursor,
				MediaStore.Audio.Media.DATA))));
	}

	@Override
	public String getTag() {
		return "music.sync";
	}
}
