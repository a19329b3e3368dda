package com.minonia.p2p.callbacks;

import com.minonia.p2p.common.P2PException;

/**
 * The outcomes common to every client request: the peer refused the session token, or the request
 * failed.
 */
public interface IClientRequestCallback {

    void onUnauthorized();

    void error(P2PException e);
}
