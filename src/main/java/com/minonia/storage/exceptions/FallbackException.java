package com.minonia.storage.exceptions;

/**
 * Thrown when writing to the current storage failed, so the caller can retry on the other storage.
 */
public class FallbackException extends Exception {

    public FallbackException() {
        super("Write failed, fall back to the other storage");
    }
}
