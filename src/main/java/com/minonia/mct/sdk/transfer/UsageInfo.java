/*
 * Holds a remote storage's total and available byte counts as plain mutable fields, both zero
 * until set, with toString adding them to the default object description.
 */
package com.minonia.mct.sdk.transfer;

/**
 * An encapsulation of Remote Storage info
 */
public class UsageInfo {
    private long mTotalBytes;
    private long mAvailableBytes;

    public long getTotalBytes() {
        return mTotalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        mTotalBytes = totalBytes;
    }

    public long getAvailableBytes() {
        return mAvailableBytes;
    }

    public void setAvailableBytes(long availableBytes) {
        mAvailableBytes = availableBytes;
    }

    @Override
    public String toString() {
        return String.format("%s: Total=%d, Available=%d",
                super.toString(),
                mTotalBytes,
                mAvailableBytes);
    }
}
