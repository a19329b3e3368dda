package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data of one type kept for the user on the server: count and used space.
 */
public class UserData implements Parcelable
{
	public UserStorage.Type _type;
	public long _number;
	public long _usedSpace;

	public UserData()
	{
	}

	private UserData(Parcel a_In)
	{
		int type = a_In.readInt();
		_type = type < 0 ? null : UserStorage.Type.values()[type];
		_number = a_In.readLong();
		_usedSpace = a_In.readLong();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel a_Dest, int a_Flags)
	{
		a_Dest.writeInt(_type == null ? -1 : _type.ordinal());
		a_Dest.writeLong(_number);
		a_Dest.writeLong(_usedSpace);
	}

	public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>()
	{
		@Override
		public UserData createFromParcel(Parcel a_In)
		{
			return new UserData(a_In);
		}

		@Override
		public UserData[] newArray(int a_Size)
		{
			return new UserData[a_Size];
		}
	};
}
