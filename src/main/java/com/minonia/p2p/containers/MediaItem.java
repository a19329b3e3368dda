package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic container for MediaItem object
 */
public class MediaItem implements Serializable {
	
	/**
	 * This key is kept in the id field and is never stored in the data map.
	 */
	static final String ID = "id";
	private Map<String, String> data = new HashMap<String, String>();
	
	/**
	 * Constructor
	 * @param id Unique id for identifying the MediaItem
	 * @param data MediaItem custom data
	 */
	public MediaItem(String id, Map<String, String> data) {
		this.id = id;
		this.data = data;
	}

	/**
	 * Constructor
	 * @param id Unique id for identifying the MediaItem
	 */
	public MediaItem(String id) {
		this.id = id;
	}
	
	/**
	 * Creates a MediaItem from a json object
	 * 
	 * @param json
	 *            representation of MediaItem object
	 */
	public MediaItem(JSONObject json) {
		// A missing id becomes "", not null.
		id = json.optString(ID, "");
		try {
			// A value that getString cannot read stops the loop. Keys read before it are kept and
			// the ones after it are dropped without notice.
			for (@SuppressWarnings("unchecked")
			Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next().toString();
				if (!key.equals(ID)) {
					data.put(key, json.getString(key));
				}
			}
		} catch (JSONException e) {
		}
	}

	private final String id;

	/**
	 * Gets the unique ID associated with the media item
	 * 
	 * @return ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the list of custom data values associated with the media item
	 * 
	 * @return String, String map
	 */
	public Map<String, String> getData() {
		return data;
	}

	/**
	 * Creates a JSON representation of a MediaItem object.
	 * @return MediaItem instance serialized as a JSONObject
	 * @throws JSONException
	 */
	public JSONObject asJson() throws JSONException {
		JSONObject result = new JSONObject();
		// The id is written before the data entries, so a data entry named "id" would replace it
		// in the output.
		result.put(ID, id);
		for (Map.Entry<String, String> e : data.entrySet()) {
			result.put(e.getKey(), e.getValue());
		}
		return result;
	}

	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			return super.toString();
		}
	}
}
