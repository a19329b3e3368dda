package com.minonia.p2p.common;

/**
 * The peer answered 401: the request carried no valid token.
 */
public class P2PAuthException extends P2PException {

    public P2PAuthException() {
        super("Unauthorized");
    }
}
