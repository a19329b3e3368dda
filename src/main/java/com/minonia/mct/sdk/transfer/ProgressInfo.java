package com.minonia.mct.sdk.transfer;

/**
 * Data from the transfer engine that tracks what the UI cares about for progress
 */
public class ProgressInfo {
    
    
    private long mTotalBytes;
    
    
    /**
     * @return the total bytes the transfer is expecting to move
     */
    public long getTotalBytes() {
        return mTotalBytes;
    }


    /**
     * @param totalBytes the total bytes the transfer is expecting to move
     */
    public void setTotalBytes(final long totalBytes) {
        mTotalBytes = totalBytes;
    }


    /**
     * @return the mBytesTransferred
     */
    public long getBytesTransferred() {
        return mBytesTransferred;
    }


    /**
     * @param bytesTransferred the mBytesTransferred to set
     */
    public void setBytesTransferred(final long bytesTransferred) {
        mBytesTransferred = bytesTransferred;
    }


    private long mBytesTransferred;

    
    public ProgressInfo() {
        this(0, 0);
    }
    
    
    /**
     * No check ties the two values together. transferChunked only builds one while the written
     * count is below the total.
     */
    public ProgressInfo(final long bytesTransferred, final long totalBytes) {
        mBytesTransferred = bytesTransferred;
        mTotalBytes = totalBytes;
    }

    
    @Override
    public String toString() {
        // Includes the default Object identity before the counters.
        return String.format("%s: transferred=%d, total=%d", super.toString(), mBytesTransferred, mTotalBytes);
    }
}
