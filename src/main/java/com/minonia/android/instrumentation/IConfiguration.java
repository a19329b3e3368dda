package com.minonia.android.instrumentation;

/**
 * Settings handed to an IImplementation when it is initialised, e.g. the server and app key.
 */
public interface IConfiguration {
}
