package com.minonia.p2p.containers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extra entries of an inventory (the sub folders of a folder and counts such as
 * contacts.sync.nonTransferrable), sent as a JSON array of one-key objects.
 */
public class Additional {

    private final Map<String, String> items = new HashMap<String, String>();

    public Additional() {
    }

    public Additional(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject pair = array.getJSONObject(i);
            Iterator<String> keys = pair.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                items.put(key, pair.getString(key));
            }
        }
    }

    public Map<String, String> getItems() {
        return items;
    }

    public JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> entry : items.entrySet()) {
            JSONObject pair = new JSONObject();
            pair.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            array.put(pair);
        }
        return array;
    }
}
