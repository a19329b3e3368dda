package com.vallevel.sync.client.provider;

import android.net.Uri;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Contract of the sync provider (SyncProvider): its authority and the uri of each of its tables.
 */
public final class Sync
{
	public static final String AUTHORITY = BAbstractDatabaseComponent.getProviderAuthorities();

	private static Uri uri(String path)
	{
		return Uri.parse("content://" + AUTHORITY + "/sync/" + path);
	}

	/** One row per session. */
	public static final class History
	{
		public static final Uri CONTENT_URI = uri("history");
	}

	/** Per database results of a session. */
	public static final class DatabaseHistory
	{
		public static final Uri CONTENT_URI = uri("databasehistory");
	}

	/** Last sync information of each database. */
	public static final class LastSyncInf
	{
		public static final Uri CONTENT_URI = uri("syncinf");
	}

	/** Mapping between local and server ids. */
	public static final class Ids
	{
		public static final Uri CONTENT_URI = uri("syncids");
	}

	/** Items touched by the last sessions. */
	public static final class SyncLastOperation
	{
		public static final Uri CONTENT_URI = uri("synclastoperation");
	}

	/** The database being synced and its mode, kept in memory only. */
	public static final class CurrentSyncInf
	{
		public static final Uri CONTENT_URI = uri("currentsyncinf");
	}

	/** Values of the additional PIM fields (uid, photo hash...). */
	public static final class AdditionalField
	{
		public static final Uri CONTENT_URI = uri("additionalfield");
	}

	/** Per account counts of a session. */
	public static final class SyncAccountHistory
	{
		public static final Uri CONTENT_URI = uri("syncaccounthistory");
	}

	private Sync()
	{
	}
}
