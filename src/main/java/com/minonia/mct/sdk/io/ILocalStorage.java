package com.minonia.mct.sdk.io;

/**
 * Local side of a peer-to-peer transfer: tells where a file received from the peer is stored.
 */
public interface ILocalStorage {

    /**
     * Maps a path as the peer names it to the local path the file is written to.
     */
    String parseFilePath(String remotePath);
}
