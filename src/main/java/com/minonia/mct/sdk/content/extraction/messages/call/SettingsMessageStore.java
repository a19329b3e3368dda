/*
 * Reads and writes Android call-log rows exactly as the call store does, using the same URI, the
 * "c" ID prefix, the three attributes and a base class constructed with the CALL type.
 * createContentValues maps a message to call-log columns by direction, addMessage inserts them and
 * returns the prefixed row ID, and findMatchingMessages queries for a row equal in number, date,
 * duration and type. The cursor-based createMessage rebuilds a call message from a row. The extra
 * createMessage(Settings) builds a SETTINGS-typed message with fixed text for the restore.
 */
package com.minonia.mct.sdk.content.extraction.messages.call;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;

import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.AbstractClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.AttributeDescription;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.MessageDirection;
import com.minonia.mct.sdk.content.extraction.messages.MessageType;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Paired with the call-log provider for all storage calls. Only createMessage(Settings) produces a
 * SETTINGS-typed message; every other method handles call-log rows and CALL-typed messages.
 */
public class SettingsMessageStore extends AbstractClientMessageStore
implements ClientMessageStore {
    /**
     * tag used for logging
     */
    private static final String LOG_TAG = "CallClientMessageStore";

    /**
     * content URI
     */
    public static final String CONTENT_URI = "content://call_log/calls";

    /**
     * ID prefix for call messages
     */
    public static final String CALL_PREFIX = "c";

    /**
     * The three attribute descriptions are shared by createAttributes, when reading a row, and by
     * parseAttributes, through attrMap, when writing one.
     */
    public static final AttributeDescription MSG_BOX = new AttributeDescription(
            "msg_box", AttributeDescription.DBType.INT, 8, "g");

    public static final AttributeDescription TYPE = new AttributeDescription(
            "type", AttributeDescription.DBType.INT, 8, "a");

    public static final AttributeDescription NEW = new AttributeDescription(
            "new", AttributeDescription.DBType.INT, 8, "b");

    /**
     * all attribute descriptions mapping
     */
    static final AttributeDescription[] ATTRIBUTES = new AttributeDescription[] {
        MSG_BOX, TYPE, NEW };

        /**
         * compare selection string for checking that a message is unique with
         * respect to the criteria we compare
         */
        private static final String COMPARE_SELECTION = CallLog.Calls.NUMBER + "=? and "
                + CallLog.Calls.DATE + "=? and " + CallLog.Calls.DURATION + "=? and " + CallLog.Calls.TYPE
                + "=?";

        /**
         * projection that covers our requirements to determine a message's
         * uniqueness
         */
        private static final String[] PROJECTION = { CallLog.Calls.DURATION,
            CallLog.Calls.DATE, CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE, CallLog.Calls.NEW };

        /**
         * Built once in the constructor and keyed by attrName; createContentValues passes it to
         * parseAttributes on each insert and match.
         */
        HashMap<String, AttributeDescription> attrMap = null;

        /**
         * Constructor
         * 
         * @param log
         *            the log for debugging purposes
         * @param contentResolver
         *            the Android content resolver
         * @param recordStart
         *            the row offset
         * @param count
         *            the page size
         */
        public SettingsMessageStore(final Log log,
                final ContentResolver contentResolver, final int recordStart,
                final int count) {
            // The base class receives the CALL type, the resolver and the paging window of
            // recordStart and count.
            super(MessageType.CALL, log, contentResolver, recordStart, count, -1);

            attrMap = new HashMap<String, AttributeDescription>(ATTRIBUTES.length);

            for (AttributeDescription description : ATTRIBUTES) {
                // Each of the three descriptions is added by its own name, so all three can be
                // found while parsing.
                attrMap.put(description.attrName, description);

            }
        }

        /** {@inheritDoc} */
        @Override
        public String addMessage(final Message message) throws MessageException {
            String messageId = null;
            try {
                final Uri uri = mContentResolver.insert(CallLog.Calls.CONTENT_URI,
                        createContentValues(message));
                if (uri != null) {
                    messageId = uri.getLastPathSegment();
                } else {
                    // Thrown inside the try, so it also passes through the catch, which logs,
                    // dumps the message and rewraps it.
                    throw new MessageException(
                            "No message URI returned from insertion");
                }
            } catch (Exception e) {
                mLog.e(LOG_TAG, "Failed to insert a message");
                dumpMessageToLogCat(message);
                throw new MessageException(e);
            }
            return CALL_PREFIX + messageId;
        }

        /** {@inheritDoc} */
        @Override
        public Message getMessage(final String messageId) throws MessageException {
            // The prefix is stripped to form the row URI, and the original prefixed ID travels
            // with it to the base class.
            return super.getMessage(
                    Uri.parse(CallLog.Calls.CONTENT_URI + "/" + trimPrefix(messageId, CALL_PREFIX)),
                    messageId, PROJECTION);
        }

        /** {@inheritDoc} */
        @Override
        public void deleteMessage(final String messageId) throws MessageException {
            // Delete and presence checks both expect the "c" prefix and strip it before reaching
            // the call-log URI.
            super.deleteMessage(CallLog.Calls.CONTENT_URI,
                    trimPrefix(messageId, CALL_PREFIX));
        }

        /** {@inheritDoc} */
        @Override
        public boolean containsMessage(final String messageId)
                throws MessageException {
            return super.containsMessage(CallLog.Calls.CONTENT_URI,
                    trimPrefix(messageId, CALL_PREFIX));
        }

        /** {@inheritDoc} */
        @Override
        public void deleteAllMessages() {
            super.deleteAllMessages(CallLog.Calls.CONTENT_URI);
        }

        /** {@inheritDoc} */
        @Override
        public int size(final boolean isDeleted) throws MessageException {
            // Counts call-log rows through the base class; isDeleted is passed along unchanged.
            return super.size(CallLog.Calls.CONTENT_URI, isDeleted);
        }

        /** {@inheritDoc} */
        @Override
        public MessageIdIterator getMessageIdIterator(final boolean isDeleted) {
            // The prefix is supplied so iterated IDs can match the form that addMessage returns.
            return super.getMessageIdIterator(CallLog.Calls.CONTENT_URI,
                    CALL_PREFIX, isDeleted);
        }

        /**
         * @param message
         *            the message to create an attribute list for
         * @return the attribute list
         */
        @SuppressLint("InlinedApi")
        private ContentValues createContentValues(final Message message) {
            final ContentValues values = new ContentValues();
            // Any direction other than OUT, compared without case, is handled as incoming.
            final boolean isOutgoing = message.getDirection().equalsIgnoreCase(
                    MessageDirection.OUT.toString());
            final String address;
            final long timestamp;
            // Outgoing uses the first recipient and the sent time, while incoming uses the sender
            // and the received time.
            if (isOutgoing) {
                // outgoing messages use the recipient
                address = message.getRecipientList().get(0).toString();
                timestamp = message.getSent().getTime();
            } else {
                // incoming messages use the sender
                address = message.getSender();
                timestamp = message.getReceived().getTime();
            }

            values.put(CallLog.Calls.DATE, timestamp);

            // The duration is written exactly as the message holds it, with no default applied
            // when it is missing.
            values.put(CallLog.Calls.DURATION, message.getDuration());
            values.put(CallLog.Calls.NUMBER, address);
            // On API level 19 and above, the type follows the direction, presentation is allowed
            // and the entry is flagged as new. Below that, the type must come from the attribute
            // list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                values.put(CallLog.Calls.TYPE,
                        isOutgoing ? CallLog.Calls.OUTGOING_TYPE
                                : CallLog.Calls.INCOMING_TYPE);
                values.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_ALLOWED);
                values.put(CallLog.Calls.NEW, 1);
            }
            // Attribute values are applied after the fixed columns, so an attribute such as type
            // can replace the value set from the direction.
            parseAttributes(values, message.getAttributeList(), attrMap);
            // Applied last so the type check sees the final value.
            mapUnsupportedType(values);
            return values;
        }

        /**
         * Any type outside 1 to 3 (incoming, outgoing, missed) is replaced by INCOMING_TYPE. For
         * example, a type of 4 ends up stored and matched as 1.
         */
        private void mapUnsupportedType(ContentValues values) {

            int type = values.getAsInteger(CallLog.Calls.TYPE);
            if (type < 1 || type > 3) {
                values.remove(CallLog.Calls.TYPE);
                values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            }
        }

        /** {@inheritDoc} */
        @Override
        public List<String> findMatchingMessages(final Message message,
                final long maxTimestampDeltaInSeconds) throws MessageException {
            final boolean isOutgoing = message.getDirection().equalsIgnoreCase(
                    MessageDirection.OUT.toString());
            // Arguments match COMPARE_SELECTION in order: number, date, duration, type. The type
            // is read as a string from the same values an insert would build, so an outgoing
            // message is searched with "2".
            final String[] values = { isOutgoing ? message.getRecipientList()
                    .get(0).toString() : message.getSender(),
                    String.valueOf(isOutgoing ? message.getSent().getTime()
                            : message.getReceived().getTime()),
                    String.valueOf(message.getDuration()),
                    createContentValues(message).getAsString(CallLog.Calls.TYPE)};
            final List<String> clientMessageIds = new ArrayList<String>();
            Cursor cursor = null;
            try {
                mLog.d(LOG_TAG, "query string: %s values: %s %s %s %s",COMPARE_SELECTION, values[0], values[1], values[2], values[3]);
                cursor = mContentResolver
                        .query(CallLog.Calls.CONTENT_URI,
                                new String[] { CallLog.Calls._ID },
                                COMPARE_SELECTION, values, null);
                // A null cursor signals a failed query. The exception is wrapped by the catch
                // below, and the cursor is closed in finally either way.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each matching row is returned as "c" plus its row ID, and an empty list
                        // means no equal call is stored.
                        clientMessageIds.add(CALL_PREFIX + cursor.getLong(0));
                    }
                } else {
                    mLog.e(LOG_TAG, "Failed to query a message");
                    dumpMessageToLogCat(message);
                    throw new MessageException();
                }
            } catch (Exception e) {
                throw new MessageException(e);
            } finally {
                safeClose(cursor);
            }
            return clientMessageIds;
        }

        /**
         * creates the message for the restore
         * @param settings
         * 
         * @return the settings message
         */
        public Message createMessage(final Settings settings) {
            // The message is built only from fixed values: SETTINGS type, and "Ringtone" as both
            // title and body. No direction, address or date is set on it.
            Message msg = new Message();
            try {

                msg.setType(MessageType.SETTINGS.toString());                
                msg.setTitle("Ringtone");
                msg.setBody("Ringtone");

                dumpMessageToLogCat(msg);

            } catch (Exception e) {
                // A failure while building is logged and printed, and the partly filled message is
                // still returned rather than null.
                mLog.e(LOG_TAG,
                        "Exception while creating message : " + e.getMessage());
                e.printStackTrace();

            }

            return msg;
        }


        /** {@inheritDoc} */
        @Override
        protected Message createMessage(final Cursor cursor) {
            // Rebuilds a CALL-typed message from a call-log row, looking up each column index by
            // name.
            Message message = new Message();
            message.setType(MessageType.CALL.toString());

            message.setDuration(cursor.getLong(cursor
                    .getColumnIndex(CallLog.Calls.DURATION)));

            final int msgType = cursor.getInt(cursor
                    .getColumnIndex(CallLog.Calls.TYPE));
            final String address = cursor.getString(cursor
                    .getColumnIndex(CallLog.Calls.NUMBER));
            final long timestamp = cursor.getLong(cursor
                    .getColumnIndex(CallLog.Calls.DATE));

            // Only OUTGOING_TYPE gives an outgoing message with a recipient and sent time. All
            // other types, missed included, become incoming with a sender and received time.
            if (msgType == CallLog.Calls.OUTGOING_TYPE) {
                message.getRecipientList().add(address);
                message.setSent(new Date(timestamp));
                message.setDirection(MessageDirection.OUT.toString());
            } else {
                message.setSender(address);
                message.setReceived(new Date(timestamp));
                message.setDirection(MessageDirection.IN.toString());
            }

            // Copies the msg_box, type and new columns into the attribute list so they can be
            // written back on restore.
            createAttributes(cursor, message.getAttributeList(), ATTRIBUTES);
            dumpMessageToLogCat(message);
            return message;
        }

        @Override
        protected AttributeDescription[] getAttrDescArray() {
            // These same three descriptions are used for both reading and writing.
            return ATTRIBUTES;
        }

        @Override
        protected AttributeDescription[] getExtraAttributes() {
            // No attributes beyond ATTRIBUTES are declared.
            return null;
        }

        @Override
        protected AttributeDescription[] getPartAttrDescArray() {
            // No part attributes are declared for these entries.
            return null;
        }

        /**
         * Stopping a restore needs no work here, since cursors are closed inside each method.
         */
        @Override
        public void restoreStopped() throws MessageException {

        }
}
