package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.storage.io.ObjectOutputStream;
import com.minonia.storage.io.StreamOutputCollection;

import java.io.IOException;
import java.io.OutputStream;

public class ObjectOutputStreamFactoryImpl implements ObjectOutputStreamFactory {

    private final StreamOutputCollection mStreamOutputCollection;

    public ObjectOutputStreamFactoryImpl(StreamOutputCollection streamOutputCollection) {
        mStreamOutputCollection = streamOutputCollection;
    }

    @Override
    public ObjectOutputStream newObjectOutputStream(OutputStream out) throws IOException {
        return new ObjectOutputStream(mStreamOutputCollection, out);
    }
}
