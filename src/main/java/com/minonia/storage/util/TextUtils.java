package com.minonia.storage.util;

/**
 * String checks that work without the Android framework.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
