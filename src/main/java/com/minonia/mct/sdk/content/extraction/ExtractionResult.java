package com.minonia.mct.sdk.content.extraction;

import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;

/**
 * The inventory and the settings that one extraction run found on this device.
 */
public class ExtractionResult {

    private final ItemCollection collection;
    private final Settings settings;

    public ExtractionResult(ItemCollection collection, Settings settings) {
        this.collection = collection;
        this.settings = settings;
    }

    public ItemCollection getCollection() {
        return collection;
    }

    public Settings getSettings() {
        return settings;
    }
}
