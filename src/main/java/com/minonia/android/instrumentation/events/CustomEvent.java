package com.minonia.android.instrumentation.events;

/**
 * An application defined event in the "custom" table; values are key, value pairs.
 */
public class CustomEvent extends Event implements IConstants {

    public CustomEvent(String appId, String lcid, String... values) {
        super(TABLE_CUSTOM);
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException("Args must be a modulus of 2");
        }
        put(KEY_APP, appId);
        put(KEY_LCID, lcid);
        for (int i = 0; i < values.length; i += 2) {
            put(values[i], values[i + 1]);
        }
    }
}
