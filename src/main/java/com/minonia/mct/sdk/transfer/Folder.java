package com.minonia.mct.sdk.transfer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder of a remote storage: its id and the files and sub folders found in it.
 */
public class Folder extends StorageObject {

    public static final String JSON_TYPE = "FOLDER";

    public static final String JSON_KEY_CONTENT = "content";

    private final List<StorageObject> mContent = new ArrayList<StorageObject>();

    public Folder(final String id) {
        super(id);
    }

    public void addContent(final StorageObject object) {
        mContent.add(object);
    }

    public List<StorageObject> getContent() {
        return Collections.unmodifiableList(mContent);
    }

    @Override
    protected void addJsonProperties(final JSONObject jProperties) throws JSONException {
        super.addJsonProperties(jProperties);
        JSONArray content = new JSONArray();
        for (StorageObject object : mContent) {
            content.put(object.toJson());
        }
        jProperties.put(JSON_KEY_CONTENT, content);
    }

    @Override
    public String getJsonType() {
        return JSON_TYPE;
    }

    @Override
    public String toString() {
        return String.format("%s: items=%d", super.toString(), mContent.size());
    }
}
