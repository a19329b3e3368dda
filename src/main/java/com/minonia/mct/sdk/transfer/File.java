/*
 * A StorageObject that adds a byte size to the base fields and writes it to, and reads it from,
 * JSON under "fileSize" with the type tag "FILE". The size stays -1 until it is set or read from
 * JSON.
 */
package com.minonia.mct.sdk.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class File extends StorageObject
{
    //              INSTANCE VARIABLES
    private long      mSize = -1;

    //              CLASS CONSTANTS
    public static final String JSON_KEY_SIZE          = "fileSize";

    public static final String JSON_TYPE = "FILE";

    public File(String fileName)
    {
        super(fileName);
    }

    public File(JSONObject fileJson) throws JSONException
    {
        super(fileJson);
        // getLong throws JSONException when "fileSize" is absent, so JSON built for this type must
        // carry it.
        mSize = fileJson.getLong(JSON_KEY_SIZE);
    }

    @Override
    protected void addJsonProperties(JSONObject fileJson) throws JSONException
    {
        // The base properties are written first, and then the size is added to the same object.
        super.addJsonProperties(fileJson);
        fileJson.put(JSON_KEY_SIZE, mSize);
    }

    public long getSize()
    {
        return mSize;
    }
    public void setSize(long aSize)
    {
        mSize = aSize;
    }

    @Override
    public String toString()
    {
        return String.format("%s: size=%d", super.toString(), mSize);
    }



    @Override
    public String getJsonType()
    {
        return JSON_TYPE;
    }
}
