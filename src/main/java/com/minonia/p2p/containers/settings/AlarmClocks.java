/*
 * Wraps a list of AlarmClock settings and converts it to and from a JSON array, one object per
 * alarm in list order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmClocks implements Settings.Listable<AlarmClock> {

	private List<AlarmClock> alarmClocks;
	
	public AlarmClocks() {
		alarmClocks = new ArrayList<AlarmClock>();
	}
	
	public AlarmClocks(final JSONArray arr) throws JSONException{
		this();
		// Every element must be a JSON object; otherwise getJSONObject throws JSONException and
		// construction fails.
		for (int i=0; i < arr.length(); i++){
			alarmClocks.add(new AlarmClock(arr.getJSONObject(i)));
		}
	}
	
	public JSONArray asJson() throws JSONException {
		final JSONArray out = new JSONArray();
		for (AlarmClock a : alarmClocks) {
			out.put(a.asJson());
		}
		return out;
	}
	
	public List<AlarmClock> getAlarmClocks() {
		return alarmClocks;
	}
	
	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			// Falls back to Object's default text when serialization fails.
			return super.toString();
		}
	}

	@Override
	public List<AlarmClock> getList() {
		// Returns the backing list itself, so changes made through it change this collection.
		return getAlarmClocks();
	}
}
