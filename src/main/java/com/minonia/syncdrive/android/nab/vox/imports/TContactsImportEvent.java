/*
 * Holds one import progress event (state code, item name, item position, total item count and
 * error code) and can be written to and rebuilt from an Android Parcel. The manager builds one
 * from each controller callback before notifying observers.
 */
package com.minonia.syncdrive.android.nab.vox.imports;

import android.os.Parcel;
import android.os.Parcelable;

public class TContactsImportEvent implements Parcelable{

	
	public int _state;
	public String _itemName;
	public long _itemPosition;
    /**total item count*/
	public long _itemCount;
	public int _errorCode;
	
	public TContactsImportEvent(Parcel lParcel){
		readFromParcel(lParcel);
	}
	
	public TContactsImportEvent(int lState,String lItemName, long lItemPosition, long lItemCount, int lErrorCode) {
		_state = lState;
		_itemName = lItemName;
		_itemPosition = lItemPosition;
		_itemCount = lItemCount;
		_errorCode = lErrorCode;
	}

	@Override
	public int describeContents() {
		// Zero because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel lParcel, int lFlags) {
		// The write order must match readFromParcel exactly, because a Parcel is read back
		// sequentially.
		lParcel.writeInt(_state);
		lParcel.writeString(_itemName);
		lParcel.writeLong(_itemPosition);
		lParcel.writeLong(_itemCount);
		lParcel.writeInt(_errorCode);
	}
	
	private void readFromParcel(Parcel lParcel){
		_state = lParcel.readInt();
		_itemName = lParcel.readString();
		_itemPosition = lParcel.readLong();
		_itemCount = lParcel.readLong();
		_errorCode = lParcel.readInt();	
	}
	
	//Parcelable.Creator
	public static final Parcelable.Creator<TContactsImportEvent> CREATOR =
		new Parcelable.Creator<TContactsImportEvent>() {
	
			public TContactsImportEvent readEvent(Parcel lParcel) {
				return new TContactsImportEvent(lParcel);
			}
			public TContactsImportEvent[] newEventArray(int lSize) {
				return new TContactsImportEvent[lSize];
			}
			@Override
			public TContactsImportEvent createFromParcel(Parcel lParcel) {
				return  readEvent(lParcel); 
			}
			@Override
			public TContactsImportEvent[] newArray(int lSize) {
				return  newEventArray(lSize);
			}
	};

}
