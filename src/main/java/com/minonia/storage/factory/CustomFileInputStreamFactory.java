package com.minonia.storage.factory;

import com.minonia.storage.io.CustomFileInputStream;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens input streams that register themselves in the shared StreamInputCollection.
 */
public interface CustomFileInputStreamFactory {

    CustomFileInputStream newCustomFileInputStream(File file) throws FileNotFoundException;
}
