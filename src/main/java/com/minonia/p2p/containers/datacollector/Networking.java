/*
 * Carries one networking sample (SSID, link type, link speed, channel width) in the base object's
 * key/value storage, typed through string and int accessors. Serialization wraps the base JSON as
 * the only element of an array under "MCTNetworking". Reading unwraps element 0 of that same array
 * before handing it to the base parser.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Networking extends Base {
    /**
     * link_speed and channel_width are INTEGER columns; ssid and link_type are strings declared
     * with size 20.
     */
    public static DcColumnInfo[] columns = new DcColumnInfo[] {
        new DcColumnInfo("channel_width", DcColumnTypes.INTEGER, false),
        new DcColumnInfo("link_speed", DcColumnTypes.INTEGER, false),
        new DcColumnInfo("link_type", DcColumnTypes.STRING, 20, false),
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
        new DcColumnInfo("ssid", DcColumnTypes.STRING, 20, false)
    };

    //////////////////////////////////////////////////////////////////////////////////////////
    /// constructors
    //////////////////////////////////////////////////////////////////////////////////////////

    public Networking(String origin, String ssid, String link_type, int link_speed, int channel_width)
    {
        // Each argument passes through its setter so that it lands in the same storage the getters
        // and asJson read from.
        setOrigin(origin);
        setSSID(ssid);
        setLinkType(link_type);
        setLinkSpeed(link_speed);
        setChannelWidth(channel_width);
    }
    
    public Networking() {
        // Delegates with zero speed and width and with an empty origin and link type.
        this("", "SENSITIVE DATA", "", 0, 0);
    }

    public Networking(JSONObject json) throws JSONException {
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
        // The one-element array gives this table the same list-of-rows shape as multi-row
        // containers such as NPValues.
        res.put("MCTNetworking", ar);
        return res;
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException when "MCTNetworking" is missing, and getJSONObject(0)
        // throws when the array is empty. Any elements after index 0 are ignored.
        json = json.getJSONArray("MCTNetworking").getJSONObject(0);
        super.fromJson(json);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    /// getter and setters
    //////////////////////////////////////////////////////////////////////////////////////////
    public String getSSID() {
        return getStringValue("ssid");
    }
    
    public void setSSID(String ssid) {
        setStringValue("ssid", ssid);
    }

    public int getLinkSpeed() {
        // Read as an int to match the INTEGER column type, whereas OTG keeps its link speed as a
        // string.
        return getIntValue("link_speed");
    }
    
    public void setLinkSpeed(int link) {
        setIntValue("link_speed", link);
    }

    public String getLinkType() {
        return getStringValue("link_type");
    }
    
    public void setLinkType(String link) {
        setStringValue("link_type", link);
    }

    public int getChannelWidth() {
        return getIntValue("channel_width");
    }
    
    public void setChannelWidth(int width) {
        setIntValue("channel_width", width);
    }
}
