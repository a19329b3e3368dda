package com.minonia.p2p.common;

/**
 * The peer answered with an HTTP status the request does not accept.
 */
public class P2PHttpException extends P2PException {

    private final int responseCode;

    public P2PHttpException(int responseCode, String message) {
        super(responseCode + " " + message);
        this.responseCode = responseCode;
    }

    /** An HTTP answer that could not be used; no status code is known (0). */
    public P2PHttpException(String message) {
        super(message);
        this.responseCode = 0;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
