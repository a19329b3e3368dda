package com.minonia.storage.factory;

import com.minonia.storage.io.RandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens random access files that register themselves in a StreamRandomAccessCollection.
 */
public interface RandomAccessFileFactory {

    RandomAccessFile newRandomAccessFile(File file, String mode) throws FileNotFoundException;
}
