package com.minonia.storage.factory;

import com.minonia.storage.io.ObjectOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens object output streams that register themselves in the shared StreamOutputCollection.
 */
public interface ObjectOutputStreamFactory {

    ObjectOutputStream newObjectOutputStream(OutputStream out) throws IOException;
}
