/*
 * Turns a Bundle into a Serializable snapshot tagged with an action name, and turns it back into a
 * Bundle later. The constructor walks the Bundle once through saveBundle. It copies Serializable
 * values into mKeyValues and turns each nested Bundle into a nested HashMap. getBundle later walks
 * that map and builds a fresh Bundle, putting each value back with the put method chosen by its
 * runtime type. Entries that are neither a Bundle nor Serializable, including null values, are
 * dropped at save time and so never come back.
 */
package com.bridato.syncdrive.android.ui.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serializable snapshot of a named action's Bundle, so it can be written to a byte stream and
 * rebuilt later as a fresh Bundle. Values that are not Serializable (such as a Parcelable that is
 * only Parcelable) are left out.
 */
public class ActivityState implements Serializable {

    /**
     * Fixed stream identifier: changing it makes Java serialization reject bytes written with the
     * old value, so stored snapshots would no longer load.
     */
    private static final long serialVersionUID = -8664767704541857538L;

    protected String mActionName;
    /**
     * Holds only Serializable values and HashMaps standing for nested Bundles, which keeps the
     * whole object writable with Java serialization.
     */
    protected HashMap<String, Object> mKeyValues = new HashMap<String, Object>();

    public ActivityState(String actionName, Bundle data) {
        mActionName = actionName;
        // A null Bundle leaves the map empty, so getBundle later returns an empty Bundle.
        saveBundle(data, mKeyValues);
    }

    public String getActionName() {
        return mActionName;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private HashMap<String, Object> saveBundle(Bundle data, HashMap<String, Object> map) {
        String key;
        Object curobj;
        HashMap<String, Object> _savedData = map;

        if (data == null) {
            return _savedData;
        }

        for (String saveKey : data.keySet()) {
            key = saveKey;
            curobj = data.get(key);
            // Checked before Serializable because a Bundle is not Serializable and would otherwise
            // be dropped; for example {"a": Bundle{"b": 3}} is saved as {"a": {"b": 3}}.
            if (curobj instanceof Bundle) {
                Bundle nestedBundle = (Bundle) curobj;
                map.put(key, saveBundle(nestedBundle, new HashMap<String, Object>()));
            } else if (curobj instanceof Serializable) {
                map.put(key, curobj);
            }

        }
        return _savedData;
    }

    public Bundle getBundle() {
        return getBundle(mKeyValues);
    }

    @SuppressWarnings("unchecked")
    private Bundle getBundle(HashMap<String, Object> map) {
        String key;
        Object curobj;
        Bundle bundleCopy = new Bundle();

        for (String saveKey : map.keySet()) {
            key = saveKey;
            curobj = map.get(key);
            if (curobj instanceof HashMap) {
                HashMap<String, Object> temp = (HashMap<String, Object>) curobj;
                bundleCopy.putBundle(key, getBundle(temp));
            } else if (curobj instanceof Boolean) {
                bundleCopy.putBoolean(key, (Boolean) curobj);
            } else if (curobj instanceof boolean[]) {
                bundleCopy.putBooleanArray(key, (boolean[]) curobj);
            } else if (curobj instanceof Byte) {
                bundleCopy.putByte(key, (Byte) curobj);
            } else if (curobj instanceof byte[]) {
                bundleCopy.putByteArray(key, (byte[]) curobj);
            } else if (curobj instanceof Character) {
                bundleCopy.putChar(key, (Character) curobj);
            } else if (curobj instanceof char[]) {
                bundleCopy.putCharArray(key, (char[]) curobj);
            } else if (curobj instanceof CharSequence) {
                bundleCopy.putCharSequence(key, (CharSequence) curobj);
            } else if (curobj instanceof CharSequence[]) {
                bundleCopy.putCharSequenceArray(key, (CharSequence[]) curobj);
            } else if (curobj instanceof Double) {
                bundleCopy.putDouble(key, (Double) curobj);
            } else if (curobj instanceof double[]) {
                bundleCopy.putDoubleArray(key, (double[]) curobj);
            } else if (curobj instanceof Float) {
                bundleCopy.putFloat(key, (Float) curobj);
            } else if (curobj instanceof float[]) {
                bundleCopy.putFloatArray(key, (float[]) curobj);
            } else if (curobj instanceof Integer) {
                bundleCopy.putInt(key, (Integer) curobj);
            } else if (curobj instanceof int[]) {
                bundleCopy.putIntArray(key, (int[]) curobj);
            } else if (curobj instanceof Long) {
                bundleCopy.putLong(key, (Long) curobj);
            } else if (curobj instanceof long[]) {
                bundleCopy.putLongArray(key, (long[]) curobj);
            } else if (curobj instanceof Parcelable) {
                // A value that is both Parcelable and Serializable stops here and goes back in as
                // a Parcelable.
                bundleCopy.putParcelable(key, (Parcelable) curobj);
            } else if (curobj instanceof Parcelable[]) {
                bundleCopy.putParcelableArray(key, (Parcelable[]) curobj);
            } else if (curobj instanceof Serializable) {
                bundleCopy.putSerializable(key, (Serializable) curobj);
            } else if (curobj instanceof Short) {
                bundleCopy.putShort(key, (Short) curobj);
            } else if (curobj instanceof short[]) {
                bundleCopy.putShortArray(key, (short[]) curobj);
            } else if (curobj instanceof String) {
                bundleCopy.putString(key, (String) curobj);
            } else if (curobj instanceof String[]) {
                bundleCopy.putStringArray(key, (String[]) curobj);
            } else if (curobj instanceof ArrayList) {
                ArrayList list = (ArrayList) curobj;
                if (list.size() > 0) {
                    if (list.get(0) instanceof CharSequence) {
                        bundleCopy.putCharSequenceArrayList(key, list);
                    } else if (list.get(0) instanceof Integer) {
                        bundleCopy.putIntegerArrayList(key, list);
                    } else if (list.get(0) instanceof Parcelable) {
                        bundleCopy.putParcelableArrayList(key, list);
                    } else if (list.get(0) instanceof String) {
                        bundleCopy.putStringArrayList(key, list);
                    }
                }
            }
        }
        return bundleCopy;
    }
}
