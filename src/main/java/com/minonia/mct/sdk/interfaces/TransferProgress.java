package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Callback of a TransferManager run: start and end of the whole run, start, progress, error and
 * end of each category, and errors that belong to no category.
 */
public interface TransferProgress {

    void start();

    void end();

    void categoryStart(String categoryName);

    void categoryEnd(String categoryName);

    void categoryProgress(String categoryName, ProgressInfo progressInfo);

    void error(Exception e);

    void categoryError(String categoryName, Exception e);
}
