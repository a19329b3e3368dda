/*
 * Holds a key-value pair and writes the key and the value each twice, under paired names, into
 * Base's string storage.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

public class NPValue extends Base {

    public NPValue(String k, String v) {
        super();
        // Any value containing this substring is replaced whole, so "x_wallpaper_settings_y"
        // becomes "custom_restore_settings". A null value throws NullPointerException here.
        if (v.contains("wallpaper_settings")) {
            v = "custom_restore_settings";
        }
        setStringValue(KEY, k);
        setStringValue(ADDKEY, k);
        setStringValue(VALUE, v);
        setStringValue(ADDVALUE, v);
    }

    public NPValue(JSONObject jData) throws JSONException {
        super(jData);
    }

    public String getValue() {
        return getStringValue(VALUE);
    }

    public String getKey() {
        return getStringValue(KEY);
    }

    /**
     * Keeps VALUE and ADDVALUE equal, but does not apply the wallpaper substitution the
     * constructor does.
     */
    public void setValue(String v) {
        setStringValue(VALUE, v);
        setStringValue(ADDVALUE, v);
    }
}
