package com.vallevel.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ServiceParserConfig.TDatabaseComponentClass;

import java.util.Map;

/** Database helper shared by all the database components of the provider. */
public class CoreDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Helper shared by every database component; table creation and upgrade are left to the
	 * components through onOpen.
	 */
	private static final String TAG = "CoreDatabaseHelper - ";

	/**
	 * Database version.
	 */
	private static final int DATABASE_VERSION = 6;

	/** Map of database components and their versions. */
	private Map<IDatabaseComponent, TDatabaseComponentClass> mComponentsVersions;

	/** Is it the first opening of this provider (Have they already call onCreate of helper)
	 * 
	 * Provided to onOpen of database components. */
	private boolean _resetProvidersVersion;

	/**
	 * DataBaseHelper constructeur.
	 * 
	 * @param aContext
	 *            the application context
	 * @param aName
	 *            the database name
	 */
	public CoreDatabaseHelper(Context aContext, String aName)
	{
		// The framework compares DATABASE_VERSION with the stored version; raising it makes
		// onUpgrade run before onOpen.
		super(aContext, aName, null, DATABASE_VERSION);
	}

	public void setComponents(Map<IDatabaseComponent, TDatabaseComponentClass> aComponentsVersions)
	{
		mComponentsVersions = aComponentsVersions;
	}

	/**
	 * Called when the database is created for the first time. This is where the creation of tables and the initial population
	 * of the tables should happen.
	 * 
	 * @param aDatabase
	 *            the database.
	 */
	@Override
	public void onCreate(SQLiteDatabase aDatabase)
	{
		// tells the components on open that the database has just been created.
		_resetProvidersVersion = true;

		// do nothing
	}

	/**
	 * Called when the database needs to be upgraded. The implementation should use this method to drop tables, add tables,
	 * or do anything else it needs to upgrade to the new schema version.
	 * <p>
	 * <p>
	 * The SQLite <code>ALTER TABLE</code> documentation can be found <a href="http://sqlite.org/lang_altertable.html"
	 * >here</a>. If you add new columns you can use <code>ALTER TABLE</code> to insert them with a default value into the
	 * existing tables.
	 * 
	 * @param aDatabase
	 *            the database.
	 * @param aOldVersion
	 *            the old database version.
	 * @param aNewVersion
	 *            the new database version.
	 */

	@Override
	public void onUpgrade(SQLiteDatabase aDatabase, int aOldVersion, int aNewVersion)
	{
		// do nothing
		_resetProvidersVersion = false;
	}

	@Override
	public void onOpen(SQLiteDatabase aDatabase)
	{
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "Opening all content providers.");
		
		super.onOpen(aDatabase);

		try
		{
			// setComponents must run before the database is first opened, or this loop throws
			// NullPointerException. Each component gets its config entry and the flag set by
			// onCreate or onUpgrade.
			for (IDatabaseComponent component : mComponentsVersions.keySet())
			{
				component.onOpen(aDatabase, mComponentsVersions.get(component), _resetProvidersVersion);
			}

		} catch (SQLException e)
		{
			// Only SQLException is caught; the remaining components are skipped after the first
			// failure, and the database stays open.
			Log.e(CoreConfig.TAG_APP, TAG, e);
		}

	}
}
