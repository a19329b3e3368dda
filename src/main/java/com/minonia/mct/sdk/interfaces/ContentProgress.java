package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Callback for content extraction and insertion. The plain forms report on the running task, the
 * forms with a category name report on one category of a multi-category run.
 */
public interface ContentProgress {

    void progress(ProgressInfo info);

    void error(Exception ex);

    void complete();

    void progress(String category, ProgressInfo info);

    void error(String category, Exception ex);

    /**
     * @param count the number of items (or bytes, where the caller says so) extracted for the
     *              category
     */
    void complete(String category, long count);

    void cancelled();
}
