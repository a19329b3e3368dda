/*
 * Receives a CapabilitiesMatrix on success, or notSupported with no data.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.CapabilitiesMatrix;

public interface IGetCapabilitiesCallback extends IClientRequestCallback {
	void success(CapabilitiesMatrix matrix);
	void notSupported();
}
