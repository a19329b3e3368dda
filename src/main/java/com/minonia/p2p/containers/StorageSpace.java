/*
 * Holds a pair of byte counts, total and used, for a storage area, and converts them to and from a
 * JSON object with two keys.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageSpace implements Serializable
{
    final private long total;
    final private long used;

    public static final String TOTAL = "total";
    public static final String USED = "used";

    public StorageSpace(long total, long used)
    {
        this.total = total;
        this.used = used;
    }

    public StorageSpace(JSONObject json)
    {
        // optLong returns 0 for a missing or non-numeric key, so an empty object gives 0 total and
        // 0 used.
        this(json.optLong(TOTAL, 0), json.optLong(USED, 0));
    }

    public JSONObject asJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(TOTAL, total);
        json.put(USED, used);
        return json;
    }

    @Override
    public String toString() {
        try
        {
            return this.asJson().toString();
        }
        catch (JSONException e)
        {
            return super.toString();
        }
    }        

    public long getTotal()
    {
        return total;
    }

    public long getUsed()
    {
        return used;
    }

    /**
     * Plain subtraction with no clamp: total 100 and used 30 give 70, and a used value above total
     * gives a negative result.
     */
    public long getAvailable()
    {
        return total-used;
    }
}
