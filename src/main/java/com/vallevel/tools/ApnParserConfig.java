/*
 * Builds a list of Apn entries from the packaged XML asset res/xml/apns_list.xml, one per apn
 * element, taking its name, proxy and port attributes. Parsing is a pull loop in which the
 * start-tag and end-tag handlers share the entry under construction. checkAndSetValidApn then
 * reads the device's current APN, looks it up with match, and when it is missing or its proxy or
 * port differ, makes the first list entry the preferred APN and polls phoneState until connected.
 * loadAndParse must run first, since an empty list makes that check return at once.
 */
package com.vallevel.tools;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.PhoneStateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used to parse a XML file of APNs
 * 
 */
public class ApnParserConfig {
    private static final String TAG = "ApnParserConfig - ";
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;
    
    /**
     * Entry being built between an apn start tag and its end tag; null outside one.
     */
    protected Apn _currentApnComponent;

    /**
     * Each loadAndParse call appends to this list; nothing here clears it.
     */
    protected List<Apn> _apn = new ArrayList<Apn>();

    /**
     * Walks the XML event by event, handing start and end tags to the handlers and skipping every
     * other event. A missing file leaves the list unchanged; a read or parse error stops parsing
     * but keeps the entries added so far.
     */
    public void loadAndParse(Context context) {
        XmlResourceParser parser = null;

        try {
            // Open and load the xml file
            parser = context.getAssets().openXmlResourceParser("res/xml/apns_list.xml");
        } catch (IOException ioex) {
            if (LOCAL_DEBUG) {
                Log.e(CoreConfig.TAG_APP, TAG + "loadAndParse - res/xml/apns_list.xml not found");
            }
            return;
        }

        try {
            // Parse the xml
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    processStartElement(parser, context);
                } else if (eventType == XmlPullParser.END_TAG) {
                    processEndElement(parser);
                }
                eventType = parser.next();
            }
        } catch (IOException ioex) {
            Log.e(CoreConfig.TAG_APP, "SyncConfig", ioex);
        } catch (XmlPullParserException xppex) {
            Log.e(CoreConfig.TAG_APP, "SyncConfig", xppex);
        }

    }

    private void processEndElement(XmlPullParser parser) {
        String localName = parser.getName();

        // On the closing apn tag the built entry is appended and the slot is cleared for the next
        // one.
        if (localName.equalsIgnoreCase("apn")) {
            _apn.add(_currentApnComponent);
            _currentApnComponent = null;
        }
    }

    private void processStartElement(XmlPullParser parser, Context context ) {
        String localName = parser.getName();

        if (localName.equalsIgnoreCase("apn")) {

            // Each apn element gets a new Apn bound to the context, so the entry can later run
            // setSelectedApn.
            _currentApnComponent = new Apn(context);

            for (int i = 0; i < parser.getAttributeCount(); i++) {
                localName = parser.getAttributeName(i);

                // The name attribute fills both mName and mApn, so match compares this name with
                // the apn column of the current APN. Attribute names are compared without case,
                // and unknown ones are ignored.
                if (localName.equalsIgnoreCase("name")) {
                	_currentApnComponent.mName = parser.getAttributeValue(i);
                	_currentApnComponent.mApn = _currentApnComponent.mName;
                } else if (localName.equalsIgnoreCase("proxy")) {
                	_currentApnComponent.mProxy = parser.getAttributeValue(i);
                } else if (localName.equalsIgnoreCase("port")) {
                	_currentApnComponent.mPort = parser.getAttributeValue(i);
                }
            }
        }
    }

    public List<Apn> getApnComponents() {
        return _apn;
    }

    public boolean isEmpty() {
        return _apn.isEmpty();
    }
    
    /**
     * Find the APN in the list that matches the parameter
     * @param apn
     * @return the matching apn from the list
     */
    public Apn match(Apn apn) {
    	// Returns the first entry whose mApn equals apn.mApn ignoring case; null entries and null
    	// names are skipped, and a null apn.mApn matches nothing.
    	if (null == apn) return null;
    	
    	if (null == _apn) {
    		return null;
    	}
    	
    	for (int i = 0; i < _apn.size(); i++) {
			if (null != _apn.get(i)) {
		    	if (null != _apn.get(i).mApn) {
					if (_apn.get(i).mApn.equalsIgnoreCase(apn.mApn)) {
						return _apn.get(i);
					}
		    	} 
			}
		}
    	
    	return null;
    }

    /**
     * Check that current APN fits the desired one (if Wifi is not in
     * use) and wait about 20s for the device to switch to it
     * 
     * @param context
     * @param phoneState
     */
    public void checkAndSetValidApn (Context context, PhoneStateManager.PhoneStateShareObject phoneState) {
    	if (LOCAL_DEBUG) {
    		Log.v(CoreConfig.TAG_APP, TAG + "setValidApn");
    	}

        // If WiFi is on, this does not apply
    	if (_apn.isEmpty() || (phoneState != null && phoneState.getWifi())) {
    		return;
    	}
    	
    	Apn currentApn = new Apn(context);
    	// Without a readable current APN there is nothing to compare, so the method stops.
    	if (currentApn.loadCurrent()) {
    		if (LOCAL_DEBUG) {
    			Log.d(CoreConfig.TAG_APP, TAG + "current APN is " + currentApn.mName);
    		}
    	} else {
    		return;
    	}

    	Apn validApn = match(currentApn);
    	// Proxy is compared first and port only when the proxy agrees or the entry has none; a
    	// null proxy or port in the entry is not compared. A difference, or no match at all, falls
    	// through to selecting a new APN.
    	if (null != validApn) {
        	if (null != validApn.mProxy
        			&& !validApn.mProxy.equalsIgnoreCase(currentApn.mProxy)) {
        		
        	} else if (null != validApn.mPort
        			&& !validApn.mPort.equalsIgnoreCase(currentApn.mPort)) {
        		
        	} else {
        		if (LOCAL_DEBUG) {
        			Log.d(CoreConfig.TAG_APP, TAG + "current APN matches one from resource file");
        		}
                // nothing to do, the switch is performed or no switch
        		return;
        	}
    	}

    	// The APN made preferred is the first list entry; setSelectedApn looks up its carrier row
    	// by apn name and proxy, and the method stops here if none is found.
    	if (!_apn.get(0).setSelectedApn()) {
    		return;
    	}
    	
    	if (phoneState != null) {
        	if (LOCAL_DEBUG) {
        		Log.d(CoreConfig.TAG_APP, TAG + "APN changed, waiting for network reconnection");
        	}

        	// Polls every 3 s and stops at the first connected check or after 7 checks, about 21 s
        	// at most; an interrupted sleep is logged and polling goes on.
        	int count = 0;
	    	boolean connected = false;
	    	do {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.e(CoreConfig.TAG_APP, TAG + "waitForApnSwitch", e);
				}
	    		connected = phoneState.isConnected();
	    	} while (!connected && (++count) < 7);
    	}
    }

}
