/*
 * Converts between rows of the Android SMS content provider and Message objects. Reading goes
 * through createMessage: the type column decides direction, and for sent rows an sms_cc attribute
 * is built from the thread's recipient ids and their canonical addresses. Writing goes through
 * addMessage: createContentValues maps the message to columns and resolves a thread id from its
 * sms_cc attribute, then the row is inserted. Every key handed out is the row id with the "s"
 * prefix, and the lookup and delete methods strip that prefix before delegating to the superclass
 * with the SMS URI.
 */
package com.minonia.mct.sdk.content.extraction.messages.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.exceptions.NotDefaultSmsAppException;
import com.minonia.mct.sdk.content.extraction.messages.AbstractClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/** SMS messages in devices */
public class SmsClientMessageStore extends AbstractClientMessageStore implements ClientMessageStore {
    /**
     * Base URI for every SMS query, insert, delete and count in this class; getMessage appends
     * "/<id>" to address a single row.
     */
    public static final String CONTENT_URI = "content://sms";

    /**
     * Conversation table queried by _id for a thread's recipient_ids; only the legacy recipient
     * lookup uses it.
     */
    public static final String MESSAGE_THREADS_MMS_SMS_URI = "content://mms-sms/conversations?simple=true";
    /**
     * Maps each recipient id from a thread's recipient_ids to its address, one row per id.
     */
    public static final String CONTENT_MMS_SMS_CANONICAL_ADDRESSES = "content://mms-sms/canonical-addresses";

    /**
     * In each descriptor, dbName is the provider column used in queries and ContentValues, and
     * attrName is the key of the matching Message attribute.
     */
    public static final AttributeDescription PROTOCOL = new AttributeDescription("protocol",
            AttributeDescription.DBType.INT, 8, "a");

    public static final AttributeDescription READ = new AttributeDescription("read", AttributeDescription.DBType.INT,
            8, "b");

    public static final AttributeDescription STATUS = new AttributeDescription("status",
            AttributeDescription.DBType.INT, 8, "c");

    public static final AttributeDescription TYPE = new AttributeDescription("type", AttributeDescription.DBType.INT,
            8, "d");

    public static final AttributeDescription REPLY_PATH_PRESENT = new AttributeDescription("reply_path_present",
            AttributeDescription.DBType.INT, 8, "e");

    public static final AttributeDescription SERVICE_CENTER = new AttributeDescription("service_center",
            AttributeDescription.DBType.STRING, 8, "f");

    public static final AttributeDescription LOCKED = new AttributeDescription("locked",
            AttributeDescription.DBType.INT, 8, "g");

    public static final AttributeDescription ERROR_CODE = new AttributeDescription("error_code",
            AttributeDescription.DBType.INT, 8, "h");

    public static final AttributeDescription SEEN = new AttributeDescription("seen", AttributeDescription.DBType.INT,
            8, "i");

    public static final AttributeDescription SMS_CC = new AttributeDescription("sms_cc",
            AttributeDescription.DBType.INT, 8, "j");

    /**
     * Prepended to each row id to form a message key, so row 42 becomes "s42"; trimPrefix removes
     * it again before any provider call.
     */
    public static final String SMS_PREFIX = "s";

    public static final String KEY_ADDRESS = "address";

    public static final String KEY_SUBJECT = "subject";

    public static final String KEY_BODY = "body";

    public static final String KEY_DATE = "date";

    static final String KEY_DATE_SENT = "date_sent";

    public static final String KEY_THREAD_ID = "thread_id";

    public static final String KEY_SMS_CC = "sms_cc";

    /**
     * Value of the type column for an incoming message; createMessage treats every other value as
     * sent.
     */
    static final int KEY_TYPE_VALUE_RECEIVED = 1;

    /**
     * Returned by getExtraAttributes; sms_cc is not in ATTRIBUTES, so it is neither read from nor
     * written to a column of the same name.
     */
    static final AttributeDescription[] EXTRA_ATTRIBS = new AttributeDescription[]{SMS_CC};

    /**
     * READ and SEEN are left out because createContentValues always writes them as 1; SMS_CC is
     * left out because it is derived from the thread.
     */
    static final AttributeDescription[] ATTRIBUTES = new AttributeDescription[]{PROTOCOL, STATUS, TYPE,
            REPLY_PATH_PRESENT, SERVICE_CENTER, LOCKED, ERROR_CODE};

    public static final String KEY_RECIPIENT_IDS = "recipient_ids";

    private static final String LOG_TAG = "SmsClientMessageStore";

    /**
     * Returned by getSafelyIntFromDB when the column is null or cannot be read; createMessage then
     * drops the row.
     */
    private static final int BAD_INT_VALUE = -1;

    /**
     * Keyed by attrName and handed to parseAttributes, so only attributes named here reach
     * ContentValues.
     */
    HashMap<String, AttributeDescription> attrMap = null;

    /**
     * The five placeholders must be bound in the order address, type, body, lower date bound,
     * upper date bound, which is how findMatchingMessages builds its arguments.
     */
    final String mCompareSelection = KEY_ADDRESS + "=? and " + TYPE.dbName + "=? and " + KEY_BODY
            + "=? and " + KEY_DATE + ">=? and " + KEY_DATE + "<=?";

    public SmsClientMessageStore(Log log, ContentResolver cr, int androidApiLevel, int supportedMessageDirection,
            int defaultMessageDirection) {
        super(MessageType.SMS, log, cr, androidApiLevel, supportedMessageDirection, defaultMessageDirection);
        // Sized to ATTRIBUTES and filled once here; the map is never changed afterwards.
        attrMap = new HashMap<String, AttributeDescription>(ATTRIBUTES.length);

        for (AttributeDescription attrDesc : ATTRIBUTES) {
            attrMap.put(attrDesc.attrName, attrDesc);
        }
    }

    @Override
    public AttributeDescription[] getAttrDescArray() {
        return ATTRIBUTES;
    }

    @Override
    public AttributeDescription[] getPartAttrDescArray() {
        // SMS has no parts
        return null;
    }

    // builds a message from a cursor whose column indexes are supplied by the caller
    public Message createMessage(Cursor c, int subjectIndex, int bodyIndex, int typeIndex, int addressIndex,
            int dateIndex, int dateSentIndex, int threadIdIndex) {

        // Takes column indexes from the caller so it does not look them up on every row;
        // dateSentIndex may be -1 when the column is missing. Returns null for a null cursor or an
        // unreadable type.
        Message m = new Message();
        m.setType(MessageType.SMS.toString());

        if (c == null) {
            return null;
        }

        // A null or failing type column gives -1, and the row yields null rather than a message
        // with no direction.
        int type = getSafelyIntFromDB(c, typeIndex);
        if (type == BAD_INT_VALUE) {
            return null;
        }

        if (!c.isNull(subjectIndex)) {
            m.setTitle(c.getString(subjectIndex));
        }

        if (!c.isNull(bodyIndex)) {
            m.setBody(c.getString(bodyIndex));
        }

        // The single address column becomes the sender for incoming rows and the only recipient
        // for sent ones.
        String address = stripWhitespace(c.getString(addressIndex));
        long date = c.getLong(dateIndex);

        if (type == KEY_TYPE_VALUE_RECEIVED) {
            m.setSender(address);
            m.setReceived(new Date(date));
            m.setDirection(MessageDirection.IN.toString());
        } else {
            // sent
            m.getRecipientList().add(address);
            m.setSent(new Date(date));
            m.setDirection(MessageDirection.OUT.toString());
            // For sent rows, date_sent is stored as the received time; createContentValues writes
            // it back from the same field.
            if ((dateSentIndex != -1) && !c.isNull(dateSentIndex)) {
                m.setReceived(new Date(c.getLong(dateSentIndex)));
            }
        }

        createAttributes(c, m.getAttributeList(), ATTRIBUTES);

        // Only sent rows get the thread's full recipient list, as an sms_cc attribute.
        if (type != KEY_TYPE_VALUE_RECEIVED) {
            // add to the message the list of all other recipients if available
            addOtherRecipientsEx(m.getAttributeList(), c.getLong(threadIdIndex));
        }

        return m;
    }

    @Override
    protected Message createMessage(Cursor c) {

        // Same mapping as the index-based overload, but it looks each column up by name and logs
        // the result.
        Message m = new Message();
        m.setType(MessageType.SMS.toString());

        // The subject column is expected to exist; getColumnIndex returns -1 only for an absent
        // column.
        int index = c.getColumnIndex(KEY_SUBJECT);
        if (!c.isNull(index)) {
            m.setTitle(c.getString(index));
        }

        m.setBody(c.getString(c.getColumnIndex(KEY_BODY)));

        int type = c.getInt(c.getColumnIndex(TYPE.dbName));
        String address = stripWhitespace(c.getString(c.getColumnIndex(KEY_ADDRESS)));
        long date = c.getLong(c.getColumnIndex(KEY_DATE));

        if (type == KEY_TYPE_VALUE_RECEIVED) {
            m.setSender(address);
            m.setReceived(new Date(date));
            m.setDirection(MessageDirection.IN.toString());
        } else {
            // sent
            // add the recipient address to the recipientList vector
            m.getRecipientList().add(address);
            m.setSent(new Date(date));
            m.setDirection(MessageDirection.OUT.toString());
            // date_sent may be missing on older providers, so an index of -1 skips it.
            index = c.getColumnIndex(KEY_DATE_SENT);
            if ((index != -1) && !c.isNull(index)) {
                m.setReceived(new Date(c.getLong(index)));
            }
        }

        createAttributes(c, m.getAttributeList(), ATTRIBUTES);

        if (type != KEY_TYPE_VALUE_RECEIVED) {
            // add to the message the list of all other recipients if available
            addOtherRecipientsEx(m.getAttributeList(), c.getLong(c.getColumnIndex(KEY_THREAD_ID)));
        }

        dumpMessageToLogCat(m);
        return m;

    }

    // client oriented access
    @Override
    public List<String> findMatchingMessages(Message m, long periodInMillis) throws MessageException {
        String type = null;
        long checkTime = 0l;
        List<String> result = new ArrayList<String>();

        // Any direction other than OUT, compared case-insensitively, is treated as incoming and
        // matched on the received time and sender.
        final boolean isIncomingMessage = !m.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
        final Date compareTime = isIncomingMessage ? m.getReceived() : m.getSent();
        checkTime = compareTime.getTime();
        // For outgoing messages only the first recipient is compared, matching the single address
        // column of an SMS row.
        final String address = isIncomingMessage ? stripWhitespace(m.getSender()) : stripWhitespace(m
                .getRecipientList().get(0).toString());
        // A null address or body is bound as an empty string, since the selection needs a value
        // for every placeholder.
        final String msgAddress = address == null ? "" : address;
        final String body = m.getBody();
        final String bodyStr = body != null ? body : "";

        // The type is taken from the message's attribute list as a string; a MessageException from
        // the lookup propagates to the caller.
        type = getAttributeByName(TYPE.attrName, m.getAttributeList());

        // Builds an inclusive time window around checkTime; for example, checkTime 1000000 and a
        // period of 5000 match dates from 995000 to 1005000.
        final String[] selectionArgs = new String[]{msgAddress, type, bodyStr, String.valueOf(checkTime -
                periodInMillis), String.valueOf(checkTime + periodInMillis)};

        Cursor c = null;
        try {
            // Projects only _id and sorts by date ascending, so the returned keys come oldest
            // first.
            c = mContentResolver.query(Uri.parse(CONTENT_URI), new String[]{"_id"}, mCompareSelection, selectionArgs,
                    KEY_DATE + " ASC");

            if (c == null) {
                mLog.e(LOG_TAG, "Failed to query a message");
                dumpMessageToLogCat(m);
                throw new MessageException();
            }

            while (c.moveToNext()) {
                result.add(SMS_PREFIX + c.getLong(0));
            }
        } catch (Exception e) {
            throw new MessageException(e);
        } finally {
            safeClose(c);
        }

        return result;
    }

    private ContentValues createContentValues(Message m) throws MessageException {
        ContentValues values = new ContentValues();
        long date = 0;
        String address = null;

        // The date column takes the sent time for outgoing messages and the received time
        // otherwise; the address is the first recipient or the sender.
        if (m.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString())) {
            date = m.getSent().getTime();
            address = m.getRecipientList().get(0).toString();
            // The date_sent column is only written when the API level is above 13.
            if (mAndroidApiLevel > 13) {
                values.put(KEY_DATE_SENT, m.getReceived().getTime());
            }
        } else {
            date = m.getReceived().getTime();
            address = m.getSender();
            // Incoming messages get date_sent here only above API level 13.
            if (mAndroidApiLevel > 13) {
                values.put(KEY_DATE_SENT, m.getReceived().getTime());
            }
        }

        values.put(KEY_DATE, date);
        // address may be email too but whatever
        values.put(KEY_ADDRESS, stripWhitespace(address));
        values.put(KEY_SUBJECT, m.getTitle());
        values.put(KEY_BODY, m.getBody());
        // Copies each message attribute whose name is in attrMap into its column.
        parseAttributes(values, m.getAttributeList(), attrMap);
        // sms has no parts but contains read status in db
        values.put(READ.dbName, "1");
        values.put(SEEN.dbName, "1");
        // Resolved last and may throw, in which case addMessage inserts nothing.
        addThreadId(m, values);
        return values;
    }

    /**
     * When the message has an sms_cc attribute, its comma-separated addresses become one recipient
     * query parameter each, and the returned _id is stored as thread_id. Without the attribute, no
     * thread_id is put.
     */
    private void addThreadId(Message m, ContentValues values) throws MessageException {
        Cursor cursor = null;
        String toStr = null;

        try {
            // A MessageException from the lookup is ignored, leaving toStr null so no thread id is
            // set.
            toStr = getAttributeByName(KEY_SMS_CC, m.getAttributeList());
        } catch (MessageException ignored) {
        }

        if (toStr != null) {
            Uri.Builder builder = Uri.parse("content://mms-sms/threadID").buildUpon();

            // split drops trailing empty strings, so a value like "x,y," as built by
            // addOtherRecipientsEx gives exactly two recipients.
            for (String to : toStr.split(",")) {
                builder.appendQueryParameter("recipient", to);
            }
            Uri uri = builder.build();
            try {
                cursor = mContentResolver.query(uri, new String[]{"_id"}, null, null, null);

                if (cursor == null) {
                    mLog.e(LOG_TAG, "Error occurred querying for thread id");
                    throw new MessageException("No thread id generated");
                } else if (cursor.moveToFirst()) {
                    // Column 0 is _id, the only column projected.
                    int idColumn = 0;
                    long threadId = cursor.getLong(idColumn);
                    values.put(KEY_THREAD_ID, threadId);
                } else {
                    mLog.e(LOG_TAG, "Error occurred getting thread id");
                    throw new MessageException("No thread id generated");
                }
            } catch (Exception e) {
                throw new MessageException(e);
            } finally {
                safeClose(cursor);
            }
        }
    }

    /**
     * Returns -1 instead of throwing when the value is null or the read fails, and logs the
     * failure.
     */
    private int getSafelyIntFromDB(Cursor cursor, int index) {
        int res = BAD_INT_VALUE;
        try {
            if (!cursor.isNull(index)) {
                res = cursor.getInt(index);
            }
        } catch (Throwable t) {
            mLog.w(LOG_TAG, "unable to get msg type: ", t);
        }
        return res;
    }

    @Override
    public void deleteMessage(String key) throws MessageException {
        // The provider works on bare row ids, so the "s" prefix is removed first.
        super.deleteMessage(Uri.parse(CONTENT_URI), trimPrefix(key, SMS_PREFIX));
    }

    @Override
    public boolean containsMessage(String messageId) throws MessageException {
        return super.containsMessage(Uri.parse(CONTENT_URI), trimPrefix(messageId, SMS_PREFIX));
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
    public MessageIdIterator getMessageIdIterator(boolean isBackup) {
        return super.getMessageIdIterator(Uri.parse(CONTENT_URI), SMS_PREFIX, isBackup);
    }

    @Override
    public void restoreStopped() {
        // Once a restore stops, conversation timestamps are refreshed through the superclass.
        updateConversationTimestamps();
    }

    @Override
    public Message getMessage(String key) throws MessageException {
        // Addresses the single row by appending its bare id to the SMS URI, and passes the
        // prefixed key along unchanged.
        return super.getMessage(Uri.parse(CONTENT_URI + "/" + trimPrefix(key, SMS_PREFIX)), key, null);
    }

    @Override
    public String addMessage(Message m) throws MessageException {
        mLog.d(LOG_TAG, "addMessage() - start");
        String result = new String();
        try {
            long start = System.currentTimeMillis();
            ContentValues values = createContentValues(m);
            // The provider returns the new row's URI, whose last segment is the row id.
            Uri resultUri = mContentResolver.insert(Uri.parse(CONTENT_URI), values);

            if (resultUri == null) {
                throw new MessageException("No message URI returned from insertion");
            } else {
                long end = System.currentTimeMillis();
                String str = resultUri.getLastPathSegment();
                if ("0".equals(str)) {
                    // 0 for an insert to SMS means no error inserting
                    // but not the default sms app
                    throw new NotDefaultSmsAppException();
                }
                // The key has the same form that findMatchingMessages and getMessageIdIterator
                // produce.
                result = SMS_PREFIX + str;
                mLog.d(LOG_TAG, "Inserted %s returned id: %s - elapsed=%d mls", resultUri, result, end - start);
            }
        } catch (Exception e) {
            mLog.e(LOG_TAG, "Failed to insert a message", e);
            dumpMessageToLogCat(m);
            // Rethrows MessageException subtypes such as NotDefaultSmsAppException unchanged and
            // wraps anything else.
            if (e instanceof MessageException) {
                throw (MessageException) e;
            } else {
                throw new MessageException(e);
            }
        }
        return result;
    }

    /**
     * Reads the thread's space-separated recipient_ids. When there are two or more, it looks up
     * each address and adds an sms_cc attribute. For example, ids "3 7" give "addr3,addr7,".
     * Errors are printed and swallowed, so the message is still returned without the attribute.
     */
    private void addOtherRecipientsEx(Vector<Attribute> attrVector, long threadId) {

        Cursor threads = null;

        try {
            try {
                threads = mContentResolver.query(
                        Uri.parse("content://mms-sms/conversations/" + String.valueOf(threadId) + "/recipients"),
                        new String[]{KEY_RECIPIENT_IDS}, null, null, null);

                if ((threads != null) && threads.moveToNext()) {
                    // there should only be one item per thread id
                    String ids = threads.getString(0);

                    if (ids != null) {
                        // There may be multiple addresses per thread;
                        // only threads with more than one recipient get the cc attribute
                        String[] splitIds = (ids.split(" "));

                        if (splitIds.length > 1) {
                            StringBuilder sb = new StringBuilder();
                            final String[] addrProjections = new String[]{"address"};

                            for (String addrId : splitIds) {

                                Cursor addresses = null;
                                try {
                                    // The recipient id is placed straight into the selection, one
                                    // query per id.
                                    addresses = mContentResolver.query(Uri.parse(CONTENT_MMS_SMS_CANONICAL_ADDRESSES),
                                            addrProjections, "_id = " + addrId, null, null);

                                    if ((addresses != null) && addresses.moveToNext()) {
                                        String addr = stripWhitespace(addresses.getString(addresses
                                                .getColumnIndex("address")));
                                        // Each address is followed by a comma, the last one too;
                                        // addThreadId's split discards the trailing empty entry.
                                        sb.append(addr);
                                        sb.append(",");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (addresses != null) {
                                        addresses.close();
                                    }
                                }
                            }
                            // create attribute here
                            Attribute attribute = new Attribute();
                            attribute.setName(KEY_SMS_CC);
                            attribute.setValue(sb.toString());
                            attrVector.add(attribute);
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } finally {
            if (threads != null) {
                threads.close();
            }
        }
    }

    /**
     * Same result as addOtherRecipientsEx, but it finds the thread through the conversations table
     * filtered by _id and adds sms_cc even for a single recipient. Errors are dropped silently.
     */
    private void addOtherRecipientsLegacy(Vector<Attribute> attrVector, long threadId) {

        Cursor threads = null;

        try {
            try {
                threads = mContentResolver.query(Uri.parse(MESSAGE_THREADS_MMS_SMS_URI),
                        new String[]{KEY_RECIPIENT_IDS}, "_id = " + threadId, null, null);

                if ((threads != null) && threads.moveToNext()) {
                    // there should only be one item per thread id
                    String ids = threads.getString(0);

                    if (ids != null) {
                        // There may be multiple addresses per thread
                        String[] splitIds = (ids.split(" "));

                        // split always yields at least one element, so any non-null id string
                        // produces the attribute.
                        if (splitIds.length > 0) {
                            StringBuilder sb = new StringBuilder();

                            for (String addrId : splitIds) {

                                Cursor addresses = null;
                                try {
                                    // A null projection returns every column of the canonical
                                    // address row, and the address column is then looked up by
                                    // name.
                                    addresses = mContentResolver.query(Uri.parse(CONTENT_MMS_SMS_CANONICAL_ADDRESSES),
                                            null, "_id = " + addrId, null, null);

                                    if ((addresses != null) && addresses.moveToNext()) {
                                        String addr = stripWhitespace(addresses.getString(addresses
                                                .getColumnIndex("address")));
                                        sb.append(addr);
                                        sb.append(",");
                                    }
                                } catch (Exception e) {
                                    // ignore the addr
                                    // since it prob isn't there any more.
                                } finally {
                                    if (addresses != null) {
                                        addresses.close();
                                    }
                                }
                            }
                            // create attribute here
                            Attribute attribute = new Attribute();
                            attribute.setName(KEY_SMS_CC);
                            attribute.setValue(sb.toString());
                            attrVector.add(attribute);
                        }
                    }
                }
            } catch (Exception ee) {
                // ignored
            }
        } finally {
            if (threads != null) {
                threads.close();
            }
        }
    }

    @Override
    public AttributeDescription[] getExtraAttributes() {
        // Exposes sms_cc as the only extra attribute of this store.
        return SmsClientMessageStore.EXTRA_ATTRIBS;
    }
}
