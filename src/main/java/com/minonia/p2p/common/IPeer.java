package com.minonia.p2p.common;

/**
 * A remote P2P endpoint: where its server listens and who it is.
 */
public interface IPeer {

    String getAddress();

    int getPort();

    String getDisplayName();

    String getIdentifier();

    String getKey();
}
