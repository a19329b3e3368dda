/*
 * Lists image files from the media store's external images table for the MediaExtractor base
 * class. It projects only the DATA column, turns each row's value into a File and tags its content
 * as "photos.sync".
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.minonia.util.Log;

import java.io.File;

public class ImageExtractor extends MediaExtractor {

	
	public ImageExtractor(Context context, Log log) {
		super(context,log);
	}


	@Override
	protected Cursor open() {
		String[] cursor = new String[] {
		MediaStore.Images.Media.DATA
				};
		// With no selection, every external image row is returned; the query may return a null
		// cursor.
		return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor, null, null, null);
	}
	@Override
	protected File getFileLocation(Cursor c) {
		return new File(c.getString(getColumnIndex(c,MediaStore.Images.Media.DATA)));
	}

	@Override
	public String getTag() {
		return "photos.sync";
	}
}
