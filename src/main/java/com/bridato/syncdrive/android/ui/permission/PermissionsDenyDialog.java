/*
 * Builds and shows the dialogs that explain which runtime permissions the user has denied and what
 * to do next. handleDenyUseCases checks the mandatory and then the optional permission sets
 * through PermissionManager, stores the chosen set in displaylist and opens the matching dialog.
 * Most dialogs go through showGenericAlertDialog, which turns denied permissions into readable
 * data-class names with getPermissionDataClasses and hands a DialogDetails to DialogFactory. Their
 * buttons call PermissionsDialogListener, re-enter handleDenyUseCases with isDynamic set to true,
 * or exit through AppExitListener. showDenyContentAllDialog inflates its own layout instead and
 * works on its own.
 */
package com.bridato.syncdrive.android.ui.permission;

import static com.bridato.syncdrive.android.model.permission.PermissionConstant.PERMISSIONS_MANDATORY;
import static com.bridato.syncdrive.android.model.permission.PermissionConstant.PERMISSIONS_OPTIONAL;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.permission.listeners.AppExitListener;
import com.bridato.syncdrive.android.ui.permission.listeners.PermissionsDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PermissionsDenyDialog {

    /**
     * Holds the permission set that the next generic dialog will list. handleDenyUseCases,
     * showOptionalPermissionDialog and showMandatoryPermissionsDialog set it;
     * showContentAccessDeniedDialog only reads the value left by earlier calls.
     */
    private String[] displaylist;

    @Inject
    Resources mResources;
    @Inject
    PermissionManager mPermissionManager;
    @Inject
    protected DialogFactory mDialogFactory;
    @Inject
    SpanTokensHelper mSpanTokensHelper;
    /**
     * Only read and written through the accessors below.
     */
    private boolean isRetry = false;


    public PermissionsDenyDialog() {
        // Injection happens in the constructor, so an object made with new already has its
        // injected fields set.
        SyncDriveApplication.get().inject(this);
    }

    public String[] getDisplaylist() {
        return displaylist;
    }

    public void setDisplaylist(String[] displaylist) {
        this.displaylist = displaylist;
    }
    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    public boolean isRetry() {
        return isRetry;
    }
    /**
     * @param activity activity
     * @param contentMessage: provide the content title message for the dialog
     * @param permissionDisplayMessage: provide the message for permission dialog
     * @param topButtonText: provide the button text for positive action of the dialog.
     * @param bottomButtonText: provide the button text for negative action of the dialog.
     * @param topButtonListener: provide the listener for positive action of the dialog.
     * @param bottomButtonListener: provide the listener for negative action of the dialog.
     * @param permissions: provide the permission for what message content has to be show.
     * @param isShowTitle: this will boolean for showing title
     */
    public void showDenyContentAllDialog(final Activity activity,
            String contentMessage,
            String permissionDisplayMessage,
            String topButtonText,
            String bottomButtonText, final View.OnClickListener topButtonListener,
            final View.OnClickListener bottomButtonListener, boolean isShowTitle,
            String... permissions) {

        // Unlike the other dialogs, this one is built directly with AlertDialog and a custom
        // layout rather than through DialogFactory.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.PermissionDialogAppCompatAlertDialogStyle);
        View contentView = LayoutInflater.from(activity).inflate(R.layout
                .permissions_deny_all_content, null);
        builder.setView(contentView);
        TextView txtDialogTitle = (TextView) contentView.findViewById(R.id.txtDialogTitle);
        Button btnDenyTop = (Button) contentView.findViewById(R.id.btn_deny_top);
        Button btnBottomTop = (Button) contentView.findViewById(R.id.btn_deny_bottom);
        TextView txtDenyContent = (TextView) contentView.findViewById(R.id.txt_deny_content);
        TextView txtPendingDenyContent = (TextView)contentView
                .findViewById(R.id.txt_pending_content);
        TextView txtDenyPermissions = (TextView) contentView
                .findViewById(R.id.txt_deny_permissions);
        ImageView icon = (ImageView) contentView.findViewById(R.id.icon);
        // With a title, the icon and the permission list are hidden; without one, the icon
        // replaces the title. The list then stays hidden no matter what the hideViewsOnEmptyText
        // call below does, because that method never makes a view visible.
        if (isShowTitle) {
            icon.setVisibility(View.GONE);
            txtDialogTitle.setVisibility(View.VISIBLE);
            txtDenyPermissions.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            txtDialogTitle.setVisibility(View.GONE);
        }
        txtDenyContent.setText(contentMessage);
        // Only denied permissions that have a known label appear, one label per line.
        List<String> list = getPermissionDataClasses(activity, permissions);
        String txtDataClasses = TextUtils.join("\n", list);
        // Each view, including the two buttons, is hidden when its text is null or empty;
        // otherwise it keeps the visibility it already had and just gets the text.
        hideViewsOnEmptyText(txtDenyPermissions, txtDataClasses);
        hideViewsOnEmptyText(txtPendingDenyContent, permissionDisplayMessage);
        hideViewsOnEmptyText(btnDenyTop, topButtonText);
        hideViewsOnEmptyText(btnBottomTop, bottomButtonText);
        // When the pending message contains ">", screen readers are given the instructions string,
        // formatted with the app label, in place of the visible text.
        if (txtPendingDenyContent != null && permissionDisplayMessage != null &&
                !permissionDisplayMessage.isEmpty() && permissionDisplayMessage.contains(">")) {
            String description = activity.getString(R.string
                    .permissions_deny_pending_text_android_permission_instructions_navigation,
                    mResources.getString(R.string.application_label));
            txtPendingDenyContent.setContentDescription(description);
        }

        // This must come after setText on the content view, because it reads the text back and
        // rewrites it with "##" tokens turned into bold spans.
        setBoldText(txtDenyContent);

        final AlertDialog dialog = builder.create();
        // Back presses and outside taps are both blocked, so the dialog closes only through its
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Fixes the width at 300dp converted to pixels; at a density of 2.0 this gives 600px. The
        // layout is applied after show so that it acts on the dialog's window.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300F, mResources
                .getDisplayMetrics());
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Both buttons dismiss the dialog first and then call the caller's listener, if there is
        // one; with a null listener a tap only closes the dialog.
        btnDenyTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (topButtonListener != null) {
                    topButtonListener.onClick(v);
                }
            }
        });

        btnBottomTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (bottomButtonListener != null) {
                    bottomButtonListener.onClick(v);
                }
            }
        });
    }

    /**
     * If the text is empty, make the Text View gone; otherwise show the text in it.
     */

    private void hideViewsOnEmptyText(TextView view, String dataText) {
        // TextUtils.isEmpty is true for both null and "", so a missing string also hides the view.
        if (TextUtils.isEmpty(dataText)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(dataText);
        }
    }

    /**
     * this function will set the Bold Text sub part of the given Message
     * @param dataText : the Text on which need to set bold text effects
     */

    private void setBoldText(TextView dataText) {
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
        CharSequence content = dataText.getText();
        // Text between "##" tokens becomes bold; the movement method lets any clickable spans in
        // the text react to taps.
        dataText.setText(mSpanTokensHelper.setSpanBetweenTokens(content, "##", boldStyle));
        dataText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * With isDynamic true, only the mandatory set is checked, and its dialog appears only if
     * something is missing. With isDynamic false, the first failing check wins: missing mandatory
     * permissions open the deny dialog, otherwise missing optional ones open the at-least-one
     * dialog. If everything is granted, nothing is shown. For example, with all mandatory
     * permissions granted but one optional permission missing, displaylist becomes
     * PERMISSIONS_OPTIONAL.
     */
    public void handleDenyUseCases(Activity activity,
                                   final PermissionsDialogListener dialogListener,boolean isDynamic) {
        if(isDynamic){
            if(!mPermissionManager.checkSelfPermissions(activity, PERMISSIONS_MANDATORY)){
                displaylist = PERMISSIONS_MANDATORY;
                showMandatoryPermissionsDialog(activity, dialogListener);
            }
        }else if(!mPermissionManager.checkSelfPermissions(activity, PERMISSIONS_MANDATORY)){
            displaylist = PERMISSIONS_MANDATORY;
            showDenyPermissionsDialog(activity, dialogListener);
        }else if(!mPermissionManager.checkSelfPermissions(activity, PERMISSIONS_OPTIONAL)){
            displaylist = PERMISSIONS_OPTIONAL;
            showAtLeastOnePermissionDenyDialog(activity, dialogListener);
        }
  }

    public void showAtLeastOnePermissionDenyDialog(final Activity activity,
                                    final PermissionsDialogListener dialogListener) {

        // Shown when the mandatory permissions are granted but some optional ones are not; it
        // lists the current displaylist.
        String contentMessage = mResources.getString(R.string.permissions_deny_at_least_one_content_body);

        String permissionDisplayMessage = mResources.getString(R.string
                .permissions_deny_pending_content_text);
        String topButtonText = mResources.getString(R.string.permissions_deny_button_reselect_permissions);
        String bottomButtonText = mResources.getString(R.string.permissions_deny_button_continue);

        // Retry hands control back to the caller through onRetry, which does nothing if the
        // listener is null.
        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != dialogListener) {
                    dialogListener.onRetry();
                }
            }
        };
        // With a listener, the mandatory permissions are checked again when the user taps
        // continue: the mandatory dialog opens if any are still missing, otherwise the listener
        // navigates on.
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != dialogListener) {
                    if(!mPermissionManager.checkSelfPermissions(activity, PERMISSIONS_MANDATORY)) {
                        showMandatoryPermissionsDialog(activity, dialogListener);
                    }else {
                        dialogListener.navigateOnOptionalPermissionDeny();
                    }
                }
                if (null == dialogListener) {
                    // Runs only with a null listener, re-checking only the mandatory set.
                    handleDenyUseCases(activity, dialogListener,true);
                }
            }
        };
        // exitApp is false, and the permissions listed are whatever displaylist holds when this
        // runs.
        showGenericAlertDialog(activity, contentMessage, permissionDisplayMessage, topButtonText, bottomButtonText, retryListener, continueListener, false, displaylist);
    }

    /**
     * Shown when mandatory permissions are missing; continue re-enters handleDenyUseCases in
     * dynamic mode, which opens the mandatory dialog only if those permissions are still denied.
     */
    private void showDenyPermissionsDialog(final Activity activity, final PermissionsDialogListener dialogListener) {

        String contentMessage = String.format(mResources.getString(R.string.permissions_deny_all_content_body),
                mResources.getString(R.string.application_label));

        String permissionDisplayMessage = String.format(mResources.getString(R.string
                .permissions_deny_pending_text_android_permission_instructions_reselect),
                mResources.getString(R.string.application_label));
        String topButtonText = mResources.getString(R.string.permissions_deny_button_reselect_permissions);
        String bottomButtonText = mResources.getString(R.string.permissions_deny_button_continue);

        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != dialogListener) {
                    dialogListener.onRetry();
                }
            }
        };
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDenyUseCases(activity, dialogListener,true);
            }
        };
        showGenericAlertDialog(activity, contentMessage, permissionDisplayMessage, topButtonText, bottomButtonText, retryListener, continueListener, false, displaylist);
    }

    public void showOptionalPermissionDialog(Activity activity, PermissionsDialogListener ListenerDialog) {
        // Sets the optional set before delegating, so the at-least-one dialog lists optional
        // permissions even when called outside handleDenyUseCases.
        displaylist = PERMISSIONS_OPTIONAL;
        showAtLeastOnePermissionDenyDialog(activity, ListenerDialog);
    }

    public void showMandatoryPermissionsDialog(final Activity activity,
            final PermissionsDialogListener dialogListener) {


        String permissionDisplayMsg = String.format(mResources.getString(R.string
                .permissions_deny_pending_text_android_permission_instructions),
                mResources.getString(R.string.application_label));
        String message = String.format(mResources.getString(R.string.permissions_deny_all_content_body_content),
                mResources.getString(R.string.application_label));

        // Must be set before the reselect check and before showGenericAlertDialog, because both
        // read it.
        displaylist = PERMISSIONS_MANDATORY;

        // The reselect button text is filled in only when PermissionManager allows it; otherwise
        // an empty string is passed for that button.
        boolean reselect =  mPermissionManager.isShowReseletButton(activity,displaylist);
        String topButtonText = "";
        if(reselect) {
            topButtonText = mResources.getString(R.string.permissions_deny_button_reselect_permissions);
        }
        String bottomButtonText = mResources.getString(R.string.permissions_deny_exit);

        DialogInterface.OnClickListener onCLickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != dialogListener) {
                    dialogListener.onRetry();
                }
            }
        };

        // The negative button exits the app through AppExitListener rather than returning to the
        // caller.
        showGenericAlertDialog(activity, message, permissionDisplayMsg, topButtonText, bottomButtonText, onCLickListener,
                new AppExitListener(activity), false, displaylist);

    }

    protected void showContentAccessDeniedDialog(Activity activity,
            final PermissionsDialogListener dialogListener) {

        String message = mResources.getString(R.string.deny_permission_content_access_denied_body);
        String topButtonText = mResources.getString(R.string.permissions_deny_button_retry_permissions);
        String bottomButtonText = mResources.getString(R.string.permissions_deny_exit);
        // Without a pending message, showGenericAlertDialog appends an empty string in its place.
        String pendingMsg = null;

        DialogInterface.OnClickListener onCLickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != dialogListener) {
                    dialogListener.onRetry();
                }
            }
        };

        // Lists the current displaylist, which this method does not set.
        showGenericAlertDialog(activity, message, pendingMsg, topButtonText, bottomButtonText, onCLickListener,
                new AppExitListener(activity), true, displaylist);
    }

    /**
     * dialogListener must be non-null, since both branches call it without a check; only the
     * mandatory set decides the outcome.
     */
    public void validatePermissions(Activity activity, final PermissionsDialogListener dialogListener) {
        String permissionArray[] = PERMISSIONS_MANDATORY;
        boolean hasPermissions = mPermissionManager.checkSelfPermissions(activity, permissionArray);
        if (hasPermissions) {
            dialogListener.onMandatoryPermissionsGranted();
        } else {
            dialogListener.onMandatoryPermissionDeny();
        }
    }

    /**
     * Maps each permission to a readable data-class label, so several permissions can share one
     * label, as the two storage permissions do. Permissions without a label are skipped, and a
     * label already in the list is not checked again. A permission is added only if it is not
     * granted. For example, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE and CAMERA, with storage
     * denied and camera granted, give a single storage label. The contacts label is replaced by
     * the contacts screen title.
     */
    public List<String> getPermissionDataClasses(Activity activity, String... stringPermissions) {
        HashMap<String, String> dataClassesMap = new HashMap<>();
        dataClassesMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                mResources.getString(R.string.permissions_deny_class_storage));
        dataClassesMap.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                mResources.getString(R.string.permissions_deny_class_storage));
        dataClassesMap.put("android.permission.READ_PHONE_STATE",
                mResources.getString(R.string.permissions_deny_class_phone));
        dataClassesMap.put("android.permission.READ_CALL_LOG",
                mResources.getString(R.string.permissions_deny_class_calllogs));
        dataClassesMap.put("android.permission.WRITE_CALL_LOG",
                mResources.getString(R.string.permissions_deny_class_calllogs));
        dataClassesMap.put(Manifest.permission.READ_CONTACTS,
                mResources.getString(R.string.permissions_deny_class_contacts));
        dataClassesMap.put(Manifest.permission.WRITE_CONTACTS,
                mResources.getString(R.string.permissions_deny_class_contacts));
        dataClassesMap.put(Manifest.permission.READ_SMS,
                mResources.getString(R.string.permissions_deny_class_sms));
        dataClassesMap.put(Manifest.permission.RECEIVE_MMS,
                mResources.getString(R.string.permissions_deny_class_sms));
        dataClassesMap.put(Manifest.permission.RECEIVE_SMS,
                mResources.getString(R.string.permissions_deny_class_sms));
        dataClassesMap.put(Manifest.permission.CAMERA,
                activity.getString( R.string.permissions_deny_class_camera));
        dataClassesMap
                .put(Manifest.permission.ACCESS_FINE_LOCATION,
                        activity.getString( R.string.permissions_deny_class_location));
        dataClassesMap.put(Manifest.permission.ACCESS_COARSE_LOCATION,
                activity.getString( R.string.permissions_deny_class_location));
        // The list keeps the order in which the input permissions first produce a new label.
        List<String> permissionList = new ArrayList<>();
        for (String permission : stringPermissions) {
            if (dataClassesMap.get(permission) != null && !permissionList.
                    contains(dataClassesMap.get(permission))) {
                if (!mPermissionManager.checkSelfPermission(activity, permission)) {
                    if(dataClassesMap.get(permission)
                            .equalsIgnoreCase(mResources.getString(R.string.permissions_deny_class_contacts))) {
                        permissionList.add(mResources.getString(R.string.items_screen_contacts_title));
                    } else{
                        permissionList.add(dataClassesMap.get(permission));
                    }
                }
            }
        }
        return permissionList;
    }
    public void showGenericAlertDialog(Activity activity, String message, String pendingMsg, String topButtonText, String bottomButtonText, DialogInterface.OnClickListener onCLickListener, DialogInterface.OnClickListener negativeClickListener, boolean exitApp, String... stringPermissions) {

        // stringPermissions must not be null, because getPermissionDataClasses loops over it
        // directly.
        List<String> list = getPermissionDataClasses(activity, stringPermissions);
        String permissionTextMsg = TextUtils.join("\n", list);
        // Removes every "#", so bold markers written for showDenyContentAllDialog do not show up
        // as raw characters in this plain-text dialog.
        message = message.replace("#", "");
        StringBuffer buffer = new StringBuffer();
        // For example, message "Grant ##access##" with labels [Storage, Contacts] and a null
        // pendingMsg gives "Grant access \nStorage\nContacts \n \n".
        buffer.append(message).append(" ").append("\n").append(permissionTextMsg).append(" ")
                .append("\n").append(" ").append("\n").append(pendingMsg != null ? pendingMsg : "");

        // The title is always the app label; both listeners are given to the constructor and then
        // set again below.
        DialogDetails applicationAlert = new DialogDetails(activity,
                DialogDetails.MessageType.APPLICATION_MESSAGE,
                activity.getResources().getString(R.string.application_label), buffer.toString(),
                topButtonText, onCLickListener, bottomButtonText, negativeClickListener);
        applicationAlert.setIconRequired(true);
        applicationAlert.setPositiveButtonListener(onCLickListener);
        applicationAlert.setNegativeButtonListener(negativeClickListener);
        mDialogFactory.createGenericAlertDialog(applicationAlert).show();
    }

    /**
     * exitApp decides what the positive button does: true makes it exit the app, false turns it
     * into an OK button that only dismisses the dialog.
     */
    public void showCameraPermissionsDialog(final Activity activity, boolean exitApp) {
        String message = String.format(mResources.getString(R.string.permissions_deny_camera), mResources.getString(R.string.application_label));
        String permissionDisplayMsg = String.format(mResources.getString(R.string
                        .permissions_deny_pending_text_android_permission_instructions),
                mResources.getString(R.string.application_label));
        StringBuffer buffer = new StringBuffer();
        // Only the instruction text has its "#" characters removed; the camera message is used as
        // formatted.
        buffer.append(message).append(" ").append("\n").append(" ").append("\n").
                append(permissionDisplayMsg.replace("#",""));

        DialogInterface.OnClickListener positiveButtonClickListener;
        // The exit text and listener given here are replaced below by the positive button text and
        // listener chosen from exitApp.
        DialogDetails cameraPermissionAlert = new DialogDetails(activity,
                DialogDetails.MessageType.APPLICATION_MESSAGE,
                activity.getResources().getString(R.string.application_label),buffer.toString(),
                mResources.getString(R.string.permissions_deny_exit),
                new AppExitListener(activity),
                null, null);
        cameraPermissionAlert.setIconRequired(true);
        if (exitApp) {
            positiveButtonClickListener = new AppExitListener(activity);
            cameraPermissionAlert.setPositiveButtonText(mResources.getString(R.string.permissions_deny_exit));
        } else {
            positiveButtonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            cameraPermissionAlert.setPositiveButtonText(mResources.getString(R.string.permissions_deny_dialog_ok));
        }
        cameraPermissionAlert.setPositiveButtonListener(positiveButtonClickListener);
        // The negative button gets no listener, so this dialog offers a single action.
        cameraPermissionAlert.setNegativeButtonListener(null);
        mDialogFactory.createGenericAlertDialog(cameraPermissionAlert)
                .show();
    }
}
