package com.minonia.mct.sdk.content.extraction.messages;

/**
 * Defines the message types for creation of different type of messages without
 * specific reference to the stores.
 * 
 */
public enum MessageType {
	/**
	 * The lower-case strings are returned by toString and stored as the message type, so changing
	 * one changes what is written to messages.
	 */
	CALL("call"), MMS("mms"), SMS("sms"), 
	// used for settings extraction
	SETTINGS("settings");

	private final String mType;

	/**
	 * Constructor
	 * 
	 * @param type
	 *            the message type
	 */
	MessageType(final String type) {
		mType = type;
	}

	/**
	 * @return the message type
	 */
	public String toString() {
		// Returns the lower-case type string rather than the constant name.
		return mType;
	}

}
