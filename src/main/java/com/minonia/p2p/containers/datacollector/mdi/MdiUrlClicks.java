package com.minonia.p2p.containers.datacollector.mdi;

import android.util.Log;

import com.minonia.p2p.containers.datacollector.Base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click counters for a session, keyed by page and URL; one record per URL of each page is kept.
 */
public class MdiUrlClicks extends Base {
    Map<String, URLClicks> urlClicksMap;

    public MdiUrlClicks() {
        super();
        // The default table name is "MDIErrors", as in MdiErrors.
        tableName = "MDIErrors";
        urlClicksMap = new HashMap<>();
    }

    @Override
    public void clear() {
        super.clear();
        urlClicksMap.clear();
    }

    public MdiUrlClicks(String tableName) {
        super();
        this.tableName = tableName;
        urlClicksMap = new HashMap<>();
    }

    public MdiUrlClicks(final JSONObject json, String tableName) throws JSONException {
        this.tableName = tableName;
        urlClicksMap = new HashMap<>();
        fromJson(json);
    }

    /**
     * A click on the same URL from another page gets its own record. Example: page A twice then
     * page B once leaves A with count 2 and B with count 1.
     */
    public void add(String pageId, String url, String clickTimeStamp) {
        URLClicks urlClicks;
        String key = pageId + " " + url;
        if (null != urlClicksMap && urlClicksMap.containsKey(key)) {
            urlClicks = urlClicksMap.get(key);
            //we check if URLClick record with the same url was meant for the same page
            // in order to correctly compute the number of clicks at each page for the same url
            if(urlClicks.getUrlClicked().equals(url) && urlClicks.getUrlPageId().equals(pageId)){
                urlClicks.setClickCount(urlClicks.getClickCount()+1);
                urlClicks.setUrlClickTimeStamp(clickTimeStamp);
            }else{//created another record for this url
                urlClicks = new URLClicks("",getOpCo(), url,pageId,1,clickTimeStamp);
            }
        }else{ //new record
            urlClicks = new URLClicks("",getOpCo(), url,pageId,1,clickTimeStamp);
        }

        urlClicksMap.put(key, urlClicks);
    }

    public Map<String, URLClicks> getErrors()
    {
        return urlClicksMap;
    }

    @Override
    public void setSessionId(String sessionId)
    {
        super.setSessionId(sessionId);
        for (Map.Entry<String, URLClicks> m: urlClicksMap.entrySet()) {
            m.getValue().setSessionId(sessionId);
        }
    }

    /**
     * A failure while serialising one record stops the loop; the array built so far is returned.
     */
    public JSONArray asJsonArray(){
        JSONArray arr = new JSONArray();

        try {
            for(Map.Entry<String, URLClicks> m: urlClicksMap.entrySet()){
                arr.put(m.getValue().asJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arr;
    }

    /**
     * Each record gets the current opco before being returned.
     */
    public ArrayList<Base> getUrlClickObjects(){
        ArrayList<Base> temp = new ArrayList<Base>();
        if(null == urlClicksMap || urlClicksMap.isEmpty()){
            Log.i("getErrorObjects()","no DC urlClicksMap, map is empty (or null)!");
        }else {
            for (Map.Entry<String, URLClicks> e : urlClicksMap.entrySet()) {
                if(e==null || e.getKey()==null){
                    Log.w("getErrorObjects()","protecting from urlClicksMap[i].entry==null("+ (e==null?"yes":"no") + "), or entry.getKey()==null");
                }else{
                    e.getValue().setOpCo(getOpCo());
                    temp.add(e.getValue());
                }
            }
        }

        return temp;
    }

}
