/*
 * Records one stay on a page as a landing timestamp and a leaving timestamp, kept in the base
 * storage under page_landing_time and page_leaving_time. A new interaction starts with both set to
 * the same instant, and the visit length is the difference between them. The timestamps travel in
 * JSON as strings and are parsed back through Utils.toDate.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInteraction extends Base {
    public static DcColumnInfo[] columns = new DcColumnInfo[] {
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("page_id", DcColumnTypes.STRING, 50, true),
        new DcColumnInfo("page_landing_time", DcColumnTypes.TIMESTAMP, false),
        new DcColumnInfo("page_leaving_time", DcColumnTypes.TIMESTAMP, false),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
    };

    //////////////////////////////////////////////////////////////////////////////////////////
    /// constructors
    //////////////////////////////////////////////////////////////////////////////////////////

    public PageInteraction(JSONObject json) throws JSONException {
        super(json);
    }

    public PageInteraction(String page_id) {
        setStringValue("page_id", page_id);
        // Using one Date object for both fields makes the visit time exactly 0 until
        // setLeavingTime is called.
        final Date now = Calendar.getInstance().getTime();
        setLandingTime(now);
        setLeavingTime(now);
    }

    public String getPageId() {
        return getStringValue("page_id");
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /// json for DC
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public JSONObject asJson() throws JSONException {
        JSONObject json = super.asJson();
        json.put("page_landing_time", getStringValue("page_landing_time"));
        json.put("page_leaving_time", getStringValue("page_leaving_time"));
        return new JSONObject(data);
    }
    
    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        super.fromJson(json);
        // getString throws JSONException if either timestamp key is missing.
        setLandingTime(Utils.toDate(json.getString("page_landing_time")));
        setLeavingTime(Utils.toDate(json.getString("page_leaving_time")));
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    /// setter and getters
    //////////////////////////////////////////////////////////////////////////////////////////

    public Date getLandingTime() {
        return  getDateValue("page_landing_time");
    }

    public Date getLeavingTime() {
        return getDateValue("page_leaving_time");
    }

    public void setLandingTime(Date date) {
        setDateValue("page_landing_time", date);
    }
    
    public void setLeavingTime(Date date) {
    	setDateValue("page_leaving_time", date);
    }
    
    public long getVisitTimeMs() {
    	// Leaving minus landing in milliseconds: landing at 1,000 and leaving at 4,500 gives
    	// 3,500. A leaving time earlier than the landing time gives a negative value.
    	return getLeavingTime().getTime() - getLandingTime().getTime();
    }

}
