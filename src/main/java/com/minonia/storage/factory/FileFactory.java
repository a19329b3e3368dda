package com.minonia.storage.factory;

import java.io.File;

/**
 * Creates File objects, so storage code can be pointed at other files.
 */
public interface FileFactory {

    File newFile(String path);

    File newFile(File parent, String child);
}
