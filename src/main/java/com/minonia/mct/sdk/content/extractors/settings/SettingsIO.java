/*
 * Base class for the settings readers and writers. It holds the context and content resolver, and
 * declares extract, insert and getId. Its column helpers use a name-to-position map, which
 * extractColumnIndexes must fill for the current cursor before either getString overload is
 * called.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.p2p.containers.settings.Icon;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class SettingsIO {

	final Context context;

	final ContentResolver resolver;

	SettingsIO(Context context) {
		this.context = context;
		this.resolver = context.getContentResolver();
	}

	public abstract void extract(ContentProgress progress);

	public abstract void insert(ContentProgress progress);

	public abstract String getId();

	private Map<String, Integer> columnIndexes;

	void extractColumnIndexes(Cursor cursor) {

		// The map is rebuilt for each cursor, so lookups always reflect the most recently indexed
		// cursor.
		columnIndexes = new HashMap<String, Integer>();

		String[] names = cursor.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			columnIndexes.put(names[i], i);
		}
	}

	String getString(Cursor cursor, String column) {
		// A column name missing from the cursor gives an empty string instead of an exception.
		return columnIndexes.containsKey(column) ? cursor.getString(columnIndexes
				.get(column))
				: "";
	}

	String getString(Cursor cursor, int columnIndex) {
		// The index must be one of the mapped positions, which run from 0 to the column count
		// minus one. Index 5 on a 3-column cursor returns an empty string.
		return columnIndexes.containsValue(columnIndex) ? cursor
				.getString(columnIndex) : "";
	}

	Icon getIcon(Drawable drawable) {
		// The cast assumes a BitmapDrawable, and any other drawable type throws
		// ClassCastException.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] image = stream.toByteArray();
		return new Icon("img/bmp", bitmap.getWidth(), bitmap.getHeight(), image);
	}
}
