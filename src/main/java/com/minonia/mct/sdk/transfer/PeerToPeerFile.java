/*
 * Wraps a peer-to-peer Item as a File that round-trips through JSON. The item is stored under the
 * p2pItem key next to the base File properties and rebuilt from that key. toString delegates to
 * the item.
 */
package com.minonia.mct.sdk.transfer;

import com.minonia.p2p.containers.Item;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerToPeerFile extends File {

    public static final String JSON_KEY_P2P_ITEM = "p2pItem";
    public static final String JSON_TYPE = "P2PFILE";

    final Item item;

    public PeerToPeerFile(final Item item, final String id) {
        super(id);
        this.item = item;
    }

    public PeerToPeerFile(final JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Throws JSONException when the p2pItem key is missing or is not an object, as org.json's
        // getJSONObject requires.
        this.item = new Item(jsonObject.getJSONObject(JSON_KEY_P2P_ITEM));
    }

    @Override
    protected void addJsonProperties(final JSONObject jsonObject) throws JSONException {
        super.addJsonProperties(jsonObject);
        jsonObject.put(JSON_KEY_P2P_ITEM, item.asJSON());
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String toString() {
        return item.toString();
    }

    @Override
    public String getJsonType() {
        return JSON_TYPE;
    }


}
