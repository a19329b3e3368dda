/*
 * Holds one data-collection session as a tree of child table containers, from device and account
 * to errors, feedback and functional durations, and turns it into or out of one JSON object.
 * Session id, opco and origin set here are pushed down to the children, so every table shares them
 * with the top level. Page interactions live inside each page but are written as their own
 * top-level table by asJson and put back onto their pages by parsePages when reading.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The top-level DC hierarchy container
 */
public class DataCollection extends Base {
	
	/**
	 * Column rules for the top-level record: opco up to 10 characters and session_id up to 36,
	 * both required.
	 */
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
	};

	/**
	 * The setters, clear and asJson use every child directly, so all of them must be assigned
	 * before those run.
	 */
	private Device device;
	private Account account;
	private Contents contents;
	private Application application;
	private Networking networking;
	private Pages pages;
	private Errors errors;
	private NPValues npValues;
	private Feedback feedback;
	private FunctionalDuration functionalDuration;
	private OTG otgTable;
	/**
	 * Static, so one flag is shared by every DataCollection; Feedback setters turn it on when
	 * given a non-empty string, and asJson writes the feedback table only while it is true.
	 */
	public static boolean enableFeedback = false;
	/**
	 * Static and shared as well; asJson writes the OTG table only while it is true.
	 */
	public static boolean enableOTG = false;

	 /**
     * Reset container to default/after construct state.
     */
	public void clear() {
		// Every child, networking included, is reset.
		super.clear();
		device.clear();
		account.clear();
		contents.clear();
		application.clear();
		networking.clear();
		pages.clear();
		errors.clear();
		npValues.clear();
		feedback.clear();
		functionalDuration.clear();
		otgTable.clear();
	}
	
    /**
     * Default (no parameter) constructor
     */
	public DataCollection() {
		this("", "");
	}
	
    /**
     * All eleven children must exist before the two setters below, because setSessionId and
     * setOpCo forward the value to each child.
     */
    public DataCollection(String opCo, String sessionId) {
    	device = new Device();
    	account = new Account();
    	contents = new Contents();
    	application = new Application();
    	networking = new Networking();
    	pages = new Pages();
    	errors = new Errors();
    	npValues = new NPValues();
    	feedback = new Feedback();
    	functionalDuration = new FunctionalDuration();
    	otgTable = new OTG();
    	
    	// Session id is set first, then opco
    	   setSessionId(sessionId);
    	   setOpCo(opCo);
    }

    public DataCollection(JSONObject data) throws JSONException {
		super(data);
	}
	
	/**
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * @return the application
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * @return the networking
	 */
	public Networking getNetworking() {
		return networking;
	}

	/**
	 * @return the contents
	 */
	public Contents getContents() {
		return contents;
	}

	/**
	 * @return the account
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * @return the additional values
	 */
	public NPValues getNpValues() {
		return npValues;
	}
	
	/**
	 * @return the feedback
	 */
	public Feedback getFeedback() {
		return feedback;
	}
	
	/**
	 * @return the functional durations
	 */
	public FunctionalDuration getFunctionalDuration(){
		return functionalDuration;
	}
	
	/**
	 * @return the OTG Table
	 */
	public OTG getOTG() {
		return otgTable;
	}
		
	/**
	 * Sets the value on this record and then on all eleven children, so every table row reports
	 * the same session.
	 */
	@Override
	public void setSessionId(String sessionId) {
		super.setSessionId(sessionId);
		device.setSessionId(sessionId);
		account.setSessionId(sessionId);
		contents.setSessionId(sessionId);
		application.setSessionId(sessionId);
		networking.setSessionId(sessionId);
		pages.setSessionId(sessionId);
		errors.setSessionId(sessionId);
		npValues.setSessionId(sessionId);
		feedback.setSessionId(sessionId);
		functionalDuration.setSessionId(sessionId);
		otgTable.setSessionId(sessionId);
	}
	
	/**
	 * Same fan-out as setSessionId, keeping opco identical across the record and all eleven
	 * children.
	 */
	@Override
	public void setOpCo(String opco) {
		super.setOpCo(opco);
		device.setOpCo(opco);
		account.setOpCo(opco);
		contents.setOpCo(opco);
		application.setOpCo(opco);
		networking.setOpCo(opco);
		pages.setOpCo(opco);
		errors.setOpCo(opco);
		npValues.setOpCo(opco);
		feedback.setOpCo(opco);
		functionalDuration.setOpCo(opco);
		otgTable.setOpCo(opco);
	}
	
	/**
	 * @return the pages
	 */
	public Pages getPages() {
		return pages;
	}

	/**
	 * Each child writes its own wrapper, so the device ends up as
	 * {"MCTDevice":{"MCTDevice":[row]}}; the other tables nest the same way.
	 */
	@Override
	public JSONObject asJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("MCTDevice", device.asJson());
		o.put("MCTAccount", account.asJson());
		o.put("MCTApplication", application.asJson());
		o.put("MCTNetworking", networking.asJson());
		o.put("MCTPages", pages.asJson());
		o.put("MCTContent", contents.asJson());
		o.put("MCTErrors", errors.asJson());
		//MCTPageInteractions are managed in-line in 'Pages' -> 'Page' objects, but must be reported at the top level as 'MCTPageInteractions'
		//Thus, we go down to below the Pages level here to create/collect the MCTPageInteractions payload portion
		o.put("MCTPageInteractions", getPageInteractions());
		o.put("MCTAdditional", getNpValues().asJson());
		o.put("MCTFunctionalDuration",functionalDuration.asJson());
		if(enableFeedback){
			o.put("MCTUserFeedback", getFeedback().asJson());
		}
		if(enableOTG){
			o.put("MCTOTG", getOTG().asJson());
		}


		return o;
	}

	/*
	 * Retrieve all PageInteraction container info (from within Pages:Pages:PageInteractionMap) to populate/submit on the 'MCTPageInteractions'
	 * DC table
	 */
	JSONObject getPageInteractions() throws JSONException {
		// The array is wrapped under the same key it is stored under, giving the double nesting
		// that parsePages reads back.
		JSONObject o = new JSONObject();
		JSONArray a = new JSONArray();

		// Interactions are appended page by page in the order the pages map yields them; an empty
		// map gives an empty array.
		Iterator<Page> iterator = pages.getPages().values().iterator();
		while (iterator.hasNext()) {
			for (PageInteraction i : iterator.next().getInteractions()) {
				a.put(i.asJson());
			}
		}

		o.put("MCTPageInteractions", a);
		return o;

	}
	
	/**
	 * Origin goes to nine children; contents and errors are not passed it.
	 */
	@Override
	public void setOrigin(String origin) {
		super.setOrigin(origin);
		application.setOrigin(origin);
		device.setOrigin(origin);
		account.setOrigin(origin);
		pages.setOrigin(origin);
		networking.setOrigin(origin);
		npValues.setOrigin(origin);
		feedback.setOrigin(origin);
		functionalDuration.setOrigin(origin);
		otgTable.setOrigin(origin);
	}
	
	/**
	 * A key that is absent or not an object yields a default child, which this method does not
	 * give this record's session id or opco.
	 */
	@Override
	protected void fromJson(JSONObject data) throws JSONException {
		super.fromJson(data);
		JSONObject o = data.optJSONObject("MCTDevice");
		device = o==null ? new Device() : new Device(o);
		o = data.optJSONObject("MCTAccount");
		account = o==null ? new Account() : new Account(o);
		o = data.optJSONObject("MCTApplication");
		application = o==null ? new Application() : new Application(o);
		o = data.optJSONObject("MCTNetworking");
		networking = o==null ? new Networking() : new Networking(o);
		o = data.optJSONObject("MCTContent");
		contents = o==null ? new Contents() : new Contents(o);
		o = data.optJSONObject("MCTPages");
		// Pages is built from o even when the key is absent, and must exist before parsePages,
		// which attaches interactions only to pages already in its map.
		pages= new Pages(o,"MCTPages");
		parsePages(data);
		o = data.optJSONObject("MCTErrors");
		errors = o==null ? new Errors() : new Errors(o, "MCTErrors");
		o = data.optJSONObject("MCTAdditional");
		npValues = o==null? new NPValues() : new NPValues(o,"MCTAdditional");
		o = data.optJSONObject("MCTUserFeedback");
		feedback = o==null? new Feedback() : new Feedback(o);
		o= data.optJSONObject("MCTFunctionalDuration");
		functionalDuration = o== null? new FunctionalDuration() : new FunctionalDuration(o);
		o = data.optJSONObject("MCTOTG");
		otgTable = o == null ? new OTG() : new OTG(o);
	}

	/*
	 * Retrieve all PageInteraction container info (from within JSON MCTPageInteractions) to store/parse to the 'MCTPageInteractions'
	 * DC table.
	 */
	void parsePages(JSONObject data) throws JSONException{
		// If the outer key is absent nothing is added, but an outer object without the inner array
		// throws JSONException.
		if(data != null) {
			if(data.optJSONObject("MCTPageInteractions") != null) {
				JSONObject interactionsobject = data.getJSONObject("MCTPageInteractions");
				JSONArray jsonArray = interactionsobject.getJSONArray("MCTPageInteractions");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					PageInteraction pi = new PageInteraction(jsonObject);
					// An interaction whose page id is not a key in the pages map is dropped.
					if (pages.getPages().containsKey(pi.getPageId())) {
						pages.getPages().get(pi.getPageId()).getInteractions().add(pi);
					}

				}
			}
		}
	}

	/**
	 * Parses the text first, so malformed JSON fails with JSONException before any container is
	 * built.
	 */
	public static DataCollection fromJson(String json) throws JSONException {
		return new DataCollection(new JSONObject(json));
	}
	public Errors getErrors() {
		return errors;
	}

}
