/*
 * List of InventoryItem that converts to and from a JSON object holding an "items" array. Items
 * can also be looked up by name.
 */
package com.minonia.p2p.containers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItems extends ArrayList<InventoryItem> {
    static final String ITEMS = "items";

    public InventoryItems() {
    }

    public InventoryItems(String[] items) {
        for (String item : items) {
            // Every item built from a plain name array is marked process = true.
            add(new InventoryItem(item, true));
        }
    }

    public InventoryItems(JSONObject jo) throws JSONException {
        JSONArray items;

        // optJSONArray gives null when the key is missing or not an array, which leaves the list
        // empty. An entry that is not an object still throws.
        items = jo.optJSONArray(ITEMS);

        if (items != null) {
            for (int i = 0; i < items.length(); ++i) {
                add(new InventoryItem(items.getJSONObject(i)));
            }
        }
    }

    public JSONObject asJson() throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();

        for (InventoryItem item : this) {
            items.put(item.asJson());
        }

        result.put(ITEMS, items);

        return result;
    }

    @Override
    public String toString() {
        try {
            JSONObject jo = asJson();

            return jo.toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    public InventoryItem get(String name) {
        for (InventoryItem item : this) {
            // The match is exact and case-sensitive, and the first match wins. An item with a null
            // name throws NullPointerException here, and no match returns null.
            if (item.getName().equals(name)) return item;
        }

        return null;
    }
}
