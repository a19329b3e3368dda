package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Byte source with the big-endian readers the Manifest.mbdb format needs: unsigned integers of 1,
 * 2, 4 and 8 bytes and strings prefixed by a 16-bit length, where length 0xFFFF stands for no
 * string. Subclasses supply the bytes through getNext_().
 */
abstract class DataSource implements ByteSource
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private long position = 0;

    /**
     * @return the next byte (0-255) or -1 at the end of the data
     */
    protected abstract int getNext_() throws IOException;

    @Override
    public int getNext() throws IOException
    {
        int b = getNext_();
        if (b != -1)
        {
            position++;
        }
        return b;
    }

    /**
     * The number of bytes read so far.
     */
    long getPosition()
    {
        return position;
    }

    private int readByte() throws IOException
    {
        int b = getNext();
        if (b == -1)
        {
            throw new EOFException("mbdb: unexpected end of data at " + position);
        }
        return b;
    }

    int readUint8() throws IOException
    {
        return readByte();
    }

    int readUint16() throws IOException
    {
        return (readByte() << 8) | readByte();
    }

    long readUint32() throws IOException
    {
        return ((long) readUint16() << 16) | readUint16();
    }

    long readUint64() throws IOException
    {
        return (readUint32() << 32) | readUint32();
    }

    byte[] readBytes(int length) throws IOException
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            bytes[i] = (byte) readByte();
        }
        return bytes;
    }

    /**
     * @return the string, or null for the 0xFFFF marker
     */
    String readString() throws IOException
    {
        int length = readUint16();
        if (length == 0xFFFF)
        {
            return null;
        }
        return new String(readBytes(length), UTF8);
    }
}
