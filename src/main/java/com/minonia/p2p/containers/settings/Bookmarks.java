/*
 * Holds a list of Bookmark settings and converts it to and from a JSON array in list order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Bookmarks implements Settings.Listable<Bookmark> {

	/**
	 * Package-visible. getBookmarks and getList both return this same list.
	 */
	List<Bookmark> bookmarks;
	
	public Bookmarks() {
		bookmarks = new ArrayList<Bookmark>();
		
	}
	
	public Bookmarks(final JSONArray bookmarksArr) throws JSONException {
		this();
		// A JSONException is thrown if any element is not a JSON object.
		for (int i=0; i < bookmarksArr.length(); i++){
			bookmarks.add(new Bookmark(bookmarksArr.getJSONObject(i)));
		}
	}
	
	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}
	
	/**
	 * Package-private; toString relies on it.
	 */
	JSONArray asJson() throws JSONException {
		final JSONArray arr = new JSONArray();
		for(Bookmark b : bookmarks) {
			arr.put(b.asJson());
		}
		return arr;
	}
	
	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			// Falls back to Object's default text if any bookmark fails to serialize.
			return super.toString();
		}
	}

	@Override
	public List<Bookmark> getList() {
		return getBookmarks();
	}
}
