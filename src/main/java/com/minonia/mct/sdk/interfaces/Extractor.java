package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.File;

import java.util.List;

/**
 * Reads one kind of content from the device and returns the files found, reporting progress to
 * the callback.
 */
public interface Extractor {

    List<File> extract(ContentProgress callback);
}
