/*
 * Keeps an ordered list of wallpapers and maps it to and from a JSON array whose elements are each
 * wallpaper's JSON object; Settings reads and writes this array under its wallpapers key.
 */
package com.minonia.p2p.containers.settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPapers implements Settings.Listable<Wallpaper> {

    List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();

    public WallPapers() {
    }

    /**
     * Parses elements in index order; a non-object element makes getJSONObject throw a
     * JSONException.
     */
    public WallPapers(JSONArray ja) throws JSONException {
        for (int index = 0; index < ja.length(); index++) {
            JSONObject jo = ja.getJSONObject(index);
            Wallpaper w = new Wallpaper(jo);
            wallpapers.add(w);
        }
    }

    public List<Wallpaper> getWallpapers() {
        return wallpapers;
    }

    /**
     * Package-private; Settings.asJson calls it. An empty list gives an empty array.
     */
    JSONArray asJson() throws JSONException {
        JSONArray out = new JSONArray();
        for (Wallpaper w : wallpapers) {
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
    public List<Wallpaper> getList() {
        return getWallpapers();
    }
}
