package com.minonia.p2p.containers;

import com.minonia.p2p.helpers.Utils;

import ezvcard.util.org.apache.commons.codec.binary.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for the list of name-value pairs for storage.
 * 
 * 
 */
public abstract class NpValues {

	protected final Map<String, String> data;

	/**
	 * Get the underlying map.
	 * @return the map of name-value pairs.
	 */
	public Map<String, String> getData() {
		return data;
	}

	/**
	 * An empty object with a json reference object.
	 * 
	 * @param jsonObject
	 *            the object to populate with
	 * @throws JSONException
	 */
	public NpValues(JSONObject jsonObject) throws JSONException {
		// this() creates the map before fromJson fills it.
		this();
		fromJson(jsonObject);
	}

	/**
	 * An object backed by the given map.
	 * 
	 * @param data
	 *            the map to use
	 */
	protected NpValues(Map<String, String> data) {
		// The given map is used as is, so later changes to it show up here.
		this.data = data;
	}

	/**
	 * Creates an instance of this object initialized with name-value pairs.
	 * 
	 * @param nameValues
	 *            name-value pairs.
	 */
	public NpValues(String... nameValues) {
		this();
		// Arguments go key, value, key, value; for example ("a","1","b","2") stores two pairs. An
		// odd count or an empty key throws. Pairs stored before an empty key is found are kept.
		if (nameValues.length % 2 != 0) {
			throw new IllegalArgumentException("Must be a list of of named pair values");
		}
		for (int i = 0; i < nameValues.length; i += 2) {
			if (nameValues[i].length() == 0) {
				throw new IllegalArgumentException("key must not be empty");
			}
			this.data.put(nameValues[i], nameValues[i + 1]);
		}
	}

	/**
	 * Creates an empty instance of this object.
	 */
	public NpValues() {
		data = new HashMap<String, String>();
	}

	/**
	 * Gets the value at the key as a string.
	 * 
	 * @param key
	 *            key to reference.
	 * @return Null safe string.
	 */
	public String getStringValue(String key) {
		if (data.containsKey(key)) {
			String value = data.get(key);
			if (null != value) {
				return value;
			}
		}
		// A missing key and a null value both read back as "".
		return "";
	}

	/**
	 * Same as getStringValue, but formats the string as a UTC date.
	 * @param key the key to an ISO date
	 * @return a UTC formatted string date or empty.
	 */
	public String getDateAsUtc(String key) {
		if (data.containsKey(key)) {
			Date date = getDateValue(key);
			if (date != null) {
				return Utils.toUtcDateFormat(date);
			}
		}
		return "";
	}

	/**
	 * Sets the value at the key as a string.
	 * 
	 * @param key
	 *            key to reference.
	 * @param value
	 *            value
	 */
	public void setStringValue(String key, String value) {
		// A null value is stored as "", so getStringValue never has to tell null from absent.
		data.put(key, value == null ? "" : value);
	}

	/**
	 * Sets the value at the key as the number.
	 * 
	 * @param key
	 *            key to reference.
	 * @param value
	 *            value.
	 */
	public void setIntValue(String key, int value) {
		data.put(key, String.valueOf(value));
	}

	/**
	 * Sets the value at the key as the number.
	 * 
	 * @param key
	 *            key to reference.
	 * @param value
	 *            value.
	 */
	public void setLongValue(String key, long value) {
		data.put(key, String.valueOf(value));
	}

	/**
	 * Gets the value at the key as the number.
	 * 
	 * @param key
	 *            key to reference.
	 * @return value or less 1
	 */
	public int getIntValue(String key) {
		// -1 is also what comes back for a stored "-1", so it cannot be told apart from a missing
		// or unparsable value.
		int value = -1;
		String result = getStringValue(key);
		if (key != null) {
			try {
				value = Integer.parseInt(result);
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * Same as getIntValue but returns a long.
	 * @param key key to reference
	 * @return value or less 1
	 */
	public long getLongValue(String key) {
		long value = -1;
		String result = getStringValue(key);
		if (key != null) {
			try {
				value = Long.parseLong(result);
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * Gets the value at the key as a date.
	 * 
	 * @param key
	 *            key to reference.
	 * @return the date, or null if it cannot be parsed.
	 */
	protected Date getDateValue(String key) {
		String date = getStringValue(key);
		return Utils.toDate(date);
	}

	/**
	 * Sets the value at the key as a date.
	 * 
	 * @param key
	 *            key to reference.
	 * @param date
	 *            value.
	 */
	protected void setDateValue(String key, Date date) {
		setStringValue(key, Utils.fromDate(date));
	}

	/**
	 * Gets the value at the key as a byte array.
	 * 
	 * @param key
	 *            key to reference.
	 * @return the decoded bytes, or null if decoding fails.
	 */
	public byte[] getByteArray(String key) {

		byte[] value = null;
		try {
			value = Base64.decodeBase64(getStringValue(key).getBytes());
		} catch (Exception e) {

		}
		return value;
	}

	/**
	 * Sets the value at the key as the byte array.
	 * 
	 * @param key
	 *            key to reference.
	 * @param value
	 *            value.
	 */
	protected void setByteArray(String key, byte[] value) {
		setStringValue(key, new String(Base64.encodeBase64(value)));
	}

	/**
	 * Helper method to return boolean where by 1 is true and 0 is false.
	 * 
	 * @param key
	 *            the key to find
	 * @return the boolean value
	 */
	public boolean getBoolean(String key) {
		// A missing or unparsable value reads as -1, which counts as false.
		return getIntValue(key) > 0;
	}

	/**
	 * Helper method to set boolean where by 1 is true and 0 is false.
	 * 
	 * @param key
	 *            the key to set
	 * @param value
	 *            the boolean value to set
	 */
	public void setBoolean(String key, boolean value) {
		int arg = value ? 1 : 0;
		setIntValue(key, arg);
	}

	/**
	 * Gets a string representation of the instance.
	 * 
	 * @return Json string.
	 */
	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			return super.toString();
		}
	}

	/**
	 * Gets a json representation of the instance.
	 * 
	 * @return Json object.
	 */
	public JSONObject asJson() throws JSONException {
		// The map is copied into a new JSONObject, so later edits to it do not change data.
		return new JSONObject(data);
	}

	/**
	 * Inflates this class from a json object.
	 * @param json the source
	 * @throws JSONException error
	 */
	protected void fromJson(JSONObject json) throws JSONException {
		@SuppressWarnings("unchecked")
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next().toString();
			// Incoming keys are added to what is already there; existing keys are not cleared
			// first.
			data.put(key, json.getString(key));
		}
	}
	
	/**
	 * Clears all records in the {@link NpValues} object.
	 */
	public void clear() {
		data.clear();
	}
}
