package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.io.CustomFileInputStream;
import com.minonia.storage.io.StreamInputCollection;

import java.io.File;
import java.io.FileNotFoundException;

public class CustomFileInputStreamFactoryImpl implements CustomFileInputStreamFactory {

    private final StreamInputCollection mStreamInputCollection;

    public CustomFileInputStreamFactoryImpl(StreamInputCollection streamInputCollection) {
        mStreamInputCollection = streamInputCollection;
    }

    @Override
    public CustomFileInputStream newCustomFileInputStream(File file) throws FileNotFoundException {
        return new CustomFileInputStream(mStreamInputCollection, file);
    }
}
