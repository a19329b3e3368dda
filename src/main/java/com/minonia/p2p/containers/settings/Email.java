package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An e-mail account setting, kept as the JSON object it arrives in.
 */
public class Email extends SettingsBase {

    public Email(JSONObject json) throws JSONException {
        super(json);
    }
}
