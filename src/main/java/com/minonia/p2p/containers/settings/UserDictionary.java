/*
 * Holds the user dictionary's words as a list and converts it to and from a JSON array with one
 * word object per entry, in list order.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDictionary implements Settings.Listable<Word> {
    List<Word> words = new ArrayList<Word>();

    public UserDictionary() {
    }

    /**
     * Each element must be an object; getJSONObject throws on anything else, which abandons the
     * parse.
     */
    public UserDictionary(JSONArray ja) throws JSONException {
        for (int index = 0; index < ja.length(); index++) {
            JSONObject jo = ja.getJSONObject(index);
            Word w = new Word(jo);
            words.add(w);
        }
    }

    /**
     * Returns the live list, so edits made by callers show up in asJson.
     */
    public List<Word> getWords() {
        return words;
    }

    JSONArray asJson() throws JSONException {
        JSONArray out = new JSONArray();
        for (Word w : words) {
            out.put(w.asJson());
        }
        return out;
    }

    public String toString() {
        try {
            return asJson().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    @Override
    public List<Word> getList() {
        return getWords();
    }
}
