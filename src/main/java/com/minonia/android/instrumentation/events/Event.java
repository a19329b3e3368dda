package com.minonia.android.instrumentation.events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Values added through put skip null or empty strings, so such keys are absent rather than mapped
 * to "".
 */
public class Event implements IEvent {

	final String table;

	Map<String, String> values;

	protected Event(String table) {
		this.table = table;
		values = new HashMap<String, String>();
	}
	
	/**
	 * Constructor
	 * @param table name of the event table
	 * @param values
	 */
	public Event(String table, Map<String, String> values) {
		this.table = table;
		// The given map is stored, not copied. Later changes by the caller show up in the event,
		// and null entries are kept.
		this.values = values;
	}
	
	/**
	 * @param table name of the event table
	 * @param lcid
	 * @param action
	 * @param type
	 * @param value
	 */
	public Event(String table, String lcid, String action, String type, String value) {
		this.table = table;
		values = new HashMap<String, String>();
		put("lcid", lcid);
		put("action", action);
		put("type", type);
		put("value", value);
	}
	
	/**
	 * @param table name of the event table
	 * @param lcid
	 * @param action
	 * @param type
	 */
	public Event(String table, String lcid, String action, String type) {
		// The null value means no "value" entry is added.
		this(table, lcid, action, type, null);
	}
	
	/**
	 * @param table name of the event table
	 * @param lcid
	 * @param action
	 * @param type
	 * @param value
	 * @param params additional key value pairs.
	 */
	public Event(String table, String lcid, String action, String type, String value, String... params) {
		// A call with exactly five strings resolves to the five-argument constructor, so this one
		// runs only when params are present.
		this.table = table;
		values = new HashMap<String, String>();
		put("lcid", lcid);
		put("action", action);
		put("type", type);
		put("value", value);
		
		// params are key, value pairs. For example, ("screen", "home") adds screen=home. An odd
		// count throws after the four fixed keys are set.
		if(params.length % 2 != 0) {
			throw new IllegalArgumentException("Args must be a modulus of 2");
		}
		for(int i = 0; i < params.length; i+=2) {
			// Pairs skip put's empty check and can overwrite lcid, action, type, value or earlier
			// pairs.
			values.put(params[i], params[i+1]);
		}
	}
	
	public void put(String key, String value) {
		if(value != null && value.length() > 0) {
			values.put(key, value);
		} 
	}

	@Override
	public Map<String, String> getValues() {
		return values;
	}

	@Override
	public String getTable() {
		return table;
	}

	@Override
	public String toString() {
		// Example output: "event : [type : a] ". Entry order follows HashMap iteration, not
		// insertion order.
		StringBuilder builder = new StringBuilder(table + " : ");
		
		Iterator<Entry<String, String>> i = values.entrySet().iterator();
		
		while(i.hasNext()) {
			Entry<String, String> entry = i.next();
			String key = entry.getKey();
			String value = entry.getValue();
			builder.append("[" + key + " : " + value + "] ");
		}
		
		return builder.toString();
	}
}
