package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.FileInputStreamFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileInputStreamFactoryImpl implements FileInputStreamFactory {

    @Override
    public FileInputStream newFileInputStream(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }
}
