package com.minonia.p2p.common;

import com.minonia.p2p.containers.IInstanceIdentity;

import java.util.HashMap;

/**
 * Settings of a P2P endpoint (client or server), given by the application.
 */
public interface IConfiguration {

    /** The identity sent in the os, client-identifier and user-agent headers; may be null. */
    IInstanceIdentity getIdentity();

    /** When true the auth request carries the checksum of the PIN instead of the PIN. */
    boolean usePinMD5();

    boolean encryptDataCollection();

    /** When false, media requests and replies go unencrypted even if a key is set. */
    boolean encryptMedia();

    /** Sent in the ApiVersion header; must not be null. */
    String getApiVersion();

    /** Extra headers added to every request; may be null. */
    HashMap<String, String> getCustomHeaders();

    int getEncryptionBufferSize();

    boolean useBufferedStreams();
}
