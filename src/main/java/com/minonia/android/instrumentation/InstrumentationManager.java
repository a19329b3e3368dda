/*
 * Front end for instrumentation that forwards every event to the IImplementation given to
 * configure. configure must be called before any delegating method, or the null field throws
 * NullPointerException. Table-and-map events have their empty entries removed before being wrapped
 * in an Event. Screen, action and custom events are stamped with the current lcid. Action values
 * are built by createValues, populate and putInMap, which add lcid, action, type and value only
 * when they are non-empty.
 */
package com.minonia.android.instrumentation;

import android.text.TextUtils;

import com.minonia.android.instrumentation.events.CustomEvent;
import com.minonia.android.instrumentation.events.Event;
import com.minonia.android.instrumentation.events.IConstants;
import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.android.instrumentation.events.PageEvent;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class InstrumentationManager implements IImplementation, IConstants {

	/**
	 * Both start empty rather than null; lcid is read when each event is built, so setLcid affects
	 * only events created afterwards.
	 */
	private String app = "";
	private String lcid = "";
	
	private IImplementation implementation;	
	
	public InstrumentationManager() {
		
	}
	
	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getLcid() {
		return lcid;
	}

	public void setLcid(String lcid) {
		this.lcid = lcid;
	}


	public void configure(IImplementation implementation) {
		this.implementation = implementation;
	}

	@Override 
	public void initialise(IConfiguration config, Log logging) {
		implementation.initialise(config, logging);
	}
	
	@Override
	public boolean addEvent(IEvent event) {
		// Unpacks the event so its values go through the filtering overload below.
		return addEvent(event.getTable(), event.getValues());
	}
	
    /**
     * Sends an event for the given table, dropping entries with an empty key or value.
     */
    public boolean addEvent(String table, Map<String,String> values) {
    	// A new filtered map is built only when some value is null or empty, leaving the caller's
    	// map untouched; entries with an empty key or value are left out, so {a=1, b=""} is sent
    	// as {a=1}.
    	if(values != null) {
    		if(values.containsValue(null) || values.containsValue("")) {
    			Map<String,String> filteredValues = new HashMap<String, String>();
    			Iterator<Entry<String, String>> i = values.entrySet().iterator();
    			while(i.hasNext()) {
    				Entry<String, String> entry = i.next();
    				String key = entry.getKey();
    				String value = entry.getValue();
    				if((!TextUtils.isEmpty(key)  && (!TextUtils.isEmpty(value)))) {
						filteredValues.put(key ,value);
					}
    			}
    			return implementation.addEvent(new Event(table, filteredValues));
    		}
    	}
    	else {
    		values = new HashMap<String, String>();
    	}
    	// Reached when no value was null or empty, passing the caller's own map, or when values
    	// was null, passing a new empty map.
    	return implementation.addEvent(new Event(table,values));
    }
        
    public boolean visitScreen(String name) {
    	return addEvent(new PageEvent(lcid, name, true));
    }
    
    public boolean leaveScreen(String name) {
    	return addEvent(new PageEvent(lcid, name, false));
    }

	/**
	 * Bypasses the filtering done by the table-and-map overload.
	 */
	public boolean addEvent(Event event) {
		return implementation.addEvent(event);
	}
    
	/**
	 * Sends a custom event tagged with the current lcid.
	 * @return Success of the API call
	 */
    public boolean addCustomEvent(String appId, String... values) {
    	return implementation.addEvent(new CustomEvent(appId, lcid, values));
    }
    
    Map<String, String> createValues(String type, String action, String value) {
    	HashMap<String, String> map = new HashMap<String, String>();
    	populate(map, type, action, value);
    	return map;
    }
    
    void populate(Map<String,String> values, String type, String action, String value) {
		putInMap(values, "lcid", lcid);
		putInMap(values, "action", action);
		putInMap(values, "type", type);
		putInMap(values, "value", value);
    }
    
    /**
     * Existing keys are never overwritten and empty or null values are skipped, so addAction("x")
     * with an empty lcid sends only action=x and type=a.
     */
    void putInMap(Map<String,String> values, String key, String value) {
    	if(!values.containsKey(key) && !TextUtils.isEmpty(value)) {
    		values.put(key, value);
    	}
    }
    
	public boolean addAction(String action) {
		return addEvent("event", createValues("a", action, ""));
	}
    
	public boolean addAction(String type, String action, String value) {
		Map<String ,String> values = new HashMap<String, String>();
		if(!TextUtils.isEmpty(action) && !TextUtils.isEmpty(value)) {
			values.put(action , value);
		}
		return addEvent("event", createValues(type,action, value));
	}
	
	@Override
	public void destroy() {
		implementation.destroy();
	}

	@Override
	public Object getUnderlyingProvider() {
		return implementation.getUnderlyingProvider();
	}
	
	@Override
	public void setForceSendEvents(boolean set) {
		implementation.setForceSendEvents(set);
	}	
}
