/*
 * Receives each discovered IPeer through success, and has separate finished and
 * error(P2PException) signals.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;

public interface IDiscoveryCallback extends IClientRequestCallback {
	void success(IPeer peer);
	void finished();
	void error(P2PException e);
}
