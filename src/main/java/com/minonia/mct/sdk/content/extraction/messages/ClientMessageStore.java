/*
 * Contract for one message store: find, count, list, read, add and delete messages by id, and
 * convert them to and from JSON. The nested MessageIdIterator reads ids lazily, and both its
 * methods may throw MessageException.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;

import java.util.List;

import org.json.JSONObject;

public interface ClientMessageStore {

	public static interface MessageIdIterator {
        public boolean hasNext() throws MessageException;
        public String next() throws MessageException;
    }

	/**
	 * Returns the ids of stored messages that match the given message, limited by the given
	 * maximum age.
	 */
	public List<String> findMatchingMessages(Message msg, long maxAge) throws MessageException;
	
    public int size(boolean found) throws MessageException;
    
    public void deleteMessage(String id) throws MessageException;
    
    public void deleteAllMessages();
    
    public Message getMessage(String id) throws MessageException;
    
    public MessageIdIterator getMessageIdIterator(final boolean status);
    
    public String addMessage(Message msg) throws MessageException;
    
    public boolean containsMessage(String messageId) throws MessageException;
    
    public JSONObject dumpMessageAsJSON(Message msg);
    
    public Message createMessageFromJSON(JSONObject m);
    
	public void restoreStopped() throws MessageException;
}
