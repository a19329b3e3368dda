package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.FileFactory;

import java.io.File;

public class FileFactoryImpl implements FileFactory {

    @Override
    public File newFile(String path) {
        return new File(path);
    }

    @Override
    public File newFile(File parent, String child) {
        return new File(parent, child);
    }
}
