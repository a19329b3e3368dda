package com.minonia.storage.exceptions;

/**
 * Thrown when a file can be created on neither the current storage nor the fallback storage.
 */
public class NoSpaceLeftException extends RuntimeException {

    public NoSpaceLeftException() {
        super("No space left on any storage");
    }
}
