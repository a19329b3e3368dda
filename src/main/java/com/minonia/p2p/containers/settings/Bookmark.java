package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A browser bookmark setting, kept as the JSON object it arrives in.
 */
public class Bookmark extends SettingsBase {

    public Bookmark(JSONObject json) throws JSONException {
        super(json);
    }
}
