package com.minonia.storage.exceptions;

/**
 * Failure while saving a local file; carries an error code such as "ERROR_002_LCL_FILE".
 */
public class LocalFileException extends RuntimeException {

    private final String mCode;

    public LocalFileException(String code, String message) {
        super(code + ": " + message);
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
