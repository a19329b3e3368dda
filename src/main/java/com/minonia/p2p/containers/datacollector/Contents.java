/*
 * Groups a list of Content records. It writes them as an array under "MCTContent" next to whatever
 * the inherited asJson writes, and parses that array back into a new list.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contents extends Base
{
    /**
     * Must keep no initializer. When an object is built from JSON, Base's constructor fills this
     * field through fromJson, and an initializer would run afterwards and replace the parsed list.
     */
    List<Content> contents;
    
    public Contents()
    {
        this.contents = new ArrayList<Content>();
    }

    public Contents(JSONObject json) throws JSONException
    {
        super(json);
    }

    public List<Content> getContents()
    {
        return contents;
    }

    @Override
    public void setSessionId(String sessionId)
    {
        super.setSessionId(sessionId);
        for(Content c:contents)
        {
            c.setSessionId(sessionId);
        }
    }

    @Override
    public void setOpCo(String opCo)
    {
        super.setOpCo(opCo);
        for(Content c:contents)
        {
            c.setOpCo(opCo);
        }
    }
    
    @Override
    public void clear()
    {
        super.clear();
        this.contents.clear();
    }

    @Override
    public JSONObject asJson() throws JSONException
    {
        JSONObject json = super.asJson();
        json.put("MCTContent", asJsonArray());
        return json;
    }

    public JSONArray asJsonArray() throws JSONException
    {
        JSONArray array = new JSONArray();

        for(Content c:contents)
        {
            array.put(c.asJson());
        }
        return array;
    }
    
    @Override
    protected void fromJson(JSONObject json) throws JSONException
    {
        fromJson(json.getJSONArray("MCTContent"));
    }

    protected void fromJson(JSONArray array) throws JSONException
    {
        // Replaces the list instead of appending to it, so earlier entries are dropped.
        contents = new ArrayList<Content>();

        for(int i=0; i<array.length(); i++)
        {
            contents.add(new Content(array.getJSONObject(i)));
        }
    }
}
