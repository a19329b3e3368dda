/*
 * Groups Page objects by page id and routes visit and leave calls to the matching page, creating
 * the page on first use. The origin, session id and opco setters update the container and then
 * every stored page, which passes them on to its interactions. JSON output is just an array of
 * page objects under tableName, and reading rebuilds the map from that array.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pages extends Base {
	/**
	 * Keyed by page id. Because it is a HashMap, the order of pages in the output array is not
	 * fixed.
	 */
	Map<String, Page> pages = new HashMap<>();

    public Pages() {
        super();
        tableName = "MCTPages";
    }
    
    public Pages(String tableName) {
        super();
        this.tableName = tableName;
    }
    
    public Pages(JSONObject json, String tableName) throws JSONException {
        super();
        this.tableName = tableName;
        fromJson(json);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /// getter and setters
    //////////////////////////////////////////////////////////////////////////////////////////
    public Map<String, Page> getPages() {
        return pages;
    }
    
    @Override
    public void clear() {
        super.clear();
        pages.clear();
    }
    //////////////////////////////////////////////////////////////////////////////////////////
    /// json for DC
    //////////////////////////////////////////////////////////////////////////////////////////
    
    JSONArray asJSONArray() throws JSONException {
        JSONArray res = new JSONArray();
        for(Page page : pages.values()) {
            res.put(page.asJson());
        }
        return res;
    }

    @Override
    public JSONObject asJson() throws JSONException {
        JSONObject res = new JSONObject();
        res.put(tableName, asJSONArray());
        return res;
    }

    @Override
    public void setSessionId(String sessionId) {
        super.setSessionId(sessionId);
        for(Map.Entry<String, Page> e : pages.entrySet()) {
            e.getValue().setSessionId(sessionId);
        }
    }
    
    @Override
    public void setOrigin(String origin) {
        super.setOrigin(origin);
        for(Map.Entry<String, Page> e : pages.entrySet()) {
            e.getValue().setOrigin(origin);
        }
    }
    
    @Override
    public void setOpCo(String opco) {
        super.setOpCo(opco);
        for(Map.Entry<String, Page> e : pages.entrySet()) {
            e.getValue().setOpCo(opco);
        }
    }

    @Override
    protected void fromJson(JSONObject json) throws JSONException {
        pages.clear();
        if (json != null) {
            // A null object leaves the map empty, while a present object without the tableName
            // array makes getJSONArray throw.
            fromJson(json.getJSONArray(tableName));
        }
    }
    
    protected void fromJson(JSONArray json) throws JSONException {
        pages.clear();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jo = json.getJSONObject(i);
            Page page = new Page(jo);
            // When two entries share the same page_id, only the later one is kept.
            pages.put(page.getId(), page);
        }
    }

    private Page findOrAdd(String id) {
        if(!pages.containsKey(id)) {
            // A page created here gets the container's current origin, but not its session id or
            // opco until those setters run again.
            pages.put(id, new Page(getOrigin(), id));
        }
        return pages.get(id);
    }
    
    public void visit(String id) {
        // Calling visit("home") twice and then leave("home") gives that page two interactions, and
        // only the second one is closed.
        findOrAdd(id).visit();
    }

    public void leave(String id) {
        findOrAdd(id).leave();
    }
}
