package com.bridato.syncdrive.android.ui.permission.listeners;

/**
 * Receives the user's choices in the permission deny dialogs.
 */
public interface PermissionsDialogListener {

    /** The user asked to be shown the permission request again. */
    void onRetry();

    /** The mandatory permissions are granted and only optional ones were denied. */
    void navigateOnOptionalPermissionDeny();

    void onMandatoryPermissionsGranted();

    void onMandatoryPermissionDeny();
}
