/*
 * Groups error reports by type: each type keeps one record whose count rises with every repeat.
 * The records can be exported as a JSON array or as a list of Base objects.
 */
package com.minonia.p2p.containers.datacollector.mdi;

import android.util.Log;

import com.minonia.p2p.containers.datacollector.Base;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MdiErrors extends Base {
    /**
     * Keyed by error type, so there is at most one MdiError per type.
     */
    Map<String, MdiError> errors;

    public MdiErrors() {
        super();
        tableName = "MDIErrors";
        errors = new HashMap<>();
    }

    @Override
    public void clear() {
        super.clear();
        errors.clear();
    }

    public MdiErrors(String tableName) {
        super();
        this.tableName = tableName;
        errors = new HashMap<>();
    }

    /**
     * The error map starts empty; fromJson reads only the base values.
     */
    public MdiErrors(final JSONObject json, String tableName) throws JSONException {
        this.tableName = tableName;
        errors = new HashMap<>();
        fromJson(json);
    }

    public void add(String type, String message, String code) {
        MdiError mdiError;
        // A repeated type updates the existing record in place: the count goes up by one and the
        // category becomes the newest code, while the message passed now is not stored. Example:
        // add("net","a","500") then add("net","b","503") leaves one record with count 2 and
        // category "503".
        if(null != errors && errors.containsKey(type)){
            mdiError = errors.get(type);
            mdiError.setCount(mdiError.getErrorCount()+1);
            mdiError.setErrorCategory(code);
        }else{
            // A new record takes the collection's current opCo, a count of 1 and the current time.
            mdiError = new MdiError("",getOpCo(), type,message,code,1,new Date());
        }
        errors.put(type, mdiError);
    }

    public Map<String, MdiError> getErrors()
    {
        return errors;
    }

    @Override
    public void setSessionId(String sessionId)
    {
        super.setSessionId(sessionId);
        // Only records already in the map are updated; records added later do not get the id from
        // this call.
        for (Map.Entry<String, MdiError> m: errors.entrySet()) {
            m.getValue().setSessionId(sessionId);
        }
    }

    public JSONArray asJsonArray(){
        JSONArray arr = new JSONArray();

        try {
            // An exception from any record ends the loop and is printed. The returned array then
            // holds only the records converted before it.
            for(Map.Entry<String, MdiError> m: errors.entrySet()){
                arr.put(m.getValue().asJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arr;
    }

    public ArrayList<Base> getErrorObjects(){
        ArrayList<Base> temp = new ArrayList<Base>();
        // An empty map gives an empty list, not null.
        if(null == errors || errors.isEmpty()){
            Log.i("getErrorObjects()","no DC urlClicksMap, map is empty (or null)!");
        }else {
            for (Map.Entry<String, MdiError> e : errors.entrySet()) {
                if(e==null || e.getKey()==null){
                    Log.w("getErrorObjects()","protecting from urlClicksMap[i].entry==null("+ (e==null?"yes":"no") + "), or entry.getKey()==null");
                }else{
                    // Each record is stamped with the current opCo before it is returned. The list
                    // holds the map's own objects, so this change stays on them.
                    e.getValue().setOpCo(getOpCo());
                    temp.add(e.getValue());
                }
            }
        }

        return temp;
    }
}
