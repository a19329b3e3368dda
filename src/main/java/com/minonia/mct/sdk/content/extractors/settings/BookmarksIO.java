package com.minonia.mct.sdk.content.extractors.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Bookmark;
import com.minonia.p2p.containers.settings.Bookmarks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the browser bookmarks (title and url of each bookmark row of the browser
 * provider). Devices without a browser provider report an error for the category.
 */
public class BookmarksIO extends SettingsIO {

	public static final String ID = "bookmarks";

	static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
	static final String TITLE = "title";
	static final String URL = "url";
	static final String BOOKMARK = "bookmark";

	private Bookmarks bookmarks;

	public BookmarksIO(Context context, Bookmarks bookmarks) {
		super(context);
		this.bookmarks = bookmarks;
	}

	public BookmarksIO(Context context) {
		this(context, new Bookmarks());
	}

	@Override
	public void extract(ContentProgress progress) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(BOOKMARKS_URI, new String[] { TITLE, URL }, BOOKMARK + "=?",
					new String[] { "1" }, null);
		} catch (Exception e) {
			cursor = null;
		}
		if (cursor == null) {
			progress.error(ID, new Exception("cannot open bookmarks"));
			return;
		}
		bookmarks = new Bookmarks();
		ProgressInfo progressInfo = new ProgressInfo(0, cursor.getCount());
		extractColumnIndexes(cursor);
		int i = 0;
		while (cursor.moveToNext()) {
			try {
				JSONObject json = new JSONObject();
				json.put(TITLE, getString(cursor, TITLE));
				json.put(URL, getString(cursor, URL));
				bookmarks.getBookmarks().add(new Bookmark(json));
			} catch (JSONException e) {
				progress.error(ID, e);
			}
			progressInfo.setBytesTransferred(++i);
			progress.progress(ID, progressInfo);
		}
		cursor.close();
		progress.complete(ID, bookmarks.getBookmarks().size());
	}

	@Override
	public void insert(ContentProgress progress) {
		if (bookmarks == null) {
			throw new IllegalArgumentException("bookmarks is null");
		}
		int i = 0;
		ProgressInfo progressInfo = new ProgressInfo(0, bookmarks.getBookmarks().size());
		for (Bookmark bookmark : bookmarks.getBookmarks()) {
			ContentValues values = new ContentValues();
			values.put(TITLE, bookmark.getStringValue(TITLE));
			values.put(URL, bookmark.getStringValue(URL));
			values.put(BOOKMARK, 1);
			Uri uri = null;
			try {
				uri = resolver.insert(BOOKMARKS_URI, values);
			} catch (Exception e) {
				uri = null;
			}
			if (uri != null) {
				progressInfo.setBytesTransferred(++i);
				progress.progress(ID, progressInfo);
			} else {
				progress.error(ID, new Exception("Failed to insert bookmark"));
			}
		}
		progress.complete(ID, i);
	}

	public Bookmarks getBookmarks() {
		return bookmarks;
	}

	@Override
	public String getId() {
		return ID;
	}
}
