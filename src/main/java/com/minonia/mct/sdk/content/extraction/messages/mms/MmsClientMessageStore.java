package com.minonia.mct.sdk.content.extraction.messages.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.exceptions.NotDefaultSmsAppException;
import com.minonia.mct.sdk.content.extraction.messages.AbstractClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * MMS messages in devices. A message is the content://mms row, its addresses (content://mms/ID/addr)
 * and its parts (content://mms/part). Text parts travel in the attachment content; other parts are
 * copied into the local attachments directory and travel as files named by the content token.
 */
public class MmsClientMessageStore extends AbstractClientMessageStore implements ClientMessageStore {
    public static final String CONTENT_URI = "content://mms";

    public static final String CONTENT_PART_URI = "content://mms/part";

    /** Message keys are the row id with this prefix, for example "m42". */
    public static final String MMS_PREFIX = "m";

    public static final AttributeDescription MSG_BOX = attr("msg_box", AttributeDescription.DBType.INT, "a");
    public static final AttributeDescription M_TYPE = attr("m_type", AttributeDescription.DBType.INT, "b");
    public static final AttributeDescription CT_T = attr("ct_t", AttributeDescription.DBType.STRING, "c");
    public static final AttributeDescription M_CLS = attr("m_cls", AttributeDescription.DBType.STRING, "d");
    public static final AttributeDescription PRI = attr("pri", AttributeDescription.DBType.INT, "e");
    public static final AttributeDescription LOCKED = attr("locked", AttributeDescription.DBType.INT, "f");
    public static final AttributeDescription V = attr("v", AttributeDescription.DBType.INT, "g");
    public static final AttributeDescription RETR_ST = attr("retr_st", AttributeDescription.DBType.INT, "h");
    public static final AttributeDescription RETR_TXT = attr("retr_txt", AttributeDescription.DBType.STRING, "i");
    public static final AttributeDescription RETR_TXT_CS = attr("retr_txt_cs", AttributeDescription.DBType.INT, "j");
    public static final AttributeDescription EXP = attr("exp", AttributeDescription.DBType.LONG, "k");
    public static final AttributeDescription RR = attr("rr", AttributeDescription.DBType.INT, "l");
    public static final AttributeDescription RESP_ST = attr("resp_st", AttributeDescription.DBType.INT, "m");
    public static final AttributeDescription RESP_TXT = attr("resp_txt", AttributeDescription.DBType.STRING, "n");
    public static final AttributeDescription M_ID = attr("m_id", AttributeDescription.DBType.STRING, "o");
    public static final AttributeDescription TR_ID = attr("tr_id", AttributeDescription.DBType.STRING, "p");
    public static final AttributeDescription D_RPT = attr("d_rpt", AttributeDescription.DBType.INT, "q");
    public static final AttributeDescription M_SIZE = attr("m_size", AttributeDescription.DBType.INT, "r");
    public static final AttributeDescription READ = attr("read", AttributeDescription.DBType.INT, "s");
    public static final AttributeDescription SEEN = attr("seen", AttributeDescription.DBType.INT, "t");
    public static final AttributeDescription SUB_CS = attr("sub_cs", AttributeDescription.DBType.INT, "u");
    public static final AttributeDescription TEXT_ONLY = new AttributeDescription("text_only",
            AttributeDescription.DBType.INT, 21, "v");

    /**
     * Not columns of the message: the address types (137 from, 151 to, 130 cc, 129 bcc) and
     * character sets of the recipients, comma separated in recipient order. The names are the
     * columns of the address table.
     */
    public static final AttributeDescription TYPES = attr("type", AttributeDescription.DBType.STRING, "w");
    public static final AttributeDescription CHARSETS = attr("charset", AttributeDescription.DBType.STRING, "x");

    public static final AttributeDescription SEQ = attr("seq", AttributeDescription.DBType.INT, "a");
    public static final AttributeDescription NAME = attr("name", AttributeDescription.DBType.STRING, "b");
    public static final AttributeDescription CHSET = attr("chset", AttributeDescription.DBType.INT, "c");
    public static final AttributeDescription CID = attr("cid", AttributeDescription.DBType.STRING, "d");
    public static final AttributeDescription CL = attr("cl", AttributeDescription.DBType.STRING, "e");
    public static final AttributeDescription FN = attr("fn", AttributeDescription.DBType.STRING, "f");
    public static final AttributeDescription CD = attr("cd", AttributeDescription.DBType.STRING, "g");

    static final AttributeDescription[] ATTRIBUTES = new AttributeDescription[]{MSG_BOX, M_TYPE, CT_T, M_CLS,
            PRI, LOCKED, V, RETR_ST, RETR_TXT, RETR_TXT_CS, EXP, RR, RESP_ST, RESP_TXT, M_ID, TR_ID, D_RPT, M_SIZE,
            READ, SEEN, SUB_CS, TEXT_ONLY};

    static final AttributeDescription[] EXTRA_ATTRIBS = new AttributeDescription[]{TYPES, CHARSETS};

    static final AttributeDescription[] PART_ATTRIBUTES = new AttributeDescription[]{SEQ, NAME, CHSET, CID, CL,
            FN, CD};

    private static AttributeDescription attr(String dbName, AttributeDescription.DBType type, String attrName) {
        return new AttributeDescription(dbName, type, 8, attrName);
    }

    /** PduHeaders address types: FROM, TO, CC and BCC. */
    static final int ADDR_FROM = 137;
    static final int ADDR_TO = 151;
    static final int ADDR_CC = 130;
    static final int ADDR_BCC = 129;

    static final int MSG_BOX_INBOX = 1;

    /** UTF-8 in the MMS character set numbering. */
    static final int CHARSET_UTF8 = 106;

    private static final String LOG_TAG = "MmsClientMessageStore";

    private static final int BAD_INT_VALUE = -1;

    private final Context mContext;
    private final FileOutputStreamFactory mFileOutputStreamFactory;
    private final String mMsdn;
    private final HashMap<String, AttributeDescription> attrMap = new HashMap<>();
    private final HashMap<String, AttributeDescription> partAttrMap = new HashMap<>();

    public MmsClientMessageStore(Context context, Log log, ContentResolver cr,
                                 FileOutputStreamFactory fileOutputStreamFactory, int androidApiLevel,
                                 int pageSize, int daysSince, String msdn) {
        super(MessageType.MMS, log, cr, androidApiLevel, pageSize, daysSince);
        mContext = context;
        mFileOutputStreamFactory = fileOutputStreamFactory;
        mMsdn = msdn;
        for (AttributeDescription ad : ATTRIBUTES) {
            attrMap.put(ad.attrName, ad);
        }
        for (AttributeDescription ad : PART_ATTRIBUTES) {
            partAttrMap.put(ad.attrName, ad);
        }
    }

    /**
     * The folder the attachments of exported messages are copied to; it is created when missing.
     */
    public String getLocalDirectory() {
        File dir = new File(mContext.getCacheDir(), "mms_attachments");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    @Override
    public AttributeDescription[] getAttrDescArray() {
        return ATTRIBUTES;
    }

    @Override
    public AttributeDescription[] getPartAttrDescArray() {
        return PART_ATTRIBUTES;
    }

    @Override
    public AttributeDescription[] getExtraAttributes() {
        return EXTRA_ATTRIBS;
    }

    /**
     * Builds a message from a cursor over content://mms whose column indexes the caller supplies.
     * Rows without a box are skipped (null). MMS dates are stored in seconds.
     */
    public Message createMessage(Cursor c, int idIndex, int subIndex, int dateIndex, int boxIndex, int dateSentIndex) {
        if (c == null) {
            return null;
        }
        int box = getSafelyInt(c, boxIndex);
        if (box == BAD_INT_VALUE) {
            return null;
        }
        long id = c.getLong(idIndex);
        Message m = new Message();
        m.setType(MessageType.MMS.toString());
        if (subIndex != -1 && !c.isNull(subIndex)) {
            m.setTitle(c.getString(subIndex));
        }
        long date = c.getLong(dateIndex) * 1000L;
        long dateSent = (dateSentIndex != -1 && !c.isNull(dateSentIndex)) ? c.getLong(dateSentIndex) * 1000L : 0;

        List<String> to = new ArrayList<>();
        List<String> types = new ArrayList<>();
        String[] fromHolder = new String[1];
        readAddresses(id, to, types, fromHolder);
        String from = fromHolder[0];

        if (box == MSG_BOX_INBOX) {
            m.setSender(from);
            m.setReceived(new Date(date));
            m.setDirection(MessageDirection.IN.toString());
            if (dateSent > 0) {
                m.setSent(new Date(dateSent));
            }
        } else {
            m.getRecipientList().addAll(to);
            if (!to.isEmpty()) {
                m.getAttributeList().add(createAttribute(TYPES.attrName, TextUtils.join(",", types)));
                m.getAttributeList().add(createAttribute(CHARSETS.attrName, TextUtils.join(",", java.util.Collections.nCopies(to.size(), String.valueOf(CHARSET_UTF8)))));
            }
            m.setSent(new Date(date));
            m.setReceived(new Date(dateSent > 0 ? dateSent : date));
            m.setDirection(MessageDirection.OUT.toString());
        }
        createAttributes(c, m.getAttributeList(), ATTRIBUTES);
        readParts(id, m);
        return m;
    }

    @Override
    protected Message createMessage(Cursor c) {
        return createMessage(c, c.getColumnIndex("_id"), c.getColumnIndex("sub"), c.getColumnIndex("date"),
                c.getColumnIndex(MSG_BOX.dbName), c.getColumnIndex("date_sent"));
    }

    private void readAddresses(long id, List<String> to, List<String> types, String[] from) {
        Cursor c = null;
        try {
            c = mContentResolver.query(Uri.parse(CONTENT_URI + "/" + id + "/addr"),
                    new String[]{"address", "type"}, null, null, null);
            while (c != null && c.moveToNext()) {
                String address = stripWhitespace(c.getString(0));
                int type = c.getInt(1);
                if (type == ADDR_FROM) {
                    from[0] = address;
                } else if (type == ADDR_TO || type == ADDR_CC || type == ADDR_BCC) {
                    if (address != null && !address.equals(stripWhitespace(mMsdn))) {
                        to.add(address);
                        types.add(String.valueOf(type));
                    }
                }
            }
        } catch (Exception e) {
            mLog.w(LOG_TAG, "readAddresses(%d)", e, id);
        } finally {
            safeClose(c);
        }
    }

    private void readParts(long id, Message m) {
        Cursor c = null;
        try {
            c = mContentResolver.query(Uri.parse(CONTENT_PART_URI), null, "mid=?",
                    new String[]{String.valueOf(id)}, "seq ASC");
            while (c != null && c.moveToNext()) {
                long partId = c.getLong(c.getColumnIndex("_id"));
                String contentType = c.getString(c.getColumnIndex("ct"));
                Attachment a = new Attachment();
                a.setContentType(contentType);
                int textIndex = c.getColumnIndex("text");
                if (isText(contentType)) {
                    String text = textIndex == -1 || c.isNull(textIndex) ? "" : c.getString(textIndex);
                    a.setContent(text);
                    a.setSize(text.length());
                    if ("text/plain".equalsIgnoreCase(contentType) && m.getBody() == null) {
                        m.setBody(text);
                    }
                } else {
                    File file = copyPart(id, partId, c);
                    if (file == null) {
                        continue;
                    }
                    a.setFilename(file.getName());
                    a.setContentToken(file.getAbsolutePath());
                    a.setSize(file.length());
                }
                createAttributes(c, a.getAttributeList(), PART_ATTRIBUTES);
                m.getAttachmentList().add(a);
            }
        } catch (Exception e) {
            mLog.w(LOG_TAG, "readParts(%d)", e, id);
        } finally {
            safeClose(c);
        }
    }

    private File copyPart(long id, long partId, Cursor c) {
        String name = null;
        int index = c.getColumnIndex("name");
        if (index != -1 && !c.isNull(index)) {
            name = c.getString(index);
        }
        if (name == null) {
            index = c.getColumnIndex("cl");
            name = (index != -1 && !c.isNull(index)) ? c.getString(index) : "part";
        }
        File file = new File(getLocalDirectory(), id + "_" + partId + "_" + new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = mContentResolver.openInputStream(Uri.parse(CONTENT_PART_URI + "/" + partId));
            if (in == null) {
                return null;
            }
            out = mFileOutputStreamFactory != null ? mFileOutputStreamFactory.newFileOutputStream(file)
                    : new java.io.FileOutputStream(file);
            IOUtils.copy(in, out);
            return file;
        } catch (IOException e) {
            mLog.w(LOG_TAG, "copyPart(%d)", e, partId);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private static boolean isText(String contentType) {
        return contentType != null && (contentType.toLowerCase().startsWith("text/")
                || "application/smil".equalsIgnoreCase(contentType));
    }

    private int getSafelyInt(Cursor cursor, int index) {
        try {
            if (index != -1 && !cursor.isNull(index)) {
                return cursor.getInt(index);
            }
        } catch (Throwable t) {
            mLog.w(LOG_TAG, "unable to get msg box: ", t);
        }
        return BAD_INT_VALUE;
    }

    /**
     * A duplicate has the same box and the same date (in seconds) as the message.
     */
    @Override
    public List<String> findMatchingMessages(Message m, long periodInMillis) throws MessageException {
        List<String> result = new ArrayList<>();
        boolean isIncoming = !MessageDirection.OUT.toString().equalsIgnoreCase(m.getDirection());
        Date compareTime = isIncoming ? m.getReceived() : m.getSent();
        if (compareTime == null) {
            return result;
        }
        String box = getAttributeByName(MSG_BOX.attrName, m.getAttributeList());
        long seconds = compareTime.getTime() / 1000L;
        long period = periodInMillis / 1000L;
        Cursor c = null;
        try {
            c = mContentResolver.query(Uri.parse(CONTENT_URI), new String[]{"_id"},
                    MSG_BOX.dbName + "=? and date>=? and date<=?",
                    new String[]{box, String.valueOf(seconds - period), String.valueOf(seconds + period)}, "date ASC");
            if (c == null) {
                throw new MessageException();
            }
            while (c.moveToNext()) {
                result.add(MMS_PREFIX + c.getLong(0));
            }
        } catch (MessageException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            safeClose(c);
        }
        return result;
    }

    @Override
    public String addMessage(Message m) throws MessageException {
        try {
            boolean isOutgoing = MessageDirection.OUT.toString().equalsIgnoreCase(m.getDirection());
            ContentValues values = new ContentValues();
            Date date = isOutgoing ? m.getSent() : m.getReceived();
            Date other = isOutgoing ? m.getReceived() : m.getSent();
            if (date != null) {
                values.put("date", date.getTime() / 1000L);
            }
            if (other != null) {
                values.put("date_sent", other.getTime() / 1000L);
            }
            values.put("sub", m.getTitle());
            values.put(READ.dbName, 1);
            values.put(SEEN.dbName, 1);
            parseAttributes(values, m.getAttributeList(), attrMap);

            Set<String> participants = new LinkedHashSet<>();
            if (isOutgoing) {
                for (String r : m.getRecipientList()) {
                    participants.add(stripWhitespace(r));
                }
            } else if (m.getSender() != null) {
                participants.add(stripWhitespace(m.getSender()));
            }
            Long threadId = getThreadId(participants);
            if (threadId != null) {
                values.put("thread_id", threadId);
            }

            Uri uri = mContentResolver.insert(Uri.parse(CONTENT_URI), values);
            if (uri == null) {
                throw new MessageException("No message URI returned from insertion");
            }
            String id = uri.getLastPathSegment();
            if ("0".equals(id)) {
                throw new NotDefaultSmsAppException();
            }
            insertAddresses(id, m, isOutgoing);
            insertParts(id, m);
            return MMS_PREFIX + id;
        } catch (MessageException e) {
            mLog.e(LOG_TAG, "Failed to insert a message", e);
            dumpMessageToLogCat(m);
            throw e;
        } catch (Exception e) {
            mLog.e(LOG_TAG, "Failed to insert a message", e);
            dumpMessageToLogCat(m);
            throw new MessageException(e);
        }
    }

    private Long getThreadId(Set<String> participants) {
        if (participants.isEmpty()) {
            return null;
        }
        Uri.Builder builder = Uri.parse(CONTENT_THREAD_URI).buildUpon();
        for (String p : participants) {
            builder.appendQueryParameter(KEY_THREAD_RECIPIENT, p);
        }
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(builder.build(), new String[]{"_id"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            mLog.w(LOG_TAG, "getThreadId", e);
        } finally {
            safeClose(cursor);
        }
        return null;
    }

    private void insertAddresses(String id, Message m, boolean isOutgoing) throws MessageException {
        Uri addrUri = Uri.parse(CONTENT_URI + "/" + id + "/addr");
        String own = (mMsdn == null || mMsdn.length() == 0) ? "insert-address-token" : mMsdn;
        insertAddress(addrUri, isOutgoing ? own : m.getSender(), ADDR_FROM);
        if (isOutgoing) {
            String[] types = new String[0];
            try {
                types = getAttributeByName(TYPES.attrName, m.getAttributeList()).split(",");
            } catch (MessageException noTypes) {
                // all recipients are "to" addresses
            }
            int i = 0;
            for (String r : m.getRecipientList()) {
                int type = ADDR_TO;
                if (i < types.length) {
                    try {
                        type = Integer.parseInt(types[i].trim());
                    } catch (NumberFormatException e) {
                        type = ADDR_TO;
                    }
                }
                insertAddress(addrUri, r, type);
                i++;
            }
        } else {
            insertAddress(addrUri, own, ADDR_TO);
        }
    }

    private void insertAddress(Uri addrUri, String address, int type) {
        if (address == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        values.put("charset", CHARSET_UTF8);
        mContentResolver.insert(addrUri, values);
    }

    private void insertParts(String id, Message m) throws IOException {
        Uri partsUri = Uri.parse(CONTENT_URI + "/" + id + "/part");
        for (Attachment a : m.getAttachmentList()) {
            ContentValues values = new ContentValues();
            values.put("mid", id);
            values.put("ct", a.getContentType());
            parseAttributes(values, a.getAttributeList(), partAttrMap);
            if (isText(a.getContentType())) {
                values.put("text", a.getContent());
                mContentResolver.insert(partsUri, values);
                continue;
            }
            if (a.getContentToken() == null) {
                continue;
            }
            File file = new File(a.getContentToken());
            if (!file.exists()) {
                mLog.w(LOG_TAG, "attachment file missing: %s", file.getPath());
                continue;
            }
            Uri partUri = mContentResolver.insert(partsUri, values);
            if (partUri == null) {
                continue;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(file);
                out = mContentResolver.openOutputStream(partUri);
                if (out != null) {
                    IOUtils.copy(in, out);
                }
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }

    @Override
    public void deleteMessage(String key) throws MessageException {
        super.deleteMessage(Uri.parse(CONTENT_URI), trimPrefix(key, MMS_PREFIX));
    }

    @Override
    public boolean containsMessage(String messageId) throws MessageException {
        return super.containsMessage(Uri.parse(CONTENT_URI), trimPrefix(messageId, MMS_PREFIX));
    }

    @Override
    public void deleteAllMessages() {
        super.deleteAllMessages(Uri.parse(CONTENT_URI));
    }

    @Override
    public int size(boolean isBackup) throws MessageException {
        return super.size(Uri.parse(CONTENT_URI), isBackup);
    }

    @Override
    public Message getMessage(String key) throws MessageException {
        return super.getMessage(Uri.parse(CONTENT_URI + "/" + trimPrefix(key, MMS_PREFIX)), key, null);
    }

    @Override
    public MessageIdIterator getMessageIdIterator(boolean status) {
        return getMessageIdIterator(Uri.parse(CONTENT_URI), MMS_PREFIX, status);
    }

    @Override
    public void restoreStopped() {
        updateConversationTimestamps();
    }
}
