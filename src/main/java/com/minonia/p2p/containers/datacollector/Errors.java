package com.minonia.p2p.containers.datacollector;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DataCollector Errors table containing separate row for each error
 */
 						
//"MCTErrors"    : 
//						{ "MCTErrors":[
//		                   {"error_code" : "2002","error_count": 4},
//		                   {"error_code" : "1002","error_count": 4}
//		                   ],
//		                   },

public class Errors extends Base {
	/**
	 * Maps error code to its occurrence count; a second map keeps the time of the latest
	 * occurrence per code.
	 */
	Map<Integer, Integer> errors;
	Map<Integer,Date> errorTimestamp;

	public Errors() {
		super();
		this.tableName = "MCTErrors";
		errors = new HashMap<Integer, Integer>();
		errorTimestamp = new HashMap<Integer,Date>();
	}

	/**
	 * Unlike the default constructor, this lets the caller choose the JSON key used by asJson and
	 * fromJson.
	 */
	public Errors(String tableName) {
		super();
		this.tableName = tableName;
		errors = new HashMap<Integer, Integer>();
		errorTimestamp = new HashMap<Integer,Date>();
	}
	
	/**
	 * @param data
	 * @throws JSONException
	 */
	public Errors(JSONArray data) throws JSONException {
		// tableName is never set here, so asJson on an instance built this way uses a null key.
		super();
		fromJson(data);
	}
	
	/**
	 * @param data
	 * @throws JSONException
	 */
	public Errors(JSONObject data, String tableName) throws JSONException {
		super();
		this.tableName = tableName;
		fromJson(data);
	}

	 /**
     * Reset container to default/after construct state.
     */
	@Override
	public void clear() {
		super.clear();
		// Timestamps are not cleared, so a code seen before clear keeps its old time until it is
		// added again.
		errors.clear();
	}
	
	public void add(int code) {
		// First occurrence counts as 1; each later add increments by one and overwrites the
		// timestamp with the current time.
		int count = 0;
		if (errors.containsKey(code)) {
			count = errors.get(code);
		}
		errors.put(code, ++count);
		if (errorTimestamp!=null)
			errorTimestamp.put(code, new Date());
	}
	
	public Map<Integer, Integer> getErrors() {
		return errors;
	}
	/*
	This function iterates the error's HashMap from which DC errors are stored (key error-code, value the error count) and returns an Array List of Error containers (each an Error-Code-Count row)
	*/
	public ArrayList<Base> getErrorObjects(){
		ArrayList<Base> ErrorObjects = new ArrayList<Base>();
		if (errors == null || errors.isEmpty()){
			Log.i("getErrorObjects()", "no DC urlClicksMap, map is empty (or null)!");
			return ErrorObjects;
		}
		for(Map.Entry<Integer, Integer> entry: errors.entrySet()){
			// Null entries skip the row rather than fail the whole list; a missing timestamp map
			// gives the row no timestamp.
			if (entry == null || entry.getKey() == null) {
				Log.w("getErrorObjects()", "protecting from urlClicksMap[i].entry==null("+((entry==null)?"yes":"no")+"), or entry.getKey()==null");
				continue;
			}
			Error e = new Error(getSessionId(), getOpCo(), entry.getKey(), entry.getValue(),(errorTimestamp==null) ? null : errorTimestamp.get(entry.getKey()));
			ErrorObjects.add(e);
		}
		return ErrorObjects;
	}
	
	@Override
	public JSONObject asJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put(tableName, asJsonArray());
		return o;
	}
	public JSONArray asJsonArray() throws JSONException {
		JSONArray a = new JSONArray();
		for (Map.Entry<Integer, Integer> e : errors.entrySet()) {
			JSONObject o = new JSONObject();
			o.put("error_code", e.getKey());
			o.put("error_count", e.getValue());
			if (errorTimestamp!=null){
				// Codes read back through fromJson have no timestamp entry, so this puts a null
				// value for them.
				o.put("error_timestamp",errorTimestamp.get(e.getKey()));
			}
			a.put(o);
		}
		return a;
	}
	
	@Override
	protected void fromJson(JSONObject data) throws JSONException {
		fromJson(data.getJSONArray(tableName));
	}
	
	protected void fromJson(JSONArray data) throws JSONException {
		// Replaces the map wholesale; timestamps are not read from the payload, so errorTimestamp
		// stays null when built from JSON.
		errors = new HashMap<Integer, Integer>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject jo = data.getJSONObject(i);
			// A repeated error_code in the array keeps only the last count.
			errors.put(jo.getInt("error_code"), jo.getInt("error_count"));
		}
	}
}
