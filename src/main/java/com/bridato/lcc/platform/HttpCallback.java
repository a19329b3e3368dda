package com.bridato.lcc.platform;

/**
 * Told how an HTTP request ended, and how far its request body has been sent.
 */
public interface HttpCallback {

    /**
     * The server answered, with any status code.
     */
    void onSuccess(HttpResponse response);

    /**
     * No answer: the connection failed or the request was cancelled.
     */
    void onFailure(Throwable t);

    void onProgress(long current, long total);
}
