package com.minonia.storage.file;

/**
 * Progress of a file transfer: bytes done out of the total.
 */
public interface Status {

    void setBytesTransferred(long bytesTransferred);

    long getBytesTransferred();

    void setTotalBytes(long totalBytes);

    long getTotalBytes();
}
