package com.minonia.storage.listeners;

import com.minonia.storage.file.Status;

/**
 * Told about the bytes saved so far each time a chunk is written.
 */
public interface ProgressListener {

    void onProgressChange(Status status);
}
