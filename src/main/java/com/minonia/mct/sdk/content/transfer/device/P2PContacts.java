/*
 * Wraps a Contact array so it can be placed in a Parcel. The whole array is written as one
 * Serializable value, so each element must be serializable at runtime or writing fails.
 */
package com.minonia.mct.sdk.content.transfer.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.minonia.p2p.containers.Contact;

public class P2PContacts implements Parcelable {
    Contact[] contacts;

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(contacts);
    }
    
    public P2PContacts(Contact[] arrSrc) {
        contacts=arrSrc;
    }
    
    public static final Creator<P2PContacts> CREATOR = new Creator<P2PContacts>() {

        @Override
        public P2PContacts createFromParcel(Parcel source) {
            // Reverses writeToParcel: it reads the single serialized value and casts it back to
            // Contact[], so reads must mirror that one write.
            return readContacts(source);
        }

        @Override
        public P2PContacts[] newArray(int size) {
            return newContactsArray(size);
        }

        public P2PContacts readContacts(Parcel source) {
            Contact[] arrSrc=(Contact[])source.readSerializable();
            return new P2PContacts(arrSrc);
        }

        public P2PContacts[] newContactsArray(int size) {
            return new P2PContacts[size];
        }
    };

    public Contact[] getContacts() {
        return contacts;
    }
}
