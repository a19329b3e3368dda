/*
 * Describes one wallpaper image (name, MIME type, width, height and raw pixel bytes), with every
 * value kept in the SettingsBase store under the key constants below. Its getters and setters only
 * translate between typed values and those keys, and this class holds no fields of its own.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper extends SettingsBase {
    static final String MIME_TYPE = "mime";
    static final String PIXELS = "pixels";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String NAME = "name";

    /**
     * Calls each setter in turn, so the result matches building an empty instance and then setting
     * every value.
     */
    public Wallpaper(String name, String mimeType, int width, int height,
            byte[] pixels) {
        super();
        setWidth(width);
        setHeight(height);
        setPixels(pixels);
        setName(name);
        setMimeType(mimeType);
    }

    public Wallpaper(JSONObject j) throws JSONException {
        super(j);
    }

    public Wallpaper() {
        super();
    }

    /**
     * Pixel bytes go through the SettingsBase byte-array accessors, which decide how they are
     * encoded.
     */
    public byte[] getPixels() {
        return getByteArray(PIXELS);
    }

    public void setPixels(byte[] pixels) {
        setByteArray(PIXELS, pixels);
    }

    public int getWidth() {
        return getIntValue(WIDTH);
    }

    public void setWidth(int width) {
        setIntValue(WIDTH, width);
    }

    public int getHeight() {
        return getIntValue(HEIGHT);
    }

    public void setHeight(int height) {
        setIntValue(HEIGHT, height);
    }

    public void setName(String name) {
        setStringValue(NAME, name);
    }

    public String getName() {
        return getStringValue(NAME);
    }

    public void setMimeType(String mimeType) {
        setStringValue(MIME_TYPE, mimeType);
    }

    public String getMimeType() {
        return getStringValue(MIME_TYPE);
    }
}
