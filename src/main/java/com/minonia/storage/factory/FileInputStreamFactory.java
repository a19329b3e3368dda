package com.minonia.storage.factory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Opens plain file input streams.
 */
public interface FileInputStreamFactory {

    FileInputStream newFileInputStream(String path) throws FileNotFoundException;
}
