package com.minonia.mct.sdk.transfer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for objects that are managed by the SDK's transfer engine
 */
public abstract class StorageObject {
    /**
     * JSON key for the object's type. Concrete objects that implement this class must use this tag on their JSON
     * representations
     */
    public static final String JSON_KEY_TYPE = "jsonType";

    /**
     * JSON key for the objects ID.
     */
    public static final String JSON_KEY_ID = "objId";

    /**
     * Gets the object's type as it appears in the JSON. This is required in RemoteStorageManager implementations
     * 
     * @return String type identifier
     */
    public abstract String getJsonType();

    /**
     * Set once at construction and never changed.
     */
    private final String mId;

    public StorageObject(final String id) {
        mId = id;
    }

    /**
     * Reads back the id written by toJson. Throws JSONException when "objId" is missing.
     */
    public StorageObject(final JSONObject jObj) throws JSONException {
        mId = jObj.getString(JSON_KEY_ID);
    }

    /**
     * Returns the Id of the StorageObject
     * 
     * @return id of StorageObject
     */
    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", super.toString(), mId);
    }

    /**
     * Method is used to transfer the object state to JSON.
     * @return JSONObject transformation of object
     */
    public JSONObject toJson() throws JSONException {
        // Type and id are put first, so a subclass writing the same keys in addJsonProperties
        // replaces them. The type value is what createStorageObjectFromJson dispatches on.
        JSONObject jResult = new JSONObject();

        jResult.put(JSON_KEY_TYPE, getJsonType());
        jResult.put(JSON_KEY_ID, mId);

        addJsonProperties(jResult);

        return jResult;
    }

    /**
     * To be implemented by subclasses to add additional JSON properties
     * @param jProperties the JSONObject containing the property bag
     * @throws JSONException if property bag cannot parse the properties
     */
    protected void addJsonProperties(final JSONObject jProperties) throws JSONException {
        // no-op
    }
}
