package com.minonia.storage.factory;

import com.minonia.storage.io.ObjectInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens object input streams that register themselves in the shared StreamInputCollection.
 */
public interface ObjectInputStreamFactory {

    ObjectInputStream newObjectInputStream(InputStream in) throws IOException;
}
