package com.minonia.p2p.common;

/**
 * Receives the log output of the P2P endpoints.
 */
public interface ILogging {

    void logInfo(String message);

    void logDebug(String message);

    void logError(String message);

    void logError(Exception exception);

    void logError(String message, Exception exception);
}
