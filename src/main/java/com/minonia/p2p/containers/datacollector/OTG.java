/*
 * Describes one OTG link record (link type, link speed, status), stored as strings in the base
 * key/value storage. It serializes the base JSON as the single element of an array under "MCTOTG"
 * and reads back element 0 of that array.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTG extends Base {
    /**
     * All three record columns are strings, including link_speed, which Networking declares as
     * INTEGER.
     */
    public static DcColumnInfo[] columns = new DcColumnInfo[] {
        new DcColumnInfo("link_speed", DcColumnTypes.STRING, 20, false),
        new DcColumnInfo("link_type", DcColumnTypes.STRING, 20, false),
        new DcColumnInfo("status", DcColumnTypes.STRING, 50, false),
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
    };

    //////////////////////////////////////////////////////////////////////////////////////////
    /// constructors
    //////////////////////////////////////////////////////////////////////////////////////////

    public OTG(String origin, String linkType, String linkSpeed, String status)
    {
        // Fields go through the setters so that they share the storage used by the getters and
        // asJson.
        setOrigin(origin);
        setLinkType(linkType);
        setLinkSpeed(linkSpeed);
        setStatus(status);
    }
    
    public OTG() {
        // Every field starts as an empty string.
        this("", "", "", "");
    }

    public OTG(JSONObject json) throws JSONException {
        super(json);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    /// serialization for DC
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public JSONObject asJson() throws JSONException {
        JSONObject res = new JSONObject();
        JSONArray ar = new JSONArray();
        ar.put(super.asJson());
        // Wrapping the record in a one-element array gives the table key a list of rows even for a
        // single record.
        res.put("MCTOTG", ar);
        return res;
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        // Throws JSONException if "MCTOTG" is absent or its array is empty; only the first row is
        // read.
        json = json.getJSONArray("MCTOTG").getJSONObject(0);
        super.fromJson(json);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    /// getter and setters
    //////////////////////////////////////////////////////////////////////////////////////////
    public String getLinkSpeed() {
        return getStringValue("link_speed");
    }
    
    public void setLinkSpeed(String link) {
        setStringValue("link_speed", link);
    }

    public String getLinkType() {
        return getStringValue("link_type");
    }
    
    public void setLinkType(String link) {
        setStringValue("link_type", link);
    }

    public String getStatus() {
        return getStringValue("status");
    }
    
    public void setStatus(String status) {
        setStringValue("status", status);
    }
}
