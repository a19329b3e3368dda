/*
 * Walks an Android XML resource with a pull parser and forwards each tag nested inside a
 * "services" element to the inherited startElement and endElement callbacks, with the tag's
 * attributes gathered into a name-to-value map. DeviceService.loadConfig runs this and then reads
 * getServiceComponents from the same parser.
 */
package com.vallevel.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.minonia.syncdrive.android.nab.vox.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser of the service factory xml configuration.
 *
 */
public class DeviceServiceParserConfig extends ServiceParserConfig {
	/**
	 * local debug constant for local logging.
	 */
	private final static boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

	@Override
	public void loadAndParse(Object context, int xmlResourceId) {
		// The argument must be a Resources object, since the cast is not guarded; a null one ends
		// the call with nothing parsed.
		Resources resource = (Resources) context;
		if(resource== null) {
			Log.e(CoreConfig.TAG_APP, "loadAndParse, no ressource");
			return;
		}

		XmlResourceParser xmlParser = resource.getXml(xmlResourceId);

		try {
			int event;
			boolean bInService = false;
			event = xmlParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// The "services" tag itself, matched case-insensitively, is never forwarded;
					// it only switches forwarding on for the tags inside it.
					if (xmlParser.getName().equalsIgnoreCase("services")) {
						bInService = true;
					} else if (bInService) {
						HashMap<String, String> param = new HashMap<String, String>();

						for(int i =0; i< xmlParser.getAttributeCount(); i++) {
							String attrValue = xmlParser.getAttributeValue(i);
							// Only this exact literal value is replaced by the resolved string
							// resource; every other attribute value is passed on as written.
							if(TextUtils.equals(attrValue, "@string/nab_sync_authentication_http_header")) {
								param.put(xmlParser.getAttributeName(i), resource.getString(R.string.nab_sync_authentication_http_header));
							}else {
								param.put(xmlParser.getAttributeName(i), attrValue);
							}
						}

						if(LOCAL_DEBUG) {
							Log.d(CoreConfig.TAG_APP, "<" + xmlParser.getName() + " " + param + " >");
						}
						startElement(xmlParser.getName(), param);
					}
					break;
				case XmlPullParser.END_TAG:
					if (xmlParser.getName()
							.equalsIgnoreCase("services")) {
						// Clearing the flag makes any tags after the closing "services" tag
						// ignored.
						bInService = false;
					} else if (bInService) {
						if (LOCAL_DEBUG) {
							Log.v(CoreConfig.TAG_APP, "</" + xmlParser.getName() + ">");
						}
						endElement(xmlParser.getName());
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}
				event = xmlParser.next();
			}
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, "SyncConfig", e);
		} catch (XmlPullParserException e) {
			Log.e(CoreConfig.TAG_APP, "SyncConfig", e);
		}
	}
}
