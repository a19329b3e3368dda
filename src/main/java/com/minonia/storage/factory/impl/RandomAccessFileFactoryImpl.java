package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.RandomAccessFileFactory;
import com.minonia.storage.io.RandomAccessFile;
import com.minonia.storage.io.StreamRandomAccessCollection;

import java.io.File;
import java.io.FileNotFoundException;

public class RandomAccessFileFactoryImpl implements RandomAccessFileFactory {

    private final StreamRandomAccessCollection mStreamRandomAccessCollection;

    public RandomAccessFileFactoryImpl(StreamRandomAccessCollection streamRandomAccessCollection) {
        mStreamRandomAccessCollection = streamRandomAccessCollection;
    }

    @Override
    public RandomAccessFile newRandomAccessFile(File file, String mode) throws FileNotFoundException {
        return new RandomAccessFile(mStreamRandomAccessCollection, file, mode);
    }
}
