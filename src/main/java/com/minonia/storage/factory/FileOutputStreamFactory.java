package com.minonia.storage.factory;

import com.minonia.storage.io.FileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens output streams that register themselves in the shared StreamOutputCollection.
 */
public interface FileOutputStreamFactory {

    FileOutputStream newFileOutputStream(File file) throws FileNotFoundException;

    FileOutputStream newFileOutputStream(File file, boolean append) throws FileNotFoundException;
}
