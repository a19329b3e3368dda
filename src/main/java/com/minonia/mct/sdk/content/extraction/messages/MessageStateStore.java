package com.minonia.mct.sdk.content.extraction.messages;

import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;

/**
 * Interface for client applications to store the client ID and server ID being
 * used for the backup of a message.
 * 
 */
public interface MessageStateStore {

	/**
	 * Iterates over all messages in the store
	 */
	public interface MessageStateIterator {
		/**
		 * Returns true if the iteration has more messages. (In other words,
		 * since the iteration starts before the first message, if the iterator
		 * is currently exhausted, the method will return false.)
		 * 
		 * @return true if the iteration has more messages
		 * @throws MessageException
		 *             if retrieving the next message failed
		 */
		boolean hasNext() throws MessageException;

		/**
		 * Returns the next message in the iteration
		 * 
		 * @return the next message in the iteration
		 * @throws MessageException
		 *             if retrieving the next message failed
		 */
		MessageState next() throws MessageException;
	}

	/**
	 * Adds the message state to the store
	 * 
	 * @param messageState
	 *            the message state to add
	 * @return true if the message state was added, false otherwise
	 * @see #getByServerId
	 * @see #getByClientId
	 */
	boolean add(MessageState messageState);

	/**
	 * Removes the given message state from the store so that consecutive calls
	 * to {@link #getByServerId} or {@link #getByClientId} return null
	 * 
	 * @param messageState
	 *            the message state to remove
	 * @see #getByServerId
	 * @see #getByClientId
	 */
	void remove(MessageState messageState);

	/**
	 * Removes all messages from the store.
	 */
	void clear();

	/**
	 * @param serverId
	 *            the server ID of the message states
	 * @return the message state for the given server ID or null if the message
	 *         state cannot be found
	 */
	MessageState getByServerId(String serverId);

	/**
	 * @param clientId
	 *            the client ID of the message state 
	 * @return the message state for the given client ID or null if the message
	 *         state cannot be found
	 */
	MessageState getByClientId(String clientId);

	/**
	 * @return an iterator to traverse over all message states in the store
	 */
	MessageStateIterator getMessageStateIterator();

	/**
	 * @return the number of messages states in the store
	 * @throws MessageException
	 *             if the size cannot be determined
	 */
	int size() throws MessageException;

}
