package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialog builder in the app's permission dialog style.
 */
public class NabCustomAlertDialogBuilder extends AlertDialog.Builder {

    public NabCustomAlertDialogBuilder(Context context) {
        super(context, com.bridato.syncdrive.android.ui.R.style.PermissionDialogAppCompatAlertDialogStyle);
    }
}
