package com.minonia.mct.sdk.content.extraction.messages;

/**
 * Direction of a message or call as stored in the transferred messages: received (IN) or sent or
 * dialled (OUT).
 */
public enum MessageDirection {
    IN, OUT
}
