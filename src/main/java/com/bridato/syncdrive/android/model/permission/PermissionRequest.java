/*
 * Value object carrying a request code, title, message and permission array that can be written to
 * and read from a Parcel. Equality and hashing ignore permission order by comparing sorted copies.
 * The Builder drops duplicate permissions, and buildUpon copies a request back into a Builder.
 * writeToParcel and the Parcel constructor must keep the same field order: int, string, string,
 * string array.
 */
package com.bridato.syncdrive.android.model.permission;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stores parameters in a parcelable entity that can be used to request a set
 * of permissions and give the user adequate information about the request.
 */
public class PermissionRequest implements Parcelable {

    /**
     * Settable after construction; changing it changes hashCode, so a request held in a hashed
     * collection must not be modified.
     */
    private int requestCode;
    private String requestTitle;
    private String requestMessage;
    private String[] permissions;

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getRequestTitle() {
        return requestTitle;
    }

    public String getRequestMessage() {
        return requestMessage;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * The varargs array is stored as is, and getPermissions returns that same array.
     */
    public PermissionRequest(int requestCode,
                              String requestTitle,
                              String requestMessage,
                              String ...permissions) {
        this.requestCode = requestCode;
        this.requestTitle = requestTitle;
        this.requestMessage = requestMessage;
        this.permissions = permissions;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    public PermissionRequest(Parcel parcel) {
        requestCode = parcel.readInt();
        requestTitle = parcel.readString();
        requestMessage = parcel.readString();
        permissions = parcel.createStringArray();
    }

    /**
     * Rebuilding passes through addPermissions, which drops duplicates: a request holding {"A",
     * "A"} comes back as {"A"} and no longer equals the original.
     */
    public Builder buildUpon() {
        return new Builder(requestCode).addPermissions(permissions)
                .setRequestTitle(requestTitle)
                .setRequestMessage(requestMessage);
    }

    /**
     * Permissions are hashed in sorted order, as equals compares them sorted, so two equal
     * requests with reordered permissions hash alike.
     */
    @Override
    public int hashCode() {

        List<Integer> hashCodes = new ArrayList<>();
        hashCodes.add(requestCode);

        // A null title or message adds no hash entry, matching equals, which treats two nulls as
        // equal.
        if (null != requestTitle) {
            hashCodes.add(requestTitle.hashCode());
        }

        if (null != requestMessage) {
            hashCodes.add(requestMessage.hashCode());
        }

        String[] sortedPermissions = getSortedPermissions();
        for (int i = 0; i < sortedPermissions.length; i++) {
            hashCodes.add(sortedPermissions[i].hashCode());
        }

        return Arrays.hashCode(hashCodes.toArray(new Integer[hashCodes.size()]));
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // instanceof accepts subclasses, and it is already false for null.
        if (null != obj && obj instanceof PermissionRequest) {
            PermissionRequest pr = (PermissionRequest) obj;
            if (requestCode == pr.requestCode
                    && equals(requestTitle, pr.requestTitle)
                    && equals(requestMessage, pr.requestMessage)
                    && Arrays.deepEquals(getSortedPermissions(), pr.getSortedPermissions())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Sorts a copy, so the stored order sent to requestPermissions is left unchanged.
     */
    private String[] getSortedPermissions() {
        String[] result = Arrays.copyOf(permissions, permissions.length);
        Arrays.sort(result);
        return result;
    }

    /**
     * Null-safe comparison: two nulls are equal, and one null against a value is not.
     */
    private boolean equals(Object objA, Object objB) {
        boolean result;
        if (null != objA) {
            result = objA.equals(objB);
        } else if (null != objB) {
            result = objB.equals(objA);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeString(requestTitle);
        dest.writeString(requestMessage);
        dest.writeStringArray(permissions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds requests through the Parcel constructor; newArray returns a typed PermissionRequest
     * array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return parseRequest(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return newRequestArray(size);
        }

        public PermissionRequest parseRequest(Parcel parcel) {
            return new PermissionRequest(parcel);
        }

        public PermissionRequest[] newRequestArray(int size) {
            return new PermissionRequest[size];
        }
    };

    /**
     * Keeps permissions in insertion order and skips duplicates through a linear contains check.
     */
    public static class Builder {

        private List<String> permissions = new ArrayList<>();

        private int requestCode;

        private String requestTitle;

        private String requestMessage;

        public Builder(int requestCode) {
            this.requestCode = requestCode;
        }

        /**
         * A permission already present, from this call or an earlier one, is ignored.
         */
        public Builder addPermissions(String ...permissions) {
            for (String permission : permissions) {
                if (!this.permissions.contains(permission)) {
                    this.permissions.add(permission);
                }
            }
            return this;
        }

        public Builder setRequesCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setRequestTitle(String title) {
            requestTitle = title;
            return this;
        }

        public Builder setRequestMessage(String message) {
            requestMessage = message;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(requestCode,
                    requestTitle,
                    requestMessage,
                    permissions.toArray(new String[permissions.size()]));
        }
    }
}
