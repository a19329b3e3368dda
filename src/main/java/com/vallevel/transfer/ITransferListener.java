package com.vallevel.transfer;

/**
 * Told of the start, each item and the end of an export or insert.
 */
public interface ITransferListener {

    void start();

    /** current items of total; on insert, duplicate is how many of them were already there. */
    void progress(int current, int total, int duplicate);

    void end();
}
