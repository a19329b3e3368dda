package com.vallevel.service.userdirectory;

import android.database.sqlite.SQLiteDatabase;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Database component of the user directory: the user, its device agents, storage and services.
 */
public class UserDirectoryProvider extends BAbstractDatabaseComponent
{
	public static final String PROVIDER_ID = "userdirectory";

	public static final int PROVIDER_VERSION = 1;

	private static final String[] TABLES = { UserDirectoryTables.User.TABLE_NAME, UserDirectoryTables.DeviceAgents.TABLE_NAME,
			UserDirectoryTables.Storage.TABLE_NAME, UserDirectoryTables.Services.TABLE_NAME };

	@Override
	public String getProviderId()
	{
		return PROVIDER_ID;
	}

	@Override
	public int getProviderVersion()
	{
		return PROVIDER_VERSION;
	}

	@Override
	protected String[] getTables()
	{
		return TABLES;
	}

	@Override
	public void onCreate(SQLiteDatabase a_DB)
	{
		for (String table : TABLES)
		{
			a_DB.execSQL("DROP TABLE IF EXISTS " + table);
		}
		a_DB.execSQL(UserDirectoryTables.User.CREATE);
		a_DB.execSQL(UserDirectoryTables.DeviceAgents.CREATE);
		a_DB.execSQL(UserDirectoryTables.Storage.CREATE);
		a_DB.execSQL(UserDirectoryTables.Services.CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase a_DB, int oldVersion, int newVersion)
	{
		onCreate(a_DB);
	}
}
