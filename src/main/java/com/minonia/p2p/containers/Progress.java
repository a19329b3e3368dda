package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Progress implements Serializable {

	static final String PROGRESS_ITEMS = "progressItems";
	List<Item> progressList = new ArrayList<Progress.Item>();

	public Progress() {
	}

	public Progress(JSONObject json) throws JSONException {
		// A missing progressItems array gives an empty list rather than an error.
		JSONArray procItems = json.optJSONArray(PROGRESS_ITEMS);
		if (procItems != null) {
			for (int i = 0; i < procItems.length(); i++) {
				progressList.add(new Item(procItems.getJSONObject(i)));
			}
		}
	}

	public List<Item> getProgressList() {
		return progressList;
	}

	/**
	 * Implementation of the protocol compatible json object.
	 * 
	 * @return json object
	 * @throws JSONException
	 */
	public JSONObject asJson() throws JSONException {
		JSONObject prog = new JSONObject();
		JSONArray progressItems = new JSONArray();
		for (Item i : progressList) {
			progressItems.put(i.asJson());
		}
		prog.put(PROGRESS_ITEMS, progressItems);
		return prog;
	}
	
	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			return super.toString();
		}
	}

	/**
	 * Represents the progress of an item category.
	 */
	public static class Item implements Serializable {
		static final String CATEGORY = "category";
		static final String PROCESSED_BYTES = "processedBytes";
		static final String PROCESSED_ITEMS = "processedItems";
		static final String TOTAL_BYTES = "totalBytes";
		static final String TOTAL_ITEMS = "totalItems";
		private final String category;
		private final int processedItems;
		private final int totalItems;
		private final long processedBytes;
		private final long totalBytes;

		/**
		 * The default constructor.
		 * 
		 * @param category
		 *            the category that is being processed
		 * @param processes
		 *            the number of items that is processed in the category
		 * @param total
		 *            the number of items that is supposed to be processed
		 * @param processedBytes total number of bytes processed
		 * @param totalBytes total number of bytes that need to be processed.
		 */
		public Item(String category, int processes, int total, long processedBytes, long totalBytes) {
			this.category = category;
			this.processedItems = processes;
			this.totalItems = total;
			this.processedBytes = processedBytes;
			this.totalBytes = totalBytes;
		}

		/**
		 * The constructor for json objects.
		 * 
		 * @param json
		 *            object to marshal from.
		 */
		public Item(JSONObject json) {
			// Missing fields default to "" for the category and 0 for the counts and byte totals.
			this.category = json.optString(CATEGORY, "");
			this.processedItems = json.optInt(PROCESSED_ITEMS);
			this.totalItems = json.optInt(TOTAL_ITEMS);
			this.processedBytes = json.optLong(PROCESSED_BYTES);
			this.totalBytes = json.optLong(TOTAL_BYTES);
		}

		public String getCategory() {
			return category;
		}

		public int getProcessedItems() {
			return processedItems;
		}

		public int getTotalItems() {
			return totalItems;
		}
		
		public long getProcessedBytes() {
			return processedBytes;
		}
		
		public long getTotalBytes() {
			return totalBytes;
		}

		@Override
		public String toString() {
			try {
				return asJson().toString();
			} catch (JSONException e) {
				return super.toString();
			}
		}

		/**
		 * Serializes the progress item to a compatible json object.
		 * 
		 * @return the json object
		 * @throws JSONException
		 */
		public JSONObject asJson() throws JSONException {
			JSONObject item = new JSONObject();
			item.put(CATEGORY, category);
			item.put(PROCESSED_ITEMS, processedItems);
			item.put(TOTAL_ITEMS, totalItems);
			item.put(PROCESSED_BYTES, processedBytes);
			item.put(TOTAL_BYTES, totalBytes);
			return item;
		}
	}
}
