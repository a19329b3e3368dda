package com.minonia.syncdrive.android.nab;

/**
 * Identifies the client to the address-book server through two HTTP headers.
 */
public interface INabParameter {

    String getHeaderClientIdentifier();

    String getIdentifier();

    String getHeaderClientPlatform();

    String getPlatform();
}
