package com.vallevel.service.userdirectory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Tables of the user directory database (UserDirectoryProvider). Readers use the column
 * indexes, so the column order of each CREATE statement must stay as it is.
 */
public class UserDirectoryTables
{
	public static final class User implements BaseColumns
	{
		public static final String TABLE_NAME = "user";
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(UserDirectoryProvider.PROVIDER_ID, TABLE_NAME);
		public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "blacklisted TEXT, classofservice INTEGER, featuretype INTEGER, syncstatus INTEGER, userclassstatus INTEGER, "
				+ "userstatus TEXT, devicekey TEXT, email TEXT, etag TEXT, firstname TEXT, middlename TEXT, lastname TEXT, "
				+ "locate TEXT, etagdeviceagentlist TEXT, authenticationstate INTEGER DEFAULT 0);";
	}

	public static final class DeviceAgents implements BaseColumns
	{
		public static final String TABLE_NAME = "deviceagents";
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(UserDirectoryProvider.PROVIDER_ID, TABLE_NAME);
		public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "label TEXT, deviceid TEXT, appid TEXT, devicetype TEXT, addresstoken TEXT, addresstokenstatus TEXT, "
				+ "addressmsisdn TEXT, addressmsisdnstatus TEXT, addresspreference TEXT, physicaldeviceuri TEXT, etag TEXT, "
				+ "currentdevice INTEGER DEFAULT 0, lastsyncdate TEXT, iconurl TEXT);";
	}

	public static final class Storage implements BaseColumns
	{
		public static final String TABLE_NAME = "storage";
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(UserDirectoryProvider.PROVIDER_ID, TABLE_NAME);
		public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, availablespace INTEGER, occupiedspace INTEGER, number INTEGER);";
	}

	public static final class Services implements BaseColumns
	{
		public static final String TABLE_NAME = "services";
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(UserDirectoryProvider.PROVIDER_ID, TABLE_NAME);
		public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "uri TEXT, servicestatus TEXT, servicetype TEXT, datauri TEXT, etag TEXT);";
	}
}
