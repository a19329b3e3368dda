package com.vallevel.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.ContactsContract;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.ui.R;
import com.vallevel.sync.ContactVCardTest;
import com.vallevel.sync.FakeContactsProvider;
import com.vallevel.transfer.impl.ContactVcardImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Contacts transfer through ContactVcardImpl: the export stream, and the insert of a received
 * stream into the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactVcardTest {

    private static class Listener implements ITransferListener {
        final List<String> events = new ArrayList<String>();

        @Override
        public void start() {
            events.add("start");
        }

        @Override
        public void progress(int current, int total, int duplicate) {
            events.add("progress " + current + "/" + total + "/" + duplicate);
        }

        @Override
        public void end() {
            events.add("end");
        }
    }

    private Context context;
    private IContactVcard vcard;

    @Before
    public void setUp() throws Exception {
        // the host reads the transfer stream as Android does
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        context = ApplicationProvider.getApplicationContext();
        vcard = new ContactVcardImpl(context, R.xml.account);
        vcard.open();
    }

    @After
    public void tearDown() {
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    @Test
    public void exportsAnItemListAndInsertsAReceivedItem() throws Exception {
        Listener exportListener = new Listener();
        InputStream exported = vcard.extract(exportListener, new File(context.getCacheDir(), "contacts.xml").getPath());
        assertNotNull(exported);
        byte[] buffer = new byte[4096];
        int read = exported.read(buffer);
        String xml = new String(buffer, 0, Math.max(read, 0), "UTF-8");
        assertTrue(xml, xml.contains("<item-list count=\"0\">"));
        assertTrue(xml, xml.endsWith("</item-list>"));
        assertEquals("end", exportListener.events.get(exportListener.events.size() - 1));

        // an item as the source's raw-contacts export writes it, with its account's server id
        String stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item-list count=\"1\"><item id=\"7\"><![CDATA["
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\nTEL;CELL:+33600000000\r\nX-SYNCACCOUNT-ID:0\r\nEND:VCARD\r\n]]></item></item-list>";
        Listener insertListener = new Listener();
        vcard.insert(new ByteArrayInputStream(stream.getBytes("UTF-8")), insertListener);

        // one item of one inserted, none a duplicate
        assertEquals("[start, progress 1/1/0, end]", insertListener.events.toString());
        assertEquals(1, vcard.getInsertedCount());
        assertTrue(vcard.getNotTransferredItems().isEmpty());
        vcard.close();
        // the contact is in the phone's contacts
        long rawContact = ContactVCardTest.rawContactOf(context.getContentResolver(), "Doe");
        assertEquals("Jane Doe", ContactVCardTest.nameOf(context.getContentResolver(), "Doe"));
        assertEquals("+33600000000", ContactVCardTest.phoneOf(context.getContentResolver(), rawContact));
    }

    @Test
    public void insertsTheCompleteItemsOfAStreamThatBrokeOff() throws Exception {
        // the transfer broke off inside the third of three items
        String stream = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><item-list count=\"3\">"
                + "<item id=\"7\"><![CDATA[BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\nTEL;CELL:+33600000000\r\nX-SYNCACCOUNT-ID:0\r\nEND:VCARD\r\n]]></item>"
                + "<item id=\"8\"><![CDATA[BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Richard\r\nFN:Richard Roe\r\nTEL;CELL:+33611111111\r\nX-SYNCACCOUNT-ID:0\r\nEND:VCARD\r\n]]></item>"
                + "<item id=\"9\"><![CDATA[BEGIN:VCARD\r\nVERSION:2.1\r\nN:Po";
        Listener listener = new Listener();
        vcard.insert(new ByteArrayInputStream(stream.getBytes("UTF-8")), listener);

        // the two complete items are inserted and the listener is told the end
        assertEquals("[start, progress 1/3/0, progress 2/3/0, end]", listener.events.toString());
        assertEquals(2, vcard.getInsertedCount());
        vcard.close();
        assertEquals("Jane Doe", ContactVCardTest.nameOf(context.getContentResolver(), "Doe"));
        assertEquals("Richard Roe", ContactVCardTest.nameOf(context.getContentResolver(), "Roe"));
    }
}
