/*
 * Bundles one session's collected data: page visits, errors, two sets of extra name/value data and
 * URL click counts, each held in its own child container. Session id, opCo and origin set on the
 * collection are pushed down to every child, and clear() empties them all, so the children keep
 * the parent's identity. asJson writes pages, errors, one flattened list of page interactions and
 * both value sets. fromJson rebuilds each child from its key and then hands every interaction back
 * to its page. On both sides the interactions sit doubly nested, as
 * {"MCTPageInteractions":{"MCTPageInteractions":[...]}}.
 */
package com.minonia.p2p.containers.datacollector.mdi;

import com.minonia.p2p.containers.datacollector.Base;
import com.minonia.p2p.containers.datacollector.DcColumnInfo;
import com.minonia.p2p.containers.datacollector.DcColumnTypes;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.containers.datacollector.Page;
import com.minonia.p2p.containers.datacollector.PageInteraction;
import com.minonia.p2p.containers.datacollector.Pages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MdiDataCollection extends Base {

    private MdiUrlClicks urlClicks;
    private Pages mdiPages;
    private MdiErrors mdiErrors;
    private NPValues mdiNpValues;
    private NPValues mdiInsurance;

    public static boolean enableOTG = false;
    public static boolean enableFeedback = false;

    public static DcColumnInfo[] columns = new DcColumnInfo[] {
            new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
            new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
    };

	@Override
	public void clear() {
		// Base state is cleared first, then each child. The child objects themselves are kept, so
		// references handed out earlier by the getters still point at the same containers, now
		// empty.
		super.clear();
		urlClicks.clear();
		mdiPages.clear();
		mdiErrors.clear();
		mdiNpValues.clear();
		mdiInsurance.clear();
	}

	public MdiDataCollection()
    {
        // Starts with an empty opCo and an empty session id.
        this("","");
	}
	
	public MdiDataCollection(String opCo, String sessionId)
	{
        // The children are created before setSessionId and setOpCo run, because both overrides
        // forward to every child and would reach null fields otherwise.
        urlClicks = new MdiUrlClicks();
		mdiPages = new Pages("MDIPages");
        mdiErrors = new MdiErrors("MCTErrors");
        mdiNpValues = new NPValues("MDIAdditional");
		mdiInsurance = new NPValues("MDIInsurance");
		setSessionId(sessionId);
		setOpCo(opCo);
	}

	@Override
	public void setSessionId(String sessionId)
	{
		// Base keeps its own copy, then each child receives the same id, so records created from
		// any child carry the parent's session.
		super.setSessionId(sessionId);
        urlClicks.setSessionId(sessionId);
		mdiPages.setSessionId(sessionId);
        mdiErrors.setSessionId(sessionId);
        mdiNpValues.setSessionId(sessionId);
		mdiInsurance.setSessionId(sessionId);
	}

	@Override
	public void setOpCo(String opCo)
	{
		super.setOpCo(opCo);
        urlClicks.setOpCo(opCo);
		mdiPages.setOpCo(opCo);
        mdiErrors.setOpCo(opCo);
        mdiNpValues.setOpCo(opCo);
		mdiInsurance.setOpCo(opCo);
	}

	public MdiDataCollection(JSONObject mdiJson) throws JSONException
	{
		super(mdiJson);
	}

    public Pages getMdiPages()
    {
        return mdiPages;
    }

    public MdiErrors getMdiErrors() {
        return mdiErrors;
    }

    @Override
	public JSONObject asJson() throws JSONException
	{
		JSONObject json = new JSONObject();
        json.put("MDIPages", mdiPages.asJson());
        json.put("MDIErrors", mdiErrors.asJson());
        // This is not a plain array: getPageInteractions wraps the array in an object under the
        // same key, which is the shape parsePages reads back.
        json.put("MCTPageInteractions", getPageInteractions());
        json.put("MDIAdditional", getMdiNpValues().asJson());
        json.put("MDIInsurance", getMdiInsurance().asJson());
		return json;
	}

	JSONObject getPageInteractions() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray pageInteractions = new JSONArray();
		// The interactions of all pages go into one array, page after page in the order the pages
		// map yields them. parsePages later sends each one back to its page by page id.
		for(Page p : mdiPages.getPages().values()){
			for(PageInteraction action: p.getInteractions()){
				pageInteractions.put(action.asJson());
			}
		}
		json.put("MCTPageInteractions",pageInteractions);

		return json;
	}

    public NPValues getMdiNpValues() {
        return mdiNpValues;
    }

    public NPValues getMdiInsurance() {
        return mdiInsurance;
    }

    public MdiUrlClicks getUrlClicks() {
        return urlClicks;
    }

    @Override
	public void setOrigin(String _origin) {
		super.setOrigin(_origin);
        urlClicks.setOrigin(_origin);
		mdiPages.setOrigin(_origin);
        mdiNpValues.setOrigin(_origin);
        mdiErrors.setOrigin(_origin);
		mdiInsurance.setOrigin(_origin);
	}

	@Override
	protected void fromJson(final JSONObject mdiJson) throws JSONException {
		super.fromJson(mdiJson);
        final JSONObject mdiUrlClicksJson = mdiJson.optJSONObject("MDIUrlClicks");
        // A missing entry, or one that is not a JSON object, yields an empty container rather than
        // null, so the forwarding setters always have a child to reach.
        urlClicks  = (mdiUrlClicksJson == null)? new MdiUrlClicks() :
                new MdiUrlClicks(mdiUrlClicksJson,"MDIUrlClicks");
		// Pages must be loaded before parsePages runs, because it only attaches interactions to
		// pages already in this map.
		mdiPages = new Pages(mdiJson.optJSONObject("MDIPages"),"MDIPages");
		parsePages(mdiJson);
        final JSONObject mdiErrorsJson = mdiJson.optJSONObject("MDIErrors");
        mdiErrors  = (mdiErrorsJson == null)? new MdiErrors() : new MdiErrors(mdiErrorsJson,"MDIErrors");
        final JSONObject mdiNpValuesJson = mdiJson.optJSONObject("MDIAdditional");
        mdiNpValues  = (mdiNpValuesJson == null)? new NPValues() : new NPValues(mdiNpValuesJson,"MDIAdditional");
		final JSONObject mdiInsuranceJson = mdiJson.optJSONObject("MDIInsurance");
		mdiInsurance  = (mdiInsuranceJson == null)? new NPValues() : new NPValues(mdiInsuranceJson,"MDIInsurance");
	}

	/**
	 * "MCTPageInteractions" or "MDIPageInteractions" is required here: getJSONObject throws JSONException if both are absent.
	 * Interactions whose page id is not among the loaded pages are dropped.
	 */
	void parsePages(final JSONObject mdiJson) throws JSONException {
		if (mdiJson != null) {
			// When both keys are present, the MCT key wins.
			String key = mdiJson.has("MCTPageInteractions") ? "MCTPageInteractions" : "MDIPageInteractions";
			JSONObject pagesJson = mdiJson.getJSONObject(key);
			JSONArray pageInteractions = pagesJson.getJSONArray(key);
			for (int i = 0; i < pageInteractions.length(); i++) {
				PageInteraction pi = new PageInteraction(pageInteractions.getJSONObject(i));
				if(mdiPages.getPages().containsKey(pi.getPageId())) {
					mdiPages.getPages().get(pi.getPageId()).getInteractions().add(pi);
				}
			}
		}
	}

	public static MdiDataCollection fromJson(final String _json) throws JSONException {
		// The text is parsed first, so malformed JSON throws JSONException before any collection
		// is built.
		final JSONObject json = new JSONObject(_json);
		return new MdiDataCollection(json);
	}

}
