package com.vallevel.service.userdirectory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device agent of the user: this app on one device, with its push addresses.
 */
public class UserDirectoryDeviceAgent implements Parcelable
{
	public String _label;
	public String _deviceId;
	public String _appId;
	public String _deviceType;
	public String _addressToken;
	public String _addressTokenStatus;
	public String _addressMsisdn;
	public String _addressMsisdnStatus;
	public String _addressPreference;
	public String _physicalDeviceUri;
	public String _eTag;
	public int _currentdevice;
	public String _lastsyncdate;
	public String _iconurl;

	public UserDirectoryDeviceAgent()
	{
	}

	private UserDirectoryDeviceAgent(Parcel a_In)
	{
		_label = a_In.readString();
		_deviceId = a_In.readString();
		_appId = a_In.readString();
		_deviceType = a_In.readString();
		_addressToken = a_In.readString();
		_addressTokenStatus = a_In.readString();
		_addressMsisdn = a_In.readString();
		_addressMsisdnStatus = a_In.readString();
		_addressPreference = a_In.readString();
		_physicalDeviceUri = a_In.readString();
		_eTag = a_In.readString();
		_currentdevice = a_In.readInt();
		_lastsyncdate = a_In.readString();
		_iconurl = a_In.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel a_Dest, int a_Flags)
	{
		a_Dest.writeString(_label);
		a_Dest.writeString(_deviceId);
		a_Dest.writeString(_appId);
		a_Dest.writeString(_deviceType);
		a_Dest.writeString(_addressToken);
		a_Dest.writeString(_addressTokenStatus);
		a_Dest.writeString(_addressMsisdn);
		a_Dest.writeString(_addressMsisdnStatus);
		a_Dest.writeString(_addressPreference);
		a_Dest.writeString(_physicalDeviceUri);
		a_Dest.writeString(_eTag);
		a_Dest.writeInt(_currentdevice);
		a_Dest.writeString(_lastsyncdate);
		a_Dest.writeString(_iconurl);
	}

	public static final Parcelable.Creator<UserDirectoryDeviceAgent> CREATOR = new Parcelable.Creator<UserDirectoryDeviceAgent>()
	{
		@Override
		public UserDirectoryDeviceAgent createFromParcel(Parcel a_In)
		{
			return new UserDirectoryDeviceAgent(a_In);
		}

		@Override
		public UserDirectoryDeviceAgent[] newArray(int a_Size)
		{
			return new UserDirectoryDeviceAgent[a_Size];
		}
	};
}
