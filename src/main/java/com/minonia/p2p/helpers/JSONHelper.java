/*
 * Converts app containers to and from org.json objects. The asJson overloads write collections,
 * calls, contacts, identities, feedback scores and item categories, and the matching fromJson
 * methods read them back using the same key names. The parsers for Call, FeedbackScore and
 * Identity wrap any failure in P2PJsonException, while the others let JSONException propagate.
 * Array forms map element by element and stop at the first bad element.
 */
package com.minonia.p2p.helpers;

import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.Additional;
import com.minonia.p2p.containers.Call;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.IJSONConstants;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.discovery.Identity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper implements IJSONConstants {

    public JSONObject asJson(ItemCollection collection) throws JSONException {
        JSONObject obj = new JSONObject();
        // collectionFromJson reads every top-level key with getJSONArray. This value and each
        // media-type value must therefore be JSON arrays for the object to parse back.
        obj.put("additional", collection.getAdditional().toJson());

        // First send media types
        String mediaTypes[] = collection.getMediaTypes();

        // Each media type becomes its own top-level key holding an array of item JSON, alongside
        // additional and standardClasses.
        for (String type : mediaTypes) {
            obj.put(type, asJson(collection.getMediaItems(type)));
        }

        // Now send standard types
        JSONArray classes = new JSONArray();
        String standardTypes[] = collection.getStandardTypes();
        for (String t : standardTypes) {
            // Each standard type is written as a one-key object; for example, type t gives {"t":
            // item JSON} inside standardClasses.
            JSONObject sc = new JSONObject();
            sc.put(t, collection.getStandardItem(t).asJSON());
            classes.put(sc);
        }

        obj.put("standardClasses", classes);

        return obj;
    }

    public JSONObject asJson(FeedbackScore score) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("score", score.getScore());
        obj.put("isAppCrashed", score.isAppCrashed());
        return obj;
    }

    public JSONObject asJson(Call call) throws JSONException {
        JSONObject obj = new JSONObject();
        // type and date go through Call.typeAsString and Utils.fromDate, and callFromJson reverses
        // them with stringAsType and toDate.
        obj.put("type", Call.typeAsString(call.getType()));
        obj.put("number", call.getNumber());
        obj.put("date", Utils.fromDate(call.getDate()));
        obj.put("duration", call.getDuration());
        return obj;
    }

    public Call callFromJson(JSONObject obj) throws P2PJsonException {
        Call c = null;
        try {
            c = new Call(Call.stringAsType(obj.getString("type")),
                    obj.getString("number"),
                    Utils.toDate(obj.getString("date")),
                    obj.getInt("duration"));
        } catch (Exception e) {
            // Any failure, from a missing key to an unparsable date, is rethrown as
            // P2PJsonException with the cause kept.
            throw new P2PJsonException("unable to parse object", e);
        }

        return c;
    }

    public FeedbackScore feedbackScoreFromJson(JSONObject obj) throws P2PJsonException {
        FeedbackScore s = null;
        try {
            s = new FeedbackScore();
            // The score read from JSON is added to a fresh FeedbackScore through addScore.
            s.addScore(obj.getInt("score"));
            s.setAppCrashed(obj.getBoolean("isAppCrashed"));
        } catch (Exception e) {
            throw new P2PJsonException("unable to parse object", e);
        }

        return s;
    }

    public ItemCollection collectionFromJson(JSONObject obj) throws JSONException {

        ItemCollection collection = new ItemCollection();

        Iterator<?> i = obj.keys();
        while (i.hasNext()) {
            String key = (String) i.next();

            // Media type or standard item?
            JSONArray arr = obj.getJSONArray(key);
            // The value was already fetched with getJSONArray, so a non-array value under any key
            // throws JSONException and the whole collection fails.
            if ("standardClasses".equals(key)) {
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject classObj = arr.getJSONObject(j);
                    // Only the first key of each entry is taken as the class name.
                    String className = classObj.keys().next().toString();
                    // When the value is not a nested object, the same key is read as an int and
                    // stored through the int overload. If that also fails, the JSONException
                    // propagates.
                    try {
                        collection.addStandardItem(className, new Item(classObj.getJSONObject(className)));
                    } catch (JSONException e) {
                        collection.addStandardItem(className, classObj.getInt(className));
                    }
                }
            } else if ("additional".equals(key)) {
                collection.setAdditional(new Additional(arr));
            } else {
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject item = arr.getJSONObject(j);
                    // Any other key is treated as a media type, and each array element becomes an
                    // Item under it.
                    collection.addMediaItem(new Item(item), key);
                }
            }
        }

        return collection;
    }

    /**
     * Map keys are dropped and only the item JSON is kept, in HashMap iteration order.
     */
    JSONArray asJson(HashMap<String, Item> map) throws JSONException {
        JSONArray j = new JSONArray();

        for (Map.Entry<String, Item> e : map.entrySet()) {
            j.put(e.getValue().asJSON());
        }

        return j;
    }

    JSONArray hashMapAsJson(HashMap<String, String> map) throws JSONException {
        JSONArray j = new JSONArray();

        for (Map.Entry<String, String> e : map.entrySet()) {
            JSONObject o = new JSONObject();
            // Each entry becomes a one-key object; for example, an entry home→123 gives
            // {"home":"123"} in the array. getMap reverses this.
            o.put(e.getKey(), e.getValue());
            j.put(o);
        }

        return j;
    }

    public Call[] callsFromJson(JSONArray arr) throws P2PJsonException, JSONException {
        ArrayList<Call> list = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            // One element failing callFromJson aborts the whole array with P2PJsonException, and a
            // non-object element throws JSONException.
            list.add(callFromJson(obj));
        }

        Call items[] = new Call[list.size()];
        list.toArray(items);

        return items;
    }

    public Contact[] contactsFromJson(JSONArray arr) throws JSONException {
        ArrayList<Contact> list = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            list.add(fromJson(obj));
        }

        Contact items[] = new Contact[list.size()];
        list.toArray(items);

        return items;
    }

    public Contact fromJson(JSONObject obj) throws JSONException {
        // The five string fields are required and throw JSONException when missing. phone and
        // email are optional lists read by getMap.
        return new Contact(
                obj.getString("id"),
                obj.getString("accountName"),
                obj.getString("accountType"),
                obj.getString("group"),
                obj.getString("displayName"),
                getMap(obj, "phone"),
                getMap(obj, "email"));
    }

    HashMap<String, String> getMap(JSONObject obj, String key) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONArray arr = obj.optJSONArray(key);

        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject pair = arr.getJSONObject(i);
                // Only the first key of each pair is read. A key repeated in a later pair
                // overwrites the earlier value.
                String k = pair.keys().next().toString();
                map.put(k, pair.getString(k));
            }
        }

        return map;
    }

    public JSONArray asJson(Contact contacts[]) throws JSONException {
        JSONArray arr = new JSONArray();

        for (Contact c : contacts) {
            arr.put(asJson(c));
        }

        return arr;
    }

    public JSONArray asJson(Call calls[]) throws JSONException {
        JSONArray arr = new JSONArray();

        for (Call c : calls) {
            arr.put(asJson(c));
        }

        return arr;
    }

    public JSONObject asJson(Contact c) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("id", c.getId());
        obj.put("accountName", c.getAccountName());
        obj.put("accountType", c.getAccountType());
        obj.put("group", c.getGroup());
        obj.put("displayName", c.getDisplayName());
        // Empty phone or email maps are left out. getMap returns an empty map for an absent key,
        // so emptiness survives a round trip.
        if (!c.getPhone().isEmpty()) { obj.put("phone", hashMapAsJson(c.getPhone())); }
        if (!c.getEmail().isEmpty()) { obj.put("email", hashMapAsJson(c.getEmail())); }

        return obj;
    }

    public JSONObject asJson(Identity identity) throws JSONException {
        JSONObject obj = new JSONObject();

        // The written keys pair with identityFromJson: the address goes under ipAddress and the
        // display name under description.
        obj.put("key", identity.getKey());
        obj.put("port", identity.getPort());
        obj.put("ipAddress", identity.getAddress());
        obj.put("identifier", identity.getIdentifier());
        obj.put("description", identity.getDisplayName());

        return obj;
    }

    public Identity identityFromJson(JSONObject obj) throws P2PJsonException {
        Identity i = null;

        try {
            i = new Identity(
                obj.getString("key"),
                obj.getString("identifier"),
                obj.getString("description"),
                obj.getString("ipAddress"),
                obj.getInt("port"));
        } catch (Exception e) {
            // Missing keys or a non-integer port become P2PJsonException with the cause kept.
            throw new P2PJsonException("unable to parse object", e);
        }

        return i;
    }
	
	public JSONObject asJson(ItemCategory status) throws JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put("name", status.getName());
		obj.put("completedFiles", status.getCompletedFiles());
		obj.put("totalFiles", status.getTotalFiles());
		obj.put("errorFiles", status.getErrorFiles());
		obj.put("totalBytes", status.getTotalBytes());
		obj.put("completedBytes", status.getCompletedBytes());
		
		return obj;
	}

    public ItemCategory itemCategoryFromJson(JSONObject obj) throws JSONException {
        // The constructor takes totalFiles before completedFiles, unlike the write order in
        // asJson. The two are linked by key names, not by order.
        return new ItemCategory(
                obj.getString("name"),
                obj.getInt("totalFiles"),
                obj.getInt("completedFiles"),
                obj.getInt("errorFiles"),
                obj.getLong("totalBytes"),
                obj.getLong("completedBytes"));
    }

    public JSONArray asJson(ItemCategory[] statuses) throws JSONException {
        JSONArray array = new JSONArray();
        for (ItemCategory status : statuses) {
            array.put(asJson(status));
        }
        return array;
    }

    public ItemCategory[] itemCategoriesFromJson(JSONArray array) throws JSONException {
        // The result is sized to the input. Any non-object element throws, and no partial array is
        // returned.
        ItemCategory[] statuses = new ItemCategory[array.length()];
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = itemCategoryFromJson(array.getJSONObject(i));
        }
        return statuses;
    }
}
