package com.minonia.auth;

/**
 * Thrown when no valid access token can be given.
 */
public class AuthModelException extends Exception {

    public AuthModelException(String message) {
        super(message);
    }
}
