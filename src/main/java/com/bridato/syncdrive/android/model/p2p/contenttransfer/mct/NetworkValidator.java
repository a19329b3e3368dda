package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

/**
 * Decides whether the current network can carry a content transfer.
 */
public interface NetworkValidator {

    /**
     * @param caller name of the screen asking, for the log
     */
    boolean isValid(String caller);
}
