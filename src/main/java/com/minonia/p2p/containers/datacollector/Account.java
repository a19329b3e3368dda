/*
 * Data-collector record for the device account, holding imei, msisdn, origin, opco and session id
 * as named values in the inherited store, with the columns table giving their storage layout. In
 * JSON the values sit as the only object of an array under "MCTAccount", and fromJson reads that
 * first element back.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Base
{
    /**
     * Each entry gives a column name, a type, a length for strings and a flag.
     */
    public static  DcColumnInfo[] columns = new DcColumnInfo[]
    {
        new DcColumnInfo("imei", DcColumnTypes.STRING, 20, false),
        new DcColumnInfo("msisdn", DcColumnTypes.STRING, 20, false),
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
    };

    public Account(String origin, String msisdn, String imei)
    {
        super();
        this.setOrigin(origin);
        this.setMSISDN(msisdn);
        this.setIMEI(imei);
    }

    /**
     * Sets origin to empty and gives msisdn and imei a fixed text.
     */
    public Account()
    {
        this("", "SENSITIVE DATA", "SENSITIVE DATA");
    }

    public Account(JSONObject json) throws JSONException
    {
        super(json);
    }

    @Override
    public JSONObject asJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        JSONArray arr = new JSONArray();
        arr.put(super.asJson());
        json.put("MCTAccount", arr);
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException
    {
        // Reads only element 0, and a missing key or an empty array throws JSONException.
        super.fromJson(json.getJSONArray("MCTAccount").getJSONObject(0));
    }

    public String getIMEI()
    {
        return getStringValue("imei");
    }

    public void setIMEI(String imei)
    {
        setStringValue("imei", imei);
    }
    
    public String getMSISDN()
    {
        return getStringValue("msisdn");
    }

    public void setMSISDN(String msisdn)
    {
        setStringValue("msisdn", msisdn);
    }    
}
