package com.minonia.mct.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extractors.ContactsLegacyExtractor;
import com.minonia.mct.sdk.content.extractors.DocumentsExtractor;
import com.minonia.mct.sdk.content.extractors.ImageExtractor;
import com.minonia.mct.sdk.content.extractors.MusicExtractor;
import com.minonia.mct.sdk.content.extractors.VideoExtractor;
import com.minonia.mct.sdk.engines.ExtractionEngine;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The inventory of this device: messages from the SMS provider, a photo from the media store and
 * contacts from the contacts provider, with counts and sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MctInventoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File photo;
    private final List<Long> completed = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();

    private final ContentProgress progress = new ContentProgress() {
        public void progress(ProgressInfo info) { }
        public void error(Exception ex) { }
        public void complete() { }
        public void progress(String category, ProgressInfo info) { }
        public void error(String category, Exception ex) { errors.add(ex); }
        public void complete(String category, long count) { completed.add(count); }
        public void cancelled() { }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestProvider sms = TestProvider.register(app, "sms", TestProvider.sms());
        sms.db.execSQL("INSERT INTO sms (thread_id, address, date, type, body, read) VALUES (1, '+15550100', 1500000000000, 1, 'Hi', 1)");
        sms.db.execSQL("INSERT INTO sms (thread_id, address, date, type, body, read) VALUES (1, '+15550100', 1500000001000, 2, 'Hello', 1)");
        // a draft (type 3) is not transferred
        sms.db.execSQL("INSERT INTO sms (thread_id, address, date, type, body, read) VALUES (1, '+15550100', 1500000002000, 3, 'Draft', 1)");

        photo = tmp.newFile("IMG_0001.jpg");
        FileUtils.writeByteArrayToFile(photo, new byte[]{1, 2, 3, 4, 5});
        TestProvider media = TestProvider.register(app, "media", TestProvider.media());
        ContentValues values = new ContentValues();
        values.put("_data", photo.getAbsolutePath());
        media.db.insert("images", null, values);
        // a file that is gone is not listed
        values.put("_data", new File(tmp.getRoot(), "deleted.jpg").getAbsolutePath());
        media.db.insert("images", null, values);

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS,
                Manifest.permission.RECEIVE_SMS);
    }

    @Test
    public void inventoryCountsMessagesAndFiles() throws Exception {
        LogImpl log = new LogImpl();
        Map<String, RemoteStorageManager> storages = new HashMap<>();
        storages.put(com.minonia.mct.sdk.interfaces.MobileContentTransfer.REMOTE_STORAGE_MANAGER_TAG_P2P, new PeerToPeerRemoteStorageManager(log));
        Mct mct = Mct.getInstance();
        mct.configure(app, log, storages, new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                tmp.newFolder("out").getAbsolutePath(), null, false, false, false, false, false, null);

        ItemCollection inventory = mct.populateInventory("p2p", progress);

        Item sms = inventory.getStandardItem("sms.sync");
        assertEquals(2, sms.getCount());
        String json = FileUtils.readFileToString(new File(sms.getOriginalPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"Hello\"") && !json.contains("Draft"));
        assertEquals(new File(sms.getOriginalPath()).length(), sms.getSizeInBytes());

        Map<String, Item> photos = inventory.getMediaItems("photos.sync");
        assertEquals(1, photos.size());
        Item item = photos.values().iterator().next();
        assertEquals(photo.getAbsolutePath(), item.getOriginalPath());
        assertEquals(5, item.getSizeInBytes());

        // no contacts or call log permission: both are marked as denied, not counted
        assertEquals("source_perm_denied", inventory.getStandardItem("contacts.sync").getStatus());
        assertEquals("source_perm_denied", inventory.getStandardItem("calllogs.sync").getStatus());
        assertEquals(100, mct.getInventoryExtractionProgress());
    }

    @Test
    public void contactsAreWrittenToTheInventoryVcf() throws Exception {
        TestProvider contacts = TestProvider.register(app, ContactsContract.AUTHORITY, new VcardContactsProvider());
        contacts.db.execSQL("INSERT INTO contacts (_id, lookup, display_name) VALUES (1, 'k1', 'Anna Berg')");
        contacts.db.execSQL("INSERT INTO raw_contacts (contact_id, account_type) VALUES (1, NULL)");
        // a Google contact is not local and is skipped
        contacts.db.execSQL("INSERT INTO contacts (_id, lookup, display_name) VALUES (2, 'k2', 'Cloud Only')");
        contacts.db.execSQL("INSERT INTO raw_contacts (contact_id, account_type) VALUES (2, 'com.google')");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        LogImpl log = new LogImpl();
        Mct.getInstance().initFileShare(app, log);
        File vcf = new File(app.getCacheDir(), RemoteStorageManager.META_FILE_NAME_CONTACTS);
        ExtractionEngine engine = new ExtractionEngine("contacts.sync", app, log,
                new ContactsLegacyExtractor(app, vcf.getAbsolutePath(), "contacts.sync"),
                new MctMessagesUtil(app, log, null), new ImageExtractor(app, log), new VideoExtractor(app, "", log),
                new MusicExtractor(app, "", log), new DocumentsExtractor(app, log), null);

        engine.extract(progress);

        Item item = engine.getInventory().getStandardItem("contacts.sync");
        assertNotNull(item);
        // the legacy extractor counts every contact it saw, and writes only the local ones
        assertEquals(2, item.getCount());
        // the skipped one is listed as not transferable
        assertEquals(1, engine.getInventory().getStandardItem("contacts.sync.nonTransferrable").getCount());
        String text = FileUtils.readFileToString(vcf, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("FN:Anna Berg") && !text.contains("Cloud Only"));
    }

    @Test
    public void aVcardThatCannotBeCopiedIsReportedAsAnError() throws Exception {
        TestProvider contacts = TestProvider.register(app, ContactsContract.AUTHORITY, new VcardContactsProvider() {
            @Override
            public android.content.res.AssetFileDescriptor openAssetFile(android.net.Uri uri, String mode)
                    throws java.io.FileNotFoundException {
                if ("k2".equals(uri.getLastPathSegment())) {
                    // a vCard whose reads fail with an I/O error
                    return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(
                            new File("/proc/self/mem"), android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
                }
                return super.openAssetFile(uri, mode);
            }
        });
        contacts.db.execSQL("INSERT INTO contacts (_id, lookup, display_name) VALUES (1, 'k1', 'Anna Berg')");
        contacts.db.execSQL("INSERT INTO raw_contacts (contact_id, account_type) VALUES (1, NULL)");
        contacts.db.execSQL("INSERT INTO contacts (_id, lookup, display_name) VALUES (2, 'k2', 'Ben Dahl')");
        contacts.db.execSQL("INSERT INTO raw_contacts (contact_id, account_type) VALUES (2, NULL)");
        File vcf = tmp.newFile("contacts.vcf");

        new ContactsLegacyExtractor(app, vcf.getAbsolutePath(), "contacts.sync").extract(progress);

        assertEquals(1, errors.size());
        assertEquals(Collections.singletonList(1L), completed);
    }

    /** Serves each contact as a vCard at Contacts.CONTENT_VCARD_URI/lookup. */
    static class VcardContactsProvider extends TestProvider {
        VcardContactsProvider() {
            super("contacts", new String[]{
                    "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)",
                    "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT)"});
        }

        @Override
        public android.content.res.AssetFileDescriptor openAssetFile(android.net.Uri uri, String mode)
                throws java.io.FileNotFoundException {
            try {
                android.database.Cursor c = db.rawQuery("SELECT display_name FROM contacts WHERE lookup=?",
                        new String[]{uri.getLastPathSegment()});
                c.moveToFirst();
                String name = c.getString(0);
                c.close();
                File f = File.createTempFile("vcard", ".vcf");
                FileUtils.writeStringToFile(f, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEND:VCARD\r\n",
                        StandardCharsets.UTF_8);
                return new android.content.res.AssetFileDescriptor(android.os.ParcelFileDescriptor.open(f,
                        android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void documentsScanReportsItsCompletion() throws Exception {
        File storage = android.os.Environment.getExternalStorageDirectory();
        FileUtils.writeStringToFile(new File(storage, "notes.txt"), "hi", StandardCharsets.UTF_8);
        assertEquals(1, new DocumentsExtractor(app, new LogImpl()).extract(progress).size());
        assertEquals(Collections.singletonList(1L), completed);
    }
}
