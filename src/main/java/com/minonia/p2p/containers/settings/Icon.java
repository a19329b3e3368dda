package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image taken from a drawable (an application's icon or the wallpaper): a Wallpaper that has no
 * name until one is set. toString gives its JSON form, which Application stores.
 */
public class Icon extends Wallpaper {

    public Icon(String mimeType, int width, int height, byte[] pixels) {
        super(null, mimeType, width, height, pixels);
    }

    public Icon(JSONObject json) throws JSONException {
        super(json);
    }
}
