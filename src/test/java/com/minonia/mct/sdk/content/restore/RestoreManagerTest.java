package com.minonia.mct.sdk.content.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.TestProvider;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Contacts (vCard) and a message that a source sent are written into the target's providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RestoreManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private TestProvider contacts;
    private TestProvider sms;
    private final List<String> events = new ArrayList<>();

    private final TransferProgress progress = new TransferProgress() {
        public void start() { events.add("start"); }
        public void end() { events.add("end"); }
        public void categoryStart(String c) { events.add("start:" + c); }
        public void categoryEnd(String c) { events.add("end:" + c); }
        public void categoryProgress(String c, ProgressInfo info) { }
        public void error(Exception e) { events.add("error:" + e); }
        public void categoryError(String c, Exception e) { events.add("error:" + c); }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Mct.getInstance().initFileShare(context, new LogImpl());
        contacts = TestProvider.register(context, ContactsContract.AUTHORITY, TestProvider.contacts());
        sms = TestProvider.register(context, "sms", TestProvider.sms());
        TransferHandler.mIsCanceled = false;
        TransferHandler.cancelResumeRestore = true; // no notifications
    }

    @After
    public void tearDown() {
        TransferHandler.cancelResumeRestore = false;
    }

    private RestoreManager restoreManager() {
        MctMessagesUtil messages = new MctMessagesUtil(context, new LogImpl(), null);
        return new RestoreManager(context, new LogImpl(), messages, "cancel", new MctMessagesUtil.CancelHandler() {
            public boolean isCanceled() { return false; }
            public int cancelCategory() { return 0; }
        });
    }

    private File vcf() throws Exception {
        File file = tmp.newFile("contacts.vcf");
        FileUtils.writeStringToFile(file, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Berg;Anna;;;\r\nFN:Anna Berg\r\n"
                + "TEL;TYPE=CELL:+15550100\r\nEMAIL;TYPE=WORK:anna@example.com\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Dahl;Bo;;;\r\nFN:Bo Dahl\r\nEND:VCARD\r\n", StandardCharsets.UTF_8);
        return file;
    }

    private File smsJson(String body) throws Exception {
        File file = tmp.newFile("sms.json");
        FileUtils.writeStringToFile(file, "{\"messages\":[{\"type\":\"sms\",\"sender\":\"+15550100\","
                + "\"body\":\"" + body + "\",\"received\":1500000000000,\"direction\":\"IN\","
                + "\"attributes\":[{\"d\":\"1\"}]}]}", StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void contactsAndMessageAreRestored() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        RestoreManager rm = restoreManager();
        rm.setRestoreStandardContacts(true);
        rm.addCategory(new RestoreCategoryInfo("contacts.sync", 2, vcf().getAbsolutePath(), null));
        rm.addCategory(new RestoreCategoryInfo("sms.sync", 1, smsJson("Welcome").getAbsolutePath(), null));

        rm.run(progress);

        assertEquals(2, DatabaseUtils.queryNumEntries(contacts.db, "raw_contacts", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(contacts.db, "data", "mimetype=? AND data2=? AND data3=?", new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Anna", "Berg"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(contacts.db, "data", "mimetype=? AND data1=? AND data2=?", new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+15550100",
                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)}));
        assertEquals(1, DatabaseUtils.queryNumEntries(contacts.db, "data", "mimetype=? AND data2=?", new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK)}));
        assertEquals(1, DatabaseUtils.queryNumEntries(sms.db, "sms", "body=? AND address=? AND type=1", new String[]{"Welcome", "+15550100"}));
        // messages are restored before contacts, and the run is closed
        assertEquals("[start, start:messages.sync, end:messages.sync, start:contacts.sync, end:contacts.sync, end]",
                events.toString());
    }

    @Test
    public void contactAlreadyOnDeviceAndDuplicateMessageAreSkipped() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        contacts.db.execSQL("INSERT INTO contacts (display_name) VALUES ('Bo Dahl')");
        RestoreManager rm = restoreManager();
        rm.setRestoreStandardContacts(true);
        rm.addCategory(new RestoreCategoryInfo("contacts.sync", 2, vcf().getAbsolutePath(), null));
        String json = smsJson("Twice").getAbsolutePath();
        rm.addCategory(new RestoreCategoryInfo("sms.sync", 1, json, null));
        rm.run(progress);
        rm.addCategory(new RestoreCategoryInfo("sms.sync", 1, json, null));
        rm.run(progress);

        assertEquals(1, DatabaseUtils.queryNumEntries(contacts.db, "raw_contacts", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(sms.db, "sms", "body=?", new String[]{"Twice"}));
    }

    @Test
    public void messageWithAFieldTheTargetDoesNotKnowIsRestored() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        File file = tmp.newFile("sms-extra.json");
        FileUtils.writeStringToFile(file, "{\"messages\":[{\"type\":\"sms\",\"thread\":\"7\",\"sender\":\"+15550100\","
                + "\"body\":\"Newer source\",\"received\":1500000000000,\"direction\":\"IN\","
                + "\"attributes\":[{\"d\":\"1\"}]}]}", StandardCharsets.UTF_8);
        RestoreManager rm = restoreManager();
        rm.addCategory(new RestoreCategoryInfo("sms.sync", 1, file.getAbsolutePath(), null));
        rm.run(progress);

        assertEquals(1, DatabaseUtils.queryNumEntries(sms.db, "sms", "body=? AND address=?", new String[]{"Newer source", "+15550100"}));
    }

    @Test
    public void missingContactsFileIsReported() throws Exception {
        RestoreManager rm = restoreManager();
        rm.setRestoreStandardContacts(true);
        rm.addCategory(new RestoreCategoryInfo("contacts.sync", 2, new File(tmp.getRoot(), "gone.vcf").getAbsolutePath(), null));
        rm.run(progress);

        assertTrue(events.toString(), events.toString().contains("error:java.io.FileNotFoundException"));
    }

    @Test
    public void messagesAreNotWrittenWhileAnotherAppIsDefault() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.othersms");
        RestoreManager rm = restoreManager();
        rm.addCategory(new RestoreCategoryInfo("sms.sync", 1, smsJson("Blocked").getAbsolutePath(), null));
        rm.run(progress);

        assertEquals(0, DatabaseUtils.queryNumEntries(sms.db, "sms", null));
        assertTrue(events.contains("end:messages.sync"));
    }
}
