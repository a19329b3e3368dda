/*
 * Holds an ordered list of key/value entries and exposes named accessors such as latitude,
 * timezone, client mode and device id as views onto that list. Every named getter goes through
 * getValue and every setter goes through setString, and both locate entries with a linear find by
 * exact key. The origin, session id and opco setters go to each entry, so an entry added later is
 * not updated until the setter runs again. Serialization writes the entries as an array under
 * tableName, and reading takes that array back from the same key.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPValues extends Base {
    /**
     * Column layout for one entry row: the three shared context columns plus key and value, all
     * strings.
     */
    public final static DcColumnInfo[] columns = new DcColumnInfo[] {
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
        new DcColumnInfo("key", DcColumnTypes.STRING, 50, true),
        new DcColumnInfo("value", DcColumnTypes.STRING, 250, true)
    };

    public List<NPValue> getValues() {
        return values;
    }

    /**
     * Keeps insertion order. find returns the first entry whose key matches, so keys stay unique
     * as long as entries are only added through setString.
     */
    List<NPValue> values;   // [{"key": "XXX","value": "ZZZ"}]

    @Override
    public void clear() {
        super.clear();
        // The list is emptied in place, so a list returned earlier by getValues is emptied too.
        values.clear();
    }

    @Override
    public void setOrigin(String origin) {
        // more than one value
        for(NPValue value : values) {
            // With an empty list this stores nothing, and an entry added afterwards keeps no
            // origin from this call.
            value.setOrigin(origin);
        }
    }
    
    @Override
    public void setSessionId(String sessionId) {
        // more than one value
        for(NPValue value : values) {
            value.setSessionId(sessionId);
        }
    }
    
    @Override
    public void setOpCo(String opco) {
        // more than one value
        for(NPValue value : values) {
            value.setOpCo(opco);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    /// getter and setters
    //////////////////////////////////////////////////////////////////////////////////////////
    NPValue find(String key) {
        // A linear scan using equals, so keys are case-sensitive: "HTTPSAvailable" and
        // "httpsavailable" would be two different entries.
        for(NPValue pair : values) {
            if (pair.getKey().equals(key)) {
                return pair;
            }
        }
        return null;
    }

    public String getValue(String key) {
        NPValue pair = find(key);
        // A missing key yields an empty string rather than null, so callers such as isPredator can
        // call equals on the result directly.
        return pair == null ? "" : pair.getValue();
    }

    public void setString(String key, String value) {
        NPValue pair = find(key);
        // Works as an upsert. setString("timezone", x) appends an entry the first time, and later
        // calls overwrite that entry's value in its existing position.
        if (pair == null) {
            values.add(new NPValue(key, value));
        } else {
            pair.setValue(value);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /// constructors
    //////////////////////////////////////////////////////////////////////////////////////////
    public NPValues(JSONObject json, String tableName) throws JSONException {
        super();
        this.tableName = tableName;
        // Builds the list from json under the given table name; when that key is absent the list
        // starts empty instead of null.
        fromJson(json);
    }

    public NPValues() {
        // Without a table name, entries are read and written under "MCTAdditional".
        tableName = "MCTAdditional";
        values = new ArrayList<>();
    }
    
    public NPValues(String tableName) {
        super();
        this.tableName = tableName;
        values = new ArrayList<>();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /// getter and setters
    //////////////////////////////////////////////////////////////////////////////////////////

    public String getLatitude() {
        return getValue("latitude");
    }

    public String getTimezone() { return getValue("timezone"); }
    public void setTimezone(String s) { setString("timezone", s); }

    public void setLatitude(String s) {
        setString("latitude", s);
    }

    public String getLongitude() {
        return getValue("longitude");
    }

    public void setLongitude(String s) {
        setString("longitude", s);
    }

    public String getCarrierId() {
        return getValue("carrierid");
    }

    public void setCarrierId(String s) {
        setString("carrierid", s);
    }

    public String getActiveCarrierId() {
        return getValue("activecarrierid");
    }

    public void setActiveCarrierId(String s) {
        setString("activecarrierid", s);
    }

    public String getInternalVersion() {
        return getValue("internalversion");
    }

    public void setInternalVersion(String s) {
        setString("internalversion", s);
    }

    public String getClientMode() {
        return getValue("clientmode");
    }

    public void setClientMode(String s) {
        setString("clientmode", s);
    }

    /**
     * Compares the stored client mode with a fixed literal. An unset mode reads as "", so all
     * three checks return false.
     */
    public boolean isPredator() { return getClientMode().equals("predator");}
    public void setPredator() {
        setClientMode("predator");
    }

    public boolean isUnified() { return getClientMode().equals("unified");}
    public void setUnified() {
        setClientMode("unified");
    }

    public boolean isStandalone() { return getClientMode().equals("standalone");}
    public void setStandalone() {
        setClientMode("standalone");
    }

    public void setDeviceId(String s) {
        setString("device_id", s);
    }

    public String getDeviceId() {
        return getValue("device_id");
    }
    
    public void setHttpsUsage(boolean https) {
        // Stored as the text "true" or "false", since every entry value is a string.
        setString("HTTPSAvailable", https ? "true" : "false");
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    /// serializing for DC
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public JSONObject asJson() throws JSONException {
        JSONObject res = super.asJson();
        // The entry array is added beside the base fields and keyed by tableName, so the reading
        // side must use the same table name.
        res.put(tableName, asJsonArray());
        return res;
    }
    
    public JSONArray asJsonArray() throws JSONException {
        JSONArray res = new JSONArray();
        for(NPValue value : values) {
            res.put(value.asJson());
        }
        return res;
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        // optJSONArray returns null when the key is missing or is not an array, and both cases
        // fall back to an empty list.
        JSONArray npe = json.optJSONArray(tableName);
        if (npe != null) {
            fromJson(npe);
        } else {
            values = new ArrayList<>();
        }
    }
    
    protected void fromJson(JSONArray json) throws JSONException {
        values = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                // getJSONObject throws JSONException for a non-object element, which leaves values
                // holding only the entries read before it.
                JSONObject jo = json.getJSONObject(i);
                values.add(new NPValue(jo));
            }
    }
}
