package com.bridato.lcc.platform;

/**
 * One HTTP request, sent when run is called. run reports the outcome to the operation's callback
 * before it returns; cancel aborts a request that is running.
 */
public interface HttpOperation extends Runnable {

    void run();

    void cancel();
}
