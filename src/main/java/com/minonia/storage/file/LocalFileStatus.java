/*
 * Holds transfer progress for one file as two plain counters, bytes transferred and total bytes,
 * which Status callers set and read with no validation, bounds or synchronization.
 */
package com.minonia.storage.file;

public class LocalFileStatus implements Status {
	private long mBytesTransferred;
	private long mTotalBytes;

	@Override
	public void setBytesTransferred(long bytesTransferred) {
		mBytesTransferred = bytesTransferred;
	}

	@Override
	public long getBytesTransferred() {
		return mBytesTransferred;
	}

	@Override
	public void setTotalBytes(long totalBytes) {
		mTotalBytes = totalBytes;
	}

	@Override
	public long getTotalBytes() {
		return mTotalBytes;
	}
}
