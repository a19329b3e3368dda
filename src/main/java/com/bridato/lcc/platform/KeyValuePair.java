package com.bridato.lcc.platform;

/**
 * A header or parameter: a name and its value.
 */
public class KeyValuePair {

    private final String _key;
    private final String _value;

    public KeyValuePair(String key, String value) {
        _key = key;
        _value = value;
    }

    public String getKey() {
        return _key;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public String toString() {
        return _key + "=" + _value;
    }
}
