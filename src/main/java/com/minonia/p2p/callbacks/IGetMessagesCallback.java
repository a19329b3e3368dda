/*
 * Receives messages as an InputStream, or rangeNotAccessible with no data.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetMessagesCallback extends IClientRequestCallback {
	void success(InputStream input);
	void rangeNotAccessible();
}
