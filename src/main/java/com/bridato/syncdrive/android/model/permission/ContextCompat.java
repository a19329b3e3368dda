/*
 * Exposes the static androidx self-permission check as an instance method, reached through an
 * injected object by PermissionManager and inherited by ActivityCompat.
 */
package com.bridato.syncdrive.android.model.permission;

import android.content.Context;

public class ContextCompat {
    public int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context,permission);
    }
}
