package com.vallevel.service;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A set of tables that CoreDatabaseProvider serves under the component's provider id.
 */
public interface IDatabaseComponent
{
	String getProviderId();

	int getProviderVersion();

	void onCreate(SQLiteDatabase db);

	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	void open(Context context, SQLiteOpenHelper openHelper);

	void onOpen(SQLiteDatabase db, ServiceParserConfig.TDatabaseComponentClass component, boolean forceCreation);

	String getType(Uri uri);

	int delete(Uri uri, String selection, String[] selectionArgs);

	Uri insert(Uri uri, ContentValues initialValues);

	Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

	int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

	ContentProviderResult[] applyBatch(ContentProvider contentProvider, ArrayList<ContentProviderOperation> operations) throws OperationApplicationException;

	int bulkInsert(Uri uri, ContentValues[] values);
}
