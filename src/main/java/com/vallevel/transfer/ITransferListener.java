package com.vallevel.transfer;

/**
 * Told of the start, each item and the end of an export or insert.
 */
public interface ITransferListener {

    void start();

    void progress(int dataTransferred, int itemsTransferred, int totalToBeTransferred);

    void end();
}
