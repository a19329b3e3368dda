package com.minonia.util;

import java.util.Arrays;

/**
 * Wraps an array so that it prints its elements when given as a log argument.
 */
public class ObjectArray<T> {

    private final T[] mArray;

    public ObjectArray(T[] array) {
        mArray = array;
    }

    @Override
    public String toString() {
        return Arrays.toString(mArray);
    }
}
