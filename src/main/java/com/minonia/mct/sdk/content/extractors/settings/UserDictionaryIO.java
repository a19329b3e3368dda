/*
 * Copies the user's dictionary words. extract reads every row of the Words provider into a new
 * UserDictionary. insert writes each word it holds back through the content resolver, setting the
 * locale, the word and, on Jelly Bean and later, the shortcut. Progress is reported per row or
 * word, and complete is called once at the end.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.UserDictionary.Words;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.UserDictionary;
import com.minonia.p2p.containers.settings.Word;

public class UserDictionaryIO extends SettingsIO {

	public static final String ID = "userdictionary";
	private static final String SHORTCUT = "shortcut";

	private UserDictionary dictionary;

	public UserDictionaryIO(Context context, UserDictionary dictionary) {
		super(context);
		this.dictionary = dictionary;
	}

	public UserDictionaryIO(Context context) {
		this(context, new UserDictionary());
	}

	@Override
	public void extract(ContentProgress progress) {

		final String selection = null;
		Uri uri = android.provider.UserDictionary.Words.CONTENT_URI;
		// A null projection returns every column, so getWord can look up any column by name.
		Cursor cursor = resolver.query(uri, null, selection, null, null);

		if (cursor == null) {
			progress.error(ID, new Exception("cannot open user dictionary"));
		} else {
			dictionary = new UserDictionary();
			// The cursor's row count becomes the progress total.
			extract(progress, cursor, cursor.getCount());
			cursor.close();
		}

	}

	private void extract(ContentProgress progress, Cursor cursor, int count) {

		ProgressInfo progressInfo = new ProgressInfo(0, count);
		// An empty cursor reports no progress and completes with 0 words.
		if (cursor.moveToFirst()) {

			extractColumnIndexes(cursor);
			int i = 0;
			do {
				try {
					// A row that fails is reported as an error but still advances the progress
					// counter. The counter therefore counts rows visited, not words added.
					dictionary.getWords().add(getWord(cursor));
				} catch (Exception e) {
					progress.error(ID, e);
				}
				progressInfo.setBytesTransferred(++i);
				progress.progress(ID, progressInfo);

			} while (cursor.moveToNext());
		}
		cursor.close();

		progress.complete(ID, dictionary.getWords().size());
	}

	Word getWord(Cursor cursor) {

		// Any column name not present in the cursor becomes an empty string through the base
		// getString.
		return new Word(getString(cursor, Words.APP_ID),
				getString(cursor, Words.CONTENT_ITEM_TYPE),
				getString(cursor, Words.CONTENT_TYPE),
				getString(cursor, Words.DEFAULT_SORT_ORDER),
				getString(cursor, Words.FREQUENCY),
				getString(cursor, Words.LOCALE),
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? getString(cursor, SHORTCUT)
						: "", getString(cursor, Words.WORD));
	}

	@Override
	public void insert(final ContentProgress progress) {
		if (dictionary == null) {
			throw new IllegalArgumentException("dictionary is null");
		}
		int i = 0;
		ProgressInfo progressInfo = new ProgressInfo(0, this.dictionary
				.getWords().size());

		ContentResolver registry = context.getContentResolver();
		for (Word word : this.dictionary.getWords()) {

			// A null URI means the provider did not store the word. It is reported as an error and
			// the loop continues.
			Uri uri = registry.insert(Words.CONTENT_URI, get(word));

			if (uri != null) {
				++i;
				progressInfo.setBytesTransferred(i);
				progress.progress(ID, progressInfo);
			} else {
				progress.error(ID, new Exception("Failed to insert word"));
			}
		}
		// The completion count covers only successful inserts. For example, 10 words with 2
		// rejected completes with 8.
		progress.complete(ID, i);

	}

	/**
	 * Only the locale, the shortcut and the word itself are written. The other Word fields are not
	 * included in the values.
	 */
	private ContentValues get(Word word) {
		ContentValues values = new ContentValues();
		values.put(Words.LOCALE, word.getLocale());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			values.put(SHORTCUT, word.getShortcut());
		}
		values.put(Words.WORD, word.getWord());

		return values;
	}

	public UserDictionary getDictionary() {
		return dictionary;
	}

	@Override
	public String getId() {
		return ID;
	}
}
