/*
 * Reads an XML resource of app recommendations into a list of AppModel objects. loadAndParse walks
 * the pull-parser events. Each "app" start tag opens a new model in _appModelComponent, and its
 * known attributes fill that model's fields. Any tag that carries both "name" and "value"
 * attributes adds a parameter to the model currently open. The matching end tag appends the model
 * to _apps, which getServiceComponents returns.
 */
package com.bridato.syncdrive.android.ui.p2p.xml;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse app recommendation xml file
 */
public class XmlApprecomendationParser {

    private static final String TAG_NAME = "app";

    private static final String ATTRIBUTE_ID = "id";

    private static final String ATTRIBUTE_NAME = "name";

    private static final String ATTRIBUTE_APP_URL = "appurl";

    private static final String ATTRIBUTE_APP_BUNDLE = "appbundle";

    private static final String ATTRIBUTE_APP_ICON = "appicon";

    private static final int TAG_UNKNOWN = 0;

    private static final int TAG_ACTIVITY = 1;

    private static String nameSpace = null;

    private static final String TAG = XmlApprecomendationParser.class.getSimpleName() + " - ";

    /**
     * Results accumulate across loadAndParse calls and are never cleared, so parsing twice appends
     * the same apps twice.
     */
    private List<AppModel> _apps = new ArrayList<AppModel>();

    /**
     * Holds the app being built between its start and end tags and is reset to null after it is
     * stored.
     */
    protected AppModel _appModelComponent;

    @Inject
    protected Log mLog;

    /**
     * This class represents a single application read from an app recommendation xml file
     */
    public static class AppModel {

        public String _id;

        public String _name;

        public String _appUrl;

        public String _appBundle;

        public String _appIcon;

        public Map<String, String> _parameters = new HashMap<String, String>();
    }

    public void loadAndParse(Resources res) {
        // Parses the bundled default recommendation resource.
        loadAndParse(res, R.xml.apprecomendation);
    }

    public void loadAndParse(Resources res, int resource) {
        XmlResourceParser parser = res.getXml(resource);
        int event;

        try {
            event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // The tag name is matched ignoring case, so "App" and "APP" also open a
                        // model.
                        if (parser.getName().equalsIgnoreCase(TAG_NAME)) {
                            _appModelComponent = new AppModel();

                            // Attribute names are compared ignoring case. Unknown attributes are
                            // skipped, and attributes that are absent leave their fields null.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String name = parser.getAttributeName(i);
                                if (name.equalsIgnoreCase(ATTRIBUTE_ID)) {
                                    _appModelComponent._id = parser.getAttributeValue(i);
                                } else if (name.equalsIgnoreCase(ATTRIBUTE_NAME)) {
                                    _appModelComponent._name = parser.getAttributeValue(i);
                                } else if (name.equalsIgnoreCase(ATTRIBUTE_APP_URL)) {
                                    _appModelComponent._appUrl = parser.getAttributeValue(i);
                                } else if (name.equalsIgnoreCase(ATTRIBUTE_APP_BUNDLE)) {
                                    _appModelComponent._appBundle = parser.getAttributeValue(i);
                                } else if (name.equalsIgnoreCase(ATTRIBUTE_APP_ICON)) {
                                    _appModelComponent._appIcon= parser.getAttributeValue(i);
                                }
                            }
                        }

                        // This second pass runs for every start tag that has attributes, including
                        // the app tag itself. An app tag with name="X" sets the parameter, but
                        // with no value attribute nothing is stored. A child tag with name="k" and
                        // value="v" puts k→v into the open model's parameters.
                        if (parser.getAttributeCount() > 0) {
                            String parameter = null;
                            String value = null;

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String name = parser.getAttributeName(i);
                                // Unlike the first pass, these names are matched case-sensitively.
                                if (name.equals("name")) {
                                    parameter = parser.getAttributeValue(i);
                                } else if (name.equals("value")) {
                                    value = parser.getAttributeValue(i);
                                }

                            }
                            // Both attributes must be present. A later tag with the same name
                            // overwrites the earlier value in the map.
                            if (parameter != null && value != null) {
                                _appModelComponent._parameters.put(parameter, value);
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Closing an app tag stores the finished model and clears the reference,
                        // so later parameters cannot attach to it.
                        if (parser.getName().equalsIgnoreCase(TAG_NAME)) {
                            _apps.add(_appModelComponent);
                            _appModelComponent = null;
                        }
                        break;

                    case XmlPullParser.START_DOCUMENT:
                        break;
                }

                // Moving to the next event also covers text and other event types that the switch
                // ignores.
                event = parser.next();

            }

        } catch (IOException e) {

            // Parsing stops at the first error and the error is only logged. Apps completed before
            // the error stay in _apps.
            mLog.e(TAG, "XML RECOMENDATION Parser", e);
        } catch (XmlPullParserException e) {

            mLog.e(TAG, "XML RECOMMENDATION Parser", e);
        }
    }

    /**
     * Returns the internal list itself rather than a copy, so callers see later additions and can
     * modify it.
     */
    public List<AppModel> getServiceComponents() {
        return _apps;
    }

}
