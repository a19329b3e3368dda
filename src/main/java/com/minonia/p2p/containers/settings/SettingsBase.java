package com.minonia.p2p.containers.settings;

import com.minonia.p2p.containers.NpValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A setting kept as name-value pairs, which is also its JSON form on the wire.
 */
public class SettingsBase extends NpValues {

    public SettingsBase() {
        super();
    }

    public SettingsBase(JSONObject json) throws JSONException {
        super(json);
    }
}
