package com.minonia.mct.sdk.content.extraction.exceptions;

/**
 * The SMS provider refused a write because this app is not the default SMS app.
 */
public class NotDefaultSmsAppException extends MessageException {

    public NotDefaultSmsAppException() {
        super("This app is not the default SMS app");
    }
}
