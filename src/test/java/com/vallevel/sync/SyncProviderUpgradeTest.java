package com.vallevel.sync;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vallevel.sync.client.provider.SyncProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sync database of an installed older version brought to the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncProviderUpgradeTest
{
	@Test
	public void databaseOfVersion30IsUpgradedToTheCurrentOne()
	{
		SQLiteDatabase db = SQLiteDatabase.create(null);
		new SyncProvider().onUpgrade(db, 30, SyncProvider.PROVIDER_VERSION);

		Cursor c = db.rawQuery("SELECT syncId FROM syncaccounthistory", null);
		assertTrue(c.getColumnIndex("syncId") >= 0);
		c.close();
		db.close();
	}
}
