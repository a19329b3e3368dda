package com.minonia.mct.sdk.messaging.android.mms.transaction;

/**
 * Told when an observed object (a transaction) has changed state.
 */
public interface Observer {
    void update(Observable observable);
}
