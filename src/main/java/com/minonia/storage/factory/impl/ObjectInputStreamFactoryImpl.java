package com.minonia.storage.factory.impl;

import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.io.ObjectInputStream;
import com.minonia.storage.io.StreamInputCollection;

import java.io.IOException;
import java.io.InputStream;

public class ObjectInputStreamFactoryImpl implements ObjectInputStreamFactory {

    private final StreamInputCollection mStreamInputCollection;

    public ObjectInputStreamFactoryImpl(StreamInputCollection streamInputCollection) {
        mStreamInputCollection = streamInputCollection;
    }

    @Override
    public ObjectInputStream newObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(mStreamInputCollection, in);
    }
}
