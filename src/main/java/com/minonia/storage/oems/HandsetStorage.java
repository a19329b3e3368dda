package com.minonia.storage.oems;

import android.net.Uri;

import com.minonia.storage.HandsetStorageDetails;
import com.minonia.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base of the manufacturer specific storage detectors. A detector is active when the handset
 * offers the calls it relies on; HandsetStorageHandler uses the first active one.
 */
public abstract class HandsetStorage {

    protected final Log mLog;

    public HandsetStorage(Log log) {
        mLog = log;
    }

    /**
     * True when this detector can run on the handset. The generic detectors always can.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Fills the details with the phone storage, the external storage and the application folder.
     */
    public abstract void getHandsetStorageDetails(HandsetStorageDetails storageDetails);

    /**
     * Content URI of the phone storage for the given class, or null when the handset has none.
     */
    public abstract Uri getPhoneContentUri(Class<?> uriClass);

    /**
     * Public method of the class with that name and parameters, or null when there is none.
     */
    protected Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            mLog.d("HandsetStorage", "findMethod(%s): %s", name, e.getMessage());
            return null;
        }
    }

    /**
     * Value of the static Uri field of the class with that name, or null when there is none.
     */
    protected Uri getContentUri(Class<?> clazz, String fieldName) {
        if (clazz == null) {
            return null;
        }
        try {
            Field field = clazz.getField(fieldName);
            Object value = field.get(null);
            return value instanceof Uri ? (Uri) value : null;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
