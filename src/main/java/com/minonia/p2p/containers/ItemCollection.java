package com.minonia.p2p.containers;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds media items grouped by type, then by id, plus a separate table of standard items keyed by
 * name. Media ids are meant to be unique across all types, since addMediaItem checks every type
 * before inserting.
 */
public class ItemCollection {

	/**
	 * Outer key is the media type, inner key is the item id; an inner map may be empty after
	 * deletes, and its type still shows up in getMediaTypes.
	 */
	private HashMap<String, HashMap<String, Item>> mediaItems = new HashMap<String, HashMap<String, Item>>();
	private Hashtable<String, Item> standardItems = new Hashtable<String, Item>();
	private Additional additional = new Additional();
	private String headerInventory;
    private boolean sharedMode;

	/**
	 * Gets the additional.
	 * @return the additional
	 */
	public Additional getAdditional() {
		return additional;
	}

	/**
	 * Sets the additional.
	 * @param additional the additional to set
	 */
	public void setAdditional(Additional additional) {
		this.additional = additional;
	}

	/**
	 * Gets the total number of items, across all types.
	 * @return the total number of items
	 */
	public int getMediaCount() {
		int total = 0;
		for (Map.Entry<String, HashMap<String, Item>> entry : mediaItems.entrySet()) {
			total += entry.getValue().size();
		}
        return total;
	}

	/**
	 * Counts only items whose isDrm() is false; for example three items with one DRM item gives 2.
	 */
	public int getNonDrmMediaCount() {
		int totalNonDrmCount = 0;
		for (Map.Entry<String, HashMap<String, Item>> entry : mediaItems.entrySet()) {
			for (Item item : entry.getValue().values()) {
				totalNonDrmCount += (item.isDrm() ? 0 : 1);
			}
		}
		return totalNonDrmCount;
	}

	/**
	 * Gets the total media size in bytes.
	 * @return the total media size in bytes.
	 */
	public long getMediaSize() {
		long total = 0;
		for (Map.Entry<String, HashMap<String, Item>> byType : mediaItems.entrySet()) {
			for (Map.Entry<String, Item> byId : byType.getValue().entrySet()) {
				total += byId.getValue().getSizeInBytes();
			}
		}
        return total;
	}

	/**
	 * Same walk as getMediaSize but DRM items add 0 bytes, so the result is never larger than
	 * getMediaSize.
	 */
	public long getNonDrmMediaSize() {
		long totalNonDrmSize = 0;
		for (Map.Entry<String, HashMap<String, Item>> byType : mediaItems.entrySet()) {
			for (Map.Entry<String, Item> byId : byType.getValue().entrySet()) {
				Item item = byId.getValue();
				totalNonDrmSize+= (item.isDrm() ? 0 : item.getSizeInBytes());
			}
		}
		return totalNonDrmSize;
	}
	
	/**
	 * Only the media maps are cleared; standard items, additional, header inventory and shared
	 * mode are left as they were.
	 */
	public void clear(){
		mediaItems.clear();
	}

	/**
	 * The number of items in a given type.
	 * @param type audio, video, cab, etc
	 * @return size of collection
	 */
	public int getMediaCountByType(String type) {
		HashMap<String, Item> byType = getMediaItems(type);
		if (byType != null) {
			return byType.size();
		}
		return 0;
	}

	/**
	 * Gets the size of a given media type.
	 * @param type the type of the media.
	 * @return size in bytes
	 */
	public long getMediaSizeByType(String type) {
		long total = 0;
		// An unknown type gives 0 rather than null or an exception.
		if (mediaItems.containsKey(type)) {
			for (Map.Entry<String, Item> item : mediaItems.get(type).entrySet()) {
				total += item.getValue().getSizeInBytes();
			}
		}
		return total;
	}

	/**
	 * Gets a map of individual items in a given type.
	 * @param type the type of the media.
	 * @return the items by id, or null if the type is unknown
	 */
	public HashMap<String, Item> getMediaItems(String type) {
		if (mediaItems.containsKey(type)) {
			return mediaItems.get(type);
		}
		return null;
	}

	/**
	 * Gets the standard item specified by the key
	 * @param itemKey key
	 * @return the item or null
	 */
	public Item getStandardItem(String itemKey) {
		if (standardItems.containsKey(itemKey)) {
			return standardItems.get(itemKey);
		}
		return null;
	}

	/**
	 * The list of types in this collection object.
	 * @return array of type name
	 */
	public String[] getMediaTypes() {
		// The order of the returned types follows HashMap iteration and is not stable between
		// runs.
		return mediaItems.keySet().toArray(new String[mediaItems.keySet().size()]);
	}

	/**
	 * The list of types in this collection object.
	 * @return array of type name
	 */
	public String[] getStandardTypes() {
		return standardItems.keySet().toArray(new String[standardItems.keySet().size()]);
	}

	/**
	 * Add a media item to the given type.
	 * @param item the media item
	 * @param type audio, video, etc.
	 * @return returns false if the item/id already exists
	 */
	public boolean addMediaItem(Item item, String type) {
		// The lookup spans all types, so an id already stored under "audio" also blocks adding it
		// under "video".
		Item existing = getMediaItem(item.getId());
		if (existing != null) {
			return false;
		}
		HashMap<String, Item> byId = getOrAddMediaType(type);
		byId.put(item.getId(), item);
		return true;
	}

	/**
	 * Delete the provided media item.
	 * @param item the media item to delete.
	 * @return returns false if the item is not found.
	 */
	public boolean deleteMediaItem(Item item) {
		// Stops at the first type holding the id; the emptied type map stays in place.
		for (String type : mediaItems.keySet()) {
			HashMap<String, Item> byId = mediaItems.get(type);
			if (byId.containsKey(item.getId())) {
				byId.remove(item.getId());
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete media entire type.
	 * @param type audio, video, etc
	 * @return returns false if the type is not found
	 */
	public boolean deleteMediaType(String type) {
		if (mediaItems.containsKey(type)) {
			mediaItems.remove(type);
			return true;
		}
		return false;
	}

	/**
	 * Finds and returns the media item.
	 * @param id the id of the item to find
	 * @return item or null
	 */
	public Item getMediaItem(String id) {
		// This is a linear scan over types, so lookup cost grows with the number of types.
		for (String type : mediaItems.keySet()) { // iterate by known media types
			HashMap<String, Item> byId = mediaItems.get(type);
			if (byId.containsKey(id)) {
				return byId.get(id);
			}
		}
		return null;
	}

	/**
	 * Sets the status flag of the media item.
	 * @param id the id of the item
	 * @param status the status to set
	 */
	public void setMediaItemStatus(String id, String status) {
		// A missing id throws IndexOutOfBoundsException instead of returning quietly.
		Item item = getMediaItem(id);
		if (item == null) {
			throw new IndexOutOfBoundsException(id + " cannot be found");
		}
		item.setStatus(status);
	}

	/**
	 * Finds and returns the item with the matching path.
	 * @param type audio, video, etc
	 * @param path the path to find
	 * @return a matching item or null
	 */
	public Item findMediaItemByPath(String type, String path) {
		HashMap<String, Item> byType = mediaItems.get(type);
		if (byType != null) {
			for (Item item : byType.values()) {
				// getOriginalPath() is called on every item in the type, so an item with a null
				// path throws here.
				if (item.getOriginalPath().equals(path)) {
					return item;
				}
			}
		}
		return null;
	}

	public Hashtable<String, Item> getStandardItems() {
		return standardItems;
	}

	/**
	 * Only the first key of the object is used as the name, and which key comes first is not
	 * defined for a JSON object. Both parsing attempts run. When the value under the name is an
	 * int, the second put replaces any Item stored by the first.
	 */
	public void addStandardItem(JSONObject jobj) {
		String name = jobj.keys().next().toString(); // expect one key
		try {
			Item item = new Item(jobj.getJSONObject(name));
			addStandardItem(name, item);
		} catch (JSONException exception) {
		}
		try {
			int total = jobj.getInt(name);
			addStandardItem(name, total);
		} catch (JSONException exception) {
		}
	}
	
	public void addStandardItem(String name, Item item) {
		standardItems.put(name, item);
	}

	public void addStandardItem(String key, int total) {
		// Builds a placeholder item with an empty second field, status "pending", a zero size and
		// the given total.
		standardItems.put(key, new Item(key, "", "pending", 0, total));
	}

	public void clearStandardItems() {
		standardItems.clear();
	}
	
	public boolean deleteStandardItem(String key) {
		if (standardItems.containsKey(key)) {
			standardItems.remove(key);
			return true;
		}
		return false;
	}

	/**
	 * Gets the media items of the given type, adding an empty map if not found.
	 * @param type audio, video, etc
	 * @return matching media items
	 */
	HashMap<String, Item> getOrAddMediaType(String type) {
		// Creates the type map on first use, so callers always get a map they can add to.
		if (!mediaItems.containsKey(type)) {
			mediaItems.put(type, new HashMap<String, Item>());
		}
		return mediaItems.get(type);
	}
	
	public String getHeaderInventory() {
		return headerInventory;
	}

	public void setHeaderInventory(String headerInventory) {
		this.headerInventory = headerInventory;
	}

    public boolean isSharedMode() {
        return sharedMode;
    }

    public void setSharedMode(final boolean sharedMode) {
        this.sharedMode = sharedMode;
    }
}
