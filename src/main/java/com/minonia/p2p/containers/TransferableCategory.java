package com.minonia.p2p.containers;

import java.io.Serializable;

/**
 * A content category chosen for a transfer: its file count and size, the bytes still to send and
 * the files already sent.
 */
public class TransferableCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int count;
    private final long sizeInBytes;
    private long remaining;
    private int transferredFiles;

    public TransferableCategory(String name, int count, long sizeInBytes, long remaining) {
        this.name = name;
        this.count = count;
        this.sizeInBytes = sizeInBytes;
        this.remaining = remaining;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public long getRemaining() {
        return remaining;
    }

    public void setRemaining(long remaining) {
        this.remaining = remaining;
    }

    public int getTransferredFiles() {
        return transferredFiles;
    }

    public void setTransferredFiles(int transferredFiles) {
        this.transferredFiles = transferredFiles;
    }

    @Override
    public String toString() {
        return "TransferableCategory{name=" + name + ", count=" + count + ", sizeInBytes=" + sizeInBytes
                + ", remaining=" + remaining + ", transferredFiles=" + transferredFiles + "}";
    }
}
