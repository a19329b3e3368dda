/*
 * Carries one user-dictionary entry as eight string values held in the SettingsBase store under
 * the short key constants below. It is built either from a JSON object, as UserDictionary does
 * when parsing, or from all eight values, and this class adds only getters.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Word extends SettingsBase {
    /**
     * These short strings are the stored keys; renaming one stops the getters from finding values
     * saved under the old key.
     */
    static final String APP_ID = "ai";
    static final String CONTENT_ITEM_TYPE = "cit";
    static final String CONTENT_TYPE = "ct";
    static final String DEFAULT_SORT_ORDER = "dso";
    static final String FREQUENCY = "f";
    static final String LOCALE = "l";
    static final String SHORTCUT = "s";
    static final String WORD = "w";

    public Word(JSONObject j) throws JSONException {
        super(j);
    }

    /**
     * Every value is stored as a string, frequency included, and the getters return strings too,
     * so callers must parse any number themselves.
     */
    public Word(String appId, String contentItemType, String contentType,
            String defaultSortOrder, String frequency, String locale,
            String shortcut, String word) {
        super();
        setStringValue(APP_ID, appId);
        setStringValue(CONTENT_ITEM_TYPE, contentItemType);
        setStringValue(CONTENT_TYPE, contentType);
        setStringValue(DEFAULT_SORT_ORDER, defaultSortOrder);
        setStringValue(FREQUENCY, frequency);
        setStringValue(LOCALE, locale);
        setStringValue(SHORTCUT, shortcut);
        setStringValue(WORD, word);
    }

    public String getAppId() {
        return getStringValue(APP_ID);
    }

    public String getContentItemType() {
        return getStringValue(CONTENT_ITEM_TYPE);
    }

    public String getContentType() {
        return getStringValue(CONTENT_TYPE);
    }

    public String getDefaultSortOrder() {
        return getStringValue(DEFAULT_SORT_ORDER);
    }

    public String getFrequency() {
        return getStringValue(FREQUENCY);
    }

    public String getLocale() {
        return getStringValue(LOCALE);
    }

    public String getShortcut() {
        return getStringValue(SHORTCUT);
    }

    public String getWord() {
        return getStringValue(WORD);
    }
}
