package com.vallevel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactConnector;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.IDataConnector;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.TPimConnectorParameters;
import com.vallevel.tools.database.SelectInIterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts of the address book turned into vCards by the contact connector, and a vCard written
 * back as a contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactVCardTest
{
	private Context _context;

	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		_context = RuntimeEnvironment.getApplication();
		// the launcher does this before any sync
		DeviceFactory.createInstance(_context);
	}

	public static long addContact(ContentResolver resolver, String given, String family, String mobile)
	{
		Uri raw = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
		long id = Long.parseLong(raw.getLastPathSegment());
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		name.put(StructuredName.DISPLAY_NAME, given + " " + family);
		resolver.insert(Data.CONTENT_URI, name);
		ContentValues phone = new ContentValues();
		phone.put(Data.RAW_CONTACT_ID, id);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, mobile);
		phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver.insert(Data.CONTENT_URI, phone);
		return id;
	}

	/** The contact connector the way the sync engine sets it up, for a sync of the given mode. */
	static IDataConnector openContactConnector(Context context, int syncMode) throws Exception
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("DbName", "card");
		params.put("includeEmptyAccount", "true");
		AccountController accounts = new AccountController(context, "accountstoolsmctprefsfile",
				com.bridato.syncdrive.android.ui.R.xml.account, null, false, false, null);
		IDataConnector connector = BConnectorFactory.newConnector(context, BContactConnector.class.getName(),
				BConnectorFactory.CONTACT, params, accounts, null);
		HashMap<String, Object> init = new HashMap<String, Object>();
		init.put("UI", new TPimConnectorParameters(context, params, null, true, false));
		connector.init(init, null);
		connector.open(syncMode);
		return connector;
	}

	static List<String> readAll(IDataConnector connector) throws Exception
	{
		List<String> cards = new ArrayList<String>();
		connector.createListIds(true, false, 0);
		while (connector.hasNextId())
		{
			TSyncId id = connector.nextSyncId(true);
			TSyncItem item = connector.getEntry(id, 0, true);
			cards.add(new String(item.Data, StandardCharsets.UTF_8));
		}
		return cards;
	}

	@Test
	public void contactsBecomeVCardsAndAVCardBecomesAContact() throws Exception
	{
		ContentResolver resolver = _context.getContentResolver();
		addContact(resolver, "Ada", "Lovelace", "+441234567");
		addContact(resolver, "Alan", "Turing", "+442345678");

		IDataConnector connector = openContactConnector(_context, 201);
		List<String> cards = readAll(connector);
		assertEquals(cards.toString(), 2, cards.size());
		String all = String.join("\n", cards);
		assertTrue(all, all.contains("BEGIN:VCARD"));
		assertTrue(all, all.contains("N:Lovelace;Ada"));
		assertTrue(all, all.contains("N:Turing;Alan"));
		assertTrue(all, all.contains("+441234567"));

		TSyncItem received = new TSyncItem();
		received.ServerId = "s1";
		received.EncodingType = "text/x-vcard";
		received.Data = ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;CELL:+15550100\r\nEND:VCARD\r\n")
				.getBytes(StandardCharsets.UTF_8);
		connector.batchModeStart(new ArrayList<String>());
		connector.addEntry(received);
		connector.batchModeEnd();
		connector.close(null);

		assertEquals("Grace Hopper", nameOf(resolver, "Hopper"));
		assertEquals("+15550100", phoneOf(resolver, rawContactOf(resolver, "Hopper")));
	}

	@Test
	public void idsReadInSeveralQueriesEndWithTheLastRowFound() throws Exception
	{
		ContentResolver resolver = _context.getContentResolver();
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i <= SelectInIterator.SELECT_IN_MAXARGS; i++)
			ids.add(Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment()));
		// the last contact is deleted: the second query, for its id alone, finds no row
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, ids.get(ids.size() - 1)), null, null);

		SelectInIterator rows = new SelectInIterator(_context, RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts._ID + " IN ", null, ids.iterator(), ids.size());
		int read = 0;
		while (rows.hasNext())
		{
			assertNotNull("hasNext promised a row", rows.next());
			read++;
		}
		rows.close();
		assertEquals(SelectInIterator.SELECT_IN_MAXARGS, read);
	}

	public static String nameOf(ContentResolver resolver, String family)
	{
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { StructuredName.GIVEN_NAME },
				Data.MIMETYPE + "=? AND " + StructuredName.FAMILY_NAME + "=?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, family }, null);
		try
		{
			return c.moveToFirst() ? c.getString(0) + " " + family : null;
		}
		finally
		{
			c.close();
		}
	}

	public static long rawContactOf(ContentResolver resolver, String family)
	{
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				Data.MIMETYPE + "=? AND " + StructuredName.FAMILY_NAME + "=?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, family }, null);
		try
		{
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
		finally
		{
			c.close();
		}
	}

	public static String phoneOf(ContentResolver resolver, long rawContactId)
	{
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Phone.NUMBER },
				Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?",
				new String[] { Phone.CONTENT_ITEM_TYPE, Long.toString(rawContactId) }, null);
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}
}
