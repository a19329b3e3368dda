/*
 * Describes one ringtone (title, file path, MIME type, duration, size and whether it is a
 * notification sound) as values in the SettingsBase store. The setters are protected, so code
 * outside the package and its subclasses fills a ringtone only through the two constructors.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Ringtone extends SettingsBase {
    private static final String NOTIFICATION = "notification";
    private static final String TITLE = "title";
    private static final String MIME_TYPE = "mime";
    private static final String DURATION = "duration";
    private static final String PATH = "path";
    private static final String SIZE = "size";


	public Ringtone(final JSONObject json) throws JSONException {
		super(json);
	}

    /**
     * Values go in through the same setters, so a ringtone built here reads back through the
     * getters just like one parsed from JSON.
     */
    public Ringtone(boolean notification, String title, String mimeType, int duration, String path, long size){
        setNotification(notification);
        setTitle(title);
        setMimeType(mimeType);
        setDuration(duration);
        setPath(path);
        setSize(size);
    }

    // Path of the ringtone file
    public String getPath() {
        return getStringValue(PATH);
    }

    protected void setPath(String path){
        setStringValue(PATH, path);
    }

    /**
     * Size uses the long accessors, unlike duration, so it must be read back with getLongValue
     * under the same key.
     */
    protected void setSize(long size){
        setLongValue(SIZE, size);
    }

    // Length of the ringtone
    public int getDuration() {
        return getIntValue(DURATION);
    }

    protected void setDuration(int duration){
        setIntValue(DURATION, duration);
    }

    // The title of the ringtone
    public String getTitle() {
        return getStringValue(TITLE);
    }

    protected void setTitle(String title){
        setStringValue(TITLE, title);
    }

    // The mime type of the ringtone
    public String getMimeType() {
        return getStringValue(MIME_TYPE);
    }

    protected void setMimeType(String mimeType){
        setStringValue(MIME_TYPE, mimeType);
    }

    // If the ringtone is a notification sound
    public boolean isNotification() {
        return getBoolean(NOTIFICATION);
    }

    protected void setNotification(boolean notification){
        setBoolean(NOTIFICATION, notification);
    }

    /**
     * Read with the long accessor to match setSize; Ringtones.getSize adds these values together.
     */
    public long getSize(){
        return getLongValue(SIZE);
    }

}
