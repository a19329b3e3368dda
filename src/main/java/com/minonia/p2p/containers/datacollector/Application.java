/*
 * Data-collector record for one application session: version, origin, launch and exit times, exit
 * reason, transfer start and end, time line and session type, each held as a named value in the
 * inherited store. Dates go through Utils.fromDate when set and Utils.toDate when read, so they
 * are stored as strings. JSON puts the whole value map as the single element of an array under
 * "MCTApplication", and fromJson reads element 0 back.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends Base
{
    /**
     * Each entry has the same shape as the other tables: name, type, a string length where given,
     * and a flag.
     */
    public static  DcColumnInfo[] columns = new DcColumnInfo[]
    {
        new DcColumnInfo("app_exit_reason", DcColumnTypes.INTEGER, false),
        new DcColumnInfo("app_exit_time", DcColumnTypes.TIMESTAMP, false),
        new DcColumnInfo("launch_date", DcColumnTypes.TIMESTAMP, true),
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
        new DcColumnInfo("session_type", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("time_line_days", DcColumnTypes.INTEGER, false),
        new DcColumnInfo("transfer_end", DcColumnTypes.TIMESTAMP, false),
        new DcColumnInfo("transfer_start", DcColumnTypes.TIMESTAMP, false),
        new DcColumnInfo("version", DcColumnTypes.STRING, 30, true)
    };

    /**
     * Stamps launch_date with the moment of construction and sets the exit reason to 0, so a new
     * record already carries these two values.
     */
    public Application(String origin, String version)
    {
        super();
        this.setOrigin(origin);
        this.setVersion(version);
        this.setLaunch(new Date());
        this.setAppExitReason(0);
    }

    public Application()
    {
        this("","");
    }

    public Application(JSONObject json) throws JSONException
    {
        super(json);
    }

    public String getVersion()
    {
        return getStringValue("version");
    }

    public void setVersion(String version)
    {
        setStringValue("version", version);
    }
    
    public Date getLaunch()
    {
        return Utils.toDate(getStringValue("launch_date"));        
    }

    public void setLaunch(Date d)
    {
        setStringValue("launch_date", Utils.fromDate(d));
    }
    
    public void setTransferEnd(Date d)
    {
        setStringValue("transfer_end", Utils.fromDate(d));        
    }
    
    public Date getTransferEnd()
    {
        return Utils.toDate(getStringValue("transfer_end"));        
    }
    
    public void setTransferStart(Date d)
    {
        setStringValue("transfer_start", Utils.fromDate(d));        
    }
    
    public Date getTransferStart()
    {
        return Utils.toDate(getStringValue("transfer_start"));        
    }
    
    public void setAppExitTime(Date d)
    {
        setStringValue("app_exit_time", Utils.fromDate(d));        
    }
    
    public Date getAppExitTime()
    {
        return Utils.toDate(getStringValue("app_exit_time"));        
    }
    
    /**
     * Stores the decimal text of i, so 3 becomes "3", and getIntValue reads it back.
     */
    public void setAppExitReason(int i)
    {
        setStringValue("app_exit_reason", String.valueOf(i));
    }
    
    public int getAppExitReason()
    {
        return getIntValue("app_exit_reason");
    }
    
    public int getTimeLine()
    {
        return getIntValue("time_line_days");
    }
    
    public void setTimeLine(int i)
    {
        setIntValue("time_line_days", i);
    }
    
    public void setSessionType(String s)
    {
        setStringValue("session_type", s);
    }
    
    @Override
    protected void fromJson(JSONObject json) throws JSONException
    {
        // Reads element 0 only, and a missing key or an empty array throws JSONException.
        super.fromJson(json.getJSONArray("MCTApplication").getJSONObject(0));
    }
    
    @Override
    public JSONObject asJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        // Wraps the inherited data directly instead of calling super.asJson, so the array holds
        // exactly the current values.
        array.put(new JSONObject(data));
        json.put("MCTApplication", array);
        return json;
    }    
}
