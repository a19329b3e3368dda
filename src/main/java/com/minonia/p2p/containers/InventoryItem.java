/*
 * Named inventory entry with a process flag, converted to and from a JSON object with "name" and
 * "process" keys.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItem implements Serializable {
    private final String name;
    private final boolean process;

    static final String NAME = "name";
    static final String PROCESS = "process";

    public InventoryItem(String name, boolean process) {
        this.name = name;
        this.process = process;
    }

    public InventoryItem(JSONObject jo) throws JSONException {
        // getString and getBoolean throw JSONException when a key is missing or has the wrong
        // type.
        name = jo.getString(NAME);
        process = jo.getBoolean(PROCESS);
    }

    public String getName() {
        return name;
    }

    public boolean isProcess() {
        return process;
    }

    @Override
    public String toString() {
        try {
            JSONObject jo = asJson();

            return jo.toString();
        } catch (JSONException e) {
            // Falls back to the default Object text if building the JSON fails.
            return super.toString();
        }
    }

    public JSONObject asJson() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put(NAME, name);
        jo.put(PROCESS, process);
        return jo;
    }
}
