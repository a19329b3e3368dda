/*
 * Builds the PermissionRequest for each predefined group. Each one pairs a request code and
 * permission list from PermissionConstant with a title and message read from the Resources given
 * to the constructor. Every call returns a new object, and two calls of the same method give
 * requests that are equal under PermissionRequest.equals. Resources.getString throws
 * NotFoundException for an id that does not exist.
 */
package com.bridato.syncdrive.android.model.permission;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.R;

/** PermissionRequestFactory creates a 'PermissionRequest', which
 * is a parcelable that defines what permissions have to be requested and
 * why.
 */
public class PermissionRequestFactory implements PermissionConstant {

    Resources resources;
    public PermissionRequestFactory(Resources resources) {
        this.resources = resources;
    }

    /**
     * Uses code 1, the same code requestPermissions(Activity, int) maps to the mandatory list, so
     * results from either path carry one request code.
     */
    public PermissionRequest newMandatoryPermissionRequest() {
        return new PermissionRequest.Builder(
                REQUEST_MANDATORY_PERMISSION)
                .addPermissions(PERMISSIONS_MANDATORY)
                .setRequestMessage(resources.getString(
                        R.string.mandatory_permission_request_message))
                .setRequestTitle(resources.getString(
                        R.string.mandatory_permission_request_title))
                .build();
    }

    public PermissionRequest newContactsPermissionRequest() {
        return new PermissionRequest.Builder(
                REQUEST_CONTACTS)
                .addPermissions(PERMISSIONS_CONTACT)
                .setRequestMessage(resources.getString(
                        R.string.contact_permission_request_title))
                .setRequestTitle(resources.getString(
                        R.string.contact_permission_request_message))
                .build();
    }

    public PermissionRequest newMessagePermissionRequest() {
        return new PermissionRequest.Builder(
                REQUEST_MESSAGES)
                .addPermissions(PERMISSIONS_MESSAGE)
                .setRequestMessage(resources.getString(
                        R.string.message_permission_request_title))
                .setRequestTitle(resources.getString(
                        R.string.message_permission_request_message))
                .build();
    }

    /**
     * Code 6 with the 8 optional permissions.
     */
    public PermissionRequest newOptionalPermissionRequest() {
        return new PermissionRequest.Builder(
                REQUEST_OPTIONAL_PERMISSION)
                .addPermissions(PERMISSIONS_OPTIONAL)
                .setRequestMessage(resources.getString(
                        R.string.optional_permission_request_message))
                .setRequestTitle(resources.getString(
                        R.string.optional_permission_request_title))
                .build();
    }

    /**
     * Code 11 with all 13 permissions of PERMISSIONS_ALL, reusing the optional title and message
     * strings.
     */
    public PermissionRequest newSourceALLPermissionRequest() {
        return new PermissionRequest.Builder(
                REQUEST_SOURCE_ALL_PERMISSIONS)
                .addPermissions(PERMISSIONS_ALL)
                .setRequestMessage(resources.getString(
                        R.string.optional_permission_request_message))
                .setRequestTitle(resources.getString(
                        R.string.optional_permission_request_title))
                .build();
    }

}
