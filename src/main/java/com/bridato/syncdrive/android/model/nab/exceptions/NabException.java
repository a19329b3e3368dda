package com.bridato.syncdrive.android.model.nab.exceptions;

/**
 * Failure of an address-book (NAB) call, with the OperationResult code it ended with (3, failed,
 * when built from another exception or a message).
 */
public class NabException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public NabException(int errorCode) {
        super("NAB error " + errorCode);
        mErrorCode = errorCode;
    }

    public NabException(String message) {
        super(message);
        mErrorCode = 3;
    }

    public NabException(Throwable cause) {
        super(cause);
        mErrorCode = 3;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
