/*
 * Static helpers that build an AlertDialog through a DialogFactory from a DialogDetails
 * description and show it at once. Neither method returns or keeps the dialog, so callers can
 * react to it only through the listeners they pass in.
 */
package com.bridato.syncdrive.android.ui.util.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

public class AlertDialogUtil {

    public static void showMCTAlert(final DialogDetails.MessageType messageType,
            final DialogFactory dialogFactory, final Activity activity,
            final String title, final String msg,
            final String positiveButtonText,
            final DialogInterface.OnClickListener positiveButtonClickListener,
            final String negativeButtonText,
            final DialogInterface.OnClickListener negativeButtonClickListener,
            final DialogInterface.OnShowListener dialogListener,
            final boolean iconRequired) {
        final DialogDetails dialogDetails =
                new DialogDetails(activity, messageType, title, msg,
                        positiveButtonText, positiveButtonClickListener,
                        negativeButtonText, negativeButtonClickListener);
        // The icon flag is set after construction because the DialogDetails constructor takes no
        // icon argument.
        dialogDetails.setIconRequired(iconRequired);
        final AlertDialog dialog = dialogFactory
                .createGenericAlertDialog(dialogDetails);
        // The show listener is optional; with a null listener no show listener is set here.
        if (dialogListener != null) {
            dialog.setOnShowListener(dialogListener);
        }
        dialog.show();
    }

    /**
     * Shows a dialog from details the caller has already built, so any icon or other settings must
     * already be on dialogDetails.
     */
    public static void showMessageRestoreAlert1(final DialogDetails dialogDetails, final DialogFactory dialogFactory) {
        final AlertDialog dialog = dialogFactory.createGenericAlertDialog(dialogDetails);
        dialog.show();
    }
}
