/*
 * Holds the list of saved networks, converts it to and from a JSON array of Wifi objects, and
 * counts the networks by security. isSecured is true whenever hasKey is, so getSecretsCount is at
 * most getSecuredSsidCount, which is at most getSsidCount.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wifis implements Settings.Listable<Wifi> {
    List<Wifi> wifis = new ArrayList<Wifi>();

    public Wifis() {
    }

    /**
     * Each element must be a JSON object, or getJSONObject throws and ends the parse.
     */
    public Wifis(JSONArray ja) throws JSONException {
        for (int index = 0; index < ja.length(); index++) {
            JSONObject jo = ja.getJSONObject(index);
            wifis.add(new Wifi(jo));
        }
    }

    /**
     * Returns the live list, so changes made by callers affect asJson and the counters.
     */
    public List<Wifi> getWifis() {
        return wifis;
    }

    JSONArray asJson() throws JSONException {
        JSONArray out = new JSONArray();
        for (Wifi w : wifis) {
            out.put(w.asJson());
        }
        return out;
    }

    public String toString() {
        try {
            return asJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    @Override
    public List<Wifi> getList() {
        return getWifis();
    }

    public int getSsidCount() {
        return wifis.size();
    }

    public int getSecuredSsidCount() {
        int count = 0;
        for (Wifi w : wifis) {
            if (w.isSecured()) {
                count++;
            }
        }
        return count;
    }

    public int getSecretsCount() {
        int count = 0;
        for (Wifi w : wifis) {
            if (w.hasKey()) {
                count++;
            }
        }
        return count;
    }
}
