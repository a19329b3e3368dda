/*
 * Wraps a list of Email settings and converts it to and from a JSON array, one object per entry.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Emails implements Settings.Listable<Email> {

	private List<Email> emails;
	
	public Emails() {
		emails = new ArrayList<Email>();
	}
	
	public Emails(final JSONArray arr) throws JSONException{
		this();
		// Each element is read as a JSON object, and a JSONException stops construction.
		for (int i=0; i < arr.length(); i++){
			emails.add(new Email(arr.getJSONObject(i)));
		}
	}
	
	public JSONArray asJson() throws JSONException {
		final JSONArray out = new JSONArray();
		for (Email e : emails) {
			out.put(e.asJson());
		}
		return out;
	}
	
	public List<Email> getEmails() {
		return emails;
	}
	
	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			// Object's default text is returned when the JSON conversion fails.
			return super.toString();
		}
	}

	@Override
	public List<Email> getList() {
		return getEmails();
	}
	

}
