/*
 * Builds and dismisses dialogs from a DialogDetails. createAlertDialog copies the details into a
 * CustomAlertDialog, createGenericAlertDialog builds an AppCompat AlertDialog from the same
 * details, and createTransparentProgressDialog makes a transparent progress dialog. Every dialog
 * is returned unshown, so the caller shows it. dismissDialog moves dismissal onto the UI thread
 * and skips it when the owner activity is missing or finishing.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DialogFactory {
    private static final String LOG_TAG = "DialogFactory";

    private final Log mLog;

    @Inject
    public DialogFactory(Log log, ToastFactory toastFactory) {

        mLog = log;
    }

    /**
     * All three buttons are passed on even with null text, and CustomAlertDialog then shows only
     * those with non-empty text. getTitle and getIcon run here, so their exceptions surface at
     * creation.
     */
    public CustomAlertDialog createAlertDialog(final DialogDetails dialogDetails) {

        final CustomAlertDialog customAlertDialog =
                new CustomAlertDialog(dialogDetails.getParentActivity());
        customAlertDialog.setTitle(dialogDetails.getTitle());
        customAlertDialog.setMessage(dialogDetails.getMessage());
        customAlertDialog.setIcon(dialogDetails.getIcon());
        customAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                dialogDetails.getPositiveButtonText(), dialogDetails.getPositiveButtonListener());
        customAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                dialogDetails.getNegativeButtonText(), dialogDetails.getNegativeButtonListener());
        customAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                dialogDetails.getNeutralButtonText(), dialogDetails.getNeutralButtonListener());
        customAlertDialog.setCheckBoxMessage(dialogDetails.getCheckBoxMsg());
        customAlertDialog.setOnCheckedChangeListener(dialogDetails.getOnCheckChangedListener());
        return customAlertDialog;
    }

    public TransparentProgressDialog createTransparentProgressDialog(Activity parent, DialogInterface.OnCancelListener onCancelListener) {
        final TransparentProgressDialog progressDialog = new TransparentProgressDialog(parent);
        // A touch outside does not close it, but cancelable is left unchanged, so the back key can
        // still cancel it and call onCancelListener. The owner activity is set so that
        // dismissDialog will act on it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOwnerActivity(parent);
        progressDialog.setOnCancelListener(onCancelListener);
        return progressDialog;
    }

    /**
     * A null activity or dialog does nothing. In the posted runnable the dialog is dismissed only
     * if its owner activity exists and is not finishing and the dialog is showing, so a dialog
     * with no owner activity is never dismissed here. Any exception from dismiss is logged and
     * swallowed.
     */
    public void dismissDialog(Activity activity, final Dialog dialog) {
        if (activity != null && dialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
                        if (dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                            } catch (Exception exc) {
                                mLog.d(LOG_TAG, "dismissDialog, exc: %s", exc);
                            }
                        }
                    } else {
                        mLog.d(LOG_TAG, "dismissDialog ignored");
                    }
                }
            });
        }
    }

    /**
     * A no-action-bar style and a transparent window background leave only the layout's progress
     * content visible.
     */
    public static class TransparentProgressDialog extends Dialog {
        public TransparentProgressDialog(Context context) {
            super(context, R.style.BaseDefaultNoActionBarStyle);
            this.getWindow().setBackgroundDrawableResource(R.color.transparent);
            setContentView(R.layout.uiwidgets_transparent_progress_dialog);
        }
    }

    /**
     * The dialog is not cancelable, so the user can leave only through a button. A button is added
     * only when it has a listener, whatever its text. The icon appears only when isIconRequired is
     * set, and the message is parsed as HTML when isMultiStyleHTMLText is set.
     */
    public AlertDialog createGenericAlertDialog(final DialogDetails dialogDetails) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(dialogDetails.getParentActivity(), R.style.mctAppCompatAlertDialogStyle);
        builder.setTitle(dialogDetails.getTitle());
        if (dialogDetails.isMultiStyleHTMLText()) {
            builder.setMessage(Html.fromHtml(dialogDetails.getMessage()));
        } else {
            builder.setMessage(dialogDetails.getMessage());
        }
        builder.setCancelable(false);
        if (dialogDetails.getIcon() != null && dialogDetails.isIconRequired()) {
            builder.setIcon(dialogDetails.getIcon());
        }
        if (dialogDetails.getPositiveButtonListener() != null) {
            builder.setPositiveButton(dialogDetails.getPositiveButtonText(),
                    dialogDetails.getPositiveButtonListener());
        }
        if (dialogDetails.getNegativeButtonListener() != null) {
            builder.setNegativeButton(dialogDetails.getNegativeButtonText(),
                    dialogDetails.getNegativeButtonListener());
        }
        if (dialogDetails.getNeutralButtonListener() != null) {
            builder.setNeutralButton(dialogDetails.getNeutralButtonText(),
                    dialogDetails.getNeutralButtonListener());
        }
        return builder.create();
    }
}
