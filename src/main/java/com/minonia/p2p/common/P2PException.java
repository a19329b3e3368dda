package com.minonia.p2p.common;

/**
 * A failed P2P request or operation.
 */
public class P2PException extends Exception {

    public P2PException() {
        super();
    }

    public P2PException(String message) {
        super(message);
    }

    public P2PException(String message, Throwable cause) {
        super(message, cause);
    }

    public P2PException(Throwable cause) {
        super(cause);
    }
}
