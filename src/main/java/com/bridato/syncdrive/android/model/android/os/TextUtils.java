/*
 * Injectable singleton that forwards to android.text.TextUtils, where isEmpty is an instance
 * method that injection can replace and equals stays static.
 */
package com.bridato.syncdrive.android.model.android.os;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * Injectable wrapper around android.text.TextUtils.
 */

public class TextUtils {

    @Inject
    public TextUtils() {
    }

    public boolean isEmpty(CharSequence str) {
        return android.text.TextUtils.isEmpty(str);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a,b);
    }
}
