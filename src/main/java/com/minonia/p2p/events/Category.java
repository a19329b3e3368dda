package com.minonia.p2p.events;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The count and size of one content type in a transfer event, as in EventInterpreter's content
 * schema (for example image_items and image_bytes).
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final int items;
    private final long bytes;

    public Category(String type, int items, long bytes) {
        this.type = type;
        this.items = items;
        this.bytes = bytes;
    }

    public JSONObject asJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(type + "_items", items);
        json.put(type + "_bytes", bytes);
        return json;
    }
}
