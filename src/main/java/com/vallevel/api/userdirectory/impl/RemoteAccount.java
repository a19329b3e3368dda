/*
 * Carries a remote account's descriptive fields across Android process boundaries by writing them
 * to a Parcel and rebuilding an instance from one. writeToParcel and readFromParcel must list the
 * same fields, in the same order and with the same types, because a Parcel is read back in
 * sequence with no field names.
 */
package com.vallevel.api.userdirectory.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallevel.api.contactsimport.impl.DefaultAccount;

public class RemoteAccount extends DefaultAccount implements Parcelable {
	private static final long	serialVersionUID	= 257672005562437610L;

	/**
	 * Accounts built this way pass -1 as the base class's fourth argument and false as its
	 * seventh; the caller supplies every other value.
	 */
	public RemoteAccount(String accountDisplayName, String accountName, String accountType, boolean isReadWrite, boolean isSim, boolean isSlave, boolean isDefault)
	{
		super(accountDisplayName, accountName, accountType, -1, isReadWrite, isSim, false, isSlave, isDefault);
	}

	/**
	 * CREATOR uses this constructor: the base is built from null, then readFromParcel overwrites
	 * every field it writes.
	 */
	public RemoteAccount(Parcel parcel) {
		super(null);
		readFromParcel(parcel);
	}

	private void readFromParcel(Parcel in) {
		_accountDisplayName = in.readString();
		_accountName        = in.readString();
		_accountType        = in.readString();
		_authorities        = in.readInt();
		// Booleans travel as ints, so any nonzero value reads back as true.
		_isReadWrite        = in.readInt() != 0;
		_isSim              = in.readInt() != 0;
		_isDefault			= in.readInt() != 0;
		_isSlave			= in.readInt() != 0;
		_contactCount       = in.readLong();
	}

	public static final Parcelable.Creator<RemoteAccount> CREATOR  = new Parcelable.Creator() {
		public RemoteAccount fromParcel(Parcel in) {
			return new RemoteAccount(in);
		}

		public RemoteAccount[] newAccountArray(int size) {
			return new RemoteAccount[size];
		}

		// The Parcelable machinery calls these two methods, and they only delegate to the typed
		// helpers above.
		@Override
		public Object createFromParcel(Parcel in) {
			return fromParcel(in);
		}

		@Override
		public Object[] newArray(int size) {
			return newAccountArray(size);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(	  _accountDisplayName);
		dest.writeString(	  _accountName);
		dest.writeString(	  _accountType);
		dest.writeInt(		  _authorities);
		dest.writeInt(		  _isReadWrite? 1 : 0);
		dest.writeInt(		  _isSim? 1 : 0);
		dest.writeInt(		  _isDefault? 1 : 0);
		dest.writeInt(        _isSlave? 1: 0);
		dest.writeLong(		  _contactCount);
	}
}
