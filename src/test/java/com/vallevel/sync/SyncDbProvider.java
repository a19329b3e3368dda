package com.vallevel.sync;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.sync.client.provider.SyncProvider;

import java.util.ArrayList;

/**
 * Serves the sync database component (SyncProvider) under the core provider's authority, as the
 * application's core provider does, on an in-memory database.
 */
public class SyncDbProvider extends ContentProvider
{
	private SyncProvider _component;

	@Override
	public boolean onCreate()
	{
		BAbstractDatabaseComponent.initProviderAuthorities(getContext());
		_component = new SyncProvider();
		SQLiteOpenHelper helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				_component.onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		_component.open(getContext(), helper);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		return _component.query(uri, projection, selection, args, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return _component.insert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return _component.update(uri, values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return _component.delete(uri, selection, args);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException
	{
		return _component.applyBatch(this, operations);
	}

	@Override
	public String getType(Uri uri)
	{
		return _component.getType(uri);
	}
}
