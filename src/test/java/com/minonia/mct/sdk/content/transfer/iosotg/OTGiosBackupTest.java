package com.minonia.mct.sdk.content.transfer.iosotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.iosotg.mbdb.MbdbRecord;
import com.minonia.mct.sdk.content.transfer.iosotg.mbdb.OTGiosMbdbParser;
import com.minonia.util.LogImpl;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * An iTunes backup folder in the old layout (Manifest.mbdb plus files named by the SHA-1 of
 * "domain-path"), written by the test, read into contacts and messages by OTGiosDB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OTGiosBackupTest {

    private static final String CONTACTS = "Library/AddressBook/AddressBook.sqlitedb";
    private static final String SMS = "Library/SMS/sms.db";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File backup;
    private File dest;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Mct.getInstance().initFileShare(context, new LogImpl());
        backup = tmp.newFolder("backup");
        dest = tmp.newFolder("dest");
    }

    @Test
    public void backupFolderIsReadIntoContactsAndMessages() throws Exception {
        writeContactsDb(new File(backup, sha1("HomeDomain-" + CONTACTS)));
        writeSmsDb(new File(backup, sha1("HomeDomain-" + SMS)));
        writeManifest(new File(backup, "Manifest.mbdb"), true);

        DB_TARGET_SIDE target = new DB_TARGET_SIDE(context);
        OTGiosDB db = new OTGiosDB(context, backup.getAbsolutePath(), "Manifest", dest.getAbsolutePath(), target);
        assertTrue(db.isMainDBopened());
        assertTrue(db.parseDB());
        db.close();
        target.close();

        String vcf = FileUtils.readFileToString(new File(dest, "IosVCfromDB.vcf"), StandardCharsets.UTF_8);
        assertTrue(vcf, vcf.contains("FN:Anna Berg"));
        assertTrue(vcf, vcf.contains("+15550100"));

        JSONArray messages = new JSONObject(FileUtils.readFileToString(new File(dest, "sms.sync.json"),
                StandardCharsets.UTF_8)).getJSONArray("messages");
        assertEquals(2, messages.length());
        JSONObject in = messages.getJSONObject(0);
        assertEquals("Hello from iPhone", in.getString("body"));
        assertEquals("IN", in.getString("direction"));
        assertEquals("+15550100", in.getString("sender"));
        // 10 s after 2001-01-01 is Unix second 978307210
        assertEquals(978307210000L, in.getLong("received"));
        assertEquals("OUT", messages.getJSONObject(1).getString("direction"));
    }

    @Test
    public void mbdbParserKeysFilesByHashAndSkipsFolders() throws Exception {
        writeManifest(new File(backup, "Manifest.mbdb"), true);
        OTGiosMbdbParser parser = new OTGiosMbdbParser(new LogImpl(), backup, "Manifest.mbdb");
        assertTrue(parser.succeeded());
        Map<String, MbdbRecord> files = parser.getResult();
        assertEquals(2, files.size());
        MbdbRecord sms = files.get(sha1("HomeDomain-" + SMS));
        assertNotNull(sms);
        assertEquals("HomeDomain", sms.getDomain());
        assertEquals(SMS, sms.getPath());
        assertEquals(1234L, sms.getSize());
    }

    @Test
    public void truncatedOrForeignManifestFails() throws Exception {
        File manifest = new File(backup, "Manifest.mbdb");
        writeManifest(manifest, false);
        assertFalse(new OTGiosMbdbParser(new LogImpl(), backup, "Manifest.mbdb").succeeded());

        FileUtils.writeByteArrayToFile(manifest, "mbdx\u0005\u0000".getBytes(StandardCharsets.ISO_8859_1));
        assertFalse(new OTGiosMbdbParser(new LogImpl(), backup, "Manifest.mbdb").succeeded());

        // no manifest and no Manifest.db: nothing is opened and nothing is parsed
        manifest.delete();
        DB_TARGET_SIDE target = new DB_TARGET_SIDE(context);
        OTGiosDB db = new OTGiosDB(context, backup.getAbsolutePath(), "Manifest", dest.getAbsolutePath(), target);
        assertFalse(db.isMainDBopened());
        assertFalse(db.parseDB());
        target.close();
    }

    private static void writeContactsDb(File file) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Middle TEXT,"
                + " Prefix TEXT, Suffix TEXT, Note TEXT, Nickname TEXT, Organization TEXT, Department TEXT,"
                + " JobTitle TEXT, Birthday TEXT)");
        db.execSQL("CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER,"
                + " identifier INTEGER, label INTEGER, value TEXT)");
        db.execSQL("CREATE TABLE ABMultiValueLabel (value TEXT)");
        db.execSQL("INSERT INTO ABPerson (ROWID, First, Last) VALUES (1, 'Anna', 'Berg')");
        db.execSQL("INSERT INTO ABMultiValueLabel (rowid, value) VALUES (1, '_$!<Mobile>!$_')");
        db.execSQL("INSERT INTO ABMultiValue (record_id, property, label, value) VALUES (1, 3, 1, '+15550100')");
        db.close();
    }

    private static void writeSmsDb(File file) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT)");
        db.execSQL("CREATE TABLE message (ROWID INTEGER PRIMARY KEY, guid TEXT, text TEXT, handle_id INTEGER,"
                + " subject TEXT, account TEXT, date INTEGER, date_read INTEGER, date_delivered INTEGER,"
                + " is_from_me INTEGER, cache_has_attachments INTEGER, cache_roomnames TEXT)");
        db.execSQL("INSERT INTO handle (ROWID, id) VALUES (1, '+15550100')");
        db.execSQL("INSERT INTO message (guid, text, handle_id, date, is_from_me, cache_has_attachments)"
                + " VALUES ('g1', 'Hello from iPhone', 1, 10, 0, 0)");
        db.execSQL("INSERT INTO message (guid, text, handle_id, date, is_from_me, cache_has_attachments)"
                + " VALUES ('g2', 'Hi back', 1, 20, 1, 0)");
        db.close();
    }

    /**
     * Header, one folder record and two file records; a truncated manifest stops in the middle of
     * the last record.
     */
    private static void writeManifest(File file, boolean complete) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{'m', 'b', 'd', 'b', 5, 0});
        record(out, "HomeDomain", "Library/SMS", 0x41ED, 0, 0);
        record(out, "HomeDomain", CONTACTS, 0x81A4, 4096, 1);
        record(out, "HomeDomain", SMS, 0x81A4, 1234, 0);
        byte[] data = bytes.toByteArray();
        if (!complete) {
            byte[] cut = new byte[data.length - 10];
            System.arraycopy(data, 0, cut, 0, cut.length);
            data = cut;
        }
        FileUtils.writeByteArrayToFile(file, data);
    }

    private static void record(DataOutputStream out, String domain, String path, int mode, long size,
                               int properties) throws IOException {
        string(out, domain);
        string(out, path);
        out.writeShort(0xFFFF); // no link target
        string(out, "0123456789abcdef0123"); // data hash
        out.writeShort(0xFFFF); // no encryption key
        out.writeShort(mode);
        out.writeLong(42); // inode
        out.writeInt(501);
        out.writeInt(501);
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(3);
        out.writeLong(size);
        out.writeByte(4); // protection class
        out.writeByte(properties);
        for (int i = 0; i < properties; i++) {
            string(out, "com.apple.backup");
            string(out, "x");
        }
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }

    private static String sha1(String s) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
