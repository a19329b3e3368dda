/*
 * Restores call log, SMS or MMS records from a JSON dump file into a client message store.
 * importMessages first takes the attribute descriptors and API level from the store cast that
 * matches the dump name. It then streams the "messages" array, building each record with
 * createMessageFromJSONStream and skipping the first alreadyRestoredMessagesCount entries. For MMS
 * it rewrites attachment paths, then adds each record the store has no match for. Progress,
 * cancellation, errors and the final count all go to the listener. The descriptor fields are
 * shared state that createAttributesFromPair reads, so they must be set before any record is
 * parsed.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Telephony;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.call.CallClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MctMessagesJsonStreamParser extends MctJsonStreamParser
{
    private static final String TAG = "MctMSGJsonStreamParser";

    /**
     * Attribute filters: mAttrDesc covers message attributes, mExtraAttr is a second message-level
     * set tried first, and mPartAttrDesc covers attachment attributes. A parsed pair is kept only
     * when a descriptor has the same name and an apiLevel no higher than mAndroidApiLevel.
     */
    private AttributeDescription[] mAttrDesc = null, mExtraAttr = null, mPartAttrDesc = null;
    /**
     * Copied from the store on each import; while it is 0, every descriptor with a positive
     * apiLevel is filtered out.
     */
    private int mAndroidApiLevel = 0;
    /**
     * The "RESTORE_DETAILS" preferences; the import reads TOTAL_MESSAGES_COUNT from them when
     * another app holds the default SMS role.
     */
    protected SharedPreferences mprefs;

    public MctMessagesJsonStreamParser(Log log)
    {
        super(log);
    }

    /**
     * All outcomes are reported through the listener and nothing is returned.
     * alreadyRestoredMessagesCount is how many leading array entries a resumed run skips, and
     * totalMessagesCount is the denominator passed to listener.progress.
     */
    public void importMessages(Context context, Result result, String dumpName, ClientMessageStore clientStore,
            MctMessagesUtil.ProgressListener listener, MctMessagesUtil.CancelHandler handler, int totalMessagesCount,
            int alreadyRestoredMessagesCount)
    {
        // Reset so that descriptors or the API level from a previous dump cannot filter this one.
        mAttrDesc = null;
        mExtraAttr = null;
        mPartAttrDesc = null;
        mAndroidApiLevel = 0;
        int processedMessagesCount = 0;

        // initialize the preference if it is not there
        if(mprefs == null)
        {
            // Mode 0 is Context.MODE_PRIVATE; the instance is kept for later calls on this parser.
            mprefs = context.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", 0);
        }

        String datafilesPrefix = null;
        boolean withProgressUpdate = true;
        // The dump name decides which store class clientStore is cast to, so the caller must pass
        // the matching store type.
        if ("calllogs.sync".equals(dumpName))
        {
            CallClientMessageStore callClientStore = (CallClientMessageStore)clientStore;
            mAttrDesc = callClientStore.getAttrDescArray();
            mExtraAttr = callClientStore.getExtraAttributes();
            mPartAttrDesc = callClientStore.getPartAttrDescArray();
            mAndroidApiLevel = callClientStore.mAndroidApiLevel;
            // For call logs only the cancellation report after the loop is suppressed; per-message
            // progress is still sent.
            withProgressUpdate = false;
        }
        else if ("sms.sync".equals(dumpName))
        {
            SmsClientMessageStore smsClientStore = (SmsClientMessageStore)clientStore;
            mAttrDesc = smsClientStore.getAttrDescArray();
            mExtraAttr = smsClientStore.getExtraAttributes();
            mPartAttrDesc = smsClientStore.getPartAttrDescArray();
            mAndroidApiLevel = smsClientStore.mAndroidApiLevel;
        }
        else if ("mms.sync".equals(dumpName))
        {
            MmsClientMessageStore mmsClientStore = (MmsClientMessageStore)clientStore;
            mAttrDesc = mmsClientStore.getAttrDescArray();
            mExtraAttr = mmsClientStore.getExtraAttributes();
            mPartAttrDesc = mmsClientStore.getPartAttrDescArray();
            mAndroidApiLevel = mmsClientStore.mAndroidApiLevel;
            // Attachment paths are rewritten only when an attachments folder exists; with a null
            // folder the tokens are left as they are in the dump.
            File attachmentsFolder = result.getAttachmentsFolder();
            if (attachmentsFolder != null)
            {
                datafilesPrefix = attachmentsFolder.getAbsolutePath();
            }
        }
        else
        {
            // Any other dump name returns at once without a single listener call.
            return;
        }

        // currentMessagesCount is the 0-based index of the entry in the array. addedMessagesCount
        // counts records added in this run. restoredMessagesCount is added plus already restored
        // and changes only when a record is added.
        int currentMessagesCount = 0;
        int addedMessagesCount = 0;
        int restoredMessagesCount = 0;
        try
        {
            File file = result.getFile(dumpName);
            mLog.d(TAG, "path to file is " + file.getPath());
            InputStream inputStream = new FileInputStream(file);
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            mLog.v(TAG, "Start Parsing " + file.getName());
            // Expected layout is {"messages":[{...},...]}. Only the first name of the top object
            // is examined, so any other first key imports nothing and ends in finished(0) unless
            // the run was canceled.
            if (peekNextToken(reader).equals(JsonToken.BEGIN_OBJECT))
            {
                reader.beginObject();
                if (peekNextToken(reader).equals(JsonToken.NAME))
                {
                    String name = reader.nextName();
                    if (name.equals("messages"))
                    {
                        if (peekNextToken(reader).equals(JsonToken.BEGIN_ARRAY))
                        {
                            mLog.v(TAG, "messages" + " : (BEGIN_ARRAY) ");
                            reader.beginArray();
                            JsonToken token;

                            while (true)
                            {
                                token = reader.peek();
                                if (token.equals(JsonToken.END_ARRAY))
                                {
                                    mLog.v(TAG, "messages" + " : (END_ARRAY) ");
                                    reader.endArray();
                                    break;
                                }
                                else if (token.equals(JsonToken.BEGIN_OBJECT))
                                {
                                    mLog.v(TAG, "messages" + " : (BEGIN_OBJECT) ");
                                    reader.beginObject();
                                    // The record is parsed even when it will be skipped, because
                                    // that is what moves the reader past its fields.
                                    Message message = createMessageFromJSONStream(reader);
                                    // Resume logic: with alreadyRestoredMessagesCount 3, entries 0
                                    // to 2 are skipped and the fourth entry is processed with
                                    // currentMessagesCount 3.
                                    if (currentMessagesCount < alreadyRestoredMessagesCount)
                                    {
                                        currentMessagesCount++;
                                        mLog.d(
                                                TAG,
                                                "Ignoring this %s record:%d as its already restored. Will restore from:%d",
                                                dumpName, currentMessagesCount, alreadyRestoredMessagesCount);
                                        // createMessageFromJSONStream stops before the closing
                                        // brace, so it is consumed here before the next element is
                                        // peeked.
                                        if (reader.peek().equals(JsonToken.END_OBJECT))
                                        {
                                            mLog.v(TAG, "messages" + " : (END_OBJECT) ");
                                            reader.endObject();
                                        }
                                        continue;
                                    }
                                    else
                                    {
                                        mLog.d(TAG, "importMessages: " + dumpName + " " + currentMessagesCount + " message: "
                                                + message.toString());
                                    }
                                    // Only the file name of the dump's token is kept. For example,
                                    // "/old/dir/part1.jpg" with prefix "/data/att" becomes
                                    // "/data/att/part1.jpg".
                                    if ("mms.sync".equals(dumpName) && datafilesPrefix != null)
                                    {
                                        Iterator iterator = message.getAttachmentList().iterator();
                                        while (iterator.hasNext())
                                        {
                                            Attachment attachment = (Attachment)iterator.next();
                                            String contentToken = attachment.getContentToken();
                                            if (contentToken != null)
                                            {
                                                mLog.d(TAG, "importMessages: " + dumpName + " " + currentMessagesCount
                                                        + " message att: " + contentToken);
                                                String filename = new File(contentToken).getName();
                                                attachment.setContentToken(datafilesPrefix + "/" + filename);
                                            }
                                        }
                                    }
                                    try
                                    {
                                        // If mstopDataclassName is not 1, the loop breaks with no
                                        // report here. If it is 1 and mStop is set for call logs,
                                        // the cancel is only logged and processing goes on.
                                        // Otherwise the remaining count is reported before
                                        // breaking, e.g. total 100, already 10, added 5 gives
                                        // cancelled(85). For SMS and MMS, the check after the loop
                                        // reports cancellation again.
                                        if (handler.isCanceled())
                                        {
                                            if (TransferHandler.mstopDataclassName != 1)
                                            {
                                                break;
                                            }
                                            if (TransferHandler.mStop
                                                    && dumpName.equalsIgnoreCase("calllogs.sync"))
                                            {
                                                mLog.d(TAG, "importMessages: Restore Cancelled" + TransferHandler.mstopDataclassName);
                                            }
                                            else
                                            {
                                                listener.cancelled(totalMessagesCount - alreadyRestoredMessagesCount - addedMessagesCount);
                                                break;
                                            }
                                        }
                                        if (dumpName.equalsIgnoreCase("sms.sync")
                                                || dumpName.equalsIgnoreCase("mms.sync")
                                                || dumpName.equalsIgnoreCase("messages.sync"))
                                        {
                                            // Checked before every SMS or MMS record. A null
                                            // default package is treated the same as this app
                                            // being the default.
                                            String defaultApp = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());

                                            if (!(defaultApp == null || defaultApp.equals(context.getApplicationContext()
                                                    .getPackageName())))
                                            {
                                                if (mprefs == null)
                                                {
                                                    mprefs = context.getApplicationContext().getSharedPreferences(
                                                            "RESTORE_DETAILS", 0);
                                                }
                                                // Reports the stored TOTAL_MESSAGES_COUNT, narrowed
                                                // to int and 0 if it is absent. The early return
                                                // skips restoreStopped and the final report after
                                                // the loop.
                                                listener.cancelled((int)mprefs.getLong("TOTAL_MESSAGES_COUNT", 0));
                                                return;

                                            }
                                        }
                                        // 1-based position of this entry in the whole dump,
                                        // counting skipped ones; the fourth entry gives 4.
                                        processedMessagesCount = currentMessagesCount + 1;
                                        mLog.d(TAG, "importMessages: " + dumpName + " " + currentMessagesCount
                                                + " message progress: " + processedMessagesCount + " " + totalMessagesCount + " "
                                                + alreadyRestoredMessagesCount);
                                        // A non-empty match list means the record already exists,
                                        // so it is not added. Its progress is reported only on a
                                        // fresh run, that is, when nothing was already restored.
                                        List<String> messages = clientStore.findMatchingMessages(message, 0);
                                        if (!messages.isEmpty())
                                        {
                                            if (alreadyRestoredMessagesCount == 0)
                                            {
                                                mLog.d(TAG, "importMessages: " + dumpName + " " + currentMessagesCount
                                                        + " message progress: " + alreadyRestoredMessagesCount + " ");
                                                listener.progress(processedMessagesCount, totalMessagesCount);
                                            }
                                        }
                                        else
                                        {
                                            clientStore.addMessage(message);

                                            addedMessagesCount++;
                                            // For example, 10 already restored plus 3 added here
                                            // gives 13.
                                            restoredMessagesCount = addedMessagesCount + alreadyRestoredMessagesCount;
                                            listener.progress(processedMessagesCount, totalMessagesCount);
                                            mLog.d(TAG, "importMessages: " + dumpName + " " + currentMessagesCount + " message ADDED "
                                                    + " count=" + addedMessagesCount + " " + restoredMessagesCount);
                                        }

                                    }
                                    catch (Exception e)
                                    {
                                        // A failure on one record is reported and the loop carries
                                        // on; the index below still advances so later positions
                                        // stay correct.
                                        listener.error(e);
                                    }
                                    currentMessagesCount++;
                                    if (reader.peek().equals(JsonToken.END_OBJECT))
                                    {
                                        mLog.v(TAG, "messages" + " : (END_OBJECT) ");
                                        reader.endObject();
                                    }
                                }
                                else
                                {
                                    // Any token other than an object or the end of the array ends
                                    // the import through the IOException handler and
                                    // listener.error.
                                    throw new IOException("JSON Parse Error (4)");
                                }
                            }
                        }
                    }
                    else if (name.equals("wallpaper"))
                    {
                        // wallpaper entries are not handled here
                    }
                }
            }
            mLog.v(TAG, "end2 startJsonStreamParsingMct() ");
            try
            {
                // The store is told parsing has stopped. A MessageException from it is ignored so
                // that the final report still happens.
                clientStore.restoreStopped();

            }
            catch (MessageException e)
            {
            }

            // With 10 already restored, if the last entry processed is the 50th and 2 were added,
            // this reports finished(50). On a fresh run that adds 7 of 20 entries, with the rest
            // matching existing records, it reports finished(7).
            if (handler.isCanceled() && withProgressUpdate)
            {
                listener.cancelled(totalMessagesCount - alreadyRestoredMessagesCount - addedMessagesCount);
            }
            else if (alreadyRestoredMessagesCount > 0 && restoredMessagesCount > 0)
            {
                listener.finished(processedMessagesCount);
            }
            else
            {
                listener.finished(restoredMessagesCount);
            }
            MctUtils.safeClose(reader);
        }
        catch (FileNotFoundException e)
        {
            listener.error(e);
        }
        catch (IOException e)
        {
            listener.error(e);
        }
    }

    /**
     * Reads fields until a non-name token and leaves the closing brace for the caller.
     * The values of unrecognised field names are skipped.
     */
    private Message createMessageFromJSONStream(JsonReader reader) throws IOException
    {
        mLog.v(TAG, "createMessageFromJSONStream() start");
        Message message = new Message();
        // Array or object values under known names are read by helpers that consume the whole
        // value, so the loop always resumes at a name or the closing brace.
        while (peekNextToken(reader).equals(JsonToken.NAME))
        {
            String name = reader.nextName();
            if (name.equals("id"))
            {
                message.setId(reader.nextString());
            }
            else if (name.equals("type"))
            {
                message.setType(reader.nextString());
            }
            else if (name.equals("subtype"))
            {
                message.setSubType(reader.nextString());
            }
            else if (name.equals("title"))
            {
                message.setTitle(reader.nextString());
            }
            else if (name.equals("sender"))
            {
                message.setSender(reader.nextString());
            }
            else if (name.equals("body"))
            {
                message.setBody(reader.nextString());
            }
            else if (name.equals("direction"))
            {
                message.setDirection(reader.nextString());
            }
            else if (name.equals("sent"))
            {
                // Read as milliseconds since the epoch.
                long sent = reader.nextLong();
                message.setSent(new Date(sent));
            }
            else if (name.equals("received"))
            {
                long received = reader.nextLong();
                message.setReceived(new Date(received));
            }
            else if (name.equals("duration"))
            {
                long duration = reader.nextLong();
                message.setDuration(duration);
            }
            else if (name.equals("recipients"))
            {
                List<String> recipients = handleStringArray(reader);
                for (int i = 0; i < recipients.size(); i++)
                {
                    String recipient = recipients.get(i);
                    message.getRecipientList().add(recipient);
                }
            }
            else if (name.equals("attributes"))
            {
                // Each pair is checked against the extra descriptors and then the main ones, so a
                // name present in both arrays yields two Attribute entries.
                List<AttrPair> attributes = handleMessageAttributes(reader);
                for (int i = 0; i < attributes.size(); i++)
                {
                    AttrPair attr = attributes.get(i);
                    if (mExtraAttr != null)
                    {
                        createAttributesFromPair(attr, message.getAttributeList(), mExtraAttr);
                    }
                    createAttributesFromPair(attr, message.getAttributeList(), mAttrDesc);
                }
            }
            else if (name.equals("attachments"))
            {
                List<MessageAttachment> attachments = handleMessageAttachments(reader);
                for (int i = 0; i < attachments.size(); i++)
                {
                    Attachment attachment = new Attachment();
                    MessageAttachment attachmentParsed = attachments.get(i);
                    // Known att_ names fill Attachment fields and other names are ignored. If a
                    // name repeats, the later value overwrites the earlier one.
                    for (int j = 0; j < attachmentParsed.pairs.size(); j++)
                    {
                        AttrPair pair = attachmentParsed.pairs.get(j);
                        if (pair.name.equals("att_content"))
                        {
                            attachment.setContent(pair.string);
                        }
                        if (pair.name.equals("att_content_type"))
                        {
                            attachment.setContentType(pair.string);
                        }
                        if (pair.name.equals("att_filename"))
                        {
                            attachment.setFilename(pair.string);
                        }
                        if (pair.name.equals("att_checksum"))
                        {
                            attachment.setChecksum(pair.string);
                        }
                        if (pair.name.equals("att_content_token"))
                        {
                            attachment.setContentToken(pair.string);
                        }
                    }
                    // Without part descriptors, attachment attributes are dropped.
                    if (mPartAttrDesc != null)
                    {
                        for (int j = 0; j < attachmentParsed.attributes.size(); j++)
                        {
                            AttrPair attr = attachmentParsed.attributes.get(j);
                            createAttributesFromPair(attr, attachment.getAttributeList(), mPartAttrDesc);
                        }
                    }
                    message.getAttachmentList().add(attachment);
                }
            }
            else
            {
                // Keeps the reader aligned past unrecognised values of any shape.
                reader.skipValue();
            }
        }
        mLog.v(TAG, "createMessageFromJSONStream() end");
        return message;
    }

    /**
     * Delegates to the inherited handleStringPairArray for the attribute array.
     */
    private List<AttrPair> handleMessageAttributes(JsonReader reader) throws IOException
    {
        return handleStringPairArray(reader);
    }

    /**
     * Raw name/value pairs of one attachment, held until createMessageFromJSONStream turns them
     * into an Attachment.
     */
    private class MessageAttachment {
        public MessageAttachment()
        {
            pairs = new ArrayList<AttrPair>();
            attributes = new ArrayList<AttrPair>();
        }
        public List<AttrPair> pairs;
        public List<AttrPair> attributes;
    }

    /**
     * Reads an array of attachment objects and consumes both its opening and closing brackets.
     * Inside each object, "attributes" is parsed as a pair array and every other name is taken as
     * a plain string value.
     */
    private List<MessageAttachment> handleMessageAttachments(JsonReader reader) throws IOException
    {
        List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();
        reader.beginArray();
        JsonToken token;

        while (true)
        {
            token = reader.peek();
            if (token.equals(JsonToken.END_ARRAY))
            {
                reader.endArray();
                break;
            }
            else if (token.equals(JsonToken.BEGIN_OBJECT))
            {
                MessageAttachment attachment = new MessageAttachment();
                String name;
                reader.beginObject();
                while (reader.hasNext())
                {
                    if (!reader.peek().equals(JsonToken.NAME))
                    {
                        throw new IOException("JSON Parse Error (2)");
                    }
                    name = reader.nextName();
                    if (name.equals("attributes"))
                    {
                        // Replaces rather than appends, so a second "attributes" key discards the
                        // first.
                        attachment.attributes = handleMessageAttributes(reader);
                    }
                    else
                    {
                        AttrPair pair = new AttrPair();
                        pair.name = name;
                        // nextString also accepts numbers as text, but it throws on arrays,
                        // objects, booleans or null.
                        pair.string = reader.nextString();
                        attachment.pairs.add(pair);
                    }
                }
                attachments.add(attachment);
                reader.endObject();
            }
            else
            {
                throw new IOException("JSON Parse Error (3)");
            }
        }

        return attachments;
    }

    /**
     * Scans every descriptor, so duplicate descriptor names add duplicate attributes. A descriptor
     * with apiLevel 23 is ignored when mAndroidApiLevel is 21.
     */
    private void createAttributesFromPair(AttrPair attrPair, Vector attribList, AttributeDescription[] attrDescArray)
    {
        for (AttributeDescription attrDesc : attrDescArray)
        {
            if (attrDesc.apiLevel <= mAndroidApiLevel)
            {
                if (attrPair.name.equals(attrDesc.attrName))
                {
                    Attribute attribute = new Attribute();
                    attribute.setName(attrPair.name);
                    attribute.setValue(attrPair.string);
                    attribList.add(attribute);
                }
            }
        }
    }
}
