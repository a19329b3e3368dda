package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.io.FileOutputStream;
import com.minonia.storage.io.StreamOutputCollection;

import java.io.File;
import java.io.FileNotFoundException;

public class FileOutputStreamFactoryImpl implements FileOutputStreamFactory {

    private final StreamOutputCollection mStreamOutputCollection;

    public FileOutputStreamFactoryImpl(StreamOutputCollection streamOutputCollection) {
        mStreamOutputCollection = streamOutputCollection;
    }

    @Override
    public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(mStreamOutputCollection, file);
    }

    @Override
    public FileOutputStream newFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(mStreamOutputCollection, file, append);
    }
}
