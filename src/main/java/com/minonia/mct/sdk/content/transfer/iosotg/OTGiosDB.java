/*
 * Turns an iOS backup folder into pending transfer items by finding backup files through a Files
 * table that maps each relativePath to its fileID, then reading the photo, contacts, messages and
 * call history databases found there. The constructor either rebuilds that table from a legacy
 * .mbdb manifest into a local database or opens the backup's own .db manifest, and parseDB then
 * runs the four extractors either in parallel threads or one after another. Each extractor finds
 * its source database through getRealFilename and buildFileNameFromFileID, opens it with the inner
 * helper, writes vCard or JSON output under the destination root and records the result in the DB
 * passed in. The bCorrupted flag is shared by all helpers: each open resets it and the corruption
 * handler sets it.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.mct.sdk.content.extraction.messages.call.CallClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.iosotg.mbdb.MbdbRecord;
import com.minonia.mct.sdk.content.transfer.iosotg.mbdb.OTGiosMbdbParser;
import com.minonia.p2p.containers.Item;
import com.minonia.storage.util.IOUtils;
import com.minonia.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;

public class OTGiosDB {

    /**
     * Schema of the manifest table that maps each backup fileID to its domain and relativePath;
     * getRealFileID and getRealFilename query it through mDB.
     */
    private static final String TABLE_FILES_NAME = "Files";
    private static final String COLUMN_FILE_ID = "fileID";
    private static final String COLUMN_DOMAIN = "domain";
    private static final String COLUMN_REL_PATH = "relativePath";
    private static final String COLUMN_FLAGS = "flags";
    private static final String COLUMN_FILE_BLOB = "file";

    /**
     * Used only when the table is rebuilt from a .mbdb manifest; flags and file are filled with 0
     * for every row.
     */
    private static final String CREATE_TABLE_FILES = "CREATE TABLE " + TABLE_FILES_NAME
            + " ( " + COLUMN_FILE_ID + " text PRIMARY KEY, " + COLUMN_DOMAIN + " text, "
            + COLUMN_REL_PATH + " text, " + COLUMN_FLAGS + " integer, "
            + COLUMN_FILE_BLOB + " blob" + " ); ";

    private static final String TAG = "MCTSDK-OTG-OTGiosDB";
    private static final String DDLM = ":\t";
    private static final String Q_DLM = ", ";
    /**
     * Path separator used both to end folder names and to join the two-character subfolder with a
     * fileID.
     */
    private static final String F_DLM = File.separator;

    /**
     * Prefix that turns a photo database directory and file name into the relativePath stored in
     * the manifest, e.g. Media/DCIM/100APPLE/IMG_0001.JPG.
     */
    private static final String DST_MEDIA_ROOT_FOLDER = "Media/";
    /**
     * Upper-case extensions joined by commas; isValidExtension tests membership with
     * String.contains, and IMG_EXTN ends with a comma so that IMG_EXTN + MOV_EXTN stays one
     * comma-separated list.
     */
    private static final String IMG_EXTN = ".JPG,.PNG,.HEIC,";
    private static final String MOV_EXTN = ".MOV,.MP4,.M4V,.3GP";

    /**
     * File name, under the destination root, of the contact output written by the default
     * extraction; also used as the item name of the pending contacts entry.
     */
    private static final String CONTACT_VCARDS = "IosVCfromDB.vcf";

    /**
     * Fragment matched with LIKE '%...%' against relativePath to find the contacts database among
     * the backup files; the other *_DB_PATTERN constants are used the same way.
     */
    private static final String CONTACTS_DB_PATTERN = "/AddressBook.";

    /**
     * Columns of the person table read for each contact; ROWID links a person to its multivalue
     * rows.
     */
    private static final String CTDB_PERSON_TABLE = "ABPerson";
    private static final String CTDB_PERSON_COLUMN_ROWID = "ROWID";
    private static final String CTDB_PERSON_COLUMN_FIRST = "First";
    private static final String CTDB_PERSON_COLUMN_LAST = "Last";
    private static final String CTDB_PERSON_COLUMN_MIDDLE = "Middle";
    private static final String CTDB_PERSON_COLUMN_PREFIX = "Prefix";
    private static final String CTDB_PERSON_COLUMN_SUFFIX = "Suffix";
    private static final String CTDB_PERSON_COLUMN_NOTE = "Note";
    private static final String CTDB_PERSON_COLUMN_NICKNAME = "Nickname";
    private static final String CTDB_PERSON_COLUMN_ORG = "Organization";
    private static final String CTDB_PERSON_COLUMN_DEPT = "Department";
    private static final String CTDB_PERSON_COLUMN_JOB = "JobTitle";
    private static final String CTDB_PERSON_COLUMN_BDAY = "Birthday";

    /**
     * Multivalue rows hold phones, emails, addresses and URLs for a person; record_id points to
     * the person ROWID and label to a row of the label table.
     */
    private static final String CTDB_MULTIV_TABLE = "ABMultiValue";
    private static final String CTDB_MULTIV_COLUMN_RECID = "record_id";
    private static final String CTDB_MULTIV_COLUMN_PROPERTY = "property";
    private static final String CTDB_MULTIV_COLUMN_LABEL = "label";
    /**
     * Qualified with the table name because both joined tables have a value column; the alias
     * match_value is what the detail loop reads.
     */
    private static final String CTDB_MULTIV_COLUMN_VALUE = "ABMultiValue.value";
    private static final String CTDB_MULTIV_COLUMN_ALIAS = "match_value";

    private static final String CTDB_MULTIVLBL_TABLE = "ABMultiValueLabel";
    private static final String CTDB_MULTIVLBL_COLUMN_ROWID = "ABMultiValueLabel.rowid";
    private static final String CTDB_MULTIVLBL_COLUMN_VALUE = "ABMultiValueLabel.value";
    private static final String CTDB_MULTIVLBL_COLUMN_ALIAS = "label_value";

    /**
     * Label strings compared exactly, with contentEquals, against the label text of a multivalue
     * to choose telephone, email, address and URL types.
     */
    private static final String phoneTypeWork = "_$!<Work>!$_";
    private static final String phoneTypeHome = "_$!<Home>!$_";
    private static final String phoneTypeMobile = "_$!<Mobile>!$_";
    private static final String phoneTypeHomePage = "_$!<HomePage>!$_";
    private static final String phoneTypePager = "_$!<Pager>!$_";
    private static final String phoneTypeOther = "_$!<Other>!$_";
    private static final String phoneTypeHomeFax = "_$!<HomeFAX>!$_";
    private static final String phoneTypeWorkFax = "_$!<WorkFAX>!$_";
    private static final String phoneTypeOtherFax = "_$!<OtherFAX>!$_";
    /**
     * VOICE is matched as a label too and maps to the VOICE and PREF telephone types.
     */
    private static final String phoneTypeVoice = "VOICE";
    private static final String phoneTypeCompany = "COMPANY";
    private static final String phoneTypeXOther = "X-OTHER";
    private static final String phoneTypeXCustom = "X-CUSTOM";

    /**
     * Decides whether a contact multivalue without '@' is a phone number: optional leading #, * or
     * spaces, an optional + and digits part, an optional parenthesised digits part, then digits,
     * dashes, spaces or dots that start and end with a digit. For example +1 (555) 123-4567
     * matches; a value with letters does not and is stored as a URL.
     */
    private static final Pattern MORE_PHONE = Pattern.compile("([\\# \\*]*)?(\\+[0-9]+[\\- \\.]*)?" +
            "(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]+[0-9])([\\# \\*]*)?");

    private static final String SMS_DB_PATTERN = "/sms.";

    /**
     * Column aliases of the message query; the loop reads every value by these names rather than
     * by position.
     */
    private static final String SMSQRESCOL_ROWID = "RowID";
    private static final String SMSQRESCOL_REMPH = "RemotePhone";
    private static final String SMSQRESCOL_MYPHO = "MyPhone";
    private static final String SMSQRESCOL_TYPE = "Type";
    private static final String SMSQRESCOL_EPOCH = "Epoch";
    private static final String SMSQRESCOL_DATEREAD = "DateRead";
    private static final String SMSQRESCOL_DATEDELIV = "DateDeliv";
    private static final String SMSQRESCOL_SUBJECT = "Subject";
    private static final String SMSQRESCOL_BODY = "Text";
    private static final String SMSQRESCOL_MSGID = "msgID";
    private static final String SMSQRESCOL_HASATT = "HasAttachment";
    private static final String SMSQRESCOL_ATTID = "AttachmentID";
    private static final String SMSQRESCOL_MMSFN = "mmsFname";
    private static final String SMSQRESCOL_MMSGN = "mmsGroupName";

    /**
     * Page size passed to the SMS, MMS and call message stores that turn each record into JSON.
     */
    private static final int PAGE_SIZE = 1024*1024;

    /**
     * Output formats for contact cards; vcWrite chooses the writer by mOutFormat, and any other
     * value falls back to plain vCard text.
     */
    public static final int OUT_FORMAT_VCARD = 1;
    public static final int OUT_FORMAT_XML = 2;
    public static final int OUT_FORMAT_JSON = 3;
    public static final int OUT_FORMAT_HTML = 4;

    /**
     * Set by the corruption handler of every OTGiosDBHelper and reset whenever a helper is built
     * or an extractor starts an open, so it reflects the most recent open. Extractors running in
     * parallel threads all reset and read this one field.
     */
    private boolean bCorrupted = false;
    private boolean bIsContentEncrypted = false;
    private int errCode = 0;
    /**
     * When true, parseDB runs the four extractors in separate minimum-priority threads and joins
     * them; when false it calls them one after another on the caller's thread.
     */
    boolean use_MT = true;
    Thread mediaThread = null, contactThread = null, messagesThread = null, callsThread = null;
    /**
     * Each flag is set true before its thread starts and false by that thread's runnable when its
     * extractor returns.
     */
    boolean mediaThreadRunning = false, contactThreadRunning = false, messagesThreadRunning = false, callsThreadRunning = false;

    /**
     * Photo library table and columns: a positive trashed state skips the asset, and directory
     * plus file name give the manifest relativePath.
     */
    private static final String PHOTOS_TABLE = "ZGENERICASSET";
    private static final String PDB_IMG_COLUMN_RECTRASHED = "ZTRASHEDSTATE";
    private static final String PDB_IMG_COLUMN_SUBFOLDER = "ZDIRECTORY";
    private static final String PDB_IMG_COLUMN_FILENAME = "ZFILENAME";
    private static final String PHOTOS_DB_PATTERN = "/Photos.";
    /**
     * Path of the photo database found by the last parseMediaPhoto run; parseDB clears it and
     * checkForEncryptedMedia reads it, so that check means something only after parseDB.
     */
    private String mediaDBName = null;

    /**
     * Destination registry that receives pending items for media, contacts, messages and call
     * logs.
     */
    private DB mctDb = null;
    private Context mContext;
    /**
     * Manifest database holding the Files table; null when no manifest was found or the .mbdb
     * parse failed.
     */
    private SQLiteDatabase mDB = null;
    private String mDBname;
    private OTGiosDBHelper mHelper;

    /**
     * False for the flat .mbdb layout, where a backup file sits at root/fileID; true for the .db
     * layout, where it sits at root/first two chars of fileID/fileID.
     */
    private boolean bNewSubfolderStructure;
    private String mOutFilename;
    private int mOutFormat;
    /**
     * The contact writer is opened lazily by the first vcWrite call and closed, with this flag
     * reset, in the finally block of each contact extraction.
     */
    private boolean isVCwriterOpened = false;
    private BufferedWriter vcbw;
    /**
     * Output file names of the last message extraction, relative to mDestinRootFolder;
     * mCLLoutFname plays the same role for calls.
     */
    private String mSMSoutFname;
    private String mMMSoutFname;
    private String mMMSATTACHoutFname;
    private String mCLLoutFname;
    /**
     * Folder created under the destination root for MMS attachments during message extraction.
     */
    private String mmsAttachmentsFolderName;

    /**
     * Call history columns are aliased to these names in the call query.
     */
    private static final String CALLLOGS_DB_PATTERN = "/CallHistory.";
    private static final String CALLQRESCOL_ROWID = "Z_PK";
    private static final String CALLQRESCOL_REMPH = "PhoneNum";
    private static final String CALLQRESCOL_DATE = "Date";
    private static final String CALLQRESCOL_TIME = "Time";
    private static final String CALLQRESCOL_DURATION = "DurationSec";
    private static final String CALLQRESCOL_TYPE = "CallTypeGuess";

    /**
     * Extension appended to the srcDB name: .mbdb marks the older manifest format, .db the newer
     * one.
     */
    private static final String OLD_FORMAT_EXTENSION = ".mbdb";
    private static final String NEW_FORMAT_EXTENSION = ".db";

    /**
     * Every 200 manifest rows the bulk insert lets other connections in and logs progress.
     */
    private static final int BULK_INSERT_COUNTER = 200;

    /**
     * Both roots always end with the path separator, added by arrangeFolderName, so file names are
     * appended directly.
     */
    private String mSourceRootFolder;
    private String mDestinRootFolder;

    /**
     * Fetched from the SDK singleton on each call, so logging goes to whatever log the SDK holds
     * at that moment.
     */
    private Log dblog() {
        return Mct.getInstance().getLog();
    }

    /**
     * Resolves the manifest: if srcFolder/srcDB.mbdb exists, its records are parsed and copied
     * into a Files table of a local database named srcDB.db; otherwise srcFolder/srcDB.db is
     * opened as the manifest. If neither exists, the parse fails or the open throws, mDB stays
     * null and isMainDBopened returns false, so parseDB does nothing.
     */
    public OTGiosDB(Context context, String srcFolder, String srcDB, String destinDir, DB mctDB) {
        mContext = context;
        // Normalized first so that srcDB, and later fileIDs, can be appended without a separator
        // check.
        srcFolder = arrangeFolderName(srcFolder);
        mSourceRootFolder = srcFolder;
        // Full path of the manifest without extension; used for the .db lookup and in log lines.
        mDBname = srcFolder + srcDB;

        destinDir = arrangeFolderName(destinDir);
        mDestinRootFolder = destinDir;
        mctDb = mctDB;

        dblog().d(TAG, "constructor(%s)-opener", mDBname);
        String mbdbName = srcDB + OLD_FORMAT_EXTENSION;
        File test = new File(srcFolder + mbdbName);
        if (test.exists()) {
            bNewSubfolderStructure = false;
            OTGiosMbdbParser mbdbParser = new OTGiosMbdbParser(dblog(), new File(srcFolder), mbdbName);
            if (mbdbParser.succeeded()) {
                String CREATE_QUERY = CREATE_TABLE_FILES;
                String ourDBname = srcDB + NEW_FORMAT_EXTENSION;
                dblog().d(TAG, "generate DB=%s, SQL=%s", ourDBname, CREATE_QUERY);
                bCorrupted = false;
                // Built with a bare name, so SQLiteOpenHelper keeps this database in the app's own
                // database folder, not in the backup folder.
                mHelper = new OTGiosDBHelper(mContext, ourDBname);
                if (bCorrupted) {
                    return;
                }
                // Opened writable because the table is dropped and recreated on every
                // construction, which keeps rows of an earlier run out.
                mDB = mHelper.getWritableDatabase();
                mDB.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES_NAME);
                mDB.execSQL(CREATE_QUERY);

                Map<String,MbdbRecord> mbdbRecordMap = mbdbParser.getResult();
                dblog().d(TAG, "about to insert %d records:", mbdbRecordMap.size());

                ContentValues cv = new ContentValues();
                // One transaction for all inserts; the finally block ends it and only a loop that
                // completes marks it successful, so an exception rolls back every row.
                mDB.beginTransaction();
                int recno = 0;
                try {
                    Iterator<String> iter = mbdbRecordMap.keySet().iterator();
                    while(iter.hasNext()) {
                        String fileID = iter.next();
                        // The single ContentValues is reused; all five keys are put on every pass,
                        // so no value carries over from the previous record.
                        cv.put(COLUMN_FILE_ID, fileID);
                        cv.put(COLUMN_DOMAIN, mbdbRecordMap.get(fileID).getDomain());
                        String relPath = mbdbRecordMap.get(fileID).getPath();
                        cv.put(COLUMN_REL_PATH, relPath);
                        cv.put(COLUMN_FLAGS, 0);
                        cv.put(COLUMN_FILE_BLOB, 0);
                        // fileID is the primary key; insert returns -1 on a conflict or error,
                        // which is only logged, and the loop goes on.
                        long newRow = mDB.insert(TABLE_FILES_NAME, null, cv);
                        if (newRow <= 0) {
                            dblog().w(TAG, "\t.unable to insert fileID=%s into localDB=%s!!!", fileID, ourDBname);
                        }
                        recno++;
                        if ((recno % BULK_INSERT_COUNTER) == 0) {
                            // Lets a waiting thread take the database without ending the
                            // transaction; happens at rows 200, 400, 600 and so on.
                            mDB.yieldIfContendedSafely();
                            dblog().d(TAG, "\t.rec=%d with fileID=%s, relPath=%s", recno, fileID, relPath);
                        }
                    }
                    mDB.setTransactionSuccessful();
                } finally {
                    mDB.endTransaction();
                }
            } else {
                dblog().w(TAG, "\t.MBDB parser produced no results. Also check the log for exceptions");
                // A null mDB makes isMainDBopened false, so parseDB returns false at once.
                mDB = null;
            }
        } else {
            String fName = mDBname + NEW_FORMAT_EXTENSION;
            test = new File(fName);
            if (test.exists()) {
                // The .db manifest already has a Files table, so it is opened as it is; backup
                // files then live in two-character subfolders.
                bNewSubfolderStructure = true;
                try {
                    bCorrupted = false;
                    // Given a full path, the helper opens this file where it lies.
                    mHelper = new OTGiosDBHelper(mContext, fName);
                    // If opening throws, the catch returns with mDB still null.
                    mDB = mHelper.getReadableDatabase();
                } catch (Exception e) {
                    dblog().i(TAG, "\t.constructor(db):: ", e.getMessage());
                    return;
                }

            } else {
                dblog().d(TAG, "unable to locate db=%s!!", fName);
            }
        }

    }

    /**
     * Returns a folder name ending in the separator: null or empty becomes ./, /data/backup
     * becomes /data/backup/, and a name already ending in it is kept.
     */
    private String arrangeFolderName(String fName) {
        String res = null;
        if (TextUtils.isEmpty(fName)) {
            res = "." + F_DLM;
        } else {
            if (fName.endsWith(F_DLM)) {
                res = fName;
            } else {
                res = fName + F_DLM;
            }
        }
        return res;
    }

    /**
     * Closes only the manifest database; each extractor closes its own source database. A second
     * call finds mDB null and does nothing.
     */
    public synchronized void close() {
        if(mDB != null) {
            mDB.close();
            mDB = null;
            dblog().d(TAG, "close (%s)", mDBname);
        }
        return;
    }

    /**
     * True only while the manifest is open and the last helper open did not report corruption;
     * since every extractor resets bCorrupted, this reflects the latest open.
     */
    public synchronized boolean isMainDBopened() {
        return (null != mDB) && !bCorrupted;
    }

    /**
     * Closes the manifest if the object is collected while it is still open.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }


    /**
     * Checks the manifest, runs the encryption probe, then the four extractors. Returns false when
     * the manifest is not open or the probe reports encryption, otherwise true, even if an
     * extractor failed, since each catches its own errors. Each call first clears mediaDBName,
     * bCorrupted and bIsContentEncrypted.
     */
    public boolean parseDB() {
        mediaDBName = null;
        bCorrupted = bIsContentEncrypted = false;
        if (!isMainDBopened()) {
            return false;
        }
        // checkIfBackupIsEncrypted returns false on each of its paths, so execution reaches the
        // extraction branch.
        if(checkIfBackupIsEncrypted()) {
            bIsContentEncrypted = true;
            return false;
        } else {
            bIsContentEncrypted = false;
            if(use_MT) {
                // Each extractor gets its own thread; they share mDB for manifest lookups and the
                // bCorrupted flag, and each opens its own source database.
                mediaThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dblog().d(TAG, "CONTENT-SCAN: Enter Media Extraction Thread");
                        parseMediaPhoto();
                        dblog().d(TAG, "CONTENT-SCAN: Exit Media Extraction Thread");
                        mediaThreadRunning = false;
                    }
                });
                mediaThreadRunning = true;
                mediaThread.setPriority(Thread.MIN_PRIORITY);
                mediaThread.start();

                contactThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dblog().d(TAG, "CONTENT-SCAN: Enter Contact Extraction Thread");
                        extractContactsVCard();
                        dblog().d(TAG, "CONTENT-SCAN: Exit Contact Extraction Thread");
                        contactThreadRunning = false;
                    }
                });
                contactThreadRunning = true;
                contactThread.setPriority(Thread.MIN_PRIORITY);
                contactThread.start();

                messagesThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dblog().d(TAG, "CONTENT-SCAN: Enter Messages Extraction Thread");
                        extractSMSmsgs();
                        dblog().d(TAG, "CONTENT-SCAN: Exit Messages Extraction Thread");
                        messagesThreadRunning = false;
                    }
                });
                messagesThreadRunning = true;
                messagesThread.setPriority(Thread.MIN_PRIORITY);
                messagesThread.start();

                callsThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dblog().d(TAG, "CONTENT-SCAN: Enter Calls Extraction Thread");
                        extractCallLogs();
                        dblog().d(TAG, "CONTENT-SCAN: Exit Calls Extraction Thread");
                        callsThreadRunning = false;
                    }
                });
                callsThreadRunning = true;
                callsThread.setPriority(Thread.MIN_PRIORITY);
                callsThread.start();

                // Waits for all four threads; the join order does not change the result because
                // each join only blocks until that thread ends.
                try {
                    dblog().d(TAG, "CONTENT-SCAN: Checking if Media thread is finished");
                    if(mediaThread != null) mediaThread.join();

                    dblog().d(TAG, "CONTENT-SCAN: Checking if Messages thread is finished");
                    if(messagesThread != null) messagesThread.join();

                    dblog().d(TAG, "CONTENT-SCAN: Checking if Calls thread is finished");
                    if(callsThread != null) callsThread.join();

                    dblog().d(TAG, "CONTENT-SCAN: Checking if Contacts thread is finished");
                    if(contactThread != null) contactThread.join();
                } catch (InterruptedException e) {
                    dblog().d(TAG, "CONTENT-SCAN: ALL extraction thread was interrupted", e);
                    return !bCorrupted;
                }
                dblog().d(TAG, "CONTENT-SCAN: All Extraction Controller Threads Ended(2)");
            } else {
                parseMediaPhoto();
                extractContactsVCard();
                extractSMSmsgs();
                extractCallLogs();
            }
        }
        return true;
    }

    /**
     * Returns false only when parseMediaPhoto found a photo database and the probe opened it
     * without a corruption report; with no photo database recorded it returns true.
     */
    public boolean checkForEncryptedMedia() {

        dblog().i(TAG, "checkForEncryptedMedia() check : " + mediaDBName);
        if(mediaDBName != null) {
            if(!checkForEncryptedDB(mediaDBName)) {
                dblog().i(TAG, "checkForEncryptedMedia() check false");
                return false;
            }
        }
        dblog().i(TAG, "checkForEncryptedMedia() check true");
        return true;
    }

    /**
     * Finds the contacts, messages, call and photo databases and tries to open each through
     * checkForEncryptedDB, logging what it finds. Every path returns false, whatever the probes
     * report. A missing database gives a null name; the local mediaDBName hides the field, so the
     * field is not changed here.
     */
    private boolean checkIfBackupIsEncrypted() {

        String contactsDBName, messagesDBName, callsDBName, mediaDBName;

        dblog().d(TAG, "checkIfBackupIsEncrypted()");
        contactsDBName = getRealFilename(CONTACTS_DB_PATTERN);
        if (TextUtils.isEmpty(contactsDBName)) {
            dblog().i(TAG, "\t. Unable to find Contacts in the set!");
        }
        dblog().d(TAG, "checkIfBackupIsEncrypted() contacts : " + contactsDBName);
        if(checkForEncryptedDB(contactsDBName)) {
            dblog().d(TAG, "checkIfBackupIsEncrypted() contacts Encrypted but OK");
        }
        dblog().d(TAG, "checkIfBackupIsEncrypted() contacts OK : SMS : " + contactsDBName);
        messagesDBName = getRealFilename(SMS_DB_PATTERN);
        if (TextUtils.isEmpty(messagesDBName)) {
            dblog().i(TAG, "\t. Unable to find SMS in the set!");
        }
        if(checkForEncryptedDB(messagesDBName)) {
            dblog().d(TAG, "checkIfBackupIsEncrypted() SMS Encrypted but OK");
        }
        dblog().d(TAG, "checkIfBackupIsEncrypted() SMS OK : calls : " + messagesDBName);
        callsDBName = getRealFilename(CALLLOGS_DB_PATTERN);
        if (TextUtils.isEmpty(callsDBName)) {
            dblog().i(TAG, "\t. Unable to find CallLogs in the set!");
        }
        if(checkForEncryptedDB(callsDBName)) {
            dblog().d(TAG, "checkIfBackupIsEncrypted() Calllogs Encrypted but OK");
        }
        dblog().d(TAG, "checkIfBackupIsEncrypted() calls OK : photos : " + callsDBName);
        mediaDBName = getRealFilename(PHOTOS_DB_PATTERN);
        if (TextUtils.isEmpty(mediaDBName)) {
            dblog().i(TAG, "\t. Unable to find Photos in the set!");
        }
        if(checkForEncryptedDB(mediaDBName)) {
            dblog().d(TAG, "checkIfBackupIsEncrypted() photos Encrypted but OK");
            return false;
        }
        dblog().d(TAG, "checkIfBackupIsEncrypted() : ALL GOOD");
        return false;
    }

    /**
     * Opens the named database and returns true if the corruption handler fired during the open.
     * Any other exception is logged and yields false. A null name makes SQLiteOpenHelper open an
     * in-memory database, which also yields false.
     */
    private boolean checkForEncryptedDB(String ourDBname) {
        SQLiteDatabase chDB = null;
        try {
            bCorrupted = false;
            OTGiosDBHelper ch = new OTGiosDBHelper(mContext, ourDBname);
            chDB = ch.getReadableDatabase();
            if(bCorrupted) {
                dblog().d(TAG, "checkForEncryptedDB() : encrypted(1)");
                return true;
            }
            dblog().d(TAG, "checkForEncryptedDB() : successfully opened db=%s" + ourDBname);
        } catch (Exception e) {
            dblog().i(TAG, "checkForEncryptedDB():: " + e.getMessage());
        } finally {
            // Closed before the flag check so the probe leaves no handle open; the return inside
            // finally replaces the result of the try block.
            IOUtils.closeQuietly(chDB);
            if(bCorrupted) {
                dblog().d(TAG, "checkForEncryptedDB() : encrypted(2)");
                return true;
            }
            dblog().d(TAG, "checkForEncryptedDB() : OK");
        }
        return false;
    }

    /**
     * Reads every asset row of the photo database and registers each image or video present in the
     * backup as a pending item, numbered from 1 in accepted order. A row is skipped when its
     * extension is not listed, it is trashed, its path has no single manifest match, or its backup
     * file is missing or empty.
     */
    public void parseMediaPhoto() {
        dblog().d(TAG, "\t.parseMediaPhoto()-enter()");
        String ourDBname = getRealFilename(PHOTOS_DB_PATTERN);
        if (TextUtils.isEmpty(ourDBname)) {
            dblog().i(TAG, "\t. Unable to find '%%%s%%' in the set!", PHOTOS_DB_PATTERN);
            return;
        }
        // Recorded before opening so that checkForEncryptedMedia can probe the same file later.
        mediaDBName = ourDBname;
        SQLiteDatabase chDB =null;
        Cursor cursor = null;
        int cYes = 0;
        Item cPend;
        try {
            bCorrupted = false;
            OTGiosDBHelper ch = new OTGiosDBHelper(mContext, ourDBname);
            chDB = ch.getReadableDatabase();
            if(bCorrupted) {
                return;
            }
            dblog().d(TAG, "\t.successfully opened db=%s", ourDBname);
            // Typed null so the seven-argument query overload is chosen; with no selection,
            // grouping or order, every row comes back in table order.
            final String NULL = null;
            final String[] argv = {
                    PDB_IMG_COLUMN_RECTRASHED,
                    PDB_IMG_COLUMN_SUBFOLDER,
                    PDB_IMG_COLUMN_FILENAME
            };
            cursor = chDB.query(PHOTOS_TABLE, argv, NULL, null, NULL, NULL, NULL);
            if (null != cursor) {
                dblog().d(TAG, "\t.queried photo db table=%s. Got=%d rows.", PHOTOS_TABLE, cursor.getCount());
                int recno = 0;
                while (cursor.moveToNext()) {
                    recno++;
                    String imgNam = cursor.getString(cursor.getColumnIndex(PDB_IMG_COLUMN_FILENAME));
                    // IMG_EXTN + MOV_EXTN forms one list of seven extensions, so this filter keeps
                    // both images and videos.
                    if(!isValidExtension(imgNam, IMG_EXTN + MOV_EXTN)) {
                        dblog().i(TAG, "\t.filtered out %s as an image. skip row=%d", imgNam, recno);
                        continue;
                    }
                    int delState  = cursor.getInt(cursor.getColumnIndex(PDB_IMG_COLUMN_RECTRASHED));
                    if(delState > 0) {
                        dblog().i(TAG, "\t.%s marked as TRASHED. skip row=%d", imgNam, recno);
                        continue;
                    }
                    // Example: directory DCIM/100APPLE and file IMG_0001.JPG give
                    // Media/DCIM/100APPLE/IMG_0001.JPG, which must equal a relativePath in the
                    // manifest.
                    String relPath = DST_MEDIA_ROOT_FOLDER
                                            + cursor.getString(cursor.getColumnIndex(PDB_IMG_COLUMN_SUBFOLDER))
                                            + F_DLM + imgNam;
                    String fileID = getRealFileID(relPath);
                    if(fileID == null) {
                        dblog().i(TAG, "\t.%d. relativePath=%s yield empty cursor!", recno, relPath);
                        continue;
                    }
                    // Path of the actual media file inside the backup, built from its fileID for
                    // the current layout.
                    String mediaFileName = buildFileNameFromFileID(mSourceRootFolder, fileID);
                    File f = new File(mediaFileName);
                    if (!f.exists() || f.length() <= 0)
                    {
                        dblog().d (TAG, "\t.media file %s may be empty or not exists!", mediaFileName);
                        continue;
                    }
                    cYes++;
                    // cYes counts only accepted rows, so item sequence numbers have no gaps for
                    // skipped rows.
                    cPend = new Item(fileID, relPath, "pending", f.length(), cYes);
                    cPend.setServerPath(mediaFileName);
                    DB.getMimeType(relPath);
                    // relPath ends with the same extension as imgNam; an image extension goes to
                    // photos.sync, and anything else that passed the first filter, a video
                    // extension, goes to videos.sync.
                    boolean isImage =  isValidExtension(relPath, IMG_EXTN);
                    if(isImage) {
                        mctDb.insertPendingItem(cPend, "photos.sync", true);
                    } else {
                        mctDb.insertPendingItem(cPend, "videos.sync", true);
                    }
                }
                dblog().d(TAG, "\t.Done parsing. Processed %d rows.", cYes);
            }
        } catch (Exception e) {
            dblog().i(TAG, "\t.parseMediaPhoto():: ", e.getMessage());
        } finally {
            OTGiosUtil.closeCursor(cursor);
            IOUtils.closeQuietly(chDB);
            if(bCorrupted) {
                return;
            }
            dblog().d(TAG, "\t.parseMediaPhoto()-exit()");
        }
    }

    /**
     * Looks up the fileID whose relativePath equals the argument exactly, through a bound
     * parameter. Returns null for an empty path, for no match, and also for two or more matches,
     * since only a single match is accepted.
     */
    private String getRealFileID(String relativePath) {
        String result = null;
        if(!TextUtils.isEmpty(relativePath)) {
            StringBuilder query = new StringBuilder("SELECT").append(" * FROM ").append(TABLE_FILES_NAME)
                    .append(" WHERE ").append(COLUMN_REL_PATH).append(" = ?");
            dblog().d(TAG, "\t.get fileID from mDB. query=%s", query.toString());
            Cursor cursor = mDB.rawQuery(query.toString(), new String[]{relativePath});
            if (null == cursor) {
                dblog().i(TAG, "\t.%s yield empty cursor!", relativePath);
            } else {
                if(cursor.getCount() == 1 && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_ID));
                    dblog().d(TAG, "\t.relPath=%s has fileID=%s", relativePath, result);
                } else {
                    dblog().i(TAG, "\t.%s yield %d rows! unable to process.", relativePath, cursor.getCount());
                }
            }
            OTGiosUtil.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Takes the text from the last dot, upper-cases it and tests whether the list contains it as a
     * substring. Example: IMG_0001.heic gives .HEIC, which the list contains. A name shorter than
     * four chars, or one with no dot, yields false.
     */
    private boolean isValidExtension(String fName, String chartable) {
        boolean result = false;
        if(TextUtils.isEmpty(fName) || (fName.length() < 4)) {
            dblog().i(TAG, "\t.not valid (short) path=%s", fName);
            return false;
        }
        int idx = fName.lastIndexOf('.');
        if(idx >= 0) {
            String extn = fName.substring(idx);
            extn = extn.toUpperCase();
            if(chartable.contains(extn)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Old layout: root + fileID. New layout: root + first two chars + separator + fileID, e.g.
     * fileID ab12cd under root /b/ gives /b/ab/ab12cd. In the new layout a fileID of two chars or
     * fewer yields an empty string.
     */
    private String buildFileNameFromFileID(String rootFolder, String fileID) {
        String res = "";
        if(!bNewSubfolderStructure) {
            res += rootFolder + fileID;
        } else {
            if (TextUtils.isEmpty(fileID) || fileID.length() <= 2) {
                dblog().i(TAG, "\t.can NOT build file name from fileID=%s", fileID);
            } else {
                res += rootFolder + fileID.substring(0, 2) + F_DLM + fileID;
            }
        }
        return res;
    }

    /**
     * Returns the text after the last separator, e.g. /b/ab/ab12cd gives ab12cd; empty when the
     * input is empty or has no separator.
     */
    private String getFieldIDFromFilename(String fSpec) {
        String result = "";
        if(!TextUtils.isEmpty(fSpec) && (fSpec.lastIndexOf(F_DLM) >= 0)) {
            result = fSpec.substring(fSpec.lastIndexOf(F_DLM) + 1);
        }
        return result;
    }

    /**
     * Default entry point used by parseDB: per-person extraction into the default vCard file.
     */
    public void extractContactsVCard() {
        String dummyFname = CONTACT_VCARDS;
        extractiOSContactsVCard(dummyFname, OUT_FORMAT_VCARD);
    }

    /**
     * Per-person extraction writing vCard text to the given file name under the destination root.
     */
    public void extractContactsVCard(String xmlFname) {
        extractiOSContactsVCard(xmlFname, OUT_FORMAT_VCARD);
    }

    /**
     * Per-person extraction into the default file name with the chosen output format.
     */
    public void extractContactsVCard(int format) {
        String dummyFname = CONTACT_VCARDS;
        extractiOSContactsVCard(dummyFname, format);
    }

    /**
     * Builds cards from a join of persons and their multivalues, one row per multivalue, so a
     * person with no multivalue rows never appears. Consecutive rows with equal first, middle and
     * last names, compared with areEqual, fold into one card, so persons sharing a full name end
     * in a single card. Writes through vcWrite and registers the output as a contacts item when
     * the file is non-empty.
     */
    public void extractContactsVCard(String outFname, int format) {
        dblog().d(TAG, "\t.extractContactsVCard()-enter(%s, %d)", outFname, format);
        this.mOutFilename = outFname;
        this.mOutFormat = format;
        String contactsDBName = getRealFilename(CONTACTS_DB_PATTERN);
        if (TextUtils.isEmpty(contactsDBName)) {
            dblog().i(TAG, "\t. Unable to find contacts in the set!");
            return;
        }
        SQLiteDatabase chDB = null;
        Cursor cursorVpersons = null;
        int recno = 0;
        try {
            bCorrupted = false;
            OTGiosDBHelper ch = new OTGiosDBHelper(mContext, contactsDBName);
            chDB = ch.getReadableDatabase();
            if(bCorrupted) {
                return;
            }
            dblog().d(TAG, "\t.successfully opened db=%s", contactsDBName);
            String NL = "";
            StringBuilder query = new StringBuilder(400);
            // The WHERE clause pairs each multivalue with its person, and the ORDER BY brings rows
            // of one name together, which the folding loop below needs.
            query.append("SELECT").append(NL).append(" ")
                    .append(CTDB_PERSON_COLUMN_PREFIX).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_SUFFIX).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_FIRST).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_MIDDLE).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_LAST).append(Q_DLM)
                    .append(CTDB_MULTIV_COLUMN_VALUE).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_NOTE).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_NICKNAME).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_ORG).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_DEPT).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_JOB).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_BDAY)
                    .append(" FROM ").append(CTDB_PERSON_TABLE).append(Q_DLM).append(CTDB_MULTIV_TABLE)
                    .append(" WHERE ").append(CTDB_MULTIV_COLUMN_RECID).append("=").append(CTDB_PERSON_COLUMN_ROWID);
            query.append(" ORDER BY ").append(CTDB_PERSON_COLUMN_FIRST).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_LAST).append(Q_DLM)
                    .append(CTDB_MULTIV_COLUMN_VALUE);
            dblog().d(TAG, "QUERY=%s", query.toString());
            cursorVpersons = chDB.rawQuery(query.toString(), null);
            if (null == cursorVpersons) {
                dblog().i(TAG, "\t.exit. queried for contacts, no results, contacts=0");
                return;
            }
            dblog().d(TAG, "\tquery for Contacts yielded %d entries.", cursorVpersons.getCount());
            VCard vCont = new VCard();
            StructuredName sname = new StructuredName();
            String lnam, fmtname, fb, mb, lb;
            String lastfnam, lastmnam, lastlnam;
            fmtname = "";
            lastfnam = lastmnam = lastlnam = null;
            int recID = 1;
            boolean mustProcess = false;
            // rows come sorted by name, one row per multivalue; consecutive rows of one person build one card
            while (cursorVpersons.moveToNext()) {
                fb = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_FIRST));
                mb = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_MIDDLE));
                lb = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_LAST));
                // Rows with neither first nor last name are dropped, together with their
                // multivalues.
                if(TextUtils.isEmpty(fb) && TextUtils.isEmpty(lb)) {
                    continue;
                }
                // A new name triplet closes the current card, written only if one was started, and
                // begins a fresh V3.0 card and structured name.
                if(!areEqual(fb, lastfnam) || !areEqual(mb, lastmnam) || !areEqual(lb, lastlnam)) {
                    if(mustProcess) {
                        vcWrite (vCont);
                        recID++; recno++;
                    }

                    vCont = new VCard(VCardVersion.V3_0);
                    // Example: first Given, middle null, last Family give Given Family, since
                    // concatStr skips null parts.
                    fmtname = concatStr("", fb);
                    fmtname = concatStr(fmtname, mb);
                    fmtname = concatStr(fmtname, lb);
                    dblog().d(TAG,"\t.%d).uniq formatted name=%s", recID, fmtname);
                    sname = new StructuredName();
                    sname.setGiven(fb);
                    sname.setFamily(lb);
                    lastfnam = fb;
                    lastmnam = mb;
                    lastlnam = lb;
                    mustProcess = true;
                }
                String pnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_PREFIX));
                if(!TextUtils.isEmpty(pnam)) {
                    // Prefix and suffix repeat on every row of the person; checking the lists
                    // keeps each once and extends the formatted name only the first time, e.g.
                    // prefix Dr turns Given Family into Dr Given Family.
                    if(!sname.getPrefixes().contains(pnam)) {
                        sname.getPrefixes().add(pnam);
                        dblog().d(TAG, "\t.new prefix, structName=%s", sname.toString());
                        fmtname = concatStr(pnam, fmtname);
                    }
                }
                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_SUFFIX));
                if(!TextUtils.isEmpty(lnam)) {
                    if(!sname.getSuffixes().contains(lnam)) {
                        sname.getSuffixes().add(lnam);
                        dblog().d(TAG, "\t.new suffix, structName=%s", sname.toString());
                        fmtname = concatStr(fmtname, lnam);
                    }
                }

                // Set again on every row so the card carries the name as extended so far.
                vCont.setFormattedName(fmtname);
                vCont.setStructuredName(sname);

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_NICKNAME));
                if(!TextUtils.isEmpty(lnam)) {
                    vCont.setNickname(new String[]{lnam});
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_ORG));
                String dnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_DEPT));
                // Organization and department become one organization with two units when both are
                // present, otherwise whichever one is present.
                if(!TextUtils.isEmpty(lnam) && !TextUtils.isEmpty(dnam)) {
                    vCont.setOrganization(lnam, dnam);
                } else if(!TextUtils.isEmpty(dnam)) {
                    vCont.setOrganization(new String[]{dnam});
                } else if(!TextUtils.isEmpty(lnam)) {
                    vCont.setOrganization(new String[]{lnam});
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_JOB));
                if(!TextUtils.isEmpty(lnam)) {
                    // Title and note repeat on each row of a person; each is added only when the
                    // list does not already contain an equal one.
                    if(!vCont.getTitles().contains(new Title(lnam))) {
                        vCont.addTitle(lnam);
                    }
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_BDAY));
                if(!TextUtils.isEmpty(lnam)) {
                    vCont.setBirthday(new Birthday(lnam));
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_NOTE));
                if(!TextUtils.isEmpty(lnam)) {
                    List<Note> notes = vCont.getNotes();
                    if (notes != null) {
                        if(!notes.contains(new Note(lnam))) {
                            vCont.addNote(lnam);
                        }
                    }
                }

                // the multivalue is classified as email, phone number or URL by its content
                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_MULTIV_COLUMN_VALUE));
                if(!TextUtils.isEmpty(lnam)) {
                    // An '@' after the first char marks an email; a value starting with '@' goes
                    // on to the phone test and, failing it, becomes a URL.
                    if(lnam.indexOf('@') > 0) {
                        Email e = new Email(lnam);
                        List<Email> emails = vCont.getEmails();
                        if (emails != null && !emails.contains(e)) {
                            vCont.addEmail(e);
                        }
                    } else if(MORE_PHONE.matcher(lnam.toLowerCase()).matches()) {
                        Telephone tel = new Telephone(lnam);
                        List<Telephone> phones = vCont.getTelephoneNumbers();
                        if (phones != null && !phones.contains(tel)) {
                            vCont.addTelephoneNumber(tel);
                        }
                    } else {
                        Url u = new Url(lnam);
                        List<Url> urls = vCont.getUrls();
                        if (urls != null && !urls.contains(u)) {
                            vCont.addUrl(u);
                        }
                    }
                }
            }
            // Writes the last card, which no following name change would flush.
            if(mustProcess) {
                vcWrite (vCont);
                recno++;
            }
            // Flushed only if at least one card opened the writer; with no cards no file is
            // created here.
            if(isVCwriterOpened) {
                vcbw.flush();
            }
        } catch (Exception e) {
            dblog().i(TAG, "\t.extractContactsVCard():: ", e.getMessage());
        } finally {
            OTGiosUtil.closeCursor(cursorVpersons);
            IOUtils.closeQuietly(chDB);
            // Closing and clearing the flag lets the next extraction reopen, and so truncate, the
            // output file.
            IOUtils.closeQuietly(vcbw); isVCwriterOpened = false;
            if(bCorrupted) {
                return;
            }
            // The contacts item takes the backup fileID of the contacts database as its ID and the
            // number of cards written as its count.
            String fspec = mDestinRootFolder + mOutFilename;
            File f = new File(fspec);
            if(f.exists() && (f.length() > 0)) {
                String fieldID = getFieldIDFromFilename(contactsDBName);
                long len = f.length();
                Item iCont = new Item(fieldID, CONTACT_VCARDS, "pending", len, recno);
                iCont.setServerPath(fspec);
                mctDb.insertPendingStandardItem("contacts.sync", iCont, true);
            }
            dblog().d(TAG, "\t.extractContactsVCard()-exit()");
        }
    }

    /**
     * Per-person extraction used by parseDB: one card for every row of the person table in ROWID
     * order, with a second query per person for its labeled multivalues. Unlike the grouped
     * variant, a person without names still gets a card and two people with the same name stay
     * separate.
     */
    public void extractiOSContactsVCard(String outFname, int format) {
        dblog().d(TAG, "\t.extractContactsVCard()-enter(%s, %d)", outFname, format);
        this.mOutFilename = outFname;
        this.mOutFormat = format;
        String contactsDBName = getRealFilename(CONTACTS_DB_PATTERN);
        if (TextUtils.isEmpty(contactsDBName)) {
            dblog().i(TAG, "\t. Unable to find contacts in the set!");
            return;
        }
        SQLiteDatabase chDB = null;
        Cursor cursorVpersons = null, cursorVdetails = null;
        int recno = 0;
        try {
            bCorrupted = false;
            OTGiosDBHelper ch = new OTGiosDBHelper(mContext, contactsDBName);
            chDB = ch.getReadableDatabase();
            if(bCorrupted) {
                return;
            }
            dblog().d(TAG, "\t.successfully opened db=%s", contactsDBName);
            String NL = "";
            StringBuilder query = new StringBuilder(400);
            query.append("SELECT").append(NL).append(" ")
                    .append(CTDB_PERSON_COLUMN_ROWID).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_PREFIX).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_SUFFIX).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_FIRST).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_MIDDLE).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_LAST).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_NOTE).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_NICKNAME).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_ORG).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_DEPT).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_JOB).append(Q_DLM)
                    .append(CTDB_PERSON_COLUMN_BDAY)
                    .append(" FROM ").append(CTDB_PERSON_TABLE);
            // ROWID order keeps the card order stable; the rowid read below feeds the per-person
            // multivalue query.
            query.append(" ORDER BY ").append(CTDB_PERSON_COLUMN_ROWID);
            dblog().d(TAG, "QUERY=%s", query.toString());
            cursorVpersons = chDB.rawQuery(query.toString(), null);
            if (null == cursorVpersons) {
                dblog().i(TAG, "\t.exit. queried for contacts, no results, contacts=0");
                return;
            }
            dblog().d(TAG, "\tquery for Contacts yielded %d entries.", cursorVpersons.getCount());
            VCard vCont = new VCard();
            StructuredName sname = new StructuredName();
            String lnam, fb, mb, lb;
            int recID = 1;
            while (cursorVpersons.moveToNext()) {
                int rowid = cursorVpersons.getInt(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_ROWID));
                fb = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_FIRST));
                mb = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_MIDDLE));
                lb = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_LAST));
                VCardVersion v30 = VCardVersion.V3_0;
                vCont = new VCard(v30);
                // The formatted name starts from first, middle and last joined by single spaces;
                // prefix and suffix are added to it below.
                String fmtname = concatStr("", fb);
                fmtname = concatStr(fmtname, mb);
                fmtname = concatStr(fmtname, lb);
                dblog().d(TAG,"\t.%d).Formatted name=%s", recID, fmtname);
                sname = new StructuredName();
                sname.setGiven(fb);
                sname.setFamily(lb);
                String pnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_PREFIX));
                if(!TextUtils.isEmpty(pnam)) {
                    if(!sname.getPrefixes().contains(pnam)) {
                        sname.getPrefixes().add(pnam);
                        dblog().d(TAG, "\t.new prefix, structName=%s", sname.toString());
                        fmtname = concatStr(pnam, fmtname);
                    }
                }
                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_SUFFIX));
                if(!TextUtils.isEmpty(lnam)) {
                    if(!sname.getSuffixes().contains(lnam)) {
                        sname.getSuffixes().add(lnam);
                        dblog().d(TAG, "\t.new suffix, structName=%s", sname.toString());
                        fmtname = concatStr(fmtname, lnam);
                    }
                }
                vCont.setFormattedName(fmtname);
                vCont.setStructuredName(sname);
                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_NICKNAME));
                if(!TextUtils.isEmpty(lnam)) {
                    vCont.setNickname(new String[]{lnam});
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_ORG));
                String dnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_DEPT));
                if(!TextUtils.isEmpty(lnam) && !TextUtils.isEmpty(dnam)) {
                    vCont.setOrganization(lnam, dnam);
                } else if(!TextUtils.isEmpty(dnam)) {
                    vCont.setOrganization(new String[]{dnam});
                } else if(!TextUtils.isEmpty(lnam)) {
                    vCont.setOrganization(new String[]{lnam});
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_JOB));
                if(!TextUtils.isEmpty(lnam)) {
                    if(!vCont.getTitles().contains(new Title(lnam))) {
                        vCont.addTitle(lnam);
                    }
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_BDAY));
                if(!TextUtils.isEmpty(lnam)) {
                    vCont.setBirthday(new Birthday(lnam));
                }

                lnam = cursorVpersons.getString(cursorVpersons.getColumnIndex(CTDB_PERSON_COLUMN_NOTE));
                if(!TextUtils.isEmpty(lnam)) {
                    List<Note> notes = vCont.getNotes();
                    if (notes != null) {
                        if(!notes.contains(new Note(lnam))) {
                            vCont.addNote(lnam);
                        }
                    }
                }

                query = new StringBuilder(400);
                // Joins each multivalue of this person with its label text; only values whose
                // label id has a row in the label table come back, ordered by property then label.
                // rowid is an int read from the cursor, so it is appended to the SQL directly.
                query.append("SELECT").append(NL).append(" ")
                        .append(CTDB_MULTIV_COLUMN_PROPERTY).append(Q_DLM)
                        .append(CTDB_MULTIV_COLUMN_LABEL).append(Q_DLM)
                        .append(CTDB_MULTIVLBL_COLUMN_VALUE).append(" ").append(CTDB_MULTIVLBL_COLUMN_ALIAS).append(Q_DLM)
                        .append(CTDB_MULTIV_COLUMN_VALUE).append(" ").append(CTDB_MULTIV_COLUMN_ALIAS)
                        .append(" FROM ").append(CTDB_MULTIV_TABLE).append(Q_DLM).append(CTDB_MULTIVLBL_TABLE)
                        .append(" WHERE ").append(CTDB_MULTIV_COLUMN_RECID).append(" = ").append(rowid)
                        .append(" AND ").append(CTDB_MULTIVLBL_COLUMN_ROWID).append(" = ").append(CTDB_MULTIV_COLUMN_LABEL);
                query.append(" ORDER BY ").append(CTDB_MULTIV_COLUMN_PROPERTY).append(Q_DLM)
                        .append(CTDB_MULTIV_COLUMN_LABEL);
                dblog().d(TAG, "QUERY=%s", query.toString());
                cursorVdetails = null;
                try {
                    cursorVdetails = chDB.rawQuery(query.toString(), null);
                    if (null == cursorVdetails) {
                        dblog().i(TAG, "\t.exit. queried for contact multivalues, no results");
                    } else {
                        dblog().d(TAG, "\tquery for Contact multivalues yielded %d entries.", cursorVdetails.getCount());
                        while (cursorVdetails.moveToNext()) {
                            int multipropid = cursorVdetails.getInt(cursorVdetails.getColumnIndex(CTDB_MULTIV_COLUMN_PROPERTY));
                            String idx = cursorVdetails.getString(cursorVdetails.getColumnIndex(CTDB_MULTIVLBL_COLUMN_ALIAS));
                            String data = cursorVdetails.getString(cursorVdetails.getColumnIndex(CTDB_MULTIV_COLUMN_ALIAS));
                            // Codes without a case, and 13, add nothing to the card.
                            switch (multipropid) {
                                case 3: { //phone numbers
                                    Telephone tel = new Telephone(data);
                                    // Labels are compared exactly: the Work label gives VOICE and
                                    // WORK, the Mobile label VOICE and CELL, and a label outside
                                    // this chain, such as Other, leaves the number without a type.
                                    if(idx.contentEquals(phoneTypeWork)) {
                                        tel.getTypes().add(TelephoneType.VOICE);
                                        tel.getTypes().add(TelephoneType.WORK);
                                    } else if(idx.contentEquals(phoneTypeVoice)) {
                                        tel.getTypes().add(TelephoneType.VOICE);
                                        tel.getTypes().add(TelephoneType.PREF);
                                    } else if(idx.contentEquals(phoneTypeHome)) {
                                        tel.getTypes().add(TelephoneType.VOICE);
                                        tel.getTypes().add(TelephoneType.HOME);
                                    } else if(idx.contentEquals(phoneTypeMobile)) {
                                        tel.getTypes().add(TelephoneType.VOICE);
                                        tel.getTypes().add(TelephoneType.CELL);
                                    } else if(idx.contentEquals(phoneTypeHomePage)) {
                                        tel.getTypes().add(TelephoneType.PAGER);
                                        tel.getTypes().add(TelephoneType.HOME);
                                    } else if(idx.contentEquals(phoneTypePager)) {
                                        tel.getTypes().add(TelephoneType.PAGER);
                                    } else if(idx.contentEquals(phoneTypeHomeFax)) {
                                        tel.getTypes().add(TelephoneType.FAX);
                                        tel.getTypes().add(TelephoneType.HOME);
                                    } else if(idx.contentEquals(phoneTypeWorkFax)) {
                                        tel.getTypes().add(TelephoneType.FAX);
                                        tel.getTypes().add(TelephoneType.WORK);
                                    } else if(idx.contentEquals(phoneTypeOtherFax)) {
                                        tel.getTypes().add(TelephoneType.FAX);
                                    }
                                    vCont.addTelephoneNumber(tel);
                                } break;
                                case 4: { //emails: work or home
                                    // Only the Work and Home labels set an email type; other
                                    // labels leave it untyped.
                                    Email e = new Email(data);
                                    if(idx.contentEquals(phoneTypeWork)) {
                                        e.getTypes().add(EmailType.WORK);
                                    } else if(idx.contentEquals(phoneTypeHome)) {
                                        e.getTypes().add(EmailType.HOME);
                                    }
                                    vCont.addEmail(e);
                                } break;
                                case 5: { //postal addresses: work or home
                                    Address a = new Address();
                                    if(idx.contentEquals(phoneTypeWork)) {
                                        a.getTypes().add(AddressType.WORK);
                                    } else if(idx.contentEquals(phoneTypeHome)) {
                                        a.getTypes().add(AddressType.HOME);
                                    }
                                    // The whole value goes into the street field; it is not split
                                    // into city or postal code here.
                                    a.setStreetAddress(data);
                                    vCont.addAddress(a);
                                } break;
                                case 13: {
                                } break;
                                case 22: { //URLs
                                    Url u = new Url(data);
                                    if(idx.contentEquals(phoneTypeWork)) {
                                        // URL types are set as the free text work or home.
                                        u.setType("work");
                                    } else if(idx.contentEquals(phoneTypeHome)) {
                                        u.setType("home");
                                    }
                                    vCont.addUrl(u);
                                } break;
                                default: {

                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // a failing multivalue query or row ends the detail scan; the card is still written
                } finally {
                    OTGiosUtil.closeCursor(cursorVdetails);
                }
                vcWrite (vCont);
                recID++;
                // recno counts cards written and becomes the item count of the contacts entry.
                recno++;
            }
            if(isVCwriterOpened) {
                vcbw.flush();
            }
        } catch (Exception e) {
            dblog().i(TAG, "\t.extractContactsVCard():: ", e.getMessage());
        } finally {
            OTGiosUtil.closeCursor(cursorVpersons);
            IOUtils.closeQuietly(chDB);
            IOUtils.closeQuietly(vcbw);  isVCwriterOpened = false;
            if(bCorrupted) {
                return;
            }
            String fspec = mDestinRootFolder + mOutFilename;
            File f = new File(fspec);
            if(f.exists() && (f.length() > 0)) {
                String fieldID = getFieldIDFromFilename(contactsDBName);
                long len = f.length();
                Item iCont = new Item(fieldID, CONTACT_VCARDS, "pending", len, recno);
                iCont.setServerPath(fspec);
                mctDb.insertPendingStandardItem("contacts.sync", iCont, true);
                dblog().d(TAG, "\t.extractContactsVCard()-exit()");
            } else {
                dblog().d(TAG, "\t.extractContactsVCard()-exit()");
            }
        }
    }

    /**
     * Treats null and empty as equal and otherwise compares by content. Examples: (null, "") gives
     * true, ("A", "A") true, ("A", null) false.
     */
    private boolean areEqual(String a, String b) {
        boolean result;
        if(a == b) {
            result = true;
        } else if(TextUtils.isEmpty(a)) {
            result = TextUtils.isEmpty(b);
        } else if(TextUtils.isEmpty(b)) {
            result = TextUtils.isEmpty(a);
        } else {
            result = a.equals(b);
        }
        return result;
    }

    /**
     * Joins two parts with one space and drops null parts. Examples: ("", "Given") gives Given
     * with no leading space, ("Given", null) gives Given, ("Given", "Family") gives Given Family,
     * and two nulls give an empty string.
     */
    private String concatStr(String a, String b) {
        String result;
        if (null == a && null == b) {
            result = "";
        } else if (null == a) {
            result = b;
        } else if (null == b) {
            result = a;
        } else {
            StringBuilder sb = new StringBuilder(a);
            if (a.length() >= 1) {
                sb.append(" ");
            }
            sb.append(b);
            result = sb.toString();
        }
        return result;
    }

    /**
     * Appends one card to the shared writer, opening it on the first call of a run. The FileWriter
     * is not in append mode, so the first card of each run replaces the earlier file. JSON, XML
     * and HTML go through ezvcard per card; any other format writes vCard text without a product
     * id property.
     */
    private boolean vcWrite (VCard vcRec) throws IOException, TransformerException {
        if(!isVCwriterOpened) {
            String fspec = mDestinRootFolder + mOutFilename;
            vcbw = new BufferedWriter(new FileWriter(fspec));
            isVCwriterOpened = true;
            dblog().i(TAG,"\t.vcWrite opened res file=%s", fspec);
        }
        if(OUT_FORMAT_JSON == mOutFormat) {
            Ezvcard.writeJson(vcRec).prodId(false).go(vcbw);
        } else if(OUT_FORMAT_XML == mOutFormat) {
            Ezvcard.writeXml(vcRec).prodId(false).go(vcbw);
        } else if(OUT_FORMAT_HTML == mOutFormat) {
            vcRec.writeHtml(vcbw);
        }   else {
            Ezvcard.write(vcRec).prodId(false).go(vcbw);
        }
        return true;
    }

    /**
     * Default entry point used by parseDB, with fixed output names under the destination root.
     */
    public void extractSMSmsgs() {
        extractSMSmsgs("sms.sync.json", "mms.sync.json", "mms.sync.attachments.zip");
    }

    /**
     * Reads every message row, left-joined with its handle, in ROWID order and routes each to an
     * SMS or an MMS JSON array. A row with an attachment flag of 1 or a room name becomes an MMS;
     * all others are SMS. Both arrays are written by hand as {"messages":[ ... ]} around the JSON
     * each store makes for a message, and each non-empty output file is then registered as a
     * pending item.
     */
    public void extractSMSmsgs(String smsOutFname, String mmsOutFname, String mmsAttachOutFname) {
        // Both stores are created per call; this method uses them only to turn a built Message
        // into JSON.
        SmsClientMessageStore smsMessageStore = new SmsClientMessageStore(dblog(), null, android.os.Build.VERSION.SDK_INT, PAGE_SIZE, 0);
        MmsClientMessageStore mmsMessageStore = new MmsClientMessageStore(mContext, dblog(), null, null, Build.VERSION.SDK_INT, PAGE_SIZE, 0, null);
        this.mSMSoutFname = smsOutFname;
        this.mMMSoutFname = mmsOutFname;
        this.mMMSATTACHoutFname = mmsAttachOutFname;
        // The attachments folder sits directly under the destination root for this run.
        mmsAttachmentsFolderName = mDestinRootFolder + "attachments";
        dblog().d(TAG, "\t.extractSMSmsgs()-enter(%s,%s,%s,%s)", smsOutFname, mmsOutFname, mmsAttachOutFname, mmsAttachmentsFolderName);
        String messagesDBName = getRealFilename(SMS_DB_PATTERN);
        if (TextUtils.isEmpty(messagesDBName)) {
            dblog().i(TAG, "\t. Unable to find SMS in the set!");
            return;
        }
        SQLiteDatabase chDB = null;
        Cursor cursorVpersons = null, cursorVattachments = null;
        int smsrecno = 0, mmsrecno = 0, recno = 0;
        File fileSMS = null, fileMMS = null;
        BufferedWriter smsbw = null;
        BufferedWriter mmsbw = null;
        boolean firstSMS = true;
        boolean firstMMS = true;
        try {
            bCorrupted = false;
            OTGiosDBHelper ch = new OTGiosDBHelper(mContext, messagesDBName);
            chDB = ch.getReadableDatabase();
            if(bCorrupted) {
                return;
            }
            dblog().d(TAG, "\t.successfully opened db=%s", messagesDBName);
            String NL = "";
            StringBuilder query = new StringBuilder(400);
            query.append("SELECT").append(NL).append(" ").append("m.ROWID AS ").append(SMSQRESCOL_ROWID);
            query.append(", h.id AS ").append(SMSQRESCOL_REMPH);
            query.append(", m.account AS ").append(SMSQRESCOL_MYPHO);
            // is_from_me maps to received or sent; any other value gives unknown, which the
            // branches below handle like sent.
            query.append(", CASE m.is_from_me");
            query.append("    WHEN 0 THEN \"received\"");
            query.append("    WHEN 1 THEN \"sent\"");
            query.append("    ELSE \"unknown\"");
            query.append("  END AS ").append(SMSQRESCOL_TYPE);
            query.append(", CASE");
            // Message times become Unix seconds with the same 2001 offset as the call query.
            // Values above 999999999 are first divided by 1000000000; smaller positive values are
            // taken as seconds. Example: 600000000000000000 becomes 600000000, and adding
            // 978307200 gives 1578307200. Zero or less gives NULL.
            query.append("      WHEN m.date > 999999999 THEN (m.date/1000000000) + 978307200");
            query.append("      WHEN m.date > 0 THEN m.date + 978307200");
            query.append("      ELSE NULL");
            query.append("  END AS ").append(SMSQRESCOL_EPOCH);
            query.append(", CASE");
            query.append("      WHEN m.date_read > 999999999 THEN (m.date_read/1000000000) + 978307200");
            query.append("      WHEN m.date_read > 0 THEN m.date_read + 978307200");
            query.append("      ELSE NULL");
            query.append("  END AS ").append(SMSQRESCOL_DATEREAD);
            query.append(", CASE");
            query.append("      WHEN m.date_delivered > 999999999 THEN (m.date_delivered/1000000000) + 978307200");
            query.append("      WHEN m.date_delivered > 0 THEN m.date_delivered + 978307200");
            query.append("      ELSE NULL");
            query.append("  END AS ").append(SMSQRESCOL_DATEDELIV);
            query.append(", m.subject AS ").append(SMSQRESCOL_SUBJECT);
            query.append(", m.text AS ").append(SMSQRESCOL_BODY);
            query.append(", m.guid AS ").append(SMSQRESCOL_MSGID);
            query.append(", m.cache_has_attachments AS ").append(SMSQRESCOL_HASATT);
            query.append(", m.cache_roomnames AS ").append(SMSQRESCOL_MMSGN);
            query.append(" FROM message m");
            // LEFT JOIN keeps messages with no handle; their remote phone is then null.
            query.append("  LEFT JOIN handle h ON h.rowid = m.handle_id");
            query.append(" ORDER BY ").append(SMSQRESCOL_ROWID);
            dblog().d(TAG, "QUERY=%s", query.toString());
            cursorVpersons = chDB.rawQuery(query.toString(), null);
            if (null == cursorVpersons) {
                dblog().i(TAG, "\t.exit. queried for SMS, no results, msg.count=0");
                return;
            }
            dblog().d(TAG, "\tquery for SMS yielded %d entries.", cursorVpersons.getCount());

            String outFilename = mDestinRootFolder + mSMSoutFname;
            fileSMS = new File(outFilename);
            // The output files are truncated and the array opened before the first row; the
            // closing bracket follows only after the loop.
            smsbw = new BufferedWriter(new FileWriter(fileSMS.getAbsoluteFile()));
            smsbw.write("{");
            smsbw.newLine();
            smsbw.write("\"messages\":[");
            dblog().i(TAG, "\t.SMS file opened res file=%s", outFilename);

            outFilename = mDestinRootFolder + mMMSoutFname;
            fileMMS = new File(outFilename);
            mmsbw = new BufferedWriter(new FileWriter(fileMMS.getAbsoluteFile()));
            mmsbw.write("{");
            mmsbw.newLine();
            mmsbw.write("\"messages\":[");
            dblog().i(TAG, "\t.MMS file opened res file=%s", outFilename);

            // Creates the attachments folder; mkdirs does nothing if it already exists.
            File f = new File(mmsAttachmentsFolderName);
            f.mkdirs();

            outFilename = mDestinRootFolder + mMMSATTACHoutFname;
            // Opening the stream creates or truncates the attachments archive file at the
            // destination.
            FileOutputStream attStream = new FileOutputStream (outFilename);
            new BufferedOutputStream (attStream);

            // One pass over all messages; each row is routed once and recno counts every row.
            while (cursorVpersons.moveToNext()) {
                int rowidCol = cursorVpersons.getColumnIndex(SMSQRESCOL_ROWID);
                String rowid = cursorVpersons.getString(rowidCol);
                String csmsMsgID = cursorVpersons.getString(cursorVpersons.getColumnIndex(SMSQRESCOL_MSGID));
                int msidCol = cursorVpersons.getColumnIndex(SMSQRESCOL_REMPH);
                String csmsRPho = cursorVpersons.getString(msidCol);
                int myphoCol = cursorVpersons.getColumnIndex(SMSQRESCOL_MYPHO);
                String csmsMPho = cursorVpersons.getString(myphoCol);
                // Drops a leading p: from the account, e.g. p:+100 becomes +100; the value is used
                // only in the row log below.
                if(csmsMPho != null) {
                    String csms_prefix = "p:";
                    if (csmsMPho.startsWith(csms_prefix)) {
                        csmsMPho = csmsMPho.substring(csms_prefix.length());
                    }
                }
                int csmsTypeCol = cursorVpersons.getColumnIndex(SMSQRESCOL_TYPE);
                String csmsType = cursorVpersons.getString(csmsTypeCol);
                int csmsEpochCol = cursorVpersons.getColumnIndex(SMSQRESCOL_EPOCH);
                String csmsEpoch = cursorVpersons.getString(csmsEpochCol);
                // The epoch alias holds Unix seconds or NULL; it is read as text for the log and
                // as a long for the dates.
                long csmsDate = cursorVpersons.getLong(csmsEpochCol);
                cursorVpersons.getLong(cursorVpersons.getColumnIndex(SMSQRESCOL_DATEREAD));
                long csmsDateDelivered = cursorVpersons.getLong(cursorVpersons.getColumnIndex(SMSQRESCOL_DATEDELIV));
                String csmsSubject = cursorVpersons.getString(cursorVpersons.getColumnIndex(SMSQRESCOL_SUBJECT));
                int csmsTextCol = cursorVpersons.getColumnIndex(SMSQRESCOL_BODY);
                String csmsText = cursorVpersons.getString(csmsTextCol);
                if (null != csmsText) {
                    // drop control characters and the object replacement / specials range
                    final int slen = csmsText.length();
                    char[] dstChar = new char[slen];
                    int i, j;
                    j = 0;
                    csmsText.getChars(0, slen, dstChar, 0);
                    for(i = 0; i < slen; i++) {
                        char c = dstChar[i];
                        if((c < 0x20) || (c >= 0xfffc)) {
                            continue;
                        }
                        dstChar[j++] = c;
                    }
                    csmsText = new String(dstChar, 0, j);
                    // A text made only of removed characters, e.g. a lone U+FFFC, ends as null,
                    // which the MMS paths then treat as having no text.
                    if(csmsText.length() < 1) {
                        csmsText = null;
                    }
                }
                int hasAtt = 0;
                int csmsAtt = cursorVpersons.getColumnIndex(SMSQRESCOL_HASATT);
                hasAtt = cursorVpersons.getInt(csmsAtt);
                // Any flag value other than 1 counts as no attachment.
                if(hasAtt != 1)
                {
                    hasAtt = 0;
                }
                String mmsGN = cursorVpersons.getString(cursorVpersons.getColumnIndex(SMSQRESCOL_MMSGN));
                // Example: a row with flag 1 or a non-null room name goes to mms.sync; a
                // one-to-one text with no attachment goes to sms.sync.
                String fileSection = ((0 != hasAtt) || (null != mmsGN)) ? "mms.sync" : "sms.sync";
                Attribute a;
                Message dbRec = new Message();
                Vector<Attribute> dbAttrRec = dbRec.getAttributeList();
                if(fileSection.equals("sms.sync")) {
                    dbRec.setType(MessageType.SMS.toString());
                    int csmsSubject_Index = cursorVpersons.getColumnIndex(SMSQRESCOL_SUBJECT);
                    if (!cursorVpersons.isNull(csmsSubject_Index)) {
                        csmsSubject = cursorVpersons.getString(csmsSubject_Index);
                        dbRec.setTitle(csmsSubject);
                    }
                    // The body is read again from the column, so the SMS JSON holds the unfiltered
                    // text; the filtered csmsText serves the MMS branch and the log.
                    dbRec.setBody(cursorVpersons.getString(cursorVpersons.getColumnIndex(SMSQRESCOL_BODY)));
                    int csmsremph_Index = cursorVpersons.getColumnIndex(SMSQRESCOL_REMPH);
                    String contact = cursorVpersons.getString(csmsremph_Index);
                    // Whitespace inside the handle is removed, e.g. +1 555 0100 becomes +15550100;
                    // a null handle stays null.
                    contact = StringUtils.deleteWhitespace(contact);

                    // csmsType comes from the CASE in the query and is never null; sent and
                    // unknown both take the outgoing path.
                    if (csmsType.equals("received")) {
                        dbRec.setSender(contact);
                        dbRec.setReceived(new Date(convertToMilliseconds(csmsDate)));
                        dbRec.setDirection(MessageDirection.IN.toString());
                        a = new Attribute();
                        // Fixed attribute set for an incoming SMS, attached to the record before
                        // it is turned into JSON.
                        a.setName("a"); a.setValue("0"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("c"); a.setValue("-1"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("d"); a.setValue("1"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("e"); a.setValue("0"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("g"); a.setValue("0"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("h"); a.setValue("0"); dbAttrRec.add(a);
                    } else {
                        // Outgoing: the remote handle is the only recipient, and the received time
                        // is set to the epoch start.
                        List<String> Tos = dbRec.getRecipientList();
                        Tos.add(contact);
                        dbRec.setSent(new Date(convertToMilliseconds(csmsDate)));
                        dbRec.setReceived(new Date(0));
                        dbRec.setDirection(MessageDirection.OUT.toString());
                        a = new Attribute();
                        a.setName("c"); a.setValue("-1"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("d"); a.setValue("2"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("g"); a.setValue("0"); dbAttrRec.add(a);
                        a = new Attribute();
                        a.setName("h"); a.setValue("0"); dbAttrRec.add(a);
                    }
                    // A comma goes before every entry but the first, so the array stays valid
                    // JSON.
                    String cmaSeg = smsMessageStore.dumpMessageAsJSON(dbRec).toString();
                    if (cmaSeg != null) {
                        if (!firstSMS) {
                            smsbw.write(",");
                        } else {
                            firstSMS = false;
                        }
                        smsbw.newLine();
                        smsbw.write(cmaSeg);
                    }
                    smsrecno++;
                } else if (fileSection.equals("mms.sync")) {
                    dbRec.setType(MessageType.MMS.toString());
                    int csmsSubject_Index = cursorVpersons.getColumnIndex(SMSQRESCOL_SUBJECT);
                    if (!cursorVpersons.isNull(csmsSubject_Index)) {
                        csmsSubject = cursorVpersons.getString(csmsSubject_Index);
                        dbRec.setTitle(csmsSubject);
                    }
                    int csmsremph_Index = cursorVpersons.getColumnIndex(SMSQRESCOL_REMPH);
                    String contact = cursorVpersons.getString(csmsremph_Index);
                    contact = StringUtils.deleteWhitespace(contact);

                    if (csmsType.equals("received")) {
                        dbRec.setSender(contact);
                        dbRec.setDirection(MessageDirection.IN.toString());
                        // MMS times get 0 to 499 random milliseconds added; an outgoing MMS also
                        // gets its delivered time this way.
                        dbRec.setReceived(new Date(convertToMillisecondsAddingRandomSeed(csmsDate)));
                        // Fixed attribute values for an incoming MMS; the outgoing branch sets a
                        // different fixed set.
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.MSG_BOX.attrName, "1"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.M_TYPE.attrName, "132"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.V.attrName, "17"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.RETR_ST.attrName, "128"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.RETR_TXT.attrName, "Your message has been sent."));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.RETR_TXT_CS.attrName, "106"));
                    } else {
                        // An outgoing MMS carries the fixed sender value insert-address-token
                        // instead of a phone number.
                        dbRec.setSender("insert-address-token");
                        dbRec.setDirection(MessageDirection.OUT.toString());
                        dbRec.setSent(new Date(convertToMillisecondsAddingRandomSeed(csmsDate)));
                        dbRec.setReceived(new Date(convertToMillisecondsAddingRandomSeed(csmsDateDelivered)));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.MSG_BOX.attrName, "2"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.EXP.attrName, "604800"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.M_TYPE.attrName, "128"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.V.attrName, "18"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.RR.attrName, "129"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.RESP_ST.attrName, "128"));
                        dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.RESP_TXT.attrName, "Your message has been sent."));
                    }
                    // The message guid becomes M_ID; the other attributes here are the same
                    // constants for every MMS.
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.M_ID.attrName, csmsMsgID));
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CT_T.attrName, "application/vnd.wap.multipart.related"));
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.M_CLS.attrName, "personal"));
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.PRI.attrName, "129"));
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.TR_ID.attrName, "Ar4xpVquEPhbaYLOC"));
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.D_RPT.attrName, "129"));
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.LOCKED.attrName, "0"));

                    // For a group chat, recipients come from the handles of every chat whose
                    // identifier matches the room name through LIKE; the previous cursor is closed
                    // first because the same variable is reused.
                    if (mmsGN != null) {
                        query = new StringBuilder("SELECT h.id AS addr");
                            query.append(" FROM chat c");
                            query.append(" LEFT JOIN chat_handle_join chj ON chj.chat_id = c.ROWID");
                            query.append(" LEFT JOIN handle h ON h.rowid = chj.handle_id");
                            query.append(" WHERE c.chat_identifier LIKE ?");
                        OTGiosUtil.closeCursor(cursorVattachments);
                        cursorVattachments = chDB.rawQuery(query.toString(), new String[]{mmsGN});
                        if (cursorVattachments != null) {
                            while (cursorVattachments.moveToNext()) {
                                String recipient = cursorVattachments.getString(cursorVattachments.getColumnIndex("addr"));
                                if(null != recipient) {
                                    // the remote party of the row is not listed among the group recipients
                                    if (csmsRPho != null && recipient.contentEquals(csmsRPho)) {
                                        continue;
                                    }
                                    dbRec.getRecipientList().add(recipient);
                                }
                            }
                        }
                    }
                    // With no group recipients found, the remote handle of the row becomes the
                    // single recipient; if that is null too, the list stays empty.
                    if(dbRec.getRecipientList().size() == 0) {
                        if(csmsRPho != null) {
                            dbRec.getRecipientList().add(csmsRPho);
                        }
                    }
                    // One entry per recipient: with three recipients TYPES is 151,151,151 and
                    // CHARSETS 106,106,106; with none both are empty strings.
                    int cc = dbRec.getRecipientList().size();
                    String csmsMmsM_TYPE = "";
                    String csmsMmsM_TYPE_CHARSET = "";
                    for (int fi = 0; fi < cc; fi++) {
                        if(fi > 0) {
                            csmsMmsM_TYPE = csmsMmsM_TYPE + ",";
                            csmsMmsM_TYPE_CHARSET = csmsMmsM_TYPE_CHARSET + ",";
                        }
                        csmsMmsM_TYPE += "151";
                        csmsMmsM_TYPE_CHARSET += "106";
                    }
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.TYPES.attrName, csmsMmsM_TYPE));
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CHARSETS.attrName, csmsMmsM_TYPE_CHARSET));

                    long msgByteSize = 0L;
                    String smil = null;
                    // Messages with attachments get a SMIL layout whose header depends on
                    // direction; without attachments a fixed text-only SMIL is used.
                    if (0 != hasAtt) {
                        String att_fn = "filename";
                        String att_mt = "mime_type";
                        String att_tr = "transfer_name";
                        String att_ts = "total_bytes";
                        dbAttrRec.add(createAttribute(MmsClientMessageStore.TEXT_ONLY.attrName, "0"));
                        if (csmsType.equals("received")) {
                            // The SMIL header is opened here; the image and text <par> entries are
                            // appended below, and the closing tags are added after them.
                            smil = smil != null ? smil : "";
                            smil = smil + "<smil><head>"
                                    + "<layout><root-layout/>"
                                    + "<region id=\"Text\" top=\"70%\" left=\"0%\" height=\"30%\" width=\"100%\" fit=\"scroll\"/>"
                                    + "<region id=\"Image\" top=\"0%\" left=\"0%\" height=\"70%\" width=\"100%\" fit=\"meet\"/>"
                                    + "</layout>"
                                    + "</head><body>";
                        } else {
                            smil = smil != null ? smil : "";
                            smil = smil + "<smil><head>"
                                    + "<layout><root-layout width=\"2296px\" height=\"1440px\"/>"
                                    + "<region id=\"Image\" left=\"0\" top=\"0\" width=\"2296px\" height=\"1008px\" fit=\"meet\"/>"
                                    + "<region id=\"Text\" left=\"0\" top=\"1008\" width=\"2296px\" height=\"432px\" fit=\"scroll\"/>"
                                    + "</layout>"
                                    + "</head><body>";
                        }

                        // Attachment rows of this message through the join table; rowid is read
                        // from the cursor as text and appended into the SQL.
                        query = new StringBuilder("SELECT att.").append(att_fn).append(Q_DLM).append("att.").append(att_mt)
                                .append(Q_DLM).append("att.").append(att_tr).append(Q_DLM).append("att.").append(att_ts);
                        query.append(" FROM attachment att");
                        query.append(" LEFT JOIN message_attachment_join maj ON maj.attachment_id = att.ROWID");
                        query.append(" WHERE maj.message_id = ").append(rowid);
                        OTGiosUtil.closeCursor(cursorVattachments);
                        cursorVattachments = chDB.rawQuery(query.toString(), null);

                        if (cursorVattachments != null)
                        {
                            while (cursorVattachments.moveToNext())
                            {
                                int iFn = cursorVattachments.getColumnIndex(att_fn);
                                int iMt = cursorVattachments.getColumnIndex(att_mt);
                                int iTr = cursorVattachments.getColumnIndex(att_tr);
                                int iTs = cursorVattachments.getColumnIndex(att_ts);

                                String aFname = cursorVattachments.getString(iFn);
                                String aMtype = cursorVattachments.getString(iMt);
                                String aTransferName = cursorVattachments.getString(iTr);
                                int len = cursorVattachments.getInt(iTs);
                                // Stored names may start with ~/; removing it gives the
                                // relativePath form used in the manifest, e.g. ~/x/y.jpeg becomes
                                // x/y.jpeg.
                                if (aFname != null && aFname.startsWith("~/"))
                                {
                                    aFname = aFname.substring(2);
                                }
                                // The manifest lookup maps the attachment path to its backup
                                // fileID, and the path built from it becomes the content token,
                                // which points at the backup file.
                                String fID = getRealFileID(aFname);
                                String filename = buildFileNameFromFileID(mSourceRootFolder, fID);
                                // An attachment is added only when type, transfer name and source
                                // name are all present; its transfer name serves as name, as CID
                                // in angle brackets and as content location, and the SMIL gets one
                                // image entry naming it.
                                if (aMtype != null && filename != null && aTransferName != null && aFname != null)
                                {
                                    dblog().d(TAG, "MESSAGE_ATTACHMENT :%s:%s:%s:%s:%d", aFname, filename, aMtype ,aTransferName, len);
                                    Attachment attachment = new Attachment();
                                    attachment.setContentType(aMtype);
                                    attachment.setContentToken(filename);
                                    attachment.setFilename(aTransferName);
                                    attachment.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "0"));
                                    attachment.getAttributeList().add(createAttribute(MmsClientMessageStore.NAME.attrName, aTransferName));
                                    attachment.getAttributeList().add(createAttribute(MmsClientMessageStore.CID.attrName, "<" + aTransferName + ">"));
                                    attachment.getAttributeList().add(createAttribute(MmsClientMessageStore.CL.attrName, aTransferName ));
                                    dbRec.getAttachmentList().add(attachment);
                                    // msgByteSize adds each attachment's total_bytes; e.g. parts
                                    // of 1000 and 2500 bytes plus a two-char text give 3502.
                                    msgByteSize += len;
                                    if (csmsType.equals("received")) {
                                        // smil is non-null from the header above, so each accepted
                                        // attachment appends one image entry.
                                        smil = smil != null ? smil + "<par dur=\"10s\"><img src=\""
                                                + aTransferName + "\" region=\"Image\"/></par>" : "";
                                    } else {
                                        smil = smil != null ? smil + "<par dur=\"10000ms\"><img src=\""
                                                + aTransferName + "\" region=\"Image\" dur=\"10000ms\"/></par>" : "";
                                    }
                                }
                            }
                            // The SMIL body is closed whether or not the message has text.
                            if (csmsType.equals("received")) {
                                // The text part is referenced from SMIL and added as text_01.txt
                                // only when filtered text remains.
                                if (csmsText != null) {
                                    smil = smil != null ? smil + "<par dur=\"10s\"><text src=\"text_01.txt\" region=\"Text\"/></par>" : "";
                                }
                                smil = smil != null ? smil + "</body></smil>" : "";
                                Attachment attachment01 = new Attachment();
                                attachment01.setContentType("application/smil");
                                attachment01.setContent(smil);
                                attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "-1"));
                                attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.NAME.attrName, "01.smil"));
                                attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.CID.attrName, "<01.smil>"));
                                dbRec.getAttachmentList().add(attachment01);

                                if (csmsText != null) {
                                    Attachment textRec = new Attachment();
                                    int ctx_len = csmsText.length();
                                    textRec.setContentType("text/plain");
                                    textRec.setContent(csmsText);
                                    textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "0"));
                                    textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.NAME.attrName, "text_01.txt"));
                                    textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CHSET.attrName, "106"));
                                    dbRec.getAttachmentList().add(textRec);
                                    msgByteSize += ctx_len;
                                }
                            } else {
                                // The outgoing layout follows the incoming one, with millisecond
                                // durations, and gives the SMIL part a smil.xml content location
                                // instead of a name.
                                if (csmsText != null) {
                                    smil = smil != null ? smil + "<par dur=\"10000ms\"><text src=\"text_1495710925065.txt\" region=\"Text\" dur=\"10000ms\"/></par>" : "";
                                }
                                smil = smil != null ? smil + "</body></smil>" : "";
                                Attachment attachment01 = new Attachment();
                                attachment01.setContentType("application/smil");
                                attachment01.setContent(smil);
                                attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "-1"));
                                attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.CID.attrName, "<smil>"));
                                attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.CL.attrName, "smil.xml"));
                                dbRec.getAttachmentList().add(attachment01);

                                if (csmsText != null) {
                                    Attachment textRec = new Attachment();
                                    int ctx_len = csmsText.length();
                                    textRec.setContentType("text/plain");
                                    textRec.setContent(csmsText);
                                    textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "0"));
                                    textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CHSET.attrName, "106"));
                                    textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CID.attrName, "<text_1495710925065>"));
                                    dbRec.getAttachmentList().add(textRec);
                                    msgByteSize += ctx_len;
                                }
                            }
                        }
                    } else {
                        // Text-only MMS: fixed layout and one text part, added even when the text
                        // is null, counting length 0 then.
                        dbAttrRec.add(createAttribute(MmsClientMessageStore.TEXT_ONLY.attrName, "1"));
                        if (csmsType.equals("received")) {
                            Attachment attachment01 = new Attachment();
                            attachment01.setContentType("application/smil");
                            attachment01.setContent("<smil><head>" +
                                    "<layout><root-layout/>" +
                                    "<region id=\"Text\" top=\"70%\" left=\"0%\" height=\"30%\" width=\"100%\" fit=\"scroll\"/>" +
                                    "<region id=\"Image\" top=\"0%\" left=\"0%\" height=\"70%\" width=\"100%\" fit=\"meet\"/>" +
                                    "</layout>" +
                                    "</head><body>" +
                                    "<par dur=\"10s\"><text src=\"text_01.txt\" region=\"Text\"/></par></body></smil>");
                            attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "-1"));
                            attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.NAME.attrName, "01.smil"));
                            attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.CID.attrName, "<01.smil>"));
                            dbRec.getAttachmentList().add(attachment01);
                            Attachment textRec = new Attachment();
                            int ctx_len = csmsText != null ? csmsText.length() : 0;
                            textRec.setContentType("text/plain");
                            textRec.setContent(csmsText);
                            textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "0"));
                            textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.NAME.attrName, "text_01.txt"));
                            textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CHSET.attrName, "106"));
                            dbRec.getAttachmentList().add(textRec);
                            msgByteSize += ctx_len;
                        } else {
                            Attachment attachment01 = new Attachment();
                            attachment01.setContentType("application/smil");
                            attachment01.setContent("<smil><head><layout>" +
                                    "<root-layout width=\"2296px\" height=\"1440px\"/>" +
                                    "<region id=\"Text\" left=\"0\" top=\"1296\" width=\"2296px\" height=\"144px\" fit=\"meet\"/>" +
                                    "</layout></head>" +
                                    "<body><par dur=\"4000ms\"><text src=\"text_1494771673807.txt\" region=\"Text\" dur=\"4000ms\"/></par></body></smil>");
                            attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "-1"));
                            attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.CID.attrName, "<smil>"));
                            attachment01.getAttributeList().add(createAttribute(MmsClientMessageStore.CL.attrName, "smil.xml"));
                            dbRec.getAttachmentList().add(attachment01);
                            Attachment textRec = new Attachment();
                            int ctx_len = csmsText != null ? csmsText.length() : 0;
                            textRec.setContentType("text/plain");
                            textRec.setContent(csmsText);
                            textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.SEQ.attrName, "0"));
                            textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CHSET.attrName, "106"));
                            textRec.getAttributeList().add(createAttribute(MmsClientMessageStore.CID.attrName, "<text_1494771673807>"));
                            dbRec.getAttachmentList().add(textRec);
                            msgByteSize += ctx_len;
                        }
                    }
                    // M_SIZE is added last, after all parts are counted.
                    dbRec.getAttributeList().add(createAttribute(MmsClientMessageStore.M_SIZE.attrName, ""+msgByteSize));
                    String mmsSegment = mmsMessageStore.dumpMessageAsJSON(dbRec).toString();
                    if (mmsSegment != null) {
                        if (!firstMMS) {
                            mmsbw.write(",");
                        } else {
                            firstMMS = false;
                        }
                        mmsbw.newLine();
                        mmsbw.write(mmsSegment);
                    }
                    mmsrecno++;
                }

                // Builds a debug line from column index and value pairs through addtxt.
                String logMessage = "";
                logMessage = addtxt(rowidCol, rowid);
                logMessage += addtxt(msidCol, csmsRPho);
                logMessage += addtxt(myphoCol, csmsMPho);
                logMessage += addtxt(csmsTypeCol, csmsType);
                logMessage += addtxt(csmsEpochCol, csmsEpoch);
                logMessage += addtxt(csmsTextCol, csmsText);
                logMessage += "\n";
                recno++;
                dblog().d(TAG, "\t.row#%d: %s", recno + 1, logMessage);
            }
            dblog().d(TAG, "\t.Done parsing. Processed %d rows (%d,%d).", recno, smsrecno, mmsrecno);
            // Closes both JSON arrays after the last row.
            smsbw.newLine();
            smsbw.write("]");
            smsbw.newLine();
            smsbw.write("}");
            smsbw.flush();
            mmsbw.newLine();
            mmsbw.write("]");
            mmsbw.newLine();
            mmsbw.write("}");
            mmsbw.flush();
        } catch (Exception e) {
            dblog().i(TAG, "\t.extractSMSmsgs():: ", e);
            e.printStackTrace();
        } finally {
            OTGiosUtil.closeCursor(cursorVpersons);
            OTGiosUtil.closeCursor(cursorVattachments);
            IOUtils.closeQuietly(smsbw);
            IOUtils.closeQuietly(mmsbw);
            IOUtils.closeQuietly(chDB);
            // If the last open reported corruption, no items are registered.
            if(bCorrupted) {
                return;
            }
            // Each output file is registered only if it exists and is non-empty; its count is the
            // number of records routed to it.
            if(null != fileSMS) {
                if (fileSMS.exists() && (fileSMS.length() > 0)) {
                    Item smsPending = new Item("sms.sync", fileSMS.getAbsolutePath(), "pending", fileSMS.length(), smsrecno);
                    smsPending.setServerPath(fileSMS.getAbsolutePath());
                    mctDb.insertPendingStandardItem("sms.sync", smsPending, true);
                }
            }
            if(null != fileMMS) {
                if (fileMMS.exists() && (fileMMS.length() > 0)) {
                    String attfn = mDestinRootFolder + mMMSATTACHoutFname;
                    File ATTf = new File(attfn);
                    Item smsPending = new Item("mms.sync", fileMMS.getAbsolutePath(), "pending", fileMMS.length(), mmsrecno);
                    smsPending.setServerPath(fileMMS.getAbsolutePath());
                    mctDb.insertPendingStandardItem("mms.sync", smsPending, true);
                    smsPending = new Item("mms.sync.attachments", ATTf.getAbsolutePath(), "pending", ATTf.length(), 0);
                    smsPending.setServerPath(ATTf.getAbsolutePath());
                }
            }
            dblog().d(TAG, "\t.extractSMSmsgs()-exit");
        }
    }

    /**
     * Builds a name and value pair; used for every MMS and attachment attribute.
     */
    protected Attribute createAttribute(final String name, final String value) {
        Attribute attr = new Attribute();
        attr.setName(name);
        attr.setValue(value);
        return attr;
    }

    /**
     * Multiplies seconds by 1000 and adds 0 to 499 random milliseconds: nextInt()%500 lies in
     * -499..499 and abs folds it to 0..499. Example: 1578307200 with a draw of -123 gives
     * 1578307200123.
     */
    private long convertToMillisecondsAddingRandomSeed(long epoch) {
        long intermediate = epoch * 1000;
        Random _msec = new Random();
        long randomMSecSeed = _msec.nextInt()%500;
        randomMSecSeed = Math.abs(randomMSecSeed);
        intermediate += randomMSecSeed;
        return intermediate;
    }

    /**
     * Plain seconds to milliseconds, e.g. 1578307200 gives 1578307200000.
     */
    private long convertToMilliseconds(long epoch) {
        long intermediate = epoch * 1000;
        Random _msec = new Random();
        return intermediate;
    }

    /**
     * Formats one log field as (index)value, with a comma and space in front unless the index is
     * 0; null prints as empty. Examples: (0, "7") gives (0)7, and (3, null) gives , (3).
     */
    private String addtxt(int cid, String val) {
        String aNL = cid != 0 ? ", " : "";
        aNL += "(";
        aNL += cid;
        aNL += ")";
        aNL += val != null ? val : "";
        return aNL;
    }

    /**
     * Default entry point used by parseDB, writing calllogs.sync.json under the destination root.
     */
    public void extractCallLogs() {
        extractCallLogs("calllogs.sync.json");
    }

    /**
     * Reads every call record ordered by local date and time, turns each into an IN or OUT call
     * message and writes them as a {"messages":[...]} JSON array, then registers a non-empty file
     * as a calllogs.sync item.
     */
    public void extractCallLogs(String clOutFname) {
        CallClientMessageStore clMessageStore = new CallClientMessageStore(dblog(), null, android.os.Build.VERSION.SDK_INT, PAGE_SIZE);
        dblog().d(TAG, "\t.extractCallLogs()-enter(%s)", clOutFname);
        this.mCLLoutFname = clOutFname;
        String messagesDBName = getRealFilename(CALLLOGS_DB_PATTERN);
        if (TextUtils.isEmpty(messagesDBName)) {
            dblog().i(TAG, "\t. Unable to find CallLogs in the set!");
            return;
        }
        SQLiteDatabase chDB = null;
        Cursor cursorVpersons = null;
        int recno = 0;
        File fileCL = null;
        BufferedWriter clbw = null;
        boolean first = true;
        try {
            bCorrupted = false;
            OTGiosDBHelper ch = new OTGiosDBHelper(mContext, messagesDBName);
            chDB = ch.getReadableDatabase();
            if(bCorrupted) {
                return;
            }
            dblog().d(TAG, "\t.successfully opened db=%s", messagesDBName);
            StringBuilder query = new StringBuilder();
            query.append("SELECT");
            query.append(" Z_PK AS ").append(CALLQRESCOL_ROWID);
            // Call dates are seconds since 2001; adding 978307200 gives Unix seconds, which are
            // then rendered as a local date. A ZDATE of 0 or less yields NULL, and such a
            // record is skipped in the loop.
            query.append(", CASE WHEN ZDATE > 0 THEN DATE(ZDATE + 978307200, 'unixepoch', 'localtime')");
            query.append("       ELSE NULL");
            query.append("  END AS ").append(CALLQRESCOL_DATE);
            query.append(", CASE WHEN ZDATE > 0 THEN TIME(ZDATE + 978307200, 'unixepoch', 'localtime')");
            query.append("       ELSE NULL");
            query.append("  END AS ").append(CALLQRESCOL_TIME);
            // ZORIGINATED 1 becomes outgoing and 0 incoming; any other value is unknown, which the
            // loop handles as outgoing.
            query.append(", CASE ZORIGINATED");
            query.append("    WHEN 1 THEN \"outgoing\"");
            query.append("    WHEN 0 THEN \"incoming\"");
            query.append("    ELSE \"unknown\"");
            query.append("  END AS ").append(CALLQRESCOL_TYPE);
            // HEX turns the address into a hex string that getString can read whether the value is
            // text or a blob; convert2hexDigitToString turns it back into chars.
            query.append(", HEX(ZADDRESS) AS ").append(CALLQRESCOL_REMPH);
            query.append(", ZDURATION AS ").append(CALLQRESCOL_DURATION);
            query.append(" FROM ZCALLRECORD");
            // DATE and TIME strings sort in time order, so this text sort is chronological; NULL
            // dates come first and are skipped in the loop.
            query.append(" ORDER BY ").append(CALLQRESCOL_DATE).append(Q_DLM).append(CALLQRESCOL_TIME);
            dblog().d(TAG, "QUERY=%s", query.toString());
            cursorVpersons = chDB.rawQuery(query.toString(), null);
            if (null == cursorVpersons) {
                dblog().i(TAG, "\t.exit. queried for CallLogs, no results, cll.count=0");
                return;
            }
            dblog().d(TAG, "\tquery for CallLogs yielded %d entries.", cursorVpersons.getCount());
            String outFilename = mDestinRootFolder + mCLLoutFname;
            fileCL = new File(outFilename);
            clbw = new BufferedWriter(new FileWriter(fileCL.getAbsoluteFile()));

            clbw.write("{");
            clbw.newLine();
            clbw.write("\"messages\":[");
            dblog().i(TAG, "\t.CallLogs opened res file=%s", outFilename);

            while (cursorVpersons.moveToNext()) {
                int rowidCol = cursorVpersons.getColumnIndex(CALLQRESCOL_ROWID);
                String rowid = cursorVpersons.getString(rowidCol);
                int callDateCol = cursorVpersons.getColumnIndex(CALLQRESCOL_DATE);
                String callDate = cursorVpersons.getString(callDateCol);
                int callTimeCol = cursorVpersons.getColumnIndex(CALLQRESCOL_TIME);
                String callTime = cursorVpersons.getString(callTimeCol);
                int callTypeCol = cursorVpersons.getColumnIndex(CALLQRESCOL_TYPE);
                String callType = cursorVpersons.getString(callTypeCol);
                int cpho_colIndex = cursorVpersons.getColumnIndex(CALLQRESCOL_REMPH);
                String cpho_hexStr = cursorVpersons.getString(cpho_colIndex);
                // Example: hex 2B31 gives +1.
                String myID = convert2hexDigitToString(cpho_hexStr);
                int callDurCol = cursorVpersons.getColumnIndex(CALLQRESCOL_DURATION);
                String callDur = cursorVpersons.getString(callDurCol);
                if (callDate == null || callTime == null || callDur == null) {
                    dblog().i(TAG, "\t.skip call record %s without date or duration", rowid);
                    continue;
                }
                // The duration is stored as a real number; the fraction is truncated, so 12.9
                // becomes 12. A record with a NULL date or duration is skipped above.
                long cdur = (long) Double.parseDouble(callDur.trim());
                Message callRec = new Message();
                callRec.setType(MessageType.CALL.toString());
                callRec.setDuration(cdur);

                // The pattern matches the joined DATE and TIME output, e.g. 2020-01-06,12:00:00;
                // both sides use the device's local time. A parse error leaves the loop through
                // the outer catch.
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
                String theDateTime = callDate + "," + callTime;
                Date aDate = simpleDate.parse(theDateTime);
                // Any type without incoming, including unknown, is written as an outgoing call
                // with the number as recipient.
                if (!callType.contains("incoming")) {
                    List<String> to = callRec.getRecipientList();
                    to.add(myID);
                    callRec.setSent(aDate);
                    callRec.setDirection(MessageDirection.OUT.toString());
                    Attribute callAttr = new Attribute();
                    callAttr.setName("a");
                    callAttr.setValue("2");
                    callRec.getAttributeList().add(callAttr);
                } else {
                    callRec.setSender(myID);
                    callRec.setReceived(aDate);
                    callRec.setDirection(MessageDirection.IN.toString());
                    Attribute callAttr = new Attribute();
                    callAttr.setName("a");
                    // Incoming calls get value 1 when the duration is nonzero and 3 when it is 0.
                    callAttr.setValue(cdur != 0 ? "1" : "3");
                    callRec.getAttributeList().add(callAttr);
                }
                String calRecSegment = clMessageStore.dumpMessageAsJSON(callRec).toString();
                if (calRecSegment != null) {
                    // A comma goes before every entry but the first, so the array stays valid
                    // JSON.
                    if (!first) {
                        clbw.write(",");
                    } else {
                        first = false;
                    }
                    clbw.newLine();
                    clbw.write(calRecSegment);
                }
                String logMessage = "";
                logMessage = addtxt(rowidCol, rowid);
                logMessage += addtxt(callDateCol, callDate);
                logMessage += addtxt(callTimeCol, callTime);
                logMessage += addtxt(callTypeCol, callType);
                logMessage += addtxt(cpho_colIndex, myID);
                logMessage += addtxt(callDurCol, callDur);
                logMessage += "\n";
                recno++;
                dblog().d(TAG, "\t.row#%d: %s", recno, logMessage);
            }
            dblog().d(TAG, "\t.Done parsing. Processed %d rows.", recno);
            clbw.newLine();
            clbw.write("]");
            clbw.newLine();
            clbw.write("}");
            clbw.flush();
        } catch (Exception e) {
            dblog().i(TAG, "\t.extractCallLogs():: ", e);
            e.printStackTrace();
        } finally {
            OTGiosUtil.closeCursor(cursorVpersons);
            IOUtils.closeQuietly(clbw);
            IOUtils.closeQuietly(chDB);
            // No call item is registered when the last open reported corruption.
            if(bCorrupted) {
                return;
            }
            if(null != fileCL) {
                if (fileCL.exists() && (fileCL.length() > 0)) {
                    Item clPending = new Item("calllogs.sync", fileCL.getAbsolutePath(), "pending", fileCL.length(), recno);
                    clPending.setServerPath(fileCL.getAbsolutePath());
                    mctDb.insertPendingStandardItem("calllogs.sync", clPending, true);
                }
            }
            dblog().d(TAG, "\t.extractCallLogs()-exit");
        }
    }

    /**
     * Turns each pair of hex digits into one char, e.g. 2B3435 gives +45. Empty, null or
     * odd-length input comes back unchanged; a pair that is not hex throws NumberFormatException.
     */
    private String convert2hexDigitToString(String src) {
        String dst = null;
        if (!TextUtils.isEmpty(src)  && ((src.length()%2) == 0)) {
            StringBuilder output = new StringBuilder(src.length()/2);
            String str;
            for (int i = 0; i < src.length(); i += 2) {
                str = src.substring(i, i+2);
                output.append((char) Integer.parseInt(str, 16));
            }
            dst = output.toString();
        } else {
            dst = src;
        }
        return dst;
    }

    /**
     * Finds a backup file whose relativePath contains the pattern, through LIKE '%pattern%', and
     * builds its path from the fileID. When several rows match, the last row of the cursor wins.
     * Returns null when nothing matches or the built file does not exist.
     */
    private String getRealFilename(String pattern) {
        String result = null;
        StringBuilder query = new StringBuilder(60).append("SELECT").append(" * FROM ").append(TABLE_FILES_NAME)
                .append(" WHERE ").append(COLUMN_REL_PATH).append(" LIKE ")
                .append("'%").append(pattern).append("%'");
        Cursor cursor = mDB.rawQuery(query.toString(), null);
        String relPath = null, fileID = null;
        // The success path closes the cursor and returns here; the close below covers the no-match
        // case.
        if ((null != cursor) && (cursor.getCount() > 0) && cursor.moveToLast()) {
            relPath = cursor.getString(cursor.getColumnIndex(COLUMN_REL_PATH));
            dblog().d(TAG, "\t.have a record with %s=%s", COLUMN_REL_PATH, relPath);
            fileID = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_ID));
            cursor.close();
            result = buildFileNameFromFileID(mSourceRootFolder, fileID);
            dblog().d(TAG, "\t.%s=%s generates fspec=%s", COLUMN_FILE_ID, fileID, result);
            File ourRealDB = new File(result);
            if (!ourRealDB.exists()) {
                dblog().i(TAG, "\t.File %s does NOT exist!", result);
                result = null;
            }
            return result;
        } else {
            dblog().i(TAG, "\t.no pattern %s found. return null.", pattern);
        }
        if (null != cursor) {
            cursor.close();
        }

        return result;
    }

    /**
     * Opens backup databases with a corruption handler that records the failure in the outer
     * bCorrupted and errCode, in place of the default handler, which deletes the database file.
     * The callbacks only log, so the tables of an opened backup database are left as they are.
     */
    private class OTGiosDBHelper extends SQLiteOpenHelper {

        private Context context;

        OTGiosDBHelper(Context context, String name) {
            super(context, name, null, 2, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    bCorrupted = true;
                    errCode = -9;
                    dblog().d(TAG, "onCorrupted(): %s", name);
                }
            });
            this.context = context;
            // Corruption is reported only during the later getReadableDatabase or
            // getWritableDatabase call, so the flag is cleared here for that open.
            bCorrupted = false;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            dblog().d(TAG, "onCreate(): do nothing with " + db.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            dblog().d(TAG, "onUpgrade(): from old=" + oldV + " to new=" + newV + "; do nothing with " + db.toString());
        }

        /**
         * Overridden because the default onDowngrade throws; a backup file whose version is above
         * 2 would otherwise fail to open.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            dblog().d(TAG, "onDowngrade(): from old=" + oldV + " to new=" + newV + "; do nothing with " + db.toString());
        }
    }
}
