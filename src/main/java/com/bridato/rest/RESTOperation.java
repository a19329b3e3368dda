package com.bridato.rest;

/**
 * A REST call built by RESTDispatcher; run sends it and reports to its callback, cancel aborts it.
 */
public interface RESTOperation extends Runnable {

    void run();

    void cancel();
}
