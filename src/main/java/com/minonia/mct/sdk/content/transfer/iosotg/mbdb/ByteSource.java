package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import java.io.IOException;

/**
 * Interface for reading bytes from a source.
 */
public interface ByteSource
{

    /**
     * Gets the next byte from the source
     * @return the next byte (0-255) or -1 if there are no more bytes
     * @throws IOException if there was an error reading the next byte
     */
    int getNext() throws IOException;

    /**
     * Checks if the source has a byte available to be read.
     * @return true if the source has a byte available, false otherwise
     */
    boolean hasNext();
}
