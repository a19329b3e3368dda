/*
 * Tracks one page, identified by page_id, together with the list of visits to it, each visit being
 * a PageInteraction with landing and leaving times. visit opens a new interaction and leave closes
 * the most recent one, so the visit count and total visit time both come from that list. Origin,
 * session id and opco set on the page are pushed down to every existing interaction. The JSON form
 * carries only the page's own fields; interactions are neither written nor read back.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends Base {
    public static DcColumnInfo[] columns = new DcColumnInfo[] {
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("page_id", DcColumnTypes.STRING, 50, true),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
    };

    public Page(String origin, String page_id) {
        interactions = new ArrayList<>();
        setOrigin(origin);
        setId(page_id);
    }

    public Page(JSONObject object) throws JSONException {
        super(object);
    }
    
    List<PageInteraction> interactions;
    
    public List<PageInteraction> getInteractions() {
        return interactions;
    }

    public void setId(String id) {
        setStringValue("page_id", id);
    }
    
    public String getId() { return getStringValue("page_id"); }
    
    @Override
    public void setSessionId(String sessionId) {
        super.setSessionId(sessionId);
        for(PageInteraction pi : interactions) {
            pi.setSessionId(sessionId);
        }
    }
    
    @Override
    public void setOpCo(String opco) {
        super.setOpCo(opco);
        for(PageInteraction pi : interactions) {
            pi.setOpCo(opco);
        }
    }

    @Override
    public void setOrigin(String origin) {
        super.setOrigin(origin);
        for(PageInteraction pi : interactions) {
            pi.setOrigin(origin);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    /// json methods
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public JSONObject asJson() throws JSONException {
        JSONObject res = super.asJson();
        res.put("origin", getOrigin());
        res.put("page_id", getId());
        return res;
    }

    @Override
    protected void fromJson(JSONObject object) throws JSONException {
        super.fromJson(object);
        // This must come before setOrigin, because the overridden setOrigin iterates this list.
        // Earlier interactions are dropped, so a page read from JSON reports zero visits.
        interactions = new ArrayList<>();
        setOrigin(object.getString("origin"));
        setId(object.getString("page_id"));
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    /// interactions
    //////////////////////////////////////////////////////////////////////////////////////////

    public int getVisits() {
        // Each visit call adds one interaction, and so does a leave call made on an empty list.
        return interactions.size();
    }
    
    public long getVisitTimeMs() {
        long sum = 0;
        for(PageInteraction pi : interactions) {
            sum += pi.getVisitTimeMs();
        }
        return sum;
    }

    public void visit() {
        // The new interaction gets only the page id. Origin, session id and opco reach it on the
        // next call of those setters.
        interactions.add(new PageInteraction(getId()));
    }

    public void leave() {
        // Calling leave without a prior visit records a zero-length visit, because the new
        // interaction's landing and leaving times are equal.
        if (interactions.isEmpty()) {
            // not found - add as visited and left
            interactions.add(new PageInteraction(getId()));
        } else {
        	PageInteraction last = interactions.get(interactions.size() - 1);
            // Only the newest interaction is closed. A visit at t followed by a leave at t plus 5
            // s adds 5000 ms to getVisitTimeMs, and a second leave moves that end time later.
            last.setLeavingTime((Calendar.getInstance().getTime()));
        }
    }
}
