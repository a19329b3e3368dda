/*
 * Keeps a list of Ringtone settings, converts it to and from a JSON array and totals the sizes of
 * the ringtones.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Ringtones implements Settings.Listable<Ringtone> {

	List<Ringtone> ringtones;
	
	public Ringtones() {
		ringtones = new ArrayList<Ringtone>();
		
	}
	
	public Ringtones(final JSONArray ringtonesArr) throws JSONException {
		this();
		// Any element that is not a JSON object makes getJSONObject throw JSONException.
		for (int i=0; i < ringtonesArr.length(); i++){
			ringtones.add(new Ringtone(ringtonesArr.getJSONObject(i)));
		}
	}
	
	public List<Ringtone> getRingtones() {
		return ringtones;
	}
	
	public JSONArray asJson() throws JSONException {
		final JSONArray arr = new JSONArray();
		for(Ringtone r : ringtones) {
			arr.put(r.asJson());
		}
		return arr;
	}
	
	@Override
	public String toString() {
		try {
			return asJson().toString();
		} catch (JSONException e) {
			// When the JSON conversion fails, Object's default text is returned.
			return super.toString();
		}
	}

    public long getSize(){
        // Adds each ringtone's size in a long; an empty list gives 0. Example: sizes 1000 and 2500
        // give 3500.
        long size = 0;
        for(Ringtone ringtone : this.ringtones){
            size += ringtone.getSize();
        }
        return size;
    }

	@Override
	public List<Ringtone> getList() {
		return getRingtones();
	}
}
