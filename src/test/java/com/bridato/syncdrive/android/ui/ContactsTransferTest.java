package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.vallevel.sync.ContactVCardTest;
import com.vallevel.sync.FakeContactsProvider;
import com.vallevel.transfer.AndroidSaxParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts from the old phone to the new one: the source's contacts, with no account and of a
 * Google account, are gathered, sent and restored into the target's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTransferTest {

    @After
    public void tearDown() {
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    @Test
    public void contactsOfTheSourceAreRestoredOnTheTarget() throws Exception {
        // the host reads the transfer stream as Android does
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("kurt@gmail.com", "com.google"));
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        addContact(resolver, null, "Ada", "Lovelace", "+441234567");
        addContact(resolver, null, "Alan", "Turing", "+442345678");
        addContact(resolver, "kurt@gmail.com", "Kurt", "Gödel", "+431234567");

        EndToEndSupport.startSource();
        // the new phone's contacts start empty
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        ClientDynamicInventorySelectionActivity picker = EndToEndSupport.pair(app);
        ContentSelectionAdapter rows = (ContentSelectionAdapter) ((ListView) picker.findViewById(R.id.items)).getAdapter();
        assertEquals(3, rows.getItem("contacts.sync").getCount());
        assertNotNull("the transfer ends", EndToEndSupport.transfer(app, picker, new ArrayList<Intent>()));
        SharedPreferences restore = app.getSharedPreferences("RESTORE_DETAILS", 0);
        TransferScreensSupport.waitFor(30000, () -> restore.contains("RESTORED_CONTACTS_COUNT"));

        List<String> contacts = new ArrayList<>();
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID}, Data.MIMETYPE + "=?",
                new String[] {StructuredName.CONTENT_ITEM_TYPE}, Data.RAW_CONTACT_ID);
        while (c.moveToNext()) {
            contacts.add(contact(resolver, c.getLong(0)));
        }
        c.close();
        assertEquals("[Ada Lovelace +441234567 ada@work.example, Alan Turing +442345678 alan@work.example,"
                + " Kurt Gödel +431234567 kurt@work.example]", contacts.toString());
        assertEquals(3, restore.getLong("RESTORED_CONTACTS_COUNT", -1));
        assertEquals(3, restore.getLong("RESTORE_contacts.sync_TOTALCOUNT", -1));
        assertEquals(0, restore.getInt("Duplicate_Contacts_Count", -1));
    }

    /** A contact with a mobile number and a work e-mail, of the given account or of none. */
    private static void addContact(ContentResolver resolver, String account, String given, String family, String mobile) {
        long id = ContactVCardTest.addContact(resolver, given, family, mobile);
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account);
        values.put(RawContacts.ACCOUNT_TYPE, account == null ? null : "com.google");
        resolver.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), values, null, null);
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, given.toLowerCase() + "@work.example");
        values.put(Email.TYPE, Email.TYPE_WORK);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** "given family number e-mail" of a raw contact in the provider. */
    private static String contact(ContentResolver resolver, long rawContactId) {
        StringBuilder text = new StringBuilder();
        String[][] columns = {{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME}, {StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.FAMILY_NAME}, {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER}, {Email.CONTENT_ITEM_TYPE, Email.ADDRESS}};
        for (String[] column : columns) {
            Cursor c = resolver.query(Data.CONTENT_URI, new String[] {column[1]}, Data.RAW_CONTACT_ID + "=? AND "
                    + Data.MIMETYPE + "=?", new String[] {String.valueOf(rawContactId), column[0]}, null);
            text.append(text.length() > 0 ? " " : "").append(c.moveToFirst() ? c.getString(0) : null);
            c.close();
        }
        return text.toString();
    }
}
