/*
 * Wraps an InputStream in a BufferedInputStream and serves its bytes one at a time through
 * getNext_, with hasNext reporting whether buffered or stream bytes remain.
 */
package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataSource that uses a Java InputStream to read data.
 *
 */
class InputStreamDataSource extends DataSource
{

    private BufferedInputStream bufferedStream;

    InputStreamDataSource(InputStream inputStream)
    {
        this.bufferedStream = new BufferedInputStream(inputStream);
    }

    @Override
    public int getNext_() throws IOException
    {
        // Returns 0-255 per byte, or -1 once the stream ends.
        return bufferedStream.read();
    }

    @Override
    public boolean hasNext()
    {
        try
        {
            // available() counts bytes readable without blocking, so zero can mean the data has
            // not arrived yet, not only that the stream has ended.
            return bufferedStream.available() > 0;
        }
        catch(IOException e)
        {
            // An error from available(), such as on a closed stream, is reported as no bytes left.
            return false;
        }
    }
}
