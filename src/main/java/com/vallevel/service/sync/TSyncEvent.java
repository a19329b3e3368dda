/*
 * Carries one sync event as nine flat fields, so that Android can pass it between components as a
 * Parcelable. writeToParcel and readFromParcel handle the fields in the same order, and CREATOR
 * rebuilds an event through the Parcel constructor. An added field must go into both methods at
 * the same position.
 */
package com.vallevel.service.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class TSyncEvent implements Parcelable
{
	public int _syncState;
	public int _dbId;
	public String _itemName;
	public long _param1;
	public long _param2;
	public long _param3;
	public long _param4;
	
	public int _errorCode;
	public int _syncType;	

    public TSyncEvent(Parcel src)
    {
    	readFromParcel(src);
    }

	public TSyncEvent(int syncState, int dbId, String itemName, long param1, long param2,
			long param3, long param4, int errorCode, int syncType)
	{
		_syncState = syncState;
		_dbId = dbId;
		_itemName = itemName;
		_param1 = param1;
		_param2 = param2;
		_param3 = param3;
		_param4 = param4;
		_errorCode = errorCode;
		_syncType = syncType;
	}

	@Override
	public int describeContents()
	{
		// Zero declares no special contents such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(_syncState);
		dest.writeInt(_dbId);
		dest.writeString(_itemName);
		dest.writeLong(_param1);
		dest.writeLong(_param2);
		dest.writeLong(_param3);
		dest.writeLong(_param4);
		dest.writeInt(_errorCode);
		dest.writeInt(_syncType);
	}

	public final static Parcelable.Creator<TSyncEvent> CREATOR = new Parcelable.Creator<TSyncEvent>()
	{
		public TSyncEvent createFromParcel(Parcel src) {
			return parseEvent(src);
		}

		public TSyncEvent[] newArray(int size) {
			return newEventArray(size);
		}
		
		public TSyncEvent parseEvent(Parcel src) {

			return new TSyncEvent(src);

		}
		
		public TSyncEvent[] newEventArray(int size) {
			return new TSyncEvent[size];
		}
	};
	
	 /**
	  * Reads the fields back in exactly the order writeToParcel wrote them; a mismatch would shift
	  * every later value into the wrong field.
	  */
	 private void readFromParcel(Parcel src)
	 {
		 _syncState = src.readInt();
		 _dbId = src.readInt();
		 _itemName = src.readString();
		 _param1 = src.readLong();
		 _param2 = src.readLong();
		 _param3 = src.readLong();
		 _param4 = src.readLong();
		 _errorCode = src.readInt();
		 _syncType = src.readInt();
	 }
}
