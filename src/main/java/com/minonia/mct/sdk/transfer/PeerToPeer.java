package com.minonia.mct.sdk.transfer;

import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.io.ILocalStorage;
import com.minonia.p2p.Client;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Shared base for peer transfers; it holds the client, the storage and the timeout given at
 * construction.
 */
public class PeerToPeer implements TransferConstants
{
    //              INSTANCE VARIABLES
    protected final Client  client;
    protected final ILocalStorage localStorage;
    protected final int downloadTimeOut;

    //              CONSTRUCTOR
    protected PeerToPeer(Client client, ILocalStorage localStorage, final int downloadTimeOut)
    {
        this.client = client;
        this.localStorage = localStorage;
        this.downloadTimeOut = downloadTimeOut;
    }


    /**
     * Downloads a file from a peer.
     *
     * @param is the stream from which to read the downloaded file
     * @return the downloaded file
     */
    protected File downloadStream(final InputStream is, final String filePath) throws IOException
    {
        // Rejects any ".." segment before the path is resolved, so a peer-supplied path cannot
        // climb out of local storage. A null path skips this check and is handed to parseFilePath
        // as is.
        if (filePath != null && hasParentReference(filePath))
            throw new IOException("Invalid file path: " + filePath);

        final java.io.File file = new java.io.File(localStorage.parseFilePath(filePath));

        // getParentFile is null for a bare file name, which would throw NullPointerException here.
        // The mkdirs result is not checked; a failure shows up as an exception from the
        // FileOutputStream.
        if(!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        // The output stream is not closed when the copy throws. The caller still owns the input
        // stream and must close it.
        final FileOutputStream os = new FileOutputStream(file);
        IOUtils.copyLarge(is, os);
        os.flush(); os.close();

        // The returned File has only its name set; its size stays -1.
        return new File(file.getAbsolutePath());
    }


    /**
     * Tells whether a path contains a ".." segment.
     *
     * @param path the path to inspect
     * @return true if one of the path's segments refers to a parent folder
     */
    private static boolean hasParentReference(final String path)
    {
        // Splits on both '/' and '\', so "a\..\b" is caught as well as "a/../b". Names such as
        // "..." or "a..b" are allowed.
        for (final String part : path.split("[/\\\\]"))
        {
            if ("..".equals(part))
                return true;
        }
        return false;
    }


    /**
     * Retrieves the device's local storage.
     *
     * @return the device's local storage
     */
    ILocalStorage getLocalStorage()
    {
        return this.localStorage;
    }


    /**
     * Retrieves the client.
     *
     * @return the client
     */
    Client getClient() {
        return this.client;
    }


    /**
     * Returns the download timeout.
     *
     * @return the download timeout
     */
    int getDownloadTimeOut()
    {
        return this.downloadTimeOut;
    }

}
