package com.minonia.syncdrive.android.nab.api;

/**
 * Told once when an address-book operation ends.
 */
public interface IOperationObserver {

    void onEnd(OperationResult result);
}
