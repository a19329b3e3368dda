package com.minonia.p2p.containers;

import java.io.Serializable;

/**
 * The transfer progress of one content category: its files and bytes, how many are done and how
 * many failed.
 */
public class ItemCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int totalFiles;
    private final int completedFiles;
    private final int errorFiles;
    private final long totalBytes;
    private final long completedBytes;

    public ItemCategory(String name, int totalFiles, int completedFiles, int errorFiles, long totalBytes, long completedBytes) {
        this.name = name;
        this.totalFiles = totalFiles;
        this.completedFiles = completedFiles;
        this.errorFiles = errorFiles;
        this.totalBytes = totalBytes;
        this.completedBytes = completedBytes;
    }

    public String getName() {
        return name;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public int getCompletedFiles() {
        return completedFiles;
    }

    public int getErrorFiles() {
        return errorFiles;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCompletedBytes() {
        return completedBytes;
    }

    @Override
    public String toString() {
        return "ItemCategory{name=" + name + ", totalFiles=" + totalFiles + ", completedFiles=" + completedFiles
                + ", errorFiles=" + errorFiles + ", totalBytes=" + totalBytes + ", completedBytes=" + completedBytes + "}";
    }
}
