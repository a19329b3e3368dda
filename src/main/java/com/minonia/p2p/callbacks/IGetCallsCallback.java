/*
 * Receives call data as a single InputStream on success.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetCallsCallback extends IClientRequestCallback {
	void success(InputStream input);
}
