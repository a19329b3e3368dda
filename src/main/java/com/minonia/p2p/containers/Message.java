package com.minonia.p2p.containers;

import com.minonia.p2p.helpers.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This message contains the map information for SMS and MMS messages.
 * 
 */
public class Message implements Serializable {
	
	/**
	 * SMS and MMS types
	 */
	public enum Type {
		sms, mms
	}

	/**
	 * The key is namespaced so it is unlikely to clash with a real message field.
	 */
	static final String TYPE_KEY = "Message.type.key";

	private Type type; // SMS or MMS
	private HashMap<String, String> fields; // key=value

	/**
	 * Creates a new MMS object.
	 * @return a new MMS object
	 */
	public static Message createMMS() {
		return createMMS(new HashMap<String, String>());
	}
	
	/**
	 * Creates a new MMS object.
	 * @param fields the fields of the message
	 * @return a new MMS object
	 */
	public static Message createMMS(HashMap<String, String> fields) {
		return new Message(Type.mms, fields);
	}

	/**
	 * Creates a new SMS object.
	 * @return a new message object
	 */
	public static Message createSMS() {
		return createSMS(new HashMap<String, String>());
	}

	/**
	 * Creates a new SMS object.
	 * @param fields the fields of the message
	 * @return a new message object
	 */
	public static Message createSMS(HashMap<String, String> fields) {
		return new Message(Type.sms, fields);
	}
	
	/**
	 * Constructor with an empty field map.
     *
	 * @param type
	 *            SMS or MMS
	 */
	public Message(Type type) {
		this(type, new HashMap<String, String>());
	}
	
	/**
	 * Constructor for SMS/MMS.
	 * @param type
	 *            SMS or MMS
	 * @param fields
	 *            field map
	 */
	public Message(Type type, HashMap<String, String> fields) {
		this.type = type;
		this.fields = fields;
	}
	
	/**
	 * Gets the type of the message.
	 * @return SMS or MMS
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * Checks if the key has a value.
	 * @param key the key to find.
	 * @return true if the key is valid
	 */
	public boolean contains(String key) {
		return fields.containsKey(key);
	}
	
	/**
	 * Gets the integer value of a given key.
	 * @param key the key to find.
	 * @return the integer value
	 */
	public int get(String key, int missing) {
		try {
			if (contains(key)) {
				return Integer.parseInt(fields.get(key));
			}
		} catch (NumberFormatException e) {
		}
		return missing;
	}
	
	/**
	 * Gets the long value of a given key.
	 * @param key the key to find.
	 * @return the long value
	 */
	public long get(String key, long missing) {
		try {
            if (contains(key)) {
			    return Long.parseLong(fields.get(key));
            }
		} catch (NumberFormatException nfe) {
		}
		return missing;
	}

	/**
	 * Gets the string value of a given key.
	 * @param key the key to find.
	 * @return the string value
	 */
	public String get(String key) {
		return contains(key) ? fields.get(key) : null;
	}
	
	/**
	 * Gets the date value of a given key.
	 * @param key the key to find.
	 * @return the date value
	 */
	public Date get(String key, Date missing) {
		if (contains(key)) {
			String value = fields.get(key);
			Date date = Utils.toDate(value);
			return date != null ? date : missing;
		}
		return missing;
	}

	/**
	 * Sets the field value of the given key.
	 * @param key the field name
	 * @param value the value to set
	 */
	public void put(String key, int value) {
		fields.put(key, String.valueOf(value));
	}
	
	/**
	 * Sets the field value of the given key.
	 * @param key the field name
	 * @param value the value to set
	 */
	public void put(String key, String value) {
		fields.put(key, value);
	}

	/**
	 * Sets the field value of the given key.
	 * @param key the field name
	 * @param value the value to set
	 */
	public void put(String key, long value) {
		fields.put(key, String.valueOf(value));
	}
	
	/**
	 * Sets the field value of the given key.
	 * @param key the field name
	 * @param value the value to set
	 */
	public void put(String key, Date value) {
		fields.put(key, Utils.fromDate(value));
	}
	
	/**
	 * Constructor from a json string.
	 * @param json the json string
	 * @throws JSONException
	 */
	public Message(String json) throws JSONException {
		this(new JSONObject(json));
	}
	
	/**
	 * Constructor from a json object.
	 * @param json the json object 
	 */
	public Message(JSONObject json) throws JSONException {
		fields = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next().toString();
			if (!TYPE_KEY.equals(key)) {
				fields.put(key, json.getString(key));
			} else {
				type = Type.valueOf(json.getString(key));
			}
		}
	}
	
	/**
	 * Converts the current message to a json object.
	 * @return json object representing this message
	 * @throws JSONException
	 */
	public JSONObject asJson() throws JSONException {
		JSONObject message = new JSONObject();
		// The type is written under TYPE_KEY so the JSON constructor can read it back, giving a
		// full round trip.
		if (type != null) {
			message.put(TYPE_KEY, type.toString());
		}
		for (Map.Entry<String, String> e : fields.entrySet()) {
			message.put(e.getKey(), e.getValue());
		}
		return message;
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
	 * Converts an array of messages to a collection of json objects.
	 * @param messages the array of messages
	 * @return the array of json objects.
	 */
	public static JSONArray asJson(Message[] messages) throws JSONException {
		JSONArray message = new JSONArray();
		for (Message m : messages) {
			message.put(m.asJson());
		}
		return message;
	}
	
	/**
	 * Converts a collection of json objects into messages.
	 * 
	 * @param messages
	 *            the array of json objects
	 * @return the array of messages.
	 */
	public static Message[] fromJson(JSONArray messages) throws JSONException {
		// The output keeps the array order, and one bad element makes the whole call throw.
		Message[] list = new Message[messages.length()];
		for (int i = 0; i < list.length; i++) {
			Message m = new Message(messages.getJSONObject(i));
			list[i] = m;
		}
		return list;
	}
}
