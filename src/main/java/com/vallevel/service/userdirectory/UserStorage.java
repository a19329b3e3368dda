package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The user's storage on the server: available and used space, and the data per type.
 */
public class UserStorage implements Parcelable
{
	public enum Type
	{
		ALL, CONTACT, EVENT, AUDIO, IMAGE, VIDEO, TRASH, DOC, MULTIMEDIA, SMS, MMS, CALLLOG, CONTACT_NO_ACCOUNT
	}

	public long _availableSpace;
	public long _usedSpace;
	public ArrayList<UserData> _datas = new ArrayList<UserData>();

	public UserStorage()
	{
	}

	private UserStorage(Parcel a_In)
	{
		_availableSpace = a_In.readLong();
		_usedSpace = a_In.readLong();
		a_In.readTypedList(_datas, UserData.CREATOR);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel a_Dest, int a_Flags)
	{
		a_Dest.writeLong(_availableSpace);
		a_Dest.writeLong(_usedSpace);
		a_Dest.writeTypedList(_datas);
	}

	public static final Parcelable.Creator<UserStorage> CREATOR = new Parcelable.Creator<UserStorage>()
	{
		@Override
		public UserStorage createFromParcel(Parcel a_In)
		{
			return new UserStorage(a_In);
		}

		@Override
		public UserStorage[] newArray(int a_Size)
		{
			return new UserStorage[a_Size];
		}
	};
}
