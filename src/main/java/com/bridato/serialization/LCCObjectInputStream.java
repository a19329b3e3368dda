/*
 * Serializes an LCCObject to UTF-8 XML in full when constructed, through
 * DataModelSerializer.writeObject with the given namespace as the default namespace, then serves
 * every read from a ByteArrayInputStream over the resulting bytes. The byte count is known through
 * getLength before any read, and mark and reset do nothing.
 */
package com.bridato.serialization;

import com.bridato.lcc.LCCObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class LCCObjectInputStream extends InputStream
{
    private XmlPullParserFactory _parserFactory;
    private DataModelSerializer _dataModelSerializer;
    private String _namespace;
    private LCCObject _lccObject;
    private byte _bytes[];
    private int _length;
    private ByteArrayInputStream _byteArrayInputStream;

    /**
     * Every serialization error surfaces from the constructor as IOException, including a failure
     * to create the serializer.
     */
    public LCCObjectInputStream(XmlPullParserFactory parserFactory,
            DataModelSerializer dataModelSerializer, String namespace, LCCObject lccObject) 
            throws IOException
    {
        this._parserFactory = parserFactory;
        this._dataModelSerializer = dataModelSerializer;
        this._namespace = namespace;
        this._lccObject = lccObject;

    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer theSerializer;
        try
        {
            theSerializer = _parserFactory.newSerializer();
        }
        catch (XmlPullParserException e)
        {
            throw new IOException(e.getMessage());
        }

        theSerializer.setOutput(bos, "UTF-8");
        theSerializer.startDocument("UTF-8", null);
        // Binding the empty prefix makes namespace the default, so elements in it are written
        // without a prefix.
        theSerializer.setPrefix("", namespace);
        // A null info lets writeObject derive the root tag from the registered roots.
        _dataModelSerializer.writeObject(theSerializer, lccObject, null);
        theSerializer.endDocument();
        theSerializer.flush();

        byte bytes[] = bos.toByteArray();
        _length = bytes.length;
        _bytes = bytes;
        _byteArrayInputStream = new ByteArrayInputStream(bytes);
    }

    public byte[] getBytes()
    {
        // Returns the internal array that also backs the reads, not a copy.
        return _bytes;
    }

    public int getLength()
    {
        return _length;
    }

    public int read()
    {
        return _byteArrayInputStream.read();
    }

    public int read(byte b[]) throws IOException
    {
        return _byteArrayInputStream.read(b);
    }

    public int read(byte b[], int off, int len)
    {
        return _byteArrayInputStream.read(b, off, len);
    }

    public long skip(long n)
    {
        return _byteArrayInputStream.skip(n);
    }

    public int available()
    {
        return _byteArrayInputStream.available();
    }

    public void close() throws IOException
    {
        if (_byteArrayInputStream != null)
        {
            _byteArrayInputStream.close();
        }
    }

    /**
     * Mark and reset are no-ops, matching markSupported returning false.
     */
    public synchronized void mark(int readlimit)
    {
    }

    public synchronized void reset()
    {
    }

    public boolean markSupported()
    {
        return false;
    }
}
