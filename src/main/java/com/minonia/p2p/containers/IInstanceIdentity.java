package com.minonia.p2p.containers;

/**
 * Who an endpoint is: its OS, user agent and identifier, as sent in the os, user-agent and
 * client-identifier headers.
 */
public interface IInstanceIdentity {

    Os getOs();

    String getIdentifier();

    String getUserAgent();
}
