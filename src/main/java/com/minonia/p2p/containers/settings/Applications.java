/*
 * Wraps a list of Application settings and converts it to and from a JSON array, keeping list
 * order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Applications implements Settings.Listable<Application> {

	private List<Application> applications;
	
	public Applications() {
		applications = new ArrayList<Application>();
	}
	
	public Applications(final JSONArray arr) throws JSONException{
		this();
		// Each element has to be a JSON object; otherwise getJSONObject throws JSONException and
		// nothing is returned.
		for (int i=0; i < arr.length(); i++){
			applications.add(new Application(arr.getJSONObject(i)));
		}
	}
	
	public JSONArray asJson() throws JSONException {
		final JSONArray out = new JSONArray();
		for (Application a : applications) {
			out.put(a.asJson());
		}
		return out;
	}
	
	public List<Application> getApplications() {
		return applications;
	}
	
	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			// If serialization fails, Object's default text is used instead.
			return super.toString();
		}
	}

	@Override
	public List<Application> getList() {
		// This is the backing list, not a copy.
		return getApplications();
	}
}
