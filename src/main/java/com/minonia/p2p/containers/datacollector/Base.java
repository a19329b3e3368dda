/*
 * Common parent of the data-collector records. It adds accessors for origin, session id and opco
 * over the inherited named-value store, and a toString that prints the JSON form.
 */
package com.minonia.p2p.containers.datacollector;

import com.minonia.p2p.containers.NpValues;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Base extends NpValues implements IDataCollectionConstants
{
    protected String tableName = null;
    
    public Base()
    {
    }

    /**
     * fromJson can be overridden and runs here, before any subclass constructor body or field
     * initializer, so an override must not rely on subclass fields being set yet.
     */
    public Base(JSONObject json) throws JSONException
    {
        this.fromJson(json);
    }

    @Override
    public String toString()
    {
        // A JSONException falls back to Object's identity string.
        try
        {
            return this.asJson().toString();
        }
        catch (JSONException e)
        {
            return super.toString();
        }
    }    
    
    public void setOrigin(String origin)
    {
        setStringValue("origin", origin);
    }

    public String getOrigin()
    {
        return getStringValue("origin");
    }

    public void setSessionId(String sessionId)
    {
        setStringValue("session_id", sessionId);
    }

    public void setOpCo(String opCo)
    {
        setStringValue("opco", opCo);
    }
    
    public String getSessionId()
    {
        return getStringValue("session_id");
    }

    public String getOpCo()
    {
        return getStringValue("opco");
    }    
}
