/*
 * Maps Android message providers to and from a common Message model, with subclasses supplying the
 * row-to-Message conversion and the attribute tables per message type. Query helpers build their
 * row filter from the message type and an optional day window. They page through row ids, count
 * rows, fetch one row and delete rows. Attribute helpers copy columns into Attribute objects and
 * back into ContentValues, keeping only descriptions whose API level the device supports. A JSON
 * layer writes a Message out using the ConstantsJson keys and rebuilds one from the same shape, so
 * the two methods must stay in step.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractClientMessageStore implements ClientMessageStore {

	private static final String LOG_TAG_SUFFIX = "ClientMessageStore";
	
	/**
	 * Number of ids read from the open cursor on each page of the id iterator.
	 */
	private final int mPageSize;
    private final MessageType mType;
	private final String LOG_TAG;
	
	protected final Log mLog;
	protected final ContentResolver mContentResolver;
	protected final int mAndroidApiLevel;
	
	/**
	 * A value of -1 turns off the day-window filter; any other value is the number of days back
	 * from now that a date filter reaches.
	 */
	private int mDaysSince = -1;
	protected final static String KEY_THREAD_RECIPIENT = "recipient";
	protected static final String CONTENT_THREAD_URI = "content://mms-sms/threadID";

    private static final String MESSAGE_THREADS_SMS="content://sms/conversations";
    private static final String MESSAGE_THREADS_DB_URI="content://mms-sms/conversations?simple=true";

	public AbstractClientMessageStore(MessageType type, 
									  Log logger, 
									  ContentResolver contentResolver,
									  int androidApiLevel,
									  int pageSize,
                                      int daysSince) {
		
		super();
        mType = type;
		mLog = logger;
		mContentResolver = contentResolver;
		mAndroidApiLevel = androidApiLevel;
		mPageSize = pageSize;
        mDaysSince = daysSince;
		
		// The log tag is the type's string form followed by "ClientMessageStore", so SMS and MMS
		// output can be told apart.
		LOG_TAG = mType.toString() + LOG_TAG_SUFFIX;
	}	
	
	/**
	 * Returns an iterator over the message ids found at a uri, read page by page.
	 * 
	 * @param uri The URI to query the ids from.
	 * @param prefix The prefix put before each id returned by the iterator.
	 * @param ignoreLastSync Whether only messages newer than the configured number of days are returned.
	 * @return the message id iterator
	 */
	protected MessageIdIterator getMessageIdIterator(final Uri uri, 
													 final String prefix, 
					                                 final boolean ignoreLastSync) {
		// The iterator holds one open cursor across calls and hands out ids a page at a time;
		// pageIds is non-null only while the current page still has ids left.
		return new MessageIdIterator() {
			private boolean queryDone = false;
			private boolean reachedEnd = false;
			private boolean failed = false;
			private ArrayList<String> pageIds;
	        private int pageIndex;
	        private Cursor cursor = null;
			
			@Override
	        public boolean hasNext() throws MessageException {
				// A page that still holds ids answers true at once; otherwise the next page is
				// read, which may run the query or close the cursor.
				return (pageIds != null) || loadNextPage();
			}
	
			// The first call runs the query and reads the first page, later calls read further
			// pages from the same cursor, and once reachedEnd is set it returns false without
			// touching the cursor.
			private boolean loadNextPage() throws MessageException {
				if (!queryDone) {
					try {
						cursor = mContentResolver.query(uri, 
	                                                    new String[] { BaseColumns._ID },
	                                                    getQuerySelection(ignoreLastSync),
	                                                    getQuerySelectionParams(ignoreLastSync),
	                                                    null);
						if (cursor != null) {
	                        queryDone = true;
	                        int count = cursor.getCount();
	                        if (count > 0) {
	                        	pageIds = new ArrayList<String>();
	                            // Reads up to mPageSize rows: with 5 rows and a page size of 2,
	                            // the pages are [a,b], [c,d] and [e].
	                            for (int i = 0; i < mPageSize && cursor.moveToNext(); i++) {
	                                pageIds.add(prefix + cursor.getString(0));
	                            }
	                            // Ending on the last row marks the end here, so the finally block
	                            // closes the cursor now rather than on a later empty read.
	                            if (cursor.isLast() || cursor.isAfterLast()) {
	                                reachedEnd = true;
	                            }
	                            pageIndex = 0;
	                            return true;
	                        } else {
	                            reachedEnd = true;
	                        }
	
	                    } else {
	                        // A null cursor is thrown inside the try, so the catch below sets
	                        // failed and wraps it like any other query error.
	                        throw new MessageException();
	                    }
					} catch (Exception e) {
						failed = true;
			            throw new MessageException(e);
					} finally {
						// The cursor stays open between pages and is closed only once the rows are
						// used up or a read has failed.
						if (cursor != null && (reachedEnd || failed)) {
	                        cursor.close();
	                    }
					}
	            } else if (!reachedEnd) {
	                // Reached on later pages, when the query has already run and rows remain on
	                // the open cursor.
	                try {
	                    pageIds = new ArrayList<String>();
	                    for (int i = 0; i < mPageSize && cursor.moveToNext(); i++) {
	                    	pageIds.add(prefix + cursor.getString(0));
	                    }
	                    if (cursor.isLast() || cursor.isAfterLast()) {
	                        reachedEnd = true;
	                    }
	                    pageIndex = 0;
	                    return true;
	                } catch (Exception e) {
	                    failed = true;
	                    throw new MessageException(e);
	                } finally {
	                    if (cursor != null && (reachedEnd || failed)) {
	                        cursor.close();
	                    }
	                }
	            }
	            // Reached when the query returned no rows or the cursor was already used up.
	            return false;
	        }
	
	        public String next() throws MessageException {
	        	
	            // Lets next() be called without hasNext() first; with nothing left to read it
	            // throws instead of returning null.
	            if (pageIds == null && !loadNextPage()) {
	                throw new MessageException();
	            }
	            String pageId = pageIds.get(pageIndex++);
	            // Clearing pageIds after the last id of a page makes the next hasNext() or next()
	            // call load the following page.
	            if (pageIndex == pageIds.size()) {
	            	pageIds = null;
	                pageIndex = 0;
	            }
	            return pageId;
	        }
	    };
	}
 
	/**
	 * Counts the rows that match the same type and date filter the id iterator uses, and closes
	 * the cursor whether or not the query fails.
	 */
	protected int size(Uri uri, final boolean ignoreLastSync) throws MessageException {		
		Cursor cursor = null;
	
		try {
			cursor = mContentResolver.query(uri, 
                                            null, 
                                            getQuerySelection(ignoreLastSync),
                                            getQuerySelectionParams(ignoreLastSync), 
                                            null);
			 if (cursor != null) {
		        	
		            mLog.d(LOG_TAG, "Returning size: %d", cursor.getCount());
		            return cursor.getCount();
		        } else {
		        	mLog.e(LOG_TAG, "Error occurred querying size");
		            throw new MessageException();
		        }
			} catch (Exception e) {
		        throw new MessageException(e);
			} finally {			
				safeClose(cursor);
			}
	}
	
	/**
	 * With ignoreLastSync true and mDaysSince set, the type column must not equal 3 and the date
	 * must be later than the single parameter from getQuerySelectionParams. Otherwise only the
	 * type test applies, and for types other than SMS and MMS there is no filter at all.
	 */
	private String getQuerySelection(boolean ignoreLastSync){		
		if(mType == MessageType.SMS){
			return ignoreLastSync ? (mDaysSince == -1 ?  SmsClientMessageStore.TYPE.dbName + " !=3" : SmsClientMessageStore.TYPE.dbName + " !=3 AND date >?") : SmsClientMessageStore.TYPE.dbName + " !=3";
		}else if (mType == MessageType.MMS){
			return ignoreLastSync ? (mDaysSince == -1 ? MmsClientMessageStore.MSG_BOX.dbName + " !=3" : MmsClientMessageStore.MSG_BOX.dbName + " !=3 AND date >?") : MmsClientMessageStore.MSG_BOX.dbName + " !=3";
		}
		return null;
	}
	
	private String[] getQuerySelectionParams(boolean ignoreLastSync){

        // The cutoff is only built when the selection above contains "date >?", so the parameter
        // count always matches the placeholders. For example, mDaysSince 7 gives now minus
        // 604800000 ms for SMS and now/1000 minus 604800 s for MMS.
        if(ignoreLastSync && mDaysSince != -1){
            long numberofdays = 0;
            if(mType == MessageType.SMS){
                numberofdays = (System.currentTimeMillis() -  ( mDaysSince*24L*60L*60L*1000L));
            }else if(mType == MessageType.MMS){                 // MMS dates are stored in seconds
                numberofdays = (System.currentTimeMillis()/1000L - ( mDaysSince*24L*60L*60L));
            }
            return new String[] {String.valueOf(numberofdays)};
        }
		return null;
	}

	
	/**
	 * Passes no selection, so the uri itself must point at the one row wanted; the columns come
	 * from the caller.
	 */
	protected Message getMessage(Uri uri, String messageId, String[] columns) throws MessageException {
		Cursor cursor = null;
		try{
			mLog.d(LOG_TAG, "  getMessage where id: %s",messageId);
			Message msg = null;
			try {
				cursor = mContentResolver.query(uri, columns, null, null, null);
				if (cursor != null) {
					// Only the first row is read. A missing row, or a null from createMessage,
					// makes the method return null rather than throw.
					if(cursor.moveToFirst()){
						msg = createMessage(cursor);
						if (msg != null) {
							mLog.d(LOG_TAG, "Setting id to: %s",messageId);
							// The id given by the caller overrides whatever id createMessage set,
							// so callers get back the same id form they passed in, prefix
							// included.
							msg.setId(messageId);
						}
					}
				} else {
					mLog.e(LOG_TAG, "Error occurred getting message");
					throw new MessageException();
				}
			} catch (Exception e) {
				throw new MessageException(e);
			}
			return msg;
		} finally{
			safeClose(cursor);
		}
	}
	
	protected boolean containsMessage(final Uri uri, String messageId) throws MessageException {
		Cursor cursor = null;
		try{
			mLog.d(LOG_TAG, "containsMessage: %s %s",uri, messageId);
			try {                        
				// Matches on the _ID column and reads just that column; a cursor holding any row
				// means the message exists.
				cursor = mContentResolver.query(uri, new String[]{ BaseColumns._ID },  BaseColumns._ID + " = ?", new String[]{messageId}, null);
				if (cursor != null) {
					boolean result = cursor.moveToFirst();
					mLog.d(LOG_TAG, "containsMessage returns %b ",result);
					return result;
				} else {
					mLog.e(LOG_TAG, "Error occurred checking for message");
					throw new MessageException();
				}
			} catch (Exception e) {
				throw new MessageException(e);
			}
		} finally {
			safeClose(cursor);
		}
	}
	
	protected String stripWhitespace(String str){
		return StringUtils.deleteWhitespace(str);
	}
	
	protected void deleteMessage(Uri uri, String messageId) throws MessageException{
		mLog.d(LOG_TAG, "  deleteMessage where id: %s",messageId);
		
		// Throws unless exactly one row was deleted, so zero matches and multiple matches both
		// fail.
		if(mContentResolver.delete(uri, BaseColumns._ID + "=?", new String[]{messageId}) != 1){
			mLog.e(LOG_TAG, "Failed to delete message");
			throw new MessageException("Failed to delete message");
		}
	}
	
	protected void deleteAllMessages(Uri uri){
		mContentResolver.delete(uri, null, null);
	}
	
	/**
	 * Example: trimPrefix("sms12", "sms") gives "12", while a string without the prefix comes back
	 * unchanged.
	 */
	protected String trimPrefix(String str, String prefix){
		if(str.startsWith(prefix)){
			return str.substring(prefix.length(), str.length());
		} 
		return str;
	}
	
	/**
	 * Errors from close are swallowed so that a failing close in a finally block cannot replace
	 * the exception already being thrown.
	 */
	protected void safeClose(Cursor cursor) {
        if (cursor != null) {
            try {
            	cursor.close();
            } catch (Exception e) {
                // ignore the exception
            }
        }
    }
	
	/**
	 * Builds a Message from the cursor's current row; getMessage has already moved the cursor to
	 * the first row before calling it.
	 */
	protected abstract Message createMessage(Cursor cursor) throws MessageException;
	
	
	/**
	 * For each description the device's API level supports, reads the named column and, when it is
	 * not SQL NULL, adds its value as a string attribute. Descriptions with a type other than
	 * STRING, INT or LONG add nothing.
	 */
	protected void createAttributes(Cursor c, Vector v, AttributeDescription[] attrDescArray){
		for(AttributeDescription ad : attrDescArray){
			if(ad.apiLevel <= mAndroidApiLevel){
				int index = c.getColumnIndex(ad.dbName);
				if(!c.isNull(index)){
					if(ad.dbType.equals(AttributeDescription.DBType.STRING)){
						v.add(createAttribute(ad.attrName, c.getString(index)));
					}else if(ad.dbType.equals(AttributeDescription.DBType.INT)){
						v.add(createAttribute(ad.attrName, String.valueOf(c.getInt(index))));
					}else if(ad.dbType.equals(AttributeDescription.DBType.LONG)){
						v.add(createAttribute(ad.attrName, String.valueOf(c.getLong(index))));
					} 
				}
			}
		}
	}
	
	protected Attribute createAttribute(String name, String value){
		Attribute a = new Attribute();
		a.setName(name);
		a.setValue(value);
		return a;
	}
	
	/**
	 * Builds a one-line text view of the message only when the logger's logcat flag is on; sent
	 * and received times are written as epoch milliseconds, or "null" when missing.
	 */
	protected void dumpMessageToLogCat(Message m){
		if(m != null){
			boolean enabled = mLog.getLogToLogCat();
			if(enabled){
				StringBuilder sb = new StringBuilder();
				sb.append("{");
				sb.append("ID:");sb.append(m.getId());sb.append(", ");
				sb.append("CORRELATIONID:");sb.append(m.getCorrelationId());sb.append(", ");
				sb.append("TYPE:");sb.append(m.getType());sb.append(", ");
				sb.append("SUBTYPE:");sb.append(m.getSubType());sb.append(", ");
				sb.append("SENDER:");sb.append(m.getSender());sb.append(", ");
				sb.append(dumpStringList(m.getRecipientList(), "RECIPIENTS"));sb.append(", ");
				sb.append("BODY:");sb.append(m.getBody());sb.append(", ");
				sb.append("SENT:");
				if(m.getSent() != null){
					sb.append(m.getSent().getTime());sb.append(", ");
				} else {
					sb.append("null");sb.append(", ");
				}
				sb.append("RECEIVED:");
				if(m.getReceived() != null){
					sb.append(m.getReceived().getTime());sb.append(", ");
				} else {
					sb.append("null");sb.append(", ");
				}
				
				sb.append("DIRECTION:");sb.append(m.getDirection());sb.append(", ");
				sb.append("DURATION:");sb.append(m.getDuration());sb.append(", ");
				sb.append("DEVICEID:");sb.append(m.getDeviceId());sb.append(", ");
				sb.append("LANGUAGE:");sb.append(m.getLanguage());sb.append(", ");
				sb.append("STATUS:");sb.append(m.getStatus());sb.append(", ");
				sb.append("TITLE:");sb.append(m.getTitle());sb.append(", ");
				sb.append(dumpAttachmentList(m.getAttachmentList()));sb.append(", ");
				sb.append(dumpAttributeList(m.getAttributeList()));sb.append(", ");
				sb.append("}");
				mLog.d(LOG_TAG, sb.toString());
			}
		}
	}
	
	/**
	 * The reverse of createAttributes: each attribute whose name has a description at a supported
	 * API level is put into the ContentValues under its column name, converted to that column's
	 * type. Names without a description are skipped.
	 */
	protected void parseAttributes(ContentValues cv, Vector attrList, HashMap<String, AttributeDescription> hash){
		Iterator it = attrList.iterator();
		while(it.hasNext()){
			Attribute a = (Attribute) it.next();
			AttributeDescription ad = hash.get(a.getName());
			if(ad != null){
				if(ad.apiLevel <= mAndroidApiLevel){
					if(ad.dbType.equals(AttributeDescription.DBType.STRING)){
						cv.put(ad.dbName, a.getValue());
					}else if(ad.dbType.equals(AttributeDescription.DBType.INT)){
						// A value that is not a number throws NumberFormatException out of this
						// method.
						cv.put(ad.dbName, Integer.valueOf(a.getValue()));
					}else if(ad.dbType.equals(AttributeDescription.DBType.LONG)){
						cv.put(ad.dbName, Long.valueOf(a.getValue()));
					} 
				}
			}
		}
	}
	
	/**
	 * Returns the value of the first attribute with the given name; if none matches it throws
	 * rather than returning null.
	 */
	protected String getAttributeByName(String name, Vector attrList) throws MessageException{
		Iterator it = attrList.iterator();
		while(it.hasNext()){
			Attribute a = (Attribute) it.next();
			if(a.getName().equals(name)) {
				return a.getValue();
			}
		}
		throw new MessageException("Attribute " + name + " not found");
	}
	
	/**
	 * Example: recipients a and b with prefix RECIPIENTS give "{RECIPIENTS:a,b,}", with a comma
	 * after every entry.
	 */
	private String dumpStringList(Vector<String> list, String prefix){
		StringBuilder sb = new StringBuilder();
		sb.append("{" + prefix + ":");
		Iterator<String> it = list.iterator();
		while(it.hasNext()){
			sb.append(it.next());
			sb.append(",");
		}
		sb.append("}");
		return sb.toString();
	}
	
	private String dumpAttachmentList(Vector<Attachment> list){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		Iterator<Attachment> it = list.iterator();
		while(it.hasNext()){
			Attachment a = it.next();
			sb.append(dumpAttachment(a));
			sb.append(",");
		}
		sb.append("}");
		return sb.toString();
	}
	
	private String dumpAttachment(Attachment a){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("FILENAME:");sb.append(a.getFilename());sb.append(", ");
		sb.append("CHECKSUM:");sb.append(a.getChecksum());sb.append(", ");
		sb.append("CONTENT:");sb.append(a.getContent());sb.append(", ");
		sb.append("CONTENTTOKEN:");sb.append(a.getContentToken());sb.append(", ");
		sb.append("CONTENTTYPE:");sb.append(a.getContentType());sb.append(", ");
		sb.append("SIZE:");sb.append(a.getSize());sb.append(", ");
		sb.append("}");
		return sb.toString();
	}
	
	private String dumpAttributeList(Vector<Attribute> list){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		Iterator<Attribute> it = list.iterator();
		while(it.hasNext()){
			Attribute a = it.next();
			sb.append(a.getName());
			sb.append(":");
			sb.append(a.getValue());
			sb.append(",");
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Builds row values with placeholder address and body, the read flag set to 1, the given
	 * thread id and a type value of 0.
	 */
	private ContentValues createTempMessageContentValues(long tid) {
		
		ContentValues values = new ContentValues();

		values.put("address", "unknown");
		values.put(SmsClientMessageStore.READ.dbName, "1");
		values.put("body", "unknown");
		values.put("thread_id", Long.valueOf(tid));
		values.put(SmsClientMessageStore.TYPE.dbName, Integer.valueOf(0));

		return values;
	}
	
	protected void updateConversationTimestamps(){
		
	}
	
	protected abstract AttributeDescription[] getAttrDescArray();
	
	protected abstract AttributeDescription[] getPartAttrDescArray();
	
	protected abstract AttributeDescription[] getExtraAttributes();
	

	/**
	 * Any JSONException is caught and the object built so far is returned. Sent, received,
	 * attributes and attachments are written only when present, and createMessageFromJSON treats
	 * each of them as optional.
	 */
	@Override
    public JSONObject dumpMessageAsJSON(Message msg){
		JSONObject json = new JSONObject();
		try{
			json.put(ConstantsJson.ID, msg.getId());
			json.put(ConstantsJson.TYPE, msg.getType());
			json.put(ConstantsJson.SUBTYPE, msg.getSubType());
			json.put(ConstantsJson.SENDER, msg.getSender());
			json.put(ConstantsJson.SUBJECT, msg.getTitle());
			json.put(ConstantsJson.RECIPIENTS, dumpStringListAsJSON(msg.getRecipientList()));
			json.put(ConstantsJson.BODY,msg.getBody());
			if(msg.getSent() != null){
				json.put(ConstantsJson.SENT, msg.getSent().getTime());
			}
			if(msg.getReceived() != null){
				json.put(ConstantsJson.RECEIVED, msg.getReceived().getTime());
			}
			json.put(ConstantsJson.DIRECTION, msg.getDirection());
			json.put(ConstantsJson.DURATION, msg.getDuration());
			if(msg.getAttributeList() != null && !msg.getAttributeList().isEmpty()){
				json.put(ConstantsJson.ATTRIBUTES, dumpAttributeListAsJSON(msg.getAttributeList()));
			}
			if(msg.getAttachmentList() != null && !msg.getAttachmentList().isEmpty()){
				json.put(ConstantsJson.ATTACHMENTS, dumpAttachmentListAsJSON(msg.getAttachmentList()));
			}

		} catch(JSONException e){
			
		}
		return json;
	}
	
	private JSONArray dumpStringListAsJSON(Vector<String> list) {
		JSONArray arr = new JSONArray();
		Iterator<String> it = list.iterator();
		while(it.hasNext()){
			arr.put(it.next());
		}
		return arr;
	}
	
	private JSONArray dumpAttributeListAsJSON(Vector<Attribute> list) throws JSONException{
		JSONArray arr = new JSONArray();
		Iterator<Attribute> it = list.iterator();
		while(it.hasNext()){
			Attribute a = it.next();
			JSONObject o = new JSONObject();
			// Each attribute becomes its own single-key object, for example [{"name":"value"}],
			// which is the shape createAttributesFromJSON reads back.
			o.put(a.getName(), a.getValue());
			arr.put(o);
		}
		return arr;
	}
	
	private JSONArray dumpAttachmentListAsJSON(Vector<Attachment> list) throws JSONException{
		JSONArray arr = new JSONArray();
		Iterator<Attachment> it = list.iterator();
		while(it.hasNext()){
			Attachment a = it.next();
			arr.put(dumpAttachmentAsJSON(a));
		}
		return arr;
	}
	
	private JSONObject dumpAttachmentAsJSON(Attachment a) throws JSONException{
		JSONObject json = new JSONObject();
		json.put(ConstantsJson.ATTACHMENT_FILENAME, a.getFilename());
		json.put(ConstantsJson.ATTACHMENT_CHECKSUM, a.getChecksum());
		json.put(ConstantsJson.ATTACHMENT_CONTENT, a.getContent());
		json.put(ConstantsJson.ATTACHMENT_CONTENTTOKEN, a.getContentToken());
		json.put(ConstantsJson.ATTACHMENT_CONTENTTYPE, a.getContentType());
		json.put(ConstantsJson.ATTACHMENT_SIZE, a.getSize());
		// Attachment attributes use the same ATTRIBUTES key and shape as message attributes.
		json.put(ConstantsJson.ATTRIBUTES, dumpAttributeListAsJSON(a.getAttributeList()));
		return json;
	}
	
	@Override
	public Message createMessageFromJSON(JSONObject m){
		Message msg = new Message();
		
		try{
			if(m.has(ConstantsJson.ID)){
				msg.setId(m.getString(ConstantsJson.ID));
			}
			if(m.has(ConstantsJson.TYPE)){
				msg.setType(m.getString(ConstantsJson.TYPE));
			}
			if(m.has(ConstantsJson.SUBTYPE)){
				msg.setSubType(m.getString(ConstantsJson.SUBTYPE));
			}
			if(m.has(ConstantsJson.SUBJECT)){
				msg.setTitle(m.getString(ConstantsJson.SUBJECT));
			}
			if(m.has(ConstantsJson.SENDER)){
				msg.setSender(m.getString(ConstantsJson.SENDER));
			}
			if(m.has(ConstantsJson.BODY)){
				msg.setBody(m.getString(ConstantsJson.BODY));
			}
			if(m.has(ConstantsJson.SENT)){
				// Sent and received are read as epoch milliseconds, matching what
				// dumpMessageAsJSON writes.
				msg.setSent(new Date(m.getLong(ConstantsJson.SENT)));
			}
			if(m.has(ConstantsJson.RECEIVED)){
				msg.setReceived(new Date(m.getLong(ConstantsJson.RECEIVED)));
			}
			
			
			
			if(m.has(ConstantsJson.RECIPIENTS)){

				JSONArray arr = m.getJSONArray(ConstantsJson.RECIPIENTS);
				for(int i = 0; i < arr.length(); i++){
					String r = arr.getString(i);
					msg.getRecipientList().add(r);
				}
			} 
			
			if(m.has(ConstantsJson.ATTRIBUTES)){
				mLog.d(LOG_TAG, "There are attributes to add to messages");
				JSONArray arr = m.getJSONArray(ConstantsJson.ATTRIBUTES);
				for(int i = 0; i < arr.length(); i++){
					JSONObject o = arr.getJSONObject(i);
					// Each attribute object is checked against the extra descriptions and then the
					// main ones; keys listed in neither are dropped.
					if(getExtraAttributes() != null) {
						createAttributesFromJSON(o, msg.getAttributeList(), getExtraAttributes());
					}
					createAttributesFromJSON(o, msg.getAttributeList(), getAttrDescArray());
				}
			} 
			
			if(m.has(ConstantsJson.ATTACHMENTS)){
				JSONArray arr = m.getJSONArray(ConstantsJson.ATTACHMENTS);
				for(int i = 0; i < arr.length(); i++){
					JSONObject o = arr.getJSONObject(i);
					Attachment a = createAttachmentFromJSON(o);
					msg.getAttachmentList().add(a);
				}
			} 
			
			if(m.has(ConstantsJson.DIRECTION)){
				msg.setDirection(m.getString(ConstantsJson.DIRECTION));
			}
			
			if(m.has(ConstantsJson.DURATION)){
				msg.setDuration(m.getLong(ConstantsJson.DURATION));
			}
			
		} catch (JSONException e){
			
		}
		return msg;
	}
	
	/**
	 * Adds one attribute for each description at a supported API level whose name is a key in the
	 * object; a name listed in both arrays used by createMessageFromJSON is added twice.
	 */
	private void createAttributesFromJSON(JSONObject j, Vector list, AttributeDescription[] attrDescArray) throws JSONException{

		for(AttributeDescription ad : attrDescArray){
			if(ad.apiLevel <= mAndroidApiLevel){
				
				if(j.has(ad.attrName)){
					Attribute a = createAttribute(ad.attrName, j.getString(ad.attrName));
					list.add(a);
				}
			}
		}
	}
	
	private Attachment createAttachmentFromJSON(JSONObject j) throws JSONException {
		mLog.d(LOG_TAG, "createAttachmentFromJSON");
		Attachment a = new Attachment();
		if(j.has(ConstantsJson.ATTACHMENT_CONTENT)){
			a.setContent(j.getString(ConstantsJson.ATTACHMENT_CONTENT));
		}
		if(j.has(ConstantsJson.ATTACHMENT_CONTENTTYPE)){
			a.setContentType(j.getString(ConstantsJson.ATTACHMENT_CONTENTTYPE));
		}
		if(j.has(ConstantsJson.ATTACHMENT_FILENAME)){
			a.setFilename(j.getString(ConstantsJson.ATTACHMENT_FILENAME));
		}
		if(j.has(ConstantsJson.ATTACHMENT_CHECKSUM)){
			a.setChecksum(j.getString(ConstantsJson.ATTACHMENT_CHECKSUM));
		}
		if(j.has(ConstantsJson.ATTACHMENT_CONTENTTOKEN)){
			a.setContentToken(j.getString(ConstantsJson.ATTACHMENT_CONTENTTOKEN));
		}
		if(j.has(ConstantsJson.ATTACHMENT_SIZE)){
			a.setSize(j.getLong(ConstantsJson.ATTACHMENT_SIZE));
		}

		// Attachment attributes are kept only when the subclass supplies part descriptions;
		// otherwise they are ignored.
		if(getPartAttrDescArray() != null && j.has(ConstantsJson.ATTRIBUTES)){
			mLog.d(LOG_TAG, "There are attributes to add to this attachment");
			JSONArray arr = j.getJSONArray(ConstantsJson.ATTRIBUTES);
			for(int i = 0; i < arr.length(); i++){
				JSONObject o = arr.getJSONObject(i);
				createAttributesFromJSON(o, a.getAttributeList(), getPartAttrDescArray());
			}
		} 
		return a;
	}
}
