package com.bridato.syncdrive.android.model.permission;

/**
 * An operation that waits for the result of a permission request.
 */
public interface PermissionCallable {

    /**
     * @param granted PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
     * @param argument the argument stored with the operation
     */
    void onPermissionHandle(int granted, Object argument);
}
