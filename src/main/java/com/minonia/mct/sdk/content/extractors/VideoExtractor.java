/*
 * Lists the video files in the external media store for MediaExtractor's extract loop. open() asks
 * only for the DATA column, and getFileLocation turns each row's value into a java.io.File.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.minonia.util.Log;

import java.io.File;

public class VideoExtractor extends MediaExtractor {

	public VideoExtractor(Context context, String blacklistedExtensions,
			Log log) {
		super(context, blacklistedExtensions, log);
	}

	@Override
	protected Cursor open() {
		return resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.VideoColumns.DATA }, null,
				null, null);

	}

	@Override
	protected File getFileLocation(Cursor cursor) {
		// The column index comes from the base class cache, which is filled on the first row.
		return new File(cursor.getString(getColumnIndex(cursor,
				MediaStore.Video.VideoColumns.DATA)));
	}

	@Override
	public String getTag() {
		return "videos.sync";
	}
}
