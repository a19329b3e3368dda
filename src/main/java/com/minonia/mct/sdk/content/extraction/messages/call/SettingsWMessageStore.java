/*
 * Maps entries in Android's call log to and from Message objects, and builds a ringtone settings
 * message from a Settings container. Each id handed out is the call-log row id with the "c"
 * prefix, and each lookup, delete or existence check strips that prefix before passing the bare id
 * to the base store. Writing goes from a Message through createContentValues, which picks number
 * and time by direction, lays the message's attributes over them and then clamps the call type.
 * Reading goes the other way in createMessage(Cursor), and findMatchingMessages looks up rows
 * equal in number, date, duration and type.
 */
package com.minonia.mct.sdk.content.extraction.messages.call;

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

public class SettingsWMessageStore extends AbstractClientMessageStore implements ClientMessageStore {

    private static final String LOG_TAG = "CallClientMessageStore";
    public static final String CALL_PREFIX = "c";
    static final public String CONTENT_URI = "content://call_log/calls";

    /**
     * Attribute descriptors for msg_box, type and new; ATTRIBUTES lists all three and serves both
     * reading from a cursor and looking up attributes by name.
     */
    public static final AttributeDescription MSG_BOX = new AttributeDescription("msg_box", AttributeDescription.DBType.INT, 8, "g");

    public static final AttributeDescription TYPE = new AttributeDescription("type", AttributeDescription.DBType.INT, 8, "a");

    public static final AttributeDescription NEW = new AttributeDescription("new", AttributeDescription.DBType.INT, 8, "b");



    /**
     * Built once in the constructor and keyed by attribute name, so parseAttributes can find the
     * descriptor for each attribute on an incoming message.
     */
    HashMap<String, AttributeDescription> attrMap = null;

    static final AttributeDescription[] ATTRIBUTES = {
            MSG_BOX,
            TYPE,
            NEW
    };

    /**
     * All four values are bound as string arguments in the order number, date, duration, type,
     * which is the order findMatchingMessages builds its args array in.
     */
    private static final String COMPARE_SELECTION = CallLog.Calls.NUMBER + "=? and " +
                                                    CallLog.Calls.DATE + "=? and " +
                                                    CallLog.Calls.DURATION + "=? and " +
                                                    CallLog.Calls.TYPE + "=?";

    /**
     * Holds exactly the columns createMessage(Cursor) and createAttributes read, so a row fetched
     * through getMessage has every column they need.
     */
    private static final String[] PROJECTION = {
            CallLog.Calls.DURATION , CallLog.Calls.DATE, CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE, CallLog.Calls.NEW
    };

    public SettingsWMessageStore(Log logger, ContentResolver contentResolver, int restStart,
                                 int restEnd) {
        super(MessageType.CALL, logger, contentResolver, restStart, restEnd, -1);
        attrMap = new HashMap(ATTRIBUTES.length);
        for(AttributeDescription attr : ATTRIBUTES) {
            attrMap.put(attr.attrName, attr);
        }
    }

    @Override
    protected AttributeDescription[] getAttrDescArray() {
        return ATTRIBUTES;
    }

    /**
     * {@inheritDoc}
     */
    public String addMessage(Message call) throws MessageException {
        try {
            // A null Uri is turned into a MessageException inside the try, so it is caught below,
            // logged with the message dump and wrapped again like any other failure.
            Uri uri = mContentResolver.insert(CallLog.Calls.CONTENT_URI,
                    createContentValues(call));
            if (uri == null) {
                throw new MessageException("No message URI returned from insertion");
            }
            String id = uri.getLastPathSegment();
            return CALL_PREFIX + id;
        } catch (Exception ex) {
            mLog.e(LOG_TAG, "Failed to insert a message");
            dumpMessageToLogCat(call);
            throw new MessageException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Message getMessage(String id) throws MessageException {

        return super.getMessage(Uri.parse(CallLog.Calls.CONTENT_URI + "/" +
            trimPrefix(id, CALL_PREFIX)), id,  PROJECTION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteMessage(String id) throws MessageException {
        super.deleteMessage(CallLog.Calls.CONTENT_URI, trimPrefix(id, CALL_PREFIX));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsMessage(String id) throws MessageException {
        return super.containsMessage(CallLog.Calls.CONTENT_URI, trimPrefix(id, CALL_PREFIX));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAllMessages() {
        super.deleteAllMessages(CallLog.Calls.CONTENT_URI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreStopped() {
    }

    @Override
    public int size(boolean includeRecentlyAdded) throws MessageException {
        return super.size(CallLog.Calls.CONTENT_URI, includeRecentlyAdded);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MessageIdIterator getMessageIdIterator(boolean includeRecentlyAdded) {
        return super.getMessageIdIterator( CallLog.Calls.CONTENT_URI, CALL_PREFIX,
                includeRecentlyAdded);
    }

    /**
     * For a given call message builds CallLog ContentValues
     * @param call message
     * @return Content values
     */
    private ContentValues createContentValues(Message call) {
        ContentValues values = new ContentValues();
        String phoneNumber;
        long date;
        // The direction string is compared to OUT without regard to case; any other value,
        // including IN, takes the incoming branch.
        boolean isOutgoing = call.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
        if (isOutgoing) {
            // For outgoing calls only the first recipient becomes the call number, and the sent
            // time is used rather than the received time.
            phoneNumber = call.getRecipientList().get(0).toString();
            date = call.getSent().getTime();
        } else {
            phoneNumber = call.getSender();
            date = call.getReceived().getTime();
        }

        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, call.getDuration());
        values.put(CallLog.Calls.NUMBER, phoneNumber);
        // Type, presentation and the new flag are set from the direction only on KitKat and later;
        // on older releases the type can come only from the message's own attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            values.put(CallLog.Calls.TYPE, isOutgoing ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.INCOMING_TYPE);
            values.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_ALLOWED);
            values.put(CallLog.Calls.NEW, 1);
        }

        // Runs after the defaults above, so a type or new attribute carried by the message takes
        // the place of the value derived from the direction.
        parseAttributes(values, call.getAttributeList(), attrMap);

        //we do need to convert any unsupported type to INCOMING
        mapUnsupportedType(values);

        return values;
    }

    /**
     * Converts any unsupported call type to INCOMING
     * @param values
     */
    private void mapUnsupportedType(ContentValues values) {
        // Call types outside INCOMING_TYPE through MISSED_TYPE (1 to 3) are rewritten, so a stored
        // type of 5 is saved as 1, incoming.
        int type = values.getAsInteger(CallLog.Calls.TYPE);
        if(type < CallLog.Calls.INCOMING_TYPE || type > CallLog.Calls.MISSED_TYPE) {
            values.remove(CallLog.Calls.TYPE);
            values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> findMatchingMessages(Message message, long threshold)
            throws MessageException{
        boolean isOutgoing = message.getDirection().equalsIgnoreCase(MessageDirection.OUT.toString());
        // The number and timestamp are chosen exactly as in createContentValues, so a message
        // written by addMessage can be found again by these arguments.
        String phoneNumber = isOutgoing ? message.getRecipientList().get(0).toString() : message.getSender();
        Date timeStamp = isOutgoing ? message.getSent() : message.getReceived();
        String[] args = {
                phoneNumber,
                String.valueOf(timeStamp.getTime()),
                String.valueOf(message.getDuration()),
                getAttributeByName(TYPE.attrName, message.getAttributeList())
        };
        List<String> retVal = new ArrayList<String>();
        Cursor cur = null;
        try {
            mLog.d(LOG_TAG, "query string: %s values: %s %s %s %s",
                    COMPARE_SELECTION, args[0], args[1], args[2], args[3]);
            cur = mContentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                    COMPARE_SELECTION, args, null);
            if (cur == null) {
                mLog.e(LOG_TAG, "Failed to query a message");
                dumpMessageToLogCat(message);
                // A null cursor raises an exception that the catch below wraps a second time; a
                // query with no matching rows instead returns an empty list.
                throw new MessageException();
            }
            while (cur.moveToNext()) {
                // Each matching row id gets the same "c" prefix that addMessage returns.
                retVal.add(CALL_PREFIX + cur.getLong(0));
            }
        }
        catch (Exception ex) {
            throw new MessageException(ex);
        } finally {
            // The cursor is closed on every path, including after a failed or null query.
            safeClose(cur);
        }
        return retVal;
    }


    public Message createMessage(Settings settings) {
        Message settingsMsg = new Message();
        // Any failure while reading the ringtones is logged and swallowed, so the caller still
        // gets a message, possibly without a body.
        try {
            settingsMsg.setType(MessageType.SETTINGS.toString());
            settingsMsg.setTitle("Ringtone");
            // The body is the JSON form of the ringtone settings, and the title "Ringtone" labels
            // it.
            settingsMsg.setBody(settings.getRingtones().asJson().toString());
            dumpMessageToLogCat(settingsMsg);
        } catch (Exception e) {
            mLog.e(LOG_TAG, "Exception while creating message : " + e.getMessage());
            e.printStackTrace();
        }
        return settingsMsg;
    }

    /**
     * Builds a call message from the current cursor row, which must contain the duration, type,
     * number and date columns named in PROJECTION.
     */
    protected Message createMessage(Cursor cursor) {
        Message call = new Message();
        call.setType(MessageType.CALL.toString());
        call.setDuration(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)));
        int direction = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        // Only OUTGOING_TYPE counts as outgoing; incoming, missed and any other type become IN,
        // with the number as sender and the date as received time.
        if (direction == CallLog.Calls.OUTGOING_TYPE) {
            call.getRecipientList().add(phoneNumber);
            call.setSent(new Date(date));
            call.setDirection(MessageDirection.OUT.toString());
        } else {
            call.setSender(phoneNumber);
            call.setReceived(new Date(date));
            call.setDirection(MessageDirection.IN.toString());
        }
        // Copies the msg_box, type and new columns into the message's attributes so that
        // addMessage can later write them back through attrMap.
        createAttributes(cursor, call.getAttributeList(), ATTRIBUTES);
        dumpMessageToLogCat(call);
        return call;
    }

    @Override
    protected AttributeDescription[] getExtraAttributes() {
        return null;
    }
    @Override
    protected AttributeDescription[] getPartAttrDescArray() {
        return null;
    }
}
