/*
 * Wraps one vCard text string and moves it to and from JSON, where each card is an object under
 * the "VCard" key and a set of cards is a JSON array of such objects. fromInputStream reads a
 * whole stream as one JSON array and passes it to fromJson.
 */
package com.minonia.p2p.containers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCard implements Serializable
{
    private final String card;
    
    final static String NAME = "VCard";
    
    public VCard(String vCard)
    {
        this.card = vCard;
    }
    
    public String getVCard()
    {
        return card;
    }
    
    public VCard(JSONObject json) throws JSONException
    {
        this(json.getString(NAME));
    }
    
    public JSONObject asJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(NAME, card);
        return json;
    }
    
    @Override
    public String toString() {
        try
        {
            return this.asJson().toString();
        }
        catch (JSONException e)
        {
            return super.toString();
        }
    }    
    
    /**
     * Keeps the order of the cards, and a null array or a null element throws
     * NullPointerException.
     */
    static public JSONArray toJSON(VCard[] cards) throws JSONException
    {
        JSONArray json = new JSONArray();
        for(VCard c:cards)
        {
            json.put(c.asJson());
        }
        return json;
    }

    static public VCard[] fromInputStream(InputStream in) throws IOException, JSONException
    {
        StringBuilder sb = new StringBuilder();
        // An InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String l;    
        // readLine strips line terminators, so the lines are joined with no separator before
        // parsing.
        while ((l = r.readLine()) != null)
        {
          sb.append(l);
        }
        // Closing the reader also closes the caller's stream.
        r.close();
        return fromJson(new JSONArray(sb.toString()));
    }
    
    static public VCard[] fromJson(JSONArray json) throws JSONException
    {
        VCard[] cards = new VCard[json.length()];
        for(int i=0; i<json.length(); i++)
        {
            cards[i] = new VCard(json.getJSONObject(i));
        }
        return cards;
    }
}
