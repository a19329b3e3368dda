/*
 * Holds a processed-item count and an optional error; the count-only constructor leaves the error
 * null, marking success.
 */
package com.minonia.mct.sdk.contacts.aggregated;

abstract public class Result {

    final int count;
    final Exception error;

    protected Result(int count) {
        this(count, null);
    }

    protected Result(int count, Exception e) {
        this.count = count;
        this.error = e;
    }

    public int getCount() {
        return count;
    }

    public Exception getError() {
        return error;
    }
}
